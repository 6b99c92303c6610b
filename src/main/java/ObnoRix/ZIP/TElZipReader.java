package ObnoRix.ZIP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBString;
import org.freepascal.rtl.TObject;

// SKELETON: replaced by the entries person
public class TElZipReader extends TElBaseArchive
{
    protected String FArchiveComment = "";
    protected ArrayList FArchiveEntries = new ArrayList();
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
    protected ArrayList FProcessingUnits = new ArrayList();
    protected TElZipProcessor FZipProcessor;
    public TElZipReader(TObject AOwner) { super(AOwner); }
    protected long calculateEntries(TElZipArchiveDirectoryEntry Entry) { throw new UnsupportedOperationException(); }
    protected void clearProcessingUnits() { throw new UnsupportedOperationException(); }
    public void close() { throw new UnsupportedOperationException(); }
    protected TElCustomFileSystemAdapter currentFSAdapter() { throw new UnsupportedOperationException(); }
    protected void doEntryAdded(TElZipArchiveDirectoryEntry Entry) { throw new UnsupportedOperationException(); }
    protected void doEntryRemoved(TElZipArchiveDirectoryEntry Entry) { throw new UnsupportedOperationException(); }
    protected void doProgress(long Processed, long Total, boolean[] Cancel) { throw new UnsupportedOperationException(); }
    protected void doUserActionNeeded(int ForEvent, String Description, TObject Param, int[] UserAction) { throw new UnsupportedOperationException(); }
    public TElZipArchiveDirectoryEntry getDirectory() { throw new UnsupportedOperationException(); }
    public boolean getDirectoryCompressed() { throw new UnsupportedOperationException(); }
    public boolean getDirectoryEncrypted() { throw new UnsupportedOperationException(); }
    public String getMimeType() { throw new UnsupportedOperationException(); }
    public void open(String fileName, boolean readOnly) { throw new UnsupportedOperationException(); }
    public void open(TElStream stream) { throw new UnsupportedOperationException(); }
    protected boolean processingUnitPasswordNeeded(TObject Sender, TObject Param, TSBString Password) { throw new UnsupportedOperationException(); }
    public void setArchiveComment(String Value) { throw new UnsupportedOperationException(); }
    public void setDirectoryCompressed(boolean Value) { throw new UnsupportedOperationException(); }
    public void setDirectoryEncrypted(boolean Value) { throw new UnsupportedOperationException(); }
}
