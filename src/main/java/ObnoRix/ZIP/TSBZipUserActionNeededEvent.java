package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * The <code>TSBZipUserActionNeededEvent</code> class represents an event
 * handler fired whenever a user action is needed. 
 */
public final class TSBZipUserActionNeededEvent extends FpcBaseProcVarType {

    public TSBZipUserActionNeededEvent(Object data, String methodCode, Class[] params) {
        super(data, methodCode, params);
    }
  
    public TSBZipUserActionNeededEvent(TMethod method) {
        super(method);
    }

    public TSBZipUserActionNeededEvent() {
        super();
    }

    /**
     * Invokes the event handler.
     * 
     * @param Sender An object which has fired the event.
     * @param ForEvent The code of event for which the action is needed.
     * @param Description User-friendly description of what is required.
     * @param Param Event-related object.
     * @return The action chosen by the handler.
     */
    public final int invoke(TObject Sender, int ForEvent, String Description, TObject Param) {
        int result = 0;
        // Four elements in Callback order: Sender, ForEvent, Description, Param. ForEvent is
        // autoboxed to Integer.
        Object[] args = new Object[4];
        args[0] = Sender;
        args[1] = ForEvent;
        args[2] = Description;
        args[3] = Param;

        // The handler result is unboxed from Integer, so a null result throws NullPointerException
        // here. The returned action comes only from the handler.
        result = (Integer)this.invokeObjectFunc(args);

        return result;
    }

    /**
     * Creates a new instance of the TSBZipUserActionNeededEvent type.
     * 
     * @param callback Callback interface which will handle the event.
     */
    public TSBZipUserActionNeededEvent(Callback callback) {
        // The string and class array mirror tsbZipUserActionNeededEventCallback, with int.class
        // for ForEvent and String.class for Description. Keep them in step.
        new FpcBaseProcVarType(callback, "tsbZipUserActionNeededEventCallback", new Class[] {TObject.class, int.class, String.class, TObject.class}).method.fpcDeepCopy(super.method);
    }

    public static interface Callback {
        int tsbZipUserActionNeededEventCallback(TObject Sender, int ForEvent, String Description, TObject Param);
    }
}
