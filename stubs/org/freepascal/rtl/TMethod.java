// Stand-in for the Pascal-to-Java runtime's method pointer record: the method to call (null
// means no handler) and the object it is called on (or a Class for class methods).
package org.freepascal.rtl;

public class TMethod
{
    public Object code;
    public Object data;

    public TMethod()
    {
    }

    public void fpcDeepCopy(TMethod dest)
    {
        dest.code = code;
        dest.data = data;
    }
}
