package ObnoRix.ZIP;

import ObnoRix.Base.ArrayList;

import org.freepascal.rtl.TObject;

/**
 * The extra-field list of one record (the owner). Each item is a type (2 bytes), a body size (2
 * bytes, or 4 after setSize32Bit(true), as in the archive extra data record) and the body.
 */
public class TElZipEntityExtensions extends TObject {
    protected ArrayList FList = new ArrayList();
    protected TElZipEntity FOwner = null;
    protected boolean FSize32Bit = false;

    protected final int getItemHeaderSize() {
        int Result = 0;
        Result = this.FSize32Bit ? 6 : 4;
        return Result;
    }

    protected final void clear() {
        int I = 0;
        for (I = 0; I <= this.FList.getCount() - 1; I++) {
            ((TElZipEntityExtension) this.FList.getItem(I)).Free();
        }
        this.FList.clear();
    }

    public void Destroy() {
        this.clear();
        this.FOwner = null;
        super.Destroy();
    }

    public void assign(TElZipEntityExtensions Source) {
        int I = 0;
        TElZipEntityExtension Ext = null;

        this.clear();
        this.FSize32Bit = Source.FSize32Bit;
        for (I = 0; I <= Source.getExtensionCount() - 1; I++) {
            Ext = TElZipEntityExtension.createByType(TElZipEntityExtension.class, Source.getExtensions(I).getExtensionType());
            this.addExtension(Ext);
            Ext.assign(Source.getExtensions(I));
        }
    }

    /**
     * Replaces the items with those parsed from Size bytes of Buffer at Index. An item header or
     * body that runs past the end raises "Extensions parsing error", as do the items' own checks.
     */
    public void loadFromBuffer(byte[] Buffer, int Index, int Size) {
        int Pos = 0;
        int End = 0;
        int ExtType = 0;
        int ExtSize = 0;
        TElZipEntityExtension Ext = null;

        this.clear();
        Pos = Index;
        End = Index + Size;
        while (Pos < End) {
            if (End - Pos < this.getItemHeaderSize()) {
                throw new EElZipError("Extensions parsing error");
            }
            ExtType = SBZipUtils.bufferToUINT16(Buffer, Pos);
            if (this.FSize32Bit) {
                ExtSize = SBZipUtils.bufferToUINT32(Buffer, Pos + 2);
            } else {
                ExtSize = SBZipUtils.bufferToUINT16(Buffer, Pos + 2);
            }
            Pos += this.getItemHeaderSize();
            // A negative 32-bit size is 2^31 or more.
            if ((ExtSize < 0) || (ExtSize > End - Pos)) {
                throw new EElZipError("Extensions parsing error");
            }
            Ext = TElZipEntityExtension.createByType(TElZipEntityExtension.class, ExtType);
            // The owner comes first: the Zip64 item reads its header's fields while it loads.
            Ext.setOwner(this);
            Ext.loadFromBuffer(Buffer, Pos, ExtSize);
            this.FList.add(Ext);
            Pos += ExtSize;
        }
    }

    public byte[] save() {
        byte[][] Buf = new byte[][]{ new byte[this.getBodySize()] };
        int[] Size = new int[1];
        int Pos = 0;
        int I = 0;
        int ExtSize = 0;
        TElZipEntityExtension Ext = null;

        for (I = 0; I <= this.FList.getCount() - 1; I++) {
            Ext = (TElZipEntityExtension) this.FList.getItem(I);
            ExtSize = Ext.getBodySize();
            SBZipUtils.uint16ToBuffer(Buf, Pos, Ext.getExtensionType());
            if (this.FSize32Bit) {
                SBZipUtils.uint32ToBuffer(Buf, Pos + 2, ExtSize);
            } else {
                SBZipUtils.uint16ToBuffer(Buf, Pos + 2, ExtSize);
            }
            Pos += this.getItemHeaderSize();
            Size[0] = ExtSize;
            Ext.saveToBuffer(Buf, Pos, Size);
            Pos += ExtSize;
        }
        return Buf[0];
    }

    public int getBodySize() {
        int Result = 0;
        int I = 0;
        for (I = 0; I <= this.FList.getCount() - 1; I++) {
            Result += this.getItemHeaderSize() + ((TElZipEntityExtension) this.FList.getItem(I)).getBodySize();
        }
        return Result;
    }

    public int getExtensionCount() {
        int Result = 0;
        Result = this.FList.getCount();
        return Result;
    }

    public TElZipEntityExtension getExtensions(int Index) {
        TElZipEntityExtension Result = null;
        Result = (TElZipEntityExtension) this.FList.getItem(Index);
        return Result;
    }

    /**
     * Adds Ext as this list's item (its owner becomes this list) and returns its index.
     */
    public int addExtension(TElZipEntityExtension Ext) {
        int Result = 0;
        Ext.setOwner(this);
        Result = this.FList.add(Ext);
        return Result;
    }

    /**
     * The first item of the type, or null.
     */
    public TElZipEntityExtension findExtension(int ExtensionType) {
        TElZipEntityExtension Result = null;
        int I = 0;
        for (I = 0; I <= this.FList.getCount() - 1; I++) {
            if (this.getExtensions(I).getExtensionType() == ExtensionType) {
                Result = this.getExtensions(I);
                break;
            }
        }
        return Result;
    }

    /**
     * Frees every item of the type.
     */
    public void removeExtensions(int ExtensionType) {
        int I = 0;
        for (I = this.FList.getCount() - 1; I >= 0; I--) {
            if (this.getExtensions(I).getExtensionType() == ExtensionType) {
                this.removeExtension(I);
            }
        }
    }

    /**
     * Frees the item; the following items move down by one.
     */
    public void removeExtension(int Index) {
        TElZipEntityExtension Ext = (TElZipEntityExtension) this.FList.getItem(Index);
        this.FList.remove(Index);
        Ext.Free();
    }

    public TElZipEntity getOwner() {
        TElZipEntity Result = null;
        Result = this.FOwner;
        return Result;
    }

    public void setOwner(TElZipEntity Value) {
        this.FOwner = Value;
    }

    public void setSize32Bit(boolean Value) {
        this.FSize32Bit = Value;
    }
}
