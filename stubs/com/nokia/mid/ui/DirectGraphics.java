package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI API (not served by any registry): only the drawing call that
 * Sprite makes, for the manipulations 0 and FLIP_HORIZONTAL.
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
