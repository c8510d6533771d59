/*
 * Represents one on-screen actor: the player at type 0, still images for types 1-14 and 25, and
 * frame-animated figures for types 21-24, 26 and 27. Each is built from a big-endian record in
 * GameCanvas.rawData and a type-specific image, with some images shared through static caches on
 * GameCanvas. nextFrame advances the animation and draw renders the sprite. draw also stores
 * screenX, which getLeft, getScreenX and contains then read, so those accessors reflect the most
 * recent draw and return values based on 0 before the first one. move, nudge, setState and
 * mapDirection change position and facing, while hitsHitbox and inBody test points in world
 * coordinates.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public int reserved = 0;
    public int shownNumber;  // Number drawn above the sprite while damageTimer runs
    /**
     * draw reads this table at index damageTimer / 2 - 1 and then lowers the timer by 2, so it
     * walks from the last entry back to the first. A timer of 20 gives offsets -1, -2, -3, -4, -4,
     * 4, 6, 6, -9, -17 over ten draws, so the number ends 17 px above its baseline.
     */
    public int bounceOffsets[] = {-17, -9, 6, 6, 4, -4, -4, -3, -2, -1}; // Bounce Y offsets

    public int speed;
    /**
     * Only compared against thresholds (4, 5, 6, 9, 10, 11) in the constructor, and only on
     * GameCanvas.players[2], to pick images and stat bonuses for enemy types.
     */
    public byte level;
    public int type;   // Sprite type; selects image, animation and drawing
    public int index;
    public String label;
    public int hpBase;
    public int hpCurrent;
    public int hpMax;
    public int attack;
    public int defense;
    public int agility;
    public int luck;
    public int evade;
    public int magic;
    public int crit;
    public int power;
    public int gold;
    public int reward;
    public int count;
    public int phase;
    public int mana;
    public int flashFrame; // Counter for the marker animation above types 1-7
    public boolean attacking;
    public int jumpVelocity;
    public int rangeX;
    public int rangeY;
    public int spawnDelay;
    public int vy;
    public int waitTime;
    public int bodyHeight;
    public int bodyWidth;
    public boolean alive;
    public boolean flipped;
    public int drawX;
    /**
     * Counts down by 2 on each draw while above 0, and the number is shown only during that time.
     * It must be even and no more than 20 so that damageTimer / 2 - 1 stays inside the ten-entry
     * bounceOffsets table.
     */
    public int damageTimer;
    /**
     * Stage counter for the player's effect sequence in draw. It is raised before each stage test,
     * and once it reaches 9 it returns to 0 and GameCanvas.gameState is set to 2.
     */
    public int effectFrame;
    public int direction; // 1 or -1; toggled by flip()
    public int moveX;
    public int moveY;
    public int posX;
    public int posY;
    public byte kind; // Hitbox layout (1-4); 3 and 4 also set the facing
    public int width;
    public int height;

    // Hitbox relative to (posX, posY), see hitsHitbox()
    public int offsetX;
    public int offsetY;
    public int hitW;
    public int hitH;

    /**
     * Set by nextFrame when the current animation wraps back to frame 0, and cleared only by
     * setAnimation. It stays true through later loops until another animation is chosen.
     */
    public boolean animDone;
    public int dataPos; // Byte offset into rawData for this type's config fields
    public boolean hidden = false;
    public boolean visible = true;
    public Image image;
    /**
     * Index of the current frame within the animation row; frameData stores two ints per frame,
     * the frame id at frame * 2 and its hold time at frame * 2 + 1.
     */
    public int frame;
    /**
     * Ticks already spent on the current frame, compared against that frame's hold time in
     * nextFrame.
     */
    public int frameTick;
    /**
     * Row of anim.frameData and anim.frameCounts in use; changed only through setAnimation so that
     * frame and frameTick restart together.
     */
    public int animIndex;
    /**
     * Holds the animation index that was active before the last setAnimation call.
     */
    public int prevAnim;
    /**
     * Left null for the still-image types, which makes nextFrame do nothing for them; draw
     * dereferences it for types 0, 21-24, 26 and 27, so those types must have loaded it.
     */
    public GameData anim; // Animation data
    public int selected = -1;
    /**
     * Written on every draw. It is shifted 8 px against the facing direction, and type 25 instead
     * sets it to its own centre.
     */
    public int screenX; // Cached screen X for rendering

    /**
     * Builds a sprite of the given type. Stats are read first from the type's record, then the
     * type switch overrides some of them and sets image, size and animation. The player finishes
     * with reset(), so field values set inside the switch can be replaced afterwards.
     */
    public Sprite(int type, int index) {
        this.index = index;
        this.type = type;
        this.label = GameCanvas.labels[type];
        // Records start after a 2-byte header, one per type. With GameCanvas.recordSize R, type 3
        // starts at byte 2 + 3R, and the fifteen readShort calls below consume 30 bytes of it.
        this.dataPos = 2 + type * GameCanvas.recordSize;
        this.readShort(); // first field of the record is skipped
        this.hpBase = this.readShort();
        // Current and maximum HP start equal; both come from the same 16-bit value.
        this.hpCurrent = this.hpMax = this.readShort();
        // Attack and defense share one stored value.
        this.attack = this.defense = this.readShort();
        this.agility = this.readShort();
        this.luck = this.readShort();
        this.evade = this.readShort();
        this.magic = this.readShort();
        this.crit = this.readShort();
        this.power = this.readShort();
        this.gold = this.readShort();
        this.offsetX = this.readShort();  // Hitbox X offset from sprite position
        this.offsetY = this.readShort();  // Hitbox Y offset from sprite position
        this.hitW = this.readShort();       // Hitbox width
        this.hitH = this.readShort();       // Hitbox height
        this.hidden = false;
        // Non-player sprites start this counter at 2, while the player starts at 0, so the
        // player's first effect draw raises it to 1 and shows the first stage.
        if (this.type != 0) {
            this.effectFrame = 2; // Initial timer for non-player sprites
        }
        switch (this.type) {
            case 0: { // Player
                this.anim = new GameData();
                // The animation table is loaded fresh for each instance, unlike the image, which
                // for most enemy types is kept in a static cache.
                this.anim.load(new DataInputStream(GameCanvas.openResource(this.getClass(), "/m.dat")));
                this.image = GameCanvas.loadImage("/man.png");
                this.count = 1;
                this.animIndex = 0; this.frameTick = 0; this.frame = 0;
                // height is replaced with 36 after reset() at the end of the constructor; width 16
                // is later used to centre the hitbox.
                this.width = 16; this.height = 38; // Default player sprite size
                this.flashFrame = 2;
                this.jumpVelocity = -30;
                this.rangeX = 10; this.rangeY = 60;
                this.spawnDelay = 16; this.vy = -13; this.waitTime = 0;
                // kind 4 is what reset() turns into direction 1 at the end of the constructor.
                this.bodyHeight = 26; this.bodyWidth = 46; this.kind = 4;
                // These fixed player values replace the hp and power just read from the record.
                this.reward = 7000; this.power = 1000; this.hpMax = 10000; this.hpCurrent = 10000;
                this.phase = 0;
                break;
            }
            // Still-image types take their size straight from the loaded image, so width and
            // height match the bitmap exactly.
            case 1: this.image = GameCanvas.loadImage("/npc0.png");  this.width = this.image.getWidth(); this.height = this.image.getHeight(); break;
            case 2: this.image = GameCanvas.loadImage("/yaojishi.png"); this.width = this.image.getWidth(); this.height = this.image.getHeight(); break;
            case 3: this.image = GameCanvas.loadImage("/wuqi.png");    this.width = this.image.getWidth(); this.height = this.image.getHeight(); break;
            case 4: this.image = GameCanvas.loadImage("/jineng.png");  this.width = this.image.getWidth(); this.height = this.image.getHeight(); break;
            case 5: this.image = GameCanvas.loadImage("/hecheng.png"); this.width = this.image.getWidth(); this.height = this.image.getHeight(); break;
            case 6: this.image = GameCanvas.loadImage("/cangku.png");  this.width = this.image.getWidth(); this.height = this.image.getHeight(); break;
            case 7: this.image = GameCanvas.loadImage("/chs.png");     this.width = this.image.getWidth(); this.height = this.image.getHeight(); break;
            case 8: this.image = GameCanvas.loadImage("/xiaoqian.png"); this.width = this.image.getWidth(); this.height = this.image.getHeight(); break;
            case 9: this.image = GameCanvas.loadImage("/dubo.png");    this.width = this.image.getWidth(); this.height = this.image.getHeight(); break;
            case 10: this.image = GameCanvas.loadImage("/xidian.png"); this.width = this.image.getWidth(); this.height = this.image.getHeight(); break;
            case 11: this.image = GameCanvas.loadImage("/weibin.png"); this.width = this.image.getWidth(); this.height = this.image.getHeight(); break;
            // The tree image is loaded once and shared by every type-12 sprite through
            // GameCanvas.treeImage.
            case 12: if (GameCanvas.treeImage == null) GameCanvas.treeImage = GameCanvas.loadImage("/tree.png"); this.image = GameCanvas.treeImage; this.width = this.image.getWidth(); this.height = this.image.getHeight(); break;
            case 13: this.image = GameCanvas.loadImage("/chs.png");      this.width = this.image.getWidth(); this.height = this.image.getHeight(); break;
            // Same lazy sharing for type 14 through GameCanvas.towerImage.
            case 14: if (GameCanvas.towerImage == null) GameCanvas.towerImage = GameCanvas.loadImage("/tow.png"); this.image = GameCanvas.towerImage; this.width = this.image.getWidth(); this.height = this.image.getHeight(); break;
            case 21: { // Animated sprite from /e0.dat; image shared via cache
                this.anim = new GameData();
                this.anim.load(new DataInputStream(GameCanvas.openResource(this.getClass(), "/e0.dat")));
                if (GameCanvas.cachedImageH == null) {
                    // The cache is filled only on the first type-21 sprite. GameCanvas.players[2]
                    // must already exist at that point, and later sprites reuse that image
                    // whatever the level has become.
                    if (GameCanvas.players[2].level < 10) GameCanvas.cachedImageH = GameCanvas.loadImage("/e0.png");
                    else GameCanvas.cachedImageH = GameCanvas.loadImage("/e0.png");
                }
                this.image = GameCanvas.cachedImageH;
                this.animIndex = 0; this.frameTick = 0; this.frame = 0;
                // Centres the hitbox on posX: with width 12, offsetX drops by 6, so a record
                // offsetX of 0 becomes -6.
                this.width = 12; this.height = 32; this.offsetX -= this.width >> 1;
                break;
            }
            case 22: { // Animated sprite from /e1.dat; image chosen by level
                this.anim = new GameData();
                this.anim.load(new DataInputStream(GameCanvas.openResource(this.getClass(), "/e1.dat")));
                if (GameCanvas.cachedImageZ == null) {
                    // The image is chosen once from the player level at the first type-22
                    // creation; levels other than 4 and 5 leave cachedImageZ unset, and this.image
                    // takes whatever the cache holds.
                    if (GameCanvas.players[2].level == 4) GameCanvas.cachedImageZ = GameCanvas.loadImage("/e1.png");
                    else if (GameCanvas.players[2].level == 5) GameCanvas.cachedImageZ = GameCanvas.loadImage("/e1_1.png");
                }
                this.image = GameCanvas.cachedImageZ;
                this.animIndex = 0; this.frameTick = 0; this.frame = 0;
                this.width = 12; this.height = 34; this.offsetX -= this.width >> 1;
                break;
            }
            case 23: { // Animated sprite from /e2.dat; stronger above level 2
                this.anim = new GameData();
                this.anim.load(new DataInputStream(GameCanvas.openResource(this.getClass(), "/e2.dat")));
                if (GameCanvas.cachedImageV == null) {
                    if (GameCanvas.players[2].level < 6) GameCanvas.cachedImageV = GameCanvas.loadImage("/e2.png");
                    else GameCanvas.cachedImageV = GameCanvas.loadImage("/e2.png");
                }
                // Only current HP and power rise; hpMax keeps the record value, so a level-3
                // sprite starts with hpCurrent 50 above hpMax.
                if (GameCanvas.players[2].level > 2) { this.hpCurrent += 50; this.power += 30; }
                this.image = GameCanvas.cachedImageV;
                this.animIndex = 0; this.frameTick = 0; this.frame = 0;
                this.width = 20; this.height = 28; this.offsetX -= this.width >> 1;
                break;
            }
            case 24: { // Animated sprite from /e3.dat; other image and stronger from level 9
                this.anim = new GameData();
                this.anim.load(new DataInputStream(GameCanvas.openResource(this.getClass(), "/e3.dat")));
                if (GameCanvas.cachedImageR == null) {
                    if (GameCanvas.players[2].level < 9) GameCanvas.cachedImageR = GameCanvas.loadImage("/e3.png");
                    else GameCanvas.cachedImageR = GameCanvas.loadImage("/e3_1.png");
                }
                // The bonus is decided per sprite from the current level, while the image comes
                // from the cache and depends on the level when the cache was first filled.
                if (GameCanvas.players[2].level >= 9) { this.hpCurrent += 60; this.power += 20; }
                this.image = GameCanvas.cachedImageR;
                this.animIndex = 0; this.frameTick = 0; this.frame = 0;
                this.width = 12; this.height = 34; this.offsetX -= this.width >> 1;
                break;
            }
            case 25:
                // Static image; other image from level 11
                if (GameCanvas.cachedImageC == null) {
                    if (GameCanvas.players[2].level < 11) GameCanvas.cachedImageC = GameCanvas.loadImage("/fy.png");
                    else GameCanvas.cachedImageC = GameCanvas.loadImage("/fyh.png");
                }
                this.image = GameCanvas.cachedImageC;
                this.animIndex = 0; this.frameTick = 0; this.frame = 0;
                // Size comes from the cached image, so every type-25 sprite gets the dimensions of
                // whichever of the two images loaded first.
                this.width = GameCanvas.cachedImageC.getWidth();
                this.height = GameCanvas.cachedImageC.getHeight();
                // kind 1 makes the hitbox accessors use the full image width and a 30 px tall box
                // offset 44 px above the bottom edge.
                this.kind = 1;
                // Type 25 never flips through setState (that only acts on type 0 and types above
                // 20), so it keeps this facing unless flip() is called.
                this.direction = 1;
                break;
            case 26: { // Animated sprite from /e4.dat
                this.anim = new GameData();
                this.anim.load(new DataInputStream(GameCanvas.openResource(this.getClass(), "/e4.dat")));
                if (GameCanvas.cachedImageE4 == null) GameCanvas.cachedImageE4 = GameCanvas.loadImage("/e4.png");
                this.image = GameCanvas.cachedImageE4;
                this.animIndex = 0; this.frameTick = 0; this.frame = 0;
                this.width = 12; this.height = 34; this.offsetX -= this.width >> 1;
                break;
            }
            case 27: { // Animated sprite from /l.dat
                this.anim = new GameData();
                this.anim.load(new DataInputStream(GameCanvas.openResource(this.getClass(), "/l.dat")));
                if (GameCanvas.cachedImageL == null) GameCanvas.cachedImageL = GameCanvas.loadImage("/l.png");
                this.image = GameCanvas.cachedImageL;
                this.animIndex = 0; this.frameTick = 0; this.frame = 0;
                this.width = 12; this.height = 34; this.offsetX -= this.width >> 1;
                break;
            }
        }
        if (this.type == 0) {
            // Player: reset sets the facing direction from kind (4=right, else left)
            this.reset();
            this.height = 36; // Player display height
            // Centres the player's hitbox the same way as the enemies: width 16 moves offsetX 8 px
            // left.
            this.offsetX -= this.width >> 1;
        }
    }

    // Switch to animation idx, reset frame counter and done-flag
    public void setAnimation(int i) {
        // Keeps the old index so callers can tell what was playing before the switch.
        this.prevAnim = this.animIndex;
        this.animIndex = i;
        // Restarting both counters means the new animation always begins at its first frame with a
        // full hold time.
        this.frameTick = this.frame = 0;
        this.animDone = false;
    }

    // Toggle facing direction (1 or -1)
    public void flip(int dir) {
        // The argument is not read; each call simply negates the current facing, so two calls
        // restore it.
        this.direction = -this.direction;
    }

    // Read one big-endian unsigned 16-bit value from rawData at dataPos, advancing the cursor.
    // Returns 0 when GameCanvas.isReadSkipped() is true.
    private int readShort() {
        // When reads are skipped the cursor does not advance, so every field read in the
        // constructor becomes 0.
        if (GameCanvas.isReadSkipped()) return 0;
        byte high = GameCanvas.rawData[this.dataPos];
        this.dataPos++;
        byte low = GameCanvas.rawData[this.dataPos];
        this.dataPos++;
        // Masking with 0xFF undoes Java's sign extension of bytes: high 0x01 and low 0x2C give (1
        // << 8) | 44 = 300, and 0xFF 0xFF gives 65535, never a negative number.
        return (0xFF & high) << 8 | (0xFF & low);
    }

    // Reset position and movement; type 0 also resets its direction from kind (4=right, else left)
    public void reset() {
        // Only the movement and position fields are zeroed; stats, animation state and timers are
        // left as they are.
        this.moveX = this.moveY = this.posY = this.posX = 0;
        this.attacking = false;
        if (this.type == 0)
            this.direction = this.kind == 4 ? 1 : -1;
    }

    // Bounding-box accessors: return kind-specific hitbox parameters for collision/rendering.
    // getLeft/getTop/getHitWidth/getHitHeight return -1 for other kinds.
    public int getLeft() {
        // Uses screenX cached by the last draw. For kinds 1 and 2 a sprite facing left extends
        // back by its width: screenX 100, width 30 and direction -1 give 70.
        switch (this.kind) {
            case 1: return this.screenX - (this.direction == -1 ? this.width : 0);
            case 2: return this.screenX - (this.direction == -1 ? this.width : 0);
            // Kinds 3 and 4 use fixed boxes, 22 and 20 px wide, whose left edges sit 19 and 8 px
            // before screenX.
            case 3: return this.screenX - 19;
            case 4: return this.screenX -  8;
            default: return -1;
        }
    }

    public int getTop() {
        switch (this.kind) {
            // Kinds 1 and 2 measure from the bottom of the sprite: with posY 40, height 50 and
            // cameraY 0, a kind-1 box starts at 46 and runs 30 px down.
            case 1: return GameCanvas.cameraY + this.posY + this.height - 44;
            case 2: return GameCanvas.cameraY + this.posY + this.height - 16;
            case 3: return GameCanvas.cameraY + this.posY;
            case 4: return GameCanvas.cameraY + this.posY;
            default: return -1;
        }
    }

    public int getHitWidth() {
        switch (this.kind) {
            case 1: return this.width;
            case 2: return this.width;
            case 3: return 22;
            case 4: return 20;
            default: return -1;
        }
    }

    public int getHitHeight() {
        switch (this.kind) {
            case 1: return 30;
            case 2: return 20;
            case 3: return 28;
            case 4: return 28;
            default: return -1;
        }
    }

    /**
     * Screen-space X for contains(). Kind 4 starts one full width left of screenX, while kind 3
     * starts at it.
     */
    public int getScreenX() {
        switch (this.kind) {
            case 1: return this.screenX - (this.direction == -1 ? this.width : 0);
            case 2: return this.screenX - (this.direction == -1 ? this.width : 0);
            case 3: return this.screenX;
            case 4: return this.screenX - this.width;
            default:
                // Type 25 falls back to its world position plus the camera when kind is outside
                // 1-4; every other type returns -1 there.
                if (this.type == 25)
                    return this.posX + GameCanvas.cameraX;
                return -1;
        }
    }

    public int getScreenY() {
        // Returns 0 for every kind while positions are skipped, before the kind check.
        if (GameCanvas.isPositionSkipped()) return 0;
        switch (this.kind) {
            case 1: return this.posY + GameCanvas.cameraY;
            case 2: return this.posY + GameCanvas.cameraY;
            case 3: return this.posY + GameCanvas.cameraY;
            case 4: return this.posY + GameCanvas.cameraY;
            default: return -1;
        }
    }

    public int getWidth() { return this.width; }
    public int getHeight() { return this.height; }

    /**
     * Advances animation by one tick. A frame with hold time h is shown for h + 1 calls: for h =
     * 2, frameTick goes 0, 1, 2 and the third call moves to the next frame. Passing the last frame
     * wraps to 0 and sets animDone.
     */
    public void nextFrame() {
        if (this.visible && this.anim != null) {
            if (this.frameTick < this.anim.frameData[this.animIndex][this.frame * 2 + 1]) {
                this.frameTick++;
            } else {
                this.frameTick = 0;
                this.frame++;
                if (this.frame >= this.anim.frameCounts[this.animIndex]) {
                    this.frame = 0;
                    this.animDone = true;
                }
            }
        }
    }

    // Render this sprite offset by (screenX_offset, screenY_offset).
    // Draw order:
    //   1. Cache screenX (shifted 8px against the facing direction)
    //   2. Per-type image draw (switch on this.type)
    //   3. Types 1-7: moving marker when GameCanvas.quest flags this type
    //              (questDoneImage once quest.count >= quest.target, else questImage)
    //   4. Type 0 while GameCanvas.gameState == 1: effect sequence for kinds 1-4,
    //              skillImages when GameCanvas.skillAttack, else iconImages; ends with gameState = 2
    //   5. Number: drawDigits(shownNumber) moving along bounceOffsets while damageTimer > 0
    public void draw(Graphics g, int screenX_offset, int screenY_offset) {
        // hidden and visible are checked separately; either one suppresses all drawing, including
        // the number.
        if (this.hidden || !this.visible) return;
        int baseX = this.posX + screenX_offset;
        // Facing right (direction 1) shifts the anchor 8 px left and facing left shifts it 8 px
        // right: posX 50, offset 10 and direction 1 give screenX 52 while baseX is 60.
        this.screenX = this.posX + screenX_offset - (this.direction < 0 ? -8 : 8);

        int drawY = this.posY + screenY_offset;
        switch (this.type) {
            case 0: // Player, plus kind-specific effect sequence
                // The anchor passed is the bottom of the sprite (drawY + height), and the frame id
                // comes from the even slot of the current frame pair.
                this.anim.drawFrame(g, this.image, this.screenX, drawY + this.height,
                    this.anim.frameData[this.animIndex][this.frame * 2], this.direction);
                // The sequence runs only while gameState is 1 and a target index above 0 is set.
                // The last stage switches gameState to 2, so it plays once per attack unless
                // gameState is set back to 1.
                if (GameCanvas.gameState == 1 && GameCanvas.targetIndex > 0) {
                    switch (this.kind) {
                        case 1: case 2: case 3: case 4:
                            this.effectFrame++;
                            // Resets the clip to the whole screen because earlier still-image
                            // draws leave a clip set to their own bounds, which would cut off the
                            // effect images.
                            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            // Picks the layout by side: when the player is left of or level with
                            // the target, images step up and left from getScreenX(); otherwise
                            // they start half a width in and reach past the full width.
                            if (this.posX <= GameCanvas.actors[GameCanvas.targetIndex].posX) {
                                if (GameCanvas.skillAttack) { // skillImages variant
                                    // With effectFrame raised first, values 1 to 8 each show one
                                    // stage, one draw per stage, and the ninth draw ends the
                                    // sequence. Stages 5-8 draw two or three images offset
                                    // downward.
                                    if      (this.effectFrame < 2) g.drawImage(GameCanvas.skillImages[0], this.getScreenX(),              drawY,              0);
                                    else if (this.effectFrame < 3) g.drawImage(GameCanvas.skillImages[1], this.getScreenX()-1,            drawY-1,            0);
                                    else if (this.effectFrame < 4) g.drawImage(GameCanvas.skillImages[2], this.getScreenX()-3,            drawY-3,            0);
                                    else if (this.effectFrame < 5) g.drawImage(GameCanvas.skillImages[3], this.getScreenX()-6,            drawY-6,            0);
                                    else if (this.effectFrame < 6) { g.drawImage(GameCanvas.skillImages[0], this.getScreenX()-6, drawY-6, 0); g.drawImage(GameCanvas.skillImages[3], this.getScreenX()-6, drawY-6+10, 0); }
                                    else if (this.effectFrame < 7) { g.drawImage(GameCanvas.skillImages[0], this.getScreenX()-6, drawY-6, 0); g.drawImage(GameCanvas.skillImages[3], this.getScreenX()-6, drawY-6+20, 0); }
                                    else if (this.effectFrame < 8) { g.drawImage(GameCanvas.skillImages[0], this.getScreenX()-6, drawY-6, 0); g.drawImage(GameCanvas.skillImages[1], this.getScreenX()-6, drawY-6+10, 0); g.drawImage(GameCanvas.skillImages[3], this.getScreenX(), drawY-6+25, 0); }
                                    else if (this.effectFrame < 9) { g.drawImage(GameCanvas.skillImages[0], this.getScreenX(), drawY-6+7, 0); g.drawImage(GameCanvas.skillImages[1], this.getScreenX(), drawY-6+10+7, 0); g.drawImage(GameCanvas.skillImages[3], this.getScreenX()+6, drawY-6+30, 0); }
                                    else { this.effectFrame = 0; GameCanvas.gameState = 2; }
                                } else { // iconImages variant, same per-frame pattern
                                    // Same timing and offsets as the skillImages branch, with
                                    // iconImages used when the attack is not a skill.
                                    if      (this.effectFrame < 2) g.drawImage(GameCanvas.iconImages[0], this.getScreenX(),                   drawY,                   0);
                                    else if (this.effectFrame < 3) g.drawImage(GameCanvas.iconImages[1], this.getScreenX()-1,                 drawY-1,                 0);
                                    else if (this.effectFrame < 4) g.drawImage(GameCanvas.iconImages[2], this.getScreenX()-3,                 drawY-3,                 0);
                                    else if (this.effectFrame < 5) g.drawImage(GameCanvas.iconImages[3], this.getScreenX()-6,                 drawY-6,                 0);
                                    else if (this.effectFrame < 6) { g.drawImage(GameCanvas.iconImages[0], this.getScreenX()-6, drawY-6, 0); g.drawImage(GameCanvas.iconImages[3], this.getScreenX()-6, drawY-6+10, 0); }
                                    else if (this.effectFrame < 7) { g.drawImage(GameCanvas.iconImages[0], this.getScreenX()-6, drawY-6, 0); g.drawImage(GameCanvas.iconImages[3], this.getScreenX()-6, drawY-6+20, 0); }
                                    else if (this.effectFrame < 8) { g.drawImage(GameCanvas.iconImages[0], this.getScreenX()-6, drawY-6, 0); g.drawImage(GameCanvas.iconImages[1], this.getScreenX()-6, drawY-6+10, 0); g.drawImage(GameCanvas.iconImages[3], this.getScreenX(), drawY-6+25, 0); }
                                    else if (this.effectFrame < 9) { g.drawImage(GameCanvas.iconImages[0], this.getScreenX(), drawY-6+7, 0); g.drawImage(GameCanvas.iconImages[1], this.getScreenX(), drawY-6+10+7, 0); g.drawImage(GameCanvas.iconImages[3], this.getScreenX()+6, drawY-6+30, 0); }
                                    else { this.effectFrame = 0; GameCanvas.gameState = 2; }
                                }
                            } else {
                                // Mirror layout for a player right of the target: stage positions
                                // are measured from getScreenX() plus half or all of the width.
                                if (GameCanvas.skillAttack) { // skillImages variant, offsets start at half width
                                    if      (this.effectFrame < 2) g.drawImage(GameCanvas.skillImages[0], this.getScreenX()+(width >> 1),            drawY,          0);
                                    else if (this.effectFrame < 3) g.drawImage(GameCanvas.skillImages[1], this.getScreenX()+(width >> 1)-1,          drawY-1,        0);
                                    else if (this.effectFrame < 4) g.drawImage(GameCanvas.skillImages[2], this.getScreenX()+(width >> 1)-3,          drawY-3,        0);
                                    else if (this.effectFrame < 5) g.drawImage(GameCanvas.skillImages[3], this.getScreenX()+(width >> 1)-6,          drawY-6,        0);
                                    else if (this.effectFrame < 6) { g.drawImage(GameCanvas.skillImages[0], this.getScreenX()+width, drawY-6, 0); g.drawImage(GameCanvas.skillImages[3], this.getScreenX()+width+6, drawY-6+10, 0); }
                                    else if (this.effectFrame < 7) { g.drawImage(GameCanvas.skillImages[0], this.getScreenX()+width+12, drawY-6+5, 0); g.drawImage(GameCanvas.skillImages[3], this.getScreenX()+width+7, drawY-6+17, 0); }
                                    else if (this.effectFrame < 8) { g.drawImage(GameCanvas.skillImages[0], this.getScreenX()+width, drawY-6, 0); g.drawImage(GameCanvas.skillImages[1], this.getScreenX()+width, drawY-6+10, 0); g.drawImage(GameCanvas.skillImages[3], this.getScreenX()+width, drawY-6+25, 0); }
                                    else if (this.effectFrame < 9) { g.drawImage(GameCanvas.skillImages[0], this.getScreenX()+width, drawY-6+7, 0); g.drawImage(GameCanvas.skillImages[1], this.getScreenX()+width, drawY-6+10+7, 0); g.drawImage(GameCanvas.skillImages[3], this.getScreenX()+width-6, drawY-6+30, 0); }
                                    else { this.effectFrame = 0; GameCanvas.gameState = 2; }
                                } else { // iconImages variant, same pattern
                                    if      (this.effectFrame < 2) g.drawImage(GameCanvas.iconImages[0], this.getScreenX()+(width >> 1),             drawY,           0);
                                    else if (this.effectFrame < 3) g.drawImage(GameCanvas.iconImages[1], this.getScreenX()+(width >> 1)-1,           drawY-1,         0);
                                    else if (this.effectFrame < 4) g.drawImage(GameCanvas.iconImages[2], this.getScreenX()+(width >> 1)-3,           drawY-3,         0);
                                    else if (this.effectFrame < 5) g.drawImage(GameCanvas.iconImages[3], this.getScreenX()+(width >> 1)-6,           drawY-6,         0);
                                    else if (this.effectFrame < 6) { g.drawImage(GameCanvas.iconImages[0], this.getScreenX()+width, drawY-6, 0); g.drawImage(GameCanvas.iconImages[3], this.getScreenX()+width+6, drawY-6+10, 0); }
                                    else if (this.effectFrame < 7) { g.drawImage(GameCanvas.iconImages[0], this.getScreenX()+width+12, drawY-6+5, 0); g.drawImage(GameCanvas.iconImages[3], this.getScreenX()+width+7, drawY-6+17, 0); }
                                    else if (this.effectFrame < 8) { g.drawImage(GameCanvas.iconImages[0], this.getScreenX()+width, drawY-6, 0); g.drawImage(GameCanvas.iconImages[1], this.getScreenX()+width, drawY-6+10, 0); g.drawImage(GameCanvas.iconImages[3], this.getScreenX()+width, drawY-6+25, 0); }
                                    else if (this.effectFrame < 9) { g.drawImage(GameCanvas.iconImages[0], this.getScreenX()+width, drawY-6+7, 0); g.drawImage(GameCanvas.iconImages[1], this.getScreenX()+width, drawY-6+10+7, 0); g.drawImage(GameCanvas.iconImages[3], this.getScreenX()+width-6, drawY-6+30, 0); }
                                    else { this.effectFrame = 0; GameCanvas.gameState = 2; }
                                }
                            }
                            break;
                    }
                }
                break;

            case 1: case 2: case 3: case 4: case 5: case 6: case 7: { // Static NPC images
                // The clip limits the draw to the sprite's own rectangle, and it stays in place
                // for later drawing in this call.
                g.setClip(baseX, drawY, this.width, this.height);
                g.drawImage(this.image, baseX, drawY, 0);
                // Marker above NPCs flagged in quest, stepped through a clipped strip
                if (GameCanvas.quest != null) {
                    // A finished quest (count reaching target) shows the 6x19 questDoneImage
                    // marker centred on the sprite; an unfinished flagged quest shows the 9x14
                    // questImage marker a quarter width in.
                    if (GameCanvas.quest.count >= GameCanvas.quest.target && GameCanvas.quest.flags[this.type]) {
                        // The narrow clip shows one slice of the marker image, and moving the
                        // image left by 0, 6 and 12 px picks the slice.
                        g.setClip(baseX + (this.width >> 1), drawY-20, 6, 19);
                        // flashFrame is raised before the test. After a reset, values 1-7 show
                        // slice 0, 8-15 slice 1 and 16-23 slice 2, and 24 shows slice 1 once and
                        // resets, so one cycle is 24 draws.
                        if (++this.flashFrame < 8)              g.drawImage(GameCanvas.questDoneImage, baseX + (this.width >> 1),    drawY-20, 0);
                        else if (this.flashFrame < 16)          g.drawImage(GameCanvas.questDoneImage, baseX + (this.width >> 1)-6, drawY-20, 0);
                        else if (this.flashFrame < 24)          g.drawImage(GameCanvas.questDoneImage, baseX + (this.width >> 1)-12, drawY-20, 0);
                        else if (this.flashFrame < 32)          { g.drawImage(GameCanvas.questDoneImage, baseX + (this.width >> 1)-6, drawY-20, 0); this.flashFrame = 0; }
                        else if (this.flashFrame < 32)          { g.drawImage(GameCanvas.questDoneImage, baseX + (this.width >> 1), drawY-20, 0); this.flashFrame = 0; }
                    } else if (GameCanvas.quest.flags[this.type]) {
                        // Same stepping with 9 px slices for the pending-quest image: shifts of 0,
                        // 9, 18 and back to 9.
                        g.setClip(baseX + (this.width >> 2), drawY-20, 9, 14);
                        if (++this.flashFrame < 8)              g.drawImage(GameCanvas.questImage, baseX + (this.width >> 2),    drawY-20, 0);
                        else if (this.flashFrame < 16)          g.drawImage(GameCanvas.questImage, baseX + (this.width >> 2)-9,  drawY-20, 0);
                        else if (this.flashFrame < 24)          g.drawImage(GameCanvas.questImage, baseX + (this.width >> 2)-18, drawY-20, 0);
                        else if (this.flashFrame < 32)          { g.drawImage(GameCanvas.questImage, baseX + (this.width >> 2)-9, drawY-20, 0); this.flashFrame = 0; }
                        else if (this.flashFrame < 32)          { g.drawImage(GameCanvas.questImage, baseX + (this.width >> 2), drawY-20, 0); this.flashFrame = 0; }
                    }
                }
                break;
            }

            case 8: case 9: case 10: case 11:
            case 12: case 13: case 14: case 15: case 16:
            // Types 15-20 have no image set in the constructor, so only types whose constructor
            // case loaded one draw anything here.
            case 17: case 18: case 19: case 20: { // Static images
                g.setClip(baseX, drawY, this.width, this.height);
                g.drawImage(this.image, baseX, drawY, 0);
                break;
            }

            // These anchor at the shifted screenX, unlike type 27, which draws at baseX.
            case 21: case 22: case 23: case 24: case 26: // Animated sprites anchored at screenX
                this.anim.drawFrame(g, this.image, this.screenX, drawY + this.height,
                    this.anim.frameData[this.animIndex][this.frame * 2], this.direction);
                break;

            case 25: // Static image; screenX set to its centre
                g.setClip(baseX, drawY, this.width, this.height);
                g.drawImage(this.image, baseX, drawY, 0);
                // Overrides the shifted anchor with the image's horizontal centre; the number
                // below is drawn from there.
                this.screenX = baseX + (this.width >> 1);
                break;

            case 27: // Animated sprite anchored at its unshifted position
                this.anim.drawFrame(g, this.image, baseX, drawY + this.height,
                    this.anim.frameData[this.animIndex][this.frame * 2], this.direction);
                break;
        }

        // Number: bounce Y offset from bounceOffsets table
        this.drawX = this.screenX + (this.direction == 1 ? this.width >> 1 : -(this.width >> 1));
        if (this.type == 25) this.drawX = this.screenX;
        if (this.damageTimer > 0) {
            // The index depends on damageTimer being even and at most 20, as set by whoever starts
            // the number; the timer then drops by 2, so the number is drawn damageTimer / 2 times.
            GameCanvas.drawDigits(g, "" + this.shownNumber, GameCanvas.numberFont, this.drawX, drawY + this.bounceOffsets[this.damageTimer / 2 - 1]);
            this.damageTimer -= 2;
        }
    }

    /**
     * Tracks travel inside a box: dir 1 adds step to moveY, 2 takes it away, 3 adds to moveX and 4
     * takes away. Each accepted step also moves the sprite 2 px through nudge. With maxX 200 and
     * step 4, dir 3 works while moveX is below 192.
     */
    public void move(int dir, int minX, int minY, int maxX, int maxY, int step) {
        switch (dir) {
            // The lower limit subtracts the sprite height and two steps, so the sprite's bottom
            // keeps a margin of 2 * step from maxY.
            case 1: if (this.moveY < maxY - step * 2 - this.height) { this.moveY += step; this.nudge(dir); } break;
            case 2: if (this.moveY + this.height > minY + step)     { this.moveY -= step; this.nudge(dir); } break;
            case 3: if (this.moveX < maxX - step * 2)               { this.moveX += step; this.nudge(dir); } break;
            case 4: if (this.moveX > minX + step * 2)               { this.moveX -= step; this.nudge(dir); } break;
        }
    }

    /**
     * Moves the world position a fixed 2 px whatever step move() used, so moveX and moveY can grow
     * faster than posX and posY. Values outside 1-4 do nothing.
     */
    public void nudge(int dir) {
        switch (dir) {
            case 1: this.posY += 2; break;
            case 2: this.posY -= 2; break;
            case 3: this.posX += 2; break;
            case 4: this.posX -= 2; break;
        }
    }

    /**
     * Screen-space test using the kind-based getScreenX and getScreenY with the full image size.
     * Edges are inclusive, and for kinds outside 1-4 the box starts at -1.
     */
    public boolean contains(int x, int y) {
        return x >= this.getScreenX() && y >= this.getScreenY()
            && x <= this.getScreenX() + this.getWidth() && y <= this.getScreenY() + this.getHeight();
    }

    /**
     * World-space test against the record hitbox; edges are inclusive, so posX 100, offsetX -6 and
     * hitW 12 accept x from 94 through 106.
     */
    public boolean hitsHitbox(int x, int y) {
        return x >= this.posX + this.offsetX && y >= this.posY + this.offsetY
            && x <= this.posX + this.offsetX + this.hitW && y <= this.posY + this.offsetY + this.hitH;
    }

    /**
     * Uses the full image rectangle at posX, posY rather than the record hitbox, with inclusive
     * edges.
     */
    public boolean inBody(int x, int y) {
        return x >= this.posX && y >= this.posY
            && x <= this.posX + this.width && y <= this.posY + this.height;
    }

    /**
     * Stores the layout for any type. Only the player and types above 20 also face by it: kind 3
     * sets direction 1 and kind 4 sets -1, while kinds 1 and 2 keep the current facing.
     */
    public void setState(int state) {
        this.kind = (byte)state;
        if (this.type == 0 || this.type > 20) {
            if (this.kind == 3) this.direction = 1;
            else if (this.kind == 4) this.direction = -1;
        }
    }

    // Maps direction 1-4 to state 2,1,4,3 respectively
    public void mapDirection(int dir) {
        // Going through setState means the facing rule for kinds 3 and 4 applies here too; values
        // other than 1-4 change nothing.
        switch (dir) {
            case 1: this.setState(2); break;
            case 2: this.setState(1); break;
            case 3: this.setState(4); break;
            case 4: this.setState(3); break;
        }
    }
}
