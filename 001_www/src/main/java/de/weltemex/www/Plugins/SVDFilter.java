/*
 * Denoises an image by cutting off its smallest singular values. filterImage asks for a strength
 * on a slider from getSlider, then loads red, green and blue into separate height × width Jama
 * matrices. Each matrix is decomposed and rebuilt from only its leading singular values,
 * overwriting the matrix in place. The three matrices are then rounded, clamped and written into a
 * new RGB image. Progress moves to 10 after loading, 20, 40 and 60 after each channel, and 100 at
 * the end.
 */
package de.weltemex.www.Plugins;

import de.weltemex.www.ImageFilterPlugin;
import Jama.Matrix;
import Jama.SingularValueDecomposition;

import java.awt.image.BufferedImage;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.ProgressMonitor;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Entrauscht ein Bild mit Hilfe der SVD.
 */
public class SVDFilter extends ImageFilterPlugin {
	public SVDFilter(JFrame parentWindow) {
		super("SVD-Filter", "Entrauschen", "Entrauscht das Bild durch eine Schwellwertsegmentierung der SVD-Koeffizienten.", parentWindow);
	}

	public BufferedImage filterImage(BufferedImage input) throws Exception, OutOfMemoryError {
	    // Einstellungen abfragen:
	    JOptionPane optionPane = new JOptionPane(); // Auswahlbox erzeugen
	    // Slider einfügen
	    JSlider slider = getSlider(optionPane);
	    Object[] msg = {"Rauschunterdrückung:", slider};
	    // Auswahlbox in optionPane setzen...
	    optionPane.setMessage(msg);
	    optionPane.setMessageType(JOptionPane.QUESTION_MESSAGE);
	    optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
	    // ...und in einem Dialog auf den Bildschirm bringen:
	    JDialog dialog = optionPane.createDialog(parentWindow, "Select Value");
	    dialog.setVisible(true);
	    // nachsehen, ob OK gedrückt wurde
	    Object value = optionPane.getValue(); // Rückgabeobjekt abholen
	    // Bild vorbereiten
        int width = input.getWidth();
        int height = input.getHeight();
	    //ProgessBar vorbereiten
        ProgressMonitor progress = new ProgressMonitor(parentWindow, getPluginName(), "", 0, 100);
        // Berechnung starten
        BufferedImage output = null;
        // The value is null or non-Integer when the dialog was closed without a button, and 0
        // (OK_OPTION) only when OK was pressed; in every other case null is returned.
        if ((value != null) && (value instanceof Integer)) {
            int i = ((Integer)value).intValue();
            if (i == 0) {
                // OK wurde gedrückt:
                double strength = 0.01 * (100 - ((Integer)optionPane.getInputValue()).intValue());
                
		        // jetzt Filter anwenden
		        output = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		        // Zwischenspeicher-Bild für URBild
		        Matrix r = new Matrix(height, width);
		        Matrix g = new Matrix(height, width);
		        Matrix b = new Matrix(height, width);
		        progress.setProgress(0);
		        // Bild nach r, g, b konvertieren
		        for(int y = 0; y < height; y++) {
		            for(int x = 0; x < width; x++) {
		                int rgb = input.getRGB(x, y);
		                b.set(y, x, rgb & 255);  rgb >>= 8;
		                g.set(y, x, rgb & 255);  rgb >>= 8;
		                r.set(y, x, rgb & 255);
		            }
		        }
		        if (progress.isCanceled()) return null;
		        progress.setProgress(10);
		        // SVD-Decomposition anwenden
		        Matrix[] mx = {r, g, b};
		        for(int k = 0; k < 3; k++) {
		            Matrix m = mx[k];
		            // m is overwritten only after U, V and s have been taken from the
		            // decomposition. Jama's SVD needs rows >= columns, so a wide image is
		            // decomposed as its transpose, with U and V swapped.
		            boolean wide = width > height;
		            SingularValueDecomposition svd = new SingularValueDecomposition(wide ? m.transpose() : m);
		            Matrix U = wide ? svd.getV() : svd.getU();
		            Matrix V = wide ? svd.getU() : svd.getV();
		            // Jama returns the singular values in descending order, so the first range
		            // entries are the largest ones.
		            double[] s = svd.getSingularValues();
		            for(int row = 0; row < height; row++)
		                for(int col = 0; col < width; col++) {
		                    int range = (int)(s.length * strength);
		                    double tmp = 0;
		                    // Each element is the rank-range sum of s[idx]·U(row, idx)·V(col,
		                    // idx), which costs height × width × range multiplications per
		                    // channel.
		                    for(int idx = 0; idx < range; idx++)
		                        tmp += s[idx] * U.get(row,idx) * V.get(col,idx);
		                    m.set(row, col, tmp);
		                }
		            progress.setProgress((k + 1) * 20);
		        }
	            // Matrizen in das BufferedImage zurückschreiben
		        for(int y = 0; y < height && !progress.isCanceled(); y++) {
		            for(int x = 0; x < width; x++) {
		                int red = (int)java.lang.Math.round(r.get(y, x));
		                if (red < 0) red = 0;
		                if (red > 255) red = 255;
		                int blue = (int)java.lang.Math.round(b.get(y, x));
		                if (blue < 0) blue = 0;
		                if (blue > 255) blue = 255;
		                int green = (int)java.lang.Math.round(g.get(y, x));
		                if (green < 0) green = 0;
		                if (green > 255) green = 255;
		                output.setRGB(x, y,  (blue | (green << 8) | (red << 16)));
		            }
		        }
		        if (progress.isCanceled()) {
		            return null;
		        } else {
		            progress.setProgress(100);
		        }
            }
        }
        return progress.isCanceled() ? null : output;
	}

	public static JSlider getSlider(JOptionPane optionPane) {
		JSlider slider = new JSlider();
		slider.setMajorTickSpacing(10);
		slider.setMinimum(1);
		slider.setMaximum(100);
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
		// The slider runs from 1 to 100 with ticks every 10, starts at 3 and seeds the pane's
		// input value with 3. The listener updates that value only once a drag has finished.
		return slider;
	}
}
