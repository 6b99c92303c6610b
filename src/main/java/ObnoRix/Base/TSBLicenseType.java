package ObnoRix.Base;

// Licensed component kinds.
public enum TSBLicenseType {
    ltZIP;

    public int fpcOrdinal() {
        return ordinal();
    }
}
