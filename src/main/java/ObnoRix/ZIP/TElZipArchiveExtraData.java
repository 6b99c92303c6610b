/*
 * Reads and writes an archive extra data record: a 4-byte length followed by that many bytes of
 * extension data, which FExtensions parses in 32-bit size mode. Loading has two stages. load asks
 * for the 4-byte header. When it arrives, dataAvailable reads the length and raises the target by
 * that amount, and bodyLoaded runs once the spool holds header plus data. bodyLoaded copies the
 * data out and passes it to FExtensions. save serializes the extensions, puts the length in front
 * and writes the result through doWrite.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElZipArchiveExtraData extends TElZipEntity {
    /**
     * Owned by this record and freed in Destroy.
     */
    protected TElZipEntityExtensions FExtensions = new TElZipEntityExtensions();

    public int getBodySize() {
        int Result = 0;
        // The 4-byte length prefix plus the serialized size of the extensions.
        Result = 4
                + this.FExtensions.getBodySize();
        return Result;
    }

    protected void bodyLoaded() {
        byte[] Buf = null;
        int Size = 0;

        Buf = new byte[] {};

        // The data follows the 4-byte length, so it is copied from offset 4 into a buffer of
        // exactly that size.
        Size = SBZipUtils.bufferToUINT32(super.FInputSpool, 0);
        Buf = new byte[Size];
        SBUtils.sbMove(super.FInputSpool, 4, Buf, 0, Size);
        // 32-bit size mode is switched on before parsing so the extensions are read in that mode.
        this.FExtensions.setSize32Bit(true);
        this.FExtensions.loadFromBuffer(Buf, 0, Size);

        byte[][] bufRef = new byte[][]{ Buf };
        SBUtils.releaseArray(bufRef);
        Buf = bufRef[0];

        super.bodyLoaded();
    }

    public void Destroy() {
        Object[] extensionsRef = new Object[]{ FExtensions };
        SBUtils.freeAndNil(extensionsRef);
        FExtensions = (TElZipEntityExtensions) extensionsRef[0];
        super.Destroy();
    }

    public void assign(TElZipEntity Source) {
        super.assign(Source);
        if (!(Source instanceof TElZipArchiveExtraData)) {
            throw new EElZipError("Invalid type cast");
        }
        // The source's extensions are copied into this record's own collection, not shared.
        this.FExtensions.assign(((TElZipArchiveExtraData) Source).FExtensions);
    }

    public void assignTo(TElZipEntity Dest) {
        if (!(Dest instanceof TElZipArchiveExtraData)) {
            throw new EElZipError("Invalid type cast");
        }
        ((TElZipArchiveExtraData) Dest).assign(this);
    }

    public void load(TObject UserData) {
        super.load(UserData);
        super.FBytesNeeded = 4; // header
    }

    public void save(TObject UserData) {
        byte[] Buf = null;
    	Buf = new byte[] {};
        Buf = this.FExtensions.save();
        // For example, 10 bytes of extensions give a 14-byte spool with the length at 0..3 and the
        // data at 4..13.
        super.FInputSpool = new byte[4 + (Buf != null ? Buf.length : 0)];
        
        byte[][] inputSpoolRef = new byte[][]{ super.FInputSpool };
        SBZipUtils.uint32ToBuffer(inputSpoolRef, 0, Buf != null ? Buf.length : 0);
        super.FInputSpool = inputSpoolRef[0];

        // A null Buf gives a copy length of 0, leaving a spool that holds only a zero length.
        SBUtils.sbMove(Buf, 0, super.FInputSpool, 4, Buf != null ? Buf.length : 0);
        
        int len = super.FInputSpool != null ? super.FInputSpool.length : 0;
        this.doWrite(super.FInputSpool, 0, len);
        super.FInputSpool = new byte[] {};

        byte[][] bufRef = new byte[][]{ Buf };
        SBUtils.releaseArray(bufRef);
        Buf = bufRef[0];
    }

    public void dataAvailable() {
        super.dataAvailable();
        if (super.FBytesNeeded == super.FDataInSpool) {
            // header read: a non-zero (unsigned) size means more data follows
            if ((super.FBytesNeeded == 4) &&
                ((SBZipUtils.bufferToUINT32(super.FInputSpool, 0) ^ 0x80000000) > Integer.MIN_VALUE)
            ) {
            	int extraSize = SBZipUtils.bufferToUINT32(super.FInputSpool, 0);
                // A length with the top bit set reads as a negative int and is rejected. The upper
                // bound keeps FBytesNeeded + extraSize from overflowing int.
                if ((extraSize < 0) || (extraSize > Integer.MAX_VALUE - super.FBytesNeeded)) {
                    throw new EElZipError("Invalid archive extra data size");
                }
                super.FBytesNeeded += extraSize;
            }
            // A zero length leaves the target at 4, so the body loads at once. Otherwise later
            // dataAvailable calls fill the spool until it matches.
            if (super.FBytesNeeded == super.FDataInSpool) {
                this.bodyLoaded();
            }
        }
    }

    public TElZipEntityExtensions getExtensions() {
        TElZipEntityExtensions Result = null;
        Result = this.FExtensions;
        return Result;
    }

    static {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {}
}
