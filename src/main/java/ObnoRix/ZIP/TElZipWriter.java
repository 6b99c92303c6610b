/*
 * Builds ZIP archives: files, streams, byte buffers and directories are registered as entries in
 * FArchiveEntries, and a compression pass later writes them to FOutputStream. A pass runs
 * internalBeginCompression (license and algorithm checks, offsets, raw copy of entries already
 * present in the work stream), then internalUpdateCompression (each new entry is read from its
 * source, pushed through a chain of processing units and framed by a local header), then
 * internalFinishCompression (central directory, end records, truncation). compress() does all
 * three at once, while beginCompression, updateCompression and endCompression split them, with
 * FCompressing rejecting calls made out of that order. The chain in FProcessingUnits,
 * FCompressionStream, FProcessed and FBuffer are shared by all these steps and hold only one
 * entry's state at a time.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBCRC;
import ObnoRix.Base.SBCustomFSAdapter;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElVFSEntryInformation;
import ObnoRix.Base.TElVFSEntryInformationList;
import ObnoRix.Base.TElVFSOutputFileStream;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBSeekOrigin;
import ObnoRix.Base.TSBString;

import java.util.Collections;
import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

//===========================================================================
public class TElZipWriter extends TElZipReader
{
    // Internal data
    protected boolean FCompressing;
    /**
     * Set by createArchive and cleared by close; while it is false, internalBeginCompression first
     * copies entries already stored in the work stream.
     */
    protected boolean FNewArchive;
    protected boolean FEncrypt;
    /**
     * True when the output is the work stream itself; the pass then starts at offset 0 and
     * rewrites the archive in place, and the output stream is not freed afterwards.
     */
    protected boolean FSameArchive;
    protected boolean FStrongEncryption;
    /**
     * add() switches on the ordinal of this mode when a name is already taken: 0 replaces, 1 keeps
     * the existing entry, 2 replaces only an older entry, and any other value asks through
     * doUserActionNeeded.
     */
    protected TSBArcReplaceMode FReplaceMode;

    /**
     * Copied onto each entry added later by setupAddedFileEntry; entries already added keep their
     * own flag.
     */
    protected boolean FWinZipEncryption;

    /**
     * Key size copied onto each entry added later; the constructors start it at 128.
     */
    protected int FWinZipAesKeySize;
    /**
     * Writer-wide strong encryption settings; setupAddedFileEntry assigns them to new entries, and
     * writeCentralDirectory reads them for the directory's encryption unit and the Zip64 record.
     */
    protected TElZipStrongEncryptionInfo FStrongEncryptionInfo;
    /**
     * Destination of the current pass; it is null outside a pass, and every header and data block
     * is written here.
     */
    protected TElStream FOutputStream;
    /**
     * True only when the writer opened the destination from a path, so the writer must free it
     * when the pass ends.
     */
    protected boolean   FOwnOutputStream;
    /**
     * Absolute position where the archive starts in FOutputStream; every offset stored in headers
     * is relative to it. For example, if the stream stands at 1000 when the pass begins and a
     * local header is written at 1500, the entry records 500.
     */
    protected long      FOutputStreamBeginOffset;
    /**
     * Source of the entry being compressed, obtained by doCompressionStreamNeeded; it is replaced
     * for each entry.
     */
    protected TElStream FCompressionStream;
    /**
     * True when doCompressionStreamNeeded created FCompressionStream (a memory stream or a file
     * stream), so it is freed once the entry is done; streams supplied by the caller or by the
     * event are left open.
     */
    protected boolean   FOwnCompressionStream;
    /**
     * ZIP method number used for new entries and the compressed directory: 0 stored, 8 deflate, 12
     * bzip2; the constructors set 8.
     */
    protected int       FCompressionAlgorithm;
    /**
     * Level passed to the deflate and bzip2 units; bzip2 accepts only 1 to 9, and the constructors
     * set 6.
     */
    protected int       FCompressionLevel;
    /**
     * Reset at each pass; only entries whose local header is masked use and advance it.
     */
    protected int       FEntryCounter; // used to generate file names upon encryption
    /**
     * Summed in centralDirectoryWrite before any compression or encryption, and written as the
     * original size in the version 2 Zip64 record.
     */
    protected long      FCentralDirUncompressedSize; // uncompressed size of the central directory

    protected boolean FUseUTF8Filenames;

    // Internal events
    protected TSBZipCompressionStreamNeededEvent FOnCompressionStreamNeeded;
    /**
     * Its handler returns whether an entry is written at all; with no handler, every entry is
     * written.
     */
    protected TSBZipCompressionStartEvent FOnCompressionStart;
    /**
     * Called after an entry has been written or copied, never for entries that were skipped.
     */
    protected TSBZipCompressionFinishedEvent FOnCompressionFinished;

    /**
     * Starting value of FOverallTotal for progress: the summed file sizes of all non-directory
     * entries, whether they will be copied or compressed. Directory entries count as zero.
     */
    protected final long calculateTotalCompressionSize()
    {
        long Result;
        int i;

        Result = 0;
        for (i = 0; i <= FArchiveEntries.getCount() - 1; i++)
        {
            if (!((TElZipArchiveDirectoryEntry)FArchiveEntries.getItem(i)).getIsDirectory())
            {
                Result += ((TElZipArchiveDirectoryEntry)FArchiveEntries.getItem(i)).getFileSize();
            }
        }

        return Result;
    }

    /**
     * Returns the standard CRC-32 of the bytes from the stream's current position to its end. The
     * bytes are read in 64 KiB blocks, each folded into the running value by SBCRC.crc32. For
     * example, 150,000 remaining bytes are read as 65,536, 65,536 and 18,928. With SeekBack the
     * stream is returned to where it was, so the same bytes can be read again for compression.
     */
    protected final int calculateStreamCRC32(TElStream Stream, boolean SeekBack)
    {
        byte[] Buffer = new byte[0];
        int Result;
        long ReadLeft;
        long OldPos;
        int BytesRead;

        Result = 0;

        OldPos = Stream.getPosition();
        ReadLeft = Stream.getLength() - Stream.getPosition();

        Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[65536], false, true /*buffer 64K*/);

        // The register starts all ones and is inverted after the last block, as standard CRC-32
        // requires; an empty remainder therefore yields 0.
        Result = 0xFFFFFFFF;
        while (ReadLeft>0)
        {
            BytesRead = Stream.read(Buffer, 0, Buffer.length);
            ReadLeft -= BytesRead;
            Result = SBCRC.crc32(Buffer, 0, BytesRead, Result);
        }

        // The buffer is handed to releaseArray through a one-element holder so that the helper can
        // clear the reference.
        byte[][] bufferRef = new byte[1][];
        system.fpc_initialize_array_dynarr(bufferRef,0);
        bufferRef[0] = Buffer;
        SBUtils.releaseArray(bufferRef);
        Buffer = bufferRef[0];
        Result ^= 0xFFFFFFFF;

        if (SeekBack) Stream.seek(OldPos, TSBSeekOrigin.soFromBeginning);
        return Result;
    }

    /**
     * Builds the processing chain for one entry. Unit 0 follows the entry's compression method (0
     * stored, 8 deflate, 12 bzip2); any other method, 9 included, throws. If the entry is
     * encrypted, unit 1 is picked from its flags: the WinZipEncryption flag is checked first, then
     * StrongEncryption, and otherwise the old-style cipher is used. Unit 0 then feeds unit 1
     * instead of the stream, so only the last unit writes to FOutputStream. Every unit is
     * initialized before any data arrives.
     */
    protected void createCompressionProcessingUnits(TElZipArchiveDirectoryEntry Entry)
    {
        // Drops the previous entry's chain, so the indexes 0 and 1 used below always address this
        // entry's units.
        clearProcessingUnits();

        if (Entry.getCompressionMethod() == 0) // stored
        {
            // The slot is added empty first and filled afterwards; other slots are set the same
            // way.
            FProcessingUnits.add(null);
            FProcessingUnits.setItem(0, new TElZipStoredProcessingUnit());
            ((TElZipStoredProcessingUnit)FProcessingUnits.getItem(0)).setOutputStream(FOutputStream);
            ((TElZipStoredProcessingUnit)FProcessingUnits.getItem(0)).setProcessingEntry(Entry);
        }
        else if (Entry.getCompressionMethod() == 8 || Entry.getCompressionMethod() == 9) // deflate / deflate64
        {
            if (Entry.getCompressionMethod() == 9)
                throw new EElZipError("Compression algorithm is not supported");
            FProcessingUnits.add(null);
            FProcessingUnits.setItem(0, new TElZipDeflateCompressingUnit());
            ((TElZipDeflateCompressingUnit)FProcessingUnits.getItem(0)).setOutputStream(FOutputStream);
            ((TElZipDeflateCompressingUnit)FProcessingUnits.getItem(0)).setProcessingEntry(Entry);
            ((TElZipDeflateCompressingUnit)FProcessingUnits.getItem(0)).setCompressionLevel(Entry.getCompressionLevel());
            ((TElZipDeflateCompressingUnit)FProcessingUnits.getItem(0)).setDeflate64(Entry.getCompressionMethod() == 9);
        }
        else if (Entry.getCompressionMethod() == 12) // bzip2
        {
            // Only bzip2 checks the level here: for example, level 0 throws for bzip2, while
            // deflate passes the value on unchecked.
            if ((Entry.getCompressionLevel() < 1) || (Entry.getCompressionLevel() > 9))
                throw new EElZipError("Invalid compression level");

            FProcessingUnits.add(null);
            FProcessingUnits.setItem(0, new TElZipBZip2CompressingUnit());
            ((TElZipBZip2CompressingUnit)FProcessingUnits.getItem(0)).setOutputStream(FOutputStream);
            ((TElZipBZip2CompressingUnit)FProcessingUnits.getItem(0)).setProcessingEntry(Entry);
            ((TElZipBZip2CompressingUnit)FProcessingUnits.getItem(0)).setCompressionLevel(Entry.getCompressionLevel());
        }
        else throw new EElZipError("Compression algorithm is not supported");

        if (Entry.getEncrypted())
        {
            if (!Entry.getWinZipEncryption())
            {
                if (!Entry.getStrongEncryption()) // using old-style
                {
                    FProcessingUnits.add(null);
                    FProcessingUnits.setItem(1, new TElZipOldStyleEncryptingUnit());
                    ((TElZipOldStyleEncryptingUnit)FProcessingUnits.getItem(1)).setOutputStream(FOutputStream);
                    ((TElZipOldStyleEncryptingUnit)FProcessingUnits.getItem(1)).setProcessingEntry(Entry);
                    // The CRC is computed from the unread rest of the source, which is then
                    // rewound, so the entry has its CRC before any encrypted byte is produced.
                    // internalFinishCompression later sets it again from unit 0.
                    Entry.setCRC32(calculateStreamCRC32(FCompressionStream, true));
                    ((TElZipOldStyleEncryptingUnit)FProcessingUnits.getItem(1)).setPassword(FPassword);
                    ((TElZipOldStyleEncryptingUnit)FProcessingUnits.getItem(1)).setOnPasswordNeeded(new TSBZipPasswordNeededEvent(this, "processingUnitPasswordNeeded", new Class[] { TObject.class, TObject.class, TSBString.class }));
                }
                else // strong encryption
                {
                    FProcessingUnits.add(null);
                    FProcessingUnits.setItem(1, new TElZipStrongEncryptionEncryptingUnit());
                    ((TElZipStrongEncryptionEncryptingUnit)FProcessingUnits.getItem(1)).setOutputStream(FOutputStream);
                    ((TElZipStrongEncryptionEncryptingUnit)FProcessingUnits.getItem(1)).setProcessingEntry(Entry);
                    ((TElZipStrongEncryptionEncryptingUnit)FProcessingUnits.getItem(1)).setPassword(FPassword);
                    ((TElZipStrongEncryptionEncryptingUnit)FProcessingUnits.getItem(1)).setEncryptionAlgorithm(Entry.getStrongEncryptionInfo().getEncryptionAlgorithm());
                    ((TElZipStrongEncryptionEncryptingUnit)FProcessingUnits.getItem(1)).setEncryptionKeySize(Entry.getStrongEncryptionInfo().getKeyLength());
                    ((TElZipStrongEncryptionEncryptingUnit)FProcessingUnits.getItem(1)).setUseTripleDES(Entry.getStrongEncryptionInfo().getUse3DES());
                    ((TElZipStrongEncryptionEncryptingUnit)FProcessingUnits.getItem(1)).setOnPasswordNeeded(new TSBZipPasswordNeededEvent(this, "processingUnitPasswordNeeded", new Class[] { TObject.class, TObject.class, TSBString.class }));
                }
            }
            else // WinZip AE-x
            {
                FProcessingUnits.add(null);
                FProcessingUnits.setItem(1, new TElZipWinZipAesEncryptingUnit());
                ((TElZipWinZipAesEncryptingUnit)FProcessingUnits.getItem(1)).setOutputStream(FOutputStream);
                ((TElZipWinZipAesEncryptingUnit)FProcessingUnits.getItem(1)).setProcessingEntry(Entry);
                ((TElZipWinZipAesEncryptingUnit)FProcessingUnits.getItem(1)).setPassword(FPassword);
                ((TElZipWinZipAesEncryptingUnit)FProcessingUnits.getItem(1)).setOnPasswordNeeded(new TSBZipPasswordNeededEvent(this, "processingUnitPasswordNeeded", new Class[] { TObject.class, TObject.class, TSBString.class }));
            }

            ((TElZipProcessingUnit)FProcessingUnits.getItem(0)).setOutputStream(null);
            ((TElZipProcessingUnit)FProcessingUnits.getItem(0)).setOutputProcessingUnit(((TElZipProcessingUnit)FProcessingUnits.getItem(1)));
        }

        // The crypto provider manager has to be in place before initializeProcessing, which may
        // set up ciphers.
        for (int i = 0; i <= FProcessingUnits.getCount() - 1; i++)
        {
            ((TElZipProcessingUnit)FProcessingUnits.getItem(i)).setCryptoProviderManager(FCryptoProviderManager);
            ((TElZipProcessingUnit)FProcessingUnits.getItem(i)).initializeProcessing();
        }
    }

    /**
     * Builds the chain for the central directory from the writer-wide algorithm and level, with a
     * null entry. A compression unit is added only if the directory is compressed. An encryption
     * unit is added only if strong encryption and directory encryption are both on, and it is
     * chained behind the compressor when one exists. If neither applies, the list stays empty and
     * centralDirectoryWrite writes headers straight to the output.
     */
    protected final void createCentralDirectoryCompressingUnits()
    {
        int i = 0;

        clearProcessingUnits();

        if (getDirectoryCompressed())
        {
            if (getCompressionAlgorithm() == 8 || getCompressionAlgorithm() == 9) // deflate / deflate64
            {
                if (getCompressionAlgorithm() == 9)
                    throw new EElZipError("Compression algorithm is not supported");
                FProcessingUnits.add(null);
                FProcessingUnits.setItem(0, new TElZipDeflateCompressingUnit());
                ((TElZipDeflateCompressingUnit)FProcessingUnits.getItem(0)).setOutputStream(FOutputStream);
                ((TElZipDeflateCompressingUnit)FProcessingUnits.getItem(0)).setProcessingEntry(null);
                ((TElZipDeflateCompressingUnit)FProcessingUnits.getItem(0)).setCompressionLevel(FCompressionLevel);
                ((TElZipDeflateCompressingUnit)FProcessingUnits.getItem(0)).setDeflate64(getCompressionAlgorithm() == 9);
            }
            else if (getCompressionAlgorithm() == 12) // bzip2
            {
                // Same bzip2 range as for entries, but checked against FCompressionLevel, because
                // the directory does not belong to any entry.
                if ((FCompressionLevel < 1) || (FCompressionLevel > 9))
                    throw new EElZipError("Invalid compression level");

                FProcessingUnits.add(null);
                FProcessingUnits.setItem(0, new TElZipBZip2CompressingUnit());
                ((TElZipBZip2CompressingUnit)FProcessingUnits.getItem(0)).setOutputStream(FOutputStream);
                ((TElZipBZip2CompressingUnit)FProcessingUnits.getItem(0)).setProcessingEntry(null);
                ((TElZipBZip2CompressingUnit)FProcessingUnits.getItem(0)).setCompressionLevel(FCompressionLevel);
            }
            else
            {
                throw new EElZipError("Compression algorithm is not supported");
            }
        }

        if (getStrongEncryption() && getDirectoryEncrypted())
        {
            i = FProcessingUnits.add(null);
            FProcessingUnits.setItem(i, new TElZipStrongEncryptionEncryptingUnit());
            ((TElZipStrongEncryptionEncryptingUnit)FProcessingUnits.getItem(i)).setOutputStream(FOutputStream);
            ((TElZipStrongEncryptionEncryptingUnit)FProcessingUnits.getItem(i)).setProcessingEntry(null);
            ((TElZipStrongEncryptionEncryptingUnit)FProcessingUnits.getItem(i)).setPassword(FPassword);
            ((TElZipStrongEncryptionEncryptingUnit)FProcessingUnits.getItem(i)).setEncryptionAlgorithm(getStrongEncryptionInfo().getEncryptionAlgorithm());
            ((TElZipStrongEncryptionEncryptingUnit)FProcessingUnits.getItem(i)).setEncryptionKeySize(getStrongEncryptionInfo().getKeyLength());
            ((TElZipStrongEncryptionEncryptingUnit)FProcessingUnits.getItem(i)).setUseTripleDES(getStrongEncryptionInfo().getUse3DES());
            ((TElZipStrongEncryptionEncryptingUnit)FProcessingUnits.getItem(i)).setOnPasswordNeeded(new TSBZipPasswordNeededEvent(this, "processingUnitPasswordNeeded", new Class[] { TObject.class, TObject.class, TSBString.class }));

            // An index above 0 means a compression unit already sits in slot 0 and must now pass
            // its output to the encryptor rather than to the stream.
            if (i > 0)
            {
                ((TElZipProcessingUnit)FProcessingUnits.getItem(i - 1)).setOutputStream(null);
                ((TElZipProcessingUnit)FProcessingUnits.getItem(i - 1)).setOutputProcessingUnit((TElZipProcessingUnit)FProcessingUnits.getItem(i));
            }
        }

        for (int j = 0; j <= FProcessingUnits.getCount() - 1; j++)
        {
            ((TElZipProcessingUnit)FProcessingUnits.getItem(j)).setCryptoProviderManager(FCryptoProviderManager);
            ((TElZipProcessingUnit)FProcessingUnits.getItem(j)).initializeProcessing();
        }
    }

    /**
     * Writes one central directory record, but only for processed entries whose parent is also
     * processed; skipped entries therefore leave no record. A directory entry with an empty name,
     * such as the root, gets no record. save(null) produces the bytes through OnWrite, which is
     * routed to centralDirectoryWrite so that they can be compressed or encrypted.
     */
    protected final void internalWriteEntryToCentralDir(TElZipArchiveDirectoryEntry Entry)
    {
        if (Entry.getProcess() && (Entry.getParent() == null || Entry.getParent().getProcess()))
        {
            if (!Entry.getIsDirectory())
            {
                Entry.FCentralFileHeader.setOnWrite(new TSBZipWriteEvent(this, "centralDirectoryWrite", new Class[] { TObject.class, TObject.class, byte[].class, int.class, int.class }));
                Entry.FCentralFileHeader.save(null);
            }
            else
            {
                if (Entry.getFileName() != null && Entry.getFileName().length() > 0)
                {
                    Entry.FCentralFileHeader.setOnWrite(new TSBZipWriteEvent(this, "centralDirectoryWrite", new Class[] { TObject.class, TObject.class, byte[].class, int.class, int.class }));
                    Entry.FCentralFileHeader.save(null);
                }
            }
        }
    }

    /**
     * Write callback for central directory records. The size is counted before processing, so
     * FCentralDirUncompressedSize is the plain size. The bytes go to unit 0 only if the directory
     * is processed and a chain exists; otherwise they are written directly. For example, directory
     * encryption without strong encryption builds no units, so its bytes are written as they are.
     */
    protected final void centralDirectoryWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
    {
        FCentralDirUncompressedSize += Size;
        if ((getDirectoryEncrypted() || getDirectoryCompressed()) && (FProcessingUnits.getCount() > 0))
        {
            ((TElZipProcessingUnit)FProcessingUnits.getItem(0)).processBlock(Buffer, Index, Size);
        }
        else
        {
            FOutputStream.write(Buffer, Index, Size);
        }
    }

    /**
     * Copies the writer-wide compression and encryption settings onto a newly added entry, then
     * has updateInternalFileData refresh its headers from them. For strong encryption, password
     * mode is switched on and certificates off in the writer's own info before the assign, so the
     * entry's copy carries those settings. For AES entries, version 2 and the writer's key size
     * are set.
     */
    protected final void setupAddedFileEntry(TElZipArchiveDirectoryEntry Entry)
    {
        Entry.setCompressionMethod(FCompressionAlgorithm);
        Entry.setCompressionLevel(FCompressionLevel);

        Entry.setEncrypted(getEncrypt());
        Entry.setStrongEncryption(getStrongEncryption());
        Entry.setWinZipEncryption(getWinZipEncryption());

        if (getEncrypt() && getStrongEncryption())
        {
            Entry.setStrongEncryptionInfoLoaded(true);
            getStrongEncryptionInfo().setUsePassword(true);
            getStrongEncryptionInfo().setUseCertificates(false);
            Entry.getStrongEncryptionInfo().assign(FStrongEncryptionInfo);
        }

        if (getWinZipEncryption())
        {
            Entry.setWinZipEncryptionVersion(2);
            Entry.setWinZipAesKeySize(getWinZipAesKeySize());
        }

        Entry.updateInternalFileData();
    }

    /**
     * Masks the local header when strong encryption and directory encryption are both on, so the
     * real name lives only in the encrypted central directory. It sets the mask flag, removes
     * every extension except type 1 (the Zip64 field that sizes may rely on), and replaces the
     * stored name with FEntryCounter written in hex. In any other mode the entry is left
     * unchanged.
     */
    protected final void adjustEntryBeforeCompression(TElZipArchiveDirectoryEntry Entry)
    {
        byte[] MaskName = new byte[0];
        int I;
        int J;

        if (getStrongEncryption() && getDirectoryEncrypted())
        {
            // mark the local header as masked

            Entry.FLocalFileHeader.setGeneralBitFlag(Entry.FLocalFileHeader.getGeneralBitFlag() | SBZipUtils.ZIP_GENERAL_FLAG_MASK_LOCAL_HEADER);

            // remove all extensions except those of type 1
            I = 0;
            // The index advances only when an extension is kept, because a removal shifts the next
            // extension into the same slot. For example, types [1, 10, 1] become [1, 1].
            while (Entry.FLocalFileHeader.getExtensions().getExtensionCount() > I)
            {
                if (Entry.FLocalFileHeader.getExtensions().getExtensions(I).getExtensionType() != 1)
                    Entry.FLocalFileHeader.getExtensions().removeExtension(I);
                else I++;
            }

            // replace the file name with the entry counter written in hex

            I = FEntryCounter;
            J = 0;
            // Digits come out least significant first, four bits at a time through HEX_CHARS, and
            // are reversed afterwards. For example, counter 300 (0x12C) yields the characters for
            // 12, 2 and 1, stored as 1, 2, C. A counter of 0 still yields one character because
            // the test comes after the body.
            do
            {
                MaskName = (byte[]) system.fpc_setlength_dynarr_generic(MaskName, new byte[1+J], false, true);

                MaskName[J] = HEX_CHARS[I & 0xF];
                J++;
                I = I >>> 4;
            }
            while (!(I == 0));

            Entry.FLocalFileHeader.setFileName(SBZipUtils.reverseBuffer(MaskName));

            byte[][] maskNameRef = new byte[1][];
            system.fpc_initialize_array_dynarr(maskNameRef,0);
            maskNameRef[0] = MaskName;
            SBUtils.releaseArray(maskNameRef);
            MaskName = maskNameRef[0];

            // Advanced only for masked entries, so each masked name in one pass is distinct.
            FEntryCounter++;
        }
    }

    /**
     * Marks the entry as written; compressEntries and updateCompression look for this flag to find
     * entries still pending. In masked mode the local header's CRC, time, date and sizes are also
     * cleared, so the header does not reveal them. A size that equals the Zip64 marker 0xFFFFFFFF
     * is kept, since a reader needs it to find the Zip64 field.
     */
    protected final void adjustEntryAfterCompression(TElZipArchiveDirectoryEntry Entry)
    {
        Entry.FAlreadyCompressed = true;
        if (getStrongEncryption() && getDirectoryEncrypted())
        {
            // hide CRC, time and sizes in the local header
            Entry.FLocalFileHeader.setCRC32(0);
            Entry.FLocalFileHeader.setLastModFileTime(0);
            Entry.FLocalFileHeader.setLastModFileDate(0);

            // Zip64 markers are kept
            if (Entry.FLocalFileHeader.getCompressedSize() != 0xFFFFFFFF)
                Entry.FLocalFileHeader.setCompressedSize(0);

            if (Entry.FLocalFileHeader.getOriginalSize() != 0xFFFFFFFF)
                Entry.FLocalFileHeader.setOriginalSize(0);
        }
    }

    /**
     * Prepares one file entry for streaming. It fetches the source stream and resets the entry's
     * sizes to the bytes actually remaining, then builds the unit chain and zeroes FProcessed.
     * FOverallTotal is corrected by the difference from the size recorded when the entry was
     * added: for example, an entry registered at 1,000 bytes whose stream holds 1,200 raises the
     * total by 200.
     */
    protected final void internalBeginCompression(TElZipArchiveDirectoryEntry Entry)
    {
        long RemainingSize = 0;
        long OldSize;
        // The stream is passed in and out through a one-element array, which serves as the output
        // parameter.
        TElStream[] compressionStreamRef = new TElStream[1];

        compressionStreamRef[0] = FCompressionStream;
        doCompressionStreamNeeded(Entry, compressionStreamRef);
        FCompressionStream = compressionStreamRef[0];

        if (FCompressionStream == null)
        {
            throw new EElZipError("No input for compression");
        }
        // Only the bytes from the current position onward are compressed, which may be fewer than
        // the stream's length.
        RemainingSize = FCompressionStream.getLength() - FCompressionStream.getPosition();

        OldSize = Entry.getFileSize();
        FOverallTotal = FOverallTotal + RemainingSize - OldSize;
        Entry.setFileSize(RemainingSize);
        Entry.setCompressedSize(0);

        // check for zero-sized entries
        if (Entry.getEncrypted() && Entry.getFileSize() == 0)
        {
            Entry.setCompressionMethod(0);
            Entry.setEncrypted(false);
            Entry.setStrongEncryption(false);
            Entry.setWinZipEncryption(false);
            Entry.setStrongEncryptionInfoLoaded(false);
            Entry.updateInternalFileData();
        }

        createCompressionProcessingUnits(Entry);

        FProcessed = 0;
    }

    /**
     * Compresses one block of the current entry. At most 64 KiB is read, and never past the
     * entry's size: for example, with a size of 100,000 and 65,536 bytes already processed, 34,464
     * bytes are requested. The bytes enter unit 0, FProcessed grows by what was actually read, and
     * progress is reported for this entry. A handler that sets Cancel aborts with
     * EElZipOperationCancelledError.
     */
    protected final void internalUpdateCompression(TElZipArchiveDirectoryEntry Entry)
    {
        int ToRead;
        int BytesRead;
        boolean Cancel = false;

        ToRead = 65536;
        // The cast cannot overflow, because the value is below 65,536 when this branch runs.
        if (Entry.getFileSize() - FProcessed < ToRead)
            ToRead = (int) (Entry.getFileSize() - FProcessed);

        BytesRead = FCompressionStream.read(FBuffer, 0, ToRead);
        ((TElZipProcessingUnit)FProcessingUnits.getItem(0)).processBlock(FBuffer, 0, BytesRead);

        FProcessed += BytesRead;

        Cancel = false;
        boolean[] cancelRef = new boolean[1];
        cancelRef[0] = Cancel;
        doProgress(FProcessed, Entry.getFileSize(), cancelRef);
        Cancel = cancelRef[0];
        if (Cancel)
            throw new EElZipOperationCancelledError("Synchronous operation has been cancelled");
    }

    /**
     * Ends one entry. Units are finalized in chain order, so each flushes its buffered output into
     * the next before that one finishes. The entry's compressed size comes from the last unit,
     * which counts the bytes that reached the output, encryption overhead included. The chain is
     * then cleared, and a source the writer opened is freed.
     */
    protected void internalFinishCompression(TElZipArchiveDirectoryEntry Entry)
    {
        int UnitCount;

        UnitCount = FProcessingUnits.getCount();

        // Finalizing in reverse order would leave upstream data unwritten when the downstream unit
        // closes.
        for (int i = 0; i <= UnitCount - 1; i++)
            ((TElZipProcessingUnit)FProcessingUnits.getItem(i)).finalizeProcessing();
        // The CRC comes from unit 0, which sees the uncompressed data. Entries encrypted with
        // WinZip AES version 2 (AE-2) store 0; as in the headers, WinZip AES needs Encrypted too.
        if (!(Entry.getEncrypted() && Entry.getWinZipEncryption()) || (Entry.getWinZipEncryptionVersion() <= 1))
            Entry.setCRC32(((TElZipProcessingUnit)FProcessingUnits.getItem(0)).getCRC32());
        else
            Entry.setCRC32(0);
        // With an encryption unit this is unit 1, so the size includes the encryption header and
        // trailer; without one it is the compressor.
        Entry.setCompressedSize(((TElZipProcessingUnit)FProcessingUnits.getItem(UnitCount - 1)).getWrittenData());

        clearProcessingUnits();

        if (FOwnCompressionStream && (FCompressionStream != null))
        {
            Object[] compressionStreamRef = new Object[1];
            compressionStreamRef[0] = FCompressionStream;
            SBUtils.freeAndNil(compressionStreamRef);
            FCompressionStream = (TElStream) compressionStreamRef[0];
        }
    }

    /**
     * Copies entries already present in the work stream into the output without recompressing
     * them. First FArchiveEntries is rebuilt with those entries, sorted by
     * TElZipArchiveDirectoryEntryComparer, ahead of all new entries, which keep their order.
     * compressEntries relies on this layout to find the new entries at the tail. Each copied entry
     * keeps its bytes, but gets a new header offset.
     */
    protected final void copyCompressedEntries()
    {
        int I;
        TElZipArchiveDirectoryEntry Entry;
        TElZipLocalFileHeader Header;
        ArrayList NewEntries, OldEntries;
        long Size;
        long OldOffset, NewOffset;
        boolean Cancel;
        boolean DoCompress;
        TElZipArchiveDirectoryEntryComparer Comparer;

        Entry = null;
        NewEntries = null;
        OldEntries = null;
        Header = null;
        Comparer = null;
        Cancel = false;
        DoCompress = false;
        Size = 0;
        OldOffset = 0;
        NewOffset = 0;

        // One header object is reused for every copied entry and freed in the outer finally.
        Header = new TElZipLocalFileHeader();

        try
        {
            NewEntries = new ArrayList();

            try
            {
                OldEntries = new ArrayList();

                for (I = 0; I <= FArchiveEntries.getCount() - 1; I++)
                {
                    if (!((TElZipArchiveDirectoryEntry)FArchiveEntries.getItem(I)).FAlreadyCompressed)
                        NewEntries.add(FArchiveEntries.getItem(I));
                    else
                        OldEntries.add(FArchiveEntries.getItem(I));
                }

                // sort the already compressed entries

                Comparer = new TElZipArchiveDirectoryEntryComparer();
                try
                {
                    Collections.sort(OldEntries, Comparer);
                }
                finally
                {
                    Object[] comparerRef = new Object[1];
                    comparerRef[0] = Comparer;
                    SBUtils.freeAndNil(comparerRef);
                    Comparer = (TElZipArchiveDirectoryEntryComparer) comparerRef[0];
                }
                // Copied entries come first and new ones after them, so the not-yet-written
                // entries form one run at the end of the list.
                FArchiveEntries.clear();
                for (I = 0; I <= OldEntries.getCount() - 1; I++)
                    FArchiveEntries.add(OldEntries.getItem(I));

                for (I = 0; I <= NewEntries.getCount() - 1; I++)
                    FArchiveEntries.add(NewEntries.getItem(I));
            }
            finally
            {
                Object[] newEntriesRef = new Object[1];
                newEntriesRef[0] = NewEntries;
                SBUtils.freeAndNil(newEntriesRef);
                NewEntries = (ArrayList) newEntriesRef[0];
                Object[] oldEntriesRef = new Object[1];
                oldEntriesRef[0] = OldEntries;
                SBUtils.freeAndNil(oldEntriesRef);
                OldEntries = (ArrayList) oldEntriesRef[0];
            }

            for (I = 0; I <= FArchiveEntries.getCount() - 1; I++)
            {
                if (!((TElZipArchiveDirectoryEntry)FArchiveEntries.getItem(I)).FAlreadyCompressed)
                    continue;

                Entry = ((TElZipArchiveDirectoryEntry)FArchiveEntries.getItem(I));
                if (Entry.getProcess())
                {

                    // copy already compressed entry

                    DoCompress = false;
                    boolean[] doCompressRef = new boolean[1];
                    doCompressRef[0] = DoCompress;
                    doCompressionStart(Entry, doCompressRef);
                    DoCompress = doCompressRef[0];
                    // An entry refused by the start handler is left out of the central directory,
                    // and its size still counts as processed so overall progress can reach the
                    // total.
                    if (!DoCompress)
                    {
                        Entry.setProcess(false);
                        FOverallProcessed += Entry.getFileSize();
                        continue;
                    }

                    // A raw copy reproduces the old header and data exactly, so an entry whose
                    // header changed or that needs recompression cannot be handled here.
                    if (Entry.localHeaderChanged() || Entry.needsRecompression())
                        throw new EElZipError("Internal error");

                    OldOffset = Entry.getLocalHeaderOffset();
                    // NewOffset is absolute in FOutputStream; it becomes relative when it is
                    // stored in the entry.
                    NewOffset = FOutputStream.getPosition();

                    FWorkStream.seek(OldOffset, TSBSeekOrigin.soFromBeginning);

                    TElZipLocalFileHeader[] headerRef = new TElZipLocalFileHeader[1];
                    headerRef[0] = Header;
                    boolean HeaderLoaded = FZipProcessor.processLocalHeader(FWorkStream, headerRef);
                    Header = headerRef[0];
                    if (!HeaderLoaded)
                        throw new EElZipError("Invalid local file header");
                    // The header's body size, read as an unsigned 32-bit value, plus the
                    // compressed data gives the bytes to copy. For example, 58 header bytes and
                    // 1,000 data bytes make 1,058; with flag bit 3 and a signed descriptor without
                    // Zip64 this becomes 1,074.
                    Size = (Header.getBodySize() & 0xFFFFFFFFL) + Entry.getCompressedSize();
                    // A data descriptor after the data (flag bit 3) belongs to the entry too.
                    if ((Header.getGeneralBitFlag() & 8) != 0)
                        Size += dataDescriptorSize(OldOffset + Size, Header);
                    // When the output is the work stream itself, this moves bytes within a single
                    // stream from OldOffset to NewOffset.
                    SBZipUtils.copyStreamPart(FWorkStream, OldOffset, FOutputStream, NewOffset, Size);

                    // Directory entries report no progress, since calculateTotalCompressionSize
                    // left them out of the total.
                    if (!Entry.getIsDirectory())
                    {
                        Cancel = false;

                        boolean[] cancelRef = new boolean[1];
                        cancelRef[0] = Cancel;
                        doProgress(Entry.getFileSize(), Entry.getFileSize(), cancelRef);
                        Cancel = cancelRef[0];
                        if (Cancel)
                            throw new EElZipOperationCancelledError("Synchronous operation has been cancelled");
                        FOverallProcessed += Entry.getFileSize();
                    }

                    Entry.setLocalHeaderOffset(NewOffset - FOutputStreamBeginOffset);
                    // The output is positioned explicitly after the copied bytes, so the next
                    // entry starts right behind this one.
                    FOutputStream.seek(NewOffset + Size, TSBSeekOrigin.soFromBeginning);

                    doCompressionFinished(Entry);
                }
            }
        }
        finally
        {
            Object[] headerRef = new Object[1];
            headerRef[0] = Header;
            SBUtils.freeAndNil(headerRef);
            Header = (TElZipLocalFileHeader) headerRef[0];
        }
    }

    /**
     * The length of the data descriptor at Offset in the work stream: CRC and sizes (8 bytes each
     * with a Zip64 field in the header), after an optional signature.
     */
    protected final long dataDescriptorSize(long Offset, TElZipLocalFileHeader Header)
    {
        byte[] Signature = new byte[4];
        // 12 bytes hold a 4-byte CRC and two 4-byte sizes; with a Zip64 field the sizes take 8
        // bytes each, giving 20.
        long Result = (Header.getExtensions().findExtension(0x0001) != null) ? 20 : 12;
        FWorkStream.seek(Offset, TSBSeekOrigin.soFromBeginning);
        // The descriptor signature is optional, so it counts only if it is actually there. A short
        // read leaves the result unchanged, and the work stream's position is left after the
        // probe.
        if ((FWorkStream.read(Signature, 0, 4) == 4) && (SBZipUtils.bufferToUINT32(Signature, 0) == 0x08074b50))
            Result += 4;
        return Result;
    }

    /**
     * Compresses the entries not yet written. During a pass, the scan starts right after the last
     * written entry, found by walking back from the end. For example, [done, done, new, new]
     * starts at index 2 and [new] starts at 0. Entries flagged as written are skipped even inside
     * the scanned range, so calling this again after all entries are done writes nothing.
     */
    protected final void compressEntries()
    {
        int I;
        int StartIndex;

        if (FCompressing)
        {
            StartIndex = FArchiveEntries.getCount();
            while ((StartIndex > 0) && !((TElZipArchiveDirectoryEntry)FArchiveEntries.getItem(StartIndex - 1)).FAlreadyCompressed)
                StartIndex--;
        }
        else StartIndex = 0;

        for (I = StartIndex; I <= FArchiveEntries.getCount() - 1; I++)
        {
            if (!((TElZipArchiveDirectoryEntry)FArchiveEntries.getItem(I)).FAlreadyCompressed)
                internalCompressEntry(((TElZipArchiveDirectoryEntry)FArchiveEntries.getItem(I)));
        }
    }

    /**
     * Writes the central directory, then the end records. The records of all entries pass through
     * an optional compression or encryption chain. Counts, size and offset go into the classic end
     * record when they fit; otherwise its fields carry 0xFFFF or 0xFFFFFFFF and Zip64 records are
     * added. A processed directory always uses Zip64, because only the version 2 record can
     * describe its method, sizes and encryption. The Zip64 record and locator come before the
     * classic end record.
     */
    protected final void writeCentralDirectory()
    {
        long CentralDirPosition = 0, Zip64EndOfCentralDirPosition = 0;
        long CentralDirSize = 0;
        long TotalEntries = 0;
        TElZipEndOfCentralDirectory EndOfCentralDir;

        TElZip64EndOfCentralDirectoryLocator Zip64EndOfCentralDirLocator;
        TElZip64EndOfCentralDirectory Zip64EndOfCentralDir;
        boolean UseZip64;
        int I;

        Zip64EndOfCentralDirLocator = null;
        Zip64EndOfCentralDir = null;

        CentralDirPosition = FOutputStream.getPosition();
        // Reset here because centralDirectoryWrite only ever adds to it.
        FCentralDirUncompressedSize = 0;

        // compress and/or encrypt the central directory
        if (getDirectoryEncrypted() || getDirectoryCompressed())
            createCentralDirectoryCompressingUnits();

        for (I = 0; I <= FArchiveEntries.getCount() - 1; I++)
            internalWriteEntryToCentralDir(((TElZipArchiveDirectoryEntry)FArchiveEntries.getItem(I)));

        if (getDirectoryEncrypted() || getDirectoryCompressed())
        {
            // Finalizing flushes the last compressed or encrypted bytes, so the size measured
            // below covers the whole stored directory.
            for (I = 0; I <= FProcessingUnits.getCount() - 1; I++)
                ((TElZipProcessingUnit)FProcessingUnits.getItem(I)).finalizeProcessing();
            clearProcessingUnits();
        }

        EndOfCentralDir = new TElZipEndOfCentralDirectory();
        try
        {
            TotalEntries = calculateEntries(getDirectory());
            // The size is measured with absolute positions; only afterwards is the start converted
            // to an archive-relative offset.
            CentralDirSize = FOutputStream.getPosition() - CentralDirPosition;
            CentralDirPosition -= FOutputStreamBeginOffset;

            UseZip64 = false;
            EndOfCentralDir.setDiskNumber(0);
            EndOfCentralDir.setCentralDirStartDisk(0);

            if (getDirectoryEncrypted() || getDirectoryCompressed())
                UseZip64 = true;

            // The comparison is strict, so exactly 65,535 entries already switches to Zip64. For
            // example, 70,000 entries store 0xFFFF here and the real count in the Zip64 record.
            if (TotalEntries < 0xFFFF)
            {
                EndOfCentralDir.setEntriesOnDiskCount((int) (TotalEntries));
                EndOfCentralDir.setEntriesCount((int) (TotalEntries));
            }
            else
            {
                EndOfCentralDir.setEntriesOnDiskCount(0xFFFF);
                EndOfCentralDir.setEntriesCount(0xFFFF);
                UseZip64 = true;
            }

            // Likewise, a directory of 0xFFFFFFFF bytes or more stores the marker and moves the
            // real size to Zip64.
            if (CentralDirSize < 0xFFFFFFFFL)
            {
                EndOfCentralDir.setCentralDirSize((int) (CentralDirSize));
            }
            else
            {
                EndOfCentralDir.setCentralDirSize(0xFFFFFFFF);
                UseZip64 = true;
            }

            if (CentralDirPosition < 0xFFFFFFFFL)
            {
                EndOfCentralDir.setCentralDirOffset((int) (CentralDirPosition));
            }
            else
            {
                EndOfCentralDir.setCentralDirOffset(0xFFFFFFFF);
                UseZip64 = true;
            }

            // For a processed directory the classic record shows 0xFFFF entries and 0 on this
            // disk, whatever the real count; the true values are only in the Zip64 record.
            if (getDirectoryEncrypted() || getDirectoryCompressed())
            {
                EndOfCentralDir.setEntriesCount(0xFFFF);
                EndOfCentralDir.setEntriesOnDiskCount(0);
            }

            EndOfCentralDir.setComment(SBUtils.bytesOfString(FArchiveComment));

            if (UseZip64)
            {
                // The locator must point at the Zip64 record, which starts exactly where the
                // output stands now, relative to the archive start.
                Zip64EndOfCentralDirPosition = FOutputStream.getPosition() - FOutputStreamBeginOffset;
                Zip64EndOfCentralDir = new TElZip64EndOfCentralDirectory();

                try
                {
                    Zip64EndOfCentralDirLocator = new TElZip64EndOfCentralDirectoryLocator();
                    try
                    {
                    	// A plain directory gets a version 1 record marked 4.5. A processed one
                    	// gets version 2, marked 6.2, which also records the method (0 when the
                    	// directory is only encrypted), the stored size CentralDirSize, the plain
                    	// size FCentralDirUncompressedSize and the strong encryption settings.
                    	if (!getDirectoryCompressed() && (!getDirectoryEncrypted()))
                    	{
                    		Zip64EndOfCentralDir.setStructureVersion(1);
                    		Zip64EndOfCentralDir.setVersionMadeBy(45 /* Version 4.5 */);
                    		Zip64EndOfCentralDir.setVersionToExtract(45 /* Version 4.5 */);
                    	}
                    	else
                    	{
                    		Zip64EndOfCentralDir.setStructureVersion(2);
                    		Zip64EndOfCentralDir.setVersionMadeBy(62 /* Version 6.2 */);
                    		Zip64EndOfCentralDir.setVersionToExtract(62 /* Version 6.2 */);
                    		Zip64EndOfCentralDir.setCompressionMethod(getDirectoryCompressed() ? getCompressionAlgorithm() : 0);
                    		Zip64EndOfCentralDir.setCompressedSize(CentralDirSize);
                    		Zip64EndOfCentralDir.setOriginalSize(FCentralDirUncompressedSize);
                    		Zip64EndOfCentralDir.setEncryptionAlgorithm(getStrongEncryptionInfo().getEncryptionAlgorithm());
                    		Zip64EndOfCentralDir.setKeyLength(getStrongEncryptionInfo().getKeyLength());
                    		// The flags are 1, or 16,385 (16,384 + 1) when the settings ask for
                    		// 3DES.
                    		if (!getStrongEncryptionInfo().getUse3DES())
                    			Zip64EndOfCentralDir.setEncryptionFlags(1);
                    		else
                    			Zip64EndOfCentralDir.setEncryptionFlags(16384 + 1);

                    		Zip64EndOfCentralDir.setHashAlgortihm(0x0000);
                    	}
                    	Zip64EndOfCentralDir.setDiskNumber(0);
                    	Zip64EndOfCentralDir.setCentralDirStartDisk(0);
                    	Zip64EndOfCentralDir.setEntriesCount(TotalEntries);
                    	Zip64EndOfCentralDir.setEntriesOnDiskCount(TotalEntries);
                    	Zip64EndOfCentralDir.setCentralDirOffset(CentralDirPosition);
                    	Zip64EndOfCentralDir.setCentralDirSize(CentralDirSize);

                    	Zip64EndOfCentralDirLocator.setDiskNumber(0);
                    	Zip64EndOfCentralDirLocator.setOffset(Zip64EndOfCentralDirPosition);
                    	Zip64EndOfCentralDirLocator.setTotalDiskCount(1);

                    	// Record, locator, then the classic end record: readers locate the classic
                    	// record at the end, find the locator just before it and follow it to the
                    	// Zip64 record.
                    	Zip64EndOfCentralDir.saveToStream(FOutputStream, null);
                    	Zip64EndOfCentralDirLocator.saveToStream(FOutputStream, null);
                    }
                    finally
                    {
                        Object[] zip64EndOfCentralDirLocatorRef = new Object[1];
                        zip64EndOfCentralDirLocatorRef[0] = Zip64EndOfCentralDirLocator;
                        SBUtils.freeAndNil(zip64EndOfCentralDirLocatorRef);
                        Zip64EndOfCentralDirLocator = (TElZip64EndOfCentralDirectoryLocator) zip64EndOfCentralDirLocatorRef[0];
                    }
                }
                finally
                {
                    Object[] zip64EndOfCentralDirRef = new Object[1];
                    zip64EndOfCentralDirRef[0] = Zip64EndOfCentralDir;
                    SBUtils.freeAndNil(zip64EndOfCentralDirRef);
                    Zip64EndOfCentralDir = (TElZip64EndOfCentralDirectory) zip64EndOfCentralDirRef[0];
                }
            }

            EndOfCentralDir.saveToStream(FOutputStream, null);
        }
        finally
        {
            Object[] endOfCentralDirRef = new Object[1];
            endOfCentralDirRef[0] = EndOfCentralDir;
            SBUtils.freeAndNil(endOfCentralDirRef);
            EndOfCentralDir = (TElZipEndOfCentralDirectory) endOfCentralDirRef[0];
        }
    }

    /**
     * Runs a complete single pass. First, if getVersion is nonzero or the user name does not
     * compare equal to the company name, the archive comment is replaced by SB_EVAL_CONTENT_TPL
     * filled in with the remaining days. Then begin, update and finish run in that order.
     */
    protected void internalCompress()
    {
        if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(),SBUtils.getCompanyName()) != 0))
        {
            setArchiveComment(SBStrUtils.format(SB_EVAL_CONTENT_TPL, new Object[] { new Integer(SBUtils.getRemainingDays()) }));
        }

        internalBeginCompression();
        internalUpdateCompression();
        internalFinishCompression();
    }

    /**
     * Starts a pass. It requires the ZIP license and one of the methods 0, 8, 9 or 12; method 9
     * passes this check but is rejected when units are built. It resets the entry counter and
     * progress, allocates the 64 KiB FBuffer used by internalUpdateCompression(Entry), fixes the
     * archive start in the output, and copies existing entries unless the archive is new.
     */
    protected final void internalBeginCompression()
    {
    	SBUtils.checkLicenseKey();
    	if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP))
    		throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        if ((FCompressionAlgorithm != 8) && (FCompressionAlgorithm != 9) && (FCompressionAlgorithm != 0) && (FCompressionAlgorithm != 12))
            throw new EElZipError("Unsupported compression algorithm");

        FEntryCounter = 0;

        FOverallTotal = calculateTotalCompressionSize();
        FOverallProcessed = 0;
        FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FBuffer, new byte[65536], false, true /*buffer 64K*/);

        // A separate destination keeps its current position as the archive start, so the archive
        // can follow data already in that stream; an in-place rewrite starts at 0.
        if (!FSameArchive)
            FOutputStreamBeginOffset = FOutputStream.getPosition();
        else
        {
            FOutputStreamBeginOffset = 0;
            FOutputStream.seek(FOutputStreamBeginOffset, TSBSeekOrigin.soFromBeginning);
        }

        if (!getNewArchive())
            copyCompressedEntries();
    }

    protected final void internalUpdateCompression()
    {
        compressEntries();
    }

    /**
     * Truncates the output where the end record stops. In an in-place rewrite, bytes from a longer
     * previous archive would otherwise remain after the new end.
     */
    protected final void internalFinishCompression()
    {
        writeCentralDirectory();
        FOutputStream.setLength(FOutputStream.getPosition());
    }

    /**
     * Writes one entry. An unprocessed entry is ignored. An entry under an unprocessed parent is
     * marked unprocessed and its size counted as done. A file gets a provisional local header, its
     * data and then the final header, written over the provisional one. A named directory gets a
     * stored header with zero sizes and no data. The start handler can skip either kind, and the
     * finished handler runs only after a successful write.
     */
    protected void internalCompressEntry(TElZipArchiveDirectoryEntry Entry)
    {
        long LocalHeaderPosition = 0, LastDataPosition = 0;

        boolean DoCompress;

        if (Entry.getProcess())
        {
            DoCompress = false;
            if ((Entry.getParent() == null) || Entry.getParent().getProcess())
            {
                if (!Entry.getIsDirectory())
                {
                    // this is a file
                    Entry.updateInternalFileData();
                    boolean[] doCompressRef = new boolean[1];
                    doCompressRef[0] = DoCompress;
                    doCompressionStart(Entry, doCompressRef);
                    DoCompress = doCompressRef[0];
                    if (!DoCompress)
                    {
                        Entry.setProcess(false);
                        FOverallProcessed += Entry.getFileSize();
                    }
                    else
                    {
                        try
                        {
                            internalBeginCompression(Entry);
                            adjustEntryBeforeCompression(Entry);
                            // The header is written before the data only to reserve its place; its
                            // sizes and CRC are not known yet. Rewriting it afterwards requires a
                            // seekable output.
                            LocalHeaderPosition = FOutputStream.getPosition();
                            Entry.setLocalHeaderOffset(LocalHeaderPosition - FOutputStreamBeginOffset);
                            Entry.FLocalFileHeader.saveToStream(FOutputStream, null);
                            try
                            {
                                // Loops until FProcessed reaches the size fixed in
                                // internalBeginCompression(Entry); each call consumes at most one
                                // buffer.
                                while ((Entry.getFileSize() - (FProcessed) > 0))
                                    internalUpdateCompression(Entry);
                            }
                            finally
                            {
                                // Run in finally, so the chain is finalized and cleared even when
                                // compression is cancelled or fails.
                                internalFinishCompression(Entry);
                            }

                            // Called after finish, so that masking clears the CRC and sizes in the
                            // local header only after they are known.
                            adjustEntryAfterCompression(Entry);

                            // save local file header
                            LastDataPosition = FOutputStream.getPosition();
                            // The header has the same length as the provisional copy, so it
                            // overwrites it exactly; the output then returns to the end of the
                            // data.
                            FOutputStream.seek(LocalHeaderPosition, TSBSeekOrigin.soFromBeginning);
                            Entry.FLocalFileHeader.saveToStream(FOutputStream, null);
                            FOutputStream.seek(LastDataPosition, TSBSeekOrigin.soFromBeginning);

                            FOverallProcessed += Entry.getFileSize();

                            doCompressionFinished(Entry);
                        }
                        finally
                        {
                            // An input stream opened for the entry is still owned here when the
                            // entry failed before internalFinishCompression(Entry) freed it.
                            if (FOwnCompressionStream && (FCompressionStream != null))
                            {
                                Object[] compressionStreamRef = new Object[1];
                                compressionStreamRef[0] = FCompressionStream;
                                SBUtils.freeAndNil(compressionStreamRef);
                                FCompressionStream = (TElStream) compressionStreamRef[0];
                            }
                            // The entry's own input stream is freed here only when the entry asks
                            // for it, and only here, because doCompressionStreamNeeded marks such
                            // a stream as not owned.
                            if (Entry.getFreeInputStream()
                                    && (Entry.getInputStream()!=null)
                                    )
                            {
                                Object[] inputStreamRef = new Object[1];
                                inputStreamRef[0] = Entry.FInputStream;
                                SBUtils.freeAndNil(inputStreamRef);
                                Entry.FInputStream = (TElStream) inputStreamRef[0];
                            }
                        }
                    }
                }
                else
                {
                    // this is a dir entry
                    if (Entry.getFileName() != null && Entry.getFileName().length() > 0)
                    {
                        Entry.updateInternalFileData();
                        boolean[] doCompressRef = new boolean[1];
                        doCompressRef[0] = DoCompress;
                        doCompressionStart(Entry, doCompressRef);
                        DoCompress = doCompressRef[0];
                        if (!DoCompress)
                        {
                            Entry.setProcess(false);
                        }
                        else
                        {
                            // Directory entries are always stored and carry zero sizes and CRC;
                            // masking still renames the header when the directory is encrypted.
                            Entry.setCompressionMethod(0);
                            adjustEntryBeforeCompression(Entry);

                            Entry.setCompressedSize(0);
                            Entry.setFileSize(0);
                            Entry.setCRC32(0);
                            adjustEntryAfterCompression(Entry);

                            Entry.setLocalHeaderOffset(FOutputStream.getPosition() - FOutputStreamBeginOffset);
                            Entry.FLocalFileHeader.saveToStream(FOutputStream, null);
                            doCompressionFinished(Entry);
                        }
                    }
                }
            }
            else
            {
                // Files under a skipped parent are counted as done so progress stays consistent;
                // directories have no size to count.
                Entry.setProcess(false);
                if (!Entry.getIsDirectory())
                    FOverallProcessed += Entry.getFileSize();
            }
        }
    }

    /**
     * Supplies the entry's source, checking the options in order: the entry's input stream (not
     * owned), then its input path (opened for reading, owned), then its input data (copied into a
     * new memory stream, owned), and last the stream-needed event (not owned). If none applies,
     * Stream stays null and the caller throws "No input for compression".
     */
    protected final void doCompressionStreamNeeded(TElZipArchiveDirectoryEntry Entry, TElStream[] Stream)
    {
        int errcode;
        TElVFSOutputFileStream OutFS;
        TElCustomFileSystemAdapter FSAdapter;

        errcode = 0;
        OutFS = null;

        FSAdapter = currentFSAdapter();

        // must be filled by user with data to compress

        Stream[0] = null;

        if (Entry.getInputStream() == null)
        {
            if (Entry.getInputPath() == null || Entry.getInputPath().length() <= 0)
            {
                // fill in memory stream from buffer
                if (Entry.getInputData() == null || Entry.getInputData().length <= 0)
                {
                    // The handler runs only if one is assigned; the stream it returns stays the
                    // caller's.
                    if (FOnCompressionStreamNeeded.method.code != null)
                    {
                        FOwnCompressionStream = false;
                        Stream[0] = FOnCompressionStreamNeeded.invoke(this, Entry);
                    }
                }
                else
                {
                    Stream[0] = new TElMemoryStream();
                    Stream[0].write(Entry.getInputData(), 0, (Entry.getInputData()!=null?Entry.getInputData().length:0));
                    // Rewinds the new stream, so the remaining size used for compression is the
                    // whole data.
                    Stream[0].setPosition(0);
                    FOwnCompressionStream = true;
                }
            }
            else
            {
                // create file stream
                // use appropriate open mode
                OutFS = new TElVFSOutputFileStream();
                try
                {
                    // Mode 1 with ssmDenyWrite keeps the file from being written while it is read.
                    // The wrapper is freed, but the stream it produced is kept, and a nonzero
                    // error code is raised only after the wrapper has been released.
                    errcode = FSAdapter.getFileStream(Entry.getInputPath(), 1, TSBFileShareMode.ssmDenyWrite, OutFS);
                    Stream[0] = OutFS.Stream;
                }
                finally
                {
                    Object[] outFSRef = new Object[1];
                    outFSRef[0] = OutFS;
                    SBUtils.freeAndNil(outFSRef);
                    OutFS = (TElVFSOutputFileStream) outFSRef[0];
                }
                if (errcode!=0)
                    SBCustomFSAdapter.raiseVFSAdapterErrorEx(FSAdapter, errcode, Entry.getInputPath());
                FOwnCompressionStream = true;
            }
        }
        else
        {
            FOwnCompressionStream = false;
            Stream[0] = Entry.getInputStream();
        }
    }

    /**
     * Without a handler every entry is written; with one, its result decides.
     */
    protected final void doCompressionStart(TElZipArchiveDirectoryEntry Entry, boolean[] DoCompress)
    {
        DoCompress[0] = true;
        if (FOnCompressionStart.method.code != null)
            DoCompress[0] = FOnCompressionStart.invoke(this, Entry);
    }

    protected final void doCompressionFinished(TElZipArchiveDirectoryEntry Entry)
    {
        if (FOnCompressionFinished.method.code != null)
            FOnCompressionFinished.invoke(this, Entry);
    }

    @Override
    protected void doEntryAdded(TElZipArchiveDirectoryEntry Entry)
    {
        super.doEntryAdded(Entry);
        if (!FNewArchive && !FOpened)
        {
        }
    }

    @Override
    protected void doEntryRemoved(TElZipArchiveDirectoryEntry Entry)
    {
        super.doEntryRemoved(Entry);
    }

    public int getCompressionAlgorithm()
    {
        int Result = 0;
        Result = FCompressionAlgorithm;
        return Result;
    }

    /**
     * Only new entries and the central directory use this value; the check against the supported
     * methods happens when a pass begins.
     */
    public void setCompressionAlgorithm(int Value)
    {
        FCompressionAlgorithm = Value;
    }

    public int getCompressionLevel()
    {
        int Result = 0;
        Result = FCompressionLevel;
        return Result;
    }

    /**
     * No range check here; bzip2 rejects values outside 1 to 9 only when its unit is built.
     */
    public void setCompressionLevel(int Value)
    {
        FCompressionLevel = Value;
    }

    public boolean getEncrypt()
    {
        boolean Result = false;
        Result = FEncrypt;
        return Result;
    }

    /**
     * Like the strong and AES flags below, this affects entries added afterwards through
     * setupAddedFileEntry; entries already added keep their flags.
     */
    public void setEncrypt(boolean Value)
    {
        FEncrypt = Value;
    }

    public boolean getStrongEncryption()
    {
        boolean Result = false;
        Result = FStrongEncryption;
        return Result;
    }

    public void setStrongEncryption(boolean Value)
    {
        FStrongEncryption = Value;
    }

    public boolean getWinZipEncryption()
    {
        boolean Result = false;
        Result = FWinZipEncryption;
        return Result;
    }

    public void setWinZipEncryption(boolean Value)
    {
        FWinZipEncryption = Value;
    }

    /**
     * Read at central directory time, and it makes the end records use a version 2 Zip64 record.
     */
    @Override
    public void setDirectoryCompressed(boolean Value)
    {
        FDirectoryCompressed = Value;
    }

    /**
     * Besides the central directory, this also makes adjustEntryBeforeCompression mask local
     * headers, but only together with strong encryption; without it no encryption unit is built.
     */
    @Override
    public void setDirectoryEncrypted(boolean Value)
    {
        FDirectoryEncrypted = Value;
    }

    /**
     * Stores the MIME type and, once a new archive is open, keeps a stored "mimetype" entry in
     * step with it. A new entry is created only while the directory is empty, since it must come
     * first; otherwise an existing "mimetype" entry just receives the new text as UTF-8. Before
     * createArchive the value is only kept, and createArchive adds the entry.
     */
    public final void setMimeType(String Value)
    {
        TElZipArchiveDirectoryEntry Entry;
        FMimeType = Value;
        if (FNewArchive && FOpened)
        {
            Entry = getDirectory().entryWithName("mimetype");
            if (Entry == null)
            {
                if (getDirectory().getEntriesCount() > 0) // mimetype entry should be the first item in archive
                    throw new EElZipError("Cannot add mimetype entry : it should be the first item in archive");
                Entry = getDirectory().addNewEntry("mimetype");
                Entry.setIsDirectory(false);
                Entry.setCompressionMethod(0);
                Entry.setInputData(SBStrUtils.strToUTF8(FMimeType));
            }
            else
            {
                Entry.setInputData(SBStrUtils.strToUTF8(FMimeType));
            }
        }
    }

    @Override
    public String getMimeType()
    {
        String result;
        result = super.getMimeType();
        return result;
    }

    /**
     * Defaults: deflate at level 6, no encryption, 128-bit AES keys, replace mode armNever, and no
     * event handlers.
     */
    public TElZipWriter(TObject AOwner)
    {
        super(AOwner);

        FOnCompressionStreamNeeded = new TSBZipCompressionStreamNeededEvent();
        FOnCompressionStart = new TSBZipCompressionStartEvent();
        FOnCompressionFinished = new TSBZipCompressionFinishedEvent();
        FNewArchive = false;
        FCompressing = false;
        FOutputStream = null;
        FOwnOutputStream = false;
        FCompressionStream = null;
        FOwnCompressionStream = false;
        FCompressionAlgorithm = 8;
        FCompressionLevel = 6 /*normal level*/;
        FEncrypt = false;
        FStrongEncryption = false;
        FStrongEncryptionInfo = new TElZipStrongEncryptionInfo();
        // Deep-copying freshly created, empty events over the fields leaves all three handlers
        // unassigned.
        new TSBZipCompressionStreamNeededEvent().fpcDeepCopy(FOnCompressionStreamNeeded);
        new TSBZipCompressionStartEvent().fpcDeepCopy(FOnCompressionStart);
        new TSBZipCompressionFinishedEvent().fpcDeepCopy(FOnCompressionFinished);
        FWinZipEncryption = false;
        FWinZipAesKeySize = 128;
        FEntryCounter = 0;
    FReplaceMode = TSBArcReplaceMode.armNever;
    FUseUTF8Filenames = false;
  }

    /**
     * Owner-less constructor; its field setup mirrors the constructor above and must be kept in
     * step with it.
     */
    public TElZipWriter()
    {
        super(null);

        FOnCompressionStreamNeeded = new TSBZipCompressionStreamNeededEvent();
        FOnCompressionStart = new TSBZipCompressionStartEvent();
        FOnCompressionFinished = new TSBZipCompressionFinishedEvent();
        FNewArchive = false;
        FCompressing = false;
        FOutputStream = null;
        FOwnOutputStream = false;
        FCompressionStream = null;
        FOwnCompressionStream = false;
        FCompressionAlgorithm = 8;
        FCompressionLevel = 6 /*normal level*/;
        FEncrypt = false;
        FStrongEncryption = false;
        FStrongEncryptionInfo = new TElZipStrongEncryptionInfo();
        new TSBZipCompressionStreamNeededEvent().fpcDeepCopy(FOnCompressionStreamNeeded);
        new TSBZipCompressionStartEvent().fpcDeepCopy(FOnCompressionStart);
        new TSBZipCompressionFinishedEvent().fpcDeepCopy(FOnCompressionFinished);
        FWinZipEncryption = false;
        FWinZipAesKeySize = 128;
        FEntryCounter = 0;
    FReplaceMode = TSBArcReplaceMode.armNever;
    FUseUTF8Filenames = false;
  }

    /**
     * A pending multipass write is finished first, so its central directory gets written. Stream
     * references are then dropped without freeing; a stream the writer opened was already freed by
     * endCompression.
     */
    @Override
    public void Destroy()
    {
        if (FCompressing)
            endCompression();
        Object[] strongEncryptionInfoRef = new Object[1];
        strongEncryptionInfoRef[0] = FStrongEncryptionInfo;
        SBUtils.freeAndNil(strongEncryptionInfoRef);
        FStrongEncryptionInfo = (TElZipStrongEncryptionInfo) strongEncryptionInfoRef[0];
        FOutputStream = null;
        FCompressionStream = null;
        super.Destroy();
    }

    /**
     * Starts an empty archive. A running pass is ended, the directory tree and entry list are
     * cleared, the output is detached, and FNewArchive and FOpened are set. If a MIME type is set,
     * a stored "mimetype" entry is added, which is then the first entry.
     */
    public void createArchive() // make an entirely new archive
    {
        TElZipArchiveDirectoryEntry Entry;

        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(),SBUtils.getCompanyName()) != 0))
            SBArcBase.tickCounter();

        if (FCompressing)
            endCompression();

        FNewArchive = true;
        FOpened = true;
        getDirectory().clear();
        FArchiveEntries.clear();
        FOwnOutputStream = false;
        FOutputStream = null;

        if ((FMimeType != null) && (FMimeType.length() > 0))
        {
            Entry = getDirectory().addNewEntry("mimetype");
            Entry.setIsDirectory(false);
            Entry.setCompressionMethod(0);
            Entry.setInputData(SBStrUtils.strToUTF8(FMimeType));
        }
    }

    // WORK WITH ENTRIES EXISTING IN DIRECTORY

    public final TElZipArchiveDirectoryEntry add(TElZipArchiveDirectoryEntry Parent, String Path)
    {
        TElZipArchiveDirectoryEntry result = null;

        String NormPath = "";
        String FileName;
        boolean AddDirContents;
        boolean SomethingAdded;
        int UAction;
        int I;
        TElVFSEntryInformation EI;
        TElVFSEntryInformationList EL;
        TElCustomFileSystemAdapter FSAdapter;

        EI = null;
        EL = null;
        FileName = "";

        FSAdapter = currentFSAdapter();

        result = null;
        AddDirContents = false;

        if (Parent.getIsDirectory())
        {

            try
            {
                if (!SBStrUtils.isFileMask(Path))
                {
                    // add file or directory contents
                    NormPath = SBStrUtils.pathTrim(Path);
                }
                else
                {
                    // The mask's name part and directory part are kept in fields, so recursive
                    // calls for subfolders filter by them too; extractPathFromMask gives the
                    // folder to scan, with "." for a bare mask.
                    FFileMask = SBStrUtils.sbExtractFileName(Path);
                    FDirectoryMask = SBStrUtils.sbExtractFilePath(Path);
                    NormPath = SBStrUtils.extractPathFromMask(Path);// extract path from mask, e.g. for path*.txt give path
                    if (NormPath == null || NormPath.length() == 0)
                        NormPath = ".";
                    AddDirContents = true;
                }
                if (FSAdapter.directoryExists(NormPath))
                {
                    if (!AddDirContents)
                    { // if we have directory mask we don't need last component
                        // A directory is added only if its path matches the directory mask.
                        if (FDirectoryMask != null && FDirectoryMask.length() > 0)
                        {
                            if (!FSAdapter.nameMatchesMask(NormPath, FDirectoryMask))
                                return result;
                        }
                        FileName = SBStrUtils.pathLastComponent(NormPath);
                        result = Parent.entryWithName(FileName);
                        if (result != null)
                        {
                            switch (FReplaceMode.fpcOrdinal())
                            {
                                case 0 : // replace
                                    Parent.removeEntry(result);
                                    break;

                                case 1 : // keep the existing entry
                                    return result;

                                case 2 : // replace only if the file is newer
                                {
                                    // get file info
                                    EI = new TElVFSEntryInformation();
                                    try
                                    {
                                        if (FSAdapter.getEntryInformation(NormPath, EI) != 0)
                                        {
                                            throw new EElZipError("Invalid path");
                                        }
                                        // The existing entry survives unless its modification time
                                        // is strictly earlier than the file's; equal times keep
                                        // it.
                                        if (!(result.getAttributes().getModTime().compareTo(EI.getDateModified()) < 0))
                                            return result;
                                    }
                                    finally
                                    {
                                        Object[] eiRef = new Object[1];
                                        eiRef[0] = EI;
                                        SBUtils.freeAndNil(eiRef);
                                        EI = (TElVFSEntryInformation) eiRef[0];
                                    }
                                    Parent.removeEntry(result);
                                    break;
                                }

                                default : // ask the user
                                {
                                    // 4097 (skip) is the default if the handler leaves it
                                    // unchanged; 4098 aborts with a fatal error, 4099 replaces,
                                    // and any other value is rejected.
                                    UAction = 4097;
                                    int[] uActionRef = new int[1];
                                    uActionRef[0] = UAction;
                                    doUserActionNeeded(4103, "File is already in archive", result, uActionRef);
                                    UAction = uActionRef[0];
                                    if (UAction == 4098) // abort
                                    {
                                        throw new EElZipFatalError("File is already in archive");
                                    }
                                    else if (UAction == 4097) // skip
                                    {
                                        return result;
                                    }
                                    else if (UAction == 4099) // replace
                                    {
                                        Parent.removeEntry(result);
                                    }
                                    else throw new EElZipFatalError("Invalid action requested");
                                }
                            }
                        }
                        // if we got here then we should create entry for the dir
                        EI = new TElVFSEntryInformation();
                        try
                        {
                            if (FSAdapter.getEntryInformation(NormPath, EI) != 0)
                            {
                                throw new EElZipError("Invalid path");
                            }
                            result = Parent.addNewEntry(SBStrUtils.pathLastComponent(NormPath));
                            result.setIsDirectory(true);
                            result.setCompressionMethod(0);
                            result.setFileAttributesCompatibility((byte) 0);
                            // Only the low byte of the file system attributes is stored, and the
                            // directory bit is then forced.
                            result.getAttributes().setRawAttributes((byte) (EI.getAttributes() & 0xFF));
                            result.getAttributes().setDirectory(true);
                            result.getAttributes().setModTime(EI.getDateModified());
                        }
                        finally
                        {
                            Object[] eiRef = new Object[1];
                            eiRef[0] = EI;
                            SBUtils.freeAndNil(eiRef);
                            EI = (TElVFSEntryInformation) eiRef[0];
                        }
                    }
                    else result = Parent;

                    // add dir contents
                    EL = new TElVFSEntryInformationList();
                    SomethingAdded = false;
                    // The directory is listed one level at a time; subfolders are reached by the
                    // recursive add below.
                    if (FSAdapter.enumDirectoryEntries(NormPath, "*", false, EL) != 0)
                    {
                        throw new EElZipError("Invalid path");
                    }
                    try
                    {
                        for (I = 0; I <= EL.getCount() - 1; I++)
                        {
                            // Only items whose file type ordinal is 1 must match the file mask;
                            // all other items are recursed into, so the mask can still reach files
                            // inside them.
                            if ((FFileMask == null || FFileMask.length() <= 0) || (EL.getItem(I).getFileType().fpcOrdinal() != 1) || (FSAdapter.nameMatchesMask(EL.getItem(I).getName(), FFileMask)))
                            {
                                if (add(result, SBStrUtils.pathConcatenate(NormPath, EL.getItem(I).getName())) != null)
                                    SomethingAdded = true;
                            }
                        }
                    }
                    finally
                    {
                        Object[] elRef = new Object[1];
                        elRef[0] = EL;
                        SBUtils.freeAndNil(elRef);
                        EL = (TElVFSEntryInformationList) elRef[0];
                    }
                    // if filemask is active and nothing added then delete directory
                    if ((FFileMask != null && FFileMask.length() > 0) && (!SomethingAdded))
                    {
                        Parent.removeEntry(result);
                        result = null;
                    }
                }
                else if (!FSAdapter.fileExists(NormPath))
                {
                    throw new EElZipError("Invalid path");  // entry is neither a directory nor a file
                }
                else
                {
                    if ((FFileMask == null || FFileMask.length() <= 0) || FSAdapter.nameMatchesMask(NormPath, FFileMask))
                    {
                        if ((FDirectoryMask == null || FDirectoryMask.length() <= 0) || FSAdapter.nameMatchesMask(SBStrUtils.sbExtractFilePath(NormPath), FDirectoryMask))
                        {
                            // add file itself
                            FileName = SBStrUtils.pathLastComponent(NormPath);
                            result = Parent.entryWithName(FileName);
                            if (result!=null)
                            {
                                switch (FReplaceMode.fpcOrdinal())
                                {
                                    case 0 : // replace
                                    {
                                        Parent.removeEntry(result);
                                        break;
                                    }
                                    case 1 : // keep the existing entry
                                    {
                                        return result;
                                    }
                                    case 2 : // replace only if the file is newer
                                    {
                                        // get file info
                                        EI = new TElVFSEntryInformation();
                                        try
                                        {
                                            if (FSAdapter.getEntryInformation(NormPath,EI) != 0)
                                            {
                                                throw new EElZipError("Invalid path");
                                            }
                                            if (!(result.getAttributes().getModTime().compareTo(EI.getDateModified()) < 0))
                                            {
                                                return result;
                                            }
                                        }
                                        finally
                                        {
                                            Object[] eiRef = new Object[1];
                                            eiRef[0] = EI;
                                            SBUtils.freeAndNil(eiRef);
                                            EI = (TElVFSEntryInformation) eiRef[0];
                                        }

                                        Parent.removeEntry(result);
                                        break;
                                    }
                                    default : // ask the user
                                    {
                                        UAction = 4097;
                                        int[] uActionRef = new int[1];
                                        uActionRef[0] = UAction;
                                        doUserActionNeeded(4103, "File is already in archive", result, uActionRef);
                                        UAction = uActionRef[0];
                                        if (UAction == 4098) // abort
                                        {
                                            throw new EElZipFatalError("File is already in archive");
                                        }
                                        else if (UAction == 4097) // skip
                                        {
                                            return result;
                                        }
                                        else if (UAction == 4099) // replace
                                        {
                                            Parent.removeEntry(result);
                                        }
                                        else
                                        {
                                            throw new EElZipFatalError("Invalid action requested");
                                        }
                                    }
                                }
                            }
                            EI = new TElVFSEntryInformation();
                            try
                            {
                                if (FSAdapter.getEntryInformation(NormPath,EI) != 0)
                                {
                                    throw new EElZipError("Invalid path");
                                }
                                result = Parent.addNewEntry(FileName);
                                result.setIsDirectory(false);
                                result.setFileAttributesCompatibility((byte) 0);
                                result.getAttributes().setRawAttributes((byte) (EI.getAttributes() & 0xFF));
                                result.getAttributes().setDirectory(false);
                                result.getAttributes().setModTime(EI.getDateModified());
                                // The size from the file system is provisional:
                                // internalBeginCompression(Entry) measures the opened stream
                                // again.
                                result.setFileSize(EI.getSize());
                            }
                            finally
                            {
                                Object[] eiRef = new Object[1];
                                eiRef[0] = EI;
                                SBUtils.freeAndNil(eiRef);
                                EI = (TElVFSEntryInformation) eiRef[0];
                            }
                            // The path is stored rather than opened; doCompressionStreamNeeded
                            // opens it only when the entry is compressed.
                            result.setInputPath(NormPath);
                            setupAddedFileEntry(result);
                            return result;
                        }
                    }
                }
            }
            finally
            {
                // Only the call whose own argument was a mask clears the mask fields. Recursive
                // calls get plain concatenated paths, so the fields remain in force for the whole
                // tree.
                if (SBStrUtils.isFileMask(Path))
                {
                    FFileMask = "";
                    FDirectoryMask = "";
                }
                String[] normPathRef = new String[1];
                system.fpc_initialize_array_unicodestring(normPathRef,0);
                normPathRef[0] = NormPath;
                SBUtils.releaseString(normPathRef);
                NormPath = normPathRef[0];
                String[] fileNameRef = new String[1];
                system.fpc_initialize_array_unicodestring(fileNameRef,0);
                fileNameRef[0] = FileName;
                SBUtils.releaseString(fileNameRef);
                FileName = fileNameRef[0];
            }
        }
        else
        {
            throw new EElZipFatalError("Parent is not a directory");
        }

        return result;
    }

    public final TElZipArchiveDirectoryEntry add(String Path)
    {
        TElZipArchiveDirectoryEntry result = null;
        result = add(getDirectory(), Path);
        return result;
    }

    public final TElZipArchiveDirectoryEntry add(TElZipArchiveDirectoryEntry Parent, TElStream Stream)
    {
        TElZipArchiveDirectoryEntry result = null;
        result = add(Parent, Stream, "");
        return result;
    }

    public final TElZipArchiveDirectoryEntry add(TElStream Stream)
    {
        TElZipArchiveDirectoryEntry result = null;
        result = add(getDirectory(), Stream, "");
        return result;
    }

    /**
     * Registers a stream as a new file entry. When no name is given, one is made from "entry" and
     * the parent's entry count after adding: for example, a parent that had 3 entries yields
     * "entry4". The modification time is the current time. The stream is read only during
     * compression, from its position at that time.
     */
    public final TElZipArchiveDirectoryEntry add(TElZipArchiveDirectoryEntry Parent, TElStream Stream, String FileName)
    {
        TElZipArchiveDirectoryEntry result = null;
        // create new entry et al
        result = Parent.addNewEntry("entry");
        if (FileName != null && FileName.length()!=0)
            result.setFileName(FileName);
        else
        {
            result.setFileName("entry" + SBStrUtils.intToStr(Parent.getEntriesCount()));
        }
        result.setIsDirectory(false);
        result.setCompressionMethod(getCompressionAlgorithm());
        result.setFileAttributesCompatibility((byte) 0);
        result.getAttributes().setRawAttributes((byte) 0);
        result.getAttributes().setModTime(new Date());
        // Uses the full length, but internalBeginCompression(Entry) later replaces this with the
        // bytes remaining from the stream's position.
        result.setFileSize(Stream.getLength());
        result.setInputStream(Stream);
        setupAddedFileEntry(result);
        return result;
    }

    public final TElZipArchiveDirectoryEntry add(TElStream Stream, String FileName)
    {
        TElZipArchiveDirectoryEntry result = null;
        result = add(getDirectory(), Stream, FileName);
        return result;
    }

    /**
     * The Count bytes starting at StartIndex, taken through cloneArray, become the entry's input
     * data; at compression time doCompressionStreamNeeded writes them into a memory stream. Naming
     * and attributes follow the stream variant.
     */
    public final TElZipArchiveDirectoryEntry add(TElZipArchiveDirectoryEntry Parent, byte [] Buf, int StartIndex, int Count, String FileName)
    {
        TElZipArchiveDirectoryEntry result = null;
        byte[] Data = new byte[0];

        Data = SBUtils.cloneArray(Buf, StartIndex, Count);

        // create new entry et al
        result = Parent.addNewEntry("entry");
        if (FileName != null && FileName.length()!=0)
            result.setFileName(FileName);
        else
        {
            result.setFileName("entry" + SBStrUtils.intToStr(Parent.getEntriesCount()));
        }
        result.setIsDirectory(false);
        result.setCompressionMethod(getCompressionAlgorithm());
        result.setFileAttributesCompatibility((byte) 0);
        result.getAttributes().setRawAttributes((byte) 0);
        result.getAttributes().setModTime(new Date());
        result.setFileSize(Data != null ? Data.length : 0);
        result.setInputData(Data);

        setupAddedFileEntry(result);
        return result;
    }

    public final TElZipArchiveDirectoryEntry add(byte [] Buf, int StartIndex, int Count, String FileName)
    {
        TElZipArchiveDirectoryEntry result = null;
        result = add(getDirectory(), Buf, StartIndex, Count, FileName);
        return result;
    }

    public final void addDirContents(String Path)
    {
        addDirContents(getDirectory(), Path);
    }

    /**
     * Each listed item goes through add, so masks and FReplaceMode apply to it. The path is
     * checked before a null Parent is replaced by the root, and items are joined to the path by
     * their full names.
     */
    public final void addDirContents(TElZipArchiveDirectoryEntry Parent, String Path)
    {
        String NormPath = "";
        TElVFSEntryInformationList Entries;
        int I;
        TElCustomFileSystemAdapter FSAdapter;
        Entries = null;

        FSAdapter = currentFSAdapter();

        // add contents of directory. The directory itself is not included.

        try
        {
            NormPath = SBStrUtils.pathTrim(Path);
            if (!FSAdapter.directoryExists(NormPath))
                throw new EElZipError("Invalid path");
            if (Parent == null)
                Parent = getDirectory();

            Entries = new TElVFSEntryInformationList();
            try
            {
                if (FSAdapter.enumDirectoryEntries(NormPath, "*", false, Entries) != 0)
                {
                    throw new EElZipError("Invalid path");
                }
                for (I = 0; I <= Entries.getCount() - 1; I++)
                    add(Parent, SBStrUtils.pathConcatenate(NormPath, Entries.getItem(I).getFullName()));
            }
            finally
            {
                Object[] entriesRef = new Object[1];
                entriesRef[0] = Entries;
                SBUtils.freeAndNil(entriesRef);
                Entries = (TElVFSEntryInformationList) entriesRef[0];
            }
        }
        finally
        {
            String[] normPathRef = new String[1];
            system.fpc_initialize_array_unicodestring(normPathRef,0);
            normPathRef[0] = NormPath;
            SBUtils.releaseString(normPathRef);
            NormPath = normPathRef[0];
        }
    }

    public final TElZipArchiveDirectoryEntry makeDir(String Path)
    {
        TElZipArchiveDirectoryEntry result = null;
        result = makeDir(getDirectory(), Path);
        return result;
    }

    /**
     * The trimmed path with a trailing backslash is handed to addEntry; a null Parent means the
     * root.
     */
    public final TElZipArchiveDirectoryEntry makeDir(TElZipArchiveDirectoryEntry Parent, String Path)
    {
        TElZipArchiveDirectoryEntry result = null;
        if (Parent == null)
            Parent = getDirectory();
        result = Parent.addEntry(SBStrUtils.pathTrim(Path) + "\\");
        return result;
    }

    public final void remove(String Mask)
    {
        int i = 0;
        TElZipArchiveDirectoryEntry Entry;
        Entry = null;

        // delete all entries matching mask
        // The index is not advanced after a removal. This relies on removeEntry() taking the entry
        // out of FArchiveEntries; otherwise the loop would stop on the same entry forever.
        while (FArchiveEntries.getCount() > i)
        {
            Entry = ((TElZipArchiveDirectoryEntry)FArchiveEntries.getItem(i));
            // Each entry's full path is matched, with case sensitivity taken from
            // FCaseSensitiveFilenames.
            if (SBStrUtils.pathMatchesMask(Entry.getPath(), Mask, FCaseSensitiveFilenames))
            {
                Entry.getParent().removeEntry(Entry);
            }
            else i++;
        }
    }

    // MULTIPASS COMPRESSION PROCEDURES

    public final void beginCompression(TElStream Destination)
    {
        if (FCompressing)
            throw new EElZipError("Invalid method sequence");

        if (Destination == null)
        {
            if (!FOpened)
                throw new EElZipFatalError("Archive is not opened");
            FSameArchive = true;
            FOutputStream = FWorkStream;
        }
        else
        {
            FSameArchive = false;
            FOutputStream = Destination;
            FOwnOutputStream = false;
        }

        try
        {
            FCompressing = true;
            internalBeginCompression();
            internalUpdateCompression();
        }
        catch (Exception E)
        {
            // A failed start ends the pass, so a later call is not rejected as an invalid method
            // sequence.
            FCompressing = false;
            FOutputStream = null;
            throw E;
        }
    }

    /**
     * Opens the destination path and starts a multipass write into it, or starts an in-place pass
     * when the path is empty. An existing file is overwritten only if the user action comes back
     * as 4097; 4098 aborts, and any other value is rejected. The file is opened with mode 4 and
     * exclusive sharing, and the writer owns the stream until endCompression.
     */
    public final void beginCompression(String Destination)
    {
        TElVFSOutputFileStream OutFS;
        int Action;
        int errcode;
        TElCustomFileSystemAdapter FSAdapter;
        errcode = 0;
        OutFS = null;

        if (FCompressing)
            throw new EElZipError("Invalid method sequence");

        Action = 0;

        FSAdapter = currentFSAdapter();

        if (Destination != null && Destination.length()!=0)
        {
            FSameArchive = false;
            if (FSAdapter.fileExists(Destination))
            {
                // replace the file ONLY if user allows to
                int[] actionRef = new int[1];
                actionRef[0] = Action;
                doUserActionNeeded(4100, "File already exists", null, actionRef);
                Action = actionRef[0];

                if (Action == 4098)
                {
                    throw new EElZipFatalError("File already exists");
                }
                else if (Action != 4097)
                {
                    throw new EElZipFatalError("Invalid action requested");
                }
            }

            OutFS = new TElVFSOutputFileStream();
            try
            {
                errcode = FSAdapter.getFileStream(Destination, 4, TSBFileShareMode.ssmExclusive, OutFS);
                FOutputStream = OutFS.Stream;
            }
            finally
            {
                Object[] outFSRef = new Object[1];
                outFSRef[0] = OutFS;
                SBUtils.freeAndNil(outFSRef);
                OutFS = (TElVFSOutputFileStream) outFSRef[0];
            }
            if (errcode!=0)
            {
                SBCustomFSAdapter.raiseVFSAdapterErrorEx(FSAdapter, errcode, Destination);
            }
            FOwnOutputStream = true;

            FCompressing = true;
            try
            {
                internalBeginCompression();
                internalUpdateCompression();
            }
            catch (Exception E)
            {
                // A failed start frees the stream opened above and ends the pass.
                FCompressing = false;
                Object[] outputStreamRef = new Object[1];
                outputStreamRef[0] = FOutputStream;
                SBUtils.freeAndNil(outputStreamRef);
                FOutputStream = (TElStream) outputStreamRef[0];
                throw E;
            }
        }
        else
        {
            beginCompression(((TElStream)null));
        }
    }

    /**
     * Writes entries added since the last call. Walking back from the end, it adds the sizes of
     * not-yet-written files to FOverallTotal, stopping at the first written entry, so no size is
     * counted twice. For example, with [done, new 500, new dir, new 300] the total grows by 800.
     * The entries themselves are then compressed.
     */
    public final void updateCompression()
    {
        int i = 0;

        if (!FCompressing)
            throw new EElZipError("Invalid method sequence");

        // add the sizes of entries not compressed yet to the total
        for (i = FArchiveEntries.getCount() - 1; i >= 0; i--)
        {
            if (((TElZipArchiveDirectoryEntry)FArchiveEntries.getItem(i)).FAlreadyCompressed)
                break;
            if (!((TElZipArchiveDirectoryEntry)FArchiveEntries.getItem(i)).getIsDirectory())
                FOverallTotal += ((TElZipArchiveDirectoryEntry)FArchiveEntries.getItem(i)).getFileSize();
        }

        internalUpdateCompression();
    }

    /**
     * Completes a multipass write: entries still pending are written, then the central directory,
     * and the output is truncated. A stream opened from a path is freed unless it is the work
     * stream. FCompressing is cleared last, so a new pass can begin.
     */
    public final void endCompression()
    {
        if (!FCompressing)
            throw new EElZipError("Invalid method sequence");

        internalUpdateCompression();
        internalFinishCompression();

        if (FOwnOutputStream && (!FSameArchive))
        {
            Object[] outputStreamRef = new Object[1];
            outputStreamRef[0] = FOutputStream;
            SBUtils.freeAndNil(outputStreamRef);
            FOutputStream = (TElStream) outputStreamRef[0];
        }
        FOutputStream = null;
        FCompressing = false;

    }

    /**
     * Single-pass write. A null destination, or the work stream itself, means an in-place rewrite
     * and needs an opened archive. The finally block resets the pass state, but never frees the
     * destination, which belongs to the caller.
     */
    public void compress(TElStream Destination)
    {
        if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(),SBUtils.getCompanyName()) != 0))
            SBArcBase.tickCounter();

        if (!FCompressing)
        {
            if (Destination != null && Destination != FWorkStream)
            {
                FSameArchive = false;
                FOutputStream = Destination;
                FOwnOutputStream = false;
            }
            else
            {
                if (!FOpened)
                    throw new EElZipFatalError("Archive is not opened");
                FSameArchive = true;
                FOutputStream = FWorkStream;
            }

            FCompressing = true;
            try
            {
                internalCompress();
            }
            finally
            {
                FCompressing = false;
                FOutputStream = null;
            }
        }
        else
            throw new EElZipError("Invalid method sequence");
    }

    /**
     * Single-pass write into a file path, with the same overwrite question as
     * beginCompression(String), or in place when the path is empty. The file stream opened here is
     * freed in finally unless the pass rewrote the work stream.
     */
    public void compress(String Destination)
    {
        TElVFSOutputFileStream OutFS;
        int Action;
        int errcode;
        TElCustomFileSystemAdapter FSAdapter;
        errcode = 0;
        OutFS = null;
        if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(),SBUtils.getCompanyName()) != 0))
            SBArcBase.tickCounter();

        Action = 0;

        FSAdapter = currentFSAdapter();

        if (!FCompressing)
        {

            if (Destination != null && Destination.length()!=0)
            {

                FSameArchive = false;
                if (FSAdapter.fileExists(Destination))
                {
                    // replace the file ONLY if user allows to
                    int[] actionRef = new int[1];
                    actionRef[0] = Action;
                    doUserActionNeeded(4100, "File already exists", null, actionRef);
                    Action = actionRef[0];

                    if (Action == 4098)
                    {
                        throw new EElZipFatalError("File already exists");
                    }
                    else if (Action != 4097)
                    {
                        throw new EElZipFatalError("Invalid action requested");
                    }
                }

                OutFS = new TElVFSOutputFileStream();
                try
                {
                    errcode = FSAdapter.getFileStream(Destination, 4, TSBFileShareMode.ssmExclusive, OutFS);
                    FOutputStream = OutFS.Stream;
                }
                finally
                {
                    Object[] outFSRef = new Object[1];
                    outFSRef[0] = OutFS;
                    SBUtils.freeAndNil(outFSRef);
                    OutFS = (TElVFSOutputFileStream) outFSRef[0];
                }
                if (errcode!=0)
                {
                    SBCustomFSAdapter.raiseVFSAdapterErrorEx(FSAdapter, errcode, Destination);
                }
                FOwnOutputStream = true;
            }
            else
            {
                // compress self work stream

                if (!FOpened)
                    throw new EElZipFatalError("Archive is not opened");
                FSameArchive = true;
                FOutputStream = FWorkStream;
            }

            FCompressing = true;
            try
            {
                internalCompress();
            }
            finally
            {
                FCompressing = false;
                if (!FSameArchive)
                {
                    Object[] outputStreamRef = new Object[1];
                    outputStreamRef[0] = FOutputStream;
                    SBUtils.freeAndNil(outputStreamRef);
                    FOutputStream = (TElStream) outputStreamRef[0];
                }
            }
        }
        else
            throw new EElZipError("Invalid method sequence");
    }

    /**
     * Rewrites the opened archive in place.
     */
    public void compress()
    {
        compress((TElStream) null);
    }

    @Override
    public void close()
    {
        // A pending multipass write is finished first, while the base class still holds the work
        // stream and the entries, and then the base class is closed.
        if (FCompressing)
            endCompression();
        super.close();
        // For a new archive, the entries and password trackers are also cleared, so the next
        // createArchive or open starts from an empty state.
        if (FNewArchive)
        {
            getDirectory().clear();
            FArchiveEntries.clear();

            FNewArchive = false;
            FLastSucceededPassword = "";
            FLastTriedPassword = "";
        }
    }

    // PROPERTIES' EMULATORS

    public TSBArcReplaceMode getReplaceMode()
    {
        TSBArcReplaceMode result = TSBArcReplaceMode.armAlways;
        result = FReplaceMode;
        return result;
    }

    public void setReplaceMode(TSBArcReplaceMode value)
    {
        FReplaceMode = value;
    }

    public boolean getNewArchive()
    {
        boolean result = false;
        result = FNewArchive;
        return result;
    }

    public int getWinZipAesKeySize()
    {
        int result = 0;
        result = FWinZipAesKeySize;
        return result;
    }

    public void setWinZipAesKeySize(int value)
    {
        FWinZipAesKeySize = value;
    }

    /**
     * The live settings object is returned, so changing it affects entries added afterwards and
     * the directory encryption.
     */
    public TElZipStrongEncryptionInfo getStrongEncryptionInfo()
    {
        TElZipStrongEncryptionInfo result = null;
        result = FStrongEncryptionInfo;
        return result;
    }

    public boolean getUseUTF8Filenames()
    {
        boolean result = false;
        result = FUseUTF8Filenames;
        return result;
    }

    public void setUseUTF8Filenames(boolean value)
    {
        FUseUTF8Filenames = value;
    }

    /**
     * A new event object, filled from the field by fpcDeepCopy, is returned; a handler takes
     * effect only through the setter.
     */
    public TSBZipCompressionStreamNeededEvent getOnCompressionStreamNeeded()
    {
        TSBZipCompressionStreamNeededEvent result = new TSBZipCompressionStreamNeededEvent();
        FOnCompressionStreamNeeded.fpcDeepCopy(result);
        return result;
    }

    public void setOnCompressionStreamNeeded(TSBZipCompressionStreamNeededEvent value)
    {
        // The field is filled from value by fpcDeepCopy, so the handler stays in effect even if
        // value is later reassigned.
        value.fpcDeepCopy(FOnCompressionStreamNeeded);
    }

    public TSBZipCompressionStartEvent getOnCompressionStart()
    {
        TSBZipCompressionStartEvent result = new TSBZipCompressionStartEvent();
        FOnCompressionStart.fpcDeepCopy(result);
        return result;
    }

    public void setOnCompressionStart(TSBZipCompressionStartEvent value)
    {
        value.fpcDeepCopy(FOnCompressionStart);
    }

    public TSBZipCompressionFinishedEvent getOnCompressionFinished()
    {
        TSBZipCompressionFinishedEvent result = new TSBZipCompressionFinishedEvent();
        FOnCompressionFinished.fpcDeepCopy(result);
        return result;
    }

    public void setOnCompressionFinished(TSBZipCompressionFinishedEvent value)
    {
        value.fpcDeepCopy(FOnCompressionFinished);
    }

    /**
     * Sixteen bytes, filled in the static initializer and indexed by a four-bit value when masked
     * names are built.
     */
    static byte[] HEX_CHARS = new byte[16];
    static String SB_EVAL_FILE;
    /**
     * Takes one %d, filled with the remaining days by internalCompress.
     */
    static String SB_EVAL_CONTENT_TPL;

    /**
     * Constructs a writer through a class method looked up on cls. A subclass that declares a
     * static create__fpcvirtualclassmethod__ with the same parameter types therefore gets its own
     * instance type from this call.
     */
    public static TElZipWriter create(Class<? extends TElBaseArchive> cls, TObject AOwner)
    {
        TElZipWriter result;
        VirtualClassMethodPv pv = new VirtualClassMethodPv();
        // the class method is looked up by name on the given class
        new VirtualClassMethodPv(cls, "create__fpcvirtualclassmethod__", new Class[] { Class.class, TObject.class }).fpcDeepCopy(pv);
        result = pv.invoke(AOwner);
        return result;
    }

    /**
     * Default target of create: cls is not consulted, and the result is always a plain
     * TElZipWriter.
     */
    static public TElZipWriter create__fpcvirtualclassmethod__(Class<? extends TElBaseArchive> cls, TObject AOwner)
    {
        TElZipWriter result = null;
        result = new TElZipWriter(AOwner);
        return result;
    }

    static
    {
        // Fills all 16 bytes of HEX_CHARS from the string constant before any writer can build
        // masked names.
        system.fpc_tcon_byte_array_from_string("\u3031\u3233\u3435\u3637\u3839\u4142\u4344\u4546", HEX_CHARS, 0, 16);
        SB_EVAL_FILE = "ObnoRixEvalInfo.txt";
        SB_EVAL_CONTENT_TPL = "Generator: Acme ObnoRix. This is an EVALUATION version that will expire in %d days.";
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

    /**
     * Procedure-variable wrapper for the virtual class method: invoke packs AOwner into an
     * argument array, calls the bound method and casts the result to TElZipWriter.
     */
    private static final class VirtualClassMethodPv extends FpcBaseProcVarType
    {
        public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public VirtualClassMethodPv(TMethod meth)
        {
            super(meth);
        }

        public VirtualClassMethodPv()
        {
            super();
        }

        public final TElZipWriter invoke(TObject AOwner)
        {
            TElZipWriter result = null;
            Object[] args = new Object[1];
            args[0] = AOwner;
            result = (TElZipWriter) invokeObjectFunc(args);
            return result;
        }

    }
}
