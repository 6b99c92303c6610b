package ObnoRix.ZIP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * One entry of a ZIP archive's tree: a file or a folder with its local and central headers. Every
 * change of the tree reaches the archive's flat list through doEntryAdded/doEntryRemoved. The
 * setters of CRC, sizes, offset and method write through to both headers, so the writer can save
 * them right after; values that do not fit 32 bits go to the Zip64 extra field.
 */
public class TElZipArchiveDirectoryEntry extends TElArchiveDirectoryEntry
{
    protected static final Charset CP437 = Charset.forName("IBM437");

    public TElZipLocalFileHeader FLocalFileHeader;
    public TElZipCentralFileHeader FCentralFileHeader;
    public TElStream FInputStream;
    public boolean FAlreadyCompressed;

    protected String FFileName;
    protected long FFileSize;
    protected long FCompressedSize;
    protected int FCRC32;
    protected long FLocalHeaderOffset;
    protected Date FFileDateCreated;
    protected Date FFileDateAccessed;
    protected TElZipFileAttributes FAttributes;
    protected byte FFileAttributesCompatibility;
    protected boolean FFreeInputStream;
    protected String FInputPath;
    protected byte[] FInputData;
    protected boolean FProcess;
    protected int FCompressionMethod;
    protected int FCompressionLevel;
    protected boolean FEncrypted;
    protected boolean FStrongEncryption;
    protected boolean FStrongEncryptionInfoLoaded;
    protected TElZipStrongEncryptionInfo FStrongEncryptionInfo;
    protected boolean FWinZipEncryption;
    protected int FWinZipEncryptionVersion;
    protected int FWinZipAesKeySize;
    protected ArrayList FSignatures;
    /** A copy of the local header as loaded from an archive; null for an entry made here. */
    protected TElZipLocalFileHeader FLoadedLocalHeader;

    public TElZipArchiveDirectoryEntry(TElBaseArchive Owner)
    {
        super(Owner);
        FLocalFileHeader = new TElZipLocalFileHeader();
        FCentralFileHeader = new TElZipCentralFileHeader();
        FAttributes = new TElZipFileAttributes();
        FStrongEncryptionInfo = new TElZipStrongEncryptionInfo();
        FSignatures = new ArrayList();
        FFileName = "";
        FInputPath = "";
        FInputData = SBUtils.emptyArray();
        FProcess = true;
        FCompressionMethod = 8;
        FCompressionLevel = 6;
        FWinZipEncryptionVersion = 2;
        FWinZipAesKeySize = 128;
    }

    @Override
    public void Destroy()
    {
        if (FFreeInputStream)
            FInputStream = (TElStream) TElZipReader.freeObject(FInputStream);
        FInputStream = null;
        for (int i = 0; i <= FSignatures.getCount() - 1; i++)
            TElZipReader.freeObject(FSignatures.getItem(i));
        FSignatures = (ArrayList) TElZipReader.freeObject(FSignatures);
        FLocalFileHeader = (TElZipLocalFileHeader) TElZipReader.freeObject(FLocalFileHeader);
        FCentralFileHeader = (TElZipCentralFileHeader) TElZipReader.freeObject(FCentralFileHeader);
        FLoadedLocalHeader = (TElZipLocalFileHeader) TElZipReader.freeObject(FLoadedLocalHeader);
        FAttributes = (TElZipFileAttributes) TElZipReader.freeObject(FAttributes);
        FStrongEncryptionInfo = (TElZipStrongEncryptionInfo) TElZipReader.freeObject(FStrongEncryptionInfo);
        super.Destroy();
    }

    // TREE

    protected final TElZipReader getArchive()
    {
        TElZipReader result = null;
        if (FOwner instanceof TElZipReader)
            result = (TElZipReader) FOwner;
        return result;
    }

    public TElZipArchiveDirectoryEntry getParent()
    {
        TElZipArchiveDirectoryEntry result = (TElZipArchiveDirectoryEntry) FParent;
        return result;
    }

    /**
     * The '/'-separated path from the root; the root's is empty.
     */
    public String getPath()
    {
        String result = FFileName;
        String ParentPath = (FParent != null) ? getParent().getPath() : "";
        if (ParentPath.length() > 0)
            result = ParentPath + "/" + FFileName;
        return result;
    }

    public TElZipArchiveDirectoryEntry addNewEntry(String Name)
    {
        TElZipArchiveDirectoryEntry result = new TElZipArchiveDirectoryEntry(FOwner);
        result.FParent = this;
        result.FFileName = Name;
        addEntry(result);
        if (getArchive() != null)
            getArchive().doEntryAdded(result);
        return result;
    }

    /**
     * Makes the folders of a '/'- or '\'-separated path that do not exist yet and returns the
     * last entry; a trailing separator makes the last one a folder too.
     */
    public TElZipArchiveDirectoryEntry addEntry(String Path)
    {
        TElZipArchiveDirectoryEntry result = this;
        TElZipArchiveDirectoryEntry Child;
        String[] Parts = Path.split("[/\\\\]", -1);
        boolean IsDir;
        int Last = Parts.length - 1;

        while ((Last > 0) && (Parts[Last].length() == 0))
            Last--;
        for (int i = 0; i <= Last; i++)
        {
            if (Parts[i].length() == 0)
                continue;
            IsDir = (i < Last) || (Last < Parts.length - 1);
            Child = result.entryWithName(Parts[i]);
            if (Child == null)
            {
                Child = result.addNewEntry(Parts[i]);
                Child.setIsDirectory(IsDir);
                Child.FAttributes.setDirectory(IsDir);
                if (IsDir)
                    Child.FCompressionMethod = 0;
            }
            result = Child;
        }
        return result;
    }

    /**
     * A direct child by name; case-insensitive unless the archive's CaseSensitiveFilenames is on.
     */
    public TElZipArchiveDirectoryEntry entryWithName(String Name)
    {
        TElZipArchiveDirectoryEntry result = null;
        TElZipArchiveDirectoryEntry Entry;
        boolean CaseSensitive = (getArchive() != null) && getArchive().getCaseSensitiveFilenames();

        for (int i = 0; i <= getEntriesCount() - 1; i++)
        {
            Entry = (TElZipArchiveDirectoryEntry) internalGetEntries(i);
            if (CaseSensitive ? Entry.FFileName.equals(Name) : Entry.FFileName.equalsIgnoreCase(Name))
            {
                result = Entry;
                break;
            }
        }
        return result;
    }

    /**
     * Removes and frees a direct child with everything below it; anything else is ignored.
     */
    public void removeEntry(TElZipArchiveDirectoryEntry Entry)
    {
        if ((Entry == null) || (Entry.FParent != this))
            return;
        Entry.reportRemoved();
        internalRemoveEntry(Entry);
        Entry.FParent = null;
        Entry.Free();
    }

    /**
     * Removes and frees all children.
     */
    public void clear()
    {
        for (int i = getEntriesCount() - 1; i >= 0; i--)
            ((TElZipArchiveDirectoryEntry) internalGetEntries(i)).reportRemoved();
        clearEntries();
    }

    /**
     * Reports this entry and everything below it as removed, last first, so that an entry
     * leaves the end of the archive's list in the usual case where the list follows the tree.
     */
    protected final void reportRemoved()
    {
        for (int i = getEntriesCount() - 1; i >= 0; i--)
            ((TElZipArchiveDirectoryEntry) internalGetEntries(i)).reportRemoved();
        if (getArchive() != null)
            getArchive().doEntryRemoved(this);
    }

    // THE ACCESSORS OF TElArchiveDirectoryEntry

    public String getFileName()
    {
        String result = FFileName;
        return result;
    }

    public void setFileName(String value)
    {
        FFileName = value;
    }

    public long getFileSize()
    {
        long result = FFileSize;
        return result;
    }

    public void setFileSize(long value)
    {
        FFileSize = value;
        updateHeaderSizes();
    }

    public long getCompressedSize()
    {
        long result = FCompressedSize;
        return result;
    }

    public void setCompressedSize(long value)
    {
        FCompressedSize = value;
        updateHeaderSizes();
    }

    public Date getFileDateModified()
    {
        Date result = FAttributes.getModTime();
        return result;
    }

    public void setFileDateModified(Date value)
    {
        FAttributes.setModTime(value);
    }

    public Date getFileDateCreated()
    {
        Date result = FFileDateCreated;
        return result;
    }

    public void setFileDateCreated(Date value)
    {
        FFileDateCreated = value;
    }

    public Date getFileDateAccessed()
    {
        Date result = FFileDateAccessed;
        return result;
    }

    public void setFileDateAccessed(Date value)
    {
        FFileDateAccessed = value;
    }

    // PROPERTIES

    public TElZipFileAttributes getAttributes()
    {
        TElZipFileAttributes result = FAttributes;
        return result;
    }

    /**
     * The host system of the attributes (APPNOTE "version made by", upper byte; 0 = MS-DOS).
     */
    public byte getFileAttributesCompatibility()
    {
        byte result = FFileAttributesCompatibility;
        return result;
    }

    public void setFileAttributesCompatibility(byte Value)
    {
        FFileAttributesCompatibility = Value;
    }

    public TElStream getInputStream()
    {
        TElStream result = FInputStream;
        return result;
    }

    public void setInputStream(TElStream Value)
    {
        FInputStream = Value;
    }

    /**
     * True when the entry owns InputStream: the writer frees it after compression.
     */
    public boolean getFreeInputStream()
    {
        boolean result = FFreeInputStream;
        return result;
    }

    public void setFreeInputStream(boolean Value)
    {
        FFreeInputStream = Value;
    }

    public String getInputPath()
    {
        String result = FInputPath;
        return result;
    }

    public void setInputPath(String Value)
    {
        FInputPath = Value;
    }

    public byte[] getInputData()
    {
        byte[] result = FInputData;
        return result;
    }

    public void setInputData(byte[] Value)
    {
        FInputData = Value;
    }

    public boolean getProcess()
    {
        boolean result = FProcess;
        return result;
    }

    public void setProcess(boolean Value)
    {
        FProcess = Value;
    }

    public int getCompressionMethod()
    {
        int result = FCompressionMethod;
        return result;
    }

    public void setCompressionMethod(int Value)
    {
        TElZipEntityExtension Aes;
        FCompressionMethod = Value;
        // A WinZip AES entry keeps method 99 in its headers and the real method in 0x9901.
        for (TElZipFileHeader Header : new TElZipFileHeader[] { FLocalFileHeader, FCentralFileHeader })
        {
            Aes = Header.getExtensions().findExtension(0x9901);
            if (Aes != null)
                ((TElZipEntityWinZipAESExtension) Aes).setActualCompressionMethod(Value);
            else
                Header.setCompressionMethod(Value);
        }
        updateVersions();
    }

    public int getCompressionLevel()
    {
        int result = FCompressionLevel;
        return result;
    }

    public void setCompressionLevel(int Value)
    {
        FCompressionLevel = Value;
    }

    public boolean getEncrypted()
    {
        boolean result = FEncrypted;
        return result;
    }

    public void setEncrypted(boolean Value)
    {
        FEncrypted = Value;
    }

    public boolean getStrongEncryption()
    {
        boolean result = FStrongEncryption;
        return result;
    }

    public void setStrongEncryption(boolean Value)
    {
        FStrongEncryption = Value;
    }

    public boolean getStrongEncryptionInfoLoaded()
    {
        boolean result = FStrongEncryptionInfoLoaded;
        return result;
    }

    public void setStrongEncryptionInfoLoaded(boolean Value)
    {
        FStrongEncryptionInfoLoaded = Value;
    }

    public TElZipStrongEncryptionInfo getStrongEncryptionInfo()
    {
        TElZipStrongEncryptionInfo result = FStrongEncryptionInfo;
        return result;
    }

    public boolean getWinZipEncryption()
    {
        boolean result = FWinZipEncryption;
        return result;
    }

    public void setWinZipEncryption(boolean Value)
    {
        FWinZipEncryption = Value;
    }

    /** 1 = AE-1, 2 = AE-2 (CRC stored as 0). */
    public int getWinZipEncryptionVersion()
    {
        int result = FWinZipEncryptionVersion;
        return result;
    }

    public void setWinZipEncryptionVersion(int Value)
    {
        FWinZipEncryptionVersion = Value;
    }

    /** 128, 192 or 256. */
    public int getWinZipAesKeySize()
    {
        int result = FWinZipAesKeySize;
        return result;
    }

    public void setWinZipAesKeySize(int Value)
    {
        FWinZipAesKeySize = Value;
    }

    public int getCRC32()
    {
        int result = FCRC32;
        return result;
    }

    public void setCRC32(int Value)
    {
        FCRC32 = Value;
        FLocalFileHeader.setCRC32(Value);
        FCentralFileHeader.setCRC32(Value);
    }

    /** Relative to the start of the archive. */
    public long getLocalHeaderOffset()
    {
        long result = FLocalHeaderOffset;
        return result;
    }

    public void setLocalHeaderOffset(long Value)
    {
        FLocalHeaderOffset = Value;
        updateHeaderSizes();
    }

    public int getSignatureCount()
    {
        int result = FSignatures.getCount();
        return result;
    }

    public TElZipStrongEncryptionSignatureInfo getSignature(int Index)
    {
        TElZipStrongEncryptionSignatureInfo result = (TElZipStrongEncryptionSignatureInfo) FSignatures.getItem(Index);
        return result;
    }

    // HEADERS

    /**
     * Builds both headers from the entry: versions, flags, method and the extra fields of the
     * encryption, time and date, name, attributes, then CRC, sizes and offset.
     */
    public void updateInternalFileData()
    {
        fillHeader(FLocalFileHeader, FCentralFileHeader);
        updateHeaderSizes();
    }

    /**
     * Fills what the entry's settings give; Central may be null.
     */
    protected void fillHeader(TElZipLocalFileHeader Local, TElZipCentralFileHeader Central)
    {
        boolean IsDir = getIsDirectory() || FAttributes.getDirectory();
        // An entry loaded from an archive keeps the name encoding it came with.
        boolean UTF8 = (FLoadedLocalHeader != null) ? ((FLoadedLocalHeader.getGeneralBitFlag() & 0x0800) != 0)
                : ((FOwner instanceof TElZipWriter) && ((TElZipWriter) FOwner).getUseUTF8Filenames());
        boolean Aes = FEncrypted && FWinZipEncryption;
        boolean Strong = FEncrypted && !FWinZipEncryption && FStrongEncryption;
        int Flags = 0;
        int Method = Aes ? 99 : FCompressionMethod;
        String Name = getPath().replace('\\', '/');
        byte[] NameBytes;
        int[] DosTime = dosDateTime(FAttributes.getModTime());

        if (FEncrypted)
            Flags |= 0x0001;
        if (Strong)
            Flags |= 0x0040;
        if (UTF8)
            Flags |= 0x0800;
        if (IsDir && !Name.endsWith("/"))
            Name = Name + "/";
        NameBytes = Name.getBytes(UTF8 ? StandardCharsets.UTF_8 : CP437);

        for (TElZipFileHeader Header : (Central != null) ? new TElZipFileHeader[] { Local, Central } : new TElZipFileHeader[] { Local })
        {
            Header.setGeneralBitFlag(Flags);
            Header.setCompressionMethod(Method);
            Header.setLastModFileTime(DosTime[0]);
            Header.setLastModFileDate(DosTime[1]);
            Header.setFileName((Header == Local) ? NameBytes : SBUtils.cloneArray(NameBytes));
            Header.getExtensions().removeExtensions(0x9901);
            if (Aes)
                Header.getExtensions().addExtension(newAesExtension());
        }
        if (Central != null)
        {
            Central.setDiskNumberStart(0);
            Central.setInternalFileAttributes(0);
            Central.setExternalFileAttributes((FAttributes.getRawAttributes() & 0xFF) | (IsDir ? 0x10 : 0));
            Central.getExtensions().removeExtensions(0x0017);
            if (Strong)
            {
                // The strong-encryption field goes to the central header only (APPNOTE 4.5.12).
                TElZipEntityStrongEncryptionExtension Ext = new TElZipEntityStrongEncryptionExtension();
                Ext.assign(FStrongEncryptionInfo.FStrongEncryptionExtension);
                Central.getExtensions().addExtension(Ext);
            }
        }
    }

    protected TElZipEntityWinZipAESExtension newAesExtension()
    {
        TElZipEntityWinZipAESExtension result = new TElZipEntityWinZipAESExtension();
        result.setVersion(FWinZipEncryptionVersion);
        result.setKeyStrength((byte) (FWinZipAesKeySize == 256 ? 3 : (FWinZipAesKeySize == 192 ? 2 : 1)));
        result.setActualCompressionMethod(FCompressionMethod);
        return result;
    }

    /**
     * Writes CRC, sizes and offset into the headers. A size of 0xFFFFFFFF or more puts the -1
     * marker into both sizes of both headers and the values into their Zip64 fields; an offset
     * that large does the same in the central header. The local header's Zip64 field depends on
     * the sizes only, and the file size is known before the data is written, so the header keeps
     * its length between the writer's two saves.
     */
    protected void updateHeaderSizes()
    {
        boolean Zip64Sizes = (FFileSize >= 0xFFFFFFFFL) || (FCompressedSize >= 0xFFFFFFFFL);
        boolean Zip64Offset = FLocalHeaderOffset >= 0xFFFFFFFFL;

        FLocalFileHeader.setCRC32(FCRC32);
        FCentralFileHeader.setCRC32(FCRC32);
        FLocalFileHeader.setOriginalSize(Zip64Sizes ? -1 : (int) FFileSize);
        FLocalFileHeader.setCompressedSize(Zip64Sizes ? -1 : (int) FCompressedSize);
        FCentralFileHeader.setOriginalSize(Zip64Sizes ? -1 : (int) FFileSize);
        FCentralFileHeader.setCompressedSize(Zip64Sizes ? -1 : (int) FCompressedSize);
        FCentralFileHeader.setLocalHeaderOffset(Zip64Offset ? -1 : (int) FLocalHeaderOffset);
        setZip64Info(FLocalFileHeader.getExtensions(), Zip64Sizes);
        setZip64Info(FCentralFileHeader.getExtensions(), Zip64Sizes || Zip64Offset);
        updateVersions();
    }

    protected void setZip64Info(TElZipEntityExtensions Extensions, boolean Needed)
    {
        TElZipEntityZip64InfoExtension Info = (TElZipEntityZip64InfoExtension) Extensions.findExtension(0x0001);
        if (!Needed)
        {
            Extensions.removeExtensions(0x0001);
            return;
        }
        if (Info == null)
        {
            Info = new TElZipEntityZip64InfoExtension();
            Extensions.addExtension(Info);
        }
        Info.setOriginalSize(FFileSize);
        Info.setCompressedSize(FCompressedSize);
        Info.setRelativeHeaderOffset(FLocalHeaderOffset);
    }

    /**
     * Version needed (APPNOTE 4.4.3): 2.0, 4.5 with Zip64, 4.6 for bzip2, 5.1 for AES and strong
     * encryption; made by: the attributes' host in the upper byte, spec 6.3 in the lower.
     */
    protected void updateVersions()
    {
        int Version = 20;
        if ((FLocalFileHeader.getExtensions().findExtension(0x0001) != null) || (FCentralFileHeader.getExtensions().findExtension(0x0001) != null))
            Version = 45;
        if (FCompressionMethod == 12)
            Version = Math.max(Version, 46);
        if (((FLocalFileHeader.getGeneralBitFlag() & 0x0040) != 0) || (FLocalFileHeader.getCompressionMethod() == 99))
            Version = 51;
        FLocalFileHeader.setVersionNeededToExtract(Version);
        FCentralFileHeader.setVersionNeededToExtract(Version);
        FCentralFileHeader.setVersionMadeBy(((FFileAttributesCompatibility & 0xFF) << 8) | 63);
    }

    /**
     * MS-DOS time and date (APPNOTE 4.4.6), local time; before 1980 gives 1980-01-01 00:00.
     */
    protected static int[] dosDateTime(Date Value)
    {
        int[] result = new int[] { 0, (1 << 5) | 1 };
        Calendar C = Calendar.getInstance();
        C.setTime(Value != null ? Value : new Date());
        if (C.get(Calendar.YEAR) >= 1980)
        {
            result[0] = (C.get(Calendar.HOUR_OF_DAY) << 11) | (C.get(Calendar.MINUTE) << 5) | (C.get(Calendar.SECOND) / 2);
            result[1] = (Math.min(C.get(Calendar.YEAR) - 1980, 127) << 9) | ((C.get(Calendar.MONTH) + 1) << 5) | C.get(Calendar.DAY_OF_MONTH);
        }
        return result;
    }

    // CHANGES AGAINST THE HEADERS AS LOADED

    /**
     * Called by the reader once the headers of an entry read from an archive are in place and
     * the entry's properties are set from them: keeps a copy of the local header to compare with.
     */
    protected void headersLoaded()
    {
        if (FLoadedLocalHeader == null)
            FLoadedLocalHeader = new TElZipLocalFileHeader();
        FLoadedLocalHeader.assign(FLocalFileHeader);
    }

    /**
     * True when the entry's name, time, flags or method no longer give the header as loaded; false
     * for an entry made here (nothing was loaded).
     */
    public boolean localHeaderChanged()
    {
        boolean result = false;
        TElZipLocalFileHeader Header;
        if (FLoadedLocalHeader != null)
        {
            Header = new TElZipLocalFileHeader();
            try
            {
                fillHeader(Header, null);
                result = !Arrays.equals(Header.getFileName(), FLoadedLocalHeader.getFileName())
                        || (Header.getLastModFileTime() != FLoadedLocalHeader.getLastModFileTime())
                        || (Header.getLastModFileDate() != FLoadedLocalHeader.getLastModFileDate())
                        || ((Header.getGeneralBitFlag() & 0x0841) != (FLoadedLocalHeader.getGeneralBitFlag() & 0x0841))
                        || (Header.getCompressionMethod() != FLoadedLocalHeader.getCompressionMethod());
            }
            finally
            {
                Header.Free();
            }
        }
        return result;
    }

    /**
     * True when new input was given, or the method or the kind of encryption differs from the
     * header as loaded; false for an entry made here.
     */
    public boolean needsRecompression()
    {
        boolean result = false;
        TElZipLocalFileHeader Header;
        if (FLoadedLocalHeader != null)
        {
            Header = new TElZipLocalFileHeader();
            try
            {
                fillHeader(Header, null);
                result = (FInputStream != null) || ((FInputPath != null) && (FInputPath.length() > 0))
                        || ((FInputData != null) && (FInputData.length > 0))
                        || (realMethod(Header) != realMethod(FLoadedLocalHeader))
                        || ((Header.getGeneralBitFlag() & 0x0041) != (FLoadedLocalHeader.getGeneralBitFlag() & 0x0041))
                        || ((Header.getCompressionMethod() == 99) != (FLoadedLocalHeader.getCompressionMethod() == 99));
            }
            finally
            {
                Header.Free();
            }
        }
        return result;
    }

    private static int realMethod(TElZipLocalFileHeader Header)
    {
        int result = Header.getCompressionMethod();
        TElZipEntityExtension Aes = Header.getExtensions().findExtension(0x9901);
        if ((result == 99) && (Aes != null))
            result = ((TElZipEntityWinZipAESExtension) Aes).getActualCompressionMethod();
        return result;
    }
}
