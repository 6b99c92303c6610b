/*
 * Reports local-disk queries as int status codes instead of exceptions. Each public method checks
 * its path through toPath, does the work with java.nio, and turns caught exceptions into a code
 * with errorOf. Listing goes from enumDirectoryEntries into the recursive enumInto, which filters
 * with nameMatchesMask and fills entries with fillInfo, as getEntryInformation does. No fields are
 * kept, so calls need no order.
 */
package ObnoRix.Base;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Date;

import org.freepascal.rtl.TObject;

// File system adapter over the local disk. int results: 0 = success, else one of the codes below
// (SBCustomFSAdapter.raiseVFSAdapterErrorEx turns a code into an exception).
public class TElCustomFileSystemAdapter extends TObject {
    /**
     * Codes start at 1 because 0 means success; errorText gives each its message.
     */
    static final int ERROR_NOT_FOUND = 1;
    static final int ERROR_ACCESS_DENIED = 2;
    static final int ERROR_NOT_A_FILE = 3;
    static final int ERROR_NOT_A_DIRECTORY = 4;
    static final int ERROR_INVALID_PARAMETER = 5;
    static final int ERROR_IO = 6;

    public TElCustomFileSystemAdapter() {
        super();
    }

    /**
     * Any value outside 0 to 6, for example 7 or -1, falls through to "unknown error".
     */
    static String errorText(int code) {
        switch (code) {
            case 0: return "no error";
            case ERROR_NOT_FOUND: return "not found";
            case ERROR_ACCESS_DENIED: return "access denied";
            case ERROR_NOT_A_FILE: return "not a file";
            case ERROR_NOT_A_DIRECTORY: return "not a directory";
            case ERROR_INVALID_PARAMETER: return "invalid parameter";
            case ERROR_IO: return "I/O error";
            default: return "unknown error";
        }
    }

    // null when the string is not a usable path
    protected static Path toPath(String path) {
        if (path == null || path.length() == 0)
            return null;
        try {
            return Paths.get(path);
        } catch (InvalidPathException e) {
            return null;
        }
    }

    protected static int errorOf(Throwable e, Path p) {
        // Unwrapping first lets the IOException inside an UncheckedIOException choose the code.
        if (e instanceof UncheckedIOException)
            e = e.getCause();
        if (e instanceof NoSuchFileException)
            return ERROR_NOT_FOUND;
        if (e instanceof AccessDeniedException || e instanceof SecurityException)
            return ERROR_ACCESS_DENIED;
        // The existence check splits the two cases: a file that is present but cannot be opened
        // gives ERROR_ACCESS_DENIED, and a missing one gives ERROR_NOT_FOUND.
        if (e instanceof FileNotFoundException) // RandomAccessFile: missing or not accessible
            return (p != null && Files.exists(p)) ? ERROR_ACCESS_DENIED : ERROR_NOT_FOUND;
        return ERROR_IO;
    }

    public boolean directoryExists(String path) {
        Path p = toPath(path);
        // A null, empty or malformed path gives false instead of an exception; symbolic links are
        // followed.
        return p != null && Files.isDirectory(p);
    }

    public boolean fileExists(String path) {
        Path p = toPath(path);
        // Any existing entry that is not a folder counts, so a device node or a link to a file
        // gives true.
        return p != null && Files.exists(p) && !Files.isDirectory(p);
    }

    // Wildcard match: '*' any run of characters (separators included), '?' one character;
    // case-sensitive. A mask with no folder part is matched against the last name of the path.
    public boolean nameMatchesMask(String name, String mask) {
        if (SBStrUtils.sbExtractFilePath(mask).length() == 0)
            name = SBStrUtils.pathLastComponent(name);
        // sepEqual is false, so a '/' in the mask does not match a '\' in the name.
        return SBStrUtils.wildcardMatch(name, mask, false, true);
    }

    // mode 1: open existing read-only, 2: open existing read/write, 4: create or truncate.
    public int getFileStream(String path, int mode, TSBFileShareMode shareMode, TElVFSOutputFileStream outStream) {
        int result = 0;
        Path p = toPath(path);
        // Cleared first so that every error return leaves Stream null.
        outStream.Stream = null;
        // Any other mode, for example 3, is rejected before the disk is touched.
        if (p == null || (mode != 1 && mode != 2 && mode != 4))
            return ERROR_INVALID_PARAMETER;
        if (Files.isDirectory(p))
            return ERROR_NOT_A_FILE;
        try {
            // Only UncheckedIOException and SecurityException from the stream constructor become
            // codes; any other exception passes to the caller.
            outStream.Stream = new TElFileStream(path, mode);
        } catch (UncheckedIOException | SecurityException e) {
            result = errorOf(e, p);
        }
        return result;
    }

    // Fills list with the entries of the folder whose names match mask (null or "" = all), each
    // folder's entries sorted by name, a subfolder's contents right after it when recursive.
    // getFullName() of an item is its path relative to the folder, with '/' separators.
    public int enumDirectoryEntries(String path, String mask, boolean recursive, TElVFSEntryInformationList list) {
        int result = 0;
        Path p = toPath(path);
        // Checks run in this order: unusable path, missing path, then not a folder, each with its
        // own code.
        if (p == null)
            return ERROR_INVALID_PARAMETER;
        if (!Files.exists(p))
            return ERROR_NOT_FOUND;
        if (!Files.isDirectory(p))
            return ERROR_NOT_A_DIRECTORY;
        if (mask == null || mask.length() == 0)
            mask = "*";
        try {
            enumInto(p, "", mask, recursive, list);
        } catch (IOException | UncheckedIOException | SecurityException e) {
            // Entries added before a failure stay in list; the list is not cleared.
            result = errorOf(e, p);
        }
        return result;
    }

    private void enumInto(Path dir, String prefix, String mask, boolean recursive, TElVFSEntryInformationList list) throws IOException {
        // Children are collected first so they can be sorted; the stream itself yields them in no
        // set order.
        java.util.ArrayList<Path> children = new java.util.ArrayList<Path>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path c : ds)
                children.add(c);
        }
        // String.compareTo orders by UTF-16 code and is case-sensitive, so "B.txt" comes before
        // "a.txt".
        children.sort((a, b) -> a.getFileName().toString().compareTo(b.getFileName().toString()));
        for (Path c : children) {
            String name = c.getFileName().toString();
            // Only names are tested, and recursion below does not depend on the result, so with
            // "*.txt" a file inside folder "docs" is still listed as "docs/x.txt".
            if (nameMatchesMask(name, mask)) {
                TElVFSEntryInformation info = new TElVFSEntryInformation();
                try {
                    fillInfo(c, name, prefix + name, info);
                    list.add(info);
                } catch (NoSuchFileException e) {
                    info.Free(); // vanished since the listing
                    continue;
                }
            }
            // symbolic links to folders are not followed, so a link cycle cannot recurse forever
            if (recursive && Files.isDirectory(c, LinkOption.NOFOLLOW_LINKS))
                enumInto(c, prefix + name + "/", mask, recursive, list);
        }
    }

    public int getEntryInformation(String path, TElVFSEntryInformation info) {
        int result = 0;
        Path p = toPath(path);
        if (p == null)
            return ERROR_INVALID_PARAMETER;
        try {
            // There is no existence check first: a missing path fails in fillInfo and maps to
            // ERROR_NOT_FOUND. The name for "dir/sub/" is "sub".
            fillInfo(p, SBStrUtils.pathLastComponent(path), path, info);
        } catch (IOException | SecurityException e) {
            result = errorOf(e, p);
        }
        return result;
    }

    protected void fillInfo(Path p, String name, String fullName, TElVFSEntryInformation info) throws IOException {
        BasicFileAttributes a;
        try {
            // Links are followed, so a link to a file reports the target's type and size.
            a = Files.readAttributes(p, BasicFileAttributes.class);
        } catch (NoSuchFileException e) {
            // a dangling symbolic link: describe the link itself
            a = Files.readAttributes(p, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        }
        info.FName = name;
        info.FFullName = fullName;
        info.FDateModified = new Date(a.lastModifiedTime().toMillis());
        if (a.isDirectory()) {
            info.FFileType = TSBVFSFileType.ftDirectory;
            // Folders get 0x10 and every other entry gets 0x20; 0x01 is added below when the entry
            // is read-only.
            info.FAttributes = 0x10;
            info.FSize = 0;
        } else {
            info.FFileType = a.isRegularFile() ? TSBVFSFileType.ftFile : TSBVFSFileType.ftOther;
            info.FAttributes = 0x20;
            info.FSize = a.isRegularFile() ? a.size() : 0;
        }
        if (isReadOnly(p))
            info.FAttributes |= 0x01;
    }

    /**
     * Tries the POSIX owner-write bit, then the DOS read-only flag, then whether this process may
     * write.
     */
    protected static boolean isReadOnly(Path p) {
        try {
            PosixFileAttributes pa = Files.readAttributes(p, PosixFileAttributes.class);
            // Only the owner bit counts: a file with group write but no owner write reads as
            // read-only.
            return !pa.permissions().contains(PosixFilePermission.OWNER_WRITE);
        } catch (UnsupportedOperationException | IOException e) {
            // not a POSIX file system
        }
        try {
            return Files.readAttributes(p, DosFileAttributes.class).isReadOnly();
        } catch (UnsupportedOperationException | IOException e) {
            // This fallback reflects the current process's access rather than a stored flag, and a
            // missing file gives true.
            return !Files.isWritable(p);
        }
    }
}
