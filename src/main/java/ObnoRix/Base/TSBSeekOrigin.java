/*
 * Selects the base that TElStream.seek adds its offset to.
 */
package ObnoRix.Base;

// Origin of TElStream.seek.
public enum TSBSeekOrigin {
    soFromBeginning, soFromCurrent, soFromEnd;

    public int fpcOrdinal() {
        return ordinal();
    }
}
