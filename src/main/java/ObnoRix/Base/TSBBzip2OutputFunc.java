package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

// Receives the output of SBBzip2: Size bytes of buffer from StartIndex (valid only during the
// call). Returning false stops the operation (SBBzip2 then raises an error).
public final class TSBBzip2OutputFunc extends FpcBaseProcVarType {

    public TSBBzip2OutputFunc(Object data, String methodCode, Class[] params) {
        super(data, methodCode, params);
    }

    public TSBBzip2OutputFunc(TMethod method) {
        super(method);
    }

    public TSBBzip2OutputFunc() {
        super();
    }

    public final boolean invoke(byte[] buffer, int startIndex, int size, TObject param) {
        boolean result = false;
        Object[] args = new Object[4];
        args[0] = buffer;
        args[1] = startIndex;
        args[2] = size;
        args[3] = param;
        // No handler (null result) counts as a refusal.
        Object r = this.invokeObjectFunc(args);
        result = (r instanceof Boolean) && (Boolean) r;
        return result;
    }
}
