package ObnoRix.Base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.freepascal.rtl.TObject;

// bzip2 over commons-compress, driven by pushes: input goes in through compress/decompress, output
// is handed to the output function as it comes. Errors are RuntimeExceptions; an output function
// that returns false stops the run with an error.
//
// Decompression keeps the compressed input in the context. A bzip2 stream is a 4-byte header
// "BZh1".."BZh9", then blocks that each start with the 48-bit marker 0x314159265359 and a 32-bit
// CRC, then the end marker 0x177245385090 with the combined CRC; blocks are bit-aligned. Once the
// marker after a block has arrived, the block is complete: it is decoded on its own (wrapped as a
// one-block stream) and its output pushed. A marker pattern that occurs by chance inside block
// data makes that trial fail, and the search goes on to the next one.
public final class SBBzip2 {
    private static final long BLOCK_MAGIC = 0x314159265359L;
    private static final long END_MAGIC = 0x177245385090L;
    private static final int ST_HEADER = 0;   // stream header expected
    private static final int ST_BLOCKS = 1;   // block or end marker expected
    private static final int ST_NEXT = 2;     // after a stream's end: another stream or trailing data
    private static final int ST_DONE = 3;     // the rest is ignored

    private SBBzip2() {
    }

    private static RuntimeException error(String msg) {
        return new RuntimeException("Bzip2 error: " + msg);
    }

    private static void output(byte[] buffer, int size, TSBBzip2OutputFunc outputFunc, TObject param) {
        if (size > 0 && (outputFunc == null || !outputFunc.invoke(buffer, 0, size, param)))
            throw error("output function stopped the operation");
    }

    // ---- compression ----

    // Starts a fresh compressed stream; compressionLevel 1..9 is the block size in 100 kB.
    public static void initializeCompression(TBzip2Context ctx, int compressionLevel) {
        ctx.FMode = TBzip2Context.MODE_NONE;
        ctx.FSink = new TBzip2Context.Sink();
        try {
            ctx.FCompressor = new BZip2CompressorOutputStream(ctx.FSink, Math.max(1, Math.min(9, compressionLevel)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ctx.FMode = TBzip2Context.MODE_COMPRESS;
    }

    private static void drain(TBzip2Context ctx, TSBBzip2OutputFunc outputFunc, TObject param) {
        int n = ctx.FSink.size();
        if (n > 0) {
            byte[] b = ctx.FSink.data();
            ctx.FSink.reset();
            output(b, n, outputFunc, param);
        }
    }

    public static void compress(TBzip2Context ctx, byte[] buffer, int index, int size, TSBBzip2OutputFunc outputFunc, TObject param) {
        if (ctx.FMode != TBzip2Context.MODE_COMPRESS)
            throw error("compression not initialized");
        try {
            if (size > 0)
                ctx.FCompressor.write(buffer, index, size);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        drain(ctx, outputFunc, param);
    }

    public static void finalizeCompression(TBzip2Context ctx, TSBBzip2OutputFunc outputFunc, TObject param) {
        if (ctx.FMode != TBzip2Context.MODE_COMPRESS)
            throw error("compression not initialized");
        ctx.FMode = TBzip2Context.MODE_NONE;
        try {
            ctx.FCompressor.close(); // finishes the stream
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            ctx.FCompressor = null;
        }
        drain(ctx, outputFunc, param);
        ctx.FSink = null;
    }

    // ---- decompression ----

    public static void initializeDecompression(TBzip2Context ctx) {
        ctx.FMode = TBzip2Context.MODE_DECOMPRESS;
        ctx.FInput = new byte[0];
        ctx.FInputCount = 0;
        ctx.FState = ST_HEADER;
        ctx.FBitPos = 0;
        ctx.FScanPos = 0;
        ctx.FLevel = 9;
        ctx.FCombinedCRC = 0;
    }

    public static void decompress(TBzip2Context ctx, byte[] buffer, int index, int size, TSBBzip2OutputFunc outputFunc, TObject param) {
        if (ctx.FMode != TBzip2Context.MODE_DECOMPRESS)
            throw error("decompression not initialized");
        if (size > 0) {
            if (ctx.FInputCount + (long) size > Integer.MAX_VALUE - 8)
                throw error("input too large");
            if (ctx.FInputCount + size > ctx.FInput.length)
                ctx.FInput = java.util.Arrays.copyOf(ctx.FInput, (int) Math.min(Integer.MAX_VALUE - 8,
                    Math.max((long) ctx.FInputCount + size, 2L * ctx.FInput.length)));
            System.arraycopy(buffer, index, ctx.FInput, ctx.FInputCount, size);
            ctx.FInputCount += size;
        }
        decodeAvailable(ctx, outputFunc, param, false);
    }

    // Decodes what is left; the data must end here (a truncated stream is an error).
    public static void finalizeDecompression(TBzip2Context ctx, TSBBzip2OutputFunc outputFunc, TObject param) {
        if (ctx.FMode != TBzip2Context.MODE_DECOMPRESS)
            throw error("decompression not initialized");
        try {
            decodeAvailable(ctx, outputFunc, param, true);
        } finally {
            ctx.FMode = TBzip2Context.MODE_NONE;
            ctx.FInput = new byte[0];
            ctx.FInputCount = 0;
        }
    }

    private static long bits(byte[] b, long pos, int n) {
        long v = 0;
        for (int i = 0; i < n; i++, pos++)
            v = (v << 1) | ((b[(int) (pos >>> 3)] >>> (7 - (int) (pos & 7))) & 1);
        return v;
    }

    // Largest compressed block for a block size digit: 20-bit codes per symbol plus tables.
    private static long maxBlockBits(int level) {
        return (level * 100000L + 1) * 20 + 200000;
    }

    private static void decodeAvailable(TBzip2Context ctx, TSBBzip2OutputFunc outputFunc, TObject param, boolean last) {
        for (;;) {
            byte[] in = ctx.FInput;
            long avail = (long) ctx.FInputCount * 8;
            if (ctx.FState == ST_HEADER || ctx.FState == ST_NEXT) {
                int at = (int) (ctx.FBitPos >>> 3);
                if (ctx.FInputCount - at < 4) {
                    if (!last)
                        return;
                    if (ctx.FState == ST_NEXT) {
                        ctx.FState = ST_DONE;
                        return;
                    }
                    throw error("data is truncated");
                }
                if (in[at] == 'B' && in[at + 1] == 'Z' && in[at + 2] == 'h' && in[at + 3] >= '1' && in[at + 3] <= '9') {
                    ctx.FLevel = in[at + 3] - '0';
                    ctx.FBitPos = (at + 4) * 8L;
                    ctx.FScanPos = 0;
                    ctx.FCombinedCRC = 0;
                    ctx.FState = ST_BLOCKS;
                } else if (ctx.FState == ST_NEXT) {
                    ctx.FState = ST_DONE; // trailing data after the stream is ignored
                } else
                    throw error("not bzip2 data");
            } else if (ctx.FState == ST_BLOCKS) {
                if (avail - ctx.FBitPos < 80) {
                    if (last)
                        throw error("data is truncated");
                    return;
                }
                long magic = bits(in, ctx.FBitPos, 48);
                if (magic == END_MAGIC) {
                    if ((int) bits(in, ctx.FBitPos + 48, 32) != ctx.FCombinedCRC)
                        throw error("stream CRC mismatch");
                    ctx.FBitPos = (ctx.FBitPos + 80 + 7) & ~7L;
                    ctx.FState = ST_NEXT;
                    compact(ctx);
                    continue;
                }
                if (magic != BLOCK_MAGIC)
                    throw error("invalid block header");
                long from = Math.max(ctx.FScanPos, ctx.FBitPos + 80);
                long next = findMarker(in, from, avail);
                if (next < 0) {
                    if (last || avail - ctx.FBitPos > maxBlockBits(ctx.FLevel))
                        throw error(last ? "data is truncated" : "invalid block");
                    ctx.FScanPos = Math.max(from, avail - 47);
                    return;
                }
                byte[] data = decodeBlock(ctx, ctx.FBitPos, next);
                if (data == null) {
                    // a marker pattern inside the block data, or a damaged block
                    if (next - ctx.FBitPos > maxBlockBits(ctx.FLevel))
                        throw error("invalid block");
                    ctx.FScanPos = next + 1;
                    continue;
                }
                int crc = (int) bits(in, ctx.FBitPos + 48, 32);
                ctx.FCombinedCRC = ((ctx.FCombinedCRC << 1) | (ctx.FCombinedCRC >>> 31)) ^ crc;
                ctx.FBitPos = next;
                ctx.FScanPos = 0;
                compact(ctx);
                output(data, data.length, outputFunc, param);
            } else
                return;
        }
    }

    // First bit position >= from where a block or end marker starts, or -1.
    private static long findMarker(byte[] in, long from, long avail) {
        if (avail - from < 48)
            return -1;
        long w = bits(in, from, 48);
        for (long q = from; ; q++) {
            if (w == BLOCK_MAGIC || w == END_MAGIC)
                return q;
            long nb = q + 48;
            if (nb >= avail)
                return -1;
            w = ((w << 1) | ((in[(int) (nb >>> 3)] >>> (7 - (int) (nb & 7))) & 1)) & 0xFFFFFFFFFFFFL;
        }
    }

    // Drops the input before the current position.
    private static void compact(TBzip2Context ctx) {
        int drop = (int) (ctx.FBitPos >>> 3);
        if (drop > 0) {
            System.arraycopy(ctx.FInput, drop, ctx.FInput, 0, ctx.FInputCount - drop);
            ctx.FInputCount -= drop;
            ctx.FBitPos -= drop * 8L;
            ctx.FScanPos = Math.max(0, ctx.FScanPos - drop * 8L);
        }
    }

    // Decodes the block in bits [start, end) as a one-block stream; null if it does not decode.
    private static byte[] decodeBlock(TBzip2Context ctx, long start, long end) {
        byte[] in = ctx.FInput;
        long n = end - start;
        byte[] s = new byte[(int) ((32 + n + 80 + 7) >>> 3)];
        s[0] = 'B';
        s[1] = 'Z';
        s[2] = 'h';
        s[3] = (byte) ('0' + ctx.FLevel);
        int full = (int) (n >>> 3);
        int shift = (int) (start & 7);
        int i0 = (int) (start >>> 3);
        for (int i = 0; i < full; i++)
            s[4 + i] = (byte) (shift == 0 ? in[i0 + i]
                : ((in[i0 + i] << shift) | ((in[i0 + i + 1] & 0xFF) >>> (8 - shift))));
        // the remaining bits, then the end marker and the combined CRC (= the block's CRC)
        long tail = bits(in, start + full * 8L, (int) (n & 7));
        long pos = 32 + full * 8L;
        pos = putBits(s, pos, tail, (int) (n & 7));
        pos = putBits(s, pos, END_MAGIC, 48);
        putBits(s, pos, bits(in, start + 48, 32), 32);
        try (BZip2CompressorInputStream d = new BZip2CompressorInputStream(new ByteArrayInputStream(s))) {
            return d.readAllBytes();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static long putBits(byte[] b, long pos, long v, int n) {
        for (int i = n - 1; i >= 0; i--, pos++)
            if (((v >>> i) & 1) != 0)
                b[(int) (pos >>> 3)] |= (byte) (0x80 >>> (int) (pos & 7));
        return pos;
    }
}
