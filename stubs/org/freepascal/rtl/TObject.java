// Stand-in for the Pascal-to-Java runtime's root class (outside code that no registry serves):
// Free() runs the destructor Destroy(), which does nothing at the root.
package org.freepascal.rtl;

public class TObject
{
    public TObject()
    {
    }

    public void Destroy()
    {
    }

    public void Free()
    {
        Destroy();
    }
}
