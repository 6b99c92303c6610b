import ObnoRix.Base.EElLicenseError;
import ObnoRix.ZIP.TElZipWriter;

import java.nio.charset.StandardCharsets;

/**
 * What a user writes to create an archive: a new archive, two entries from buffers, compressed
 * to a file. Without a licence key the component refuses at createArchive().
 */
public class ZipExample
{
    public static void main(String[] args)
    {
        TElZipWriter Writer = new TElZipWriter(null);
        try
        {
            Writer.createArchive();
            byte[] Hello = "Hello, world".getBytes(StandardCharsets.UTF_8);
            byte[] Notes = "Second entry".getBytes(StandardCharsets.UTF_8);
            Writer.add(Hello, 0, Hello.length, "hello.txt");
            Writer.add(Notes, 0, Notes.length, "notes.txt");
            Writer.compress(args.length > 0 ? args[0] : "example.zip");
            System.out.println("Archive written with " + Writer.getDirectory().getEntriesCount() + " entries");
        }
        catch (EElLicenseError e)
        {
            System.out.println("Refused: " + e.getMessage());
        }
        finally
        {
            Writer.Free();
        }
    }
}
