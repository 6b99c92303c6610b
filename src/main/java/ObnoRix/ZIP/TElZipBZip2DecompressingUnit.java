/*
 * Decompresses bzip2 entry data. initializeProcessing prepares the context, and processBlock feeds
 * compressed input to it. Decompressed bytes arrive through decomprOutput, which updates CRC32 on
 * them and passes them to doOutputData. finalizeProcessing drains remaining output through the
 * same callback before the base class finalizes.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBBzip2;
import ObnoRix.Base.TBzip2Context;
import ObnoRix.Base.TSBBzip2OutputFunc;

import org.freepascal.rtl.TObject;

public class TElZipBZip2DecompressingUnit extends TElZipProcessingUnit {
    protected TBzip2Context FBZip2Ctx = new TBzip2Context();

    /**
     * Looked up by name and parameter types from the strings passed in processBlock and
     * finalizeProcessing, so the two must stay in step.
     */
    protected final boolean decomprOutput(byte[] Buffer, int StartIndex, int Size, TObject Param) {
        boolean Result = false;

        // Unlike the compressing unit, the CRC is taken over decompressed output, which is the
        // data the CRC describes in both directions.
        this.updateCRC32(Buffer, StartIndex, Size);
        this.doOutputData(Buffer, StartIndex, Size);
        Result = true;
        return Result;
    }

    public void initializeProcessing() {
        super.initializeProcessing();
        SBBzip2.initializeDecompression(this.FBZip2Ctx);
    }

    public void processBlock(byte[] Buffer, int Index, int Size) {
        // Empty or negative sizes are skipped without calling the decompressor.
        if (Size > 0) {
            SBBzip2.decompress(this.FBZip2Ctx, Buffer, Index, Size, new TSBBzip2OutputFunc(this, "decomprOutput", new Class[] {byte[].class, int.class, int.class, TObject.class}), null);
        }
    }

    public void finalizeProcessing() {
        // Output released while finalizing still passes through decomprOutput, so the CRC is
        // complete before super.finalizeProcessing runs.
        SBBzip2.finalizeDecompression(this.FBZip2Ctx, new TSBBzip2OutputFunc(this, "decomprOutput", new Class[] {byte[].class, int.class, int.class, TObject.class}), null);
        super.finalizeProcessing();
    }

    static {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {}
}
