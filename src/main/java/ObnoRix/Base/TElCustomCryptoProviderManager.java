package ObnoRix.Base;

import org.freepascal.rtl.TObject;

// Nothing in the component calls members of this type; it is only passed around.
public class TElCustomCryptoProviderManager extends TObject {
    public TElCustomCryptoProviderManager() {
        super();
    }
}
