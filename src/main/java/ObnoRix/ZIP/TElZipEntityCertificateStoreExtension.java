package ObnoRix.ZIP;

/**
 * Extra field 0x0014 (PKCS#7 store of certificates). The body is kept as raw bytes, as the custom
 * extension does; the type stays 0x0014.
 */
public class TElZipEntityCertificateStoreExtension extends TElZipEntityCustomExtension
{
	public TElZipEntityCertificateStoreExtension()
	{
		super();
		super.FExtensionType = 0x0014;
	}

	/**
	 * The type is fixed.
	 */
	public void setExtensionType(int Value)
	{
	}

	public void assign(TElZipEntityExtension source)
	{
		if (!(source instanceof TElZipEntityCertificateStoreExtension))
			throw new EElZipError("Invalid type cast");
		super.assign(source);
	}
}
