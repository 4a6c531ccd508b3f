package render;
import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import core.ButtonSpec;
import core.Canvas;
import core.Image;
import core.InputState;
import core.SoundPlayer;
import net.TextureBank;

public final class AppContext implements GLSurfaceView.Renderer
{
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static InputState keyState = new InputState();
    public static Canvas canvas = new Canvas();
    public static SpriteCache imageBank;
    public static ScriptPlayer animator;
    public static TileMap backLayer;
    public static TileMap camera;
    public static TileMap frontLayer;
    public static ParticleSystem particleSystem;
    public static final int[] bitMasks;
    public static byte[] bitFlags;
    public static int blockerCount;
    public static int[] blockLeft;
    public static int[] blockTop;
    public static int[] blockRight;
    public static int[] blockBottom;
    public static int objectCount;
    public static ObjectData[] objects;
    public static GameStateData gameState;
    public static int effectCount;
    public static Effect[] effects;
    public int selectedIndex;
    public int menuState;
    public int scrollOffset;
    public int frameCounter;
    public TextureBank wallet;
    public int mode;
    public boolean paused = false;
    public boolean exiting = false;
    public final int maxSprites;
    public ColorFilter[] colorFilters;
    public Listener listener;
    public String title;
    public byte scaleLevel;
    public int phase;
    public float[] matrix;
    public final int[] animIndices;
    public int touchX;
    public int touchY;
    public int touchAction;
    public int combo;
    public int comboCount;
    public int comboTimer;
    public boolean blinking;
    public float alpha;
    public boolean animating;
    public boolean gameOver;
    public boolean soundEnabled;
    public boolean musicEnabled;
    public final int[] accelX;
    public final int[] velocityX;
    public final int[] colorIndices;
    public int ageTicks;
    public int aiTicks;
    public int ballCount;
    public int ammo;
    public int elapsedTicks;
    public int colIndex;
    public int ballSpeed;
    public int ballDelay;
    public final int[] colOffsets;
    public final int[] scrollPositions;
    public int blinkTimer;
    public float elapsed;
    public int[] scoreTable;
    public float scale;
    public int delayCounter;
    public boolean gameOverShown;
    public int[] playerScores;

    /**
     * Shell sort that orders sprites by ascending depth in place, halving the gap each pass. The
     * inner walk stops at the first pair already in order. Equal depths may change order. Only the
     * first count entries are touched, and a count of 0 or 1 leaves the array as it is.
     */
    public static void sortByDepth(ActorState[] sprites, int count)
    {
        int i;
        for(var gap=count>>1;gap>0;gap>>=1)
        {
            for(i=gap;i<count;i++)
            {
                var j=i-gap;
                while(j>=0)
                {
                    if(sprites[j].depth>sprites[j+gap].depth)
                    {
                        var temp=sprites[j];
                        sprites[j]=sprites[j+gap];
                        sprites[j+gap]=temp;
                    }
                    else
                    {
                        break;
                    }
                    j-=gap;
                }
            }
        }
    }

    public static void releaseSprites()
    {
        // Walks all 256 slots, not just objectCount, so objects must have at least 256 entries.
        // Empty slots are skipped by clearSprite.
        for(int i=255;i>=0;i--)
        {
            clearSprite(objects[i]);
        }
        objectCount=0;
    }
    
    /**
     * Same Shell sort, keyed on values. Every swap in values is repeated in keys so each pair
     * stays together. Both arrays need at least count entries.
     */
    public static void sortParallel(int[] keys, int[] values, int count)
    {
        for(var gap=count>>1; gap>0; gap>>=1)
        {
            for(var i=gap; i<count; i++)
            {
                var j=i-gap;
                while(j>=0)
                {
                    if(values[j]>values[j+gap])
                    {
                        var temp=values[j];
                        values[j]=values[j+gap];
                        values[j+gap]=temp;
                        temp=keys[j];
                        keys[j]=keys[j+gap];
                        keys[j+gap]=temp;
                    }
                    else
                    {
                        break;
                    }
                    j-=gap;
                }
            }
        }
    }

    /**
     * Draws a 12-pixel left cap, count middle tiles and a right cap. The row is (count+2)*12
     * pixels wide, so a count of 3 spans 60 pixels from x.
     */
    public static void drawTileRow(int x, int y, int count)
    {
        Image img=SpriteCache.loadSprite(62, true);
        
        canvas.drawRegion(img,0,0,12,12,x,y);
        x=x+12;
        int pos=0;
        for(var i=0;i<count;i++)
        {
            canvas.drawRegion(img,12,0,12,12,x+pos,y);
            pos+=12;
        }
        canvas.drawRegion(img,24,0,12,12,x+pos,y);
    }

    public static void addEffect(Effect effect)
    {
        // A null effect, or an effect arriving when the array is full, is dropped without notice.
        if(effect==null)
        {
            return;
        }
        if(effectCount>=effects.length)
        {
            return;
        }
        effects[effectCount]=effect;
        effectCount++;
    }
    
    public static void spawnSparks(ObjectData owner, int x, int y, int kind)
    {
        soundPlayer.play(27, false);
        for(var seq=0;seq<3;seq++)
        {
            var effect = new Effect();    
            var sprite=new ActorState();
            effect.sprite=sprite;
            sprite.animId=148;
            sprite.frame=0;
            ScriptPlayer.execute(sprite,null);
            effect.x=randomBelow(10)+x;
            effect.y=randomBelow(10)+y;
            effect.velocityY=-16;
            effect.velocityX=(byte) randomBelow(8);
            effect.gravity=(byte) (randomInt(8)+4);
            effect.duration=(randomInt(4)+4);
            // Bounds are centred on the sprite; a width of 20 gives -10..10. The byte casts hold
            // only while half the size is at most 127.
            effect.boundLeft=(byte) -((sprite.width>>1));
            effect.boundTop=(byte) -((sprite.height>>1));
            effect.boundRight=(byte) (sprite.width>>1);
            effect.boundBottom=(byte) (sprite.height>>1);
            effect.flags=2;
            effect.kind=(byte)kind;
            effect.owner=owner;
            addEffect(effect);
        }
    }

    public static void loadSpriteData(ObjectData obj, int spriteId)
    {
        var data = GameConfig.miscData;
        var offset = GameConfig.dataOffset;
        // Reads the header byte as unsigned, so -1 becomes 255.
        var count = (data[offset+2]+256)%256;
        offset+=3;
        
        // Accepts spriteId up to and including count.
        if(spriteId<= count)
        {
            // Records are 39 bytes long and start 5 bytes after dataOffset. For spriteId 2 the
            // record begins at dataOffset+83.
            offset= offset+spriteId*39+2;
            var base=offset;
            obj.maxHp=obj.hp=InputState.unsigned(InputState.readShort(offset,data));
            offset+=2;
            obj.attack=InputState.readShort(offset,data);
            offset+=2;
            obj.evasion=InputState.readShort(offset,data);
            offset+=2;
            obj.accuracy=InputState.readShort(offset,data);
            offset+=2;
            obj.element=data[offset];
            offset+=1;
            obj.elementTimer=0;
            obj.defense=(short)data[offset];
            offset+=1;
            obj.aiType=data[offset];
            offset+=1;
            // A zero or negative byte keeps the specialLevel the object already had.
            if(data[offset]>0)
            {
                obj.specialLevel=(data[offset]);
            }
            // the attack table starts at byte 15 of the record
            offset=base+15;
            obj.attackCount=data[offset];
            // At most three attacks are read, matching the three power and range slots at bytes
            // 16-18 and 19-21. Slots past attackCount are left untouched.
            if(obj.attackCount>3)
            {
                obj.attackCount=3;
            }
            var i=0;
            while(i<obj.attackCount)
            {
                obj.attackPowers[i]=data[base+16+i];
                obj.attackRanges[i]=data[base+19+i];
                obj.attackFrames[i]=null;
                obj.attackFrames[i]=new byte[5];
                
                for(int mm=0, row=5;mm<row;mm++)
                {
                    // Each attack has five frame bytes from byte 22 on, so the record ends at byte
                    // 36.
                    obj.attackFrames[i][mm]=data[base+22+i*5+mm];
                }
                
                i++;
            }
            // These checks run in order, and each one overwrites the special fields. When several
            // flags are set, the last matching check wins.
            if((obj.typeFlags&128)!=0)
            {
                obj.aiFlags|=16;
                obj.specialActive= 1;
                obj.specialType=1;
                obj.specialLevel=2;
            }
            var mm=obj.statusFlags;
            if((mm&8)!=0)
            {
                obj.aiFlags|=16;
                obj.specialActive= 1;
                obj.specialType=2;
                obj.specialLevel=3;
            }
            if((mm&0x10)!=0)
            {
                obj.aiFlags|=16;
                obj.specialActive= 1;
                obj.specialType=3;
                obj.specialLevel=2;
            }
            if((mm&0x80)!=0)
            {
                obj.aiFlags|=16;
                obj.specialActive=1;
                obj.specialType=4;
                obj.specialLevel=2;
            }
            if((mm&0x100)!=0)
            {
                obj.aiFlags|=16;
                obj.specialActive= 1;
                obj.specialType= 5;
                obj.specialLevel= 3;
            }
            // The aiFlags bit may already have been set before this call, so specialSprite is
            // filled whenever it is set, not only by the checks above.
            if((obj.aiFlags&16)!=0)
            {
                obj.specialSprite=(obj.template.spriteId);
            }
        }
    }

    public static void applyItemEffect(int idx)
    {
        var data = gameState;
        if(data.player==null)
        {
            return;
        }
        // Column 7 of the item row selects the effect row. Its column 0 is the category and column
        // 1 the amount.
        var typeidx =GameConfig.itemTable[idx][7];
        var one=GameConfig.effectTable[typeidx][0];
        var two=GameConfig.effectTable[typeidx][1];
        var three=GameConfig.effectTable[typeidx][2];
        switch(one)
        {
            case 7:
                data.player.attack+=two;
                break;
            case 8:
                data.player.defense+=two;
                break;
            case 13:
                data.player.maxHp+=two;
                break;
            case 14:
                data.player.luck+=two;
                break;
            case 15:
                data.shieldState=-1;
                break;
            case 16:
                data.player.speed+=two;
                break;
            case 17:
                // Scales by 3/2 with integer division, so an attack of 10 becomes 15.
                // revertItemEffect divides 15 back to 10.
                data.player.attack=(short) (data.player.attack * 150 / 100);
                data.player.statusFlags|=0x100000;
                break;
            case 18:
                data.player.defense=(short) (data.player.defense * 150 / 100);
                data.player.statusFlags|=0x200000;
                break;
            case 19:
                data.player.speed=(byte) (data.player.speed * 150 / 100);
                data.player.statusFlags|=0x400000;
                break;
            case 20:
                data.player.statusFlags|=0x10000;
                break;
            case 21:
                data.player.statusFlags|=0x4000000;
                break;
            case 22:
                data.player.statusFlags|=0x8000000;
                break;
            case 27:
                data.player.attack+=two;
                data.player.statusFlags|=0x100000;
                break;
        }
    }

    public static void setBit(int zoffset)
    {
        // Byte index is zoffset/8 and the bit comes from bitMasks[zoffset%8]. Offset 19 uses byte
        // 2 with mask slot 3. A negative offset throws.
        int i=(zoffset>>3);
        byte b=bitFlags[i];
        b=(byte) (bitMasks[zoffset&7]|b);
        bitFlags[i]=b;
    }

    public static void enqueueDraw(int x, int y, int z, int d)
    {
        // Capacity follows blockLeft, so the other three arrays must be at least as long. Extra
        // rectangles are dropped.
        if(blockerCount>=blockLeft.length)
        {
            return;
        }
        blockLeft[blockerCount]=x;
        blockTop[blockerCount]=y;
        blockRight[blockerCount]=z;
        blockBottom[blockerCount]=d;
        blockerCount++;
    }

    public static void preloadAndCollect()
    {
        int i;
        for(i=1;i<= 210;i++)
        {
            InputState reader=SpriteCache.pakReader;
            // Frees ids 2049..2258.
            SpriteCache.freeSprite(i+2048);
        }
        for(i=129;i<= 408;i++)
        {
            InputState reader=SpriteCache.pakReader;
            // Frees ids 385..664: 129 maps to 385 and 408 to 664.
            SpriteCache.freeSprite(i+384-128);
        }
        // Only a request to the VM to collect the freed sprites. It gives no guarantee.
        System.gc();
    }

    public static void clearSprite(ObjectData object)
    {
        if(object==null)
        {
            return;
        }
        // The slot in objects keeps the object. Only its frames and template are dropped so they
        // can be collected.
        for(var i=0;i<object.attackFrames.length;i++)
        {
            object.attackFrames[i]=null;
        }

        object.template=null;
    }

    public static void revertItemEffect(int idx)
    {
        var data = gameState;
        if(data.player==null)
        {
            return;
        }
        // Mirror of applyItemEffect. It must use the same table row, or stats drift each time an
        // item is swapped.
        var one=GameConfig.itemTable[idx][7];
        short[] table = GameConfig.effectTable[one];
        short cat= table[0];
        short densite= table[1];
        short two= table[2];
        switch(cat)
        {
            case 7:
                data.player.attack-=densite;
                break;
            case 8:
                data.player.defense-=densite;
                break;
            case 13:
                data.player.maxHp-=densite;
                break;
            case 14:
                data.player.luck-=densite;
                break;
            case 15:
                data.shieldState=0;
                break;
            case 16:
                data.player.speed-=densite;
                break;
            case 17:
                data.player.attack=(short)(data.player.attack * 100 / 150);
                data.player.statusFlags&=~0x100000;
                break;
            case 18:
                data.player.defense=(short)(data.player.defense * 100 / 150);
                data.player.statusFlags&=~0x200000;
                break;
            case 19:
                data.player.speed=(byte)(data.player.speed * 100 / 150);
                data.player.statusFlags&=~0x400000;
                break;
            case 20:
                data.player.statusFlags&=~0x10000;
                break;
            case 21:
                // Same as clearing 0x4000000, the bit set by applyItemEffect case 21.
                data.player.statusFlags&=0xfbffffff;
                break;
            case 22:
                // Same as clearing 0x8000000, the bit set by case 22.
                data.player.statusFlags&=0xf7ffffff;
                break;
            case 27:
                data.player.attack-=densite;
                data.player.statusFlags&=~0x100000;
                break;
        }
    }

    public static void spawnBurst(ObjectData owner, int count, int type)
    {
        for(var i=0;i<count;i++)
        {
            var main=new Effect();
            var sprite=new ActorState();
            main.sprite=sprite;
            sprite.animId=166;
            sprite.frame=0;
            ScriptPlayer.execute(sprite,null);
            var halfWidth=Canvas.width>>1;
            // Starts half a screen width to the right of camera.scrollX and 64 pixels above the
            // view top.
            main.x=randomBelow(halfWidth)+(camera.scrollX+halfWidth);
            main.y=camera.scrollY-64;
            main.velocityY=128;
            main.velocityX=0;
            main.gravity=(byte) (randomInt(8)+8);
            main.duration=(randomInt(6)+10);
            main.originX=main.x;
            main.landingY=main.y;
            var vy=main.velocityY;
            // Precomputes where the fall ends using the same step as the update: add gravity, then
            // move by vy/8. With vy 128, gravity 8 and duration 10, landingY ends 215 below y.
            for(var j=0;j<main.duration;j++)
            {
                vy=vy+main.gravity;
                main.landingY=main.landingY+(vy>>3);
            }
            main.targetY=main.landingY;
            main.boundLeft=(byte) -((sprite.width>>1));
            main.boundTop=(byte) -((sprite.height>>1));
            main.boundRight=(byte) (sprite.width>>1);
            main.boundBottom=(byte) (sprite.height>>1);
            main.flags=736;
            main.owner=owner;
            main.kind=(byte)type;

            var trail=new Effect();
            sprite= new ActorState();
            trail.sprite=sprite;
            sprite.animId=166;
            sprite.frame=2;
            ScriptPlayer.execute(sprite,null);
            trail.duration=8;
            trail.velocityY=0;
            trail.gravity=0;
            trail.boundLeft=(byte) -((sprite.width>>1));
            trail.boundTop=(byte) -((sprite.height>>1));
            trail.boundRight=(byte) (sprite.width>>1);
            trail.boundBottom=(byte) (sprite.height>>1);
            trail.flags=2082;
            trail.owner=main.owner;
            trail.kind=main.kind;
            // The trail is reached only through main and is never added to effects itself.
            main.trail=trail;
            addEffect(main);
        }
    }

    public static boolean isBitSet(int zoffset)
    {
        var bit=false;
        int i=(zoffset>>3);
        int offset = zoffset&7;
        byte b=bitFlags[i];

        // Same byte and mask layout as setBit.
        int masked=bitMasks[offset]& b;
        if(masked!=0)
        {
            bit=true;
        }
        return bit;
    }

    public static int[] parseColorIndex(String colorString)
    {
        String i;
        i="%C";
        int start;
        int index=colorString.indexOf(i);
        if(index>=0)
        {
            // The marker is followed by exactly two characters, read as a decimal number, so
            // "%C12" selects entry 12. Non-digits throw NumberFormatException, and a string ending
            // early throws StringIndexOutOfBoundsException.
            start=index+i.length();
            index+=4;
            String s = colorString.substring(start, index);
            start = Integer.parseInt(s);
        }
        else
        {
            // Entry 6 is used when the marker is absent.
            start=6;
        }
        int[] ret = new int[]{DialogBox.rgb_color[start] , DialogBox.m_bg_palette[start]};
        return ret;
    }

    public static void drawButtonState(ObjectData obj, int x, int y, int state, boolean special)
    {
        if(state==0)
        {
            spawnEffect(null, 143, 0, 10, x, y);
            if(special)
            {
                // index is randomInt(3)*2, and the sound id is index/2+71. States other than 0 and
                // 1 draw nothing.
                var index=randomInt(3) * 2;
                soundPlayer.play(index/2+71,false);
                spawnEffect(obj, 150, index, 11, x, y);
            }
        }
        else if(state==1)
        {
            soundPlayer.play(24,false);
            spawnEffect(null, 145, 0, 10, x, y);
        }
    }

    public static void updateParticles(int imageId)
    {
        // Above level 10 six emissions are made instead of four, at x offsets 100, 180, 260 and so
        // on.
        int count=camera.level>10 ? 6 : 4;
        for(var nemo=0;nemo<count;nemo++)
        {
            particleSystem.emit(imageId,nemo*80+100,1);
            var system=particleSystem;
            InputState reader=SpriteCache.pakReader;
            var spriteId=randomInt(3)+2250;
            // tag the particles that were just emitted
            if(system.count<200)
            {
                for(var c=system.firstIndex;c<system.endIndex;c++)
                {
                    var particle=system.particles[c];
                    particle.flags|=2;
                    particle.spriteId=spriteId;
                    int life=particle.lifetime/1;
                }
            }
            particleSystem.setDelay(2);
            particleSystem.scatter(0,1,-30,30);
            particleSystem.setAngleRange(270,270,false);
            particleSystem.setLifetime(9999,9999);
            particleSystem.setSpeed(1,1);
        }
    }

    public static void addClamped(ObjectData obj, int delta)
    {
        // The result is clamped to 0..maxHp.
        obj.hp=(obj.hp + delta);
        if(obj.hp < 0)
        {
            obj.hp=0;
        }
        if(obj.hp >= obj.maxHp)
        {
            obj.hp=obj.maxHp;
        }
    }

    public static int findCollidingSprite(ObjectData object)
    {
        // Scans from the newest object down, so the highest matching index is returned. Only
        // objects with typeFlags bit 64 are tested, and the object itself can match if it carries
        // that bit. Returns -1 when nothing overlaps.
        for(var i=objectCount-1;i>=0;i--)
        {
            var test=objects[i];

            if((test.typeFlags&64)!=0)
            {
                int x=object.x;
                int y=object.y;
                if(overlapsVertically(object.boxTop+y,y+object.boxBottom,test))
                {
                    if(overlaps(object,test))
                    {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public static int addEntry(int idx)
    {
        var data = gameState;
        byte num=data.entryCount;
        // The list holds at most 99 entries. -1 means full and 0 means added.
        if(num >= 99)
        {
            return -1;
        }
        int t[] = data.entries[num];
        t[0]=idx;
        t[1]=GameConfig.itemTable[idx][0];
        // Each new entry starts with a count of 1, even if the same item is already listed.
        t[2]=1;
        num=(byte)(num+1);
        data.entryCount=num;
        return 0;
    }

    public static void updateCamera(int x, int y, int extra)
    {
        // Layers are updated before the player is clamped, so a clamp shows up only on the next
        // call.
        backLayer.setBounds(x, y, extra);
        camera.setBounds(x, y, extra);
        frontLayer.setBounds(x, y, extra);
        if(gameState.player == null)
        {
            return;
        }
        // Keeps the player inside 0..maxX and 0..maxY.
        if(gameState.player.x<0)
        {
            gameState.player.x=0;
        }
        if(gameState.player.x>= camera.boundsMaxX)
        {
            gameState.player.x= camera.boundsMaxX;
        }
        if(gameState.player.y<0)
        {
            gameState.player.y=0;
        }
        if(gameState.player.y>= camera.boundsMaxY)
        {
            gameState.player.y= camera.boundsMaxY;
        }
    }
    
    public final int getScore()
    {
        int totalScore = gameState.score+wallet.bonus;
        return totalScore;
    }

    public final void resetMenu()
    {
        gameOver=false;
        keyState.clearButtons();
        var i=0;
        // Five buttons with ids 7..11, stacked 45 pixels apart from y 61, start 160 pixels left of
        // screen centre. Buttons beyond 128 are not added.
        while(i<5)
        {
            var button=i+7;
            var startX=Canvas.width/2-160;
            var startY=i*45+61;
            var width=110;
            var height=21;
            var input=keyState;
            var count=input.buttonCount;
            if(count<128)
            {
                ButtonSpec[] buttons=input.buttons;
                buttons[count]=null;
                var spec=new ButtonSpec();
                buttons[count]=spec;
                spec.flags=-2146435072;
                // the two flag masks share no bits, so the button keeps its base size
                if((0x1000000&0x80100000)!=0)
                {
                    startX=startX-width;
                    startY=startY-height;
                    width=width*2;
                    height=height*2;
                }
                spec.x=startX;
                spec.y=startY;
                spec.width=width;
                spec.height=height;
                spec.flags=-2146435072;
                spec.id=button;
                spec.x=startX;
                spec.y=startY;
                spec.width=width;
                spec.height=height;
                spec.state=0;
                count++;
                input.buttonCount=count;
            }
            i++;
        }
    }

    public final void initMenu()
    {
        // A single ButtonSpec is filled in again before each addButton call.
        var button=new ButtonSpec();
        var i = 0;
        gameOver=false;
        var input=keyState;
        input.clearButtons();
        button.reset();
        button.flags=-2146435072;
        button.id=16;
        // Button 16 sits at screen centre with half the screen's width and height.
        int halfWidth=button.x=Canvas.width/2;
        int halfHeight=button.y=Canvas.height/2;
        button.width=halfWidth;
        button.height=halfHeight;
        input.addButton(button);

        var j = 0;
        // Ids 7..9 form a left column at y 83, 163 and 243.
        while(j<3)
        {
            button.flags=-2146435072;
            button.id=j+7;
            button.x=35;
            button.y=j*80+83;
            button.width=32;
            button.height=34;
            keyState.addButton(button);
            j++;
        }

        // Ids 29..36 form a 4x2 grid. Columns are at x 201, 272, 343 and 414, and rows at y 87 and
        // 162.
        while(i<8)
        {
            button.flags=-2146435072;
            button.id=i+29;
            button.x=i%4*71+201;
            button.y=i/4*75+87;
            button.width=36;
            button.height=36;
            keyState.addButton(button);
            i++;
        }
        // Ids 52 and 53 sit at x 451, one near the top (y 33) and one lower down (y 224).
        button.flags=-2146435072;
        button.id=52;
        button.x=451;
        button.y=33;
        button.width=30;
        button.height=18;
        var menuInput=keyState;
        menuInput.addButton(button);
        button.flags=-2146435072;
        button.id=53;
        button.x=451;
        button.y=224;
        button.width=30;
        button.height=18;
        menuInput.addButton(button);
    }
}
