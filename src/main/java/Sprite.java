import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	public Image image;
	public int width, height;

	public Sprite(String filename, int W, int H)
	{
		width  = W;
		height = H;

		try {
			image = Image.createImage(filename);

		} catch (Exception e) {}
	}

	public final void draw(Graphics g, int x, int y, int frame)
	{
		// A failed load leaves image null; also skip sprites entirely off the 176-pixel-wide
		// screen.
		if (image == null || x >= 176 || x <= -width)
			return;

		g.setClip(x, y, width, height);
		// frames sit side by side in the image; shift so the wanted one falls inside the clip
		x -= width * frame;
		g.drawImage(image, x, y, 0);
		// Restore the full-screen clip for later drawing.
		g.setClip(0, 0, 176, 220);
	}
}
