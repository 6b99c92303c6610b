package ObnoRix.ZIP;

import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBSeekOrigin;

/**
 * Record signatures, little-endian buffer readers and writers, and stream helpers of the ZIP
 * format. The writers take a one-element holder and write into its array.
 */
public class SBZipUtils
{
    public static final int ZIP_SIGNATURE_LOCAL_FILE_HEADER = 0x04034b50;
    public static final int ZIP_SIGNATURE_CENTRAL_FILE_HEADER = 0x02014b50;
    public static final int ZIP_SIGNATURE_END_OF_CENTRAL_DIR = 0x06054b50;
    public static final int ZIP64_SIGNATURE_END_OF_CENTRAL_DIR = 0x06064b50;
    public static final int ZIP64_SIGNATURE_END_OF_CENTRAL_DIR_LOCATOR = 0x07064b50;
    public static final int ZIP_SIGNATURE_ARCHIVE_EXTRA_DATA = 0x08064b50;
    public static final int ZIP_SIGNATURE_DIGITAL_SIGNATURE = 0x05054b50;
    /**
     * General purpose flag bit 13: the local header's values are masked.
     */
    public static final int ZIP_GENERAL_FLAG_MASK_LOCAL_HEADER = 0x2000;

    public static int bufferToUINT16(byte[] Buffer, int Index)
    {
        return (Buffer[Index] & 0xFF) | ((Buffer[Index + 1] & 0xFF) << 8);
    }

    public static int bufferToUINT32(byte[] Buffer, int Index)
    {
        return bufferToUINT16(Buffer, Index) | (bufferToUINT16(Buffer, Index + 2) << 16);
    }

    public static long bufferToUINT64(byte[] Buffer, int Index)
    {
        return (bufferToUINT32(Buffer, Index) & 0xFFFFFFFFL) | ((long) bufferToUINT32(Buffer, Index + 4) << 32);
    }

    public static void uint16ToBuffer(byte[][] Buffer, int Index, int Value)
    {
        Buffer[0][Index] = (byte) Value;
        Buffer[0][Index + 1] = (byte) (Value >>> 8);
    }

    public static void uint32ToBuffer(byte[][] Buffer, int Index, int Value)
    {
        uint16ToBuffer(Buffer, Index, Value);
        uint16ToBuffer(Buffer, Index + 2, Value >>> 16);
    }

    public static void uint64ToBuffer(byte[][] Buffer, int Index, long Value)
    {
        uint32ToBuffer(Buffer, Index, (int) Value);
        uint32ToBuffer(Buffer, Index + 4, (int) (Value >>> 32));
    }

    /**
     * Copies Size bytes from SourceOffset in Source to DestOffset in Dest, in 64K blocks from the
     * start, so one stream may be both when the destination lies before the source.
     */
    public static void copyStreamPart(TElStream Source, long SourceOffset, TElStream Dest, long DestOffset, long Size)
    {
        byte[] Buffer = new byte[65536];
        long Done = 0;
        int Read;
        while (Done < Size)
        {
            Source.seek(SourceOffset + Done, TSBSeekOrigin.soFromBeginning);
            Read = Source.read(Buffer, 0, (int) Math.min(Buffer.length, Size - Done));
            if (Read <= 0)
                throw new EElZipError("Unexpected end of data");
            Dest.seek(DestOffset + Done, TSBSeekOrigin.soFromBeginning);
            Dest.write(Buffer, 0, Read);
            Done += Read;
        }
    }

    public static byte[] reverseBuffer(byte[] Buffer)
    {
        int Len = Buffer != null ? Buffer.length : 0;
        byte[] Result = new byte[Len];
        for (int i = 0; i < Len; i++)
            Result[i] = Buffer[Len - 1 - i];
        return Result;
    }

    /**
     * Maps a ZIP hash algorithm id to a TElHashFunction algorithm; 0x7FFF when there is none.
     */
    public static int zipHashAlgorithmToSBB(int ZipAlgorithm)
    {
        int Result;
        switch (ZipAlgorithm)
        {
            case 0x8003: Result = TElHashFunction.ALGORITHM_MD5; break;
            case 0x8004: Result = TElHashFunction.ALGORITHM_SHA1; break;
            case 0x800C: Result = TElHashFunction.ALGORITHM_SHA256; break;
            case 0x800D: Result = TElHashFunction.ALGORITHM_SHA384; break;
            case 0x800E: Result = TElHashFunction.ALGORITHM_SHA512; break;
            default: Result = 0x7FFF;
        }
        return Result;
    }
}
