package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

/**
 * Extra field 0x0015 (signature), also the body of the central directory signature record. Body
 * layout: version (2 bytes), hash algorithm (2), then issuer name, serial number and signature,
 * each as a 2-byte length and that many bytes. An empty body leaves the values as they are.
 */
public class TElZipEntitySignatureExtension extends TElZipEntityExtension
{
	protected int FVersion;
	protected int FHashAlgorithm;
	protected byte[] FIssuerName;
	protected byte[] FSerialNumber;
	protected byte[] FSignature;

	public int getBodySize()
	{
		int result = 0;
		result = 10
				+ (FIssuerName != null ? FIssuerName.length : 0)
				+ (FSerialNumber != null ? FSerialNumber.length : 0)
				+ (FSignature != null ? FSignature.length : 0);
		return result;
	}

	public TElZipEntitySignatureExtension()
	{
		super();
		super.FExtensionType = 0x0015;
		// the same defaults as TElZipCentralDirectorySignature: version 1, SHA-1
		FVersion = 1;
		FHashAlgorithm = 0x8004;
		FIssuerName = SBUtils.emptyArray();
		FSerialNumber = SBUtils.emptyArray();
		FSignature = SBUtils.emptyArray();
	}

	public void Destroy()
	{
		byte[][] issuerNameRef = new byte[][] { FIssuerName };
		SBUtils.releaseArray(issuerNameRef);
		FIssuerName = issuerNameRef[0];
		byte[][] serialNumberRef = new byte[][] { FSerialNumber };
		SBUtils.releaseArray(serialNumberRef);
		FSerialNumber = serialNumberRef[0];
		byte[][] signatureRef = new byte[][] { FSignature };
		SBUtils.releaseArray(signatureRef);
		FSignature = signatureRef[0];
		super.Destroy();
	}

	public void assign(TElZipEntityExtension Source)
	{
		super.assign(Source);
		if (!(Source instanceof TElZipEntitySignatureExtension))
			throw new EElZipError("Invalid type cast");
		FVersion = ((TElZipEntitySignatureExtension) Source).FVersion;
		FHashAlgorithm = ((TElZipEntitySignatureExtension) Source).FHashAlgorithm;
		FIssuerName = SBUtils.cloneArray(((TElZipEntitySignatureExtension) Source).FIssuerName);
		FSerialNumber = SBUtils.cloneArray(((TElZipEntitySignatureExtension) Source).FSerialNumber);
		FSignature = SBUtils.cloneArray(((TElZipEntitySignatureExtension) Source).FSignature);
	}

	/**
	 * Reads one length-prefixed byte string at Pos[0] and moves Pos[0] past it.
	 */
	protected final byte[] readBytes(byte[] Buffer, int[] Pos, int End)
	{
		byte[] result = null;
		int Len = 0;
		if (End - Pos[0] < 2)
			throw new EElZipError("Extensions parsing error");
		Len = SBZipUtils.bufferToUINT16(Buffer, Pos[0]);
		Pos[0] += 2;
		if (End - Pos[0] < Len)
			throw new EElZipError("Extensions parsing error");
		result = new byte[Len];
		SBUtils.sbMove(Buffer, Pos[0], result, 0, Len);
		Pos[0] += Len;
		return result;
	}

	protected final void writeBytes(byte[][] Buffer, int[] Pos, byte[] Value)
	{
		int Len = Value != null ? Value.length : 0;
		SBZipUtils.uint16ToBuffer(Buffer, Pos[0], Len);
		SBUtils.sbMove(Value, 0, Buffer[0], Pos[0] + 2, Len);
		Pos[0] += 2 + Len;
	}

	public void loadFromBuffer(byte[] Buffer, int Index, int Size)
	{
		int[] Pos = new int[1];
		int End = Index + Size;
		if (Size == 0)
			return;
		if (Size < 4)
			throw new EElZipError("Extensions parsing error");
		FVersion = SBZipUtils.bufferToUINT16(Buffer, Index);
		FHashAlgorithm = SBZipUtils.bufferToUINT16(Buffer, Index + 2);
		Pos[0] = Index + 4;
		FIssuerName = readBytes(Buffer, Pos, End);
		FSerialNumber = readBytes(Buffer, Pos, End);
		FSignature = readBytes(Buffer, Pos, End);
		// The three strings must use up the body exactly.
		if (Pos[0] != End)
			throw new EElZipError("Extensions parsing error");
	}

	/**
	 * On a short buffer nothing is written, false is returned and Size[0] holds the needed length.
	 */
	public boolean saveToBuffer(byte[][] Buffer, int Index, int[] Size)
	{
		boolean result = false;
		int[] Pos = new int[1];
		if (getBodySize() <= Size[0])
		{
			SBZipUtils.uint16ToBuffer(Buffer, Index, FVersion);
			SBZipUtils.uint16ToBuffer(Buffer, Index + 2, FHashAlgorithm);
			Pos[0] = Index + 4;
			writeBytes(Buffer, Pos, FIssuerName);
			writeBytes(Buffer, Pos, FSerialNumber);
			writeBytes(Buffer, Pos, FSignature);
			result = true;
		}
		else
			result = false;
		Size[0] = getBodySize();
		return result;
	}

	public int getVersion()
	{
		int result = 0;
		result = FVersion;
		return result;
	}

	public int getHashAlgorithm()
	{
		int result = 0;
		result = FHashAlgorithm;
		return result;
	}

	public byte[] getIssuerName()
	{
		byte[] result = new byte[0];
		result = FIssuerName;
		return result;
	}

	public byte[] getSerialNumber()
	{
		byte[] result = new byte[0];
		result = FSerialNumber;
		return result;
	}

	public byte[] getSignature()
	{
		byte[] result = new byte[0];
		result = FSignature;
		return result;
	}
}
