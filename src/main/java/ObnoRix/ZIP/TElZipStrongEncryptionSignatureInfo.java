package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.TObject;

/**
 * The <code>TElZipStrongEncryptionSignatureInfo</code> class represents all 
 * information that can be retrieved from a strong-encrypted file's digital 
 * signature.
 */

public class TElZipStrongEncryptionSignatureInfo extends TObject
{
    protected TElZipEntitySignatureExtension FSignatureExtension;
    protected TElRelativeDistinguishedName FIssuer;
    protected byte FSerialNumber[];
    protected byte FSignatureData[];
    protected int FHashAlgorithm;
    protected byte FContentHash[];
    protected TElX509Certificate FSigningCertificate;

    static {
        fpc_init_typed_consts_helper();
    }

    /**
     * Fills the fields from FSignatureExtension. A parse failure raises EElZipError, and the
     * fields after the failing step keep their previous values.
     */
    protected final void loadFromExtension()		
    {
        byte Buf[];
        TElASN1ConstrainedTag Tag;

        Tag = TElASN1ConstrainedTag.createInstance();
        try
        {
            Buf = FSignatureExtension.getIssuerName();
            // A null issuer buffer is parsed as zero bytes and is rejected like any other bad
            // data.
            if (!Tag.loadFromBuffer(Buf, 0, Buf != null ? Buf.length : 0))
                throw new EElZipError("Invalid signature data");

            // The issuer must be exactly one constructed ASN.1 element; its contents are loaded
            // into FIssuer.
            if (Tag.getCount() != 1 || !Tag.getField(0).getIsConstrained())
                throw new EElZipError("Invalid signature data");

            if (!FIssuer.loadFromTag((TElASN1ConstrainedTag) Tag.getField(0), false))
                throw new EElZipError("Invalid signature data");

            FSerialNumber = SBZipUtils.reverseBuffer(FSignatureExtension.getSerialNumber());
            FSignatureData = SBZipUtils.reverseBuffer(FSignatureExtension.getSignature());
            FHashAlgorithm = FSignatureExtension.getHashAlgorithm();
            // The certificate is not held in the extension, so it must be attached with
            // setSigningCertificate after loading.
            FSigningCertificate = null;
        }
        finally
        {
            // The tag is released even when parsing throws.
            Object[] tagRef = new Object[] { Tag };
            SBUtils.freeAndNil(tagRef);
            Tag = (TElASN1ConstrainedTag) tagRef[0];
        }
    }

    public TElZipStrongEncryptionSignatureInfo() {
    	super();
        FIssuer = new TElRelativeDistinguishedName();
        FSignatureExtension = new TElZipEntitySignatureExtension();
        // FContentHash is not set here, so getContentHash returns null until setContentHash is
        // called.
        FSerialNumber = SBUtils.emptyArray();
        FSignatureData = SBUtils.emptyArray();
        FHashAlgorithm = 0x0000;
        FSigningCertificate = null;
    }

    @Override
    public void Destroy() 
            
    {
        Object[] issuerRef = new Object[] { FIssuer };
        SBUtils.freeAndNil(issuerRef);
        FIssuer = (TElRelativeDistinguishedName) issuerRef[0];
        Object[] signatureExtensionRef = new Object[] { FSignatureExtension };
        SBUtils.freeAndNil(signatureExtensionRef);
        FSignatureExtension = (TElZipEntitySignatureExtension) signatureExtensionRef[0];
        byte[][] serialNumberRef = new byte[][] { FSerialNumber };
        SBUtils.releaseArray(serialNumberRef);
        FSerialNumber = serialNumberRef[0];
        byte[][] signatureDataRef = new byte[][] { FSignatureData };
        SBUtils.releaseArray(signatureDataRef);
        FSignatureData = signatureDataRef[0];
        byte[][] contentHashRef = new byte[][] { FContentHash };
        SBUtils.releaseArray(contentHashRef);
        FContentHash = contentHashRef[0];
        // The signing certificate is dropped, not freed, because this object does not own it.
        FSigningCertificate = null;
        super.Destroy();
    }

    /**
	 * The certificate's issuer details.
     * 
     * @return Current value of this property.
	 */
	public TElRelativeDistinguishedName getIssuer() {
        return FIssuer;
    }

    /**
	 * The certificate's serial number.
     * 
     * @return Current value of this property.
	 */
	public byte[] getSerialNumber() {
        return FSerialNumber;
    }

    /**
	 * Contains the digital signature data.
     * 
     * @return Current value of this property.
	 */
	public byte[] getSignatureData() {
        return FSignatureData;
    }

    /**
	 * Returns the hash algorithm used in generating the signature.
     * 
     * @return Current value of this property.
	 */
	public int getHashAlgorithm() {
        return FHashAlgorithm;
    }

    /**
	 * The encrypted file's content hash.
     * 
     * @return Current value of this property.
	 */
	public byte[] getContentHash() {
        return FContentHash;
    }

    /**
	 * The encrypted file's content hash.
     * 
     * @param newValue New value of this property.
	 */
	public void setContentHash(byte []newValue) {
        // Stores the reference as given. The hashing unit passes the same array to every signature
        // with a matching algorithm.
        FContentHash = newValue;
    }

    /**
	 * The signing certificate.
     * 
     * @return Current value of this property.
	 */
	public TElX509Certificate getSigningCertificate() {
        return FSigningCertificate;
    }

    /**
	 * The signing certificate.
     * 
     * @param newValue New value of this property.
	 */
	public void setSigningCertificate(TElX509Certificate newValue) {
        FSigningCertificate = newValue;
    }

    public static void fpc_init_typed_consts_helper() {}
}
