package ObnoRix.Base;

import java.io.ByteArrayInputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;

// A constructed ASN.1 element (SEQUENCE 0x30, SET 0x31, constructed tagged [n] 0xA0|n...) with its
// fields. loadFromBuffer makes the top-level elements of a buffer the fields of this tag.
public class TElASN1ConstrainedTag extends TElASN1CustomTag {
    protected java.util.ArrayList<TElASN1CustomTag> FFields;

    public TElASN1ConstrainedTag() {
        super();
        FFields = new java.util.ArrayList<TElASN1CustomTag>();
    }

    public static TElASN1ConstrainedTag createInstance() {
        return new TElASN1ConstrainedTag();
    }

    @Override
    public void Destroy() {
        clearFields();
        super.Destroy();
    }

    protected final void clearFields() {
        for (int i = 0; i < FFields.size(); i++)
            FFields.get(i).Free();
        FFields.clear();
    }

    @Override
    public boolean getIsConstrained() {
        return true;
    }

    public int getCount() {
        return FFields.size();
    }

    public TElASN1CustomTag getField(int index) {
        return FFields.get(index);
    }

    // Parses size bytes of DER (BER is accepted too) from index; false on bad or empty data.
    public boolean loadFromBuffer(byte[] buffer, int index, int size) {
        boolean result = false;
        clearFields();
        if (buffer == null || size <= 0 || index < 0 || index > buffer.length - size)
            return result;
        try (ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(buffer, index, size), size)) {
            ASN1Primitive obj;
            while ((obj = in.readObject()) != null)
                FFields.add(fromObject(obj));
            result = FFields.size() > 0;
        } catch (Exception e) { // IOException and the parser's runtime exceptions alike
            result = false;
        }
        if (!result)
            clearFields();
        return result;
    }

    private static TElASN1CustomTag fromObject(ASN1Primitive obj) throws java.io.IOException {
        if (obj instanceof ASN1Sequence)
            return constrained(0x30, ((ASN1Sequence) obj).toArray());
        if (obj instanceof ASN1Set)
            return constrained(0x31, ((ASN1Set) obj).toArray());
        if (obj instanceof ASN1TaggedObject) {
            ASN1TaggedObject t = (ASN1TaggedObject) obj;
            int id = t.getTagClass() | Math.min(t.getTagNo(), 0x1F);
            ASN1Primitive base = t.getBaseObject().toASN1Primitive();
            if (t.isExplicit())
                return constrained(id | 0x20, new ASN1Encodable[] { base });
            // implicit as parsed: several or no inner elements come as a SEQUENCE, a primitive
            // body as an OCTET STRING holding its content octets
            if (base instanceof ASN1Sequence)
                return constrained(id | 0x20, ((ASN1Sequence) base).toArray());
            TElASN1CustomTag result = primitive(base);
            result.FTagId = id;
            return result;
        }
        return primitive(obj);
    }

    private static TElASN1ConstrainedTag constrained(int tagId, ASN1Encodable[] elements) throws java.io.IOException {
        TElASN1ConstrainedTag result = new TElASN1ConstrainedTag();
        result.FTagId = tagId;
        try {
            for (ASN1Encodable e : elements)
                result.FFields.add(fromObject(e.toASN1Primitive()));
        } catch (java.io.IOException | RuntimeException e) {
            result.Free();
            throw e;
        }
        return result;
    }

    // Tag id and content octets taken from the DER encoding of a primitive element.
    private static TElASN1CustomTag primitive(ASN1Primitive obj) throws java.io.IOException {
        byte[] enc = obj.getEncoded(ASN1Encoding.DER);
        int p = 1;
        if ((enc[0] & 0x1F) == 0x1F)
            while ((enc[p++] & 0x80) != 0) {
            }
        int len = enc[p++] & 0xFF;
        if (len > 0x80)
            p += len - 0x80;
        TElASN1CustomTag result = new TElASN1CustomTag();
        result.FTagId = enc[0] & 0xFF;
        result.FContent = java.util.Arrays.copyOfRange(enc, p, enc.length);
        return result;
    }
}
