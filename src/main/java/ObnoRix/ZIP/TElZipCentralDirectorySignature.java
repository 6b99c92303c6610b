/*
 * Reads a central directory signature record: a 2-byte length followed by a signature extension
 * body. load asks for the 2-byte prefix. dataAvailable then raises the target by the prefix value
 * and calls bodyLoaded once the whole record is in the spool. bodyLoaded parses it with a
 * temporary TElZipEntitySignatureExtension, keeps cloned copies of version, hash algorithm, issuer
 * name, serial number and signature, and frees the parser. Saving is not supported: save always
 * throws. assign clones the arrays, while the getters and setters hand arrays over by reference.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElZipCentralDirectorySignature extends TElZipEntity {
    /**
     * These defaults apply until a record is loaded or assigned.
     */
    protected int FVersion = 1;
    protected int FHashAlgorithm = 32772;
    protected byte[] FIssuerName = SBUtils.emptyArray();
    protected byte[] FSerialNumber = SBUtils.emptyArray();
    protected byte[] FSignature = SBUtils.emptyArray();

    public int getBodySize() {
        int Result = 0;
        // The reported body size is always 0.
        Result = 0;
        return Result;
    }

    protected void bodyLoaded() {
        TElZipEntitySignatureExtension Ext = new TElZipEntitySignatureExtension();

        try {
            // Parsing starts after the 2-byte prefix; FBytesNeeded - 2 is exactly the prefix
            // value.
            Ext.loadFromBuffer(super.FInputSpool, 2, super.FBytesNeeded - 2);
            this.FVersion = Ext.getVersion();
            this.FHashAlgorithm = Ext.getHashAlgorithm();
            // The arrays are cloned so they stay valid after the parser is freed in the finally
            // block.
            this.FIssuerName = SBUtils.cloneArray(Ext.getIssuerName());
            this.FSerialNumber = SBUtils.cloneArray(Ext.getSerialNumber());
            this.FSignature = SBUtils.cloneArray(Ext.getSignature());
        } finally {
            // The finally block frees the parser even when parsing throws, and bodyLoaded of the
            // base class is then skipped.
            Object[] extRef = new Object[]{ Ext };
            SBUtils.freeAndNil(extRef);
            Ext = (TElZipEntitySignatureExtension) extRef[0];
        }
        super.bodyLoaded();
    }

    public final byte[] getCentralSignature() {
        byte[] Result = new byte[]{};
        // Returns the internal array itself, so changes by a caller show up in this object.
        Result = this.FSignature;
        return Result;
    }

    public final void setCentralSignature(byte[] Value) {
        // Stores the reference without copying.
        this.FSignature = Value;
    }

    public void Destroy() {
        // Each array is released through a one-element wrapper so the helper can replace the
        // field's reference.
        byte[][] issuerNameRef = new byte[][]{ this.FIssuerName };
        SBUtils.releaseArray(issuerNameRef);
        this.FIssuerName = issuerNameRef[0];
        byte[][] serialNumberRef = new byte[][]{ this.FSerialNumber };
        SBUtils.releaseArray(serialNumberRef);
        this.FSerialNumber = serialNumberRef[0];
        byte[][] signatureRef = new byte[][]{ this.FSignature };
        SBUtils.releaseArray(signatureRef);
        this.FSignature = signatureRef[0];
        super.Destroy();
    }

    public void assign(TElZipEntity Source) {
        super.assign(Source);
        if (!(Source instanceof TElZipCentralDirectorySignature)) {
            throw new EElZipError("Invalid type cast");
        }
        this.FVersion = ((TElZipCentralDirectorySignature) Source).FVersion;
        this.FHashAlgorithm = ((TElZipCentralDirectorySignature) Source).FHashAlgorithm;
        // Cloning keeps the two instances from sharing arrays.
        this.FIssuerName = SBUtils.cloneArray(((TElZipCentralDirectorySignature) Source).FIssuerName);
        this.FSerialNumber = SBUtils.cloneArray(((TElZipCentralDirectorySignature) Source).FSerialNumber);
        this.FSignature = SBUtils.cloneArray(((TElZipCentralDirectorySignature) Source).FSignature);
    }

    public void assignTo(TElZipEntity Dest) {
        if (!(Dest instanceof TElZipCentralDirectorySignature)) {
            throw new EElZipError("Invalid type cast");
        }
        ((TElZipCentralDirectorySignature) Dest).assign(this);
    }

    public void load(TObject UserData) {
        super.load(UserData);
        super.FBytesNeeded = 2;
    }

    public void save(TObject UserData) {
        // This record type can only be read.
        throw new EElZipError("Not implemented");
    }

    public void dataAvailable() {
        super.dataAvailable();
        if (super.FBytesNeeded == super.FDataInSpool) {
            // 2-byte length prefix read: wait for the rest of the record
            if (super.FBytesNeeded == 2) {
                // The prefix is an unsigned 16-bit length. For example, 0x0030 (48) raises the
                // target from 2 to 50 bytes. A zero prefix leaves it at 2, and the body is then
                // parsed from an empty range.
                super.FBytesNeeded += SBZipUtils.bufferToUINT16(super.FInputSpool, 0);
            }
            // The target is checked again because it may have grown; if it has, bodyLoaded waits
            // for further dataAvailable calls.
            if (super.FBytesNeeded == super.FDataInSpool) {
                this.bodyLoaded();
            }
        }
    }

    public int getVersion() {
        int Result = 0;
        Result = this.FVersion;
        return Result;
    }

    public int getHashAlgorithm() {
        int Result = 0;
        Result = this.FHashAlgorithm;
        return Result;
    }

    public void setHashAlgorithm(int Value) {
        this.FHashAlgorithm = Value;
    }

    /**
     * Returns the internal array; setIssuerName and setSerialNumber likewise store the given
     * arrays without copying.
     */
    public byte[] getIssuerName() {
        byte[] Result = new byte[]{};
        Result = this.FIssuerName;
        return Result;
    }

    public void setIssuerName(byte[] Value) {
        this.FIssuerName = Value;
    }

    public byte[] getSerialNumber() {
        byte[] Result = new byte[]{};
        Result = this.FSerialNumber;
        return Result;
    }

    public void setSerialNumber(byte[] Value) {
        this.FSerialNumber = Value;
    }

    static {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {}
}
