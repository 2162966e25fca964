package de.weltemex.www.Plugins;

import de.weltemex.www.ImageFilterPlugin;

import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.ProgressMonitor;

/**
 * Equalisiert ein BufferedImage, d.h. es zieht die RGB-Histogramme auseinander.
 */
public class Equalize extends ImageFilterPlugin {
	public Equalize(JFrame parentWindow) {
		super("Egalisieren", "Helligkeit/Kontrast", "Egalisiert die RGB-Histogramme.", parentWindow);
	}

	public BufferedImage filterImage(BufferedImage input) throws Exception {
        // ProgessBar vorbereiten
        int width = input.getWidth();
        int height = input.getHeight();
        // Both passes below step the same counter once per pixel, so the maximum is 2·width·height
        // − 1.
        ProgressMonitor progress = new ProgressMonitor(parentWindow, getPluginName(), "", 0, width * 2 * height - 1);
	    progress.setMillisToDecideToPopup(1000);

	    BufferedImage output = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

	    // Histogramm erzeugen
	    for(int k = 0; k < 256; k++) {h_red[k] = h_green[k] = h_blue[k] = 0;}
	    int pixel = 0;
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                int rgb = input.getRGB(x, y);
                // getRGB packs the pixel as ARGB: the low byte is blue, then green, then red.
                // Alpha is not counted.
                h_blue[rgb & 255]++;    rgb >>= 8;
                h_green[rgb & 255]++;   rgb >>= 8;
                h_red[rgb & 255]++;
                progress.setProgress(pixel++);
            }
        }

	    // Histogramm glattbügeln
	    int l_red = h_red[0];
	    int l_green = h_green[0];
	    int l_blue = h_blue[0];
	    // Running sum. Afterwards h_x[k] counts the pixels with value ≤ k, so h_x[255] equals
	    // width·height.
	    for(int k = 1; k < 256; k++) {
	        l_red = h_red[k] += l_red;
	        l_green = h_green[k] += l_green;
	        l_blue = h_blue[k] += l_blue;
	    }

	    // wieder auf 0-255 normieren
	    double norm = (width * height) / 256.0;
	    // norm is the pixel count divided by 256, also below 256 pixels. For 512×512 it is 1024, so
	    // the top bin becomes 262144 / 1024 = 256; bin 0 is scaled like every other bin.
	    for(int k = 0; k < 256; k++) {
	        h_red[k] /= norm;
	        h_green[k] /= norm;
	        h_blue[k] /= norm;
	    }

	    // Bild mit geglättetem Histogramm erstellen
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                int rgb = input.getRGB(x, y);
                int blue = h_blue[rgb & 255];    rgb >>= 8;
                int green = h_green[rgb & 255];  rgb >>= 8;
                int red = h_red[rgb & 255];
                // Cumulative values run up to 256; subtracting one brings the top back to 255. Bins
                // below norm give -1, so each value is clamped to 0..255.
                blue--; green--; red--;
                if (blue < 0) blue = 0;
                if (blue > 255) blue = 255;
                if (green < 0) green = 0;
                if (green > 255) green = 255;
                if (red < 0) red = 0;
                if (red > 255) red = 255;
                output.setRGB(x, y,  (blue | (green << 8) | (red << 16)));
                progress.setProgress(pixel++);
            }
        }
	    return output;
	}

	/**
	 * Reused by every call and cleared at the start of filterImage.
	 */
	int[] h_red = new int[256];
	int[] h_green = new int[256];
	int[] h_blue = new int[256];
}
