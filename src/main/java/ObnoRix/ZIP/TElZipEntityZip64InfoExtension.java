/*
 * Reads and writes an extension body whose length and contents depend on the header that owns this
 * extension's owner. Each value is present only when that header marks the matching field as
 * unknown. The sizes and the local-header offset are marked with -1, and the disk number with
 * 0xFFFF. The four Available methods work out which values are present, and getBodySize adds up
 * their widths. loadFromBuffer and saveToBuffer walk the present values in one fixed order:
 * original size, compressed size, offset, then disk start. Presence is checked again on every
 * call, so the owner header must hold its final values before loading or saving, and getOwner()
 * must not return null.
 */
package ObnoRix.ZIP;

public class TElZipEntityZip64InfoExtension extends TElZipEntityExtension 
{
	
	@Override
	public int getBodySize() 
	{
		// Example: a central header with one size at -1 and the offset at -1 gives 8 + 8 = 16.
		// A disk start of 0xFFFF adds 4, for 20.
		int result = 0;
		result = 0;
		if (getOriginalSizeAvailable())
		{
			result += 8;
		}
		if (getCompressedSizeAvailable())
		{
			result += 8;
		}
		if (getRelativeHeaderOffsetAvailable())
		{
			result += 8;
		}
		if (getDiskStartAvailable())
		{
			result += 4;
		}
		return result;
	}
	
	/**
	 * These fields keep the last loaded or set values even when they are absent from the body.
	 * They are written out only when the matching Available method returns true.
	 */
	protected long FOriginalSize = 0;
	protected long FCompressedSize = 0;
	protected long FRelativeHeaderOffset = 0;
	protected int FDiskStart = 0;
	
	public final boolean getOriginalSizeAvailable() 
	{
		boolean result = false;
		// In a local header either size at -1 makes both sizes present; in a central header each
		// size stands on its own.
		if ((getOwner().getOwner() instanceof TElZipLocalFileHeader))
		{
			result = (((TElZipLocalFileHeader) (getOwner().getOwner())).getOriginalSize() == -1) || (((TElZipLocalFileHeader) (getOwner().getOwner())).getCompressedSize() == -1);
		} else if ((getOwner().getOwner() instanceof TElZipCentralFileHeader))
		{
			result = (((TElZipCentralFileHeader) (getOwner().getOwner())).getOriginalSize() == -1);
		} else
		{
			result = false;
		}
		return result;
	}
	
	public final boolean getCompressedSizeAvailable() 
	{
		boolean result = false;
		if ((getOwner().getOwner() instanceof TElZipLocalFileHeader))
		{
			// Mirrors getOriginalSizeAvailable, so in a local header both sizes are present or
			// absent together.
			result = (((TElZipLocalFileHeader) (getOwner().getOwner())).getCompressedSize() == -1) || (((TElZipLocalFileHeader) (getOwner().getOwner())).getOriginalSize() == -1);
		} else if ((getOwner().getOwner() instanceof TElZipCentralFileHeader))
		{
			result = (((TElZipCentralFileHeader) (getOwner().getOwner())).getCompressedSize() == -1);
		} else
		{
			result = false;
		}
		return result;
	}
	
	/**
	 * Only central headers carry this offset. For a local header or any other owner it is never
	 * present.
	 */
	public final boolean getRelativeHeaderOffsetAvailable() 
	{
		boolean result = false;
		if ((getOwner().getOwner() instanceof TElZipCentralFileHeader))
		{
			result = (((TElZipCentralFileHeader) (getOwner().getOwner())).getLocalHeaderOffset() == -1);
		} else
		{
			result = false;
		}
		return result;
	}
	
	public final boolean getDiskStartAvailable() 
	{
		boolean result = false;
		if ((getOwner().getOwner() instanceof TElZipCentralFileHeader))
		{
			result = (((TElZipCentralFileHeader) (getOwner().getOwner())).getDiskNumberStart() == 0xFFFF);
		} else
		{
			result = false;
		}
		return result;
	}
	
	public TElZipEntityZip64InfoExtension() 
	{
		super();
		FExtensionType = 0x0001;
	}
	
	@Override
	public void assign(TElZipEntityExtension Source) 
	{
		super.assign(Source);
		// Only the stored values are copied. Whether each one is present still comes from this
		// instance's own owner header, not from the source's.
		if (!(Source instanceof TElZipEntityZip64InfoExtension)) throw new EElZipError("Invalid type cast");
		FOriginalSize = ((TElZipEntityZip64InfoExtension) (Source)).getOriginalSize();
		FCompressedSize = ((TElZipEntityZip64InfoExtension) (Source)).getCompressedSize();
		FRelativeHeaderOffset = ((TElZipEntityZip64InfoExtension) (Source)).getRelativeHeaderOffset();
		FDiskStart = ((TElZipEntityZip64InfoExtension) (Source)).getDiskStart();
	}
	
	@Override
	public void loadFromBuffer(byte[] Buffer, int Index, int Size) 
	{
		// The expected size comes from the owner header, so that header's sizes, offset and disk
		// number must be set before this call. A shorter body is rejected; what follows the
		// expected values is passed over.
		if (getBodySize() > Size)
		{
			throw new EElZipError("Extensions parsing error");
		}
		if (getOriginalSizeAvailable())
		{
			FOriginalSize = SBZipUtils.bufferToUINT64(Buffer, Index);
			Index += 8;
		}
		
		if (getCompressedSizeAvailable())
		{
			FCompressedSize = SBZipUtils.bufferToUINT64(Buffer, Index);
			Index += 8;
		}
		
		if (getRelativeHeaderOffsetAvailable())
		{
			FRelativeHeaderOffset = SBZipUtils.bufferToUINT64(Buffer, Index);
			Index += 8;
		}
		
		if (getDiskStartAvailable())
		{
			// The disk start is the last value, so Index is not moved on after reading its four
			// bytes.
			FDiskStart = SBZipUtils.bufferToUINT32(Buffer, Index);
		}
	}
	
	@Override
	public boolean saveToBuffer(byte[][] Buffer, int Index, int[] Size) 
	{
		boolean result = false;
		int SizeNeeded = 0;
		SizeNeeded = getBodySize();
		// Size[0] uses the same in/out rule as the other extensions. For example, Size[0] = 8 with
		// SizeNeeded = 16 writes nothing, returns false and sets Size[0] to 16.
		if (Size[0] >= SizeNeeded)
		{
			if (getOriginalSizeAvailable())
			{
				// Each present value moves Index forward so the next one lands right after it.
				// This order must stay the same as in loadFromBuffer, or read and written bodies
				// will not match.
				SBZipUtils.uint64ToBuffer(Buffer, Index, FOriginalSize);
				Index += 8;
			}
			
			if (getCompressedSizeAvailable())
			{
				SBZipUtils.uint64ToBuffer(Buffer, Index, FCompressedSize);
				Index += 8;
			}
			
			if (getRelativeHeaderOffsetAvailable())
			{
				SBZipUtils.uint64ToBuffer(Buffer, Index, FRelativeHeaderOffset);
				Index += 8;
			}
			
			if (getDiskStartAvailable())
			{
				SBZipUtils.uint32ToBuffer(Buffer, Index, FDiskStart);
			}
			
			result = true;
			// On success Size[0] reports the bytes written, which equals the body size. It can be
			// 0 when no field in the owner header is marked.
			Size[0] = SizeNeeded;
		} else
		{
			result = false;
			Size[0] = SizeNeeded;
		}
		return result;
	}
	
	public long getOriginalSize() 
	{
		long result = 0;
		result = FOriginalSize;
		return result;
	}
	
	public void setOriginalSize(long value) 
	{
		FOriginalSize = value;
	}
	
	public long getCompressedSize() 
	{
		long result = 0;
		result = FCompressedSize;
		return result;
	}
	
	public void setCompressedSize(long value) 
	{
		FCompressedSize = value;
	}
	
	public long getRelativeHeaderOffset() 
	{
		long result = 0;
		result = FRelativeHeaderOffset;
		return result;
	}
	
	public void setRelativeHeaderOffset(long value) 
	{
		FRelativeHeaderOffset = value;
	}
	
	public int getDiskStart() 
	{
		int result = 0;
		result = FDiskStart;
		return result;
	}
	
	public void setDiskStart(int value) 
	{
		FDiskStart = value;
	}
	
}
