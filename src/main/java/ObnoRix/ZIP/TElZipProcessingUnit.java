/*
 * Base of the units that an entry's data passes through in a chain. initializeProcessing resets
 * the CRC register and the byte count and marks processing as running. A subclass's processBlock
 * handles each block and hands its output to doOutputData, which forwards it to the next unit when
 * one is set and otherwise writes it to the output stream. finalizeProcessing only clears the
 * running flag.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBCRC;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.TObject;

/**
 * One step of the chain that an entry's data passes through. A unit keeps the CRC-32 of the data
 * it sees and counts what it writes, to the output stream or, when set, to the next unit.
 */
public abstract class TElZipProcessingUnit extends TObject
{
    protected TElCustomCryptoProviderManager FCryptoProviderManager;
    protected TElZipArchiveDirectoryEntry FProcessingEntry;
    protected boolean FProcessingInProgress;
    protected TElStream FOutputStream;
    protected TElZipProcessingUnit FOutputProcessingUnit;
    protected int FCRC32;
    protected long FWrittenData;

    public void initializeProcessing()
    {
        // The register starts at all ones and getCRC32 inverts it, the usual CRC-32 conditioning,
        // so with no data fed in getCRC32 gives 0.
        FCRC32 = 0xFFFFFFFF;
        FWrittenData = 0;
        FProcessingInProgress = true;
    }

    public void finalizeProcessing()
    {
        FProcessingInProgress = false;
    }

    public abstract void processBlock(byte[] Buffer, int Index, int Size);

    protected void doOutputData(byte[] Buffer, int Index, int Size)
    {
        // Empty blocks stop here, so they are neither counted nor passed on.
        if (Size <= 0)
            return;
        // Counts the bytes this unit hands on, not the bytes it received.
        FWrittenData += Size;
        if (FOutputProcessingUnit != null)
            FOutputProcessingUnit.processBlock(Buffer, Index, Size);
        else
            FOutputStream.write(Buffer, Index, Size);
    }

    protected void updateCRC32(byte[] Buffer, int Index, int Size)
    {
        FCRC32 = SBCRC.crc32(Buffer, Index, Size, FCRC32);
    }

    public int getCRC32()
    {
        int Result = FCRC32 ^ 0xFFFFFFFF;
        return Result;
    }

    public long getWrittenData()
    {
        long Result = FWrittenData;
        return Result;
    }

    public void setOutputStream(TElStream Value)
    {
        FOutputStream = Value;
    }

    public void setOutputProcessingUnit(TElZipProcessingUnit Value)
    {
        FOutputProcessingUnit = Value;
    }

    public void setProcessingEntry(TElZipArchiveDirectoryEntry Value)
    {
        FProcessingEntry = Value;
    }

    public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
    {
        FCryptoProviderManager = Value;
    }
}
