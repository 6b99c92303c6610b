/*
 * A java.util.ArrayList with Pascal-style count and item accessors built on the inherited size,
 * get and set.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

// TList-like list; add(TObject) returns the new index.
public class ArrayList extends java.util.ArrayList<Object> {
    public ArrayList() {
        super();
    }

    public int add(TObject Item) {
        super.add(Item);
        // The item just appended is the last one, so on an empty list this returns 0.
        return size() - 1;
    }

    public int getCount() {
        return size();
    }

    public Object getItem(int Index) {
        return get(Index);
    }

    public void setItem(int Index, Object Value) {
        set(Index, Value);
    }
}
