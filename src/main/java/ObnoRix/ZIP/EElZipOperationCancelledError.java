/*
 * Unchecked exception carrying only a message, with no cause.
 */
package ObnoRix.ZIP;

public class EElZipOperationCancelledError extends RuntimeException
{
    public EElZipOperationCancelledError(String message)
    {
        super(message);
    }
}
