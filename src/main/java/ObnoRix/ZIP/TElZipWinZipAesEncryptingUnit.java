/*
 * Encrypts one entry's data in WinZip AES form. initializeProcessing derives the AES key, HMAC key
 * and verifier from the password with PBKDF2, creates FCipher and FMac, and puts the salt and
 * verifier in FHeader, so it must run before the other two methods. encryptBlock XORs the data
 * with a counter-mode keystream and feeds the ciphertext to the HMAC. finalizeProcessing writes
 * the header and then the truncated MAC. The keystream position carries across encryptBlock calls,
 * so how the input is sliced into blocks does not change the output.
 */
package ObnoRix.ZIP;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * WinZip AES (AE-2): salt and a 2-byte password verifier, the data in AES-CTR with a
 * little-endian counter starting at 1, then the first 10 bytes of HMAC-SHA1 of the encrypted data.
 */
public class TElZipWinZipAesEncryptingUnit extends TElZipEncryptingUnit
{
    protected Cipher FCipher;

    protected Mac FMac;

    /**
     * Counter block. nextKeyStreamBlock increments it before encrypting, so the first keystream
     * block is made from counter 1.
     */
    protected byte[] FCounter = new byte[16];

    protected byte[] FKeyStream = new byte[16];

    /**
     * Index of the next unused keystream byte. A value of 16 means the block is used up, and the
     * next byte makes nextKeyStreamBlock run first.
     */
    protected int FKeyStreamPos;

    /**
     * Scratch buffer, reused between calls. It grows only when a larger block arrives and never
     * shrinks.
     */
    protected byte[] FOutput = new byte[0];

    @Override
    public void initializeProcessing()
    {
        int KeyLen;
        char[] Password;
        byte[] Salt;
        byte[] Keys;

        super.initializeProcessing();
        // 128, 192 or 256 bits give 16, 24 or 32 bytes; any other size is rejected.
        KeyLen = FProcessingEntry.getWinZipAesKeySize() / 8;
        if (KeyLen != 16 && KeyLen != 24 && KeyLen != 32)
            throw new EElZipError("Invalid WinZip AES key size");
        // the JDK's PBKDF2 encodes the password's chars as UTF-8
        Password = obtainPassword().toCharArray();
        // Salt of half the key length: 8, 12 or 16 bytes.
        Salt = randomBytes(KeyLen / 2);
        try
        {
            // encryption key, HMAC key and the 2-byte verifier in one derivation
            Keys = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                new PBEKeySpec(Password, Salt, 1000, (2 * KeyLen + 2) * 8)).getEncoded();
            // ECB without padding serves only as the raw block function for the counter mode built
            // below.
            FCipher = Cipher.getInstance("AES/ECB/NoPadding");
            FCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Keys, 0, KeyLen, "AES"));
            FMac = Mac.getInstance("HmacSHA1");
            FMac.init(new SecretKeySpec(Keys, KeyLen, KeyLen, "HmacSHA1"));
        }
        catch (GeneralSecurityException E)
        {
            throw new EElZipError("WinZip AES initialization failed: " + E.getMessage());
        }
        java.util.Arrays.fill(FCounter, (byte) 0);
        // Marks the keystream as used up so that the first data byte generates a block.
        FKeyStreamPos = 16;
        // salt and password verifier
        FHeader = java.util.Arrays.copyOf(Salt, Salt.length + 2);
        // The verifier follows both keys, at offset 2*KeyLen.
        System.arraycopy(Keys, 2 * KeyLen, FHeader, Salt.length, 2);
    }

    @Override
    protected void encryptBlock(byte[] Buffer, int Index, int Size)
    {
        if (FOutput.length < Size)
            FOutput = new byte[Size];
        for (int i = 0; i < Size; i++)
        {
            if (FKeyStreamPos == 16)
                nextKeyStreamBlock();
            FOutput[i] = (byte) (Buffer[Index + i] ^ FKeyStream[FKeyStreamPos++]);
        }
        // The MAC covers the ciphertext, not the plain data.
        FMac.update(FOutput, 0, Size);
        doOutputData(FOutput, 0, Size);
    }

    @Override
    public void finalizeProcessing()
    {
        flushHeader();
        // doFinal gives 20 bytes; only the first 10 are written.
        doOutputData(FMac.doFinal(), 0, 10);
        super.finalizeProcessing();
    }

    protected void nextKeyStreamBlock()
    {
        // little-endian increment: the first block uses counter 1
        for (int i = 0; i < 16 && ++FCounter[i] == 0; i++)
            ;
        try
        {
            FCipher.doFinal(FCounter, 0, 16, FKeyStream, 0);
        }
        catch (GeneralSecurityException E)
        {
            throw new EElZipError("WinZip AES encryption failed: " + E.getMessage());
        }
        FKeyStreamPos = 0;
    }
}
