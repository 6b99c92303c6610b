package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * The <code>TSBZipLocalFileHeaderLoadedEvent</code> class represents an event
 * handler fired on reading the new local file header. 
 */
public final class TSBZipLocalFileHeaderLoadedEvent extends FpcBaseProcVarType {

    public TSBZipLocalFileHeaderLoadedEvent(Object data, String methodCode, Class[] params) {
        super(data, methodCode, params);
    }
  
    public TSBZipLocalFileHeaderLoadedEvent(TMethod method) {
        super(method);
    }

    public TSBZipLocalFileHeaderLoadedEvent() {
        super();
    }

    /**
     * Invokes the event handler.
     * 
     * @param Sender An object which has fired the event.
     * @param Header Local file header just loaded.
     */
    public final void invoke(TObject Sender, TElZipLocalFileHeader Header) {
        // Elements follow the Callback parameter order: Sender, then the header just loaded.
        Object[] args = new Object[2];
        args[0] = Sender;
        args[1] = Header;

        // The handler's return is ignored because the callback is void.
        this.invokeObjectFunc(args);
    }

    /**
     * Creates a new instance of the TSBZipLocalFileHeaderLoadedEvent type.
     * 
     * @param callback Callback interface which will handle the event.
     */
    public TSBZipLocalFileHeaderLoadedEvent(Callback callback) {
        // The string and class array mirror tsbZipLocalFileHeaderLoadedEventCallback. A change to
        // that method's name or parameters must be repeated here. The temporary wrapper only
        // supplies its method record to fpcDeepCopy.
        new FpcBaseProcVarType(callback, "tsbZipLocalFileHeaderLoadedEventCallback", new Class[] {TObject.class, TElZipLocalFileHeader.class}).method.fpcDeepCopy(super.method);
    }

    public static interface Callback {
        void tsbZipLocalFileHeaderLoadedEventCallback(TObject Sender, TElZipLocalFileHeader Header);
    }
}
