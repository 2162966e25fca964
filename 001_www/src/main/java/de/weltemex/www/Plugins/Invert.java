/*
 * Produces a colour negative: each pixel's red, green and blue bytes are replaced by 255 minus
 * their value and written to a new TYPE_INT_RGB image of the same size, advancing a progress
 * monitor once per pixel.
 */
package de.weltemex.www.Plugins;

import de.weltemex.www.ImageFilterPlugin;

import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.ProgressMonitor;

/**
 * Macht für jedes Bild eine Negativ-Version, indem es die Farben invertiert.
 */
public class Invert extends ImageFilterPlugin {
	public Invert(JFrame parentWindow) {
		super("Invertieren", "Farben", "Invertiert die Farbwerte.", parentWindow);
	}

	public BufferedImage filterImage(BufferedImage input) throws Exception {
        // ProgessBar vorbereiten
        int width = input.getWidth();
        int height = input.getHeight();
        ProgressMonitor progress = new ProgressMonitor(parentWindow, getPluginName(), "", 0, width * height - 1);
	    progress.setMillisToDecideToPopup(1000);

        // macht ein Negativ
	    BufferedImage output = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	    int pixel = 0;
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                int rgb = input.getRGB(x, y);
                int blue = rgb & 255;    rgb >>= 8;
                int green = rgb & 255;   rgb >>= 8;
                int red = rgb & 255;
                // Complementing a byte and masking with 255 equals 255 − v, e.g. 200 becomes 55.
                // No alpha byte is written.
                output.setRGB(x, y,  (~blue) & 255 | (((~green) & 255) << 8) | (((~red) & 255) << 16));
                progress.setProgress(pixel++);
            }
        }
	    return output;
	}
}
