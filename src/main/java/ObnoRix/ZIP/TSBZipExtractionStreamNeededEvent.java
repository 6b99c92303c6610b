package ObnoRix.ZIP;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * The <code>TSBZipExtractionStreamNeededEvent</code> class represents an event
 * handler called when a stream to extract data to is demanded. 
 */
public final class TSBZipExtractionStreamNeededEvent extends FpcBaseProcVarType {

    public TSBZipExtractionStreamNeededEvent(Object data, String methodCode, Class[] params) {
        super(data, methodCode, params);
    }
  
    public TSBZipExtractionStreamNeededEvent(TMethod method) {
        super(method);
    }

    public TSBZipExtractionStreamNeededEvent() {
        super();
    }

    /**
     * Invokes the event handler.
     * 
     * @param Sender An object which has fired the event.
     * @param Entry An archive entry which extraction is about to start.
     * @return Stream the data will be extracted to.
     */
    public final TElStream invoke(TObject Sender, TElZipArchiveDirectoryEntry Entry) {
        TElStream result = null;
        // Elements follow the Callback parameter order: Sender, then Entry.
        Object[] args = new Object[2];
        args[0] = Sender;
        args[1] = Entry;

        // A handler result that is not a TElStream fails here with ClassCastException. A null
        // result is returned to the caller unchanged.
        result = (TElStream)this.invokeObjectFunc(args);

        return result;
    }

    /**
     * Creates a new instance of the TSBZipExtractionStreamNeededEvent type.
     * 
     * @param callback Callback interface which will handle the event.
     */
    public TSBZipExtractionStreamNeededEvent(Callback callback) {
        // The string and class array mirror tsbZipExtractionStreamNeededEventCallback and must
        // change with it. The temporary wrapper only supplies its method record to fpcDeepCopy.
        new FpcBaseProcVarType(callback, "tsbZipExtractionStreamNeededEventCallback", new Class[] {TObject.class, TElZipArchiveDirectoryEntry.class}).method.fpcDeepCopy(super.method);
    }

    public static interface Callback {
        TElStream tsbZipExtractionStreamNeededEventCallback(TObject Sender, TElZipArchiveDirectoryEntry Entry);
    }
}
