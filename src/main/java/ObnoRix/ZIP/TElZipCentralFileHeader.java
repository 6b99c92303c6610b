/*
 * Reads and writes one ZIP central directory file header. Loading runs through the entity base:
 * load asks for the 42 fixed body bytes, dataAvailable then adds the name, extra-field and comment
 * lengths found in them, and bodyLoaded decodes the spool once it holds that many. save lays out
 * the whole record, signature first, in the spool, passes it to doWrite and empties the spool
 * again. The extra fields are kept in the inherited FExtensions list, which is filled after the
 * plain fields on load and serialized before the record is laid out on save.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * Central directory file header. The loaded body follows the signature: 42 fixed bytes, then the
 * name, the extra field and the comment. Sizes and the offset are raw 32-bit values (-1 is the
 * Zip64 marker), the disk number start is 16-bit (0xFFFF is the marker).
 */
public class TElZipCentralFileHeader extends TElZipFileHeader {
    /**
     * Each field holds a raw unsigned value as an int; the 32-bit ones read back negative when the
     * top bit is set, which is how the -1 marker shows up.
     */
    protected int FVersionMadeBy;
    protected int FDiskNumberStart;
    protected int FInternalFileAttributes;
    protected int FExternalFileAttributes;
    protected int FLocalHeaderOffset;
    /**
     * Starts as the shared empty array; the size and save paths still treat null as zero length,
     * because setFileComment accepts any value.
     */
    protected byte[] FFileComment = SBUtils.emptyArray();

    /**
     * The whole header on disk, signature included.
     */
    public int getBodySize() {
        int Result = 0;
        // Example: an 8-byte name, one extra item with a 4-byte item header and an 8-byte body,
        // and no comment give 46 + 8 + 12 + 0 = 66, where 46 is the 42 fixed body bytes plus the
        // 4-byte signature.
        Result = 46
                + (this.FFileName != null ? this.FFileName.length : 0)
                + this.FExtensions.getBodySize()
                + (this.FFileComment != null ? this.FFileComment.length : 0);
        return Result;
    }

    protected void bodyLoaded() {
        int NameLen = 0;
        int ExtraLen = 0;
        int CommentLen = 0;

        // Offsets here count from the end of the signature, so each is 4 less than the offset at
        // which save writes the same field.
        this.FVersionMadeBy = SBZipUtils.bufferToUINT16(super.FInputSpool, 0);
        this.FVersionNeededToExtract = SBZipUtils.bufferToUINT16(super.FInputSpool, 2);
        this.FGeneralBitFlag = SBZipUtils.bufferToUINT16(super.FInputSpool, 4);
        this.FCompressionMethod = SBZipUtils.bufferToUINT16(super.FInputSpool, 6);
        this.FLastModFileTime = SBZipUtils.bufferToUINT16(super.FInputSpool, 8);
        this.FLastModFileDate = SBZipUtils.bufferToUINT16(super.FInputSpool, 10);
        this.FCRC32 = SBZipUtils.bufferToUINT32(super.FInputSpool, 12);
        this.FCompressedSize = SBZipUtils.bufferToUINT32(super.FInputSpool, 16);
        this.FOriginalSize = SBZipUtils.bufferToUINT32(super.FInputSpool, 20);
        // The three lengths only slice the spool and are not kept; save recomputes them from the
        // arrays it writes.
        NameLen = SBZipUtils.bufferToUINT16(super.FInputSpool, 24);
        ExtraLen = SBZipUtils.bufferToUINT16(super.FInputSpool, 26);
        CommentLen = SBZipUtils.bufferToUINT16(super.FInputSpool, 28);
        this.FDiskNumberStart = SBZipUtils.bufferToUINT16(super.FInputSpool, 30);
        this.FInternalFileAttributes = SBZipUtils.bufferToUINT16(super.FInputSpool, 32);
        this.FExternalFileAttributes = SBZipUtils.bufferToUINT32(super.FInputSpool, 34);
        this.FLocalHeaderOffset = SBZipUtils.bufferToUINT32(super.FInputSpool, 38);
        this.FFileName = new byte[NameLen];
        SBUtils.sbMove(super.FInputSpool, 42, this.FFileName, 0, NameLen);
        // Example: NameLen 8 and ExtraLen 12 put the extra field at body offset 50 and the comment
        // at 62.
        this.FFileComment = new byte[CommentLen];
        SBUtils.sbMove(super.FInputSpool, 42 + NameLen + ExtraLen, this.FFileComment, 0, CommentLen);
        // Sizes, offset and disk number are set above: the Zip64 item reads them while it loads.
        this.FExtensions.loadFromBuffer(super.FInputSpool, 42 + NameLen, ExtraLen);
        // Sets FLoaded in the base, which is what stops loadFromStream's read loop.
        super.bodyLoaded();
    }

    public void Destroy() {
        // Dropped, not released: the array comes from the setter and may be shared.
        this.FFileComment = SBUtils.emptyArray();
        super.Destroy();
    }

    public void assign(TElZipEntity Source) {
        super.assign(Source);
        if (!(Source instanceof TElZipCentralFileHeader)) {
            throw new EElZipError("Invalid type cast");
        }
        TElZipCentralFileHeader Src = (TElZipCentralFileHeader) Source;
        this.FVersionMadeBy = Src.FVersionMadeBy;
        this.FDiskNumberStart = Src.FDiskNumberStart;
        this.FInternalFileAttributes = Src.FInternalFileAttributes;
        this.FExternalFileAttributes = Src.FExternalFileAttributes;
        this.FLocalHeaderOffset = Src.FLocalHeaderOffset;
        this.FFileComment = SBUtils.cloneArray(Src.FFileComment);
    }

    public void assignTo(TElZipEntity Dest) {
        if (!(Dest instanceof TElZipCentralFileHeader)) {
            throw new EElZipError("Invalid type cast");
        }
        ((TElZipCentralFileHeader) Dest).assign(this);
    }

    public void load(TObject UserData) {
        super.load(UserData);
        // Only the fixed part has a known size up front; dataAvailable extends the request once
        // the lengths in it have arrived.
        super.FBytesNeeded = 42; // fixed part
    }

    public void save(TObject UserData) {
        byte[] Extra = null;
        int NameLen = 0;
        int ExtraLen = 0;
        int CommentLen = 0;

        // The Zip64 item writes what this header's sizes, offset and disk number mark.
        Extra = this.FExtensions.save();
        // A null name or comment counts as zero length, so its field is saved empty.
        NameLen = this.FFileName != null ? this.FFileName.length : 0;
        ExtraLen = Extra != null ? Extra.length : 0;
        CommentLen = this.FFileComment != null ? this.FFileComment.length : 0;
        // The spool doubles as the output buffer: 46 fixed bytes including the signature, followed
        // by the three variable parts.
        super.FInputSpool = new byte[46 + NameLen + ExtraLen + CommentLen];

        // The write helpers take the target array in a one-element holder; the spool is taken back
        // from the holder once the last fixed field is written.
        byte[][] inputSpoolRef = new byte[][]{ super.FInputSpool };
        SBZipUtils.uint32ToBuffer(inputSpoolRef, 0, SBZipUtils.ZIP_SIGNATURE_CENTRAL_FILE_HEADER);
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 4, this.FVersionMadeBy);
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 6, this.FVersionNeededToExtract);
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 8, this.FGeneralBitFlag);
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 10, this.FCompressionMethod);
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 12, this.FLastModFileTime);
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 14, this.FLastModFileDate);
        SBZipUtils.uint32ToBuffer(inputSpoolRef, 16, this.FCRC32);
        SBZipUtils.uint32ToBuffer(inputSpoolRef, 20, this.FCompressedSize);
        SBZipUtils.uint32ToBuffer(inputSpoolRef, 24, this.FOriginalSize);
        // The lengths written are those of the arrays copied below, not values kept from loading.
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 28, NameLen);
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 30, ExtraLen);
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 32, CommentLen);
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 34, this.FDiskNumberStart);
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 36, this.FInternalFileAttributes);
        SBZipUtils.uint32ToBuffer(inputSpoolRef, 38, this.FExternalFileAttributes);
        SBZipUtils.uint32ToBuffer(inputSpoolRef, 42, this.FLocalHeaderOffset);
        super.FInputSpool = inputSpoolRef[0];
        SBUtils.sbMove(this.FFileName, 0, super.FInputSpool, 46, NameLen);
        SBUtils.sbMove(Extra, 0, super.FInputSpool, 46 + NameLen, ExtraLen);
        SBUtils.sbMove(this.FFileComment, 0, super.FInputSpool, 46 + NameLen + ExtraLen, CommentLen);

        this.doWrite(super.FInputSpool, 0, super.FInputSpool.length);
        // Emptied after writing so the record does not keep the serialized bytes.
        super.FInputSpool = new byte[] {};
    }

    public void dataAvailable() {
        super.dataAvailable();
        // Called after each read that added bytes; nothing happens until the spool holds exactly
        // the bytes asked for.
        if (super.FBytesNeeded == super.FDataInSpool) {
            // fixed part read: the name, the extra field and the comment follow
            if (super.FBytesNeeded == 42) {
                // Example: lengths 8, 12 and 0 raise the request from 42 to 62, and the loader
                // reads 20 more bytes. When all three are zero the request stays at 42 and the
                // check below loads the body at once.
                super.FBytesNeeded += SBZipUtils.bufferToUINT16(super.FInputSpool, 24)
                        + SBZipUtils.bufferToUINT16(super.FInputSpool, 26)
                        + SBZipUtils.bufferToUINT16(super.FInputSpool, 28);
            }
            // Checked again because the request has usually just grown; on the later call with the
            // spool full, FBytesNeeded is no longer 42, so the lengths are not added twice.
            if (super.FBytesNeeded == super.FDataInSpool) {
                this.bodyLoaded();
            }
        }
    }

    public int getVersionMadeBy() {
        int Result = 0;
        Result = this.FVersionMadeBy;
        return Result;
    }

    public void setVersionMadeBy(int Value) {
        this.FVersionMadeBy = Value;
    }

    public byte[] getFileComment() {
        byte[] Result = new byte[]{};
        Result = this.FFileComment;
        return Result;
    }

    /**
     * Keeps the caller's array itself; its length is taken afresh at each save.
     */
    public void setFileComment(byte[] Value) {
        this.FFileComment = Value;
    }

    public int getDiskNumberStart() {
        int Result = 0;
        Result = this.FDiskNumberStart;
        return Result;
    }

    public void setDiskNumberStart(int Value) {
        this.FDiskNumberStart = Value;
    }

    public int getInternalFileAttributes() {
        int Result = 0;
        Result = this.FInternalFileAttributes;
        return Result;
    }

    public void setInternalFileAttributes(int Value) {
        this.FInternalFileAttributes = Value;
    }

    public int getExternalFileAttributes() {
        int Result = 0;
        Result = this.FExternalFileAttributes;
        return Result;
    }

    public void setExternalFileAttributes(int Value) {
        this.FExternalFileAttributes = Value;
    }

    public int getLocalHeaderOffset() {
        int Result = 0;
        Result = this.FLocalHeaderOffset;
        return Result;
    }

    public void setLocalHeaderOffset(int Value) {
        this.FLocalHeaderOffset = Value;
    }
}
