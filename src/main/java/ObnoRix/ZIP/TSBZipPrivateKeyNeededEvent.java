package ObnoRix.ZIP;

import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * The <code>TSBZipPrivateKeyNeededEvent</code> class represents an event
 * handler fired each time a decryption key is needed. 
 */
public final class TSBZipPrivateKeyNeededEvent extends FpcBaseProcVarType {

    public TSBZipPrivateKeyNeededEvent(Object data, String methodCode, Class[] params) {
        super(data, methodCode, params);
    }
  
    public TSBZipPrivateKeyNeededEvent(TMethod method) {
        super(method);
    }

    public TSBZipPrivateKeyNeededEvent() {
        super();
    }

    /**
     * Invokes the event handler.
     * 
     * @param Sender An object which has fired the event.
     * @param Param An object which caused the need for the key.
     * @param Certificate Certificate identifying the needed key.
     */
    public final void invoke(TObject Sender, TObject Param, TElX509Certificate Certificate) {
        // Three elements in Callback order: Sender, Param, Certificate. The certificate is passed
        // as the caller's reference.
        Object[] args = new Object[3];
        args[0] = Sender;
        args[1] = Param;
        args[2] = Certificate;

        // The callback is void, so nothing comes back through the return value.
        this.invokeObjectFunc(args);
    }

    /**
     * Creates a new instance of the TSBZipPrivateKeyNeededEvent type.
     * 
     * @param callback Callback interface which will handle the event.
     */
    public TSBZipPrivateKeyNeededEvent(Callback callback) {
        // The string and class array mirror tsbZipPrivateKeyNeededEventCallback, with two TObject
        // parameters before TElX509Certificate. Keep them in step.
        new FpcBaseProcVarType(callback, "tsbZipPrivateKeyNeededEventCallback", new Class[] {TObject.class, TObject.class, TElX509Certificate.class}).method.fpcDeepCopy(super.method);
    }

    public static interface Callback {
        void tsbZipPrivateKeyNeededEventCallback(TObject Sender, TObject Param, TElX509Certificate Certificate);
    }
}
