package ObnoRix.ZIP;

import ObnoRix.Base.TSBString;

import java.security.SecureRandom;

/**
 * Base of the three encrypting units: holds the password and the event that asks for one when it
 * is empty.
 */
public abstract class TElZipEncryptingUnit extends TElZipProcessingUnit
{
    protected static final SecureRandom FRandom = new SecureRandom();

    protected String FPassword = "";

    protected TSBZipPasswordNeededEvent FOnPasswordNeeded;

    /**
     * What goes before the data: prepared by initializeProcessing, written with the first output,
     * because the writer saves the local header after initializing the units.
     */
    protected byte[] FHeader;

    public void setPassword(String Value)
    {
        FPassword = Value;
    }

    public void setOnPasswordNeeded(TSBZipPasswordNeededEvent Value)
    {
        FOnPasswordNeeded = Value;
    }

    /**
     * The password set, or else the one OnPasswordNeeded supplies (a true result with a non-empty
     * value). No password at all raises EElZipError.
     */
    protected final String obtainPassword()
    {
        String Result = FPassword;
        if ((Result == null || Result.length() == 0) && FOnPasswordNeeded != null && FOnPasswordNeeded.method.code != null)
        {
            TSBString Holder = new TSBString();
            if (FOnPasswordNeeded.invoke(this, FProcessingEntry, Holder))
                Result = Holder.getValue();
        }
        if (Result == null || Result.length() == 0)
            throw new EElZipError("No password for encryption");
        return Result;
    }

    /**
     * The prepared header goes first; the CRC is of the plain data.
     */
    @Override
    public void processBlock(byte[] Buffer, int Index, int Size)
    {
        if (Size > 0)
        {
            flushHeader();
            updateCRC32(Buffer, Index, Size);
            encryptBlock(Buffer, Index, Size);
        }
    }

    /**
     * Encrypts Size plain bytes and outputs what they give.
     */
    protected abstract void encryptBlock(byte[] Buffer, int Index, int Size);

    protected final void flushHeader()
    {
        byte[] Header = FHeader;
        if (Header != null)
        {
            FHeader = null;
            doOutputData(Header, 0, Header.length);
        }
    }

    @Override
    public void finalizeProcessing()
    {
        flushHeader();
        super.finalizeProcessing();
    }

    protected static byte[] randomBytes(int Size)
    {
        byte[] Result = new byte[Size];
        FRandom.nextBytes(Result);
        return Result;
    }
}
