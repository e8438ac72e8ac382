package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for Nokia's DirectGraphics on the emulator: draws on a MIDP Graphics, with manipulation
 * 8192 (horizontal flip) done by MIDP 2.0's drawRegion.
 */
public final class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        // Rotations and vertical flips are ignored here.
        if ((manipulation & 8192) != 0)
            transform = Sprite.TRANS_MIRROR;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
