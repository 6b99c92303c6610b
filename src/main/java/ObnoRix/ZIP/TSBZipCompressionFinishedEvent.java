package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * The <code>TSBZipCompressionFinishedEvent</code> class represents an event
 * handler used to notify that the compressor has done the compression. 
 */
public final class TSBZipCompressionFinishedEvent extends FpcBaseProcVarType {

    public TSBZipCompressionFinishedEvent(Object data, String methodCode, Class[] params) {
        super(data, methodCode, params);
    }
  
    public TSBZipCompressionFinishedEvent(TMethod method) {
        super(method);
    }

    public TSBZipCompressionFinishedEvent() {
        super();
    }

    /**
     * Invokes the event handler.
     * 
     * @param Sender An object which has fired the event.
     * @param Entry An archive entry which was compressed just now.
     */
    public final void invoke(TObject Sender, TElZipArchiveDirectoryEntry Entry) {
        // Elements follow the Callback parameter order: Sender, then Entry.
        Object[] args = new Object[2];
        args[0] = Sender;
        args[1] = Entry;

        // The handler's return is ignored because the callback is void.
        this.invokeObjectFunc(args);
    }

    /**
     * Creates a new instance of the TSBZipCompressionFinishedEvent type.
     * 
     * @param callback Callback interface which will handle the event.
     */
    public TSBZipCompressionFinishedEvent(Callback callback) {
        // The string and class array mirror tsbZipCompressionFinishedEventCallback. A change to
        // that method's name or parameters must be repeated here. The temporary wrapper only
        // supplies its method record to fpcDeepCopy.
        new FpcBaseProcVarType(callback, "tsbZipCompressionFinishedEventCallback", new Class[] {TObject.class, TElZipArchiveDirectoryEntry.class}).method.fpcDeepCopy(super.method);
    }

    public static interface Callback {
        void tsbZipCompressionFinishedEventCallback(TObject Sender, TElZipArchiveDirectoryEntry Entry);
    }
}
