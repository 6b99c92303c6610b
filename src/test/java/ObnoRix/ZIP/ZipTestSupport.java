package ObnoRix.ZIP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBSeekOrigin;

/**
 * Tests begin behind the licence check: these helpers do what createArchive(),
 * beginCompression(..) and compress(..) do after their licence lines, then run the writer's own
 * methods.
 */
final class ZipTestSupport
{
    static void createArchive(TElZipWriter Writer)
    {
        Writer.FNewArchive = true;
        Writer.FOpened = true;
        Writer.getDirectory().clear();
        Writer.FArchiveEntries.clear();
        Writer.FOwnOutputStream = false;
        Writer.FOutputStream = null;
        if ((Writer.FMimeType != null) && (Writer.FMimeType.length() > 0))
        {
            TElZipArchiveDirectoryEntry Entry = Writer.getDirectory().addNewEntry("mimetype");
            Entry.setIsDirectory(false);
            Entry.setCompressionMethod(0);
            Entry.setInputData(SBStrUtils.strToUTF8(Writer.FMimeType));
        }
    }

    /** beginCompression(Destination); a null destination rewrites the opened archive in place. */
    static void beginCompression(TElZipWriter Writer, TElStream Destination)
    {
        Writer.FSameArchive = Destination == null;
        Writer.FOutputStream = Destination == null ? Writer.FWorkStream : Destination;
        Writer.FOwnOutputStream = false;
        Writer.FCompressing = true;
        // internalBeginCompression() after its licence lines
        if ((Writer.FCompressionAlgorithm != 8) && (Writer.FCompressionAlgorithm != 9) && (Writer.FCompressionAlgorithm != 0) && (Writer.FCompressionAlgorithm != 12))
            throw new EElZipError("Unsupported compression algorithm");
        Writer.FEntryCounter = 0;
        Writer.FOverallTotal = Writer.calculateTotalCompressionSize();
        Writer.FOverallProcessed = 0;
        Writer.FBuffer = new byte[65536];
        if (!Writer.FSameArchive)
            Writer.FOutputStreamBeginOffset = Writer.FOutputStream.getPosition();
        else
        {
            Writer.FOutputStreamBeginOffset = 0;
            Writer.FOutputStream.seek(0, TSBSeekOrigin.soFromBeginning);
        }
        if (!Writer.getNewArchive())
            Writer.copyCompressedEntries();
        Writer.internalUpdateCompression();
    }

    /** compress(Destination): a whole single-pass write. */
    static void compress(TElZipWriter Writer, TElStream Destination)
    {
        try
        {
            beginCompression(Writer, Destination);
            Writer.internalFinishCompression();
        }
        finally
        {
            Writer.FCompressing = false;
            Writer.FOutputStream = null;
        }
    }
}
