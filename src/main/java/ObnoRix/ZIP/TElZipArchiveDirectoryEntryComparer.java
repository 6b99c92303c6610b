/*
 * Orders archive directory entries: entries flagged as already compressed come before all others.
 * Among compressed entries, the smaller unsigned local header offset comes first. Any two entries
 * that are not compressed compare equal, so their relative order depends on the sort that uses
 * this comparator.
 */
package ObnoRix.ZIP;

import java.util.Comparator;

import org.freepascal.rtl.TObject;

public class TElZipArchiveDirectoryEntryComparer extends TObject
        implements Comparator {
    /**
     * Already compressed entries come first; among those, entries are
     * ordered by local header offset (unsigned).
     */
    @Override
    public final int compare(final Object Item1, final Object Item2) {
        int result = 0;
        TElZipArchiveDirectoryEntry Entry1 = null;
        TElZipArchiveDirectoryEntry Entry2 = null;

        // Both items must be TElZipArchiveDirectoryEntry; any other type makes the cast throw
        // ClassCastException.
        Entry1 = (TElZipArchiveDirectoryEntry) Item1;
        Entry2 = (TElZipArchiveDirectoryEntry) Item2;
        if (Entry1.FAlreadyCompressed && !Entry2.FAlreadyCompressed) {
            result = -1;
        } else if (!Entry1.FAlreadyCompressed && Entry2.FAlreadyCompressed) {
            result = 1;
        } else if (!Entry1.FAlreadyCompressed && !Entry2.FAlreadyCompressed) {
            result = 0;
        } else if ((Entry2.getLocalHeaderOffset() ^ 0x8000000000000000l) <= (Entry1.getLocalHeaderOffset()
                ^ 0x8000000000000000l)) {
            if ((Entry2.getLocalHeaderOffset() ^ 0x8000000000000000l) < (Entry1.getLocalHeaderOffset()
                    ^ 0x8000000000000000l)) {
                result = 1;
            } else {
                result = 0;
            }
        } else {
            result = -1;
        }
        return result;
    }

    static {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {}
}
