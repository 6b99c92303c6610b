/*
 * Compresses an entry's data with java.util.zip.Deflater, handing each compressed chunk to
 * doOutputData while the CRC-32 is kept over the uncompressed input.
 */
package ObnoRix.ZIP;

import java.util.zip.Deflater;

/**
 * Compression method 8: raw deflate at the writer's level.
 */
public class TElZipDeflateCompressingUnit extends TElZipProcessingUnit
{
    protected int FCompressionLevel = 6;
    protected boolean FDeflate64;
    protected Deflater FDeflater;
    protected byte[] FOutBuffer = new byte[65536];

    public void initializeProcessing()
    {
        super.initializeProcessing();
        // With nowrap true the zlib header and checksum are left out, giving the raw deflate
        // stream ZIP stores; a new Deflater is made per run because finalizeProcessing ends the
        // old one.
        FDeflater = new Deflater(FCompressionLevel, true);
    }

    public void processBlock(byte[] Buffer, int Index, int Size)
    {
        if (Size > 0)
        {
            updateCRC32(Buffer, Index, Size);
            FDeflater.setInput(Buffer, Index, Size);
            while (!FDeflater.needsInput())
                doOutputData(FOutBuffer, 0, FDeflater.deflate(FOutBuffer));
        }
    }

    public void finalizeProcessing()
    {
        FDeflater.finish();
        while (!FDeflater.finished())
            doOutputData(FOutBuffer, 0, FDeflater.deflate(FOutBuffer));
        FDeflater.end();
        super.finalizeProcessing();
    }

    public void setCompressionLevel(int Value)
    {
        FCompressionLevel = Value;
    }

    public void setDeflate64(boolean Value)
    {
        FDeflate64 = Value;
    }
}
