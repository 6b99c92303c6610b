package ObnoRix.ZIP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.TObject;

/**
 * The archive side that TElZipWriter builds on: the entry tree (root in FDirectory) with its flat
 * list FArchiveEntries, the processing units, the events and the archive's properties.
 * Opening an existing archive is not done yet: it is to build the tree through
 * getDirectory().addEntry/addNewEntry (so FArchiveEntries follows through doEntryAdded), fill
 * each entry's headers and call its headersLoaded().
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

    @Override
    public void Destroy()
    {
        if (FOwnStream)
            FWorkStream = (TElStream) freeObject(FWorkStream);
        clearProcessingUnits();
        FProcessingUnits = (ArrayList) freeObject(FProcessingUnits);
        FArchiveEntries.clear();
        FArchiveEntries = (ArrayList) freeObject(FArchiveEntries);
        FDirectory = (TElArchiveDirectoryEntry) freeObject(FDirectory);
        FZipProcessor = (TElZipProcessor) freeObject(FZipProcessor);
        FFSAdapter = (TElCustomFileSystemAdapter) freeObject(FFSAdapter);
        super.Destroy();
    }

    private static Object freeObject(Object Obj)
    {
        Object[] os = new Object[1];
        os[0] = Obj;
        SBUtils.freeAndNil(os);
        return os[0];
    }

    public void open(String fileName, boolean readOnly)
    {
        throw new UnsupportedOperationException("Opening an existing archive is not implemented");
    }

    public void open(TElStream stream)
    {
        throw new UnsupportedOperationException("Opening an existing archive is not implemented");
    }

    /**
     * Ends the work with the archive and frees a work stream it opened itself. The entries stay:
     * TElZipWriter.close() still finishes a pending compression after this and then clears them.
     */
    public void close()
    {
        FOpened = false;
        if (FOwnStream)
            freeObject(FWorkStream);
        FWorkStream = null;
        FOwnStream = false;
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
            if (Child.getProcess() && (Child.getParent() == null || Child.getParent().getProcess())
                    && (!Child.getIsDirectory() || (Child.getFileName() != null && Child.getFileName().length() > 0)))
                result++;
            result += calculateEntries(Child);
        }
        return result;
    }

    protected void clearProcessingUnits()
    {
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
        if (i >= 0)
            FArchiveEntries.remove(i);
    }

    /**
     * Fires OnProgress (Total, Processed of the current entry) and OnZipProgress (with the overall
     * figures); Cancel[0] becomes true when either handler returns true.
     */
    protected void doProgress(long Processed, long Total, boolean[] Cancel)
    {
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
            FLastTriedPassword = Password.getValue();
        }
        return result;
    }

    protected TElCustomFileSystemAdapter currentFSAdapter()
    {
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
        TSBZipProgressEvent result = new TSBZipProgressEvent();
        FOnZipProgress.fpcDeepCopy(result);
        return result;
    }

    public void setOnZipProgress(TSBZipProgressEvent value)
    {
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
