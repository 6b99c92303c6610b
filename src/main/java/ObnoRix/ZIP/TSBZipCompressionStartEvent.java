package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * The <code>TSBZipCompressionStartEvent</code> class represents an event
 * handler called when the compression of the entry into the archive is about to start.
 */
public final class TSBZipCompressionStartEvent extends FpcBaseProcVarType {

    public TSBZipCompressionStartEvent(Object data, String methodCode, Class[] params) {
        super(data, methodCode, params);
    }
  
    public TSBZipCompressionStartEvent(TMethod method) {
        super(method);
    }

    public TSBZipCompressionStartEvent() {
        super();
    }

    /**
     * Invokes the event handler.
     * 
     * @param Sender An object which has fired the event.
     * @param Entry An archive entry which compression is about to start.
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
     * Creates a new instance of the TSBZipCompressionStartEvent type.
     * 
     * @param callback Callback interface which will handle the event.
     */
    public TSBZipCompressionStartEvent(Callback callback) {
        // The string and class array mirror tsbZipCompressionStartEventCallback and must stay in
        // step with it. The temporary wrapper only supplies its method record to fpcDeepCopy.
        new FpcBaseProcVarType(callback, "tsbZipCompressionStartEventCallback", new Class[] {TObject.class, TElZipArchiveDirectoryEntry.class}).method.fpcDeepCopy(super.method);
    }

    public static interface Callback {
        boolean tsbZipCompressionStartEventCallback(TObject Sender, TElZipArchiveDirectoryEntry Entry);
    }
}
