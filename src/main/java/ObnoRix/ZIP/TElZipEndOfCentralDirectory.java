/*
 * Reads and writes the end of central directory record. load requests the 18 fixed body bytes,
 * dataAvailable then adds the comment length read from them, and bodyLoaded decodes the fields and
 * the comment once the spool holds that many. save lays out the 22-byte fixed record with its
 * signature, followed by the comment, in the spool, passes it to doWrite and empties the spool.
 * The counts, size and offset are stored and written only as given; this code does not work them
 * out.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * End of central directory record. The loaded body follows the signature: disk number, start
 * disk, the two entry counts (2 bytes each), directory size and offset (4 each), comment length
 * (2), then the comment. 0xFFFF and -1 are the Zip64 markers.
 */
public class TElZipEndOfCentralDirectory extends TElZipEntity {
    /**
     * The 16-bit fields hold 0 to 65535; the 32-bit size and offset are raw ints and read back
     * negative when the top bit is set.
     */
    protected int FDiskNumber;
    protected int FCentralDirStartDisk;
    protected int FEntriesOnDiskCount;
    protected int FEntriesCount;
    protected int FCentralDirSize;
    protected int FCentralDirOffset;
    /**
     * setComment may leave null here; the size and save paths count it as zero length.
     */
    protected byte[] FComment = SBUtils.emptyArray();

    /**
     * The whole record on disk, signature included.
     */
    public int getBodySize() {
        int Result = 0;
        // Example: a 5-byte comment gives 22 + 5 = 27, where 22 is the 18 fixed body bytes plus
        // the 4-byte signature.
        Result = 22
                + (this.FComment != null ? this.FComment.length : 0);
        return Result;
    }

    protected void bodyLoaded() {
        int CommentLen = 0;

        // Body offsets leave out the signature, so each is 4 below where save writes that field.
        this.FDiskNumber = SBZipUtils.bufferToUINT16(super.FInputSpool, 0);
        this.FCentralDirStartDisk = SBZipUtils.bufferToUINT16(super.FInputSpool, 2);
        this.FEntriesOnDiskCount = SBZipUtils.bufferToUINT16(super.FInputSpool, 4);
        this.FEntriesCount = SBZipUtils.bufferToUINT16(super.FInputSpool, 6);
        this.FCentralDirSize = SBZipUtils.bufferToUINT32(super.FInputSpool, 8);
        this.FCentralDirOffset = SBZipUtils.bufferToUINT32(super.FInputSpool, 12);
        CommentLen = SBZipUtils.bufferToUINT16(super.FInputSpool, 16);
        // The comment starts right after the fixed part, at 18, and takes exactly the length read
        // at 16.
        this.FComment = new byte[CommentLen];
        SBUtils.sbMove(super.FInputSpool, 18, this.FComment, 0, CommentLen);
        // Sets FLoaded in the base, which ends loadFromStream's read loop.
        super.bodyLoaded();
    }

    public void Destroy() {
        // Dropped, not released: the comment comes from the setter and may be shared.
        this.FComment = SBUtils.emptyArray();
        super.Destroy();
    }

    public void assign(TElZipEntity Source) {
        super.assign(Source);
        if (!(Source instanceof TElZipEndOfCentralDirectory)) {
            throw new EElZipError("Invalid type cast");
        }
        TElZipEndOfCentralDirectory Src = (TElZipEndOfCentralDirectory) Source;
        this.FDiskNumber = Src.FDiskNumber;
        this.FCentralDirStartDisk = Src.FCentralDirStartDisk;
        this.FEntriesOnDiskCount = Src.FEntriesOnDiskCount;
        this.FEntriesCount = Src.FEntriesCount;
        this.FCentralDirSize = Src.FCentralDirSize;
        this.FCentralDirOffset = Src.FCentralDirOffset;
        this.FComment = SBUtils.cloneArray(Src.FComment);
    }

    public void assignTo(TElZipEntity Dest) {
        if (!(Dest instanceof TElZipEndOfCentralDirectory)) {
            throw new EElZipError("Invalid type cast");
        }
        ((TElZipEndOfCentralDirectory) Dest).assign(this);
    }

    public void load(TObject UserData) {
        super.load(UserData);
        // Only the fixed part is known in advance; dataAvailable adds the comment length once
        // those bytes have arrived.
        super.FBytesNeeded = 18; // fixed part
    }

    public void save(TObject UserData) {
        int CommentLen = 0;

        CommentLen = this.FComment != null ? this.FComment.length : 0;
        // The spool doubles as the output buffer and is emptied again once written.
        super.FInputSpool = new byte[22 + CommentLen];

        // The write helpers take the target array in a one-element holder; the spool is taken back
        // after the last fixed field.
        byte[][] inputSpoolRef = new byte[][]{ super.FInputSpool };
        SBZipUtils.uint32ToBuffer(inputSpoolRef, 0, SBZipUtils.ZIP_SIGNATURE_END_OF_CENTRAL_DIR);
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 4, this.FDiskNumber);
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 6, this.FCentralDirStartDisk);
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 8, this.FEntriesOnDiskCount);
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 10, this.FEntriesCount);
        SBZipUtils.uint32ToBuffer(inputSpoolRef, 12, this.FCentralDirSize);
        SBZipUtils.uint32ToBuffer(inputSpoolRef, 16, this.FCentralDirOffset);
        // The length written comes from the same array whose bytes are copied after it, so the two
        // match.
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 20, CommentLen);
        super.FInputSpool = inputSpoolRef[0];
        SBUtils.sbMove(this.FComment, 0, super.FInputSpool, 22, CommentLen);

        this.doWrite(super.FInputSpool, 0, super.FInputSpool.length);
        super.FInputSpool = new byte[] {};
    }

    public void dataAvailable() {
        super.dataAvailable();
        // Nothing happens until the spool holds exactly the bytes asked for.
        if (super.FBytesNeeded == super.FDataInSpool) {
            // fixed part read: the comment follows
            if (super.FBytesNeeded == 18) {
                // Example: comment length 5 raises the request from 18 to 23 and the loader reads
                // 5 more bytes; with length 0 the request stays 18 and the body loads at once.
                super.FBytesNeeded += SBZipUtils.bufferToUINT16(super.FInputSpool, 16);
            }
            // Checked again because the request may have just grown; on the later call with the
            // spool full, FBytesNeeded is no longer 18, so the length is not added twice.
            if (super.FBytesNeeded == super.FDataInSpool) {
                this.bodyLoaded();
            }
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

    public int getCentralDirStartDisk() {
        int Result = 0;
        Result = this.FCentralDirStartDisk;
        return Result;
    }

    public void setCentralDirStartDisk(int Value) {
        this.FCentralDirStartDisk = Value;
    }

    public int getEntriesOnDiskCount() {
        int Result = 0;
        Result = this.FEntriesOnDiskCount;
        return Result;
    }

    public void setEntriesOnDiskCount(int Value) {
        this.FEntriesOnDiskCount = Value;
    }

    public int getEntriesCount() {
        int Result = 0;
        Result = this.FEntriesCount;
        return Result;
    }

    public void setEntriesCount(int Value) {
        this.FEntriesCount = Value;
    }

    public int getCentralDirSize() {
        int Result = 0;
        Result = this.FCentralDirSize;
        return Result;
    }

    public void setCentralDirSize(int Value) {
        this.FCentralDirSize = Value;
    }

    public int getCentralDirOffset() {
        int Result = 0;
        Result = this.FCentralDirOffset;
        return Result;
    }

    public void setCentralDirOffset(int Value) {
        this.FCentralDirOffset = Value;
    }

    public byte[] getComment() {
        byte[] Result = new byte[]{};
        Result = this.FComment;
        return Result;
    }

    public void setComment(byte[] Value) {
        // Keeps the caller's array itself; its length is taken afresh at each save.
        this.FComment = Value;
    }
}
