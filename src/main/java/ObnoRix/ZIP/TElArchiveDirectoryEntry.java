package ObnoRix.ZIP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import java.util.Date;

import org.freepascal.rtl.TObject;

/**
 * Node of an archive's directory tree. Each entry owns the children in FEntries and frees them
 * when cleared or destroyed.
 */
public abstract class TElArchiveDirectoryEntry extends TObject 
{
	protected TElBaseArchive FOwner;
	protected TElArchiveDirectoryEntry FParent;
	protected ArrayList FEntries = new ArrayList();
	protected boolean FIsDirectory;


	/**
	 * An Index at or past the child count gives null rather than an error.
	 */
	protected final TElArchiveDirectoryEntry internalGetEntries(int Index)
	{
		TElArchiveDirectoryEntry result = null;
		if (FEntries.getCount() <= Index)
			result = null;
		else result = (TElArchiveDirectoryEntry) FEntries.getItem(Index);
		return result;
	}

	protected final boolean internalRemoveEntry(TElArchiveDirectoryEntry Entry)
	{
		boolean result = false;
		result = true;
		FEntries.remove(Entry);
		return result;
	}

	protected final int addEntry(TElArchiveDirectoryEntry Entry)
	{
		int result = FEntries.add(Entry);
		return result;
	}

	/**
	 * Frees each child from index 0 to the last before emptying the list. An empty list skips the
	 * loop because last is -1.
	 */
	protected void clearEntries()
	{
		int i = 0;
		int last = FEntries.getCount() - 1;
		i = 0;
		if (last >= i)
		{
			i --;
			do
			{
				i ++;
				((TObject)FEntries.getItem(i)).Free();
			}
			while (!(last <= i));
		}
		FEntries.clear();
	}

	protected final int getCount()
	{
		int result = FEntries.getCount();
		return result;
	}

	abstract public long getCompressedSize();

	abstract public Date getFileDateCreated();

	abstract public Date getFileDateModified();

	abstract public Date getFileDateAccessed();

	abstract public String getFileName();

	abstract public long getFileSize();

	public boolean getIsDirectory()
	{
		boolean result = false;
		result = FIsDirectory;
		return result;
	}

	abstract public void setCompressedSize(long value);

	abstract public void setFileDateCreated(Date value);

	abstract public void setFileDateModified(Date value);

	abstract public void setFileDateAccessed(Date value);

	abstract public void setFileName(String value);

	abstract public void setFileSize(long value);

	public void setIsDirectory(boolean Value)
	{
		FIsDirectory = Value;
	}

	public TElArchiveDirectoryEntry()
	{
		this(null);
	}

	public TElArchiveDirectoryEntry(TElBaseArchive Owner)
	{
		FOwner = Owner;
		FParent = null;
		FIsDirectory = false;
	}

	public void Destroy()
	{
		if (FEntries.getCount() > 0)
			clearEntries();
		// The one-element array lets freeAndNil replace the reference, and FEntries takes back
		// whatever it leaves there. Owner and parent are only unlinked, not freed.
		Object[] entriesRef = new Object[1];
		entriesRef[0] = FEntries;
		SBUtils.freeAndNil(entriesRef);
		FEntries = (ArrayList) entriesRef[0];
		FOwner = null;
		FParent = null;
		super.Destroy();
	}

	public final int getEntriesCount()
	{
		int result = getCount();
		return result;
	}

	static 
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
		;
	}
}
