/*
 * Compresses entry data with bzip2. initializeProcessing sets up the context at FCompressionLevel.
 * processBlock updates CRC32 over the uncompressed input and feeds it to the compressor.
 * Compressed bytes come back through the comprOutput callback into doOutputData.
 * finalizeProcessing flushes what remains through the same callback before the base class
 * finalizes.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBBzip2;
import ObnoRix.Base.TBzip2Context;
import ObnoRix.Base.TSBBzip2OutputFunc;

import org.freepascal.rtl.TObject;

public class TElZipBZip2CompressingUnit extends TElZipProcessingUnit {
    protected TBzip2Context FBZip2Ctx = new TBzip2Context();

    /**
     * Defaults to 9; it is read only in initializeProcessing, so a change applies only to the next
     * initialization.
     */
    protected int FCompressionLevel = 9;

    /**
     * SBBzip2 finds this callback by its name and parameter types, so renaming it or changing its
     * signature breaks the lookup in processBlock and finalizeProcessing. It always returns true.
     */
    protected final boolean comprOutput(byte[] Buffer, int StartIndex, int Size, TObject Param) {
        boolean Result = false;

        this.doOutputData(Buffer, StartIndex, Size);
        Result = true;
        return Result;
    }

    public void initializeProcessing() {
        super.initializeProcessing();
        SBBzip2.initializeCompression(this.FBZip2Ctx, FCompressionLevel);
    }

    public void processBlock(byte[] Buffer, int Index, int Size) {
        if (Size > 0) {
            // The CRC covers the uncompressed input, taken before the data is compressed.
            this.updateCRC32(Buffer, Index, Size);
            SBBzip2.compress(this.FBZip2Ctx, Buffer, Index, Size, new TSBBzip2OutputFunc(this, "comprOutput", new Class[] {byte[].class, int.class, int.class, TObject.class}), null);
        }
    }

    public void finalizeProcessing() {
        // Trailing compressed bytes are emitted through the callback before
        // super.finalizeProcessing runs.
        SBBzip2.finalizeCompression(this.FBZip2Ctx, new TSBBzip2OutputFunc(this, "comprOutput", new Class[] {byte[].class, int.class, int.class, TObject.class}), null);
        super.finalizeProcessing();
    }

    public int getCompressionLevel() {
        int Result = 0;
        Result = this.FCompressionLevel;
        return Result;
    }

    public void setCompressionLevel(int Value) {
        this.FCompressionLevel = Value;
    }

    static {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {}
}
