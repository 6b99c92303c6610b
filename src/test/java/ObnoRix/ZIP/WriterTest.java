package ObnoRix.ZIP;

import static org.junit.Assert.*;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.Base.TSBSeekOrigin;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;
import org.junit.Test;

/** New archives written to a stream, read back by other readers. */
public class WriterTest
{
    static byte[] text(String Line, int Count)
    {
        return String.join("", Collections.nCopies(Count, Line)).getBytes(StandardCharsets.UTF_8);
    }

    static TElMemoryStream memory(byte[] Data)
    {
        TElMemoryStream Result = new TElMemoryStream();
        Result.write(Data, 0, Data.length);
        Result.setPosition(0);
        return Result;
    }

    static TElZipWriter newArchive()
    {
        TElZipWriter Result = new TElZipWriter(null);
        ZipTestSupport.createArchive(Result);
        return Result;
    }

    static byte[] bytesOf(TElStream Stream)
    {
        byte[] Result = new byte[(int) Stream.getLength()];
        Stream.seek(0, TSBSeekOrigin.soFromBeginning);
        Stream.read(Result, 0, Result.length);
        return Result;
    }

    static byte[] compress(TElZipWriter Writer)
    {
        TElMemoryStream Out = new TElMemoryStream();
        ZipTestSupport.compress(Writer, Out);
        return bytesOf(Out);
    }

    static ZipFile commons(byte[] Zip) throws Exception
    {
        return ZipFile.builder().setSeekableByteChannel(new SeekableInMemoryByteChannel(Zip)).get();
    }

    static java.util.zip.ZipFile jdk(byte[] Zip) throws Exception
    {
        File F = File.createTempFile("writer", ".zip");
        F.deleteOnExit();
        Files.write(F.toPath(), Zip);
        return new java.util.zip.ZipFile(F);
    }

    /** The names in central directory order, as commons-compress reads them. */
    static List<String> names(byte[] Zip) throws Exception
    {
        List<String> Result = new ArrayList<String>();
        try (ZipFile Z = commons(Zip))
        {
            for (ZipArchiveEntry E : Collections.list(Z.getEntries()))
                Result.add(E.getName());
        }
        return Result;
    }

    static byte[] content(ZipFile Z, String Name) throws Exception
    {
        return Z.getInputStream(Z.getEntry(Name)).readAllBytes();
    }

    static long crc(byte[] Data)
    {
        CRC32 C = new CRC32();
        C.update(Data);
        return C.getValue();
    }

    @Test
    public void entriesFromBufferStreamAndEventReadBack() throws Exception
    {
        byte[] A = text("stored line\n", 300), B = text("deflated line\n", 400), C = text("third\n", 50);
        byte[] D = text("bzip2 line\n", 500), E = text("from the event\n", 70);
        TElZipWriter W = newArchive();
        W.setCompressionLevel(9);
        W.setCompressionAlgorithm(0);
        W.add(A, 0, A.length, "stored.txt");
        W.setCompressionAlgorithm(8);
        W.add(memory(B), "deflated.txt");
        W.add(memory(C));
        W.setCompressionAlgorithm(12);
        W.add(D, 0, D.length, "bz.txt");
        W.getDirectory().addEntry("event.txt");
        W.setOnCompressionStreamNeeded(new TSBZipCompressionStreamNeededEvent((Sender, Entry) -> memory(E)));
        W.setArchiveComment("a comment");
        byte[] Zip = compress(W);

        String[] Names = { "stored.txt", "deflated.txt", "entry3", "bz.txt", "event.txt" };
        byte[][] Data = { A, B, C, D, E };
        int[] Methods = { ZipEntry.STORED, ZipEntry.DEFLATED, ZipEntry.DEFLATED, 12, ZipEntry.DEFLATED };
        assertEquals(List.of(Names), names(Zip));
        // java.util.zip refuses a whole archive with a bzip2 entry: commons-compress reads it
        try (ZipFile Z = commons(Zip))
        {
            for (int i = 0; i < Names.length; i++)
            {
                assertArrayEquals(Names[i], Data[i], content(Z, Names[i]));
                assertEquals(Methods[i], Z.getEntry(Names[i]).getMethod());
                assertEquals(crc(Data[i]), Z.getEntry(Names[i]).getCrc());
            }
        }
        // the end record closes with the comment and its length before it
        assertEquals(9, SBZipUtils.bufferToUINT16(Zip, Zip.length - 11));
        assertEquals("a comment", new String(Zip, Zip.length - 9, 9, StandardCharsets.US_ASCII));
    }

    @Test
    public void foldersFromMakeDirAndEntriesUnderThem() throws Exception
    {
        TElZipWriter W = newArchive();
        TElZipArchiveDirectoryEntry B = W.makeDir("a\\b");
        W.add(B.getParent(), new byte[] { 1, 2, 3 }, 0, 3, "file");
        byte[] Zip = compress(W);
        assertEquals(List.of("a/", "a/b/", "a/file"), names(Zip));
        try (java.util.zip.ZipFile J = jdk(Zip))
        {
            assertTrue(J.getEntry("a/b/").isDirectory());
            assertArrayEquals(new byte[] { 1, 2, 3 }, J.getInputStream(J.getEntry("a/file")).readAllBytes());
        }
    }

    @Test
    public void mimeTypeEntryComesFirstAndStored() throws Exception
    {
        byte[] Data = text("content", 10);
        TElZipWriter W = newArchive();
        W.setMimeType("application/epub+zip");
        W.add(Data, 0, Data.length, "content.txt");
        byte[] Zip = compress(W);
        assertEquals(List.of("mimetype", "content.txt"), names(Zip));
        try (ZipFile Z = commons(Zip))
        {
            assertEquals(ZipEntry.STORED, Z.getEntry("mimetype").getMethod());
            assertEquals("application/epub+zip", new String(content(Z, "mimetype"), StandardCharsets.UTF_8));
        }

        TElZipWriter Late = newArchive();
        Late.add(Data, 0, Data.length, "content.txt");
        try
        {
            Late.setMimeType("application/epub+zip");
            fail();
        }
        catch (EElZipError e)
        {
            assertEquals("Cannot add mimetype entry : it should be the first item in archive", e.getMessage());
        }
    }

    @Test
    public void startFinishedAndProgressEvents() throws Exception
    {
        TElZipWriter W = newArchive();
        for (String Name : new String[] { "a", "skip", "c" })
            W.add(new byte[100], 0, 100, Name);
        List<String> Finished = new ArrayList<String>();
        W.setOnCompressionStart(new TSBZipCompressionStartEvent((Sender, Entry) -> !Entry.getFileName().equals("skip")));
        W.setOnCompressionFinished(new TSBZipCompressionFinishedEvent((Sender, Entry) -> Finished.add(Entry.getFileName())));
        assertEquals(List.of("a", "c"), names(compress(W)));
        assertEquals(List.of("a", "c"), Finished);

        // the archive's progress event gets the overall figures; true cancels
        TElZipWriter Z = newArchive();
        Z.add(new byte[100], 0, 100, "a");
        Z.add(new byte[50], 0, 50, "b");
        List<String> Seen = new ArrayList<String>();
        Z.setOnZipProgress(new TSBZipProgressEvent((Sender, Processed, Total, OverallProcessed, OverallTotal) -> {
            Seen.add(Processed + "/" + Total + " " + OverallProcessed + "/" + OverallTotal);
            return Processed == 50;
        }));
        assertThrows(EElZipOperationCancelledError.class, () -> compress(Z));
        assertEquals(List.of("100/100 100/150", "50/50 150/150"), Seen);

        // so does the inherited OnProgress
        TElZipWriter P = newArchive();
        P.add(new byte[10], 0, 10, "a");
        P.setOnProgress(new TSBProgressEvent((Sender, Total, Current) -> Current == Total));
        assertThrows(EElZipOperationCancelledError.class, () -> compress(P));
    }

    @Test
    public void removeByMaskDropsEntriesAndTheirChildren() throws Exception
    {
        TElZipWriter W = newArchive();
        W.add(new byte[1], 0, 1, "keep.txt");
        W.add(new byte[1], 0, 1, "x.tmp");
        TElZipArchiveDirectoryEntry D = W.makeDir("d");
        W.add(D, new byte[1], 0, 1, "y.tmp");
        W.add(D, new byte[1], 0, 1, "z.txt");
        W.remove("*.tmp");
        assertEquals(3, W.FArchiveEntries.getCount());
        W.remove("d");
        assertEquals(1, W.FArchiveEntries.getCount());
        assertEquals(List.of("keep.txt"), names(compress(W)));
    }

    @Test
    public void namesInUtf8OrCodePage437() throws Exception
    {
        TElZipWriter W = newArchive();
        W.setUseUTF8Filenames(true);
        W.add(new byte[1], 0, 1, "Grüße €.txt");
        try (ZipFile Z = commons(compress(W)))
        {
            ZipArchiveEntry E = Z.getEntries().nextElement();
            assertEquals("Grüße €.txt", E.getName());
            assertTrue(E.getGeneralPurposeBit().usesUTF8ForNames());
        }

        TElZipWriter C = newArchive();
        C.add(new byte[1], 0, 1, "Grüße.txt");
        try (ZipFile Z = commons(compress(C)))
        {
            ZipArchiveEntry E = Z.getEntries().nextElement();
            assertArrayEquals("Grüße.txt".getBytes(Charset.forName("IBM437")), E.getRawName());
            assertFalse(E.getGeneralPurposeBit().usesUTF8ForNames());
        }
    }

    @Test
    public void multipassWritesOneArchive() throws Exception
    {
        TElZipWriter W = newArchive();
        TElMemoryStream Out = new TElMemoryStream();
        W.add(text("one", 100), 0, 300, "one");
        ZipTestSupport.beginCompression(W, Out);
        W.add(text("two", 100), 0, 300, "two");
        W.updateCompression();
        W.add(text("three", 100), 0, 500, "three");
        W.endCompression();
        byte[] Zip = bytesOf(Out);
        assertEquals(List.of("one", "two", "three"), names(Zip));
        try (java.util.zip.ZipFile J = jdk(Zip))
        {
            assertArrayEquals(text("three", 100), J.getInputStream(J.getEntry("three")).readAllBytes());
        }
    }

    @Test
    public void zip64EndRecordFor65535Entries() throws Exception
    {
        TElZipWriter W = newArchive();
        W.setCompressionAlgorithm(0);
        for (int i = 0; i < 65535; i++)
            W.add(new byte[] { (byte) i }, 0, 1, "f" + i);
        byte[] Zip = compress(W);
        // end record (22 bytes), before it the locator (20), before that the Zip64 end record (56)
        assertEquals(SBZipUtils.ZIP64_SIGNATURE_END_OF_CENTRAL_DIR_LOCATOR, SBZipUtils.bufferToUINT32(Zip, Zip.length - 42));
        assertEquals(SBZipUtils.ZIP64_SIGNATURE_END_OF_CENTRAL_DIR, SBZipUtils.bufferToUINT32(Zip, Zip.length - 98));
        try (java.util.zip.ZipFile J = jdk(Zip); ZipFile Z = commons(Zip))
        {
            assertEquals(65535, J.size());
            assertArrayEquals(new byte[] { (byte) 65534 }, content(Z, "f65534"));
        }
    }

    @Test
    public void zip64FieldsOfLargeSizesAndOffsets()
    {
        TElZipWriter W = newArchive();
        TElZipArchiveDirectoryEntry E = W.add(new byte[1], 0, 1, "big");
        E.setFileSize(0x100000000L);
        int LocalSize = E.FLocalFileHeader.getBodySize();
        assertEquals(30 + 3 + 4 + 16, LocalSize);
        assertEquals(-1, E.FLocalFileHeader.getOriginalSize());
        assertEquals(-1, E.FCentralFileHeader.getCompressedSize());
        assertEquals(45, E.FLocalFileHeader.getVersionNeededToExtract());
        // the local header keeps its length once the data is written
        E.setCompressedSize(1000);
        E.setCRC32(0x12345678);
        assertEquals(LocalSize, E.FLocalFileHeader.getBodySize());
        E.setLocalHeaderOffset(0x100000000L);
        assertEquals(-1, E.FCentralFileHeader.getLocalHeaderOffset());
        assertEquals(46 + 3 + 4 + 24, E.FCentralFileHeader.getBodySize());
        E.setFileSize(10);
        E.setLocalHeaderOffset(10);
        assertEquals(30 + 3, E.FLocalFileHeader.getBodySize());
        assertEquals(10, E.FCentralFileHeader.getOriginalSize());
        assertEquals(20, E.FCentralFileHeader.getVersionNeededToExtract());
    }

    @Test
    public void deflate64AndBzip2LevelZeroRefused()
    {
        TElZipWriter W = newArchive();
        W.setCompressionAlgorithm(9);
        W.add(new byte[1], 0, 1, "a");
        assertEquals("Compression algorithm is not supported", assertThrows(EElZipError.class, () -> compress(W)).getMessage());

        // the level is the entry's, taken when it is added
        TElZipWriter B = newArchive();
        B.setCompressionAlgorithm(12);
        B.setCompressionLevel(0);
        B.add(new byte[1], 0, 1, "a");
        B.setCompressionLevel(9);
        assertEquals("Invalid compression level", assertThrows(EElZipError.class, () -> compress(B)).getMessage());
    }

    @Test
    public void eachEntryKeepsTheLevelItWasAddedWith() throws Exception
    {
        byte[] Data = new byte[20000];
        java.util.Random R = new java.util.Random(1);
        for (int i = 0; i < Data.length; i++)
            Data[i] = (byte) ('a' + R.nextInt(8));
        TElZipWriter W = newArchive();
        W.setCompressionLevel(1);
        W.add(Data, 0, Data.length, "fast");
        W.setCompressionAlgorithm(12);
        W.setCompressionLevel(3);
        W.add(Data, 0, Data.length, "bz");
        W.setCompressionLevel(9);
        byte[] Zip = compress(W);
        java.util.zip.Deflater D = new java.util.zip.Deflater(1, true);
        D.setInput(Data);
        D.finish();
        byte[] Fast = new byte[Data.length * 2];
        int FastSize = D.deflate(Fast);
        try (ZipFile Z = commons(Zip))
        {
            assertEquals(FastSize, Z.getEntry("fast").getCompressedSize());
            byte[] Raw = Z.getRawInputStream(Z.getEntry("bz")).readNBytes(4);
            assertEquals("BZh3", new String(Raw, StandardCharsets.US_ASCII));
            assertArrayEquals(Data, content(Z, "bz"));
        }
    }
}
