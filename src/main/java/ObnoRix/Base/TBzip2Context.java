package ObnoRix.Base;

import java.io.ByteArrayOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

// State of one bzip2 compression or decompression run (see SBBzip2).
public class TBzip2Context {
    static final int MODE_NONE = 0;
    static final int MODE_COMPRESS = 1;
    static final int MODE_DECOMPRESS = 2;

    // The compressor's sink: SBBzip2 hands its content to the output function and empties it.
    static final class Sink extends ByteArrayOutputStream {
        byte[] data() {
            return buf;
        }
    }

    protected int FMode;
    // compression
    protected Sink FSink;
    protected BZip2CompressorOutputStream FCompressor;
    // decompression: compressed input not yet decoded, from the start of the current block
    protected byte[] FInput;
    protected int FInputCount;
    protected int FState;
    protected long FBitPos;   // bit offset in FInput of the next header, block or end marker
    protected long FScanPos;  // bit offset from which the search for the next marker goes on
    protected int FLevel;     // block size digit of the current stream header
    protected int FCombinedCRC;

    public TBzip2Context() {
        FMode = MODE_NONE;
        FInput = new byte[0];
    }
}
