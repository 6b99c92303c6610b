/*
 * Keeps stream data in one byte array whose capacity grows ahead of the logical size. FSize marks
 * the end of the data. FPosition is where read and write work, and both of them advance it. Bytes
 * between FSize and the capacity are not data; write and setLength zero them before exposing them.
 */
package ObnoRix.Base;

// Stream over a growable byte array (Pascal TMemoryStream). The position may be set past the end;
// a write there fills the gap with zeros. A negative position becomes 0, and setLength below
// the position moves the position to the new end.
public class TElMemoryStream extends TElStream {
    /**
     * Capacity is at least FSize; bytes past FSize may hold stale content from before a shrink.
     */
    protected byte[] FMemory;
    protected int FSize;
    /**
     * Held as long and may lie past FSize after a seek.
     */
    protected long FPosition;

    public TElMemoryStream() {
        super();
        FMemory = new byte[0];
        FSize = 0;
        FPosition = 0;
    }

    @Override
    public void Destroy() {
        FMemory = new byte[0];
        FSize = 0;
        FPosition = 0;
        super.Destroy();
    }

    /**
     * The array never shrinks. It grows to the largest of NewSize, 256 and 1.5 times the old
     * length. Example: length 1000 and NewSize 1001 give 1500.
     */
    protected final void setCapacity(long NewSize) {
        if (NewSize > Integer.MAX_VALUE - 8)
            throw new IllegalArgumentException("Memory stream too large");
        if (NewSize > FMemory.length) {
            long cap = Math.max(NewSize, Math.max(256L, (long) FMemory.length + (FMemory.length >> 1)));
            FMemory = java.util.Arrays.copyOf(FMemory, (int) Math.min(cap, Integer.MAX_VALUE - 8));
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int count) {
        int result = 0;
        // Returns 0 when the position is at or past the end, or when count is 0 or less.
        if (count > 0 && FPosition < FSize) {
            result = (int) Math.min(count, FSize - FPosition);
            System.arraycopy(FMemory, (int) FPosition, buffer, offset, result);
            FPosition += result;
        }
        return result;
    }

    @Override
    public void write(byte[] buffer, int offset, int count) {
        if (count <= 0)
            return;
        // end is computed as long, and setCapacity rejects it above Integer.MAX_VALUE - 8 before
        // any int cast.
        long end = FPosition + count;
        setCapacity(end);
        // Zeroes the gap, since it may hold stale bytes left by a shrinking setLength. Example:
        // size 4 and position 10 zero bytes 4 to 9.
        if (FPosition > FSize)
            java.util.Arrays.fill(FMemory, FSize, (int) FPosition, (byte) 0);
        System.arraycopy(buffer, offset, FMemory, (int) FPosition, count);
        if (end > FSize)
            FSize = (int) end;
        FPosition = end;
    }

    @Override
    public long seek(long offset, TSBSeekOrigin origin) {
        long result = 0;
        switch (origin) {
            case soFromCurrent: result = FPosition + offset; break;
            case soFromEnd: result = FSize + offset; break;
            // No upper bound is checked; only a negative result is clamped to 0.
            default: result = offset;
        }
        if (result < 0)
            result = 0;
        FPosition = result;
        return result;
    }

    @Override
    public long getLength() {
        return FSize;
    }

    @Override
    public void setLength(long Value) {
        if (Value < 0)
            Value = 0;
        setCapacity(Value);
        if (Value > FSize)
            java.util.Arrays.fill(FMemory, FSize, (int) Value, (byte) 0);
        FSize = (int) Value;
        if (FPosition > FSize)
            FPosition = FSize;
    }
}
