// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: a small
// working replacement on MIDP 2.0 with only what the game calls.
package com.nokia.mid.ui;

/**
 * Pixel and ARGB drawing on top of a MIDP Graphics.
 */
public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;
    int TYPE_USHORT_4444_ARGB = 4444;

    /**
     * Draws width x height pixels of the given format from pixels[offset], scanlength apart, at
     * (x, y). The manipulation flips first, then rotates counter-clockwise; without transparency
     * every pixel is opaque.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format);

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
