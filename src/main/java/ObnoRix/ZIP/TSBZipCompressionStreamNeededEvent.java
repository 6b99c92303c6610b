package ObnoRix.ZIP;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * The <code>TSBZipCompressionStreamNeededEvent</code> represents an event
 * handler used to specify the stream for new compressed data about to be
 * added to archive. 
 */
public final class TSBZipCompressionStreamNeededEvent extends FpcBaseProcVarType {

    /**
     * The params classes list the handler's parameter types in call order, Sender first.
     */
    public TSBZipCompressionStreamNeededEvent(Object data, String methodCode, Class[] params) {
        super(data, methodCode, params);
    }
  
    public TSBZipCompressionStreamNeededEvent(TMethod method) {
        super(method);
    }

    public TSBZipCompressionStreamNeededEvent() {
        super();
    }

    /**
     * Invokes the event handler.
     * 
     * @param Sender An object which has fired the event.
     * @param Entry A newly added entry whose data will be compressed into this stream.
     * @return The TElStream to compress the data into.
     */
    public final TElStream invoke(TObject Sender, TElZipArchiveDirectoryEntry Entry) {
        TElStream result = null;
        // Elements must follow the Callback parameter order: Sender, then Entry.
        Object[] args = new Object[2];
        args[0] = Sender;
        args[1] = Entry;

        // A handler result that is not a TElStream fails here with ClassCastException. A null
        // result is returned as null.
        result = (TElStream)this.invokeObjectFunc(args);

        return result;
    }

    /**
     * Creates a new instance of the TSBZipCompressionStreamNeededEvent type.
     * 
     * @param callback Callback interface which will handle the event.
     */
    public TSBZipCompressionStreamNeededEvent(Callback callback) {
        // The name string and class array repeat the Callback method signature and must change
        // with it. The temporary wrapper is used only for its method record, passed to fpcDeepCopy
        // with the inherited one.
        new FpcBaseProcVarType(callback, "tsbZipCompressionStreamNeededEventCallback", new Class[] {TObject.class, TElZipArchiveDirectoryEntry.class}).method.fpcDeepCopy(super.method);
    }

    public static interface Callback {
        TElStream tsbZipCompressionStreamNeededEventCallback(TObject Sender, TElZipArchiveDirectoryEntry Entry);
    }
}
