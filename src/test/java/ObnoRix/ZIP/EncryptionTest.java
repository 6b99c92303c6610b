/*
 * Writes archives with TElZipWriter under traditional, WinZip AES and strong encryption, and
 * checks them in two ways: by reading them back with zip4j, or by parsing the bytes with the
 * helpers here. strongDecrypt rebuilds the keys independently from the password and the decryption
 * header. centralDirectory and names find the central directory through the Zip64 end locator and
 * walk its headers. writer sets the password and encryption, write adds DATA under each name and
 * compresses to memory, and zip4j copies the bytes to a temporary file for ZipFile.
 */
package ObnoRix.ZIP;

import static org.junit.Assert.*;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TSBSeekOrigin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.AesVersion;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import org.junit.Test;

/** Encrypted entries and a compressed or encrypted central directory, checked by zip4j or from the specification. */
public class EncryptionTest
{
    static final byte[] DATA = new byte[70000];
    static
    {
        // Byte i is character i % 10 of the line; for example i = 13 takes index 3, 'e'.
        for (int i = 0; i < DATA.length; i++)
            DATA[i] = (byte) ("line of text " + (i / 20) + "\n").charAt(i % 10);
    }

    /**
     * Little-endian readers. u32 returns an int, so values of 2^31 and above come out negative.
     */
    static int u16(byte[] b, int i) { return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8; }
    static int u32(byte[] b, int i) { return u16(b, i) | u16(b, i + 2) << 16; }

    static byte[] sha1(byte[]... parts) throws Exception
    {
        MessageDigest d = MessageDigest.getInstance("SHA-1");
        for (byte[] p : parts)
            d.update(p);
        return d.digest();
    }

    /**
     * Same derivation as the writer's deriveKey, with h zero-padded to 64 bytes. The 40-byte
     * result is cut to bits/8, e.g. 32 bytes for 256 bits.
     */
    static byte[] deriveKey(byte[] h, int bits) throws Exception
    {
        byte[] a = new byte[64], b = new byte[64];
        for (int i = 0; i < 64; i++)
        {
            a[i] = (byte) (0x36 ^ (i < h.length ? h[i] : 0));
            b[i] = (byte) (0x5C ^ (i < h.length ? h[i] : 0));
        }
        byte[] k = Arrays.copyOf(sha1(a), 40);
        System.arraycopy(sha1(b), 0, k, 20, 20);
        return Arrays.copyOf(k, bits / 8);
    }

    static Cipher cbc(String name, byte[] key, byte[] iv) throws Exception
    {
        Cipher c = Cipher.getInstance(name + "/CBC/PKCS5Padding");
        // The IV is cut to one block: 16 bytes for AES, 8 for DESede.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, name), new IvParameterSpec(iv, 0, name.equals("AES") ? 16 : 8));
        return c;
    }

    /** Strong encryption (AES or 3DES): parses the decryption header at off, returns the plain data up to end. */
    static byte[] strongDecrypt(byte[] d, int off, int end, String password) throws Exception
    {
        int ivSize = u16(d, off);
        byte[] iv = Arrays.copyOfRange(d, off + 2, off + 2 + ivSize);
        // The size field counts from just after itself through the end of the validation data.
        int p = off + 2 + ivSize, size = u32(d, p);
        assertEquals(3, u16(d, p + 4));
        int alg = u16(d, p + 6), bits = u16(d, p + 8), flags = u16(d, p + 10), erdSize = u16(d, p + 12);
        byte[] erd = Arrays.copyOfRange(d, p + 14, p + 14 + erdSize);
        int q = p + 14 + erdSize;
        assertEquals(0, u32(d, q));
        int vSize = u16(d, q + 4);
        q += 6;
        // q - p - 4 covers the fixed fields after the size field up to VSize, and vSize adds the
        // validation bytes.
        assertEquals(size, q - p - 4 + vSize);
        String name = alg == 0x6603 ? "DESede" : "AES";
        boolean erd3des = (flags & 0x4000) != 0;
        byte[] pw = password.getBytes(StandardCharsets.UTF_8);
        // The random data is decrypted under a key from the password hash, with 3DES-192 when flag
        // 0x4000 is set.
        byte[] rd = cbc(erd3des ? "DESede" : name, deriveKey(sha1(pw), erd3des ? 192 : bits), iv).doFinal(erd);
        // The rest of the data is decrypted in one pass: validation data first, then the entry or
        // directory bytes.
        byte[] plain = cbc(name, deriveKey(sha1(iv, rd), bits), iv).doFinal(d, q, end - q);
        CRC32 crc = new CRC32();
        // With vSize 16, the CRC of bytes 0-11 must equal the 32-bit value at offset 12.
        crc.update(plain, 0, vSize - 4);
        assertEquals((int) crc.getValue(), u32(plain, vSize - 4));
        // Only the bytes after the validation data are returned.
        return Arrays.copyOfRange(plain, vSize, plain.length);
    }

    static byte[] bytes(TElMemoryStream s)
    {
        byte[] b = new byte[(int) s.getLength()];
        s.seek(0, TSBSeekOrigin.soFromBeginning);
        s.read(b, 0, b.length);
        return b;
    }

    static TElZipWriter writer(String Password)
    {
        TElZipWriter Result = new TElZipWriter(null);
        ZipTestSupport.createArchive(Result);
        Result.setPassword(Password);
        Result.setEncrypt(true);
        return Result;
    }

    static byte[] write(TElZipWriter Writer, String... Names)
    {
        for (String Name : Names)
            Writer.add(DATA, 0, DATA.length, Name);
        TElMemoryStream Out = new TElMemoryStream();
        ZipTestSupport.compress(Writer, Out);
        return bytes(Out);
    }

    static ZipFile zip4j(byte[] Zip, String Password) throws Exception
    {
        // ZipFile takes a file, so the archive is written to a temporary file that is deleted at
        // exit.
        File F = File.createTempFile("enc", ".zip");
        F.deleteOnExit();
        Files.write(F.toPath(), Zip);
        return new ZipFile(F, Password.toCharArray());
    }

    static byte[] read(byte[] Zip, String Name, String Password) throws Exception
    {
        try (ZipFile Z = zip4j(Zip, Password); InputStream In = Z.getInputStream(Z.getFileHeader(Name)))
        {
            return In.readAllBytes();
        }
    }

    /**
     * Any exception other than IOException fails the assertion. fail() throws AssertionError,
     * which is not an Exception, so a read that succeeds is still reported.
     */
    static void assertWrongPasswordFails(byte[] Zip, String Name)
    {
        try
        {
            read(Zip, Name, "wrong");
            fail("read with a wrong password");
        }
        catch (Exception E)
        {
            assertTrue(E.toString(), E instanceof IOException);
        }
    }

    static byte[] inflate(byte[] Data) throws Exception
    {
        // Inflater(true) reads raw deflate with no zlib header, the form used for ZIP entries and
        // for the compressed directory.
        try (InputStream In = new InflaterInputStream(new ByteArrayInputStream(Data), new Inflater(true)))
        {
            return In.readAllBytes();
        }
    }

    @Test
    public void traditionalEncryptionReadByZip4j() throws Exception
    {
        byte[] Zip = write(writer("secret"), "a.txt", "b.txt");
        assertEquals(EncryptionMethod.ZIP_STANDARD, zip4j(Zip, "secret").getFileHeader("b.txt").getEncryptionMethod());
        assertArrayEquals(DATA, read(Zip, "a.txt", "secret"));
        assertArrayEquals(DATA, read(Zip, "b.txt", "secret"));
        assertWrongPasswordFails(Zip, "a.txt");
    }

    @Test
    public void winZipAesReadByZip4jWithCrcZero() throws Exception
    {
        AesKeyStrength[] Strengths = { AesKeyStrength.KEY_STRENGTH_128, AesKeyStrength.KEY_STRENGTH_192, AesKeyStrength.KEY_STRENGTH_256 };
        for (int i = 0; i < 3; i++)
        {
            TElZipWriter W = writer("secret");
            W.setWinZipEncryption(true);
            // Key sizes 128, 192 and 256 for i = 0, 1 and 2, checked against Strengths.
            W.setWinZipAesKeySize(128 + 64 * i);
            byte[] Zip = write(W, "a.txt");
            FileHeader H = zip4j(Zip, "secret").getFileHeader("a.txt");
            // These entries store a CRC of 0, and zip4j must still accept them.
            assertEquals(0, H.getCrc());
            assertEquals(Strengths[i], H.getAesExtraDataRecord().getAesKeyStrength());
            assertEquals(AesVersion.TWO, H.getAesExtraDataRecord().getAesVersion());
            assertArrayEquals(DATA, read(Zip, "a.txt", "secret"));
            assertWrongPasswordFails(Zip, "a.txt");
        }

        // without Encrypt the entry is plain and keeps its CRC
        TElZipWriter P = writer("secret");
        P.setEncrypt(false);
        P.setWinZipEncryption(true);
        // The plain archive is opened with an empty password because nothing is encrypted.
        FileHeader H = zip4j(write(P, "a.txt"), "").getFileHeader("a.txt");
        assertEquals(WriterTest.crc(DATA), H.getCrc());
        assertFalse(H.isEncrypted());
    }

    @Test
    public void strongEncryptionDecryptsAsSpecified() throws Exception
    {
        for (int Alg : new int[] { 0x6610, 0x6603 })
        {
            TElZipWriter W = writer("secret");
            W.setStrongEncryption(true);
            W.getStrongEncryptionInfo().setEncryptionAlgorithm(Alg);
            W.getStrongEncryptionInfo().setUse3DES(Alg == 0x6603); // flag 0x4000: random data under 3DES
            byte[] Zip = write(W, "a.txt");
            // 0x41 checks general-purpose flag bits 0 (encrypted) and 6 (strong encryption) at
            // offset 6 of the local header.
            assertEquals(0x41, u16(Zip, 6) & 0x41);
            // Data starts after the 30-byte local header, its name (length at 26) and its extra
            // field (length at 28); the compressed size is at 18.
            int Start = 30 + u16(Zip, 26) + u16(Zip, 28);
            // The decrypted payload is raw deflate, so it is inflated before the comparison.
            assertArrayEquals(DATA, inflate(strongDecrypt(Zip, Start, Start + u32(Zip, 18), "secret")));
        }
        TElZipWriter W = writer("secret");
        W.setStrongEncryption(true);
        // 0x6611 is not in cipherName's list, so writing fails with its message.
        W.getStrongEncryptionInfo().setEncryptionAlgorithm(0x6611);
        try
        {
            write(W, "a.txt");
            fail("unknown algorithm accepted");
        }
        catch (EElZipError E)
        {
            assertEquals("Unsupported encryption algorithm", E.getMessage());
        }
    }

    @Test
    public void passwordFromHandlerAndEmptyEntryUnencrypted() throws Exception
    {
        // The empty password leaves it to the handler, whose value must decrypt a.txt.
        TElZipWriter W = writer("");
        W.setOnPasswordNeeded(new TSBZipPasswordNeededEvent((Sender, Param, Password) ->
        {
            Password.setValue("fromHandler");
            return true;
        }));
        // An empty stream is expected to stay stored, unencrypted and of compressed size 0.
        W.add(new TElMemoryStream(), "empty.txt");
        byte[] Zip = write(W, "a.txt");
        assertArrayEquals(DATA, read(Zip, "a.txt", "fromHandler"));
        FileHeader H = zip4j(Zip, "fromHandler").getFileHeader("empty.txt");
        assertFalse(H.isEncrypted());
        assertEquals(CompressionMethod.STORE, H.getCompressionMethod());
        assertEquals(0, H.getCompressedSize());
        try
        {
            // With no handler and an empty password, writing must raise the error below.
            write(writer(""), "a.txt");
            fail("encrypted without a password");
        }
        catch (EElZipError E)
        {
            assertEquals("No password for encryption", E.getMessage());
        }
    }

    /** The central directory's bytes as written: Zip64 end record (version 2) fields checked. */
    static byte[] centralDirectory(byte[] Zip, int Method, int Algorithm)
    {
        // The 20-byte Zip64 locator sits just before the 22-byte end record, so no archive comment
        // is expected.
        int Locator = Zip.length - 22 - 20;
        assertEquals(SBZipUtils.ZIP64_SIGNATURE_END_OF_CENTRAL_DIR_LOCATOR, u32(Zip, Locator));
        int Record = u32(Zip, Locator + 8);
        assertEquals(SBZipUtils.ZIP64_SIGNATURE_END_OF_CENTRAL_DIR, u32(Zip, Record));
        // A record size above 44 shows that the version-2 fields read below are present.
        assertTrue(u32(Zip, Record + 4) > 44);
        // Record offsets: 40 holds the directory size as stored, 48 its offset, 56 the compression
        // method, 58 the compressed size and 74 the algorithm id.
        int Offset = u32(Zip, Record + 48), Size = u32(Zip, Record + 40);
        assertEquals(Method, u16(Zip, Record + 56));
        assertEquals(Size, u32(Zip, Record + 58));
        assertEquals(Algorithm, u16(Zip, Record + 74));
        return Arrays.copyOfRange(Zip, Offset, Offset + Size);
    }

    /** The names of the central headers, checking the original size from the Zip64 record. */
    static String names(byte[] Zip, byte[] Dir)
    {
        int Record = u32(Zip, Zip.length - 22 - 20 + 8);
        // Offset 66 holds the original directory size, which must equal the decompressed and
        // decrypted length.
        assertEquals(Dir.length, u32(Zip, Record + 66));
        StringBuilder Result = new StringBuilder();
        // Each central header is 46 fixed bytes plus the name, extra and comment lengths stored at
        // 28, 30 and 32.
        for (int p = 0; p < Dir.length; p += 46 + u16(Dir, p + 28) + u16(Dir, p + 30) + u16(Dir, p + 32))
        {
            assertEquals(SBZipUtils.ZIP_SIGNATURE_CENTRAL_FILE_HEADER, u32(Dir, p));
            Result.append(new String(Dir, p + 46, u16(Dir, p + 28), StandardCharsets.UTF_8)).append(' ');
        }
        return Result.toString();
    }

    @Test
    public void compressedAndEncryptedCentralDirectory() throws Exception
    {
        TElZipWriter W = new TElZipWriter(null);
        ZipTestSupport.createArchive(W);
        W.setDirectoryCompressed(true);
        byte[] Zip = write(W, "a.txt", "b.txt");
        // Compression only: method 8 and algorithm 0.
        assertEquals("a.txt b.txt ", names(Zip, inflate(centralDirectory(Zip, 8, 0))));

        W = writer("secret");
        W.setStrongEncryption(true);
        W.getStrongEncryptionInfo().setEncryptionAlgorithm(0x6610);
        W.setDirectoryCompressed(true);
        W.setDirectoryEncrypted(true);
        Zip = write(W, "a.txt", "b.txt");
        byte[] Dir = centralDirectory(Zip, 8, 0x6610);
        byte[] Plain = inflate(strongDecrypt(Dir, 0, Dir.length, "secret"));
        assertEquals("a.txt b.txt ", names(Zip, Plain));
        // masked local headers: bit 13, the entry counter in hex as the name, no CRC
        int Second = u32(Plain, 42);
        for (int Offset : new int[] { 0, Second })
        {
            assertEquals(SBZipUtils.ZIP_SIGNATURE_LOCAL_FILE_HEADER, u32(Zip, Offset));
            assertEquals(SBZipUtils.ZIP_GENERAL_FLAG_MASK_LOCAL_HEADER, u16(Zip, Offset + 6) & SBZipUtils.ZIP_GENERAL_FLAG_MASK_LOCAL_HEADER);
            // The CRC field at offset 14 of a masked local header must be 0.
            assertEquals(0, u32(Zip, Offset + 14));
            // The masked names are "0" and "1".
            assertEquals(Offset == 0 ? "0" : "1", new String(Zip, Offset + 30, u16(Zip, Offset + 26), StandardCharsets.US_ASCII));
        }

        // encrypted only: the Zip64 end record names no compression
        W = writer("secret");
        W.setStrongEncryption(true);
        W.getStrongEncryptionInfo().setEncryptionAlgorithm(0x6610);
        W.setDirectoryEncrypted(true);
        Zip = write(W, "a.txt", "b.txt");
        // Encryption only: method 0, and the decrypted bytes are read without inflating.
        Dir = centralDirectory(Zip, 0, 0x6610);
        assertEquals("a.txt b.txt ", names(Zip, strongDecrypt(Dir, 0, Dir.length, "secret")));
    }
}
