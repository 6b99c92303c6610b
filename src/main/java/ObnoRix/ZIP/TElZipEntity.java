/*
 * Supplies the shared load and save machinery for ZIP records. Output goes through an OnWrite
 * handler; input comes through an OnRead handler into a byte spool, where a subclass sets how many
 * bytes it needs, grows that count in dataAvailable as lengths become known, and marks itself done
 * through bodyLoaded. saveToStream and loadFromStream point the handlers at a TElStream for one
 * call and put the previous handlers back afterwards, even on an exception.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Base of the ZIP records. save() writes the signature and the body through doWrite to OnWrite.
 * Loading spools the body: load() resets the spool and sets FBytesNeeded, and the loader reads
 * through OnRead and calls dataAvailable() until bodyLoaded() has run.
 */
public class TElZipEntity extends TObject
{
    /**
     * Holds the bytes being loaded; subclasses also build a record here for saving.
     */
    protected byte[] FInputSpool = new byte[0];
    protected int FDataInSpool;
    /**
     * Total bytes the current record wants in the spool; FDataInSpool counts those already there.
     */
    protected int FBytesNeeded;
    protected boolean FLoaded;
    protected TSBZipWriteEvent FOnWrite = new TSBZipWriteEvent();
    protected TSBZipReadEvent FOnRead = new TSBZipReadEvent();
    protected TElStream FStream;

    public int getBodySize()
    {
        int Result = 0;
        return Result;
    }

    public void save(TObject UserData)
    {
    }

    public void assign(TElZipEntity Source)
    {
    }

    public void assignTo(TElZipEntity Dest)
    {
        Dest.assign(this);
    }

    public void load(TObject UserData)
    {
        // Clears all loading state so the object can load another record; subclasses then set
        // their first FBytesNeeded.
        FInputSpool = new byte[0];
        FDataInSpool = 0;
        FBytesNeeded = 0;
        FLoaded = false;
    }

    public void dataAvailable()
    {
    }

    protected void bodyLoaded()
    {
        FLoaded = true;
    }

    protected void doWrite(byte[] Buffer, int Index, int Size)
    {
        // With no handler set, the bytes are dropped.
        if (FOnWrite.method.code != null)
            FOnWrite.invoke(this, null, Buffer, Index, Size);
    }

    public void saveToStream(TElStream Stream, TObject UserData)
    {
        TSBZipWriteEvent OldOnWrite = getOnWrite();
        FStream = Stream;
        try
        {
            // Routes this object's writes to FStream through streamWrite while save runs.
            setOnWrite(new TSBZipWriteEvent(this, "streamWrite", new Class[] { TObject.class, TObject.class, byte[].class, int.class, int.class }));
            save(UserData);
        }
        finally
        {
            setOnWrite(OldOnWrite);
            FStream = null;
        }
    }

    public void loadFromStream(TElStream Stream, TObject UserData)
    {
        TSBZipReadEvent OldOnRead = getOnRead();
        int[] Written = new int[1];
        boolean[] Last = new boolean[1];
        byte[][] Spool = new byte[1][];
        FStream = Stream;
        try
        {
            setOnRead(new TSBZipReadEvent(this, "streamRead", new Class[] { TObject.class, TObject.class, byte[][].class, int.class, int.class, int[].class, boolean[].class }));
            load(UserData);
            // Each pass asks only for the bytes still missing, so a handler that returns fewer
            // just brings the loop round again.
            while (!FLoaded)
            {
                // The spool is grown before reading so the handler has room up to FBytesNeeded.
                if (FInputSpool.length < FBytesNeeded)
                    FInputSpool = (byte[]) system.fpc_setlength_dynarr_generic(FInputSpool, new byte[FBytesNeeded], false, true);
                Written[0] = 0;
                Spool[0] = FInputSpool;
                FOnRead.invoke(this, UserData, Spool, FDataInSpool, FBytesNeeded - FDataInSpool, Written, Last);
                FInputSpool = Spool[0];
                // A read giving zero or fewer bytes before the record is complete raises
                // EElZipError instead of looping forever.
                if (Written[0] <= 0)
                    throw new EElZipError("Unexpected end of data");
                FDataInSpool += Written[0];
                dataAvailable();
            }
        }
        finally
        {
            setOnRead(OldOnRead);
            FStream = null;
        }
    }

    protected final void streamWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
    {
        FStream.write(Buffer, Index, Size);
    }

    protected final void streamRead(TObject Sender, TObject UserData, byte[][] Buffer, int Index, int NeededSize, int[] Written, boolean[] Last)
    {
        Written[0] = FStream.read(Buffer[0], Index, NeededSize);
        // Last is true when the stream returned fewer bytes than asked for.
        Last[0] = Written[0] < NeededSize;
    }

    public TSBZipWriteEvent getOnWrite()
    {
        TSBZipWriteEvent Result = new TSBZipWriteEvent();
        FOnWrite.fpcDeepCopy(Result);
        return Result;
    }

    public void setOnWrite(TSBZipWriteEvent Value)
    {
        Value.fpcDeepCopy(FOnWrite);
    }

    public TSBZipReadEvent getOnRead()
    {
        TSBZipReadEvent Result = new TSBZipReadEvent();
        FOnRead.fpcDeepCopy(Result);
        return Result;
    }

    public void setOnRead(TSBZipReadEvent Value)
    {
        Value.fpcDeepCopy(FOnRead);
    }

    public void Destroy()
    {
        // Releases the spool and the stream reference; the handlers stay as they are.
        FInputSpool = new byte[0];
        FStream = null;
        super.Destroy();
    }
}
