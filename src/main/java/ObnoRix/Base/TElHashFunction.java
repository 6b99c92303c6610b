/*
 * Computes MD5, SHA-1 or SHA-2 digests. The constructor picks one JDK MessageDigest from an
 * ALGORITHM constant. update then feeds it, and finish returns the digest and resets it.
 */
package ObnoRix.Base;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.freepascal.rtl.TObject;

// Message digest over java.security.MessageDigest. The crypto provider arguments are accepted and
// not used (the JDK's providers do the work).
public class TElHashFunction extends TObject {
    public static final int ALGORITHM_MD5 = 1;
    public static final int ALGORITHM_SHA1 = 2;
    public static final int ALGORITHM_SHA256 = 3;
    public static final int ALGORITHM_SHA384 = 4;
    public static final int ALGORITHM_SHA512 = 5;

    /**
     * Holds one of the ALGORITHM_ constants; it is set only after the digest was created.
     */
    protected int FAlgorithm;
    protected MessageDigest FDigest;

    public TElHashFunction(int algorithm, TElCPParameters parameters, TElCustomCryptoProviderManager manager, TElCustomCryptoProvider provider) {
        super();
        String name;
        // An unknown id fails here, before any provider lookup.
        switch (algorithm) {
            case ALGORITHM_MD5: name = "MD5"; break;
            case ALGORITHM_SHA1: name = "SHA-1"; break;
            case ALGORITHM_SHA256: name = "SHA-256"; break;
            case ALGORITHM_SHA384: name = "SHA-384"; break;
            case ALGORITHM_SHA512: name = "SHA-512"; break;
            default: throw new RuntimeException("Unsupported hash algorithm " + algorithm);
        }
        try {
            FDigest = MessageDigest.getInstance(name);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Unsupported hash algorithm " + name, e);
        }
        FAlgorithm = algorithm;
    }

    @Override
    public void Destroy() {
        // Discards any partial input; update and finish need FDigest, so they cannot be used after
        // this.
        if (FDigest != null)
            FDigest.reset();
        FDigest = null;
        super.Destroy();
    }

    public int getAlgorithm() {
        return FAlgorithm;
    }

    /**
     * A zero or negative size is ignored rather than passed to the digest.
     */
    public void update(byte[] buffer, int index, int size) {
        if (size > 0)
            FDigest.update(buffer, index, size);
    }

    // Returns the digest; the function then starts over empty.
    public byte[] finish() {
        // The result length depends on the algorithm: 16 bytes for MD5, 20 for SHA-1, 32 for
        // SHA-256, 48 for SHA-384 and 64 for SHA-512.
        return FDigest.digest();
    }
}
