/*
 * Moves the two 32-bit times and the optional 16-bit UID and GID between fields and an 8- or
 * 12-byte body. FUIDAndGIDAvailable picks the length on save, while the body length sets it on
 * load. In the body the access time comes first, at Index, and the modify time follows at Index +
 * 4.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

/**
 * Extra field 0x5855: access and modification times as 32-bit values, optionally followed by a
 * 16-bit UID and GID.
 */
public class TElZipEntityUnix1Extension extends TElZipEntityExtension
{
	protected int FModifyTime;

	protected int FAccessTime;

	protected int FUID;

	protected int FGID;

	/**
	 * Set by loadFromBuffer from the body length; when false, saveToBuffer writes and getBodySize
	 * counts only the two times.
	 */
	protected boolean FUIDAndGIDAvailable;

	static
	{
		fpc_init_typed_consts_helper();
	}

	public int getBodySize()
	{
		int result = 0;
		if ( !FUIDAndGIDAvailable )
			result = 8;
		else
			result = 12;
		return result;
	}

	/**
	 * Both times start as the current time converted to Unix time and truncated to int.
	 */
	public TElZipEntityUnix1Extension()
	{
		super.FExtensionType = 0x5855;
		FModifyTime = (int)(SBUtils.dateTimeToUnixTime(SBUtils.dateTimeNow()));
		FAccessTime = (int)(SBUtils.dateTimeToUnixTime(SBUtils.dateTimeNow()));
		FUID = 0;
		FGID = 0;
		FUIDAndGIDAvailable = false;
	}

	public void assign(TElZipEntityExtension Source)
	{
		super.assign(Source);
		if ( !(Source instanceof TElZipEntityUnix1Extension) )
			throw new EElZipError("Invalid type cast");
		FModifyTime = ((TElZipEntityUnix1Extension)Source).FModifyTime;
		FAccessTime = ((TElZipEntityUnix1Extension)Source).FAccessTime;
		FUID = ((TElZipEntityUnix1Extension)Source).FUID;
		FGID = ((TElZipEntityUnix1Extension)Source).FGID;
		FUIDAndGIDAvailable = ((TElZipEntityUnix1Extension)Source).FUIDAndGIDAvailable;
	}

	/**
	 * Only 8- or 12-byte bodies are accepted; an 8-byte body clears the flag but leaves FUID and
	 * FGID with their previous values.
	 */
	public void loadFromBuffer(byte[] Buffer, int Index, int Size)
	{
		if ( Size != 8 && Size != 12 )
			throw new EElZipError("Extensions parsing error");
		FModifyTime = SBZipUtils.bufferToUINT32(Buffer, Index + 4);
		FAccessTime = SBZipUtils.bufferToUINT32(Buffer, Index);
		if ( Size <= 8 )
			FUIDAndGIDAvailable = false;
		else
			FUIDAndGIDAvailable = true;
		if ( FUIDAndGIDAvailable )
		{
			FUID = SBZipUtils.bufferToUINT16(Buffer, Index + 8);
			FGID = SBZipUtils.bufferToUINT16(Buffer, Index + 10);
		}
	}

	/**
	 * Writes at the offsets loadFromBuffer reads; Size[0] is set to getBodySize() in both
	 * outcomes, so a false return tells the caller how much room to give.
	 */
	public boolean saveToBuffer(byte[][] Buffer, int Index, int[] Size)
	{
		boolean result = false;
		if ( getBodySize() <= Size[0] )
		{			
			byte[][] modifyTimeRef = new byte[1][];
			modifyTimeRef[0] = Buffer[0];
			SBZipUtils.uint32ToBuffer(modifyTimeRef, Index + 4, FModifyTime);
			Buffer[0] = modifyTimeRef[0];	
			byte[][] accessTimeRef = new byte[1][];
			accessTimeRef[0] = Buffer[0];
			SBZipUtils.uint32ToBuffer(accessTimeRef, Index, FAccessTime);
			Buffer[0] = accessTimeRef[0];	
			if ( FUIDAndGIDAvailable )
			{
				byte[][] uidRef = new byte[1][];
				uidRef[0] = Buffer[0];
				SBZipUtils.uint16ToBuffer(uidRef, Index + 8, FUID);
				Buffer[0] = uidRef[0];	
				byte[][] gidRef = new byte[1][];
				gidRef[0] = Buffer[0];
				SBZipUtils.uint16ToBuffer(gidRef, Index + 10, FGID);
				Buffer[0] = gidRef[0];	
			}
			result = true;
			Size[0] = getBodySize();
		}
		else
		{
			result = false;			
			Size[0] = getBodySize();
		}
		return result;
	}

	public int getModifyTime()
	{
		int result = 0;
		result = FModifyTime;
		return result;
	}

	public void setModifyTime(int value)
	{
		FModifyTime = value;
	}

	public int getAccessTime()
	{
		int result = 0;
		result = FAccessTime;
		return result;
	}

	public void setAccessTime(int value)
	{
		FAccessTime = value;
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
