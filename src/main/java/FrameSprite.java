/*
 * Loads a horizontal strip of frames once, then draws one frame by clipping to a frame-sized
 * window and shifting the whole strip left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ─── FRAME SPRITE (sprite sheet avec frames horizontales) ────────────────────
public final class FrameSprite
{
    public Image image;
    public int   frameWidth, frameHeight;

    public FrameSprite(String path, int fw, int fh)
    {
        frameWidth  = fw;
        frameHeight = fh;
        // If loading fails, image is null and draw does nothing.
        try { image = Image.createImage(path); }
        catch (Exception e) { image = null; }
    }

    public final void draw(Graphics g, int x, int y, int frame)
    {
        // Skips sprites entirely off a 240-pixel-wide screen.
        if (image == null || x >= 240 || x <= -frameWidth) return;
        g.setClip(x, y, frameWidth, frameHeight);
        // For example, frame 2 with width 16 draws the strip at x-32.
        g.drawImage(image, x - frame * frameWidth, y, 0);
        // Resets the clip to the full 240x320 screen.
        g.setClip(0, 0, 240, 320);
    }
}
