/*
 * Unchecked exception carrying only a message, with no cause.
 */
package ObnoRix.ZIP;

public class EElZipFatalError extends RuntimeException
{
    public EElZipFatalError(String message)
    {
        super(message);
    }
}
