package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * The <code>TSBZipFileDataEvent</code> class represents an event handler
 * invoked with the local file header whose data is processed.
 */
public final class TSBZipFileDataEvent extends FpcBaseProcVarType {

    public TSBZipFileDataEvent(Object data, String methodCode, Class[] params) {
        super(data, methodCode, params);
    }
  
    public TSBZipFileDataEvent(TMethod method) {
        super(method);
    }

    public TSBZipFileDataEvent() {
        super();
    }

    /**
     * Invokes the event handler.
     * 
     * @param Sender An object which has fired the event.
     * @param Header Local file header the data belongs to.
     */
    public final void invoke(TObject Sender, TElZipLocalFileHeader Header) {
        // Elements follow the Callback parameter order: Sender, then Header.
        Object[] args = new Object[2];
        args[0] = Sender;
        args[1] = Header;

        // The callback is void, so no result is passed back.
        this.invokeObjectFunc(args);
    }

    /**
     * Creates a new instance of the TSBZipFileDataEvent type.
     * 
     * @param callback Callback interface which will handle the event.
     */
    public TSBZipFileDataEvent(Callback callback) {
        // The string and class array mirror tsbZipFileDataEventCallback and must stay in step with
        // it. The temporary wrapper only supplies its method record to fpcDeepCopy.
        new FpcBaseProcVarType(callback, "tsbZipFileDataEventCallback", new Class[] {TObject.class, TElZipLocalFileHeader.class}).method.fpcDeepCopy(super.method);
    }

    public static interface Callback {
        void tsbZipFileDataEventCallback(TObject Sender, TElZipLocalFileHeader Header);
    }
}
