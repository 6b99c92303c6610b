/*
 * Hashes the data passing through a zip processing unit and passes the same bytes on.
 * initializeProcessing builds one hash function per distinct algorithm: from FHashAlgorithm when
 * there is no processing entry, otherwise from the entry's signatures. processBlock feeds each
 * block to every function before outputting it. finalizeProcessing finishes each function, keeps
 * the digest in FHash, copies it into every entry signature whose algorithm matches, then frees
 * the functions. FHashFunctions is shared state that is rebuilt on each initialization.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;

public class TElZipStrongEncryptionHashingUnit extends TElZipProcessingUnit
{
    public ArrayList FHashFunctions;
    public int FHashAlgorithm;
    /**
     * Holds the digest of the function finished most recently, so with several algorithms it ends
     * up as the last one in the list.
     */
    public byte FHash[];

    static {
        fpc_init_typed_consts_helper();
    }
    
    /**
     * Each function is freed before the list is emptied. This runs on initialize, finalize and
     * destroy, so functions from an earlier run are never reused.
     */
    public final void clearHashFunctions ()		
    {
        int i;

        for (i = 0; i <= FHashFunctions.getCount() - 1; i++)
            ((TElHashFunction)(FHashFunctions.getItem(i))).Free();

        FHashFunctions.clear();
    }
    
    public TElZipStrongEncryptionHashingUnit() {
    	super();
        FHashFunctions = new ArrayList();
        FHash = SBUtils.emptyArray();
    }

    @Override
    public void Destroy() 
            
    {
        // Finishing an open run first lets signatures receive their hashes before the list itself
        // is freed.
        if (FProcessingInProgress)
            finalizeProcessing();

        clearHashFunctions();
        Object[] hashFunctionsRef = new Object[] { FHashFunctions };
        SBUtils.freeAndNil(hashFunctionsRef);
        FHashFunctions = (ArrayList) hashFunctionsRef[0];
        byte[][] hashRef = new byte[][] { FHash };
        SBUtils.releaseArray(hashRef);
        FHash = hashRef[0];
        super.Destroy();
    }
    
    @Override
    public void initializeProcessing()
            
    {
        int i;
        int Alg;
        TElHashFunction HashFunc;
        
        super.initializeProcessing();
        clearHashFunctions();
        if (FProcessingEntry == null)
        {
            Alg = SBZipUtils.zipHashAlgorithmToSBB(FHashAlgorithm);
            // A result of 0x7FFF creates no hash function; the loop below reuses this value to
            // mark an algorithm to skip.
            if (Alg != 0x7FFF)
            {
                HashFunc = new TElHashFunction(Alg, null, FCryptoProviderManager, null);
                FHashFunctions.add(HashFunc);
            }
        }
        else
        {
            for (i = 0; i <= FProcessingEntry.getSignatureCount() - 1; i++)
            {
                Alg = SBZipUtils.zipHashAlgorithmToSBB(FProcessingEntry.getSignature(i).getHashAlgorithm());

                // skip algorithms that already have a hash function
                int j;
                // Example: two signatures using the same algorithm yield one function, because the
                // second finds a match and is set to 0x7FFF.
                for (j = 0; j <= FHashFunctions.getCount() - 1; j++)
                {
                    if (((TElHashFunction)FHashFunctions.getItem(j)).getAlgorithm() == Alg)
                    {
                        Alg = 0x7FFF;
                        break;
                    }
                }
                
                if (Alg != 0x7FFF)
                {
                    HashFunc = new TElHashFunction(Alg, null, FCryptoProviderManager, null);
                    FHashFunctions.add(HashFunc);
                }
            }
        }
    }

    @Override
    public void processBlock(byte[] Buffer, int Index, int Size)
    {
        int i;
        
        // Blocks of zero or negative size are neither hashed nor output.
        if (Size > 0)
        {
            for (i = 0; i <= FHashFunctions.getCount() - 1; i++)
                ((TElHashFunction)FHashFunctions.getItem(i)).update(Buffer, Index, Size);

            doOutputData(Buffer, Index, Size);
        }
    }

    @Override
    public void finalizeProcessing()
            
    {
        
        int i, j;
        int Alg;
        for (i = 0; i <= FHashFunctions.getCount() - 1; i++)
        {
            // finish is called once per function; getHash then returns this digest in the inner
            // loop.
            FHash = ((TElHashFunction)FHashFunctions.getItem(i)).finish();
            if (FProcessingEntry != null)
            {
                for (j = 0; j <= FProcessingEntry.getSignatureCount() - 1; j++)
                {
                    Alg = SBZipUtils.zipHashAlgorithmToSBB(FProcessingEntry.getSignature(j).getHashAlgorithm());
                    // All matching signatures get the same digest; a signature whose algorithm had
                    // no function keeps its earlier content hash.
                    if (((TElHashFunction)FHashFunctions.getItem(i)).getAlgorithm() == Alg)
                        FProcessingEntry.getSignature(j).setContentHash(getHash());
                }
            }
        }
        clearHashFunctions();
        super.finalizeProcessing();
    }

    public int getHashAlgorithm() {
        return FHashAlgorithm;
    }

    public void setHashAlgorithm(int newValue) {
        FHashAlgorithm = newValue;
    }

    /**
     * Stays empty until a run finishes with at least one hash function.
     */
    public byte[] getHash() {
        return FHash;
    }

    public static void fpc_init_typed_consts_helper() {}
}
