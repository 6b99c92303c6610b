package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * The <code>TSBZipProgressEvent</code> class represents an event handler  fired
 * periodically during compression or extraction of the archive to report the operation progress. 
 */
public final class TSBZipProgressEvent extends FpcBaseProcVarType {

    public TSBZipProgressEvent(Object data, String methodCode, Class[] params) {
        super(data, methodCode, params);
    }
  
    public TSBZipProgressEvent(TMethod method) {
        super(method);
    }

    public TSBZipProgressEvent() {
        super();
    }

    /**
     * Invokes the event handler.
     * 
     * @param Sender An object which has fired the event.
     * @param Processed Specifies the number of bytes processed for current file.
     * @param Total Specifies the size of file.
     * @param OverallProcessed Specifies the amount of data processed.
     * @param OverallTotal Specifies the size of the archive.
     * @return The value returned by the handler.
     */
    public final boolean invoke(TObject Sender, long Processed, long Total, long OverallProcessed, long OverallTotal) {
        boolean result = false;
        // The four long values are autoboxed to Long in this array. Their order must match the
        // Callback: per-file processed and total, then overall processed and total.
        Object[] args = new Object[5];
        args[0] = Sender;
        args[1] = Processed;
        args[2] = Total;
        args[3] = OverallProcessed;
        args[4] = OverallTotal;

        // The handler result is unboxed from Boolean, so a null result throws
        // NullPointerException. The returned value comes only from the handler.
        result = (Boolean)this.invokeObjectFunc(args);

        return result;
    }

    /**
     * Creates a new instance of the TSBZipProgressEvent type.
     * 
     * @param callback Callback interface which will handle the event.
     */
    public TSBZipProgressEvent(Callback callback) {
        // The long.class entries are primitive types, matching the callback's long parameters
        // rather than Long.
        new FpcBaseProcVarType(callback, "tsbZipProgressEventCallback", new Class[] {TObject.class, long.class, long.class, long.class, long.class}).method.fpcDeepCopy(super.method);
    }

    public static interface Callback {
        boolean tsbZipProgressEventCallback(TObject Sender, long Processed, long Total, long OverallProcessed, long OverallTotal);
    }
}
