/*
 * Unchecked error raised for malformed ZIP records and invalid casts.
 */
package ObnoRix.ZIP;

public class EElZipError extends RuntimeException
{
    public EElZipError(String message)
    {
        super(message);
    }
}
