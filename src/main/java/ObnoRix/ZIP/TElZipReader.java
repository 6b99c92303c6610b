/*
 * Opens an archive by finding the end of central directory record from the stream's end, switching
 * to the Zip64 end record when a locator sits right before it, and then walking every central
 * header. Each header, with the local header at its offset, becomes an entry in the tree under
 * FDirectory that carries sizes, offset, CRC, encryption, attributes and signatures. open(String)
 * gets its stream from the file system adapter and owns it, while open(TElStream) borrows the
 * caller's; close frees only an owned stream before clearing the tree, the flat list and the
 * comment. Entries join and leave FArchiveEntries through doEntryAdded and doEntryRemoved, and the
 * doProgress, doUserActionNeeded and processingUnitPasswordNeeded methods pass requests on to the
 * assigned event handlers.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBCustomFSAdapter;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElVFSOutputFileStream;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBSeekOrigin;
import ObnoRix.Base.TSBString;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

import org.freepascal.rtl.TObject;

/**
 * The archive side that TElZipWriter builds on: the entry tree (root in FDirectory) with its flat
 * list FArchiveEntries, the processing units, the events and the archive's properties; opens an
 * existing archive by reading its central directory into the tree.
 */
public class TElZipReader extends TElBaseArchive
{
    protected String FArchiveComment = "";
    /** Every entry of the tree except the root, in the order they are written. */
    protected ArrayList FArchiveEntries;
    protected byte[] FBuffer = new byte[0];
    protected boolean FCaseSensitiveFilenames;
    protected TElCustomCryptoProviderManager FCryptoProviderManager;
    protected boolean FDirectoryCompressed;
    protected boolean FDirectoryEncrypted;
    protected String FDirectoryMask = "";
    protected String FFileMask = "";
    protected String FLastSucceededPassword = "";
    protected String FLastTriedPassword = "";
    protected String FMimeType = "";
    /**
     * Bytes finished before the current entry; doProgress adds the current entry's count to this
     * for OnZipProgress.
     */
    protected long FOverallProcessed;
    protected long FOverallTotal;
    protected String FPassword = "";
    protected long FProcessed;
    protected ArrayList FProcessingUnits;
    protected TElZipProcessor FZipProcessor;
    protected TElCustomFileSystemAdapter FFSAdapter;

    protected TSBZipProgressEvent FOnZipProgress;
    protected TSBZipUserActionNeededEvent FOnUserActionNeeded;
    protected TSBZipPasswordNeededEvent FOnPasswordNeeded;

    public TElZipReader(TObject AOwner)
    {
        super(AOwner);
        // The root is a directory entry that belongs to this archive, and loaded entries are added
        // below it by name.
        FDirectory = new TElZipArchiveDirectoryEntry(this);
        FDirectory.setIsDirectory(true);
        FArchiveEntries = new ArrayList();
        FProcessingUnits = new ArrayList();
        FZipProcessor = new TElZipProcessor();
        FFSAdapter = new TElCustomFileSystemAdapter();
        FOnZipProgress = new TSBZipProgressEvent();
        FOnUserActionNeeded = new TSBZipUserActionNeededEvent();
        FOnPasswordNeeded = new TSBZipPasswordNeededEvent();
    }

    /**
     * Ignores cls and builds a TElZipReader with AOwner.
     */
    static public TElZipReader create__fpcvirtualclassmethod__(Class<? extends TElBaseArchive> cls, TObject AOwner)
    {
        TElZipReader result = null;
        result = new TElZipReader(AOwner);
        return result;
    }

    @Override
    public void Destroy()
    {
        // Only a stream that open(String) made is freed; one given to open(TElStream) stays the
        // caller's.
        if (FOwnStream)
            FWorkStream = (TElStream) freeObject(FWorkStream);
        // The units are freed before the list that holds them.
        clearProcessingUnits();
        FProcessingUnits = (ArrayList) freeObject(FProcessingUnits);
        // The flat list is emptied before it is freed, and the tree root FDirectory is freed after
        // it.
        FArchiveEntries.clear();
        FArchiveEntries = (ArrayList) freeObject(FArchiveEntries);
        FDirectory = (TElArchiveDirectoryEntry) freeObject(FDirectory);
        FZipProcessor = (TElZipProcessor) freeObject(FZipProcessor);
        FFSAdapter = (TElCustomFileSystemAdapter) freeObject(FFSAdapter);
        super.Destroy();
    }

    /**
     * SBUtils.freeAndNil for an expression: frees Obj and gives null.
     */
    static Object freeObject(Object Obj)
    {
        // Java has no reference parameters, so the object goes in a one-element array that
        // freeAndNil sets to null, and that null is the result.
        Object[] objRef = new Object[1];
        objRef[0] = Obj;
        SBUtils.freeAndNil(objRef);
        return objRef[0];
    }

    /**
     * Opens the archive in a file through the file system adapter, read-only or for reading and
     * writing (then compress() with no destination rewrites the file). The stream is the
     * archive's own and close() frees it.
     */
    public void open(String fileName, boolean readOnly)
    {
        TElVFSOutputFileStream FS;
        TElStream Stream = null;
        int ErrCode;

        if (FOpened)
            close();
        FS = new TElVFSOutputFileStream();
        try
        {
            // A read-only open denies other writers and a read-write open is exclusive; any
            // failure comes back as ErrCode, which is checked after the wrapper is freed.
            ErrCode = currentFSAdapter().getFileStream(fileName, readOnly ? 1 : 2,
                    readOnly ? TSBFileShareMode.ssmDenyWrite : TSBFileShareMode.ssmExclusive, FS);
            Stream = FS.Stream;
        }
        finally
        {
            // The wrapper only carries the stream out, and it is freed whether or not
            // getFileStream threw.
            freeObject(FS);
        }
        if (ErrCode != 0)
            SBCustomFSAdapter.raiseVFSAdapterErrorEx(currentFSAdapter(), ErrCode, fileName);
        try
        {
            // open(Stream) clears FOwnStream and FIsReadOnly, so they are set after it; on failure
            // the stream is freed here, since the caller never receives it.
            open(Stream);
        }
        catch (RuntimeException E)
        {
            freeObject(Stream);
            throw E;
        }
        FOwnStream = true;
        FIsReadOnly = readOnly;
    }

    /**
     * Opens the archive in Stream, which stays the caller's: reads the central directory and
     * builds the entry tree from it. A stream that holds no ZIP archive raises EElZipError.
     */
    public void open(TElStream stream)
    {
        if (FOpened)
            close();
        try
        {
            loadCentralDirectory(stream);
        }
        catch (RuntimeException E)
        {
            // The work stream and flags are set only after a full load; on failure the partial
            // tree and list are cleared and FOpened stays false.
            getDirectory().clear();
            FArchiveEntries.clear();
            throw E;
        }
        FWorkStream = stream;
        FOwnStream = false;
        FIsReadOnly = false;
        FOpened = true;
    }

    /**
     * Ends the work with the archive: frees a work stream it opened itself and clears the entries
     * and the comment.
     */
    public void close()
    {
        FOpened = false;
        // freeObject's null result is dropped, and the field is cleared on the next line.
        if (FOwnStream)
            freeObject(FWorkStream);
        FWorkStream = null;
        FOwnStream = false;
        FIsReadOnly = false;
        getDirectory().clear();
        FArchiveEntries.clear();
        FArchiveComment = "";
    }

    /**
     * Finds the end record (and the Zip64 one through its locator, when present), then loads
     * every central header with its local header and adds its entry.
     */
    protected void loadCentralDirectory(TElStream Stream)
    {
        TElZipEndOfCentralDirectory EndRecord = new TElZipEndOfCentralDirectory();
        TElZip64EndOfCentralDirectoryLocator Locator = new TElZip64EndOfCentralDirectoryLocator();
        TElZip64EndOfCentralDirectory Zip64EndRecord = new TElZip64EndOfCentralDirectory();
        TElZipCentralFileHeader Header = new TElZipCentralFileHeader();
        TElZipLocalFileHeader[] LocalHeader = new TElZipLocalFileHeader[1];
        long EndPosition;
        long Count;
        long Position;

        LocalHeader[0] = new TElZipLocalFileHeader();
        try
        {
            // Gives the end record's position or -1, and loads the record itself into EndRecord.
            EndPosition = FZipProcessor.findEndOfCentralDirectory(Stream, EndRecord);
            if (EndPosition < 0)
                throw new EElZipError("End of central directory not found");
            // The 16-bit count and the 32-bit offset are read as unsigned, so a raw count of
            // 0xFFFF gives 65535, not -1.
            Count = EndRecord.getEntriesCount() & 0xFFFFL;
            Position = EndRecord.getCentralDirOffset() & 0xFFFFFFFFL;
            // The Zip64 locator, when there is one, lies right before the end record.
            if (EndPosition >= 20)
            {
                // The locator takes 20 bytes, so an end record closer than that to the start
                // leaves no room for one.
                Stream.seek(EndPosition - 20, TSBSeekOrigin.soFromBeginning);
                if (FZipProcessor.processRecord(Stream, SBZipUtils.ZIP64_SIGNATURE_END_OF_CENTRAL_DIR_LOCATOR, Locator))
                {
                    // The Zip64 record's count and offset replace the narrower ones from the end
                    // record.
                    Stream.seek(Locator.getOffset(), TSBSeekOrigin.soFromBeginning);
                    if (!FZipProcessor.processRecord(Stream, SBZipUtils.ZIP64_SIGNATURE_END_OF_CENTRAL_DIR, Zip64EndRecord))
                        throw new EElZipError("Invalid Zip64 end of central directory record");
                    Count = Zip64EndRecord.getEntriesCount();
                    Position = Zip64EndRecord.getCentralDirOffset();
                }
            }
            for (long i = 0; i < Count; i++)
            {
                // Seeking on each pass is needed because addLoadedEntry moves the stream to the
                // local header, while Position keeps where the next central header starts.
                Stream.seek(Position, TSBSeekOrigin.soFromBeginning);
                if (!FZipProcessor.processRecord(Stream, SBZipUtils.ZIP_SIGNATURE_CENTRAL_FILE_HEADER, Header))
                    throw new EElZipError("Invalid central directory");
                // processRecord leaves the stream right after the record, so this is the next
                // central header's position.
                Position = Stream.getPosition();
                // Header and LocalHeader[0] are reused for every entry, and addLoadedEntry copies
                // them into the entry with assign.
                addLoadedEntry(Stream, Header, LocalHeader);
            }
            // ISO-8859-1 maps each comment byte to one char of the same value.
            FArchiveComment = new String(EndRecord.getComment(), StandardCharsets.ISO_8859_1);
        }
        finally
        {
            // The scratch records are freed whether loading succeeded or raised.
            freeObject(EndRecord);
            freeObject(Locator);
            freeObject(Zip64EndRecord);
            freeObject(Header);
            freeObject(LocalHeader[0]);
        }
    }

    /**
     * Adds the entry of a central header (names in UTF-8 when general flag bit 11 is set, else in
     * code page 437) with the local header at its offset, and sets its properties from them.
     */
    protected void addLoadedEntry(TElStream Stream, TElZipCentralFileHeader Header, TElZipLocalFileHeader[] LocalHeader)
    {
        TElZipArchiveDirectoryEntry Entry;
        TElZipEntityExtension Ext;
        TElZipEntityZip64InfoExtension Zip64;
        TElZipEntityWinZipAESExtension Aes;
        TElZipStrongEncryptionSignatureInfo Signature;
        int Flags = Header.getGeneralBitFlag();
        // General flag bit 11 (0x0800) marks a UTF-8 name: Flags 0x0808 decodes as UTF-8 and
        // 0x0008 as code page 437.
        String Name = new String(Header.getFileName(),
                ((Flags & 0x0800) != 0) ? StandardCharsets.UTF_8 : TElZipArchiveDirectoryEntry.CP437);

        Entry = getDirectory().addEntry(Name);
        Entry.FCentralFileHeader.assign(Header);
        // The 32-bit fields come first, masked to unsigned, and the Zip64 item then replaces only
        // the values it marks available.
        Entry.FFileSize = Header.getOriginalSize() & 0xFFFFFFFFL;
        Entry.FCompressedSize = Header.getCompressedSize() & 0xFFFFFFFFL;
        Entry.FLocalHeaderOffset = Header.getLocalHeaderOffset() & 0xFFFFFFFFL;
        Ext = Header.getExtensions().findExtension(0x0001);
        if (Ext != null)
        {
            Zip64 = (TElZipEntityZip64InfoExtension) Ext;
            if (Zip64.getOriginalSizeAvailable())
                Entry.FFileSize = Zip64.getOriginalSize();
            if (Zip64.getCompressedSizeAvailable())
                Entry.FCompressedSize = Zip64.getCompressedSize();
            if (Zip64.getRelativeHeaderOffsetAvailable())
                Entry.FLocalHeaderOffset = Zip64.getRelativeHeaderOffset();
        }
        Entry.FCRC32 = Header.getCRC32();

        // The local header is sought at the final offset, so a Zip64 offset is used when one is
        // present.
        Stream.seek(Entry.FLocalHeaderOffset, TSBSeekOrigin.soFromBeginning);
        // processLocalHeader loads into the shared LocalHeader[0], and a wrong signature at that
        // offset raises.
        if (!FZipProcessor.processLocalHeader(Stream, LocalHeader))
            throw new EElZipError("Invalid local file header");
        Entry.FLocalFileHeader.assign(LocalHeader[0]);

        Entry.FCompressionMethod = Header.getCompressionMethod();
        Ext = Header.getExtensions().findExtension(0x9901);
        // Method 99 with a 0x9901 item is WinZip AES; the item gives the real compression method
        // and the key strength.
        if ((Entry.FCompressionMethod == 99) && (Ext != null))
        {
            Aes = (TElZipEntityWinZipAESExtension) Ext;
            Entry.FWinZipEncryption = true;
            Entry.FWinZipEncryptionVersion = Aes.getVersion();
            // Maps key strength to key size: 1 gives 128, 2 gives 192 and 3 gives 256.
            Entry.FWinZipAesKeySize = 64 + 64 * Aes.getKeyStrength();
            Entry.FCompressionMethod = Aes.getActualCompressionMethod();
        }
        // Time and date come from the central header, not from the local one.
        Entry.FAttributes.setModTime(dosToDate(Header.getLastModFileTime(), Header.getLastModFileDate()));
        // Takes the high byte of version made by, so 0x031E gives 3.
        Entry.FFileAttributesCompatibility = (byte) (Header.getVersionMadeBy() >> 8);
        // Only the low byte of the 32-bit external attributes is kept.
        Entry.FAttributes.setRawAttributes((byte) Header.getExternalFileAttributes());
        // The directory flag is copied from the entry, not from the attribute bits.
        Entry.FAttributes.setDirectory(Entry.getIsDirectory());
        // Bit 0 of the general flag marks encryption and bit 6 marks strong encryption.
        Entry.FEncrypted = (Flags & 0x0001) != 0;
        Entry.FStrongEncryption = (Flags & 0x0040) != 0;
        Ext = Header.getExtensions().findExtension(0x0017);
        if (Ext != null)
        {
            Entry.FStrongEncryptionInfo.FStrongEncryptionExtension.assign(Ext);
            Entry.FStrongEncryptionInfoLoaded = true;
        }
        // signature extra fields (0x0015)
        for (int i = 0; i <= Header.getExtensions().getExtensionCount() - 1; i++)
        {
            // Each 0x0015 item becomes a signature record, so several items give several records
            // in their header order.
            Ext = Header.getExtensions().getExtensions(i);
            if (Ext.getExtensionType() != 0x0015)
                continue;
            Signature = new TElZipStrongEncryptionSignatureInfo();
            Entry.FSignatures.add(Signature);
            Signature.FSignatureExtension.assign(Ext);
            // Runs after assign, so it reads the values just copied in.
            Signature.loadFromExtension();
        }
        Entry.FAlreadyCompressed = true;
        // Called last, once every field above is set.
        Entry.headersLoaded();
    }

    /**
     * MS-DOS time and date (APPNOTE 4.4.6) as a local time.
     */
    protected static Date dosToDate(int DosTime, int DosDate)
    {
        Date result;
        Calendar C = Calendar.getInstance();
        // clear() runs first, so the milliseconds and any field not set below are zero rather than
        // taken from the current time.
        C.clear();
        // The year counts from 1980, Calendar months start at 0 and seconds are stored halved; for
        // example, DosTime 0x6B8F gives hour 13, minute 28 and second 15 * 2 = 30.
        C.set(((DosDate >> 9) & 0x7F) + 1980, ((DosDate >> 5) & 0x0F) - 1, DosDate & 0x1F,
                (DosTime >> 11) & 0x1F, (DosTime >> 5) & 0x3F, (DosTime & 0x1F) * 2);
        result = C.getTime();
        return result;
    }

    public TElZipArchiveDirectoryEntry getDirectory()
    {
        TElZipArchiveDirectoryEntry result = (TElZipArchiveDirectoryEntry) FDirectory;
        return result;
    }

    /**
     * The number of central directory records below Entry, by the rule of
     * TElZipWriter.internalWriteEntryToCentralDir.
     */
    protected long calculateEntries(TElZipArchiveDirectoryEntry Entry)
    {
        long result = 0;
        TElZipArchiveDirectoryEntry Child;
        for (int i = 0; i <= Entry.getEntriesCount() - 1; i++)
        {
            Child = (TElZipArchiveDirectoryEntry) Entry.internalGetEntries(i);
            // A child counts when it is processed, its parent is absent or processed, and it is
            // either a file or a directory with a non-empty name; a directory with an empty name
            // adds nothing itself.
            if (Child.getProcess() && (Child.getParent() == null || Child.getParent().getProcess())
                    && (!Child.getIsDirectory() || (Child.getFileName() != null && Child.getFileName().length() > 0)))
                result++;
            // Descendants are counted whether or not the child itself counted.
            result += calculateEntries(Child);
        }
        return result;
    }

    protected void clearProcessingUnits()
    {
        // Each unit is freed before the list is emptied.
        for (int i = 0; i <= FProcessingUnits.getCount() - 1; i++)
            freeObject(FProcessingUnits.getItem(i));
        FProcessingUnits.clear();
    }

    protected void doEntryAdded(TElZipArchiveDirectoryEntry Entry)
    {
        FArchiveEntries.add(Entry);
    }

    protected void doEntryRemoved(TElZipArchiveDirectoryEntry Entry)
    {
        // Entries mostly leave from the end (see TElZipArchiveDirectoryEntry.reportRemoved).
        int i = FArchiveEntries.lastIndexOf(Entry);
        // An entry not in the list gives -1, and then nothing is removed.
        if (i >= 0)
            FArchiveEntries.remove(i);
    }

    /**
     * Fires OnProgress (Total, Processed of the current entry) and OnZipProgress (with the overall
     * figures); Cancel[0] becomes true when either handler returns true.
     */
    protected void doProgress(long Processed, long Total, boolean[] Cancel)
    {
        // Reset first, so with no handler assigned the answer is to go on.
        Cancel[0] = false;
        if (FOnProgress.method.code != null)
            Cancel[0] = FOnProgress.invoke(this, Total, Processed);
        if (FOnZipProgress.method.code != null)
            Cancel[0] = FOnZipProgress.invoke(this, Processed, Total, FOverallProcessed + Processed, FOverallTotal) || Cancel[0];
    }

    /**
     * UserAction[0] holds the default answer, which stays when no handler is assigned.
     */
    protected void doUserActionNeeded(int ForEvent, String Description, TObject Param, int[] UserAction)
    {
        if (FOnUserActionNeeded.method.code != null)
            UserAction[0] = FOnUserActionNeeded.invoke(this, ForEvent, Description, Param);
    }

    /**
     * The processing units' password request (found by name): asks OnPasswordNeeded, false when
     * no handler is assigned.
     */
    protected boolean processingUnitPasswordNeeded(TObject Sender, TObject Param, TSBString Password)
    {
        boolean result = false;
        if (FOnPasswordNeeded.method.code != null)
        {
            result = FOnPasswordNeeded.invoke(this, Param, Password);
            // Whatever the handler left in Password is recorded, whether or not the handler
            // returned true.
            FLastTriedPassword = Password.getValue();
        }
        return result;
    }

    protected TElCustomFileSystemAdapter currentFSAdapter()
    {
        // The adapter made in the constructor, from which open(String) gets its streams.
        TElCustomFileSystemAdapter result = FFSAdapter;
        return result;
    }

    // PROPERTIES

    public String getPassword()
    {
        String result = FPassword;
        return result;
    }

    public void setPassword(String Value)
    {
        FPassword = Value;
    }

    public boolean getDirectoryCompressed()
    {
        boolean result = FDirectoryCompressed;
        return result;
    }

    public void setDirectoryCompressed(boolean Value)
    {
        FDirectoryCompressed = Value;
    }

    public boolean getDirectoryEncrypted()
    {
        boolean result = FDirectoryEncrypted;
        return result;
    }

    public void setDirectoryEncrypted(boolean Value)
    {
        FDirectoryEncrypted = Value;
    }

    public String getArchiveComment()
    {
        String result = FArchiveComment;
        return result;
    }

    public void setArchiveComment(String Value)
    {
        FArchiveComment = Value;
    }

    public String getMimeType()
    {
        String result = FMimeType;
        return result;
    }

    public boolean getCaseSensitiveFilenames()
    {
        boolean result = FCaseSensitiveFilenames;
        return result;
    }

    public void setCaseSensitiveFilenames(boolean Value)
    {
        FCaseSensitiveFilenames = Value;
    }

    // EVENTS (the getters return copies, the setters copy into the fields)

    public TSBZipProgressEvent getOnZipProgress()
    {
        // Returns a copy, so changing the returned event leaves the stored handler as it is.
        TSBZipProgressEvent result = new TSBZipProgressEvent();
        FOnZipProgress.fpcDeepCopy(result);
        return result;
    }

    public void setOnZipProgress(TSBZipProgressEvent value)
    {
        // Copies into the field, so later changes to value do not reach the reader.
        value.fpcDeepCopy(FOnZipProgress);
    }

    public TSBZipUserActionNeededEvent getOnUserActionNeeded()
    {
        TSBZipUserActionNeededEvent result = new TSBZipUserActionNeededEvent();
        FOnUserActionNeeded.fpcDeepCopy(result);
        return result;
    }

    public void setOnUserActionNeeded(TSBZipUserActionNeededEvent value)
    {
        value.fpcDeepCopy(FOnUserActionNeeded);
    }

    public TSBZipPasswordNeededEvent getOnPasswordNeeded()
    {
        TSBZipPasswordNeededEvent result = new TSBZipPasswordNeededEvent();
        FOnPasswordNeeded.fpcDeepCopy(result);
        return result;
    }

    public void setOnPasswordNeeded(TSBZipPasswordNeededEvent value)
    {
        value.fpcDeepCopy(FOnPasswordNeeded);
    }
}
