/*
 * Draws one frame of a side-by-side frame strip by clipping to a frame-sized box and shifting the
 * strip left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 画帧图片
 *
 */
public final class FrameImage { 
  public Image image;

  public int frameWidth;
  public int frameHeight;
  
  public FrameImage(String path, int frameWidth, int frameHeight) {
    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;

    try {
      // On failure image stays null and drawFrame draws nothing.
      this.image = Image.createImage(path);
    } catch (Exception ex) {
    }
  }

  public final void drawFrame(Graphics g, int x, int y, int frameIndex) {
    if (image != null) {
      if ((x < 132) && (x > -this.frameWidth)) {
        g.setClip(x, y, this.frameWidth, this.frameHeight);
        // With frameWidth 16 and frameIndex 2 the strip is drawn at x-32, showing its columns 32
        // to 47.
        g.drawImage(image, x - this.frameWidth * frameIndex, y, 0);
        // Restores a 132 by 176 clip for later drawing.
        g.setClip(0, 0, 132, 176);
      }
    }
  }
}
