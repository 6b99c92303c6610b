package ObnoRix.ZIP;

/**
 * Compression method 0: the data passes unchanged.
 */
public class TElZipStoredProcessingUnit extends TElZipProcessingUnit
{
    public void processBlock(byte[] Buffer, int Index, int Size)
    {
        updateCRC32(Buffer, Index, Size);
        doOutputData(Buffer, Index, Size);
    }
}
