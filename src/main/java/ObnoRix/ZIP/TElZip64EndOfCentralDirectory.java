/*
 * Reads and writes the Zip64 end of central directory record in two stages. load arms the reader
 * for the 8-byte size field. dataAvailable runs as bytes reach FInputSpool: it reads that size,
 * extends FBytesNeeded to cover the whole record, and calls bodyLoaded once all of it is spooled.
 * bodyLoaded decodes the fields and picks version 1 or 2 by size. save builds signature, size and
 * fields from the current values in the layout of FStructureVersion and hands them to doWrite.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * Zip64 end of central directory record. The loaded body follows the signature: the size of the
 * rest (8 bytes), then 44 bytes of version 1 fields. Version 2 (an encrypted or compressed
 * central directory) adds compression method (2), compressed and original size (8 each),
 * algorithm, bit length, flags, hash algorithm, hash length (2 each) and the hash data. A record
 * longer than the 44 bytes of version 1 is read as version 2.
 */
public class TElZip64EndOfCentralDirectory extends TElZipEntity {
    /**
     * Holds 1 or 2 after a load; any value other than 1 selects the version 2 layout in
     * getRecordSize and save.
     */
    protected int FStructureVersion = 1;
    protected int FVersionMadeBy;
    protected int FVersionToExtract;
    /**
     * Disk numbers come from 32-bit fields held as int, so a stored value of 2^31 or more reads
     * back negative.
     */
    protected int FDiskNumber;
    protected int FCentralDirStartDisk;
    /**
     * Counts, sizes and offsets come from 64-bit fields held as signed long, so a value of 2^63 or
     * more reads negative.
     */
    protected long FEntriesOnDiskCount;
    protected long FEntriesCount;
    protected long FCentralDirSize;
    protected long FCentralDirOffset;
    /**
     * The fields from here to FHashData are read and written only in version 2; after a version 1
     * load they keep their earlier values.
     */
    protected int FCompressionMethod;
    protected long FCompressedSize;
    protected long FOriginalSize;
    protected int FEncryptionAlgorithm;
    protected int FKeyLength;
    protected int FEncryptionFlags;
    protected int FHashAlgorithm;
    /**
     * Its length is the hash length written by save, so in version 2 it sets the record size.
     */
    protected byte[] FHashData = SBUtils.emptyArray();

    /**
     * The size of the record after its size field: 44 in version 1, 72 plus the hash in version 2.
     */
    protected final int getRecordSize() {
        int Result = 0;
        // Example: version 2 with a 32-byte hash gives 72 + 32 = 104.
        if (this.FStructureVersion == 1) {
            Result = 44;
        } else {
            Result = 72 + (this.FHashData != null ? this.FHashData.length : 0);
        }
        return Result;
    }

    /**
     * The whole record on disk, signature included.
     */
    public int getBodySize() {
        int Result = 0;
        // Adds the 4-byte signature and the 8-byte size field, which the size does not count;
        // version 1 gives 56, and a 32-byte version 2 hash gives 116.
        Result = 12 + this.getRecordSize();
        return Result;
    }

    protected void bodyLoaded() {
        int Size = 0;
        int HashLen = 0;

        // The spool starts with the 8-byte size field and holds no signature, so each field below
        // sits 8 bytes past its offset in the record. Size equals the size field, because
        // dataAvailable set FBytesNeeded to 8 + Size.
        Size = super.FBytesNeeded - 8;
        this.FVersionMadeBy = SBZipUtils.bufferToUINT16(super.FInputSpool, 8);
        this.FVersionToExtract = SBZipUtils.bufferToUINT16(super.FInputSpool, 10);
        this.FDiskNumber = SBZipUtils.bufferToUINT32(super.FInputSpool, 12);
        this.FCentralDirStartDisk = SBZipUtils.bufferToUINT32(super.FInputSpool, 16);
        this.FEntriesOnDiskCount = SBZipUtils.bufferToUINT64(super.FInputSpool, 20);
        this.FEntriesCount = SBZipUtils.bufferToUINT64(super.FInputSpool, 28);
        this.FCentralDirSize = SBZipUtils.bufferToUINT64(super.FInputSpool, 36);
        this.FCentralDirOffset = SBZipUtils.bufferToUINT64(super.FInputSpool, 44);
        // Version 2 needs its 28 fixed bytes after the 44 of version 1, hence the minimum of 72.
        if (Size > 44) {
            if (Size < 72) {
                throw new EElZipError("Invalid Zip64 end of central directory record");
            }
            this.FStructureVersion = 2;
            this.FCompressionMethod = SBZipUtils.bufferToUINT16(super.FInputSpool, 52);
            this.FCompressedSize = SBZipUtils.bufferToUINT64(super.FInputSpool, 54);
            this.FOriginalSize = SBZipUtils.bufferToUINT64(super.FInputSpool, 62);
            this.FEncryptionAlgorithm = SBZipUtils.bufferToUINT16(super.FInputSpool, 70);
            this.FKeyLength = SBZipUtils.bufferToUINT16(super.FInputSpool, 72);
            this.FEncryptionFlags = SBZipUtils.bufferToUINT16(super.FInputSpool, 74);
            this.FHashAlgorithm = SBZipUtils.bufferToUINT16(super.FInputSpool, 76);
            HashLen = SBZipUtils.bufferToUINT16(super.FInputSpool, 78);
            // Checked before allocating, so a hash length field longer than the spooled record
            // cannot read past it. Example: Size 80 allows at most 8 hash bytes.
            if (72 + HashLen > Size) {
                throw new EElZipError("Invalid Zip64 end of central directory record");
            }
            this.FHashData = new byte[HashLen];
            SBUtils.sbMove(super.FInputSpool, 80, this.FHashData, 0, HashLen);
        } else {
            // Set explicitly, since an earlier load or setStructureVersion may have left 2.
            this.FStructureVersion = 1;
        }
        // Called only after every field is decoded.
        super.bodyLoaded();
    }

    public void Destroy() {
        // releaseArray takes a one-element holder, and its result is stored back into FHashData.
        byte[][] hashDataRef = new byte[][]{ this.FHashData };
        SBUtils.releaseArray(hashDataRef);
        this.FHashData = hashDataRef[0];
        super.Destroy();
    }

    public void assign(TElZipEntity Source) {
        // Runs before the type check, so with a Source of another type the base part is copied and
        // then EElZipError is raised.
        super.assign(Source);
        if (!(Source instanceof TElZip64EndOfCentralDirectory)) {
            throw new EElZipError("Invalid type cast");
        }
        TElZip64EndOfCentralDirectory Src = (TElZip64EndOfCentralDirectory) Source;
        this.FStructureVersion = Src.FStructureVersion;
        this.FVersionMadeBy = Src.FVersionMadeBy;
        this.FVersionToExtract = Src.FVersionToExtract;
        this.FDiskNumber = Src.FDiskNumber;
        this.FCentralDirStartDisk = Src.FCentralDirStartDisk;
        this.FEntriesOnDiskCount = Src.FEntriesOnDiskCount;
        this.FEntriesCount = Src.FEntriesCount;
        this.FCentralDirSize = Src.FCentralDirSize;
        this.FCentralDirOffset = Src.FCentralDirOffset;
        this.FCompressionMethod = Src.FCompressionMethod;
        this.FCompressedSize = Src.FCompressedSize;
        this.FOriginalSize = Src.FOriginalSize;
        this.FEncryptionAlgorithm = Src.FEncryptionAlgorithm;
        this.FKeyLength = Src.FKeyLength;
        this.FEncryptionFlags = Src.FEncryptionFlags;
        this.FHashAlgorithm = Src.FHashAlgorithm;
        this.FHashData = SBUtils.cloneArray(Src.FHashData);
    }

    public void assignTo(TElZipEntity Dest) {
        // Copies from this record into Dest by calling Dest.assign, so the rules of assign apply.
        if (!(Dest instanceof TElZip64EndOfCentralDirectory)) {
            throw new EElZipError("Invalid type cast");
        }
        ((TElZip64EndOfCentralDirectory) Dest).assign(this);
    }

    public void load(TObject UserData) {
        super.load(UserData);
        // The first stage waits for just the size field; dataAvailable then grows FBytesNeeded by
        // the size it reads.
        super.FBytesNeeded = 8; // size of the rest
    }

    public void save(TObject UserData) {
        int Size = 0;
        int HashLen = 0;

        // Follows FStructureVersion and the current FHashData length, not any size loaded earlier.
        Size = this.getRecordSize();
        // Room for the whole record on disk: the 4-byte signature, the 8-byte size, then Size
        // bytes of fields.
        super.FInputSpool = new byte[12 + Size];

        // The writers take a one-element holder, and the spool is read back from it below.
        byte[][] inputSpoolRef = new byte[][]{ super.FInputSpool };
        SBZipUtils.uint32ToBuffer(inputSpoolRef, 0, SBZipUtils.ZIP64_SIGNATURE_END_OF_CENTRAL_DIR);
        SBZipUtils.uint64ToBuffer(inputSpoolRef, 4, Size);
        // Offsets here are 4 more than in bodyLoaded, because the saved record starts with the
        // signature and the loaded spool with the size field. For example, version made by is at
        // 12 here and at 8 there.
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 12, this.FVersionMadeBy);
        SBZipUtils.uint16ToBuffer(inputSpoolRef, 14, this.FVersionToExtract);
        SBZipUtils.uint32ToBuffer(inputSpoolRef, 16, this.FDiskNumber);
        SBZipUtils.uint32ToBuffer(inputSpoolRef, 20, this.FCentralDirStartDisk);
        SBZipUtils.uint64ToBuffer(inputSpoolRef, 24, this.FEntriesOnDiskCount);
        SBZipUtils.uint64ToBuffer(inputSpoolRef, 32, this.FEntriesCount);
        SBZipUtils.uint64ToBuffer(inputSpoolRef, 40, this.FCentralDirSize);
        SBZipUtils.uint64ToBuffer(inputSpoolRef, 48, this.FCentralDirOffset);
        if (this.FStructureVersion != 1) {
            // Written as the array length, so the stored hash length matches the bytes copied at
            // offset 84.
            HashLen = this.FHashData != null ? this.FHashData.length : 0;
            SBZipUtils.uint16ToBuffer(inputSpoolRef, 56, this.FCompressionMethod);
            SBZipUtils.uint64ToBuffer(inputSpoolRef, 58, this.FCompressedSize);
            SBZipUtils.uint64ToBuffer(inputSpoolRef, 66, this.FOriginalSize);
            SBZipUtils.uint16ToBuffer(inputSpoolRef, 74, this.FEncryptionAlgorithm);
            SBZipUtils.uint16ToBuffer(inputSpoolRef, 76, this.FKeyLength);
            SBZipUtils.uint16ToBuffer(inputSpoolRef, 78, this.FEncryptionFlags);
            SBZipUtils.uint16ToBuffer(inputSpoolRef, 80, this.FHashAlgorithm);
            SBZipUtils.uint16ToBuffer(inputSpoolRef, 82, HashLen);
            SBUtils.sbMove(this.FHashData, 0, inputSpoolRef[0], 84, HashLen);
        }
        super.FInputSpool = inputSpoolRef[0];

        // Sends the whole record in one doWrite call; the spool is emptied afterwards.
        this.doWrite(super.FInputSpool, 0, super.FInputSpool.length);
        super.FInputSpool = new byte[] {};
    }

    public void dataAvailable() {
        super.dataAvailable();
        // Met twice: first when the 8-byte size field is in, then when the whole record is in.
        if (super.FBytesNeeded == super.FDataInSpool) {
            // size field read: the rest of the record follows
            if (super.FBytesNeeded == 8) {
                long Size = SBZipUtils.bufferToUINT64(super.FInputSpool, 0);
                // Shorter than version 1, or too long to spool (negative = 2^63 or more).
                if ((Size < 44) || (Size > Integer.MAX_VALUE - super.FBytesNeeded)) {
                    throw new EElZipError("Invalid Zip64 end of central directory record");
                }
                // Example: Size 44 makes FBytesNeeded 52, and bodyLoaded runs once 52 bytes are
                // spooled.
                super.FBytesNeeded += (int) Size;
            }
            // Right after the growth FBytesNeeded is at least 52, past the 8 bytes spooled, so
            // this holds only on the later call. By then FBytesNeeded is no longer 8, so the size
            // is not read again.
            if (super.FBytesNeeded == super.FDataInSpool) {
                this.bodyLoaded();
            }
        }
    }

    public int getStructureVersion() {
        int Result = 0;
        Result = this.FStructureVersion;
        return Result;
    }

    /**
     * Not checked; any value other than 1 selects the version 2 layout on save.
     */
    public void setStructureVersion(int Value) {
        this.FStructureVersion = Value;
    }

    public int getVersionMadeBy() {
        int Result = 0;
        Result = this.FVersionMadeBy;
        return Result;
    }

    public void setVersionMadeBy(int Value) {
        this.FVersionMadeBy = Value;
    }

    public int getVersionToExtract() {
        int Result = 0;
        Result = this.FVersionToExtract;
        return Result;
    }

    public void setVersionToExtract(int Value) {
        this.FVersionToExtract = Value;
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

    public long getEntriesOnDiskCount() {
        long Result = 0;
        Result = this.FEntriesOnDiskCount;
        return Result;
    }

    public void setEntriesOnDiskCount(long Value) {
        this.FEntriesOnDiskCount = Value;
    }

    public long getEntriesCount() {
        long Result = 0;
        Result = this.FEntriesCount;
        return Result;
    }

    public void setEntriesCount(long Value) {
        this.FEntriesCount = Value;
    }

    public long getCentralDirSize() {
        long Result = 0;
        Result = this.FCentralDirSize;
        return Result;
    }

    public void setCentralDirSize(long Value) {
        this.FCentralDirSize = Value;
    }

    public long getCentralDirOffset() {
        long Result = 0;
        Result = this.FCentralDirOffset;
        return Result;
    }

    public void setCentralDirOffset(long Value) {
        this.FCentralDirOffset = Value;
    }

    /**
     * This getter and the compression, size, encryption and hash members below matter only in
     * version 2, because save writes those fields only then.
     */
    public int getCompressionMethod() {
        int Result = 0;
        Result = this.FCompressionMethod;
        return Result;
    }

    public void setCompressionMethod(int Value) {
        this.FCompressionMethod = Value;
    }

    public long getCompressedSize() {
        long Result = 0;
        Result = this.FCompressedSize;
        return Result;
    }

    public void setCompressedSize(long Value) {
        this.FCompressedSize = Value;
    }

    public long getOriginalSize() {
        long Result = 0;
        Result = this.FOriginalSize;
        return Result;
    }

    public void setOriginalSize(long Value) {
        this.FOriginalSize = Value;
    }

    public int getEncryptionAlgorithm() {
        int Result = 0;
        Result = this.FEncryptionAlgorithm;
        return Result;
    }

    public void setEncryptionAlgorithm(int Value) {
        this.FEncryptionAlgorithm = Value;
    }

    public int getKeyLength() {
        int Result = 0;
        Result = this.FKeyLength;
        return Result;
    }

    public void setKeyLength(int Value) {
        this.FKeyLength = Value;
    }

    public int getEncryptionFlags() {
        int Result = 0;
        Result = this.FEncryptionFlags;
        return Result;
    }

    public void setEncryptionFlags(int Value) {
        this.FEncryptionFlags = Value;
    }

    /**
     * Returns the 16-bit id as loaded or set; its setter is setHashAlgortihm.
     */
    public int getHashAlgorithm() {
        int Result = 0;
        Result = this.FHashAlgorithm;
        return Result;
    }

    /**
     * Spelled as TElZipWriter calls it.
     */
    public void setHashAlgortihm(int Value) {
        this.FHashAlgorithm = Value;
    }
}
