package ObnoRix.ZIP;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBProgressEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Holds the work stream, the open and read-only flags and the root directory entry for an archive
 * format. Subclasses implement open and close.
 */
public abstract class TElBaseArchive extends TObject 
{
	protected TElStream FWorkStream;
	protected boolean FOwnStream;
	protected boolean FOpened;
	protected boolean FIsReadOnly;
	protected TSBProgressEvent FOnProgress = new TSBProgressEvent();
	protected TElArchiveDirectoryEntry FDirectory;
	@SuppressWarnings("unused")
	protected boolean FDisposed;


	public final TSBProgressEvent getOnProgress()
	{
		// Callers get a separate object filled by fpcDeepCopy, never FOnProgress itself.
		TSBProgressEvent result = new TSBProgressEvent();
		FOnProgress.fpcDeepCopy(result);
		return result;
	}

	public final void setOnProgress(TSBProgressEvent Event)
	{
		// Copies Event into the existing FOnProgress, so the caller's Event object is never stored.
		Event.fpcDeepCopy(FOnProgress);
	}

	public TElBaseArchive(TObject AOwner)
	{
		FWorkStream = null;
		FOwnStream = false;
		FOpened = false;
		FIsReadOnly = false;
		new TSBProgressEvent().fpcDeepCopy(FOnProgress);
		FDirectory = null;
	}

	public void Destroy()
	{
		// Only drops the references. Neither object is freed here, and FOwnStream is not checked.
		FWorkStream = null;
		FDirectory = null;
		super.Destroy();
	}

	abstract public void open(String fileName, boolean readOnly);

	abstract public void open(TElStream stream);

	abstract public void close();

	public boolean getOpened()
	{
		boolean result = false;
		result = FOpened;
		return result;
	}

	public boolean getIsReadOnly()
	{
		boolean result = false;
		result = FIsReadOnly;
		return result;
	}

	public TElBaseArchive()
	{
	}


	private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
	{
		public VirtualClassMethodProcVar(Object inst, String methodName, @SuppressWarnings("rawtypes") Class[]argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public VirtualClassMethodProcVar(TMethod meth)
		{
			super(meth);
		}

		public VirtualClassMethodProcVar(){}

		public final TElBaseArchive invoke(TObject AOwner)
		{
			TElBaseArchive result = null;
			Object[] args = new Object[1];
			args[0] = AOwner;
			result = (TElBaseArchive) this.invokeObjectFunc(args);
			return result;
		}
	}

	// Looked up by name through reflection in create()
	public static TElBaseArchive create__fpcvirtualclassmethod__(Class<? extends TElBaseArchive> dummyCls, TObject AOwner)
	{
		TElBaseArchive result = null;
		return result;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static TElBaseArchive create(Class<? extends TElBaseArchive> dummyCls, TObject AOwner)
	{
		// The name string and the (Class, TObject) parameter types must match the
		// create__fpcvirtualclassmethod__ signature exactly. The base version of that method
		// returns null.
		VirtualClassMethodProcVar pv = new VirtualClassMethodProcVar();
		Class[] ArgTypes = new Class[2];
		ArgTypes[0] = Class.class;
		ArgTypes[1] = TObject.class;
		new VirtualClassMethodProcVar(dummyCls, "create__fpcvirtualclassmethod__", ArgTypes).fpcDeepCopy(pv);
		TElBaseArchive result = pv.invoke(AOwner);
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static 
	{
		fpc_init_typed_consts_helper();
	}

}
