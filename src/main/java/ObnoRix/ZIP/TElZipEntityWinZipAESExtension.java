/*
 * Reads, checks and writes an extension body with a fixed seven-byte layout: a 16-bit version, a
 * 16-bit vendor value, one key-strength byte and a 16-bit compression method. loadFromBuffer fills
 * the four fields from a byte array and rejects out-of-range values. saveToBuffer writes the same
 * fields back, or reports the size it needs. assign copies all four fields from another instance
 * of this class and rejects any other type.
 */
package ObnoRix.ZIP;

public class TElZipEntityWinZipAESExtension extends TElZipEntityExtension 
{
	
	@Override
	public int getBodySize() 
	{
		int result = 0;
		result = 7;
		return result;
	}
	
	protected int FVersion;
	protected int FVendor;
	protected byte FKeyStrength;
	protected int FActualCompressionMethod;
	
	public TElZipEntityWinZipAESExtension() 
	{
		super();
		// WinZip AES extra field header ID and vendor ID ("AE")
		FExtensionType = 0x9901;
		FVersion = 2;
		FVendor = 0x4541;
		FKeyStrength = 1;
		FActualCompressionMethod = 0;
	}
	
	@Override
	public void assign(TElZipEntityExtension Source) 
	{
		super.assign(Source);
		if (!(Source instanceof TElZipEntityWinZipAESExtension)) throw new EElZipError("Invalid type cast");
		FVersion = ((TElZipEntityWinZipAESExtension) (Source)).FVersion;
		FVendor = ((TElZipEntityWinZipAESExtension) (Source)).FVendor;
		FKeyStrength = (byte) (((TElZipEntityWinZipAESExtension) (Source)).FKeyStrength & 0xFF);
		FActualCompressionMethod = ((TElZipEntityWinZipAESExtension) (Source)).FActualCompressionMethod;
	}
	
	@Override
	public void loadFromBuffer(byte[] Buffer, int Index, int Size) 
	{
		// Bodies shorter than the seven bytes read below are rejected. A longer body is accepted,
		// and the bytes past seven are ignored.
		if (Size < 7)
		{
			throw new EElZipError("Extensions parsing error");
		}
		
		FVersion = SBZipUtils.bufferToUINT16(Buffer, Index);
		if ((FVersion != 1) && (FVersion != 2))
		{
			throw new EElZipError("Extensions parsing error");
		}
		
		FVendor = SBZipUtils.bufferToUINT16(Buffer, Index + 2);
		if (FVendor != 0x4541)
		{
			throw new EElZipError("Extensions parsing error");
		}
		
		FKeyStrength = (byte) (Buffer[Index + 4] & 0xFF);
		// The byte is compared as unsigned, so 0 to 3 pass. Anything above fails, including bytes
		// with the top bit set, which would otherwise look negative.
		if ((FKeyStrength & 0xFF) > 3)
		{
			throw new EElZipError("Extensions parsing error");
		}
		
		// The method starts at offset 5, right after the single key-strength byte at offset 4.
		FActualCompressionMethod = SBZipUtils.bufferToUINT16(Buffer, Index + 5);
	}
	
	@Override
	public boolean saveToBuffer(byte[][] Buffer, int Index, int[] Size) 
	{
		boolean result = false;
		// Size[0] is both input and output. It comes in as the room available at Index. On success
		// it becomes 7; on failure it is set to the needed 7, so the caller can make room and call
		// again.
		if (getBodySize() <= Size[0])
		{
			SBZipUtils.uint16ToBuffer(Buffer, Index, FVersion);
			SBZipUtils.uint16ToBuffer(Buffer, Index + 2, FVendor);
			Buffer[0][Index + 4] = (byte) (FKeyStrength & 0xFF);
			SBZipUtils.uint16ToBuffer(Buffer, Index + 5, FActualCompressionMethod);
			Size[0] = 7;
			result = true;
		} else
		{
			result = false;
			Size[0] = getBodySize();
		}
		return result;
	}
	
	public int getVersion() 
	{
		int result = 0;
		result = FVersion;
		return result;
	}
	
	public void setVersion(int value) 
	{
		FVersion = value;
	}
	
	public int getVendor() 
	{
		int result = 0;
		result = FVendor;
		return result;
	}
	
	public void setVendor(int value) 
	{
		FVendor = value;
	}
	
	public byte getKeyStrength() 
	{
		short result = 0;
		result = (short) (FKeyStrength & 0xFF);
		return (byte) result;
	}
	
	public void setKeyStrength(byte value) 
	{
		FKeyStrength = (byte) (value & 0xFF);
	}
	
	public int getActualCompressionMethod() 
	{
		int result = 0;
		result = FActualCompressionMethod;
		return result;
	}
	
	public void setActualCompressionMethod(int value) 
	{
		FActualCompressionMethod = value;
	}
	
}
