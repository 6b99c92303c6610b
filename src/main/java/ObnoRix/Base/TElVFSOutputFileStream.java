package ObnoRix.Base;

import org.freepascal.rtl.TObject;

// Out holder for a stream opened by a file system adapter. Freeing the holder does not free the
// stream: that belongs to the caller.
public class TElVFSOutputFileStream extends TObject {
    public TElStream Stream;

    public TElVFSOutputFileStream() {
        super();
        Stream = null;
    }

    @Override
    public void Destroy() {
        Stream = null;
        super.Destroy();
    }
}
