package ObnoRix.Base;

import org.freepascal.rtl.TObject;

// An ASN.1 element. Instances of this class itself are primitive elements: FTagId is the first
// identifier octet (class, constructed bit, tag number; e.g. 0x06 OBJECT IDENTIFIER, 0x0C
// UTF8String) and FContent the content octets.
public class TElASN1CustomTag extends TObject {
    protected int FTagId;
    protected byte[] FContent;

    public TElASN1CustomTag() {
        super();
        FTagId = 0;
        FContent = SBUtils.emptyArray();
    }

    public boolean getIsConstrained() {
        return false;
    }
}
