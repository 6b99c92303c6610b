package ObnoRix.Base;

public final class SBCRC {
    private static final int[] TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++)
                c = (c & 1) != 0 ? (c >>> 1) ^ 0xEDB88320 : c >>> 1;
            TABLE[n] = c;
        }
    }

    private SBCRC() {
    }

    // Running CRC-32 (reflected, polynomial 0xEDB88320) over size bytes from start, without the
    // initial and final inversion: start with 0xFFFFFFFF and invert the end result.
    public static int crc32(byte[] buffer, int start, int size, int crc) {
        int result = crc;
        for (int i = start; i < start + size; i++)
            result = TABLE[(result ^ buffer[i]) & 0xFF] ^ (result >>> 8);
        return result;
    }
}
