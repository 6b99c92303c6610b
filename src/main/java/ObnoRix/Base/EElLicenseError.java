/*
 * Unchecked error thrown by SBUtils.checkLicenseKey, which always refuses.
 */
package ObnoRix.Base;

public class EElLicenseError extends RuntimeException {
    public EElLicenseError(String message) {
        super(message);
    }
}
