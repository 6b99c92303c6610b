package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * The <code>TSBZipDataDescriptorLoadedEvent</code> class represents an event
 * handler which is invoked each time a new data descriptor record is read.
 */
public final class TSBZipDataDescriptorLoadedEvent extends FpcBaseProcVarType {

    public TSBZipDataDescriptorLoadedEvent(Object data, String methodCode, Class[] params) {
        super(data, methodCode, params);
    }
  
    public TSBZipDataDescriptorLoadedEvent(TMethod method) {
        super(method);
    }

    public TSBZipDataDescriptorLoadedEvent() {
        super();
    }

    /**
     * Invokes the event handler.
     * 
     * @param Sender An object which has fired the event.
     * @param Header Local file header with an attached data descriptor loaded.
     */
    public final void invoke(TObject Sender, TElZipLocalFileHeader Header) {
        // Elements follow the Callback parameter order: Sender, then Header.
        Object[] args = new Object[2];
        args[0] = Sender;
        args[1] = Header;

        // The callback is void, so nothing from the handler reaches the caller.
        this.invokeObjectFunc(args);
    }

    /**
     * Creates a new instance of the TSBZipDataDescriptorLoadedEvent type.
     * 
     * @param callback Callback interface which will handle the event.
     */
    public TSBZipDataDescriptorLoadedEvent(Callback callback) {
        // The string and class array mirror tsbZipDataDescriptorLoadedEventCallback and must stay
        // in step with it. The temporary wrapper only supplies its method record to fpcDeepCopy.
        new FpcBaseProcVarType(callback, "tsbZipDataDescriptorLoadedEventCallback", new Class[] {TObject.class, TElZipLocalFileHeader.class}).method.fpcDeepCopy(super.method);
    }

    public static interface Callback {
        void tsbZipDataDescriptorLoadedEventCallback(TObject Sender, TElZipLocalFileHeader Header);
    }
}
