package app.render;

/**
 * Plain public holder; no field is validated or kept consistent here.
 */
public final class ObjectData {
    public short bodyLeft;
    public int flags;
    public int hp;
    public int attackIndex;
    public int maxHp;
    public ActorState sprite;
    public short attack;
    public short defense;
    public short meter;
    public short meterMax;
    public short rangeTop;
    public short bodyRight;
    public byte attackCount;
    public byte direction;
    public byte level;
    public byte experience;
    public byte itemCount;
    public int rideType;
    public int heldKind;
    public short hitLeft;
    public short hitTop;
    public short hitRight;
    public short hitBottom;
    public short bodyBottom;
    public short boxLeft;
    public short boxTop;
    public short boxRight;
    public short boxBottom;
    public short timer;
    public short reviveDelay;
    public short talkId;
    public short id;
    public short scriptID;
    public short type;
    public short subType;
    public byte baseFacing;
    public int attre;
    /** 2D byte array (3 × variable) */
    public byte[][] attackData = new byte[3][];
    public int statusFlags;
    /**
     * attackData above starts with three null rows that must be assigned before use, while this
     * array and attackPowers are allocated at length 3.
     */
    public byte[] attackTypes = new byte[3];
    public int buffFlags;
    public int[] attackPowers = new int[3];
    public int comboCount;
    public int comboTimer;
    public int waitTime2;
    public int state;
    public int hitState;
    public int hitTimer;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int baseY;
    public int startX;
    public int startY;
    public int scriptBase;
    public int scriptPos;
    public int sprite_basei;
    public int sprite_posi;
    public int bonus;
    public int animMode;
    public int attributes;
    public int x;
    public int y;
    public int actionTimer;
    public byte[] dropTable = new byte[2];
    public int actionVariant;
    public byte baseAttack;
    public int aiFlags;
    public byte speed;
    public short score;
    public byte baseSpeed;
    public short areaH;
    public byte element;
    public int ai_Count;
    public short areaW;
    public int ai_Param;

    // Fields the callers use that no placeholder above could hold.
    public int airStage;
    public short areaX;
    public short areaY;
    public int attackAction;
    public int attackChance;
    public int collisionFlags;
    public int dropHeight;
    public int elementTimer;
    public int focus;
    public int guardTimer;
    public int halfHeight;
    public int halfWidth;
    public byte hitCount;
    public byte hitsLeft;
    public int jumpPhase;
    public int jumpSpeed;
    public int knockX;
    public int knockY;
    public int layer;
    public int lockCount;
    public int luck;
    public int maxMeter;
    public int meterLimit;
    public int moveTimer;
    public int originX;
    public int originY;
    public int pressCount;
    public int savedScale;
    public int scale;
    public int shakeOffset;
    public int shakeTicks;
    public int shotParam;
    public int specialActive;
    public int specialLevel;
    public int specialSprite;
    public int specialType;
    public int spirit;
    public int sprite_delay;
    public int sprite_dx;
    public int sprite_dy;
    public int step;
    public int steps;
    public int struggleTimer;
    public int targetX;
    public int targetY;
    public int waitNow;
    public int waitTime;
}
