package ObnoRix.ZIP;

import ObnoRix.Base.SBCRC;
import ObnoRix.Base.TElHashFunction;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based strong encryption of an entry or, with no entry, of the central directory: a
 * decryption header (IV, random data encrypted under the password's key, password validation
 * data), then the data under a key derived from the IV and the random data.
 */
public class TElZipStrongEncryptionEncryptingUnit extends TElZipEncryptingUnit
{
    protected int FEncryptionAlgorithm = 0x6610;

    protected int FEncryptionKeySize = 256;

    protected boolean FUseTripleDES;

    protected Cipher FCipher;

    public void setEncryptionAlgorithm(int Value)
    {
        FEncryptionAlgorithm = Value;
    }

    public void setEncryptionKeySize(int Value)
    {
        FEncryptionKeySize = Value;
    }

    public void setUseTripleDES(boolean Value)
    {
        FUseTripleDES = Value;
    }

    @Override
    public void initializeProcessing()
    {
        byte[] IV, RD, ErdData, VData, Header, Encrypted;
        byte[][] Holder;
        int ErdAlgorithm, ErdKeySize, Pos;

        super.initializeProcessing();
        cipherName(FEncryptionAlgorithm); // an unknown algorithm fails before the password is asked
        IV = randomBytes(blockSize(FEncryptionAlgorithm));
        RD = randomBytes(16);
        // flag 0x4000: the random data is encrypted with 3DES-168 instead of the data's algorithm
        ErdAlgorithm = FUseTripleDES ? 0x6603 : FEncryptionAlgorithm;
        ErdKeySize = FUseTripleDES ? 192 : FEncryptionKeySize;
        try
        {
            ErdData = createCipher(ErdAlgorithm, deriveKey(sha1(obtainPassword().getBytes(StandardCharsets.UTF_8), null), ErdAlgorithm, ErdKeySize), IV).doFinal(RD);
            FCipher = createCipher(FEncryptionAlgorithm, deriveKey(sha1(IV, RD), FEncryptionAlgorithm, FEncryptionKeySize), IV);
        }
        catch (GeneralSecurityException E)
        {
            throw new EElZipError("Strong encryption initialization failed: " + E.getMessage());
        }

        // password validation data: 12 random bytes and their CRC-32 (VSize 16, whole cipher blocks,
        // as 7-Zip requires); they start the encrypted stream
        VData = java.util.Arrays.copyOf(randomBytes(12), 16);
        Holder = new byte[][] { VData };
        SBZipUtils.uint32ToBuffer(Holder, 12, SBCRC.crc32(VData, 0, 12, 0xFFFFFFFF) ^ 0xFFFFFFFF);

        Header = new byte[2 + IV.length + 4 + 10 + ErdData.length + 4 + 2];
        Holder[0] = Header;
        SBZipUtils.uint16ToBuffer(Holder, 0, IV.length);
        System.arraycopy(IV, 0, Header, 2, IV.length);
        Pos = 2 + IV.length;
        SBZipUtils.uint32ToBuffer(Holder, Pos, Header.length - Pos - 4 + VData.length); // the rest through VCRC32
        SBZipUtils.uint16ToBuffer(Holder, Pos + 4, 3); // format
        SBZipUtils.uint16ToBuffer(Holder, Pos + 6, FEncryptionAlgorithm);
        SBZipUtils.uint16ToBuffer(Holder, Pos + 8, FEncryptionKeySize);
        SBZipUtils.uint16ToBuffer(Holder, Pos + 10, FUseTripleDES ? 0x4001 : 0x0001); // password
        SBZipUtils.uint16ToBuffer(Holder, Pos + 12, ErdData.length);
        System.arraycopy(ErdData, 0, Header, Pos + 14, ErdData.length);
        Pos += 14 + ErdData.length;
        SBZipUtils.uint32ToBuffer(Holder, Pos, 0); // reserved
        SBZipUtils.uint16ToBuffer(Holder, Pos + 4, VData.length);
        Encrypted = FCipher.update(VData);
        FHeader = java.util.Arrays.copyOf(Header, Header.length + Encrypted.length);
        System.arraycopy(Encrypted, 0, FHeader, Header.length, Encrypted.length);
    }

    @Override
    protected void encryptBlock(byte[] Buffer, int Index, int Size)
    {
        outputCipherData(FCipher.update(Buffer, Index, Size));
    }

    @Override
    public void finalizeProcessing()
    {
        flushHeader();
        try
        {
            outputCipherData(FCipher.doFinal());
        }
        catch (GeneralSecurityException E)
        {
            throw new EElZipError("Strong encryption failed: " + E.getMessage());
        }
        super.finalizeProcessing();
    }

    protected void outputCipherData(byte[] Data)
    {
        if (Data != null)
            doOutputData(Data, 0, Data.length);
    }

    protected static String cipherName(int Algorithm)
    {
        switch (Algorithm)
        {
            case 0x660E:
            case 0x660F:
            case 0x6610:
                return "AES";
            case 0x6603:
            case 0x6609:
                return "DESede";
            case 0x6601:
                return "DES";
            case 0x6602:
            case 0x6702:
                return "RC2";
            case 0x6720:
                return "Blowfish";
            case 0x6801:
                return "ARCFOUR";
            default:
                throw new EElZipError("Unsupported encryption algorithm");
        }
    }

    protected static int blockSize(int Algorithm)
    {
        return cipherName(Algorithm).equals("AES") ? 16 : 8;
    }

    /**
     * CBC with PKCS#7 padding and the IV's first block (3DES random data under an AES IV takes 8
     * bytes); RC4 is a stream cipher and uses the IV only in the key derivation.
     */
    protected static Cipher createCipher(int Algorithm, byte[] Key, byte[] IV) throws GeneralSecurityException
    {
        String Name = cipherName(Algorithm);
        Cipher Result;
        if (Name.equals("ARCFOUR"))
        {
            Result = Cipher.getInstance(Name);
            Result.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Key, Name));
            return Result;
        }
        if (Name.equals("DESede") && Key.length == 16) // two-key 3DES: K1 K2 K1
        {
            Key = java.util.Arrays.copyOf(Key, 24);
            System.arraycopy(Key, 0, Key, 16, 8);
        }
        Result = Cipher.getInstance(Name + "/CBC/PKCS5Padding");
        if (Name.equals("RC2"))
            Result.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Key, Name), new RC2ParameterSpec(Key.length * 8, IV, 0));
        else
            Result.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Key, Name), new IvParameterSpec(IV, 0, blockSize(Algorithm)));
        return Result;
    }

    /**
     * 3DES and AES: SHA1(0x36 pad xor H) followed by SHA1(0x5C pad xor H); other algorithms use H
     * itself. The key is the first KeySize bits.
     */
    protected static byte[] deriveKey(byte[] H, int Algorithm, int KeySize)
    {
        byte[] Result = H;
        String Name = cipherName(Algorithm);
        if (Name.equals("AES") || Name.equals("DESede"))
        {
            byte[] Pad1 = new byte[64], Pad2 = new byte[64];
            java.util.Arrays.fill(Pad1, (byte) 0x36);
            java.util.Arrays.fill(Pad2, (byte) 0x5C);
            for (int i = 0; i < H.length; i++)
            {
                Pad1[i] ^= H[i];
                Pad2[i] ^= H[i];
            }
            Result = java.util.Arrays.copyOf(sha1(Pad1, null), 40);
            System.arraycopy(sha1(Pad2, null), 0, Result, 20, 20);
        }
        if (KeySize <= 0 || KeySize % 8 != 0 || KeySize / 8 > Result.length)
            throw new EElZipError("Invalid encryption key size");
        return java.util.Arrays.copyOf(Result, KeySize / 8);
    }

    protected static byte[] sha1(byte[] A, byte[] B)
    {
        byte[] Result;
        TElHashFunction Hash = new TElHashFunction(TElHashFunction.ALGORITHM_SHA1, null, null, null);
        Hash.update(A, 0, A.length);
        if (B != null)
            Hash.update(B, 0, B.length);
        Result = Hash.finish();
        Hash.Free();
        return Result;
    }
}
