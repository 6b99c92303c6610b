package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * Local file header. The loaded body follows the signature: 26 fixed bytes (versions, flags,
 * method, time, date, CRC, sizes, name and extra lengths), then the name and the extra field.
 * Sizes are raw 32-bit values; -1 is the Zip64 marker.
 */
public class TElZipLocalFileHeader extends TElZipFileHeader {
    // The extra field's length as loaded, -1 for a header not loaded: its items may have passed
    // over part of it.
    protected int FLoadedExtraLength = -1;

    /**
     * The whole header on disk, signature included: the writer copies this many bytes plus the
     * compressed data.
     */
    public int getBodySize() {
        int Result = 0;
        Result = 30
                + (this.FFileName != null ? this.FFileName.length : 0)
                + (this.FLoadedExtraLength >= 0 ? this.FLoadedExtraLength : this.FExtensions.getBodySize());
        return Result;
    }

    protected void bodyLoaded() {
        int NameLen = 0;
        int ExtraLen = 0;

        this.FVersionNeededToExtract = SBZipUtils.bufferToUINT16(super.FInputSpool, 0);
        this.FGeneralBitFlag = SBZipUtils.bufferToUINT16(super.FInputSpool, 2);
        this.FCompressionMethod = SBZipUtils.bufferToUINT16(super.FInputSpool, 4);
        this.FLastModFileTime = SBZipUtils.bufferToUINT16(super.FInputSpool, 6);
        this.FLastModFileDate = SBZipUtils.bufferToUINT16(super.FInputSpool, 8);
        this.FCRC32 = SBZipUtils.bufferToUINT32(super.FInputSpool, 10);
        this.FCompressedSize = SBZipUtils.bufferToUINT32(super.FInputSpool, 14);
        this.FOriginalSize = SBZipUtils.bufferToUINT32(super.FInputSpool, 18);
        NameLen = SBZipUtils.bufferToUINT16(super.FInputSpool, 22);
        ExtraLen = SBZipUtils.bufferToUINT16(super.FInputSpool, 24);
        this.FFileName = new byte[NameLen];
        SBUtils.sbMove(super.FInputSpool, 26, this.FFileName, 0, NameLen);
        // The sizes are set above: the Zip64 item reads them while it loads.
        this.FExtensions.loadFromBuffer(super.FInputSpool, 26 + NameLen, ExtraLen);
        this.FLoadedExtraLength = ExtraLen;
        super.bodyLoaded();
    }

    public void assign(TElZipEntity Source) {
        super.assign(Source);
        if (!(Source instanceof TElZipLocalFileHeader)) {
            throw new EElZipError("Invalid type cast");
        }
    }

    public void assignTo(TElZipEntity Dest) {
        if (!(Dest instanceof TElZipLocalFileHeader)) {
            throw new EElZipError("Invalid type cast");
        }
        ((TElZipLocalFileHeader) Dest).assign(this);
    }

    public void load(TObject UserData) {
        super.load(UserData);
        super.FBytesNeeded = 26; // fixed part
    }

    public void save(TObject UserData) {
        byte[] Extra = null;
        int NameLen = 0;
        int ExtraLen = 0;

        // The Zip64 item writes what this header's sizes mark, so the extra field is built from
        // the current fields.
        Extra = this.FExtensions.save();
        NameLen = this.FFileName != null ? this.FFileName.length : 0;
        ExtraLen = Extra != null ? Extra.length : 0;
        super.FInputSpool = new byte[30 + NameLen + ExtraLen];

        byte[][] inputSpoolRef = new byte[][]{ super.FInputSpool };
        SBZipUtils.uint32ToBuffer(inputSpoolRef, 0, SBZipUtils.ZIP_SIGNATURE_LOCAL_FILE_HEADER);
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 4, this.FVersionNeededToExtract);
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 6, this.FGeneralBitFlag);
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 8, this.FCompressionMethod);
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 10, this.FLastModFileTime);
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 12, this.FLastModFileDate);
        SBZipUtils.uint32ToBuffer(inputSpoolRef, 14, this.FCRC32);
        SBZipUtils.uint32ToBuffer(inputSpoolRef, 18, this.FCompressedSize);
        SBZipUtils.uint32ToBuffer(inputSpoolRef, 22, this.FOriginalSize);
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 26, NameLen);
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 28, ExtraLen);
        super.FInputSpool = inputSpoolRef[0];
        SBUtils.sbMove(this.FFileName, 0, super.FInputSpool, 30, NameLen);
        SBUtils.sbMove(Extra, 0, super.FInputSpool, 30 + NameLen, ExtraLen);

        this.doWrite(super.FInputSpool, 0, super.FInputSpool.length);
        super.FInputSpool = new byte[] {};
    }

    public void dataAvailable() {
        super.dataAvailable();
        if (super.FBytesNeeded == super.FDataInSpool) {
            // fixed part read: the name and the extra field follow
            if (super.FBytesNeeded == 26) {
                super.FBytesNeeded += SBZipUtils.bufferToUINT16(super.FInputSpool, 22)
                        + SBZipUtils.bufferToUINT16(super.FInputSpool, 24);
            }
            // Checked again: with no name and no extra field the fixed part is the whole body.
            if (super.FBytesNeeded == super.FDataInSpool) {
                this.bodyLoaded();
            }
        }
    }
}
