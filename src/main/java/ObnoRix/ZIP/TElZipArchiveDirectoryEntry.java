package ObnoRix.ZIP;

import ObnoRix.Base.TElStream;
import java.util.Date;

// SKELETON: replaced by the entries person
public class TElZipArchiveDirectoryEntry extends TElArchiveDirectoryEntry
{
    public boolean FAlreadyCompressed;
    public TElZipCentralFileHeader FCentralFileHeader;
    public TElStream FInputStream;
    public TElZipLocalFileHeader FLocalFileHeader;
    public TElZipArchiveDirectoryEntry(TElBaseArchive Owner) { super(Owner); }
    public TElZipArchiveDirectoryEntry addEntry(String Path) { throw new UnsupportedOperationException(); }
    public TElZipArchiveDirectoryEntry addNewEntry(String Name) { throw new UnsupportedOperationException(); }
    public void clear() { throw new UnsupportedOperationException(); }
    public TElZipArchiveDirectoryEntry entryWithName(String Name) { throw new UnsupportedOperationException(); }
    public TElZipFileAttributes getAttributes() { throw new UnsupportedOperationException(); }
    public long getCompressedSize() { throw new UnsupportedOperationException(); }
    public int getCompressionMethod() { throw new UnsupportedOperationException(); }
    public boolean getEncrypted() { throw new UnsupportedOperationException(); }
    public Date getFileDateAccessed() { throw new UnsupportedOperationException(); }
    public Date getFileDateCreated() { throw new UnsupportedOperationException(); }
    public Date getFileDateModified() { throw new UnsupportedOperationException(); }
    public String getFileName() { throw new UnsupportedOperationException(); }
    public long getFileSize() { throw new UnsupportedOperationException(); }
    public boolean getFreeInputStream() { throw new UnsupportedOperationException(); }
    public byte[] getInputData() { throw new UnsupportedOperationException(); }
    public String getInputPath() { throw new UnsupportedOperationException(); }
    public TElStream getInputStream() { throw new UnsupportedOperationException(); }
    public long getLocalHeaderOffset() { throw new UnsupportedOperationException(); }
    public TElZipArchiveDirectoryEntry getParent() { throw new UnsupportedOperationException(); }
    public String getPath() { throw new UnsupportedOperationException(); }
    public boolean getProcess() { throw new UnsupportedOperationException(); }
    public TElZipStrongEncryptionSignatureInfo getSignature(int Index) { throw new UnsupportedOperationException(); }
    public int getSignatureCount() { throw new UnsupportedOperationException(); }
    public boolean getStrongEncryption() { throw new UnsupportedOperationException(); }
    public TElZipStrongEncryptionInfo getStrongEncryptionInfo() { throw new UnsupportedOperationException(); }
    public boolean getWinZipEncryption() { throw new UnsupportedOperationException(); }
    public int getWinZipEncryptionVersion() { throw new UnsupportedOperationException(); }
    public int getWinZipAesKeySize() { throw new UnsupportedOperationException(); }
    public int getCRC32() { throw new UnsupportedOperationException(); }
    public boolean localHeaderChanged() { throw new UnsupportedOperationException(); }
    public boolean needsRecompression() { throw new UnsupportedOperationException(); }
    public void removeEntry(TElZipArchiveDirectoryEntry Entry) { throw new UnsupportedOperationException(); }
    public void setCompressedSize(long value) { throw new UnsupportedOperationException(); }
    public void setCompressionLevel(int Value) { throw new UnsupportedOperationException(); }
    public void setCompressionMethod(int Value) { throw new UnsupportedOperationException(); }
    public void setCRC32(int Value) { throw new UnsupportedOperationException(); }
    public void setEncrypted(boolean Value) { throw new UnsupportedOperationException(); }
    public void setFileAttributesCompatibility(byte Value) { throw new UnsupportedOperationException(); }
    public void setFileDateAccessed(Date value) { throw new UnsupportedOperationException(); }
    public void setFileDateCreated(Date value) { throw new UnsupportedOperationException(); }
    public void setFileDateModified(Date value) { throw new UnsupportedOperationException(); }
    public void setFileName(String value) { throw new UnsupportedOperationException(); }
    public void setFileSize(long value) { throw new UnsupportedOperationException(); }
    public void setInputData(byte[] Value) { throw new UnsupportedOperationException(); }
    public void setInputPath(String Value) { throw new UnsupportedOperationException(); }
    public void setInputStream(TElStream Value) { throw new UnsupportedOperationException(); }
    public void setLocalHeaderOffset(long Value) { throw new UnsupportedOperationException(); }
    public void setProcess(boolean Value) { throw new UnsupportedOperationException(); }
    public void setStrongEncryption(boolean Value) { throw new UnsupportedOperationException(); }
    public void setStrongEncryptionInfoLoaded(boolean Value) { throw new UnsupportedOperationException(); }
    public void setWinZipAesKeySize(int Value) { throw new UnsupportedOperationException(); }
    public void setWinZipEncryption(boolean Value) { throw new UnsupportedOperationException(); }
    public void setWinZipEncryptionVersion(int Value) { throw new UnsupportedOperationException(); }
    public void updateInternalFileData() { throw new UnsupportedOperationException(); }
}
