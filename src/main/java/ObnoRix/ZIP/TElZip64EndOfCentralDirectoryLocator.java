/*
 * Reads and writes the Zip64 end-of-central-directory locator, whose 16-byte body holds a disk
 * number, the 64-bit offset of the Zip64 end record and a total disk count. For loading, load sets
 * the byte target to 16, and dataAvailable calls bodyLoaded once the spool holds exactly that many
 * bytes. bodyLoaded then decodes the three fields at fixed positions. save builds a 20-byte buffer
 * with the locator signature in front, writes it through doWrite and empties the spool. assign and
 * assignTo copy the fields only between locators and throw EElZipError for any other type.
 */
package ObnoRix.ZIP;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElZip64EndOfCentralDirectoryLocator extends TElZipEntity {
    protected int FDiskNumber;
    protected long FOffset; // offset of the Zip64 end of central dir record
    protected int FTotalDiskCount;

    public int getBodySize() {
        int Result = 0;
        Result = 16;
        return Result;
    }

    protected void bodyLoaded() {
        // In the loaded spool the body starts at 0: disk number at 0..3, offset at 4..11, disk
        // count at 12..15, which is four bytes less than the positions save uses after its
        // signature.
        this.FDiskNumber = SBZipUtils.bufferToUINT32(super.FInputSpool, 0);
        this.FOffset = SBZipUtils.bufferToUINT64(super.FInputSpool, 4);
        this.FTotalDiskCount = SBZipUtils.bufferToUINT32(super.FInputSpool, 12);
        super.bodyLoaded();
    }

    public void assign(TElZipEntity Source) {
        super.assign(Source);
        // super.assign runs before this type check, so base state is already copied when a
        // mismatched source is rejected.
        if (!(Source instanceof TElZip64EndOfCentralDirectoryLocator)) {
            throw new EElZipError("Invalid type cast");
        }
        this.FDiskNumber = ((TElZip64EndOfCentralDirectoryLocator) Source).FDiskNumber;
        this.FOffset = ((TElZip64EndOfCentralDirectoryLocator) Source).FOffset;
        this.FTotalDiskCount = ((TElZip64EndOfCentralDirectoryLocator) Source).FTotalDiskCount;
    }

    public void assignTo(TElZipEntity Dest) {
        if (!(Dest instanceof TElZip64EndOfCentralDirectoryLocator)) {
            throw new EElZipError("Invalid type cast");
        }
        ((TElZip64EndOfCentralDirectoryLocator) Dest).assign(this);
    }

    public void load(TObject UserData) {
        super.load(UserData);
        // This is set after super.load so the fixed body length replaces whatever target the base
        // class set.
        super.FBytesNeeded = 16;
    }

    public void save(TObject UserData) {
        // signature + 16-byte body
        super.FInputSpool = (byte[]) system.fpc_setlength_dynarr_generic(super.FInputSpool, new byte[20], false, true);

    	// The one-element array lets the helper swap in a new buffer; the result is read back into
    	// the spool afterwards.
    	byte[][] inputSpoolRef = new byte[][]{ super.FInputSpool };
    	SBZipUtils.uint32ToBuffer(inputSpoolRef, 0, SBZipUtils.ZIP64_SIGNATURE_END_OF_CENTRAL_DIR_LOCATOR);
    	SBZipUtils.uint32ToBuffer(inputSpoolRef, 4, this.FDiskNumber);
        SBZipUtils.uint64ToBuffer(inputSpoolRef, 8, this.FOffset);
        SBZipUtils.uint32ToBuffer(inputSpoolRef, 16, this.FTotalDiskCount);
        super.FInputSpool = inputSpoolRef[0];

        int len = super.FInputSpool != null ? super.FInputSpool.length : 0;
        this.doWrite(super.FInputSpool,0, len);
        // The spool is emptied after writing so its bytes are not mistaken for loaded data later.
        super.FInputSpool = new byte[] {};
    }

    public void dataAvailable() {
        super.dataAvailable();
        // The body is decoded only on an exact match, when all 16 bytes have arrived.
        if (super.FBytesNeeded == super.FDataInSpool) {
            this.bodyLoaded();
        }
    }

    public int getDiskNumber() {
        int Result = 0;
        Result = this.FDiskNumber;
        return Result;
    }

    public void setDiskNumber(int Value) {
        this.FDiskNumber = Value;
    }

    public long getOffset() {
        long Result = 0;
        Result = this.FOffset;
        return Result;
    }

    public void setOffset(long Value) {
        this.FOffset = Value;
    }

    public int getTotalDiskCount() {
        int Result = 0;
        Result = this.FTotalDiskCount;
        return Result;
    }

    public void setTotalDiskCount(int Value) {
        this.FTotalDiskCount = Value;
    }

    static {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {}
}
