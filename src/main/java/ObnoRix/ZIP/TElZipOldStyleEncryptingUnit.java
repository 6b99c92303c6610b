package ObnoRix.ZIP;

import ObnoRix.Base.SBCRC;

import java.nio.charset.StandardCharsets;

/**
 * Traditional PKWARE encryption: three keys driven by the password and the plain bytes, and a
 * 12-byte header (11 random bytes and the high byte of the entry's CRC) before the data.
 */
public class TElZipOldStyleEncryptingUnit extends TElZipEncryptingUnit
{
    protected int FKey0, FKey1, FKey2;

    protected byte[] FOneByte = new byte[1];

    protected byte[] FOutput = new byte[0];

    @Override
    public void initializeProcessing()
    {
        byte[] Password;
        byte[] Header;

        super.initializeProcessing();
        Password = obtainPassword().getBytes(StandardCharsets.UTF_8);
        FKey0 = 0x12345678;
        FKey1 = 0x23456789;
        FKey2 = 0x34567890;
        for (int i = 0; i < Password.length; i++)
            updateKeys(Password[i]);

        Header = randomBytes(12);
        // the writer sets the entry's CRC before initializeProcessing: the reader checks this byte
        Header[11] = (byte) (FProcessingEntry.getCRC32() >>> 24);
        encrypt(Header, 0, Header, 12);
        FHeader = Header;
    }

    @Override
    protected void encryptBlock(byte[] Buffer, int Index, int Size)
    {
        if (FOutput.length < Size)
            FOutput = new byte[Size];
        encrypt(Buffer, Index, FOutput, Size);
        doOutputData(FOutput, 0, Size);
    }

    protected void encrypt(byte[] Source, int Index, byte[] Dest, int Size)
    {
        int T;
        byte Plain;
        for (int i = 0; i < Size; i++)
        {
            Plain = Source[Index + i];
            T = (FKey2 | 2) & 0xFFFF;
            Dest[i] = (byte) (Plain ^ ((T * (T ^ 1)) >>> 8));
            updateKeys(Plain);
        }
    }

    protected void updateKeys(byte B)
    {
        FKey0 = crc32Byte(FKey0, B);
        FKey1 = (FKey1 + (FKey0 & 0xFF)) * 134775813 + 1;
        FKey2 = crc32Byte(FKey2, (byte) (FKey1 >>> 24));
    }

    protected int crc32Byte(int Crc, byte B)
    {
        FOneByte[0] = B;
        return SBCRC.crc32(FOneByte, 0, 1, Crc);
    }
}
