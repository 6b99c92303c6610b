package ObnoRix.Base;

import java.math.BigInteger;

import org.freepascal.rtl.TObject;

// An X.501 Name as (attribute type OID, value) pairs: FTypes holds the dotted OIDs, FValues the
// content octets of the values and FTags their tag ids (e.g. 0x13 PrintableString).
public class TElRelativeDistinguishedName extends TObject {
    protected java.util.ArrayList<String> FTypes;
    protected java.util.ArrayList<byte[]> FValues;
    protected java.util.ArrayList<Integer> FTags;

    public TElRelativeDistinguishedName() {
        super();
        FTypes = new java.util.ArrayList<String>();
        FValues = new java.util.ArrayList<byte[]>();
        FTags = new java.util.ArrayList<Integer>();
    }

    @Override
    public void Destroy() {
        clear();
        super.Destroy();
    }

    protected final void clear() {
        FTypes.clear();
        FValues.clear();
        FTags.clear();
    }

    public int getCount() {
        return FTypes.size();
    }

    // Reads Name ::= SEQUENCE OF SET OF SEQUENCE { type OID, value } from tag (the SEQUENCE);
    // false, with nothing loaded, if the structure does not fit. The second parameter is not used.
    public boolean loadFromTag(TElASN1ConstrainedTag Tag, boolean b) {
        boolean result = false;
        clear();
        if (Tag != null && Tag.FTagId == 0x30) {
            result = true;
            for (int i = 0; result && i < Tag.getCount(); i++) {
                TElASN1CustomTag set = Tag.getField(i);
                result = set.getIsConstrained() && set.FTagId == 0x31 && ((TElASN1ConstrainedTag) set).getCount() > 0;
                for (int j = 0; result && j < ((TElASN1ConstrainedTag) set).getCount(); j++)
                    result = loadAttribute(((TElASN1ConstrainedTag) set).getField(j));
            }
            if (!result)
                clear();
        }
        return result;
    }

    private boolean loadAttribute(TElASN1CustomTag attr) {
        if (!attr.getIsConstrained() || attr.FTagId != 0x30 || ((TElASN1ConstrainedTag) attr).getCount() != 2)
            return false;
        TElASN1CustomTag type = ((TElASN1ConstrainedTag) attr).getField(0);
        TElASN1CustomTag value = ((TElASN1ConstrainedTag) attr).getField(1);
        String oid = type.getIsConstrained() || type.FTagId != 0x06 ? null : oidToString(type.FContent);
        if (oid == null || value.getIsConstrained())
            return false;
        FTypes.add(oid);
        FValues.add(value.FContent.clone());
        FTags.add(value.FTagId);
        return true;
    }

    // Dotted form of OBJECT IDENTIFIER content octets; null if malformed.
    private static String oidToString(byte[] content) {
        StringBuilder sb = new StringBuilder();
        BigInteger v = BigInteger.ZERO;
        boolean first = true;
        if (content.length == 0 || (content[content.length - 1] & 0x80) != 0)
            return null;
        for (int i = 0; i < content.length; i++) {
            if (v.signum() == 0 && (content[i] & 0xFF) == 0x80)
                return null; // non-minimal encoding
            v = v.shiftLeft(7).or(BigInteger.valueOf(content[i] & 0x7F));
            if ((content[i] & 0x80) == 0) {
                if (first) {
                    int arc = v.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
                    sb.append(arc).append('.').append(v.subtract(BigInteger.valueOf(40L * arc)));
                    first = false;
                } else
                    sb.append('.').append(v);
                v = BigInteger.ZERO;
            }
        }
        return sb.toString();
    }
}
