/*
 * Holds the optional 16-bit UID and GID of extension type 0x7855, whose body is either empty or
 * exactly 4 bytes with the UID first and the GID at offset 2. FUIDAndGIDAvailable decides on save
 * whether those 4 bytes are written, and on load only a 4-byte body sets it.
 */
package ObnoRix.ZIP;

public class TElZipEntityUnix2Extension extends TElZipEntityExtension
{
	protected int FUID;

	protected int FGID;

	protected boolean FUIDAndGIDAvailable;

	static
	{
		fpc_init_typed_consts_helper();
	}

	public int getBodySize()
	{
		int result = 0;
		if ( !FUIDAndGIDAvailable )
			result = 0;
		else
			result = 4;
		return result;
	}

	public TElZipEntityUnix2Extension()
	{
		super.FExtensionType = 0x7855;
		FUID = 0;
		FGID = 0;
		FUIDAndGIDAvailable = false;
	}

	public void assign(TElZipEntityExtension Source)
	{
		super.assign(Source);
		if ( !(Source instanceof TElZipEntityUnix2Extension) )
			throw new EElZipError("Invalid type cast");
		FUID = ((TElZipEntityUnix2Extension)Source).FUID;
		FGID = ((TElZipEntityUnix2Extension)Source).FGID;
		FUIDAndGIDAvailable = ((TElZipEntityUnix2Extension)Source).FUIDAndGIDAvailable;
	}

	/**
	 * A zero-size body changes nothing, not even the flag, so an instance that already had the
	 * flag set keeps it and its old UID and GID.
	 */
	public void loadFromBuffer(byte[] Buffer, int Index, int Size)
	{
		if ( Size != 0 && Size != 4 )
			throw new EElZipError("Extensions parsing error");
		if ( Size > 0 )
		{
			FUIDAndGIDAvailable = true;
			FUID = SBZipUtils.bufferToUINT16(Buffer, Index);
			FGID = SBZipUtils.bufferToUINT16(Buffer, Index + 2);
		}
	}

	/**
	 * With the flag off the body is empty, so any non-negative Size[0] succeeds and Size[0]
	 * becomes 0.
	 */
	public boolean saveToBuffer(byte[][] Buffer, int Index, int[] Size)
	{
		boolean result = false;
		if ( getBodySize() <= Size[0] )
		{
			if ( FUIDAndGIDAvailable )
			{
				byte[][] uidRef = new byte[1][];
				uidRef[0] = Buffer[0];
				SBZipUtils.uint16ToBuffer(uidRef, Index, FUID);
				Buffer[0] = uidRef[0];					
				byte[][] gidRef = new byte[1][];
				gidRef[0] = Buffer[0];
				SBZipUtils.uint16ToBuffer(gidRef, Index + 2, FGID);
				Buffer[0] = gidRef[0];							
			}
			Size[0] = getBodySize();
			result = true;
		}
		else
		{
			Size[0] = getBodySize();
			result = false;
		}
		return result;
	}

	public boolean getUIDAndGIDAvailable()
	{
		boolean result = false;
		result = FUIDAndGIDAvailable;
		return result;
	}

	public void setUIDAndGIDAvailable(boolean value)
	{
		FUIDAndGIDAvailable = value;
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
