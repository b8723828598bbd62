// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: a small
// working replacement on MIDP 2.0 with only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {

            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format) {
                int[] argb = new int[width * height];
                boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + (flipY ? height - 1 - row : row) * scanlength
                                + (flipX ? width - 1 - col : col)];
                        int alpha = transparency ? (p >> 12 & 0xf) * 0x11 : 0xff;
                        argb[row * width + col] = alpha << 24 | (p >> 8 & 0xf) * 0x110000 | (p >> 4 & 0xf) * 0x1100
                                | (p & 0xf) * 0x11;
                    }
                }
                // Each quarter turn counter-clockwise sends (col, row) of a w x h image to
                // (row, w - 1 - col) of an h x w one.
                for (int turns = (manipulation & 0x1fff) / 90 % 4; turns > 0; turns--) {
                    int[] turned = new int[argb.length];
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < width; col++) {
                            turned[(width - 1 - col) * height + row] = argb[row * width + col];
                        }
                    }
                    argb = turned;
                    int swap = width;
                    width = height;
                    height = swap;
                }
                // MicroEmulator's drawRGB writes straight into the screen image, past the
                // translation, the clip and alpha; so the rows are clipped and shifted here, and
                // only runs of visible pixels are drawn.
                int left = Math.max(x, g.getClipX());
                int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
                int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
                for (int row = Math.max(y, g.getClipY()); row < bottom; row++) {
                    int start = left;
                    while (start < right) {
                        int end = start;
                        while (end < right && argb[(row - y) * width + end - x] >>> 24 != 0) {
                            end++;
                        }
                        if (end > start) {
                            g.drawRGB(argb, (row - y) * width + start - x, width, start + g.getTranslateX(),
                                    row + g.getTranslateY(), end - start, 1, false);
                        }
                        start = end + 1;
                    }
                }
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
                int color = g.getColor();
                g.setColor(argbColor & 0xffffff);
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
                g.setColor(color);
            }
        };
    }
}
