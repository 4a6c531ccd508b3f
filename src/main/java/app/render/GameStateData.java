package app.render;

/**
 * Plain public holder for game state; nothing here checks ranges or keeps fields consistent with
 * each other.
 */
public final class GameStateData {
    public int statA;
    public int statA0;
    public int statA_low0;
    public int statB;
    public int statC;
    public int statC0;
    public int statD0;
    public int statE0;
    public byte statF;
    public int statF0;
    public byte statG;
    public int statG0;
    public byte statH;
    public int statH0;
    public byte statI;
    public int statI0;
    public byte statJ;
    public int statJ0;
    public int statK;
    public ObjectData statK0;
    public int statL;
    public ObjectData statL0;
    public short statM;
    public short statN;
    public byte statO;
    public short statP;
    public short statQ;
    public byte statR;
    public byte statS;
    public byte statT;
    public int statU;
    public int statV;
    public int statW;
    public boolean statX;
    public int statY;
    public int statZ;
    public byte statb;
    public int statb0;
    public byte statc;
    public int statc0;
    public byte statd;
    public int statd0;
    public int stath;
    public byte stath0;
    public int stati;
    public short stati0;
    public byte statj0;
    public short statk0;
    public int statl;
    public int statm;
    public byte statm0;
    public int statn;
    public int statn0;
    public int stato;
    public int stato0;
    public int statp;
    public int statp0;
    public int statq;
    public int statq0;
    public int statr;
    public byte statr0;
    public int stats;
    public byte stats0;
    public int statt;
    public boolean statt0;
    public int statu;
    public boolean statu0;
    public int statv;
    public int statv0;
    public int statw;
    public int statx;
    public int statx0;
    public int staty;
    public int staty0;
    public int statz;
    public int statz0;
    public int diffe;
    public short diffe0;
    public byte difff0;
    public short diffg0;

    /** 2D int array (99 rows × 4 cols) */
    public int[][] table = new int[99][4];
    /**
     * The arrays are created with the object at fixed sizes and never resized here; their lengths
     * are the only bound this class enforces.
     */
    public int[] slots = new int[8];
    public int[] timers = new int[8];

    public int[] limits = new int[8];
    public int[] ranges = new int[8];
    public byte[] tags = new byte[4];
    public byte[] buffer = new byte[32];

    public int[] history = new int[40];
    public int[] lookup = new int[8];
    public int[] offsets = new int[16];
}
