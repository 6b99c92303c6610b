/*
 * Opens a local file as a random-access stream and maps the TElStream calls onto one
 * RandomAccessFile. The constructor opens the file in the chosen mode. read, write, seek and the
 * length calls then all work on that file and share its single file pointer. Destroy closes the
 * file and drops it, so no other member may be called after it.
 */
package ObnoRix.Base;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

// Stream over a local file. Mode 1: open an existing file read-only; 2: open an existing file
// read/write; 4: create or truncate, read/write. I/O errors become UncheckedIOException.
public class TElFileStream extends TElStream {
    /**
     * The open file; null after Destroy, so every member other than Destroy needs it still open.
     */
    protected RandomAccessFile FFile;
    protected String FFileName;

    /**
     * Mode 1 fails on a missing file because "r" does not create one; the wrapped
     * FileNotFoundException reaches the caller.
     */
    public TElFileStream(String fileName, int mode) {
        super();
        FFileName = fileName;
        try {
            File f = new File(fileName);
            switch (mode) {
                case 1:
                    FFile = new RandomAccessFile(f, "r");
                    break;
                case 2:
                    // "rw" alone would create a missing file; this check makes mode 2 fail
                    // instead, and also when the name is a directory.
                    if (!f.isFile())
                        throw new FileNotFoundException(fileName + " (no such file)");
                    FFile = new RandomAccessFile(f, "rw");
                    break;
                case 4:
                    FFile = new RandomAccessFile(f, "rw");
                    // Drops any existing content, so mode 4 always starts from an empty file.
                    FFile.setLength(0);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid file open mode " + mode);
            }
        } catch (IOException e) {
            // An unknown mode is thrown as IllegalArgumentException above and is not wrapped.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void Destroy() {
        // A second Destroy skips the close, because the first one cleared FFile.
        if (FFile != null) {
            try {
                FFile.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                // Cleared even when close throws; in that case super.Destroy is not reached.
                FFile = null;
            }
        }
        super.Destroy();
    }

    /**
     * Loops because RandomAccessFile.read may return fewer bytes than asked. It stops on -1 at end
     * of file, so the result is 0 there, not -1. Example: count 100 with 60 bytes left returns 60.
     */
    @Override
    public int read(byte[] buffer, int offset, int count) {
        int result = 0;
        try {
            while (result < count) {
                int n = FFile.read(buffer, offset + result, count - result);
                if (n <= 0)
                    break;
                result += n;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }

    @Override
    public void write(byte[] buffer, int offset, int count) {
        // A zero or negative count writes nothing.
        if (count <= 0)
            return;
        try {
            FFile.write(buffer, offset, count);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A position past the end is allowed and does not change the length until a write. A negative
     * result is clamped to 0, so soFromEnd with -10 on a 4-byte file gives 0.
     */
    @Override
    public long seek(long offset, TSBSeekOrigin origin) {
        long result = 0;
        try {
            switch (origin) {
                case soFromCurrent: result = FFile.getFilePointer() + offset; break;
                case soFromEnd: result = FFile.length() + offset; break;
                default: result = offset;
            }
            if (result < 0)
                result = 0;
            FFile.seek(result);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }

    @Override
    public long getLength() {
        try {
            return FFile.length();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Truncates or extends the file; when truncating below the file pointer, RandomAccessFile
     * moves the pointer to the new end.
     */
    @Override
    public void setLength(long Value) {
        try {
            FFile.setLength(Value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
