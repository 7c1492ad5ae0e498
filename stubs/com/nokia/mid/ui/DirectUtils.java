package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for Nokia's DirectUtils, which no registry serves. Only createImage is here, built on
 * MIDP's own RGB images.
 */
public class DirectUtils {

    /**
     * A width x height image with every pixel set to argb, alpha kept.
     */
    public static Image createImage(int width, int height, int argb) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        return Image.createRGBImage(pixels, width, height, true);
    }
}
