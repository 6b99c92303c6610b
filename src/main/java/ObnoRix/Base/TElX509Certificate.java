package ObnoRix.Base;

import org.freepascal.rtl.TObject;

// Nothing in the component calls members of this type; it is only passed around.
public class TElX509Certificate extends TObject {
    public TElX509Certificate() {
        super();
    }
}
