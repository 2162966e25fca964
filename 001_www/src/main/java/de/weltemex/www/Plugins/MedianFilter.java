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
 * Führt eine Medianwertfilterung mit einstellbarer Fenstergröße durch.
 */
public class MedianFilter extends ImageFilterPlugin {
	public MedianFilter(JFrame parentWindow) {
		super("MedianFilter", "Entrauschen", "Führt eine Medianwertfilterung variabler Fenstergröße durch.", parentWindow);
	}

	public BufferedImage filterImage(BufferedImage input) throws Exception {
        // Einstellungen abfragen:
        JOptionPane optionPane = new JOptionPane(); // Auswahlbox erzeugen
        // Slider einfügen
        JSlider slider = getSlider(optionPane);
        Object[] msg = {"Fenstergröße:", slider};
        // Auswahlbox in optionPane setzen...
        optionPane.setMessage(msg);
        optionPane.setMessageType(JOptionPane.QUESTION_MESSAGE);
        optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
        // ...und in einem Dialog auf den Bildschirm bringen:
        JDialog dialog = optionPane.createDialog(parentWindow, "Select Value");
        dialog.setVisible(true);
        // nachsehen, ob OK gedrückt wurde
        Object value = optionPane.getValue(); // Rückgabeobjekt abholen
        // ProgessBar vorbereiten
        int width = input.getWidth();
        int height = input.getHeight();
        ProgressMonitor progress = new ProgressMonitor(parentWindow, getPluginName(), "", 0, width * height - 1);
        // Berechnung starten
        BufferedImage output = null;
        if ((value != null) && (value instanceof Integer)) {
            int i = ((Integer)value).intValue();
            if (i == 0) {
	            // OK wurde gedrückt:
	        	// The radius stays within the smaller side, so the cyclic indices below stay
	        	// non-negative.
	        	int Nmax = width < height ? width : height;
	        	// N is the window radius and the window is (2N+1)². For N = 3 that is 7×7 = 49
	        	// samples, with wsq_h = 24; the median is the 25th of them.
	        	int N = ((Integer)optionPane.getInputValue()).intValue();
	        	if (N > Nmax) N = Nmax;
	        	int ws = (N << 1) + 1;
	        	int wsq = ws * ws;
	        	int wsq_h = wsq >> 1;
	            output = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	            int pixel = 0;
                // Cancelling stops both loops, and the null return at the end then discards the
                // partial image.
                for(int y = 0; y < height && !progress.isCanceled(); y++) {
		            for(int x = 0; x < width && !progress.isCanceled(); x++) {
		                // Histogramme löschen
		                for(int k = 0; k < 256; k++) {h_red[k] = h_green[k] = h_blue[k] = 0;}
		                // Histogramm über das Fenster bilden
		                for(int wy = -N; wy <= N; wy++) {
		                    for(int wx = -N; wx <= N; wx++) {
		                        // Randbehandlung als zyklische Faltung:
		                        int xpos = (x + wx + width) % width;
		                        int ypos = (y + wy + height) % height;
		                        int rgb = input.getRGB(xpos, ypos);
		                        h_blue[rgb & 255]++;    rgb >>= 8;
		                        h_green[rgb & 255]++;   rgb >>= 8;
		                        h_red[rgb & 255]++;
		                    }
		                }
		                // Median rot
		                int red = 0;
		                // Scans bins until the running count exceeds wsq_h, i.e. reaches the median's
		                // rank wsq_h + 1. The loop stops one bin past that bin, hence the decrement
		                // before writing.
		                for(int sum = 0; red < 256 && sum <= wsq_h; sum += h_red[red], red++){};
		                // Und jetzt grün...
		                int green = 0;
		                for(int sum = 0; green < 256 && sum <= wsq_h; sum += h_green[green], green++){};
		                // Und jetzt blau...
		                int blue = 0;
		                for(int sum = 0; blue < 256 && sum <= wsq_h; sum += h_blue[blue], blue++){};
		                blue--; green--; red--;
		                output.setRGB(x, y,  (blue | (green << 8) | (red << 16)));
		                progress.setProgress(pixel++);
		            }
	            }
            }
        }
        return progress.isCanceled() ? null : output;
	}

	/**
	 * Radius is 1..10, starting at 3. The pane's input value is set to 3 to match and is updated
	 * only once a drag ends.
	 */
	public static JSlider getSlider(JOptionPane optionPane) {
		JSlider slider = new JSlider();
		slider.setMajorTickSpacing(1);
		slider.setMinimum(1);
		slider.setMaximum(10);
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

    protected BufferedImage output = null;
    
    /**
     * Cleared before each pixel, so counts never carry over between windows or calls.
     */
    protected int[] h_red = new int[256];
    protected int[] h_green = new int[256];
    protected int[] h_blue = new int[256];
}
