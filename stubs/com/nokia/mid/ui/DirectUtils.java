// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// only what GameScreen calls, built on MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    /** Wraps a Graphics so that DirectGraphics calls draw through it. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
