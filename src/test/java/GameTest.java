/*
 * Starts the game's MIDlet in MicroEmulator's headless runner, waits for its canvas to become the
 * current screen, then checks it through the canvas's static fields while the game thread keeps
 * ticking and painting every 100 ms. The tests share one canvas, one player and the static scene,
 * so positions, levels and quest counts left by one test are seen by the next; tests that need a
 * known place set posX/moveX and posY/moveY themselves. Key presses run on the test thread, while
 * damage and wave changes happen on the game thread, which the tests await by polling.
 */
import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

// The game as MicroEmulator's headless runner starts it; its thread runs and paints beside the tests
public class GameTest {
    static GameCanvas canvas;
    static Sprite player;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
        // Polls every 50 ms, with no limit, until the running MIDlet's display holds the game
        // canvas.
        while (canvas == null) {
            Thread.sleep(50);
            canvas = (GameCanvas) Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        // GameCanvas puts the same Sprite in players[2] and actors[0], so this is the player that
        // keys move.
        player = GameCanvas.players[2];
    }

    /**
     * Paints the whole scene into a fresh off-screen image at the current camera and reads one
     * pixel; masking drops the alpha byte so results compare as 0xRRGGBB.
     */
    static int pixel(int x, int y) {
        Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        canvas.paint(screen.getGraphics());
        int rgb[] = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Calls keyPressed directly, so each press moves or attacks at once, before the game thread's
     * next tick.
     */
    static void press(int action, int times) {
        for (int i = 0; i < times; i++) canvas.keyPressed(canvas.getKeyCode(action));
    }

    /**
     * Tries up to 100 times at 50 ms, about five seconds, then asserts, so a stuck game state
     * fails the test instead of hanging it.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void startBuildsSceneFromTableAndPaints() {
        assertEquals(0, GameCanvas.actors[0].type);
        for (int t = 1; t < 15; t++) assertEquals(t, GameCanvas.actors[t].type);
        Sprite enemy = new Sprite(21, 0); // as the level 1 wave's first
        assertEquals(60, enemy.hpCurrent);
        assertEquals(-6, enemy.offsetX); // the table's 0, shifted by half the width
        assertEquals(12, enemy.hitW);
        assertEquals(32, enemy.hitH);
        assertEquals(40, player.attack);
        assertEquals(70, player.magic);
        assertEquals(10000, player.hpMax); // the constructor's
        assertNotSame(new Sprite(24, 0).image, new Sprite(26, 0).image); // e3 and e4 have pictures of their own
        // With the camera at 0, world coordinates equal screen coordinates in pixel().
        GameCanvas.cameraX = 0;
        Sprite npc = GameCanvas.actors[2];
        assertEquals(0x00C800, pixel(npc.posX + 2, npc.posY + 2)); // yaojishi.png
        npc = GameCanvas.actors[9]; // a type drawn by the static-image case
        assertEquals(0xFF7800, pixel(npc.posX + 2, npc.posY + 2)); // dubo.png
    }

    @Test
    public void hitTestsAndMoveBounds() {
        Sprite s = new Sprite(21, 0);
        s.posX = 100;
        s.posY = 50;
        // With posX 100, offsetX -6, hitW 12 and hitH 32, the hitbox runs x 94 to 106 and y 50 to
        // 82, both ends included.
        assertTrue(s.hitsHitbox(94, 50) && s.hitsHitbox(106, 82));
        assertFalse(s.hitsHitbox(93, 60) || s.hitsHitbox(107, 60) || s.hitsHitbox(100, 83));
        assertTrue(s.inBody(112, 82));
        assertFalse(s.inBody(99, 60));
        Sprite p = new Sprite(0, 0);
        p.posX = p.moveX = 10;
        // Ten steps of 2 would reach -10 without the bound.
        for (int i = 0; i < 10; i++) p.move(4, 0, 0, 40, 100, 2);
        assertEquals(4, p.posX); // stops above left + 2 * step
        p.posY = p.moveY = 40;
        // Thirty steps of 2 would reach 100 without the bound of 100.
        for (int i = 0; i < 30; i++) p.move(1, 0, 0, 40, 100, 2);
        assertEquals(60, p.posY); // feet stay above bottom - 2 * step
    }

    @Test
    public void facingAndAnimationRunToTheirEnd() throws Exception {
        Sprite p = new Sprite(0, 0);
        // Right turns the facing to -1, the value GameCanvas reads as facing right.
        p.mapDirection(3);
        assertEquals(4, p.kind);
        assertEquals(-1, p.direction);
        p.mapDirection(1); // down keeps the facing
        assertEquals(2, p.kind);
        assertEquals(-1, p.direction);
        p.mapDirection(4);
        assertEquals(3, p.kind);
        assertEquals(1, p.direction);
        GameData walk = new GameData();
        walk.load(new DataInputStream(getClass().getResourceAsStream("/m.dat")));
        assertArrayEquals(new int[] {1, 2}, walk.frameCounts);
        assertArrayEquals(new int[] {0, 1, 1, 1}, walk.frameData[1]);
        p.setAnimation(1);
        // After three ticks the two-step walk is still running; the fourth ends it and returns to
        // frame 0.
        for (int i = 0; i < 3; i++) p.nextFrame();
        assertEquals(1, p.frame);
        assertFalse(p.animDone);
        p.nextFrame();
        assertEquals(0, p.frame);
        assertTrue(p.animDone);
    }

    @Test
    public void arrowKeysWalkTurnAndStopAtTheWorldsEdges() {
        int x = player.posX;
        press(Canvas.RIGHT, 1);
        // Two pixels, the step keyPressed passes to move().
        assertEquals(x + 2, player.posX);
        assertEquals(4, player.kind);
        assertEquals(1, player.animIndex);
        canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
        assertEquals(0, player.animIndex);
        // 300 presses of 2 pixels cross the whole two-screen world, so the player is held at the
        // edge and the camera at its left limit.
        press(Canvas.RIGHT, 300);
        assertEquals(2 * GameCanvas.screenWidth - 4, player.posX);
        assertEquals(-GameCanvas.screenWidth, GameCanvas.cameraX);
        press(Canvas.LEFT, 300);
        assertEquals(4, player.posX);
        assertEquals(3, player.kind);
        assertEquals(0, GameCanvas.cameraX);
        press(Canvas.UP, 300);
        assertEquals(2, player.posY);
        press(Canvas.DOWN, 300);
        assertEquals(GameCanvas.screenHeight - 40, player.posY);
    }

    @Test
    public void attacksHitOnlyInReachWithAttackOrMagic() throws Exception {
        // The first enemy of whichever wave earlier tests have left.
        Sprite target = GameCanvas.actors[15];
        player.posY = player.moveY = target.posY;
        // At 40 pixels the strike point falls short of the hitbox, so no attack starts.
        player.posX = player.moveX = target.posX - 40;
        press(Canvas.RIGHT, 1); // faces right, out of reach
        press(Canvas.FIRE, 1);
        assertEquals(0, GameCanvas.gameState);
        player.posX = player.moveX = target.posX - 12;
        press(Canvas.RIGHT, 1);
        int hp = target.hpCurrent;
        press(Canvas.FIRE, 1);
        assertEquals(1, GameCanvas.gameState);
        assertEquals(15, GameCanvas.targetIndex);
        // The game thread applies the damage and puts gameState back to 0.
        waitUntil(() -> GameCanvas.gameState == 0);
        // Asserted without the floor of 1 in run(), so this holds only while attack exceeds
        // defense.
        assertEquals(player.attack - target.defense, target.shownNumber);
        assertEquals(hp - target.shownNumber, target.hpCurrent);
        press(Canvas.GAME_A, 1);
        assertTrue(GameCanvas.skillAttack);
        waitUntil(() -> GameCanvas.gameState == 0);
        assertEquals(player.magic - target.defense, target.shownNumber);
    }

    @Test
    public void clearingAWaveRaisesTheLevelAndBuildsTheNext() throws Exception {
        for (int level = player.level; level < 3; level++) {
            int count = GameCanvas.quest.count;
            // One hit then defeats each enemy.
            for (int i = 15; i < GameCanvas.actors.length; i++) GameCanvas.actors[i].hpCurrent = 1;
            for (int i = 15; i < GameCanvas.actors.length; i++) {
                Sprite e = GameCanvas.actors[i];
                player.posY = player.moveY = e.posY;
                player.posX = player.moveX = e.posX - 12;
                press(Canvas.RIGHT, 1);
                press(Canvas.FIRE, 1);
                waitUntil(() -> GameCanvas.gameState == 0);
            }
            // The new wave's first enemy is alive with more than the 1 hp set above.
            waitUntil(() -> GameCanvas.actors[15].alive && GameCanvas.actors[15].hpCurrent > 1); // the next wave
            // Each of the wave's three enemies adds one to the count when it is hidden.
            assertEquals(count + 3, GameCanvas.quest.count);
        }
        assertEquals(3, player.level);
        // waves[2] starts with type 23.
        Sprite stronger = GameCanvas.actors[15]; // type 23 from level 3 on
        assertEquals(23, stronger.type);
        assertEquals(stronger.hpMax + 50, stronger.hpCurrent);
        assertTrue(GameCanvas.actors[17].alive);
    }

    @Test
    public void questMarkerOverFlaggedNpcsChangesOnceTheTargetIsMet() {
        GameCanvas.cameraX = 0;
        Sprite flagged = GameCanvas.actors[1], other = GameCanvas.actors[2];
        // A count of 0 is below the target of 5 set by GameCanvas, and type 1 is flagged while
        // type 2 is not.
        GameCanvas.quest.count = 0;
        assertEquals(0xFFFF00, pixel(flagged.posX + 9, flagged.posY - 10)); // quest.png
        assertEquals(0x336633, pixel(other.posX + 9, other.posY - 10));
        // Meeting the target switches the flagged NPC to the done marker.
        GameCanvas.quest.count = GameCanvas.quest.target;
        assertEquals(0x00FF00, pixel(flagged.posX + 9, flagged.posY - 10)); // questdone.png
        assertEquals(0x336633, pixel(other.posX + 9, other.posY - 10));
    }
}
