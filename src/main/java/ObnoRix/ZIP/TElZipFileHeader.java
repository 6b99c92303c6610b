/*
 * Holds the fields that local and central file headers both carry, as the raw integers they hold
 * on disk, with the name bytes and an extensions collection owned by this header. Subclasses fill
 * the fields when a body is loaded and write them back when they save. assign copies every field
 * from another file header, cloning the name and handing the extra field to the extensions' own
 * assign. Destroy frees the extensions and resets the name.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

/**
 * The fields that the local and the central file header share, with the header's extra field.
 * Sizes are raw 32-bit values; -1 is the Zip64 marker.
 */
public abstract class TElZipFileHeader extends TElZipEntity {
    protected int FVersionNeededToExtract;
    protected int FGeneralBitFlag;
    protected int FCompressionMethod;
    protected int FLastModFileTime;
    protected int FLastModFileDate;
    protected int FCRC32;
    /**
     * The two sizes are unsigned 32-bit values kept in a signed int, so 0xFFFFFFFF reads as -1
     * here; TElZipReader masks them with 0xFFFFFFFFL to get 4294967295.
     */
    protected int FCompressedSize;
    protected int FOriginalSize;
    /**
     * Starts as an empty array, so getFileName gives null only after setFileName stores null.
     */
    protected byte[] FFileName = SBUtils.emptyArray();
    protected TElZipEntityExtensions FExtensions = new TElZipEntityExtensions();

    public TElZipFileHeader() {
        super();
        // Links the collection back to this header as its owner.
        this.FExtensions.setOwner(this);
    }

    public void Destroy() {
        Object[] extensionsRef = new Object[]{ this.FExtensions };
        // freeAndNil takes a one-element array so it can null the slot, and the field then takes
        // that slot back.
        SBUtils.freeAndNil(extensionsRef);
        this.FExtensions = (TElZipEntityExtensions) extensionsRef[0];
        // Dropped, not released: the array comes from the setter and may be shared.
        this.FFileName = SBUtils.emptyArray();
        super.Destroy();
    }

    public void assign(TElZipEntity Source) {
        // Base fields are copied first, and only then does a Source that is no TElZipFileHeader
        // raise EElZipError.
        super.assign(Source);
        if (!(Source instanceof TElZipFileHeader)) {
            throw new EElZipError("Invalid type cast");
        }
        TElZipFileHeader Src = (TElZipFileHeader) Source;
        this.FVersionNeededToExtract = Src.FVersionNeededToExtract;
        this.FGeneralBitFlag = Src.FGeneralBitFlag;
        this.FCompressionMethod = Src.FCompressionMethod;
        this.FLastModFileTime = Src.FLastModFileTime;
        this.FLastModFileDate = Src.FLastModFileDate;
        this.FCRC32 = Src.FCRC32;
        this.FCompressedSize = Src.FCompressedSize;
        this.FOriginalSize = Src.FOriginalSize;
        // The name is cloned so the two headers never share one array, and the extensions are
        // copied into this header's own collection rather than shared.
        this.FFileName = SBUtils.cloneArray(Src.FFileName);
        this.FExtensions.assign(Src.FExtensions);
    }

    public int getVersionNeededToExtract() {
        int Result = 0;
        Result = this.FVersionNeededToExtract;
        return Result;
    }

    public void setVersionNeededToExtract(int Value) {
        this.FVersionNeededToExtract = Value;
    }

    public int getGeneralBitFlag() {
        int Result = 0;
        Result = this.FGeneralBitFlag;
        return Result;
    }

    public void setGeneralBitFlag(int Value) {
        this.FGeneralBitFlag = Value;
    }

    public int getCompressionMethod() {
        int Result = 0;
        Result = this.FCompressionMethod;
        return Result;
    }

    public void setCompressionMethod(int Value) {
        this.FCompressionMethod = Value;
    }

    public int getLastModFileTime() {
        int Result = 0;
        Result = this.FLastModFileTime;
        return Result;
    }

    public void setLastModFileTime(int Value) {
        this.FLastModFileTime = Value;
    }

    public int getLastModFileDate() {
        int Result = 0;
        Result = this.FLastModFileDate;
        return Result;
    }

    public void setLastModFileDate(int Value) {
        this.FLastModFileDate = Value;
    }

    public int getCRC32() {
        int Result = 0;
        Result = this.FCRC32;
        return Result;
    }

    public void setCRC32(int Value) {
        this.FCRC32 = Value;
    }

    public int getCompressedSize() {
        int Result = 0;
        Result = this.FCompressedSize;
        return Result;
    }

    public void setCompressedSize(int Value) {
        this.FCompressedSize = Value;
    }

    public int getOriginalSize() {
        int Result = 0;
        Result = this.FOriginalSize;
        return Result;
    }

    public void setOriginalSize(int Value) {
        this.FOriginalSize = Value;
    }

    public byte[] getFileName() {
        byte[] Result = new byte[]{};
        Result = this.FFileName;
        return Result;
    }

    /**
     * Stores the given array itself, not a copy; assign is the path that clones.
     */
    public void setFileName(byte[] Value) {
        this.FFileName = Value;
    }

    public TElZipEntityExtensions getExtensions() {
        TElZipEntityExtensions Result = null;
        Result = this.FExtensions;
        return Result;
    }
}
