/*
 * Applies a 3x3 convolution to an image as a filter plugin in the "Faltung" category. The
 * constructor picks one of five fixed kernels, or for UserDef leaves the matrix unset so that
 * filterImage first shows the modal SetupDialog. In that dialog the user types nine numbers or
 * loads a preset with the Set button. OK sets returnCode to true, and getMatrix parses the fields
 * row by row into the array that filterImage hands to a Kernel and a ConvolveOp. Cancelling at any
 * point makes filterImage return null.
 */
package de.weltemex.www;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.beans.PropertyChangeEvent;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class Convolution3x3 extends ImageFilterPlugin {

	/**
	 * UserDef is the only value that opens the dialog; each other value maps to one static kernel
	 * in the constructor switch.
	 */
	public static enum BasicType {
		UserDef, Blur, Sharpen, Laplace, SobelVertical, SobelHorizontal
	};

	/**
	 * Weights are read row by row as a 3x3 kernel: the centre 0.2 and eight neighbours of 0.1 add
	 * up to 1.0, so a flat area keeps its brightness.
	 */
	protected static final float blurMatrix[] = { 0.1f, 0.1f, 0.1f, 0.1f,
			0.2f, 0.1f, 0.1f, 0.1f, 0.1f };
	/**
	 * The centre 5 minus the four direct neighbours also sums to 1, so flat areas stay unchanged
	 * while differences to the neighbours are amplified.
	 */
	protected static final float sharpenMatrix[] = { 0, -1, 0, -1, 5, -1, 0,
			-1, 0 };
	/**
	 * The left column is positive and the right column negative, with row weights 1, 2, 1, so the
	 * result responds to brightness change across the columns and is 0 on flat areas.
	 */
	protected static final float sobelHMatrix[] = { 1, 0, -1, 2, 0, -2, 1, 0,
			-1 };
	/**
	 * The same weights turned by 90 degrees, so this kernel responds to change across the rows
	 * instead.
	 */
	protected static final float sobelVMatrix[] = { 1, 2, 1, 0, 0, 0, -1, -2,
			-1 };
	/**
	 * The weights sum to 0, so uniform regions become 0 and only changes in brightness around a
	 * pixel remain.
	 */
	protected static final float laplaceMatrix[] = { 0, 1, 0, 1, -4, 1, 0, 1,
			0 };

	/**
	 * Fixed at construction and true only for UserDef, which makes every filterImage call ask for
	 * a new matrix.
	 */
	protected final boolean doSetup;

	/**
	 * For preset types this refers to one of the shared static arrays, so changing its elements
	 * would change that preset for all instances; for UserDef it stays null until setup succeeds.
	 */
	protected float[] matrix = null;

	public Convolution3x3(BasicType type, JFrame parentWindow) {
		// Name and description are passed as null and filled in by the switch below; all types
		// share one category, so PluginManager files them in one submenu.
		super(null, "Faltung", null, parentWindow);

		doSetup = (type == BasicType.UserDef);

		switch (type) {
		case UserDef:
			pluginName = "Faltungsmatrix 3x3";
			pluginDescription = "Benutzerdefinierte 3x3-Faltungsmatrix.";
			break;
		case Blur:
			pluginName = "Weichzeichnen.";
			pluginDescription = "Zeichnet das Bild weich (TP-Filterung im Ortsbereich).";
			matrix = blurMatrix;
			break;
		case Sharpen:
			pluginName = "Schärfen";
			pluginDescription = "Schärft das Bild (HP-Filterung im Zeitbereich).";
			matrix = sharpenMatrix;
			break;
		case Laplace:
			pluginName = "Laplace";
			pluginDescription = "Laplace Hochpaßfilter";
			matrix = laplaceMatrix;
			break;
		case SobelVertical:
			pluginName = "Sobel Vertikal";
			pluginDescription = "Differenz in vertikaler Richtung.";
			matrix = sobelVMatrix;
			break;
		case SobelHorizontal:
			pluginName = "Sobel Horizontal";
			pluginDescription = "Differenz in horizontaler Richtung.";
			matrix = sobelHMatrix;
			break;
		}
	}

	@Override
	public BufferedImage filterImage(BufferedImage input) throws Exception {

		// When this is called from run(), a null return here becomes a null result image, and the
		// completion event is still sent.
		if (doSetup) {
			if (!setup()) {
				return null;
			}
		}

		// A new TYPE_INT_RGB image of equal size receives the result, so any alpha of the input is
		// not carried over.
		BufferedImage output = new BufferedImage(input.getWidth(), input
				.getHeight(), BufferedImage.TYPE_INT_RGB);

		Kernel kernel = new Kernel(3, 3, matrix);
		// EDGE_NO_OP copies the one-pixel border, where the 3x3 kernel does not fit, unchanged
		// from the input.
		ConvolveOp cop = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
		cop.filter(input, output);

		return output;
	}

	protected final boolean setup() {
		// A fresh dialog is built on each call, so the fields start at 0.00 and no earlier matrix
		// is shown; because the dialog is modal, setVisible blocks until OK or Cancel hides it.
		SetupDialog dlg = new SetupDialog(null);
		dlg.setVisible(true);
		if (dlg.accepted()) {
			matrix = dlg.getMatrix();
			// getMatrix yields null when the user cancels after a parse error, so this is false in
			// that case.
			return matrix != null;
		}
		return false;
	}

	/**
	 * Nine text fields in a 3x3 grid hold the kernel in row order, beside five radio buttons for
	 * the presets.
	 */
	protected class SetupDialog extends JDialog implements ActionListener {
		public SetupDialog(JFrame parent) {
			super(parent, "Faltungsmatrix", true);

			final Container target = getContentPane();
			final Border border = BorderFactory.createEtchedBorder();

			target.setLayout(new BorderLayout(5, 5));

			final JPanel mainPanel = new JPanel();
			mainPanel.setBorder(border);
			target.add(mainPanel, BorderLayout.CENTER);
			mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

			final JPanel matrixFrame = new JPanel();
			matrixFrame.setBorder(border);
			final JPanel predefFrame = new JPanel();
			predefFrame.setBorder(border);
			mainPanel.add(matrixFrame);
			mainPanel.add(predefFrame);

			matrixFrame.setLayout(new GridLayout(3, 3, 5, 5));
			// Index k fills the grid left to right and top to bottom, which matches the row order
			// of the Kernel's data array.
			for (int k = 0; k < 9; ++k) {
				final JTextField entry = new JTextField("0.00");
				matrixFrame.add(entry);
				entries[k] = entry;
				// While a field's text does not parse as a float, the verifier returns false and
				// Swing keeps focus in that field; Float.valueOf also accepts forms such as 1e2
				// and surrounding blanks.
				entry.setInputVerifier(new InputVerifier() {
					@Override
					public boolean verify(final JComponent c) {
						boolean check = true;
						try {
							Float.valueOf(((JTextField) c).getText());
						} catch (final NumberFormatException e) {
							check = false;
						}
						return check;
					}
				});
			}
			// Six rows hold the five presets and the Set button.
			predefFrame.setLayout(new GridLayout(6, 1));
			predefFrame.add(selections[0] = new JRadioButton("Schärfen", true));
			predefFrame.add(selections[1] = new JRadioButton("Weichzeichnen"));
			predefFrame
					.add(selections[2] = new JRadioButton("Sobel Horizontal"));
			predefFrame.add(selections[3] = new JRadioButton("Sobel Vertikal"));
			predefFrame.add(selections[4] = new JRadioButton("Laplace"));
			// All five buttons share one group, so only one preset can be selected at a time,
			// starting with Schärfen.
			for (int k = 0; k < selections.length; ++k) {
				group.add(selections[k]);
			}
			final JButton setButton = new JButton("Setzen");
			predefFrame.add(setButton);
			setButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// This order must match the label order above: index 2 is Sobel Horizontal and
					// index 3 is Sobel Vertikal.
					float[] matrix = null;
					if (selections[0].isSelected()) {
						matrix = sharpenMatrix;
					} else if (selections[1].isSelected()) {
						matrix = blurMatrix;
					} else if (selections[2].isSelected()) {
						matrix = sobelHMatrix;
					} else if (selections[3].isSelected()) {
						matrix = sobelVMatrix;
					} else if (selections[4].isSelected()) {
						matrix = laplaceMatrix;
					}
					for (int k = 0; k < 9; ++k) {
						// Two decimals are shown with a point, as Float.valueOf reads them, so 0.1
						// appears as "0.10" in every locale.
						entries[k].setText(String.format(Locale.ROOT, "%.2f", matrix[k]));
					}
				}
			});

			final JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

			okbutton = new JButton("Ja");
			buttonPanel.add(okbutton);
			okbutton.addActionListener(this);

			cancelbutton = new JButton("Abbrechen");
			buttonPanel.add(cancelbutton);
			cancelbutton.addActionListener(this);

			target.add(buttonPanel, BorderLayout.SOUTH);

			pack();
		}

		/**
		 * Finds the field that fired by comparing the source against entries, then reparses its
		 * text and shows an error message if it is not a float.
		 */
		public void propertyChange(final PropertyChangeEvent e) {
			final Object src = e.getSource();
			int k = 0;
			while (k < 9 && src != entries[k]) {
				++k;
			}
			try {
				Float.valueOf(entries[k].getText());
			} catch (final NumberFormatException ex) {
				JOptionPane.showMessageDialog(this, "Falsche Eingabe!",
						getPluginName(), JOptionPane.ERROR_MESSAGE);
			}
		}

		public boolean accepted() {
			return returnCode;
		}

		/**
		 * k advances only after a successful parse; the first unparsable field shows the dialog
		 * again, and its answer counts: OK reads the fields anew, Cancel ends with null.
		 */
		public float[] getMatrix() {
			int k = 0;
			// A new array is made per call, so values parsed before an error are dropped when the
			// recursive call starts again at index 0.
			final float mat[] = new float[9];
			while (k < 9) {
				try {
					mat[k] = Float.valueOf(entries[k].getText());
					++k;
				} catch (final NumberFormatException e) {
					JOptionPane.showMessageDialog(this, "Falsche Eingabe!",
							getPluginName(), JOptionPane.ERROR_MESSAGE);
					// The dialog is modal again, so this blocks until OK or Cancel, whose
					// actionPerformed sets the returnCode checked just below.
					setVisible(true);
					entries[k].requestFocus();
					return accepted() ? getMatrix() : null;
				}
			}
			return mat;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Only the OK button sets true and the Cancel button clears it; hiding the modal
			// dialog returns control to the caller of setVisible(true).
			returnCode = (e.getSource() == okbutton);
			setVisible(false);
		}

		/**
		 * Indexed 0 to 8 in row order and filled by the constructor.
		 */
		protected JTextField entries[] = new JTextField[9];
		protected JRadioButton selections[] = new JRadioButton[5];
		protected ButtonGroup group = new ButtonGroup();
		protected boolean returnCode = false;
		protected JButton okbutton;
		protected JButton cancelbutton;
	}
}
