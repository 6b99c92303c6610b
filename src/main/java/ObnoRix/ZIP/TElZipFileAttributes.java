package ObnoRix.ZIP;

import java.util.Date;

import org.freepascal.rtl.TObject;

/**
 * File attributes of an archive entry: the low byte of the file-system attributes (DOS style:
 * 0x01 read-only, 0x10 directory, 0x20 archive), the directory flag and the modification time.
 */
public class TElZipFileAttributes extends TObject
{
    protected byte FRawAttributes;
    protected boolean FDirectory;
    protected Date FModTime;

    public TElZipFileAttributes()
    {
        super();
        FRawAttributes = 0;
        FDirectory = false;
        // An entry made without a time (a folder from makeDir) gets the time it was made.
        FModTime = new Date();
    }

    public byte getRawAttributes()
    {
        byte result = FRawAttributes;
        return result;
    }

    public void setRawAttributes(byte Value)
    {
        FRawAttributes = Value;
    }

    public boolean getDirectory()
    {
        boolean result = FDirectory;
        return result;
    }

    public void setDirectory(boolean Value)
    {
        FDirectory = Value;
    }

    public Date getModTime()
    {
        Date result = FModTime;
        return result;
    }

    public void setModTime(Date Value)
    {
        FModTime = Value;
    }
}
