import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One animation file: frame rectangles of an image, then animations of (frame, ticks) steps.
// Format: byte frames, then x, y, w, h (shorts) a frame; byte anims, then a byte of steps
// and a (frame, ticks) byte pair a step for each anim.
public class GameData {
    public short frames[][]; // x, y, w, h of each frame
    public int frameData[][]; // frame index and ticks held of each step
    public int frameCounts[]; // steps in each anim

    /**
     * Counts are read as signed bytes, so each must be 0-127. On a short file the stream stays
     * open and the arrays are left part filled.
     */
    public void load(DataInputStream in) {
        try {
            this.frames = new short[in.readByte()][4];
            for (int i = 0; i < this.frames.length; i++) {
                for (int j = 0; j < 4; j++) this.frames[i][j] = in.readShort();
            }
            int anims = in.readByte();
            this.frameData = new int[anims][];
            this.frameCounts = new int[anims];
            for (int a = 0; a < anims; a++) {
                this.frameCounts[a] = in.readByte();
                // Two entries a step, frame then ticks: {0, 1, 1, 1} holds frame 0 for one tick,
                // then frame 1 for one tick.
                this.frameData[a] = new int[this.frameCounts[a] * 2];
                for (int i = 0; i < this.frameData[a].length; i++) this.frameData[a][i] = in.readByte();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Draw frame f with its bottom centre at (x, y), mirrored when direction is 1
    public void drawFrame(Graphics g, Image img, int x, int y, int f, int direction) {
        short r[] = this.frames[f];
        // The bottom-centre anchor puts (x, y) at the feet, so a mirrored frame stays in place.
        g.drawRegion(img, r[0], r[1], r[2], r[3], direction == 1
            ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
