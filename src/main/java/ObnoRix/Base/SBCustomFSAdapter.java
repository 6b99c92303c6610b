package ObnoRix.Base;

public final class SBCustomFSAdapter {
    private SBCustomFSAdapter() {
    }

    // Raises the error an adapter reported (errorCode is one of TElCustomFileSystemAdapter's codes).
    public static void raiseVFSAdapterErrorEx(TElCustomFileSystemAdapter adapter, int errorCode, String path) {
        throw new RuntimeException("File system error " + errorCode + " ("
            + TElCustomFileSystemAdapter.errorText(errorCode) + ") on \"" + path + "\"");
    }
}
