/*
 * Holds the raw bytes of an extension whose type has no dedicated subclass, so extra fields of
 * unknown types can be loaded and written back with the same length and content. loadFromBuffer
 * fills the byte array, getBodySize reports its length, and saveToBuffer writes it back when the
 * caller's capacity allows.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

public class TElZipEntityCustomExtension extends TElZipEntityExtension
 {
 protected byte[] FExtensionData;
	
public int getBodySize()
{
	 int result = 0;
	// A null array, which setExtensionData can set, counts as an empty body of 0 bytes.
	result = FExtensionData!=null?FExtensionData.length:0;
	return result;
}

public void setExtensionType(int Value)
{
	super.FExtensionType = Value;
}

public TElZipEntityCustomExtension()
 {
	super();
	super.FExtensionType = 0;
	FExtensionData = new byte[0];
}

public void Destroy()
 {
	// The array is wrapped in a one-element array so releaseArray can replace the reference, and
	// the result is then stored back.
	byte[][] dataRef = new byte[][] { FExtensionData };
	SBUtils.releaseArray(dataRef);
	FExtensionData = dataRef[0];
	super.Destroy();
}

public void assign(TElZipEntityExtension source)
 {
	super.assign(source);
	if (!(source instanceof TElZipEntityCustomExtension))
		throw new EElZipError("Invalid type cast");
	super.FExtensionType = ((TElZipEntityCustomExtension)(source)).getExtensionType();
	FExtensionData = SBUtils.cloneArray(((TElZipEntityCustomExtension)(source)).getExtensionData());
}

public void loadFromBuffer(byte[] Buffer, int index, int size)
 {
	FExtensionData = new byte[size];
	SBUtils.sbMove(Buffer, index, FExtensionData, 0, size);
}

public boolean saveToBuffer(byte[][] Buffer, int index, int[] size)
 {
	 boolean result = false;
	int Sz = 0;
	Sz = FExtensionData!=null?FExtensionData.length:0;
	if (size[0]>=Sz)
	{
		size[0] = Sz;
		result = true;
		SBUtils.sbMove(FExtensionData, 0, Buffer[0], index, Sz);
	}
	else
	{
		result = false;
		size[0] = Sz;
	}
	return result;
}

	public byte[] getExtensionData()
	{
		 byte[] result = new byte[0];
		result = FExtensionData;
		return result;
	}
	
	public void setExtensionData(byte[] value)
	{
		FExtensionData = value;
	}
	

}
