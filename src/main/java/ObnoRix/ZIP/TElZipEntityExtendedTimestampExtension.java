/*
 * Parses and writes the extended timestamp extra field: one flag byte followed by up to three
 * 32-bit times for modification, access and creation. Bits 1, 2 and 4 of FFlags say which times
 * are present. loadFromBuffer sets FCentralHeader when the data ends after the modification time.
 * That flag makes the access and create getters report false, so getBodySize and saveToBuffer then
 * cover only the flag byte and the modification time. A new instance has all three flags set and
 * all three times taken from the current clock.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

public class TElZipEntityExtendedTimestampExtension extends TElZipEntityExtension
 {
 protected byte FFlags;
 protected int FModifyTime;
 protected int FAccessTime;
 protected int FCreateTime;
 protected boolean FCentralHeader;
	
public final boolean getModifyTimeAvailable()
{
	 boolean result = false;
	if ((FFlags & 1) != 1)
	{
		result = false;
	}
	else
	{
		result = true;
	}
	return result;
}

public final void setModifyTimeAvailable(boolean Value)
{
	if (!Value)
	{
		FFlags = (byte)(FFlags & ~1);
	}
	else
	{
		FFlags = (byte)(FFlags | 1);
	}
}

public final boolean getAccessTimeAvailable()
{
	 boolean result = false;
	// This is reported false for the central-header form even when bit 2 is set, so that form is
	// written back without an access time.
	if (((FFlags & 2) != 2) || FCentralHeader)
	{
		result = false;
	}
	else
	{
		result = true;
	}
	return result;
}

public final void setAccessTimeavailable(boolean Value)
{
	if (!Value)
	{
		FFlags = (byte)(FFlags & ~2);
	}
	else
	{
		FFlags = (byte)(FFlags | 2);
	}
}

public final boolean getCreateTimeAvailable()
{
	 boolean result = false;
	if (((FFlags & 4) != 4) || FCentralHeader)
	{
		result = false;
	}
	else
	{
		result = true;
	}
	return result;
}

public final void setCreateTimeavailable(boolean Value)
{
	if (!Value)
	{
		FFlags = (byte)(FFlags & ~4);
	}
	else
	{
		FFlags = (byte)(FFlags | 4);
	}
}

public int getBodySize()
{
	 int result = 0;
	// The size is one flag byte plus four for each available time: the defaults give 1 + 4 + 4 + 4
	// = 13, and the central-header form with bit 1 set gives 5.
	result = 1;
	if (getModifyTimeAvailable())
		result += 4;
	if (getAccessTimeAvailable())
		result += 4;
	if (getCreateTimeAvailable())
		result += 4;
	return result;
}

public TElZipEntityExtendedTimestampExtension()
 {
	super();
	super.FExtensionType = 21589;
	FFlags = 0x07;
	FModifyTime = (int)SBUtils.dateTimeToUnixTime(SBUtils.dateTimeNow());
	FAccessTime = (int)SBUtils.dateTimeToUnixTime(SBUtils.dateTimeNow());
	FCreateTime = (int)SBUtils.dateTimeToUnixTime(SBUtils.dateTimeNow());
	FCentralHeader = false;
}

public void assign(TElZipEntityExtension source)
 {
	super.assign(source);
	if (!(source instanceof TElZipEntityExtendedTimestampExtension))
		throw new EElZipError("Invalid type cast");
	FFlags = ((TElZipEntityExtendedTimestampExtension)(source)).FFlags;
	FModifyTime = ((TElZipEntityExtendedTimestampExtension)(source)).FModifyTime;
	FAccessTime = ((TElZipEntityExtendedTimestampExtension)(source)).FAccessTime;
	FCreateTime = ((TElZipEntityExtendedTimestampExtension)(source)).FCreateTime;
	FCentralHeader = ((TElZipEntityExtendedTimestampExtension)(source)).FCentralHeader;
}

public void loadFromBuffer(byte[] Buffer, int index, int size)
 {
	int Idx = 0;
	if (size<1)
		throw new EElZipError("Extensions parsing error");
	FFlags = Buffer[index];
	Idx = index + 1;
	if ((FFlags & 1) == 1)
	{
		// If bit 0 is set but fewer than 5 bytes are given, the modification time cannot be read.
		if (size<5)
			throw new EElZipError("Extensions parsing error");
		FModifyTime = SBZipUtils.bufferToUINT32(Buffer, Idx);
		Idx += 4;
	}
	// Data that ends after the flag byte and the optional modification time marks the
	// central-header form. With flags 0x07 and size 5, the access and create times keep their old
	// values and FCentralHeader becomes true, while size 13 reads all three times.
	if ((Idx - index) != size)
	{
		FCentralHeader = false;
		if ((FFlags & 2) == 2)
		{
			if (((Idx + 4) - index) > size)
				throw new EElZipError("Extensions parsing error");
			FAccessTime = SBZipUtils.bufferToUINT32(Buffer, Idx);
			Idx += 4;
		}
		if ((FFlags & 4) == 4)
		{
			if (((Idx + 4) - index) > size)
				throw new EElZipError("Extensions parsing error");
			FCreateTime = SBZipUtils.bufferToUINT32(Buffer, Idx);
			Idx += 4;
		}
		// Bytes left over after the flagged times are rejected; for example, flags 0x03 with size
		// 10 stops at 9 bytes and throws.
		if ((Idx - index) != size)
			throw new EElZipError("Extensions parsing error");
	}
	else
		FCentralHeader = true;
}

public boolean saveToBuffer(byte[][] Buffer, int index, int[] size)
 {
	 boolean result = false;
	int Idx = 0;
	if (getBodySize()<=size[0])
	{
		Buffer[0][index] = FFlags;
		Idx = index + 1;
		if (getModifyTimeAvailable())
		{
			SBZipUtils.uint32ToBuffer(Buffer, Idx, FModifyTime);
			Idx += 4;
		}
		if (getAccessTimeAvailable())
		{
			SBZipUtils.uint32ToBuffer(Buffer, Idx, FAccessTime);
			Idx += 4;
		}
		if (getCreateTimeAvailable())
		{
			SBZipUtils.uint32ToBuffer(Buffer, Idx, FCreateTime);
			Idx += 4;
		}
		// Reports the number of bytes actually written, which equals getBodySize.
		size[0] = Idx - index;
		result = true;
	}
	else
	{
		result = false;
		size[0] = getBodySize();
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
	
	public int getCreateTime()
	{
		 int result = 0;
		result = FCreateTime;
		return result;
	}
	
	public void setCreateTime(int value)
	{
		FCreateTime = value;
	}
	
	public boolean getCentralHeader()
	{
		 boolean result = false;
		result = FCentralHeader;
		return result;
	}
	

}
