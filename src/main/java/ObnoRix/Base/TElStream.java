package ObnoRix.Base;

import org.freepascal.rtl.TObject;

// Base stream (Pascal TStream); no member throws a checked exception.
public abstract class TElStream extends TObject {
    public TElStream() {
        super();
    }

    // Returns the number of bytes read, 0 at the end of the stream.
    public abstract int read(byte[] buffer, int offset, int count);

    public abstract void write(byte[] buffer, int offset, int count);

    // Returns the new position.
    public abstract long seek(long offset, TSBSeekOrigin origin);

    public long getPosition() {
        long result = 0;
        result = seek(0, TSBSeekOrigin.soFromCurrent);
        return result;
    }

    public void setPosition(long Value) {
        seek(Value, TSBSeekOrigin.soFromBeginning);
    }

    public abstract long getLength();

    public abstract void setLength(long Value);
}
