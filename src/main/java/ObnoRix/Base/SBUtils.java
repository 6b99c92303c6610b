package ObnoRix.Base;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import org.freepascal.rtl.TObject;

// General helpers. Array, String and Object array parameters of the release/free helpers are
// one-element var holders.
public final class SBUtils {
    private static final byte[] EMPTY = new byte[0];
    // Evaluation build: no licence key exists, so the version reports evaluation (non-zero).
    private static final int EVALUATION_VERSION = 1;

    private SBUtils() {
    }

    // No licence key is installed and none can be: this always refuses.
    public static void checkLicenseKey() {
        throw new EElLicenseError("No license key is installed");
    }

    public static Set<TSBLicenseType> getLicense() {
        return EnumSet.noneOf(TSBLicenseType.class);
    }

    public static int getVersion() {
        return EVALUATION_VERSION;
    }

    public static String getUserName() {
        return "";
    }

    public static String getCompanyName() {
        return "";
    }

    public static int getRemainingDays() {
        return 0;
    }

    // One byte per char (ISO-8859-1).
    public static byte[] bytesOfString(String s) {
        if (s == null)
            return EMPTY;
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static byte[] cloneArray(byte[] src) {
        if (src == null)
            return EMPTY;
        return src.clone();
    }

    // Copy of count bytes from start, cut to what src holds.
    public static byte[] cloneArray(byte[] src, int start, int count) {
        if (src == null || start < 0 || start >= src.length || count <= 0)
            return EMPTY;
        return Arrays.copyOfRange(src, start, start + Math.min(count, src.length - start));
    }

    public static Date dateTimeNow() {
        return new Date();
    }

    // Seconds since 1970-01-01 UTC.
    public static long dateTimeToUnixTime(Date value) {
        if (value == null)
            return 0;
        return Math.floorDiv(value.getTime(), 1000L);
    }

    public static byte[] emptyArray() {
        return EMPTY;
    }

    // Frees ref[0] if it is a TObject and sets ref[0] to null.
    public static void freeAndNil(Object[] ref) {
        if (ref == null || ref.length == 0)
            return;
        Object o = ref[0];
        ref[0] = null;
        if (o instanceof TObject)
            ((TObject) o).Free();
    }

    // Wipes ref[0] and replaces it with an empty array.
    public static void releaseArray(byte[][] ref) {
        if (ref == null || ref.length == 0)
            return;
        // Only the reference is dropped: the array may be shared with its other holders.
        ref[0] = EMPTY;
    }

    public static void releaseString(String[] ref) {
        if (ref != null && ref.length > 0)
            ref[0] = "";
    }

    public static void sbMove(byte[] src, int srcIndex, byte[] dest, int destIndex, int count) {
        if (count > 0)
            System.arraycopy(src, srcIndex, dest, destIndex, count);
    }
}
