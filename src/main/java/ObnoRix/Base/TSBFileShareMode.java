package ObnoRix.Base;

// Share mode asked for when a file system adapter opens a file (the local adapter ignores it).
public enum TSBFileShareMode {
    ssmDenyWrite, ssmExclusive;

    public int fpcOrdinal() {
        return ordinal();
    }
}
