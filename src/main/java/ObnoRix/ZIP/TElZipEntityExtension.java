/*
 * Base type for the extra-field extensions of ZIP entries. It gives no-op defaults for size,
 * loading and saving that subclasses override, and it holds the owner link and the factory that
 * picks a subclass for a numeric type id.
 */
package ObnoRix.ZIP;

import org.freepascal.rtl.TObject;

public class TElZipEntityExtension extends TObject
 {
 protected int FExtensionType = 0;
 protected TElZipEntityExtensions FOwner = null;
	
public int getBodySize()
{
	 int result = 0;
	result = 0;
	return result;
}

public int getExtensionType()
{
	 int result = 0;
	result = FExtensionType;
	return result;
}

public void setExtensionType(int Value)
{
}

public void Destroy()
{
	FOwner = null;
	super.Destroy();
}

/**
 * Maps each known type id to its subclass. Any other id, such as 0x1234, yields a custom extension
 * that records the id through its own setter, because the base setter ignores the value.
 */
public static TElZipEntityExtension createByType(Class<? extends TElZipEntityExtension> extType, int extensionType)
{
	 TElZipEntityExtension result = null;
	switch (extensionType)
	{
		case 1: result = new TElZipEntityZip64InfoExtension(); break;
		case 20: result = new TElZipEntityCertificateStoreExtension(); break;
		case 21: result = new TElZipEntitySignatureExtension(); break;
		case 22: result = new TElZipEntityCentralDirSignatureExtension(); break;
		case 23: result = new TElZipEntityStrongEncryptionExtension(); break;
		case 0x5455: result = new TElZipEntityExtendedTimestampExtension(); break;
		case 0x5855: result = new TElZipEntityUnix1Extension(); break;
		case 0x7855: result = new TElZipEntityUnix2Extension(); break;
		case 0x7875: result = new TElZipEntityUIDAndGIDExtension(); break;
		case 0x9901: result = new TElZipEntityWinZipAESExtension(); break;
		default: result = new TElZipEntityCustomExtension();
				((TElZipEntityCustomExtension)(result)).setExtensionType(extensionType);
	}
	return result;
}

public void assign(TElZipEntityExtension source)
{
	if (!(source instanceof TElZipEntityExtension))
		throw new EElZipError("Invalid type cast");
}

/**
 * Delegates to dest.assign so that the destination's override decides how fields are copied and
 * rejects a source of the wrong type.
 */
public void assignTo(TElZipEntityExtension dest)
{
	dest.assign(this) ;
}

public void loadFromBuffer(byte[] buffer, int index, int size)
{
}

public boolean saveToBuffer(byte[][] buffer, int index, int[] size)
{
	 boolean result = false;
	// Callers pass their capacity in size[0] and read back the bytes written or needed; the base
	// writes nothing and returns false.
	size[0] = 0;
	result = false;
	return result;
}

	public TElZipEntityExtensions getOwner()
	{
		 TElZipEntityExtensions result = null;
		result = FOwner;
		return result;
	}
	
	public void setOwner(TElZipEntityExtensions value)
	{
		FOwner = value;
	}
	

}
