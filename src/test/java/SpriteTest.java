/*
 * Checks that the three strip helpers, Sprite, FrameSprite and FrameImage, each draw only the
 * chosen frame of an image strip at the given position. Before the test, a strip of three frames
 * is written as a PNG where the helpers can load it. Each helper then draws frame 1 at (5, 6) onto
 * a white canvas, and every pixel is compared.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The three strip helpers each draw just the asked frame of a strip, at x, y. */
public class SpriteTest {

    static final int[] FRAME_COLOURS = {0xFF0000, 0x00FF00, 0x0000FF};

    @BeforeClass
    public static void makeStrip() throws Exception {
        Emulator.start();
        // Three 4x3 frames side by side, each in its own colour.
        BufferedImage strip = new BufferedImage(12, 3, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 12; x++)
            for (int y = 0; y < 3; y++) strip.setRGB(x, y, FRAME_COLOURS[x / 4]);
        // Written into the test class output directory so the helpers can load it as the resource
        // "/strip.png".
        ImageIO.write(strip, "png", new File("target/test-classes/strip.png"));
    }

    /**
     * Lets the three helpers' differently named draw methods be passed to one check as method
     * references.
     */
    interface Drawer { void draw(Graphics g, int x, int y, int frame); }

    /** Draws frame 1 at (5, 6) onto white and checks every pixel. */
    static void assertDrawsFrameOne(Drawer drawer) {
        Image canvas = Image.createImage(20, 12);
        Graphics g = canvas.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 20, 12);
        drawer.draw(g, 5, 6, 1);
        int[] rgb = new int[20 * 12];
        canvas.getRGB(rgb, 0, 20, 0, 0, 20, 12);
        for (int y = 0; y < 12; y++)
            for (int x = 0; x < 20; x++) {
                // Frame 1 is 4 by 3 pixels, so drawn at (5, 6) it covers x 5 to 8 and y 6 to 8.
                // Those pixels must be green, and every other pixel must stay white.
                boolean inFrame = x >= 5 && x < 9 && y >= 6 && y < 9;
                // The mask drops the alpha byte that getRGB returns, so only the colour is
                // compared.
                assertEquals("pixel " + x + "," + y, inFrame ? FRAME_COLOURS[1] : 0xFFFFFF, rgb[y * 20 + x] & 0xFFFFFF);
            }
    }

    @Test
    public void eachHelperDrawsOnlyTheAskedFrame() {
        Sprite sprite = new Sprite("/strip.png", 4, 3);
        assertDrawsFrameOne(sprite::draw);
        FrameSprite frameSprite = new FrameSprite("/strip.png", 4, 3);
        assertDrawsFrameOne(frameSprite::draw);
        FrameImage frameImage = new FrameImage("/strip.png", 4, 3);
        assertDrawsFrameOne(frameImage::drawFrame);
    }
}
