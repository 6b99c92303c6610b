/*
 * Unit tests for processing units, progress events, class factories and path-mask helpers. run
 * connects a unit to a memory stream, calls initializeProcessing, feeds the data in slices of 5000
 * bytes, calls finalizeProcessing and returns all bytes written. The round-trip and hashing tests
 * build on run.
 */
package ObnoRix.ZIP;

import static org.junit.Assert.*;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBSeekOrigin;

import java.security.MessageDigest;
import java.util.Random;

import org.junit.Test;

public class BuildTest
{
    static byte[] readAll(TElStream Stream)
    {
        // The stream length is cast to int, so only outputs that fit an int can be read.
        byte[] Result = new byte[(int) Stream.getLength()];
        // Reads from the start, whatever position the writes left behind.
        Stream.seek(0, TSBSeekOrigin.soFromBeginning);
        Stream.read(Result, 0, Result.length);
        return Result;
    }

    static byte[] run(TElZipProcessingUnit Unit, byte[] Data)
    {
        TElMemoryStream Out = new TElMemoryStream();
        Unit.setOutputStream(Out);
        Unit.initializeProcessing();
        // 40000 bytes give 8 calls of 5000; 12345 give 5000, 5000 and 2345.
        for (int i = 0; i < Data.length; i += 5000)
            Unit.processBlock(Data, i, Math.min(5000, Data.length - i));
        Unit.finalizeProcessing();
        return readAll(Out);
    }

    @Test
    public void eventsAndVirtualConstructors()
    {
        long[] Seen = new long[1];
        // The handler records the sum of its four counts and returns true only when
        // OverallProcessed exceeds 100.
        TSBZipProgressEvent Event = new TSBZipProgressEvent((Sender, Processed, Total, OverallProcessed, OverallTotal) -> {
            Seen[0] = Processed + Total + OverallProcessed + OverallTotal;
            return OverallProcessed > 100;
        });
        // 1+2+3+4 = 10 and 3 is not above 100, so the result is false.
        assertFalse(Event.invoke(null, 1, 2, 3, 4));
        assertEquals(10, Seen[0]);
        assertTrue(Event.invoke(null, 0, 0, 101, 0));
        assertSame(TElZipWriter.class, TElZipWriter.create(TElZipWriter.class, null).getClass());
        assertSame(TElZipWriter.class, TElBaseArchive.create(TElZipWriter.class, null).getClass());
        assertSame(TElZipReader.class, TElBaseArchive.create(TElZipReader.class, null).getClass());
    }

    @Test
    public void bzip2UnitsRoundTrip()
    {
        byte[] Data = new byte[40000];
        new Random(1).nextBytes(Data);
        // Every third byte is set to 'a', which gives the random data some redundancy.
        for (int i = 0; i < Data.length; i += 3)
            Data[i] = 'a';
        TElZipBZip2CompressingUnit Compressor = new TElZipBZip2CompressingUnit();
        Compressor.setCompressionLevel(5);
        byte[] Packed = run(Compressor, Data);
        TElZipBZip2DecompressingUnit Decompressor = new TElZipBZip2DecompressingUnit();
        assertArrayEquals(Data, run(Decompressor, Packed));
        assertEquals(Compressor.getCRC32(), Decompressor.getCRC32());
        // getWrittenData must equal the number of compressed bytes actually output.
        assertEquals(Packed.length, Compressor.getWrittenData());
    }

    @Test
    public void hashingUnitPassesDataThrough() throws Exception
    {
        byte[] Data = new byte[12345];
        new Random(2).nextBytes(Data);
        TElZipStrongEncryptionHashingUnit Unit = new TElZipStrongEncryptionHashingUnit();
        Unit.setHashAlgorithm(0x8004);
        assertArrayEquals(Data, run(Unit, Data));
        // The hash is compared with a SHA-1 digest of the same bytes that passed through
        // unchanged.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(Data), Unit.getHash());
    }

    @Test
    public void pathAndMaskRules()
    {
        assertTrue(SBStrUtils.pathMatchesMask("dir/sub/a.tmp", "*.tmp", false));
        // Without case sensitivity, a backslash matches '/' and '?' stands for exactly one
        // character.
        assertTrue(SBStrUtils.pathMatchesMask("DIR\\A.TMP", "dir/?.tmp", false));
        assertFalse(SBStrUtils.pathMatchesMask("DIR/A.TMP", "dir/?.tmp", true));
        // The mask has to match up to the end of the name, so a trailing ".txt" breaks the match.
        assertFalse(SBStrUtils.pathMatchesMask("a.tmp.txt", "*.tmp", false));
        assertTrue(SBStrUtils.isFileMask("dir/*.txt"));
        assertFalse(SBStrUtils.isFileMask("dir/a.txt"));
        assertEquals("dir", SBStrUtils.extractPathFromMask("dir/*.txt"));
        assertEquals("", SBStrUtils.extractPathFromMask("*.txt"));
        // A trailing separator is ignored when the last component is taken.
        assertEquals("b", SBStrUtils.pathLastComponent("a/b/"));
        assertEquals("a/b", SBStrUtils.pathTrim("a/b\\"));
        assertEquals("a/b", SBStrUtils.pathConcatenate("a", "b"));
        assertEquals("a/b", SBStrUtils.pathConcatenate("a/", "b"));
    }

    @Test(expected = EElLicenseError.class)
    public void createArchiveNeedsLicence()
    {
        // Without a licence, createArchive throws EElLicenseError.
        new TElZipWriter(null).createArchive();
    }
}
