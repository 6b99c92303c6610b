/*
 * Holds the name, full name, size, modification time, attributes and kind of one entry, and
 * exposes them through getters.
 */
package ObnoRix.Base;

import java.util.Date;

import org.freepascal.rtl.TObject;

// One file system entry as reported by TElCustomFileSystemAdapter. Attributes are DOS-style:
// 0x01 read-only, 0x10 directory, 0x20 archive (set for files).
public class TElVFSEntryInformation extends TObject {
    protected String FName;
    protected String FFullName;
    protected long FSize;
    protected Date FDateModified;
    protected int FAttributes;
    protected TSBVFSFileType FFileType;

    public TElVFSEntryInformation() {
        super();
        FName = "";
        FFullName = "";
        FSize = 0;
        // Defaults to the epoch until a value is set.
        FDateModified = new Date(0);
        FAttributes = 0;
        FFileType = TSBVFSFileType.ftOther;
    }

    public String getName() {
        return FName;
    }

    public String getFullName() {
        return FFullName;
    }

    public long getSize() {
        return FSize;
    }

    /**
     * Returns the stored Date itself, so changing it changes this entry.
     */
    public Date getDateModified() {
        return FDateModified;
    }

    public int getAttributes() {
        return FAttributes;
    }

    public TSBVFSFileType getFileType() {
        return FFileType;
    }
}
