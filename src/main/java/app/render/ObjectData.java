package app.render;

/**
 * Plain public holder; no field is validated or kept consistent here.
 */
public final class ObjectData {
    public short attrA;
    public int attrA0;
    public int attrB;
    public int attrB0;
    public int attrC;
    public ActorState subC0;
    public short attrD;
    public short attrE;
    public short attrF;
    public short attrG;
    public short attrH;
    public short attrI;
    public byte attrJ;
    public byte attrK;
    public byte attrL;
    public byte attrM;
    public byte attrN;
    public int attrO;
    public int attrP;
    public short attrR;
    public short attrS;
    public short attrT;
    public short attrU;
    public short attrV;
    public short attrW;
    public short attrX;
    public short attrY;
    public short attrZ;
    public short attra;
    public short attra0;
    public short attrb;
    public short attrb0;
    public short attrc;
    public short attrc0;
    public short attrd;
    public byte attrd0;
    public int attre;
    /** 2D byte array (3 × variable) */
    public byte[][] framesE0 = new byte[3][];
    public int attrf;
    /**
     * framesE0 above starts with three null rows that must be assigned before use, while this
     * array and framesG0 are allocated at length 3.
     */
    public byte[] framesF0 = new byte[3];
    public int attrg;
    public int[] framesG0 = new int[3];
    public int attrh;
    public int attrh0;
    public int attri;
    public int attri0;
    public int attrj;
    public int attrj0;
    public int attrk;
    public int attrk0;
    public int attrl;
    public int attrl0;
    public int attrm;
    public int attrm0;
    public int attrn;
    public int attrn0;
    public int attro;
    public int attro0;
    public int attrp;
    public int attrp0;
    public int attrq;
    public int attrq0;
    public int attrr;
    public int attrr0;
    public int attrs;
    public int attrs0;
    public int attrt;
    public int attrt0;
    public byte attru;
    public byte[] bufferQ = new byte[2];
    public int attru0;
    public byte attrv;
    public int attrv0;
    public byte attrw;
    public short attrw0;
    public byte attrx;
    public short attrx0;
    public byte attry;
    public int attry0;
    public short attrz;
    public int attrz0;
}
