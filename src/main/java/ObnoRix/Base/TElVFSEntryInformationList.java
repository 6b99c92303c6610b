/*
 * Keeps entries in insertion order and owns them: Destroy frees every item.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

// List of entries; it owns them and frees them when it is freed.
public class TElVFSEntryInformationList extends TObject {
    protected java.util.ArrayList<TElVFSEntryInformation> FList;

    public TElVFSEntryInformationList() {
        super();
        FList = new java.util.ArrayList<TElVFSEntryInformation>();
    }

    @Override
    public void Destroy() {
        // An item must not be freed elsewhere, since this frees each one.
        for (int i = 0; i < FList.size(); i++)
            FList.get(i).Free();
        FList.clear();
        super.Destroy();
    }

    /**
     * Returns the new item's index, which equals the old count.
     */
    public int add(TElVFSEntryInformation Item) {
        FList.add(Item);
        return FList.size() - 1;
    }

    public int getCount() {
        return FList.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to getCount() - 1.
     */
    public TElVFSEntryInformation getItem(int Index) {
        return FList.get(Index);
    }
}
