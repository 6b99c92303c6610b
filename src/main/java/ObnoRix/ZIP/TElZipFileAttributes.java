package ObnoRix.ZIP;

import java.util.Date;
import org.freepascal.rtl.TObject;

// SKELETON: replaced by the entries person
public class TElZipFileAttributes extends TObject
{
    public Date getModTime() { throw new UnsupportedOperationException(); }
    public void setDirectory(boolean Value) { throw new UnsupportedOperationException(); }
    public void setModTime(Date Value) { throw new UnsupportedOperationException(); }
    public void setRawAttributes(byte Value) { throw new UnsupportedOperationException(); }
}
