package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * The <code>TSBZipWriteEvent</code> class represents an event handler fired when the component has something to write
 * and performs writing through callback interface.
 */
public final class TSBZipWriteEvent extends FpcBaseProcVarType {

    public TSBZipWriteEvent(Object data, String methodCode, Class[] params) {
        super(data, methodCode, params);
    }
  
    public TSBZipWriteEvent(TMethod method) {
        super(method);
    }

    public TSBZipWriteEvent() {
        super();
    }

    /**
     * Invokes the event handler.
     * 
     * @param Sender An object which has fired the event.
     * @param UserData User data passed along with the event.
     * @param Buffer Buffer to take data from.
     * @param Index Offset in a buffer.
     * @param Size Size of the block.
     */
    public final void invoke(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size) {
        // Five elements in Callback order: Sender, UserData, Buffer, Index, Size.
        Object[] args = new Object[5];
        args[0] = Sender;
        args[1] = UserData;
        // Buffer is the caller's array, not a copy, so the handler sees it as is. With Index 4 and
        // Size 10 the block is Buffer[4] through Buffer[13].
        args[2] = Buffer;
        args[3] = Index;
        args[4] = Size;

        this.invokeObjectFunc(args);
    }

    /**
     * Creates a new instance of the TSBZipWriteEvent type.
     * 
     * @param callback Callback interface which will handle the event.
     */
    public TSBZipWriteEvent(Callback callback) {
        // The string and class array mirror tsbZipWriteEventCallback and must change with it. The
        // temporary wrapper only supplies its method record to fpcDeepCopy.
        new FpcBaseProcVarType(callback, "tsbZipWriteEventCallback", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}).method.fpcDeepCopy(super.method);
    }

    public static interface Callback {
        void tsbZipWriteEventCallback(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size);
    }
}
