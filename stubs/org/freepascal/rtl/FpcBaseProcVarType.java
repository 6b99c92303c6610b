// Stand-in for the Pascal-to-Java runtime's procedure variable: finds a method by name and exact
// parameter classes through reflection and calls it on its receiver.
package org.freepascal.rtl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FpcBaseProcVarType
{
    public TMethod method = new TMethod();

    public FpcBaseProcVarType()
    {
    }

    public FpcBaseProcVarType(TMethod method)
    {
        if (method != null)
            method.fpcDeepCopy(this.method);
    }

    @SuppressWarnings("rawtypes")
    public FpcBaseProcVarType(Object data, String methodCode, Class[] params)
    {
        Class c = (data instanceof Class) ? (Class) data : data.getClass();
        for (; c != null; c = c.getSuperclass())
        {
            try
            {
                Method m = c.getDeclaredMethod(methodCode, params);
                m.setAccessible(true);
                method.code = m;
                method.data = data;
                return;
            }
            catch (NoSuchMethodException e)
            {
                // look further up the class chain
            }
        }
        throw new IllegalArgumentException("Method not found: " + methodCode);
    }

    public void fpcDeepCopy(FpcBaseProcVarType dest)
    {
        method.fpcDeepCopy(dest.method);
    }

    protected Object invokeObjectFunc(Object[] args)
    {
        if (method.code == null)
            return null;
        Method m = (Method) method.code;
        try
        {
            if (method.data instanceof Class)
            {
                Object[] all = new Object[args.length + 1];
                all[0] = method.data;
                System.arraycopy(args, 0, all, 1, args.length);
                return m.invoke(null, all);
            }
            return m.invoke(method.data, args);
        }
        catch (InvocationTargetException e)
        {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            if (t instanceof Error)
                throw (Error) t;
            throw new RuntimeException(t);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }
}
