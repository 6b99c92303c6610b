package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * The <code>TSBZipReadEvent</code> class represents an event handler fired when the component wants to read some data
 * and performs reading through callback interface.
 */
public final class TSBZipReadEvent extends FpcBaseProcVarType {

    public TSBZipReadEvent(Object data, String methodCode, Class[] params) {
        super(data, methodCode, params);
    }
  
    public TSBZipReadEvent(TMethod method) {
        super(method);
    }

    public TSBZipReadEvent() {
        super();
    }

    /**
     * Invokes the event handler.
     * 
     * @param Sender An object which has fired the event.
     * @param UserData User data passed along with the event.
     * @param Buffer Buffer to read data to.
     * @param Index Offset in a buffer.
     * @param NeededSize Size of block needed.
     * @param Written Amount of bytes actually read.
     * @param Last Set when the end of file/stream is reached.
     */
    public final void invoke(TObject Sender, TObject UserData, byte[][] Buffer, int Index, int NeededSize, int[] Written, boolean[] Last) {
        // Seven elements in Callback order. Index and NeededSize are boxed copies, so the handler
        // cannot change the caller's values.
        Object[] args = new Object[7];
        args[0] = Sender;
        args[1] = UserData;
        // Buffer, Written and Last are arrays passed by reference. The handler's writes to their
        // elements, including replacing the byte array held in Buffer, are visible to the caller
        // after invoke returns.
        args[2] = Buffer;
        args[3] = Index;
        args[4] = NeededSize;
        args[5] = Written;
        args[6] = Last;

        this.invokeObjectFunc(args);
    }

    /**
     * Creates a new instance of the TSBZipReadEvent type.
     * 
     * @param callback Callback interface which will handle the event.
     */
    public TSBZipReadEvent(Callback callback) {
        // The class array must list byte[][], int[] and boolean[] in the same positions as the
        // callback parameters.
        new FpcBaseProcVarType(callback, "tsbZipReadEventCallback", new Class[] {TObject.class, TObject.class, byte[][].class, int.class, int.class, int[].class, boolean[].class}).method.fpcDeepCopy(super.method);
    }

    public static interface Callback {
        void tsbZipReadEventCallback(TObject Sender, TObject UserData, byte[][] Buffer, int Index, int NeededSize, int[] Written, boolean[] Last);
    }
}
