package ObnoRix.ZIP;

import ObnoRix.Base.TElStream;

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
        byte[] Sig = new byte[4];

        if ((Stream.read(Sig, 0, 4) == 4)
                && (SBZipUtils.bufferToUINT32(Sig, 0) == SBZipUtils.ZIP_SIGNATURE_LOCAL_FILE_HEADER)) {
            if (Header[0] == null) {
                Header[0] = new TElZipLocalFileHeader();
            }
            Header[0].loadFromStream(Stream, null);
            Result = true;
        }
        return Result;
    }
}
