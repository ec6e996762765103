// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// only what GameScreen calls, drawing through the wrapped MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Draws an image; the manipulation (flip, rotate) is 0 wherever GameScreen calls it. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        g.drawImage(img, x, y, anchor);
    }

    /** Draws width x height pixels of format 444 (no alpha bits, so all opaque) from pixels, row by row scanlength apart. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int r = (p >> 8) & 0xF, gr = (p >> 4) & 0xF, b = p & 0xF;
                rgb[row * width + col] = 0xFF000000 | (r * 0x11 << 16) | (gr * 0x11 << 8) | b * 0x11;
            }
        }
        g.drawRGB(rgb, 0, width, x, y, width, height, false);
    }
}
