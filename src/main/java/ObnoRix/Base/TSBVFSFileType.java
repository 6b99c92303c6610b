package ObnoRix.Base;

// Kind of a file system entry; ordinal 1 is a regular file.
public enum TSBVFSFileType {
    ftDirectory, ftFile, ftOther;

    public int fpcOrdinal() {
        return ordinal();
    }
}
