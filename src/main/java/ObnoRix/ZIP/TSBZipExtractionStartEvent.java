package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * The <code>TSBZipExtractionStartEvent</code> class represents an event
 * handler called when the extraction of the entry from the archive is about to start.
 */
public final class TSBZipExtractionStartEvent extends FpcBaseProcVarType {

    public TSBZipExtractionStartEvent(Object data, String methodCode, Class[] params) {
        super(data, methodCode, params);
    }
  
    public TSBZipExtractionStartEvent(TMethod method) {
        super(method);
    }

    public TSBZipExtractionStartEvent() {
        super();
    }

    /**
     * Invokes the event handler.
     * 
     * @param Sender An object which has fired the event.
     * @param Entry An archive entry which extraction is about to start.
     * @return The value returned by the handler.
     */
    public final boolean invoke(TObject Sender, TElZipArchiveDirectoryEntry Entry) {
        boolean result = true;
        // Elements follow the Callback parameter order: Sender, then Entry.
        Object[] args = new Object[2];
        args[0] = Sender;
        args[1] = Entry;

        // The handler result is unboxed from Boolean, so a null result throws NullPointerException
        // here. The returned value comes only from the handler.
        result = (Boolean)this.invokeObjectFunc(args);

        return result;
    }

    /**
     * Creates a new instance of the TSBZipExtractionStartEvent type.
     * 
     * @param callback Callback interface which will handle the event.
     */
    public TSBZipExtractionStartEvent(Callback callback) {
        // The string and class array mirror tsbZipExtractionStartEventCallback and must stay in
        // step with it. The temporary wrapper only supplies its method record to fpcDeepCopy.
        new FpcBaseProcVarType(callback, "tsbZipExtractionStartEventCallback", new Class[] {TObject.class, TElZipArchiveDirectoryEntry.class}).method.fpcDeepCopy(super.method);
    }

    public static interface Callback {
        boolean tsbZipExtractionStartEventCallback(TObject Sender, TElZipArchiveDirectoryEntry Entry);
    }
}
