package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * The <code>TSBZipExtractionMakeDirectoryEvent</code> class represents an event
 * handler called in a case when extraction operation implies creation of directory.
 */
public final class TSBZipExtractionMakeDirectoryEvent extends FpcBaseProcVarType {

    public TSBZipExtractionMakeDirectoryEvent(Object data, String methodCode, Class[] params) {
        super(data, methodCode, params);
    }
  
    public TSBZipExtractionMakeDirectoryEvent(TMethod method) {
        super(method);
    }

    public TSBZipExtractionMakeDirectoryEvent() {
        super();
    }

    /**
     * Invokes the event handler.
     * 
     * @param Sender An object which has fired the event.
     * @param Entry An archive entry for which the directory is created.
     */
    public final void invoke(TObject Sender, TElZipArchiveDirectoryEntry Entry) {
        // Elements follow the Callback parameter order: Sender, then the entry the directory is
        // made for.
        Object[] args = new Object[2];
        args[0] = Sender;
        args[1] = Entry;

        // The handler's return is ignored because the callback is void.
        this.invokeObjectFunc(args);
    }

    /**
     * Creates a new instance of the TSBZipExtractionMakeDirectoryEvent type.
     * 
     * @param callback Callback interface which will handle the event.
     */
    public TSBZipExtractionMakeDirectoryEvent(Callback callback) {
        // The string and class array mirror tsbZipExtractionMakeDirectoryEventCallback. A change
        // to that method's name or parameters must be repeated here. The temporary wrapper only
        // supplies its method record to fpcDeepCopy.
        new FpcBaseProcVarType(callback, "tsbZipExtractionMakeDirectoryEventCallback", new Class[] {TObject.class, TElZipArchiveDirectoryEntry.class}).method.fpcDeepCopy(super.method);
    }

    public static interface Callback {
        void tsbZipExtractionMakeDirectoryEventCallback(TObject Sender, TElZipArchiveDirectoryEntry Entry);
    }
}
