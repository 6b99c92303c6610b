/*
 * Tests ZIP records and extra-field lists at the byte level. Each record is saved to a memory
 * stream, read back into a fresh instance and saved again, and the bytes must match. Sizes and
 * fields are checked at fixed offsets. Buffers built with LE check extra-field parsing into typed
 * extension classes, including how Zip64 item contents depend on which header fields are set to -1
 * or 0xFFFF beforehand. Further tests cover the error messages for malformed input and which
 * record kinds TElZipProcessor takes as a local header.
 */
package ObnoRix.ZIP;

import static org.junit.Assert.*;

import ObnoRix.Base.TElMemoryStream;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The records and the extra-field list. */
public class RecordsTest
{
    /** Little-endian byte builder. */
    private static final class LE
    {
        final ByteArrayOutputStream Out = new ByteArrayOutputStream();

        /**
         * Writes the low Count bytes of Value, least significant first, so n(0xBEEF, 2) gives EF
         * BE. Bits above Count bytes are dropped.
         */
        LE n(long Value, int Count)
        {
            for (int i = 0; i < Count; i++)
                Out.write((int) (Value >>> (8 * i)));
            return this;
        }

        LE b(byte[] Bytes)
        {
            Out.writeBytes(Bytes);
            return this;
        }

        byte[] get()
        {
            return Out.toByteArray();
        }
    }

    /**
     * Names and comments are stored as raw bytes, so tests compare them in ASCII.
     */
    private static byte[] ascii(String S)
    {
        return S.getBytes(StandardCharsets.US_ASCII);
    }

    private static TElMemoryStream streamOf(byte[] Bytes)
    {
        TElMemoryStream S = new TElMemoryStream();
        S.write(Bytes, 0, Bytes.length);
        // Rewinds the stream so that loaders read from the first byte.
        S.setPosition(0);
        return S;
    }

    /**
     * Saves with a null second argument, then reads the whole stream back from position 0.
     */
    private static byte[] saved(TElZipEntity Rec)
    {
        TElMemoryStream S = new TElMemoryStream();
        Rec.saveToStream(S, null);
        byte[] All = new byte[(int) S.getLength()];
        S.setPosition(0);
        S.read(All, 0, All.length);
        return All;
    }

    /**
     * Saves Rec, reads the signature as a reader does (none when Signature is 0), loads the rest
     * into Dest, checks that the whole record was read and that Dest saves the same bytes.
     */
    private static byte[] roundTrip(TElZipEntity Rec, int Signature, TElZipEntity Dest)
    {
        byte[] All = saved(Rec);
        TElMemoryStream S = streamOf(All);
        if (Signature != 0)
        {
            byte[] Sig = new byte[4];
            S.read(Sig, 0, 4);
            assertEquals(Signature, SBZipUtils.bufferToUINT32(Sig, 0));
        }
        Dest.loadFromStream(S, null);
        // The load has to stop exactly at the end of the bytes that were saved, neither short nor
        // past them.
        assertEquals(All.length, S.getPosition());
        assertArrayEquals(All, saved(Dest));
        return All;
    }

    /**
     * fail throws AssertionError, which is not caught below, so an action that throws nothing
     * fails the test.
     */
    private static void assertZipError(String Message, Runnable Action)
    {
        try
        {
            Action.run();
            fail("expected EElZipError: " + Message);
        }
        catch (EElZipError E)
        {
            assertEquals(Message, E.getMessage());
        }
    }

    @Test
    public void recordsRoundTripThroughStreams()
    {
        // local header: both sizes marked, so the Zip64 item carries both
        TElZipLocalFileHeader L = new TElZipLocalFileHeader();
        L.setVersionNeededToExtract(45);
        L.setCompressionMethod(8);
        L.setCRC32(0xCAFEBABE);
        L.setCompressedSize(-1);
        L.setOriginalSize(-1);
        L.setFileName(ascii("dir/a.txt"));
        TElZipEntityZip64InfoExtension Z = new TElZipEntityZip64InfoExtension();
        L.getExtensions().addExtension(Z);
        Z.setOriginalSize(0x123456789L);
        Z.setCompressedSize(0x100000000L);
        TElZipEntityCustomExtension C = new TElZipEntityCustomExtension();
        C.setExtensionType(0xCAFE);
        C.setExtensionData(new byte[] { 1, 2, 3 });
        L.getExtensions().addExtension(C);
        TElZipLocalFileHeader L2 = new TElZipLocalFileHeader();
        byte[] B = roundTrip(L, SBZipUtils.ZIP_SIGNATURE_LOCAL_FILE_HEADER, L2);
        // 30 fixed bytes, plus 9 for the name, plus the Zip64 item (4-byte item header, 8-byte
        // original size, 8-byte compressed size), plus the custom item (4 + 3 data bytes), gives
        // 66.
        assertEquals(30 + 9 + 20 + 7, B.length);
        assertEquals(B.length, L2.getBodySize());
        // The CRC-32 sits at offset 14 and the name length at offset 26 of the local header.
        assertEquals(0xCAFEBABE, SBZipUtils.bufferToUINT32(B, 14));
        assertEquals(9, SBZipUtils.bufferToUINT16(B, 26));
        assertEquals(-1, L2.getCompressedSize());
        assertEquals("dir/a.txt", new String(L2.getFileName(), StandardCharsets.US_ASCII));
        assertEquals(0x123456789L, ((TElZipEntityZip64InfoExtension) L2.getExtensions().getExtensions(0)).getOriginalSize());
        assertEquals(0x100000000L, ((TElZipEntityZip64InfoExtension) L2.getExtensions().getExtensions(0)).getCompressedSize());
        assertEquals(0xCAFE, L2.getExtensions().getExtensions(1).getExtensionType());

        // central header: only offset and disk marked; they must be set before the Zip64 item loads
        TElZipCentralFileHeader H = new TElZipCentralFileHeader();
        H.setVersionMadeBy(0x031E);
        H.setCompressedSize(1000);
        H.setOriginalSize(5000);
        H.setLocalHeaderOffset(-1);
        H.setDiskNumberStart(0xFFFF);
        H.setExternalFileAttributes(0x81A40000);
        H.setFileName(ascii("a.txt"));
        H.setFileComment(ascii("note"));
        Z = new TElZipEntityZip64InfoExtension();
        H.getExtensions().addExtension(Z);
        Z.setRelativeHeaderOffset(0x100000010L);
        Z.setDiskStart(2);
        TElZipCentralFileHeader H2 = new TElZipCentralFileHeader();
        B = roundTrip(H, SBZipUtils.ZIP_SIGNATURE_CENTRAL_FILE_HEADER, H2);
        // 46 fixed bytes, plus the 5-byte name, plus the Zip64 item (4 header + 8 offset + 4
        // disk), plus the 4-byte comment, gives 71.
        assertEquals(46 + 5 + 16 + 4, B.length);
        assertEquals(B.length, H2.getBodySize());
        // The item's size field follows its 2-byte type just after the name and holds 12: 8 for
        // the offset and 4 for the disk.
        assertEquals(12, SBZipUtils.bufferToUINT16(B, 46 + 5 + 2));
        // External attributes sit at offset 38 of the central header.
        assertEquals(0x81A40000, SBZipUtils.bufferToUINT32(B, 38));
        assertEquals(5000, H2.getOriginalSize());
        assertEquals("note", new String(H2.getFileComment(), StandardCharsets.US_ASCII));
        Z = (TElZipEntityZip64InfoExtension) H2.getExtensions().getExtensions(0);
        assertEquals(0x100000010L, Z.getRelativeHeaderOffset());
        assertEquals(2, Z.getDiskStart());

        TElZipEndOfCentralDirectory E = new TElZipEndOfCentralDirectory();
        E.setEntriesOnDiskCount(3);
        E.setEntriesCount(3);
        E.setCentralDirSize(150);
        E.setCentralDirOffset(-1);
        E.setComment(ascii("hello"));
        TElZipEndOfCentralDirectory E2 = new TElZipEndOfCentralDirectory();
        B = roundTrip(E, SBZipUtils.ZIP_SIGNATURE_END_OF_CENTRAL_DIR, E2);
        // 22 fixed bytes plus the 5-byte comment; the comment length is at offset 20.
        assertEquals(27, B.length);
        assertEquals(5, SBZipUtils.bufferToUINT16(B, 20));
        assertEquals(-1, E2.getCentralDirOffset());
        assertEquals("hello", new String(E2.getComment(), StandardCharsets.US_ASCII));

        TElZip64EndOfCentralDirectory V1 = new TElZip64EndOfCentralDirectory();
        V1.setVersionMadeBy(45);
        V1.setEntriesCount(70000);
        V1.setCentralDirOffset(0x100000000L);
        TElZip64EndOfCentralDirectory V1b = new TElZip64EndOfCentralDirectory();
        B = roundTrip(V1, SBZipUtils.ZIP64_SIGNATURE_END_OF_CENTRAL_DIR, V1b);
        // The 8-byte size at offset 4 counts what follows it, 56 - 4 - 8 = 44.
        assertEquals(56, B.length);
        assertEquals(44L, SBZipUtils.bufferToUINT64(B, 4));
        // The structure version is not set on V1, yet it reads back as 1.
        assertEquals(1, V1b.getStructureVersion());
        assertEquals(70000L, V1b.getEntriesCount());
        assertEquals(0x100000000L, V1b.getCentralDirOffset());

        TElZip64EndOfCentralDirectory V2 = new TElZip64EndOfCentralDirectory();
        V2.setStructureVersion(2);
        V2.setCompressionMethod(8);
        V2.setCompressedSize(300);
        V2.setOriginalSize(900);
        V2.setEncryptionAlgorithm(0x660E);
        V2.setKeyLength(128);
        V2.setEncryptionFlags(1);
        V2.setHashAlgortihm(0x8004);
        TElZip64EndOfCentralDirectory V2b = new TElZip64EndOfCentralDirectory();
        B = roundTrip(V2, SBZipUtils.ZIP64_SIGNATURE_END_OF_CENTRAL_DIR, V2b);
        // Setting structure version 2 adds 28 bytes of fields to the 56-byte version-1 record.
        assertEquals(84, B.length);
        assertEquals(2, V2b.getStructureVersion());
        assertEquals(900L, V2b.getOriginalSize());
        assertEquals(0x660E, V2b.getEncryptionAlgorithm());
        assertEquals(0x8004, V2b.getHashAlgorithm());

        TElZip64EndOfCentralDirectoryLocator Loc = new TElZip64EndOfCentralDirectoryLocator();
        Loc.setOffset(0x123456789AL);
        Loc.setTotalDiskCount(1);
        TElZip64EndOfCentralDirectoryLocator Loc2 = new TElZip64EndOfCentralDirectoryLocator();
        roundTrip(Loc, SBZipUtils.ZIP64_SIGNATURE_END_OF_CENTRAL_DIR_LOCATOR, Loc2);
        assertEquals(0x123456789AL, Loc2.getOffset());

        // archive extra data: 32-bit item sizes. As the first-commit code stands, its save() writes
        // no signature and its list is switched to 32-bit sizes only on load (both reported).
        TElZipArchiveExtraData X = new TElZipArchiveExtraData();
        X.getExtensions().setSize32Bit(true);
        C = new TElZipEntityCustomExtension();
        C.setExtensionType(0xBEEF);
        C.setExtensionData(new byte[] { 5, 6, 7 });
        X.getExtensions().addExtension(C);
        TElZipArchiveExtraData X2 = new TElZipArchiveExtraData();
        // Signature 0 makes roundTrip read no signature before the load.
        B = roundTrip(X, 0, X2);
        // A 4-byte length of 9 (2 type + 4 size + 3 data), then the item with a 4-byte size field.
        assertArrayEquals(new LE().n(9, 4).n(0xBEEF, 2).n(3, 4).b(new byte[] { 5, 6, 7 }).get(), B);
        assertArrayEquals(new byte[] { 5, 6, 7 }, ((TElZipEntityCustomExtension) X2.getExtensions().getExtensions(0)).getExtensionData());
    }

    /** Signature extension body: version 1, SHA-256, issuer "CN", serial {1,2}, signature {9,9,9}. */
    private static byte[] signatureBody()
    {
        // 17 bytes: version, hash algorithm, then three 2-byte length-prefixed fields: issuer,
        // serial and signature.
        return new LE().n(1, 2).n(0x800C, 2).n(2, 2).b(ascii("CN")).n(2, 2).b(new byte[] { 1, 2 }).n(3, 2).b(new byte[] { 9, 9, 9 }).get();
    }

    @Test
    public void extraFieldBufferParsesIntoItsClassesAndSavesBack()
    {
        byte[] Sig = signatureBody();
        // Six items: a Zip64 item holding the offset (8), an extended timestamp (flag byte and
        // time, 5), a 7-byte item read as WinZip AES, the signature body, a certificate-store item
        // with two bytes, and an empty custom item.
        byte[] Buf = new LE()
                .n(0x0001, 2).n(8, 2).n(0x123456789L, 8)
                .n(0x5455, 2).n(5, 2).n(1, 1).n(0x5F000000, 4)
                .n(0x9901, 2).n(7, 2).n(2, 2).n(0x4541, 2).n(3, 1).n(8, 2)
                .n(0x0015, 2).n(Sig.length, 2).b(Sig)
                .n(0x0014, 2).n(2, 2).n(0x0707, 2)
                .n(0xCAFE, 2).n(0, 2)
                .get();
        // only the offset is marked, so the 8-byte Zip64 item holds the offset alone
        TElZipCentralFileHeader H = new TElZipCentralFileHeader();
        H.setLocalHeaderOffset(-1);
        TElZipEntityExtensions List = H.getExtensions();
        // The header owns the list, so the offset set to -1 above decides what the Zip64 item is
        // read as.
        List.loadFromBuffer(Buf, 0, Buf.length);
        assertEquals(6, List.getExtensionCount());
        TElZipEntityZip64InfoExtension Z = (TElZipEntityZip64InfoExtension) List.getExtensions(0);
        assertEquals(0x123456789L, Z.getRelativeHeaderOffset());
        // Sizes that are not marked are not read and stay 0.
        assertEquals(0L, Z.getOriginalSize());
        assertEquals(0L, Z.getCompressedSize());
        assertEquals(0x5F000000, ((TElZipEntityExtendedTimestampExtension) List.getExtensions(1)).getModifyTime());
        assertEquals(3, ((TElZipEntityWinZipAESExtension) List.getExtensions(2)).getKeyStrength());
        TElZipEntitySignatureExtension S = (TElZipEntitySignatureExtension) List.getExtensions(3);
        assertEquals(0x800C, S.getHashAlgorithm());
        assertArrayEquals(ascii("CN"), S.getIssuerName());
        assertArrayEquals(new byte[] { 1, 2 }, S.getSerialNumber());
        assertArrayEquals(new byte[] { 9, 9, 9 }, S.getSignature());
        assertArrayEquals(new byte[] { 7, 7 }, ((TElZipEntityCertificateStoreExtension) List.getExtensions(4)).getExtensionData());
        assertEquals(0x0014, List.getExtensions(4).getExtensionType());
        assertEquals(0xCAFE, List.getExtensions(5).getExtensionType());
        // Saving gives back the input byte for byte, so the item order and the unknown types
        // survive.
        assertArrayEquals(Buf, List.save());
        assertEquals(Buf.length, List.getBodySize());

        // with a size marked as well, the same 8 bytes are too short for the Zip64 item
        H.setOriginalSize(-1);
        // Two marked values need 16 bytes, but the item holds 8.
        assertZipError("Extensions parsing error", () -> List.loadFromBuffer(Buf, 0, Buf.length));
        // in a central header each size stands on its own; what follows the marked values is
        // passed over
        H.setLocalHeaderOffset(0);
        // Only the original size is still marked, so its value comes from the first 8 bytes and
        // the trailing 4 bytes are skipped.
        byte[] Zip64 = new LE().n(0x0001, 2).n(12, 2).n(0x123456789L, 8).n(0, 4).get();
        List.loadFromBuffer(Zip64, 0, Zip64.length);
        Z = (TElZipEntityZip64InfoExtension) List.getExtensions(0);
        assertEquals(0x123456789L, Z.getOriginalSize());
        assertEquals(0L, Z.getCompressedSize());

        // Unix1: access time, modification time, UID, GID
        byte[] Unix = new LE().n(0x5855, 2).n(12, 2).n(1000000000, 4).n(1200000000, 4).n(1000, 2).n(100, 2).get();
        List.loadFromBuffer(Unix, 0, Unix.length);
        TElZipEntityUnix1Extension U = (TElZipEntityUnix1Extension) List.getExtensions(0);
        assertEquals(1000000000, U.getAccessTime());
        assertEquals(1200000000, U.getModifyTime());
        assertArrayEquals(Unix, List.save());

        // strong encryption: recipient hashes of an algorithm other than SHA-1 keep their size
        byte[] Strong = new LE().n(0x0017, 2).n(32, 2).n(2, 2).n(0x6610, 2).n(256, 2).n(1, 2).n(1, 4)
                .n(0x8003, 2).n(16, 2).n(0x0102030405060708L, 8).n(0x1112131415161718L, 8).get();
        List.loadFromBuffer(Strong, 0, Strong.length);
        assertArrayEquals(Strong, List.save());
        // as the reader copies it into the entry
        TElZipEntityStrongEncryptionExtension Copy = new TElZipEntityStrongEncryptionExtension();
        Copy.assign(List.getExtensions(0));
        // The copy's body size is 32, the same as the parsed body.
        assertEquals(32, Copy.getBodySize());
    }

    @Test
    public void errorPathsTheCodeChecks()
    {
        TElZipEntityExtensions List = new TElZipEntityExtensions();
        // an item longer than the buffer, and an item header cut short
        byte[] Long = new LE().n(0xCAFE, 2).n(10, 2).n(0, 3).get();
        assertZipError("Extensions parsing error", () -> List.loadFromBuffer(Long, 0, Long.length));
        // After an empty first item, only 2 of the second item's 4 header bytes are present.
        byte[] Short = new LE().n(0xCAFE, 2).n(0, 2).n(0xBEEF, 2).get();
        assertZipError("Extensions parsing error", () -> List.loadFromBuffer(Short, 0, Short.length));

        assertZipError("Invalid archive extra data size",
                () -> new TElZipArchiveExtraData().loadFromStream(streamOf(new LE().n(0x80000000L, 4).get()), null));
        assertZipError("Invalid Zip64 end of central directory record",
                () -> new TElZip64EndOfCentralDirectory().loadFromStream(streamOf(new LE().n(40, 8).n(0, 40).get()), null));

        // a central directory signature record of length 0 loads; a filled one is parsed by the
        // signature extension
        TElZipCentralDirectorySignature D = new TElZipCentralDirectorySignature();
        D.loadFromStream(streamOf(new LE().n(0, 2).get()), null);
        // An empty record still reports version 1 and an empty, not null, signature.
        assertEquals(1, D.getVersion());
        assertEquals(0, D.getCentralSignature().length);
        byte[] Sig = signatureBody();
        D.loadFromStream(streamOf(new LE().n(Sig.length, 2).b(Sig).get()), null);
        assertEquals(0x800C, D.getHashAlgorithm());
        assertArrayEquals(new byte[] { 9, 9, 9 }, D.getCentralSignature());
    }

    @Test
    public void processorLoadsOnlyLocalHeaders()
    {
        TElZipProcessor P = new TElZipProcessor();
        TElZipLocalFileHeader L = new TElZipLocalFileHeader();
        L.setFileName(ascii("x"));
        TElMemoryStream S = streamOf(saved(L));
        TElZipLocalFileHeader[] Holder = new TElZipLocalFileHeader[1];
        assertTrue(P.processLocalHeader(S, Holder));
        assertArrayEquals(ascii("x"), Holder[0].getFileName());
        // The stream stops after 30 fixed bytes plus the 1-byte name.
        assertEquals(31, S.getPosition());

        TElZipCentralFileHeader H = new TElZipCentralFileHeader();
        // A central header gives false, and the holder keeps its previous header.
        assertFalse(P.processLocalHeader(streamOf(saved(H)), Holder));
    }
}
