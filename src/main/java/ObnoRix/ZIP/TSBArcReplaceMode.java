package ObnoRix.ZIP;

/**
 * What add() does when an entry of the same name exists: replace it, keep it, replace it only
 * when the file is newer, or ask the user.
 */
public enum TSBArcReplaceMode
{
    armAlways, armNever, armUpdate, armAsk;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
