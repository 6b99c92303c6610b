package ObnoRix.ZIP;

import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * The <code>TSBZipPasswordNeededEvent</code> class represents an event handler
 * fired when a password is needed to extract the current archive entry. 
 */
public final class TSBZipPasswordNeededEvent extends FpcBaseProcVarType {

    public TSBZipPasswordNeededEvent(Object data, String methodCode, Class[] params) {
        super(data, methodCode, params);
    }
  
    public TSBZipPasswordNeededEvent(TMethod method) {
        super(method);
    }

    public TSBZipPasswordNeededEvent() {
        super();
    }

    /**
     * Invokes the event handler.
     * 
     * @param Sender An object which has fired the event.
     * @param Param The object which caused the need for password.
     * @param Password The password to use.
     * @return The value returned by the handler.
     */
    public final boolean invoke(TObject Sender, TObject Param, TSBString Password) {
        boolean result = true;
        // Three elements in Callback order: Sender, Param, Password. Password is placed as the
        // caller's reference, not a copy.
        Object[] args = new Object[3];
        args[0] = Sender;
        args[1] = Param;
        args[2] = Password;

        // The handler result is unboxed from Boolean, so a null result throws NullPointerException
        // here. The returned value comes only from the handler.
        result = (Boolean)this.invokeObjectFunc(args);

        return result;
    }

    /**
     * Creates a new instance of the TSBZipPasswordNeededEvent type.
     * 
     * @param callback Callback interface which will handle the event.
     */
    public TSBZipPasswordNeededEvent(Callback callback) {
        // The string and class array mirror tsbZipPasswordNeededEventCallback, with two TObject
        // parameters before TSBString. Keep them in step.
        new FpcBaseProcVarType(callback, "tsbZipPasswordNeededEventCallback", new Class[] {TObject.class, TObject.class, TSBString.class}).method.fpcDeepCopy(super.method);
    }

    public static interface Callback {
        boolean tsbZipPasswordNeededEventCallback(TObject Sender, TObject Param, TSBString Password);
    }
}
