/*
 * Denoises an image with a multi-level two-dimensional Haar wavelet transform and hard
 * thresholding of the detail coefficients. filterImage gets the depth and threshold from two
 * sliders built by getSlider, then copies the three channels into a zero-padded buffer whose sides
 * are multiples of 2^M. It transforms that buffer in place level by level, zeroes small detail
 * coefficients, and runs the inverse transform in reverse level order. Finally it rounds, clamps
 * and crops the result back to the input size. The shared norm factor scales both directions, so
 * the inverse undoes the forward transform.
 */
package de.weltemex.www.Plugins;

import de.weltemex.www.ImageFilterPlugin;

import java.awt.image.BufferedImage;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.ProgressMonitor;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Entrauscht ein Bild durch Schwellwertsegmentierung der Koeffizienten einer Haar-Wavelet-Transformation.
 */
public class HaarWaveletEntrauschen extends ImageFilterPlugin {
	public HaarWaveletEntrauschen(JFrame parentWindow) {
		super("HaarWaveletEntrauschen", "Entrauschen", "Schwellwertsegmentierung in der Haar-Waveletdomain.", parentWindow);
	}

	public BufferedImage filterImage(BufferedImage input) throws Exception, OutOfMemoryError {
        // Einstellungen abfragen:
        JOptionPane optionPane = new JOptionPane(); // Auswahlbox erzeugen

        // Komponenten füllen
        JSlider slider1 = getSlider(optionPane, 10);
        // Both sliders run from 1 to 10 with 3 preselected; the values used below are read from
        // the sliders themselves after the dialog closes.
        JSlider slider2 = getSlider(optionPane, 10);
        Object[] msg = {"Zerlegungstiefe:", slider1, "Schwellwert:", slider2};

        // Auswahlbox in optionPane setzen...
        optionPane.setMessage(msg);
        optionPane.setMessageType(JOptionPane.QUESTION_MESSAGE);
        optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
        // ...und in einem Dialog auf den Bildschirm bringen:
        JDialog dialog = optionPane.createDialog(parentWindow, "Einstellungen");
        dialog.setVisible(true);
        // nachsehen, ob OK gedrückt wurde; sonst bleibt das Bild, wie es ist
        Object value = optionPane.getValue();
        // getValue is an Integer only after a button was pressed, so both Cancel and closing the
        // window return null and leave the image unchanged.
        if (!(value instanceof Integer) || ((Integer)value).intValue() != JOptionPane.OK_OPTION) return null;

        // ProgessBar vorbereiten
        int width = input.getWidth();
        int height = input.getHeight();
        ProgressMonitor progress = new ProgressMonitor(parentWindow, getPluginName(), "", 0, width * height - 1);
	    progress.setMillisToDecideToPopup(1000);

        BufferedImage output = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int pixel = 0;

    	// Parameter
    	int M = slider1.getValue();                                 // Zerlegungstiefe
        System.out.println("M: " + M);
    	// The size is rounded up to a multiple of 2^M. For M = 3 the mask clears the low three
    	// bits, so width 100 gives 96, which is below 100 and becomes 104. For M = 10 the same
    	// width gives 0 and then 1024, so the buffer can be far larger than the image.
    	int mask = ~((1 << M) - 1);                   // rundet auf Vielfache von 2^M entsprechend Zerlegungstiefe
    	int mwidth = width & mask; if (mwidth < width) mwidth += (1 << M);
    	int mheight = height & mask; if (mheight < height) mheight += (1 << M);
        // Indexed as [channel][x][y]; cells beyond the image stay 0 from array initialization, so
        // the padding enters the transform as black.
        double buffer[][][] = new double[3][mwidth][mheight];     // Zwischenspeicher für URBild
        // Sized for the full padded width and height because the first level of both passes spans
        // the whole buffer.
        double rowbuffer[] = new double[mwidth];
        double columnbuffer[] = new double[mheight];
        // Bild nach buffer[0] (rot), buffer[1] (grün), buffer[2] (blau) konvertieren
        for(int y = 0; y < height; y++)
            for(int x = 0; x < width; x++) {
                int rgb = input.getRGB(x,y);
                buffer[2][x][y] = rgb & 255; rgb >>= 8;             // blue
                buffer[1][x][y] = rgb & 255; rgb >>= 8;             // green
                buffer[0][x][y] = rgb & 255;                        // red
            }
	    int iwidth = mwidth;
	    int iheight = mheight;
        // Each level first halves mwidth and mheight and then works on the 2·mwidth × 2·mheight
        // top-left region, which holds the previous level's low-pass part. After M levels mwidth
        // is the padded width divided by 2^M, e.g. 104 / 8 = 13, the size of the final low-pass
        // block.
        for(int m = 0; m < M; m++) {
            mwidth >>= 1;
            mheight >>= 1;
            for(int c = 0; c < 3; c++) {
                double[][] layer = buffer[c];
                for(int y = 0; y < 2 * mheight; y++) {
                    for(int x = 0; x < mwidth; x++) {
                        // Pixels 2x and 2x+1 become a scaled sum at x and a scaled difference at x
                        // + mwidth; rowbuffer is needed because writing in place would overwrite
                        // inputs not yet read.
                        int tmp = x << 1;
                        double x0 = layer[tmp][y], x1 = layer[tmp + 1][y];
                        rowbuffer[x]           = norm * (x0 + x1);
                        rowbuffer[x + mwidth]  = norm * (x1 - x0);
                    }
                    for(int x = 0; x < 2 * mwidth; x++)
                        layer[x][y] = rowbuffer[x];
                }
                // The same step along columns moves sums to the top and differences to the bottom,
                // so after both passes the top-left quarter holds the low-pass part.
                for(int x = 0; x < 2 * mwidth; x++) {
                    for(int y = 0; y < mheight; y++) {
                        int tmp = y << 1;
                        double x0 = layer[x][tmp], x1 = layer[x][tmp + 1];
                        columnbuffer[y]           = norm * (x0 + x1);
                        columnbuffer[y + mheight] = norm * (x1 - x0);
                    }
                    for(int y = 0; y < 2 * mheight; y++)
                        layer[x][y] = columnbuffer[y];
                }
            }
        }

        // jetzt sind Tiefpaßanteile (Durchschnittswerte) links oben von den Hochpaßanteilen (Unterschiedswerte) getrennt
        // alle kleinen Hochpaßwerte auf 0 setzen
        double epsilon0 = slider2.getValue() * 10.0;
        System.out.println("Epsilon0: " + epsilon0);
        for(int c = 0; c < 3; c++) {
            // mw and mh restart at the coarsest block size for each channel and double per level.
            // The two loops cover the right half over all rows and the bottom-left quarter, which
            // are that level's detail bands. The final low-pass block from level 0 is never
            // thresholded, and values equal to epsilon are zeroed as well.
            int mw = mwidth, mh = mheight;  // work copy zurücksetzen
            double[][] layer = buffer[c];
            for(int m = 0; m < M; m++) {
                // The threshold is in pixel units and shrinks by √2 per level. Slider 3 gives 30
                // at the coarsest level and 15 two levels finer.
                double epsilon = epsilon0 * java.lang.Math.pow(2.0, -0.5 * m);
                for(int y = 0; y < 2 * mh; y++)
                    for(int x = mw; x < 2 * mw; x++)
                        if (java.lang.Math.abs(layer[x][y]) <= epsilon) layer[x][y] = 0;
                for(int y = mh; y < 2 * mh; y++)
                    for (int x = 0; x < mw; x++)
                        if (java.lang.Math.abs(layer[x][y]) <= epsilon) layer[x][y] = 0;
                mh <<= 1; mw <<= 1;
            }
        }
        // jetzt anwenden der Umkehrung
        for(int m = 0; m < M; m++) {
            int mw2 = mwidth << 1;
            int mh2 = mheight << 1;
            for(int c = 0; c < 3; c++) {
                double[][] layer = buffer[c];
                for(int x = 0; x < mw2; x++) {
                    for(int y = 0; y < mheight; y++) {
                        double x0 = layer[x][y];
                        double x1 = layer[x][y + mheight];
                        int tmp = y << 1;
                        // With low = n(a+b) and high = n(b−a), n(low−high) gives a and n(low+high)
                        // gives b, because n² = 1/2. For a = 10 and b = 20, low ≈ 21.21 and high ≈
                        // 7.07, which give back 10 and 20.
                        columnbuffer[tmp] = norm * (x0 - x1);
                        columnbuffer[tmp + 1] = norm * (x1 + x0);
                    }
                    for(int y = 0; y < mh2; y++)
                        layer[x][y] = columnbuffer[y];
                }
                for(int y = 0; y < mh2; y++) {
                    for(int x = 0; x < mwidth; x++) {
                        double x0 = layer[x][y];
                        double x1 = layer[x + mwidth][y];
                        int tmp = x << 1;
                        rowbuffer[tmp] = norm * (x0 - x1);
                        rowbuffer[tmp + 1] = norm * (x0 + x1);
                    }
                    for(int x = 0; x < mw2; x++)
                        layer[x][y] = rowbuffer[x];
                }
            }
            // After M levels mwidth and mheight are back to the padded size.
            mwidth = mw2;
            mheight = mh2;
        }

        // Only the original width × height is read back, so the padding is dropped. Values are
        // rounded and clamped because zeroed coefficients can push them outside 0..255.
        for(int y = 0; y < height; y++)
            for(int x = 0; x < width; x++) {
            	int red = (int)java.lang.Math.round(buffer[0][x][y]);
           		if (red < 0) red = 0;
           		if (red > 255) red = 255;
            	int blue = (int)java.lang.Math.round(buffer[2][x][y]);
           		if (blue < 0) blue = 0;
           		if (blue > 255) blue = 255;
            	int green = (int)java.lang.Math.round(buffer[1][x][y]);
           		if (green < 0) green = 0;
           		if (green > 255) green = 255;
                output.setRGB(x, y,  (blue | (green << 8) | (red << 16)));
            }
	    return output;
	}

	/**
	 * The slider runs from 1 to maxval, starts at 3 and seeds the pane's input value with 3. The
	 * listener updates that value only once a drag has finished.
	 */
	public static JSlider getSlider(JOptionPane optionPane, int maxval) {
		JSlider slider = new JSlider();
		slider.setMajorTickSpacing(1);
		slider.setMinimum(1);
		slider.setMaximum(maxval);
		slider.setValue(3);
		optionPane.setInputValue(3);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);

		ChangeListener changeListener = new ChangeListener() {
			      public void stateChanged(ChangeEvent changeEvent) {
				            JSlider theSlider = (JSlider) changeEvent.getSource();
				            if (!theSlider.getValueIsAdjusting()) {
				            	optionPane.setInputValue(theSlider.getValue());
				            }
			      }
	    };
	    slider.addChangeListener(changeListener);
		return slider;
	}

	/**
	 * 1/√2 keeps each sum/difference step norm-preserving, so forward and inverse share one factor
	 * and coefficients stay on the pixel scale the threshold assumes.
	 */
	private static final double norm = 1.0 / java.lang.Math.sqrt(2.0); // Skalierungsfaktor für Haar-WaveletTransformation
}
