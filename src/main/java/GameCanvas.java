import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game screen: a world two screens wide, the town on its left half and a wave of enemies on its right
public class GameCanvas extends Canvas implements Runnable {
    public static String labels[] = {
        "Hero", "Elder", "Apothecary", "Smith", "Skill master", "Crafter", "Storekeeper", "Courier",
        "Xiaoqian", "Gambler", "Trainer", "Guard", "Tree", "Stall", "Tower", "", "", "", "", "", "",
        "Bandit", "Ghost", "Wolf", "Demon", "Stone", "Fiend", "Wraith"};
    public static int recordSize = 32; // bytes of each type's record in rawData
    public static byte rawData[]; // stats table from /data.dat
    // Pictures shared by all sprites of a type; the enemies' are emptied for each new wave
    public static Image treeImage, towerImage, cachedImageH, cachedImageZ, cachedImageV, cachedImageR, cachedImageC, cachedImageL, cachedImageE4;
    public static Sprite players[] = new Sprite[3]; // [2] is the player, whose level picks the wave
    public static Sprite actors[]; // [0] the player, [1-14] the town, then the wave
    public static int cameraX, cameraY; // world to screen offset
    public static int screenWidth, screenHeight;
    public static int gameState; // 0 playing, 1 attack under way, 2 attack landed
    public static int targetIndex; // actors index of the attack's target
    public static boolean skillAttack; // true for a skill attack
    public static Image skillImages[] = new Image[4];
    public static Image iconImages[] = new Image[4];
    public static Quest quest;
    public static Image questImage; // quest marker strip while the quest runs
    public static Image questDoneImage; // quest marker strip once it is done
    public static Font numberFont;
    // Enemy types of each level's wave; the last row serves every level after it
    public static int waves[][] = {
        {21, 21, 23}, {21, 23, 25}, {23, 25, 27}, {22, 21, 23}, {22, 25, 27}, {24, 21, 27},
        {26, 23, 25}, {24, 27, 21}, {24, 23, 25}, {26, 27, 21}, {24, 25, 27}};

    public Sprite player;

    public GameCanvas() {
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // One 32-byte record for each of the 28 labels, after 2 leading bytes: 2 + 28 * 32 = 898
        // bytes. A shorter file makes readFully throw EOFException, which is caught below, and the
        // rest of the table stays zero.
        rawData = new byte[2 + labels.length * recordSize];
        try {
            new DataInputStream(openResource(this.getClass(), "/data.dat")).readFully(rawData);
        } catch (IOException e) {
            e.printStackTrace();
        }
        questImage = loadImage("/quest.png");
        questDoneImage = loadImage("/questdone.png");
        for (int i = 0; i < 4; i++) {
            skillImages[i] = loadImage("/skill" + i + ".png");
            iconImages[i] = loadImage("/icon" + i + ".png");
        }
        numberFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        quest = new Quest();
        // Types 1 and 5, Elder and Crafter, carry the quest marker. Five defeats meet the target.
        quest.flags[1] = quest.flags[5] = true;
        quest.target = 5;

        this.player = new Sprite(0, 0);
        this.player.level = 1;
        this.player.posX = this.player.moveX = screenWidth / 2;
        this.player.posY = this.player.moveY = screenHeight - 50;
        players[2] = this.player;
        actors = new Sprite[15];
        actors[0] = this.player;
        for (int t = 1; t < 15; t++) {
            // The second argument is the slot in actors, as buildWave passes it.
            actors[t] = new Sprite(t, t);
            // Seven to a row: types 1-7 stand at y 24 and types 8-14 at y 84. With a 240 wide
            // screen the step is 34, so type 3 stands at x 76 and type 8 at x 8.
            actors[t].posX = 8 + (t - 1) % 7 * (screenWidth / 7);
            actors[t].posY = t < 8 ? 24 : 84;
        }
        this.buildWave();
        this.follow();
    }

    // The wave of the player's level, on the right half of the world
    public void buildWave() {
        // Level 1 takes row 0, and levels 11 and up all take row 10. A level below 1 would index
        // -1.
        int types[] = waves[Math.min(this.player.level, waves.length) - 1];
        Sprite scene[] = new Sprite[15 + types.length];
        // The player and the town keep slots 0-14 and the old wave is dropped, so enemies always
        // start at 15.
        System.arraycopy(actors, 0, scene, 0, 15);
        for (int i = 0; i < types.length; i++) {
            Sprite e = scene[15 + i] = new Sprite(types[i], 15 + i);
            // Quarters of the right half: on a 240 wide screen x is 300, 360 and 420, all inside
            // [240, 480).
            e.posX = screenWidth + (i + 1) * screenWidth / 4;
            e.posY = screenHeight - 50;
            e.alive = true;
        }
        actors = scene;
    }

    // Camera follows the player, kept inside the world
    public void follow() {
        // cameraX stays within [-screenWidth, 0]. With width 240, a player at 300 gives 120 - 300
        // = -180. At 100 it would be 20, held at 0. At 450 it would be -330, held at -240.
        cameraX = Math.max(-screenWidth, Math.min(0, screenWidth / 2 - this.player.posX));
    }

    public static boolean isReadSkipped() {
        return rawData == null;
    }

    public static boolean isPositionSkipped() {
        return actors == null;
    }

    public static InputStream openResource(Class c, String path) {
        return c.getResourceAsStream(path);
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Draw s centred on x, its top at y
    public static void drawDigits(Graphics g, String s, Font f, int x, int y) {
        // The clip is reset so that a clip left by earlier drawing cannot cut the number.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(f);
        g.setColor(0xFFFF00);
        g.drawString(s, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    public void run() {
        while (true) {
            for (int i = 0; i < actors.length; i++) actors[i].nextFrame();
            // State 2 is resolved here once and then set back to 0, so each landed attack deals
            // damage once and FIRE is accepted again.
            if (gameState == 2) { // attack landed
                Sprite t = actors[targetIndex];
                // Damage is never below 1: attack 40 against defense 25 deals 15, and against
                // defense 45 it deals 1. hpCurrent may go below zero; only alive marks the defeat.
                int damage = Math.max(1, (skillAttack ? this.player.magic : this.player.attack) - t.defense);
                t.hpCurrent -= damage;
                t.shownNumber = damage;
                t.damageTimer = 2 * t.bounceOffsets.length;
                t.alive = t.hpCurrent > 0;
                gameState = 0;
            }
            boolean cleared = true;
            for (int i = 15; i < actors.length; i++) {
                Sprite e = actors[i];
                // hidden is set only once, so each enemy adds to quest.count only once.
                if (!e.alive && !e.hidden && e.damageTimer <= 0) { // defeated, its number has run
                    e.hidden = true;
                    quest.count++;
                }
                // cleared stays true only when every wave sprite is hidden. A sprite still showing
                // its number holds the level back.
                cleared &= e.hidden;
            }
            if (cleared) { // next level
                this.player.level++;
                cachedImageH = cachedImageZ = cachedImageV = cachedImageR = cachedImageC = cachedImageL = cachedImageE4 = null;
                this.buildWave();
            }
            this.repaint();
            try {
                // One tick is 100 ms, about ten a second. damageTimer counts down in these ticks.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x336633);
        g.fillRect(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < actors.length; i++) {
            // The clip is reset before each sprite, so one sprite's clip cannot cut the next.
            g.setClip(0, 0, screenWidth, screenHeight);
            actors[i].draw(g, cameraX, cameraY);
        }
    }

    protected void keyPressed(int keyCode) {
        int action = this.getGameAction(keyCode);
        // directions as Sprite.nudge moves: 1 down, 2 up, 3 right, 4 left
        int dir = action == DOWN ? 1 : action == UP ? 2 : action == RIGHT ? 3 : action == LEFT ? 4 : 0;
        if (dir > 0) {
            // move() keeps the feet in the world, so the top of the walk is the player's height
            this.player.move(dir, 0, this.player.height, 2 * screenWidth, screenHeight, 2);
            this.player.mapDirection(dir);
            if (this.player.animIndex != 1) this.player.setAnimation(1);
            this.follow();
        } else if ((action == FIRE || action == GAME_A) && gameState == 0) {
            // strike point: rangeX in front of the player (direction -1 faces right), at half its height
            int x = this.player.posX - this.player.direction * this.player.rangeX;
            // Facing right at posX 100 with rangeX 12, the strike lands at x 112.
            int y = this.player.posY + (this.player.height >> 1);
            // This runs only while gameState is 0, so a second strike waits until the first has
            // landed. The first live enemy in actors order whose hitbox holds the point becomes
            // the target. With none, nothing happens.
            for (int i = 15; i < actors.length; i++) {
                if (actors[i].alive && actors[i].hitsHitbox(x, y)) {
                    targetIndex = i;
                    // GAME_A makes it a skill attack, so run uses magic instead of attack.
                    skillAttack = action == GAME_A;
                    gameState = 1;
                    break;
                }
            }
        }
    }

    protected void keyRepeated(int keyCode) {
        // A held key walks on, or strikes again, with each repeat.
        this.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        // Releasing any key, FIRE included, returns the player to animation 0.
        this.player.setAnimation(0);
    }
}
