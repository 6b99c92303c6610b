package ObnoRix.ZIP;

/**
 * Extra field 0x0016 (PKCS#7 signature of the central directory). The body is kept as raw bytes,
 * as the custom extension does; the type stays 0x0016.
 */
public class TElZipEntityCentralDirSignatureExtension extends TElZipEntityCustomExtension
{
	public TElZipEntityCentralDirSignatureExtension()
	{
		super();
		super.FExtensionType = 0x0016;
	}

	/**
	 * The type is fixed.
	 */
	public void setExtensionType(int Value)
	{
	}

	public void assign(TElZipEntityExtension source)
	{
		if (!(source instanceof TElZipEntityCentralDirSignatureExtension))
			throw new EElZipError("Invalid type cast");
		super.assign(source);
	}
}
