package de.weltemex.www.Plugins;

import de.weltemex.www.ImageFilter;
import de.weltemex.www.ImageFilterPlugin;
import Jama.Matrix;

import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

/**
 * Berechnet nach Auswahl eines Referenzbildes die Autokorrelationsmatrizen der 8x8-Makroblöcke je Farbkanal.
 */
public class EstimatorFilter extends ImageFilterPlugin {
	public EstimatorFilter(JFrame parentWindow) {
		super("Bildpunkt-Interpolator", "Entrauschen", "Versucht, fehlerhafte Bildpunkte zu schätzen.", parentWindow);
	}

	/**
	 * The returned image is always null. What this call leaves behind is the three averaged
	 * matrices in Rxx_red, Rxx_green and Rxx_blue.
	 */
	public BufferedImage filterImage(BufferedImage input) throws Exception, OutOfMemoryError {
	    // zuerst eine DateAuswahlbox öffnen:
	    JFileChooser dlg = new JFileChooser();
	    dlg.addChoosableFileFilter(new ImageFilter(true));      // nur StandardBildFormate anzeigen
	    if (dlg.showDialog(parentWindow, "Laden eines Referenzbildes") != JFileChooser.APPROVE_OPTION)
	        dlg.setSelectedFile(null);

	    try {
	        // ausgewählte Datei abholen, ohne Auswahl abbrechen
	        File input_file = dlg.getSelectedFile();
	        // A cancelled file dialog leaves no selection and ends the call here.
	        if (input_file == null) return null;
	        BufferedImage reference = ImageIO.read(input_file);
		    if (reference == null) throw new Exception("Konnte Referenzbild nicht öffnen!");

		    // Blocks until the tracker reports image ID 2 finished. An interrupt is rethrown below
		    // as a plain Exception.
		    MediaTracker tracker = new MediaTracker(parentWindow);
	        tracker.addImage(reference,2); // warten bis das referenzbild komplett decodiert ist...
	        tracker.waitForID(2);

	        int width = reference.getWidth();
	        int height = reference.getHeight();

	        Rxx_red = new Matrix(Nq, Nq, 0.0);
	        Rxx_green = new Matrix(Nq, Nq, 0.0);
	        Rxx_blue = new Matrix(Nq, Nq, 0.0);
	        T = Matrix.identity(Nq, Nq);
	        xr = new double[Nq];
	        xg = new double[Nq];
	        xb = new double[Nq];
	        int macroblocks = 0;
	        // Block origins step by N, so each block covers N×N pixels starting at (x, y); only
	        // whole blocks inside the reference are used.
	        for(int y = 0; y + N <= height; y += N)
	            for(int x = 0; x + N <= width; x += N) {
	                int wp = 0;
	                // k runs along x and l along y, so wp = k·N + l fills 0..Nq−1 column by
	                // column.
	                for(int k = 0; k < N; k++)
	                    for(int l = 0; l < N; l++) {
	                        int rgb = reference.getRGB(x + k, y + l);
	                        // The lowest byte of the packed pixel (blue) goes into xb, and the red
	                        // byte goes into xr.
	                        xb[wp] = rgb & 255;    rgb >>= 8;
	                        xg[wp] = rgb & 255;   rgb >>= 8;
	                        xr[wp++] = rgb & 255;
	                    }
	                double[][] xv = {xr, xg, xb};
	                Matrix[] Rxx_v = {Rxx_red, Rxx_green, Rxx_blue};
	                for(int c = 0; c < 3; c++) {
	             	    double[] xc = xv[c];
	             	    Matrix Rxx = Rxx_v[c];
                        // Adds the outer product xc·xcᵀ of the block vector to the channel's Nq×Nq
                        // matrix: each product is added once to the lower triangle and mirrored.
                        for(int k = 0; k < Nq; k++) {
                            double v = xc[k];
	                        for(int l = 0; l <= k; l++) {
	                            double val = Rxx.get(k, l) + v * xc[l];
	                            Rxx.set(k, l, val);
	                            Rxx.set(l, k, val);
	                        }
                        }
	                }
	                macroblocks++;
	            }
	        // Dividing by the block count turns the sums into averages over all blocks.
	        double scale = 1.0 / macroblocks;
	        Rxx_red.timesEquals(scale);
	        Rxx_green.timesEquals(scale);
	        Rxx_blue.timesEquals(scale);
	    } catch (InterruptedException e) {
	        throw new Exception("Fehler beim Lesen des Referenzbildes!" + e.getLocalizedMessage());
	    } catch (IOException e) {
	          throw new Exception("Fehler beim Lesen des Referenzbildes!" + e.getLocalizedMessage());
	    }
	    return null;
	}

	/**
	 * N = 8 gives Nq = 64 samples per block and 64×64 matrices.
	 */
	private final int N = 8;        // macroblocksize
	private final int Nq = N * N;   //  quadrat. macroblocksize
	private Matrix Rxx_red;
	private Matrix Rxx_green;
	private Matrix Rxx_blue;
	private Matrix T;
	private double[] xr;
	private double[] xg;
	private double[] xb;
}
