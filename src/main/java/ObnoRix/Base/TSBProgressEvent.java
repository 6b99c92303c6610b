package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Progress handler of an archive: reports Current of Total; a handler that returns true cancels.
 */
public final class TSBProgressEvent extends FpcBaseProcVarType {

    public TSBProgressEvent(Object data, String methodCode, Class[] params) {
        super(data, methodCode, params);
    }

    public TSBProgressEvent(TMethod method) {
        super(method);
    }

    public TSBProgressEvent() {
        super();
    }

    public final boolean invoke(TObject Sender, long Total, long Current) {
        boolean result = false;
        // The long values are autoboxed to Long; the order matches the Callback.
        Object[] args = new Object[3];
        args[0] = Sender;
        args[1] = Total;
        args[2] = Current;

        // Unboxed from Boolean: calling this without a handler (method.code == null) throws
        // NullPointerException, so callers test method.code first.
        result = (Boolean)this.invokeObjectFunc(args);

        return result;
    }

    public TSBProgressEvent(Callback callback) {
        // long.class (primitive) matches the callback's long parameters.
        new FpcBaseProcVarType(callback, "tsbProgressEventCallback", new Class[] {TObject.class, long.class, long.class}).method.fpcDeepCopy(super.method);
    }

    public static interface Callback {
        boolean tsbProgressEventCallback(TObject Sender, long Total, long Current);
    }
}
