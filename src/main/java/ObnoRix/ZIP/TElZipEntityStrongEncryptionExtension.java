/*
 * Holds the fields of extension type 0x0017 (format, algorithm ID, key length, flags and an
 * optional list of per-recipient hashes with their hash algorithm) and moves them between these
 * fields and a byte buffer. loadFromBuffer checks the body length against the recipient count and
 * hash size before filling the recipient list, and saveToBuffer writes the same layout back at the
 * same offsets. getHashSize decides the length of every stored hash. The hash algorithm ID and
 * FHashSize must therefore be set before hashes go in through setRecipientHashes, and
 * loadFromBuffer and assign both keep that order.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

public class TElZipEntityStrongEncryptionExtension extends TElZipEntityExtension
{
	protected int FFormat;

	protected int FAlgorithmID;

	protected int FKeyLength;

	protected int FFlags;
	
	protected int FHashAlgorithmID;

	/**
	 * Hash length read from the body; getHashSize uses it only when the hash algorithm ID is not
	 * 0x8004.
	 */
	protected int FHashSize;

	/**
	 * One hash per recipient; setRecipientHashes keeps each entry at getHashSize() bytes.
	 */
	protected byte[][] FRecipientHashes;

	static
	{
		fpc_init_typed_consts_helper();
	}

	/**
	 * Fixed 12 bytes (format, algorithm, key length, flags, 32-bit count) plus, when there are
	 * recipients, 4 bytes for hash algorithm and size and one hash each; e.g. 2 SHA-1 recipients
	 * give 12 + 4 + 2*20 = 56.
	 */
	public int getBodySize()
	{
		int result = 0;
		result = 12;
		if ( getRecipientCount() > 0 )
			result = result + 4 + getHashSize() * getRecipientCount();
		return result;
	}

	final public int getHashSize()
	{
		int result = 0;
		// SHA-1 (0x8004) has a known digest size; any other algorithm keeps the size it was loaded
		// with
		if ( FHashAlgorithmID == 0x8004 )
			result = 20;
		else
			result = FHashSize;
		return result;
	}

	final public int getRecipientCount()
	{
		int result = 0;
		result = FRecipientHashes == null ? 0 : FRecipientHashes.length;
		return result;
	}

	/**
	 * Rebuilds the list at Value entries through the runtime's dynamic-array resize helper; Value
	 * must not be negative, since new byte[Value][] would throw.
	 */
	final public void setRecipientCount(int Value)
	{
		byte[][] oldHashes = FRecipientHashes;
		byte[][] newHashes = new byte[Value][];
		system.fpc_initialize_array_dynarr(newHashes, 0);
		FRecipientHashes = (byte[][]) system.fpc_setlength_dynarr_generic(oldHashes, newHashes, false, true);
	}

	/**
	 * Out-of-range indexes give SBUtils.emptyArray() instead of throwing; in range, the stored
	 * array itself is returned, so writes to it change this extension.
	 */
	final public byte[] getRecipientHashes(int Index)
	{
		byte[] result = new byte[0];
		if ( Index >= 0 && (FRecipientHashes == null ? 0 : FRecipientHashes.length) > Index )
			result = FRecipientHashes[Index];
		else
			result = SBUtils.emptyArray();
		return result;
	}

	/**
	 * Out-of-range indexes are ignored. The value is cloned, then sized to getHashSize(), so the
	 * hash algorithm ID and FHashSize must already hold their final values.
	 */
	final public void setRecipientHashes(int Index, byte[] Value)
	{
		if ( Index >= 0 && (FRecipientHashes == null ? 0 : FRecipientHashes.length) > Index )
		{			
			FRecipientHashes[Index] = SBUtils.cloneArray(Value);
			// trim or pad the stored hash to the digest size
			FRecipientHashes[Index] = (byte[]) system.fpc_setlength_dynarr_generic(FRecipientHashes[Index], new byte[getHashSize()], false, true);			
		}
	}

	final public void setAlgorithmID(int Value)
	{
		FAlgorithmID = Value;
	}

	final public void setHashAlgorithmID(int Value)
	{
		FHashAlgorithmID = Value;
	}

	/**
	 * Defaults: format 2, the only one loadFromBuffer accepts, hash algorithm 0x8004 and an empty
	 * recipient list.
	 */
	public TElZipEntityStrongEncryptionExtension()
	{
		super.FExtensionType = 0x0017;
		FHashAlgorithmID = 0x8004;
		FFormat = 2;
		FRecipientHashes = new byte[0][];
	}

	/**
	 * Each hash goes to SBUtils.releaseArray through a one-element holder so the helper can
	 * replace the reference, which is stored back before the list is emptied and the base Destroy
	 * runs.
	 */
	public void Destroy()
	{
		int i = 0;
		for ( i = 0; i <= (FRecipientHashes == null ? 0 : FRecipientHashes.length) - 1; i++ )
		{
			byte[][] recipientHashRef = new byte[1][];
			recipientHashRef[0] = FRecipientHashes[i];
			SBUtils.releaseArray(recipientHashRef);
			FRecipientHashes[i] = recipientHashRef[0];
		}
		FRecipientHashes = new byte[0][];
		super.Destroy();
	}

	/**
	 * Throws EElZipError unless Source is this same extension type; the base assign runs before
	 * that check.
	 */
	public void assign(TElZipEntityExtension Source)
	{
		int i = 0;
		super.assign(Source);
		if ( !(Source instanceof TElZipEntityStrongEncryptionExtension) )
			throw new EElZipError("Invalid type cast");
		FFormat = ((TElZipEntityStrongEncryptionExtension)Source).getFormat();
		FAlgorithmID = ((TElZipEntityStrongEncryptionExtension)Source).getAlgorithmID();
		FKeyLength = ((TElZipEntityStrongEncryptionExtension)Source).getKeyLength();
		FFlags = ((TElZipEntityStrongEncryptionExtension)Source).getFlags();
		FHashAlgorithmID = ((TElZipEntityStrongEncryptionExtension)Source).getHashAlgorithmID();
		// Copies the raw field, because getHashSize reports 20 for 0x8004 instead of this value.
		FHashSize = ((TElZipEntityStrongEncryptionExtension)Source).FHashSize;
		setRecipientCount(((TElZipEntityStrongEncryptionExtension)Source).getRecipientCount());
		for ( i = 0; i <= getRecipientCount() - 1; i++ )
			setRecipientHashes(i, ((TElZipEntityStrongEncryptionExtension)Source).getRecipientHashes(i));
	}

	/**
	 * Any layout or size mismatch throws EElZipError, though fields read before the failing check
	 * keep their new values.
	 */
	public void loadFromBuffer(byte[] Buffer, int Index, int Size)
	{
		byte[] HashBuf = new byte[0];
		int i = 0;
		long SizeNeeded = 0;
		int HSize = 0;
		int Count = 0;
		if ( Size >= 12 )
		{
			FFormat = SBZipUtils.bufferToUINT16(Buffer, Index);
			if ( FFormat == 2 )
			{
				FAlgorithmID = SBZipUtils.bufferToUINT16(Buffer, Index + 2);
				FKeyLength = SBZipUtils.bufferToUINT16(Buffer, Index + 4);
				FFlags = SBZipUtils.bufferToUINT16(Buffer, Index + 6);
				Count = SBZipUtils.bufferToUINT32(Buffer, Index + 8);
				// A negative count is rejected; a zero count is valid only when the body is
				// exactly the 12 fixed bytes.
				if ( Count <= 0 )
				{
					if ( Count < 0 || Size != 12 )
						throw new EElZipError("Extensions parsing error");
					setRecipientCount(0);
				}
				else
				{
					if ( Size < 16 )
						throw new EElZipError("Extensions parsing error");
					HSize = SBZipUtils.bufferToUINT16(Buffer, Index + 14);
					// Computed in long so a large HSize times Count cannot wrap; the body must
					// match exactly, e.g. 3 hashes of 20 bytes need 3*20 + 16 = 76.
					SizeNeeded = (long)HSize * (long)Count + 16;
					if ( HSize <= 0 || SizeNeeded != Size )
						throw new EElZipError("Extensions parsing error");
					// These must precede setRecipientHashes, which sizes each stored hash from this
					// identifier and size.
					FHashAlgorithmID = SBZipUtils.bufferToUINT16(Buffer, Index + 12);
					FHashSize = HSize;
					setRecipientCount(Count);
					for ( i = 0; i <= getRecipientCount() - 1; i++ )
					{
						HashBuf = new byte[HSize];
						// Hash i starts at 16 + i*HSize, e.g. the second 20-byte hash at Index +
						// 36.
						SBUtils.sbMove(Buffer, Index + 16 + i * HSize, HashBuf, 0, HSize);
						setRecipientHashes(i, HashBuf);
					}
				}
			}
			else
				throw new EElZipError("Extensions parsing error");
		}
		else
			throw new EElZipError("Extensions parsing error");
	}

	/**
	 * Size[0] is the room available at Index; when it is below getBodySize(), nothing is written,
	 * false is returned and Size[0] receives the needed size.
	 */
	public boolean saveToBuffer(byte[][] Buffer, int Index, int[] Size)
	{
		boolean result = false;
		int HSize = 0;
		int idx = 0;
		int SizeNeeded = 0;
		SizeNeeded = getBodySize();
		if ( Size[0] >= SizeNeeded )
		{			
			// Each write goes through a one-element holder so the helper can hand back a replaced
			// array, which is then copied into Buffer[0].
			byte[][] formatRef = new byte[1][];
			formatRef[0] = Buffer[0];
			SBZipUtils.uint16ToBuffer(formatRef, Index, FFormat);
			Buffer[0] = formatRef[0];			
			byte[][] algorithmRef = new byte[1][];
			algorithmRef[0] = Buffer[0];
			SBZipUtils.uint16ToBuffer(algorithmRef, Index + 2, FAlgorithmID);
			Buffer[0] = algorithmRef[0];			
			byte[][] keyLengthRef = new byte[1][];
			keyLengthRef[0] = Buffer[0];
			SBZipUtils.uint16ToBuffer(keyLengthRef, Index + 4, FKeyLength);
			Buffer[0] = keyLengthRef[0];
			byte[][] flagsRef = new byte[1][];
			flagsRef[0] = Buffer[0];			
			SBZipUtils.uint16ToBuffer(flagsRef, Index + 6, FFlags);
			Buffer[0] = flagsRef[0];		
			HSize = getHashSize();			
		
			byte[][] countRef = new byte[1][];			
			countRef[0] = Buffer[0];			
			SBZipUtils.uint32ToBuffer(countRef, Index + 8, getRecipientCount());
			Buffer[0] = countRef[0];	
			// Hash ID, hash size and hashes are written only with recipients, matching the 12-byte
			// body getBodySize reports for none.
			if ( getRecipientCount() > 0 )
			{
				byte[][] hashAlgorithmRef = new byte[1][];
				hashAlgorithmRef[0] = Buffer[0];
				SBZipUtils.uint16ToBuffer(hashAlgorithmRef, Index + 12, FHashAlgorithmID);
				Buffer[0] = hashAlgorithmRef[0];	
				byte[][] hashSizeRef = new byte[1][];
				hashSizeRef[0] = Buffer[0];
				SBZipUtils.uint16ToBuffer(hashSizeRef, Index + 14, HSize);
				Buffer[0] = hashSizeRef[0];
				
				// Copies HSize bytes of each recipient's hash to 16 + idx*HSize, the offsets
				// loadFromBuffer reads.
				for ( idx = 0; idx <= getRecipientCount() - 1; idx++ )
					SBUtils.sbMove(getRecipientHashes(idx), 0, Buffer[0], Index + 16 + idx * HSize, HSize);
			}
			result = true;
		}
			else
			{
				result = false;
				Size[0] = SizeNeeded;
			}
			return result;
		}

		public int getFormat()
		{ int result = 0;
		result = FFormat;
		return result; }

		public void setFormat(int value)
		{ FFormat = value;  }

		public int getAlgorithmID()
		{ int result = 0;
		result = FAlgorithmID;
		return result; }

		public int getKeyLength()
		{ int result = 0;
		result = FKeyLength;
		return result; }

		public void setKeyLength(int value)
		{ FKeyLength = value;  }

		public int getFlags()
		{ int result = 0;
		result = FFlags;
		return result; }

		public void setFlags(int value)
		{ FFlags = value;  }

		public int getHashAlgorithmID()
		{ int result = 0;
		result = FHashAlgorithmID;
		return result; }

		public static void fpc_init_typed_consts_helper()
		{
		}

	}
