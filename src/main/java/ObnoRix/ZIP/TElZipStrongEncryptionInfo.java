package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * The <code>TElZipStrongEncryptionInfo</code> class represents a strong 
 * encryption scheme description.
 */

public class TElZipStrongEncryptionInfo extends TObject
{
    
    /**
	 * Specifies the encryption algorithm.
     * 
     * @return Current value of this property.
	 */
	public final int getEncryptionAlgorithm()		
    {
        // Values are read from and written to the extension object; this class keeps no copy of
        // its own.
        return FStrongEncryptionExtension.getAlgorithmID();
    }

    public final void setEncryptionAlgorithm(int Value)		
    {
        {
            FStrongEncryptionExtension.setAlgorithmID(Value);
            // Setting the algorithm always overwrites the key length, so setKeyLength must be
            // called after this one to use another length. The listed IDs get 64, 192 or 256 bits;
            // any other ID, known or not, falls back to 128.
            switch (Value)
            {
                case 26113:
                case 26114:
                case 26370:
                    FStrongEncryptionExtension.setKeyLength(64);
                    break;
                case 26115:
                case 26127:
                    FStrongEncryptionExtension.setKeyLength(192);
                    break;
                case 26128:
                    FStrongEncryptionExtension.setKeyLength(256);
                    break;
                default:
                    FStrongEncryptionExtension.setKeyLength(128);
                    break;
            }
        }
    }

    /**
	 * Specifies the encryption algorithm's key length.
     * 
     * @return Current value of this property.
	 */
	public final int getKeyLength()		
    {
        return FStrongEncryptionExtension.getKeyLength();
    }

    public final void setKeyLength(int Value)		
    {
        FStrongEncryptionExtension.setKeyLength(Value);
    }

    /**
	 * Indicates whether the password-based encryption is used.
     * 
     * @return Current value of this property.
	 */
	public final boolean getUsePassword()		
    {
        // Each flag setter changes only its own bit and leaves the other bits as they were.
        return (FStrongEncryptionExtension.getFlags() & 0x0001) != 0;
    }

    public final void setUsePassword(boolean Value)		
    {
        if (Value == false)
            FStrongEncryptionExtension.setFlags(FStrongEncryptionExtension.getFlags() & ~0x0001);
        else
            FStrongEncryptionExtension.setFlags(FStrongEncryptionExtension.getFlags() | 0x0001);
    }

    /**
	 * Indicates whether the certificate-based encryption is used.
     * 
     * @return Current value of this property.
	 */
	public final boolean getUseCertificates()		
    {
        return (FStrongEncryptionExtension.getFlags() & 0x0002) != 0;
    }

    public final void setUseCertificates(boolean Value)		
    {
        if (Value == false)
            FStrongEncryptionExtension.setFlags(FStrongEncryptionExtension.getFlags() & ~0x0002);
        else
            FStrongEncryptionExtension.setFlags(FStrongEncryptionExtension.getFlags() | 0x0002);
    }

    /**
	 * Controls whether OAEP for key encryption is used
     * 
     * @return Current value of this property.
	 */
	public final boolean getUseOAEP()		
    {
        // This bit is inverted: OAEP counts as used while 0x0100 is clear, so a flags value of 0
        // reports true.
        return (FStrongEncryptionExtension.getFlags() & 0x0100) == 0;
    }

    public final void setUseOAEP(boolean Value)		
    {
        // Turning OAEP off sets the bit and turning it on clears it, the reverse of the other
        // flags.
        if (Value == false)
            FStrongEncryptionExtension.setFlags(FStrongEncryptionExtension.getFlags() | 0x0100);
        else
            FStrongEncryptionExtension.setFlags(FStrongEncryptionExtension.getFlags() & ~0x0100);
    }

    /**
	 * Indicates whether the 3-DES algorithm is in use
     * 
     * @return Current value of this property.
	 */
	public final boolean getUse3DES()		
    {
        return (FStrongEncryptionExtension.getFlags() & 0x4000) != 0;
    }

    public final void setUse3DES(boolean Value)		
    {
        if (Value == false)
            FStrongEncryptionExtension.setFlags(FStrongEncryptionExtension.getFlags() & ~0x4000);
        else
            FStrongEncryptionExtension.setFlags(FStrongEncryptionExtension.getFlags() | 0x4000);
    }

    protected TElZipEntityStrongEncryptionExtension FStrongEncryptionExtension;

    static {
        fpc_init_typed_consts_helper();
    }
    
    public TElZipStrongEncryptionInfo() {
    	super();
    	FStrongEncryptionExtension = new TElZipEntityStrongEncryptionExtension();
    }

    @Override
    public void Destroy() 
            
    {
        // The one-element array lets freeAndNil hand back the cleared reference, which is then
        // stored in the field.
        Object[] strongEncryptionExtensionRef = new Object[] { FStrongEncryptionExtension };
        SBUtils.freeAndNil(strongEncryptionExtensionRef);
        FStrongEncryptionExtension = (TElZipEntityStrongEncryptionExtension) strongEncryptionExtensionRef[0];
        super.Destroy();
    }

    public final void assign(TElZipStrongEncryptionInfo Source)
    {
        // Copies only the extension, which holds all the state; Source must not be null.
        FStrongEncryptionExtension.assign(Source.FStrongEncryptionExtension);
    }

    public static void fpc_init_typed_consts_helper() {}
}
