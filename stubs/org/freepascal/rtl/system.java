// Stand-in for the Pascal-to-Java runtime's compiler helpers: dynamic array length changes and
// initialisation, string comparison, and unpacking of byte-array constants.
package org.freepascal.rtl;

import java.lang.reflect.Array;

public class system
{
    public static Object fpc_setlength_dynarr_generic(Object oldArr, Object newArr, boolean b1, boolean b2)
    {
        if (oldArr != null)
            System.arraycopy(oldArr, 0, newArr, 0, Math.min(Array.getLength(oldArr), Array.getLength(newArr)));
        return newArr;
    }

    public static void fpc_initialize_array_dynarr(Object arr, int index)
    {
        Class<?> comp = arr.getClass().getComponentType().getComponentType();
        for (int i = index; i < Array.getLength(arr); i++)
            Array.set(arr, i, Array.newInstance(comp, 0));
    }

    public static void fpc_initialize_array_unicodestring(String[] arr, int index)
    {
        for (int i = index; i < arr.length; i++)
            arr[i] = "";
    }

    public static int fpc_unicodestr_compare_equal(String a, String b)
    {
        return (a == null ? "" : a).equals(b == null ? "" : b) ? 0 : 1;
    }

    public static void fpc_tcon_byte_array_from_string(String s, byte[] dest, int start, int count)
    {
        for (int i = 0; i < count; i++)
        {
            char c = s.charAt(i / 2);
            dest[start + i] = (byte) ((i % 2 == 0) ? (c >> 8) : c);
        }
    }
}
