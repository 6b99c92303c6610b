/*
 * Holds the UID and GID of extension type 0x7875 and converts them to and from a body made of a
 * version byte, then a size byte and value for the UID, then the same for the GID. loadFromBuffer
 * accepts version 1 with values of up to 4 bytes each, while saveToBuffer always writes both
 * values at full 4-byte width.
 */
package ObnoRix.ZIP;

public class TElZipEntityUIDAndGIDExtension extends TElZipEntityExtension
{
	protected byte FVersion;

	protected int FUID;

	protected int FGID;

	static
	{
		fpc_init_typed_consts_helper();
	}

	/**
	 * One version byte plus two size bytes and two 4-byte values, the fixed form saveToBuffer
	 * writes.
	 */
	public int getBodySize()
	{
		int result = 0;
		result = 11;
		return result;
	}

	public TElZipEntityUIDAndGIDExtension()
	{
		super.FExtensionType = 0x7875;
		FVersion = 1;
		FUID = 0;
		FGID = 0;
	}

	public void assign(TElZipEntityExtension Source)
	{
		super.assign(Source);
		if ( !(Source instanceof TElZipEntityUIDAndGIDExtension) )
			throw new EElZipError("Invalid type cast");
		FVersion = ((TElZipEntityUIDAndGIDExtension)Source).FVersion;
		FUID = ((TElZipEntityUIDAndGIDExtension)Source).FUID;
		FGID = ((TElZipEntityUIDAndGIDExtension)Source).FGID;
	}

	/**
	 * Throws EElZipError for a body under 3 bytes, a version other than 1, or a size field over 4
	 * or running past Size.
	 */
	public void loadFromBuffer(byte[] Buffer, int Index, int Size)
	{
		int k = 0;
		int Idx = 0;
		int Sz = 0;
		if ( Size >= 3 )
		{
			FVersion = Buffer[Index];
			if (FVersion == 1)
			{
				Idx = Index + 1;
				Sz = Buffer[Idx] & 0xff;
				{
					int stop = Sz;
					// Version, UID size byte, UID bytes and GID size byte must fit: with Sz = 4
					// the body needs at least 7 bytes.
					if ( stop <= 4 && stop + 3 <= Size )
					{
						FUID = 0;
						{
							int stop_ = Sz;
							k = 1;
							if ( stop_ >= k )
							{
								// Byte k lands at bit 8*(k-1); for Sz = 2 with bytes 0xE8, 0x03
								// the UID becomes 0x03E8 = 1000, and a size of 0 leaves it 0.
								k--;
								// little-endian value of Sz bytes
								do
									FUID = ((Buffer[Idx + (++k)] & 0xff) << ((k - 1) << 3)) | FUID;
								while ( stop_ > k );
							}
						}
					}
					else
						throw new EElZipError("Extensions parsing error");
				}
				// This steps past the UID size byte and its Sz bytes to the GID size byte. The GID,
				// like the UID, takes at most 4 bytes, and it and its size byte must fit in Size.
				Idx = Idx + Sz + 1;
				Sz = Buffer[Idx] & 0xff;
				if ( Sz <= 4 && Sz + Idx - Index < Size )
				{
					FGID = 0;
					{
						int stop_ = Sz;
						k = 1;
						if ( stop_ >= k )
						{
							k--;
							do
								FGID = ((Buffer[Idx + (++k)] & 0xff) << ((k - 1) << 3)) | FGID;
							while ( stop_ > k );
						}
					}
				}
				else
					throw new EElZipError("Extensions parsing error");
			}
			else
				throw new EElZipError("Extensions parsing error");
		}
		else
			throw new EElZipError("Extensions parsing error");
	}

	/**
	 * Writes 4 as each size byte, so the UID sits at Index + 2 and the GID at Index + 7. Size[0]
	 * ends as 11 whether or not the room sufficed; the return value tells which.
	 */
	public boolean saveToBuffer(byte[][] Buffer, int Index, int[] Size)
	{
		boolean result = false;
		if ( getBodySize() <= Size[0] )
		{
			Buffer[0][Index] = FVersion;
			Buffer[0][Index + 1] = (byte)(4);				
			byte[][] uidRef = new byte[1][];
			uidRef[0] = Buffer[0];
			SBZipUtils.uint32ToBuffer(uidRef, Index + 2, FUID);
			Buffer[0] = uidRef[0];	
			Buffer[0][Index + 6] = (byte)(4);	
			byte[][] gidRef = new byte[1][];
			gidRef[0] = Buffer[0];
			SBZipUtils.uint32ToBuffer(gidRef, Index + 7, FGID);
			Buffer[0] = gidRef[0];		
			Size[0] = 11;
			result = true;
		}
		else
		{
			result = false;
			Size[0] = getBodySize();
		}
		return result;
	}

	/**
	 * Widening to short and back leaves the byte value unchanged.
	 */
	public byte getVersion()
	{
		short result = 0;
		result = FVersion;
		return (byte)result;
	}

	public int getUID()
	{
		int result = 0;
		result = FUID;
		return result;
	}

	public void setUID(int value)
	{
		FUID = value;
	}

	public int getGID()
	{
		int result = 0;
		result = FGID;
		return result;
	}

	public void setGID(int value)
	{
		FGID = value;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

}
