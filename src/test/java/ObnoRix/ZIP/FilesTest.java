/*
 * Tests that the ZIP writer adds real files and folders from a temporary folder, and then checks
 * the archive bytes with the JDK and Commons Compress readers. Each test first calls makeFiles,
 * which fills Dir and Top, and then builds a writer through WriterTest helpers. The tests cover
 * entry names and order, masks, the replace modes and the user-action callback, overwriting an
 * output file, and missing paths.
 */
package ObnoRix.ZIP;

import static org.junit.Assert.*;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElVFSOutputFileStream;
import ObnoRix.Base.TSBFileShareMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Files and folders on disk. */
public class FilesTest
{
    static final long TIME = 1589000000000L; // an even second, as DOS times keep

    @Rule
    public TemporaryFolder Tmp = new TemporaryFolder();

    /**
     * Set by makeFiles; null until a test calls it.
     */
    File Dir, Top;

    /** Dir = dir/{a.txt, b.log, sub/c.txt}, Top = top.txt next to it. */
    void makeFiles() throws Exception
    {
        Dir = Tmp.newFolder("dir");
        write(new File(Dir, "a.txt"), "aaa");
        write(new File(Dir, "b.log"), "bbb");
        write(new File(Tmp.newFolder("dir", "sub"), "c.txt"), "ccc");
        Top = new File(Tmp.getRoot(), "top.txt");
        write(Top, "top");
        // Only Top gets a fixed time, so the entry time and the time the JDK reads back can be
        // compared exactly with TIME.
        Files.setLastModifiedTime(Top.toPath(), FileTime.fromMillis(TIME));
    }

    static void write(File F, String Text) throws Exception
    {
        Files.write(F.toPath(), Text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File F) throws Exception
    {
        return new String(Files.readAllBytes(F.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void fileFolderAndFolderContents() throws Exception
    {
        makeFiles();
        TElZipWriter W = WriterTest.newArchive();
        // The entry is built at add time, and its size (3 bytes for "top") and modification time
        // come from the file on disk.
        TElZipArchiveDirectoryEntry T = W.add(Top.getPath());
        assertEquals("top.txt", T.getFileName());
        assertEquals(3, T.getFileSize());
        assertEquals(TIME, T.getAttributes().getModTime().getTime());
        write(Top, "changed later"); // the data is read at compression
        // The second write moves the file's time, so it is put back to keep the time check below
        // equal to TIME.
        Files.setLastModifiedTime(Top.toPath(), FileTime.fromMillis(TIME));
        W.add(Dir.getPath());
        byte[] Zip = WriterTest.compress(W);
        // Entries keep the order they were added in, and a folder comes before its contents. Names
        // are relative to the parent of the added path, so "dir" itself appears as "dir/".
        assertEquals(List.of("top.txt", "dir/", "dir/a.txt", "dir/b.log", "dir/sub/", "dir/sub/c.txt"), WriterTest.names(Zip));
        try (java.util.zip.ZipFile J = WriterTest.jdk(Zip); ZipFile Z = WriterTest.commons(Zip))
        {
            assertEquals("changed later", new String(J.getInputStream(J.getEntry("top.txt")).readAllBytes(), StandardCharsets.UTF_8));
            assertEquals("ccc", new String(J.getInputStream(J.getEntry("dir/sub/c.txt")).readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(TIME, J.getEntry("top.txt").getTime());
            // External attributes are checked with the commons reader: 0x20 for the plain file and
            // 0x10 for the folder entry.
            assertEquals(0x20, Z.getEntry("top.txt").getExternalAttributes());
            assertEquals(0x10, Z.getEntry("dir/").getExternalAttributes());
        }

        TElZipWriter C = WriterTest.newArchive();
        // Unlike add, addDirContents leaves out the folder's own name, so the names start below
        // Dir.
        C.addDirContents(Dir.getPath());
        assertEquals(List.of("a.txt", "b.log", "sub/", "sub/c.txt"), WriterTest.names(WriterTest.compress(C)));
    }

    @Test
    public void maskAddsMatchingFilesOnlyAndIsClearedAfter() throws Exception
    {
        makeFiles();
        TElZipWriter W = WriterTest.newArchive();
        // The mask matches a.txt only, because c.txt sits in sub and the mask is not applied below
        // Dir.
        W.add(Dir.getPath() + "/*.txt");
        // A mask that matches nothing adds no entry, and add returns null.
        assertNull(W.add(Dir.getPath() + "/*.xyz"));
        // a name mask is matched against the name alone
        assertNotNull(W.add(Dir.getPath() + "/b?l*"));
        assertNotNull(W.add(Top.getPath()));
        assertEquals(List.of("a.txt", "b.log", "top.txt"), WriterTest.names(WriterTest.compress(W)));
    }

    @Test
    public void replaceModes() throws Exception
    {
        makeFiles();
        TElZipWriter W = WriterTest.newArchive();
        TElZipArchiveDirectoryEntry E = W.add(Top.getPath());
        W.setReplaceMode(TSBArcReplaceMode.armNever);
        // armNever returns the existing entry unchanged.
        assertSame(E, W.add(Top.getPath()));
        W.setReplaceMode(TSBArcReplaceMode.armAlways);
        // E is read for the first argument before the assignment runs, so this compares the old
        // entry with the new one and leaves the new one in E.
        assertNotSame(E, E = W.add(Top.getPath()));

        // armUpdate replaces only when the file on disk is newer than the entry
        W.setReplaceMode(TSBArcReplaceMode.armUpdate);
        // The disk time equals the entry's time, so the entry is kept.
        assertSame(E, W.add(Top.getPath()));
        // The entry is moved 10 s back, so the file on disk is now newer and the next add replaces
        // it.
        E.getAttributes().setModTime(new Date(TIME - 10000));
        assertNotSame(E, E = W.add(Top.getPath()));

        W.setReplaceMode(TSBArcReplaceMode.armAsk);
        int[] Answer = new int[1];
        List<Object> Asked = new ArrayList<Object>();
        // The handler records the event code and the Param it receives, then returns whatever
        // Answer[0] holds.
        W.setOnUserActionNeeded(new TSBZipUserActionNeededEvent((Sender, ForEvent, Description, Param) -> {
            Asked.add(ForEvent);
            Asked.add(Param);
            return Answer[0];
        }));
        Answer[0] = 4097;
        assertSame(E, W.add(Top.getPath()));
        // The handler was called once, with event code 4103 and the existing entry as Param.
        assertEquals(List.of(4103, E), Asked);
        Answer[0] = 4098;
        assertEquals("File is already in archive", assertThrows(EElZipFatalError.class, () -> W.add(Top.getPath())).getMessage());
        Answer[0] = 0;
        assertEquals("Invalid action requested", assertThrows(EElZipFatalError.class, () -> W.add(Top.getPath())).getMessage());
        Answer[0] = 4099;
        assertNotSame(E, W.add(Top.getPath()));
        // No replacement adds a second entry, so the list still holds one.
        assertEquals(1, W.FArchiveEntries.getCount());
    }

    @Test
    public void compressToAFileAsksBeforeOverwriting() throws Exception
    {
        makeFiles();
        File Out = Tmp.newFile("out.zip");
        write(Out, "old");
        TElZipWriter W = WriterTest.newArchive();
        W.add(Top.getPath());
        // with no handler the default answer is no answer
        assertEquals("Invalid action requested", assertThrows(EElZipFatalError.class, () -> W.compress(Out.getPath())).getMessage());
        List<Integer> Asked = new ArrayList<Integer>();
        int[] Answer = { 4098 };
        W.setOnUserActionNeeded(new TSBZipUserActionNeededEvent((Sender, ForEvent, Description, Param) -> {
            Asked.add(ForEvent);
            return Answer[0];
        }));
        assertEquals("File already exists", assertThrows(EElZipFatalError.class, () -> W.compress(Out.getPath())).getMessage());
        assertEquals("File already exists", assertThrows(EElZipFatalError.class, () -> W.beginCompression(Out.getPath())).getMessage());
        // The refused writes left the old file's bytes in place.
        assertEquals("old", read(Out));
        Answer[0] = 4097;
        // With 4097 the call goes past the overwrite question and stops at the licence check.
        assertThrows(EElLicenseError.class, () -> W.compress(Out.getPath()));
        assertThrows(EElLicenseError.class, () -> W.beginCompression(Out.getPath()));
        // a refused start leaves no pass open, to a file or to a stream
        assertThrows(EElLicenseError.class, () -> W.beginCompression(Out.getPath()));
        assertThrows(EElLicenseError.class, () -> W.beginCompression(new ObnoRix.Base.TElMemoryStream()));
        assertThrows(EElLicenseError.class, () -> W.beginCompression(new ObnoRix.Base.TElMemoryStream()));
        // Only the five path-based calls asked, each with event 4100; the two stream calls asked
        // nothing.
        assertEquals(List.of(4100, 4100, 4100, 4100, 4100), Asked);

        // behind the licence check: the stream the adapter creates for a path
        TElZipWriter F = WriterTest.newArchive();
        F.add(Top.getPath());
        File Disk = new File(Tmp.getRoot(), "disk.zip");
        TElVFSOutputFileStream OutFS = new TElVFSOutputFileStream();
        // A zero result is expected, with the created stream left in OutFS.Stream.
        assertEquals(0, F.currentFSAdapter().getFileStream(Disk.getPath(), 4, TSBFileShareMode.ssmExclusive, OutFS));
        ZipTestSupport.compress(F, OutFS.Stream);
        // The stream is released before the JDK reader opens Disk.
        OutFS.Stream.Free();
        try (java.util.zip.ZipFile J = new java.util.zip.ZipFile(Disk))
        {
            assertEquals("top", new String(J.getInputStream(J.getEntry("top.txt")).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void missingPathIsInvalid() throws Exception
    {
        TElZipWriter W = WriterTest.newArchive();
        String Missing = new File(Tmp.getRoot(), "missing").getPath();
        // A path that does not exist gives the same message from add and from addDirContents.
        assertEquals("Invalid path", assertThrows(EElZipError.class, () -> W.add(Missing)).getMessage());
        assertEquals("Invalid path", assertThrows(EElZipError.class, () -> W.addDirContents(Missing)).getMessage());
    }
}
