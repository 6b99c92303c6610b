package ObnoRix.ZIP;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBSeekOrigin;

import org.freepascal.rtl.TObject;

/**
 * Reads records at a stream's position.
 */
public class TElZipProcessor extends TObject {
    /**
     * Reads the 4-byte signature at the stream's position. On a local file header signature the
     * header body is loaded into Header[0], created when null, and the result is true; any other
     * signature gives false.
     */
    public boolean processLocalHeader(TElStream Stream, TElZipLocalFileHeader[] Header) {
        boolean Result = false;
        TElZipLocalFileHeader Loaded = (Header[0] != null) ? Header[0] : new TElZipLocalFileHeader();

        Result = this.processRecord(Stream, SBZipUtils.ZIP_SIGNATURE_LOCAL_FILE_HEADER, Loaded);
        if (Result) {
            Header[0] = Loaded;
        }
        return Result;
    }

    /**
     * Reads the 4-byte signature at the stream's position; when it is Signature, loads the body
     * of Entity from the stream (leaving the position right after the record) and gives true.
     */
    public boolean processRecord(TElStream Stream, int Signature, TElZipEntity Entity) {
        boolean Result = false;
        byte[] Sig = new byte[4];

        if ((Stream.read(Sig, 0, 4) == 4) && (SBZipUtils.bufferToUINT32(Sig, 0) == Signature)) {
            Entity.loadFromStream(Stream, null);
            Result = true;
        }
        return Result;
    }

    /**
     * Looks for the end of central directory record from the end of the stream back, past an
     * archive comment of up to 65535 bytes; the record must end within the stream. Loads it into
     * Record and gives its position, or -1 when the stream has none.
     */
    public long findEndOfCentralDirectory(TElStream Stream, TElZipEndOfCentralDirectory Record) {
        long Result = -1;
        long Length = Stream.getLength();
        int Size = (int) Math.min(Length, 22 + 65535);
        byte[] Tail = new byte[Size];
        int I;

        Stream.seek(Length - Size, TSBSeekOrigin.soFromBeginning);
        if (Stream.read(Tail, 0, Size) == Size) {
            for (I = Size - 22; I >= 0; I--) {
                if ((SBZipUtils.bufferToUINT32(Tail, I) == SBZipUtils.ZIP_SIGNATURE_END_OF_CENTRAL_DIR)
                        && (I + 22 + SBZipUtils.bufferToUINT16(Tail, I + 20) <= Size)) {
                    Result = Length - Size + I;
                    break;
                }
            }
        }
        if (Result >= 0) {
            Stream.seek(Result + 4, TSBSeekOrigin.soFromBeginning);
            Record.loadFromStream(Stream, null);
        }
        return Result;
    }
}
