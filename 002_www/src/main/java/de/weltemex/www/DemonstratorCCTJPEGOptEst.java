/*
 * Loads an image as 8-bit gray, cropped to whole 8x8 blocks, and simulates a block codec on it.
 * The codec applies a separable forward transform, quality-scaled quantization in zigzag order,
 * optional DPCM of the DC value, and per-coefficient Huffman coding packed into packets. The
 * packets are sent over a Gilbert-Elliot loss channel, decoded, and reconstructed by the inverse
 * transform or a globally optimal estimator, with SNR, pSNR and bit rate reported. The Swing event
 * thread builds the controls and loads the file, then Start runs run() on a worker thread that
 * reads every setting once at its start. The two threads share the images, width and height, the
 * Rxx and Ryy matrices, the scratch buffers and the error patterns, which persist between runs so
 * a later run can replay the same losses.
 */
package de.weltemex.www;

import Jama.Matrix;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.ProgressMonitor;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * The window is its own ActionListener for the combo boxes, check boxes and popup items, its own
 * ChangeListener for the channel spinners, and the Runnable that the processing thread executes.
 */
public class DemonstratorCCTJPEGOptEst extends JFrame implements Runnable,
		ActionListener, ChangeListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by every window, including those opened by the New action, so terminate() can tell
	 * whether the last window is closing.
	 */
	protected static int runningInstances = 0;
	/**
	 * Set true when run() finishes and back to false after a load or a successful image save;
	 * quit() asks whether to save only while it is true.
	 */
	protected boolean isModified = false;

	/**
	 * The field initializers, including the Actions and matrices, run before this body, so the
	 * Save and Start actions already exist when they are disabled here. They stay disabled until
	 * loadImage succeeds.
	 */
	public DemonstratorCCTJPEGOptEst() throws HeadlessException {
		super(progname);

		// Maps scan position k (0..63) to the raster index row*8+column inside a block;
		// quantization and dequantization walk the coefficients through it.
		zigzagscantable = new int[]{ 0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25,
				18, 11, 4, 5, 12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7,
				14, 21, 28, 35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30,
				37, 44, 51, 58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47,
				55, 62, 63 };

		// Maps a raster index back to its scan position, which is also the coefficient stream
		// number. The inverse transform uses it to find the error pattern that covered a given
		// raster position.
		zigzagscantable_inv = new int[]{ 0, 1, 5, 6, 14, 15, 27, 28, 2, 4, 7,
				13, 16, 26, 29, 42, 3, 8, 12, 17, 25, 30, 41, 43, 9, 11, 18,
				24, 31, 40, 44, 53, 10, 19, 23, 32, 39, 45, 52, 54, 20, 22, 33,
				38, 46, 51, 55, 60, 21, 34, 37, 47, 50, 56, 59, 61, 35, 36, 48,
				49, 57, 58, 62, 63 };
		// Counted before the window is shown, so terminate() in any window sees the true number of
		// open windows.
		runningInstances++;

		initVariables();

		fileSave.setEnabled(false);
		fileSaveAs.setEnabled(false);
		startProcessing.setEnabled(false);

		makeMenu();
		makeGUI();
	} // DemonstratorCCTJPEGOptEst()

	/**
	 * Only the first window exits the JVM on close; windows created by the New action dispose
	 * themselves instead.
	 */
	public static void main(String[] args) {
		DemonstratorCCTJPEGOptEst mainwindow = new DemonstratorCCTJPEGOptEst();
		mainwindow.setDefaultCloseOperation(EXIT_ON_CLOSE);
		mainwindow.setVisible(true); // GUI erscheint
	}

	/**
	 * The epsilon given here is overwritten at the start of every run from the epsilon spinners.
	 * If construction throws, the exception is dropped.
	 */
	private final void initVariables() {
		try {
			cctH = new CorrelatingTransform(3, 0.0);
			cctV = new CorrelatingTransform(3, 0.0);
		} catch (@SuppressWarnings("unused") Exception ex) {

		}
	}

	/** Erstellt die JMenuBar */
	private final void makeMenu() {
		// The menu and the toolbar share the same Action objects, so enabling or disabling an
		// action changes both places at once.
		JMenuBar menubar = new JMenuBar();

		JMenu fileMenu = new JMenu("File");
		fileMenu.add(fileNew);
		fileMenu.add(fileOpen);
		fileMenu.add(fileSave);
		fileMenu.add(fileSaveAs);
		fileMenu.add(fileQuit);

		menubar.add(fileMenu);

		JMenu helpMenu = new JMenu("Help");
		helpMenu.add(helpAbout);

		menubar.add(helpMenu);

		setJMenuBar(menubar);
	}

	private final JToolBar makeToolBar() {
		// The SHORT_DESCRIPTION values set here become tooltips on the toolbar buttons and on the
		// menu items, because both use these Actions.
		JToolBar toolbar = new JToolBar(getTitle());

		fileNew.putValue(AbstractAction.SHORT_DESCRIPTION, "New Instance.");
		toolbar.add(fileNew);
		fileOpen.putValue(AbstractAction.SHORT_DESCRIPTION,
				"Opens an image file.");
		toolbar.add(fileOpen);
		fileSave.putValue(AbstractAction.SHORT_DESCRIPTION, "Save.");
		toolbar.add(fileSave);
		fileSaveAs.putValue(AbstractAction.SHORT_DESCRIPTION, "Save as.");
		toolbar.add(fileSaveAs);
		fileQuit.putValue(AbstractAction.SHORT_DESCRIPTION,
				"Quits the program.");
		toolbar.add(fileQuit);
		toolbar.addSeparator();
		toolbar.add(startProcessing);
		startProcessing.putValue(AbstractAction.SHORT_DESCRIPTION,
				"Starts the processing.");

		toolbar.addSeparator();
		helpAbout.putValue(AbstractAction.SHORT_DESCRIPTION,
				"Information about the program.");
		toolbar.add(helpAbout);

		return toolbar;
	} // makeToolBar()

	/**
	 * The upper half of the split shows the two images and the lower half holds the tabs; pack()
	 * sizes the frame from the preferred sizes, including the 512x256 image panel.
	 */
	private final void makeGUI() {
		Container target = getContentPane();
		target.setLayout(new BorderLayout());
		target.add(makeToolBar(), BorderLayout.NORTH);

		JSplitPane splitpane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitpane.add(makeMainPanel());
		splitpane.add(makeTabbedPane());
		splitpane.setDividerLocation(0.2);

		target.add(splitpane, BorderLayout.CENTER);
		pack();
	}

	private final JTabbedPane makeTabbedPane() {
		// The results area created here is the document that run() appends its parameter and
		// result text to.
		JTabbedPane base = new JTabbedPane();
		base.add("Transform", makeTransformPanel());
		base.add("Channel", makeChannelPanel());

		resultsDisplay = new JTextArea();
		resultsDisplay.setEditable(false);

		/* Kontextmenü zum Speichern, Kopieren und Löschen der Resultate */
		editMenu = new JPopupMenu();
		editMenu.add(editSave = new JMenuItem("Save"));
		editSave.addActionListener(this);
		editMenu.add(editSaveAs = new JMenuItem("Save As"));
		editSaveAs.addActionListener(this);
		editMenu.add(editCopyClipboard = new JMenuItem("Copy to Clipboard"));
		editCopyClipboard.addActionListener(this);
		editMenu.add(editClear = new JMenuItem("Clear display"));
		editClear.addActionListener(this);

		// The popup trigger is checked on both press and release because platforms differ on which
		// of the two events carries it.
		resultsDisplay.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseClicked(MouseEvent e) {
			}

			private void showPopup(MouseEvent e) {
				if (e.isPopupTrigger())
					editMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		});

		JScrollPane resultsScroller = new JScrollPane();
		resultsScroller.getViewport().add(resultsDisplay);
		base.add("Results", resultsScroller);
		return base;
	} // makeTabbedPane()

	private final JPanel makeMainPanel() {
		// Both labels keep their ImageIcon; loadImage and run() swap the images inside the icons
		// instead of building new labels.
		JPanel graphicsPanel = new JPanel();
		BevelBorder border = new BevelBorder(BevelBorder.LOWERED);
		graphicsPanel.setBorder(border);
		graphicsPanel.setLayout(new GridLayout(1, 2));

		leftIcon = new ImageIcon();
		leftImage = new JLabel(leftIcon);
		leftImage.setBorder(border);
		leftImage.setToolTipText("original Image");
		JScrollPane leftImageScroller = new JScrollPane();
		leftImageScroller.getViewport().add(leftImage);

		rightIcon = new ImageIcon();
		rightImage = new JLabel(rightIcon);
		rightImage.setBorder(border);
		rightImage.setToolTipText("transferred image");
		JScrollPane rightImageScroller = new JScrollPane();
		rightImageScroller.getViewport().add(rightImage);

		graphicsPanel.add(leftImageScroller);
		graphicsPanel.add(rightImageScroller);
		graphicsPanel.setPreferredSize(new Dimension(512, 256));

		return graphicsPanel;
	}

	/**
	 * The grid is filled cell by cell in a 10x3 layout. Each row is a label, then the horizontal
	 * control, then the vertical control, except the quantization row, which holds the quality
	 * spinner and the matrix combo, and the DPCM row, which has only two cells.
	 */
	private final JPanel makeTransformPanel() {
		JPanel transformPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5,
				5));

		JPanel innerPanel = new JPanel(new GridLayout(10, 3, 5, 5));

		innerPanel.add(new JPanel());
		innerPanel.add(new JLabel("horizontal"));
		innerPanel.add(new JLabel("vertical"));

		innerPanel.add(new JLabel("transformation: "));
		transformComboH = new JComboBox(transformations);
		innerPanel.add(transformComboH);
		transformComboH.addActionListener(this);
		transformComboV = new JComboBox(transformations);
		innerPanel.add(transformComboV);
		transformComboV.addActionListener(this);

		innerPanel.add(new JLabel("Epsilon (CCT): "));
		// The epsilon spinners stay disabled until CCT is chosen in the matching transformation
		// combo; actionPerformed toggles them.
		innerPanel.add(epsilonSpinnerH = new JSpinner(
				new SpinnerNumberModel(0.02, 0.0, 1.0, 0.01)));
		innerPanel.add(epsilonSpinnerV = new JSpinner(
				new SpinnerNumberModel(0.02, 0.0, 1.0, 0.01)));
		epsilonSpinnerH.setEnabled(false);
		epsilonSpinnerV.setEnabled(false);
		epsilonSpinnerH
				.setToolTipText("Epsilon parameter of the horizontal CCT subtransform.");
		epsilonSpinnerV
				.setToolTipText("Epsilon parameter of the vertical CCT subtransform.");

		innerPanel.add(new JLabel("Use estimator:"));
		// Ticking an estimator box enables the Rxx choice for that direction; for the vertical
		// direction it also enables the Ryyq box.
		innerPanel.add(useEstimatorHCheck = new JCheckBox());
		useEstimatorHCheck
				.setToolTipText("Use the globally optimal estimation solution instead of the inverse transform for the horizontal subtransform.");
		useEstimatorHCheck.addActionListener(this);
		innerPanel.add(useEstimatorVCheck = new JCheckBox());
		useEstimatorVCheck
				.setToolTipText("Use the globally optimal estimation solution instead of the inverse transform for the vertical subtransform.");
		useEstimatorVCheck.addActionListener(this);

		innerPanel.add(new JLabel("Use Ryyq instead of Ryy:"));
		// The Ryyq boxes start disabled; run() reads them only while a globally optimal estimator
		// is selected.
		innerPanel.add(useRyyqH = new JCheckBox());
		useRyyqH.setToolTipText("Use a the measured correlation matrix Ryyq of the quantized transform coefficients.");
		useRyyqH.addActionListener(this);
		useRyyqH.setEnabled(false);
		innerPanel.add(useRyyqV = new JCheckBox());
		useRyyqV.setToolTipText("Use a the measured correlation matrix Ryyq of the quantized transform coefficients.");
		useRyyqV.addActionListener(this);
		useRyyqV.setEnabled(false);

		innerPanel.add(new JLabel("Rxx type: "));
		// The index selected in these combos is compared with Rxx_AR1, so the order of RxxChoices
		// must match Rxx_normal and Rxx_AR1.
		innerPanel.add(RxxComboH = new JComboBox(RxxChoices));
		RxxComboH
				.setToolTipText("Select the source correlation matrix type used for the estimator of the horizontal subtransformation.");
		RxxComboH.addActionListener(this);
		RxxComboH.setEnabled(false);
		innerPanel.add(RxxComboV = new JComboBox(RxxChoices));
		RxxComboV
				.setToolTipText("Select the source correlation matrix type used for the estimator of the vertical subtransformation.");
		RxxComboV.addActionListener(this);
		RxxComboV.setEnabled(false);

		innerPanel.add(new JLabel("AR(1) parameter rho:"));
		// The defaults are 0.9 for the horizontal rho and 0.01 for the vertical rho; run() reads a
		// rho only when AR(1) is selected for that direction.
		innerPanel.add(rhoSpinnerH = new JSpinner(new SpinnerNumberModel(0.9,
				0.0, 1.0, 0.01)));
		rhoSpinnerH
				.setToolTipText("Parameter rho of the AR(1) souce model for the horizontal correlation matrix.");
		rhoSpinnerH.setEnabled(false);
		innerPanel.add(rhoSpinnerV = new JSpinner(new SpinnerNumberModel(0.01,
				0.0, 1.0, 0.01)));
		rhoSpinnerV
				.setToolTipText("Parameter rho of the AR(1) souce model for the vertical correlation matrix.");
		rhoSpinnerV.setEnabled(false);

		innerPanel.add(new JLabel("Quantization: "));
		// The quality value, 1 to 100, is turned into ScaleFactor in run() before the quantization
		// steps are computed.
		innerPanel.add(qualitySpinner = new JSpinner(new SpinnerNumberModel(
				75.0, 1.0, 100.0, 1.0)));
		qualitySpinner
				.setToolTipText("Quality factor for the quantization stage (JPEG-alike).");
		// The selected index of this combo picks case 0, 1 or 2 of the quantization-table switch
		// in run().
		innerPanel.add(quantizationMatrixCombo = new JComboBox(
				quant_matrices));

		innerPanel.add(new JLabel("Use DC value DPCM: "));
		innerPanel.add(useDCValuePrediction = new JCheckBox());
		useDCValuePrediction
				.setToolTipText("Switch the DPCM coding of the macroblocks DC value on or off.");
		useDCValuePrediction.setSelected(true);

		transformPanel.add(innerPanel);
		return transformPanel;
	}

	/**
	 * Laid out as a 5x2 grid with a label and a control on each row.
	 */
	private final JPanel makeChannelPanel() {
		JPanel channelPanel = new JPanel();
		channelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));

		JPanel innerPanel2 = new JPanel();
		innerPanel2.setLayout(new GridLayout(5, 2, 5, 5));

		innerPanel2.add(new JLabel("Enable faulty channel: "));
		innerPanel2.add(enableFaultyChannelCheck = new JCheckBox());
		enableFaultyChannelCheck.setToolTipText("Enable channel errors.");

		innerPanel2.add(new JLabel("reuse last errorpatterns: "));
		innerPanel2.add(reuseErrorPatternCheck = new JCheckBox());
		reuseErrorPatternCheck.setToolTipText("Reuse the error patterns from the last run.");
		// The reuse box stays disabled until a run has allocated error patterns whose length
		// matches the current packet count.
		reuseErrorPatternCheck.setEnabled(false);
		reuseErrorPatternCheck.addActionListener(this);		
		reuseErrorPatternCheck.setEnabled(false);
		enableFaultyChannelCheck.addActionListener(this);
		enableFaultyChannelCheck.setSelected(true);
		
		innerPanel2.add(new JLabel("PER: (10^value!)"));
		// The spinner holds a base-10 exponent: run() computes PER = 10^value, so the default -3.0
		// gives 0.001 and the bounds give 0.00001 to about 0.316.
		innerPanel2.add(PERspinner = new JSpinner(new SpinnerNumberModel(-3.0,  /* initial value */
				-5.0,  /* min */
				-0.5, /* max */
				0.5))); /* step */
		PERspinner
				.setToolTipText("Average packet error rate of the Gilbert-Elliot channels.");
		// Any change to PER, Lburst or packet size calls stateChanged, which disables reuse
		// because stored patterns were drawn with the old settings.
		PERspinner.addChangeListener(this);

		innerPanel2.add(new JLabel("Lburst: "));
		innerPanel2
				.add(LburstSpinner = new JSpinner(new SpinnerNumberModel(5, 0, 20, 1)));
		LburstSpinner
				.setToolTipText("Average burst length for the Gilbert-Elliot channels.");
		LburstSpinner.addChangeListener(this);

		innerPanel2.add(new JLabel("Packet size: "));
		innerPanel2.add(packetSizeSpinner = new JSpinner(
				new SpinnerNumberModel(8, 1, 1024, 1)));
		packetSizeSpinner
				.setToolTipText("Number of coefficients for each packet.");
		packetSizeSpinner.addChangeListener(this);

		channelPanel.add(innerPanel2);
		return channelPanel;
	}

	/**
	 * The branch is chosen by the identity of the source component; events from any other source
	 * fall through with no effect.
	 */
	public final void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == enableFaultyChannelCheck) {
			boolean enable = enableFaultyChannelCheck.isSelected();
			LburstSpinner.setEnabled(enable);
			PERspinner.setEnabled(enable);
		} else if (src == reuseErrorPatternCheck) {
			// While reuse is ticked, the channel controls and the packet size are frozen, so the
			// stored patterns keep matching the settings they were drawn with.
			boolean enable = !reuseErrorPatternCheck.isSelected();
			LburstSpinner.setEnabled(enable);
			PERspinner.setEnabled(enable);
			packetSizeSpinner.setEnabled(enable);			
			enableFaultyChannelCheck.setEnabled(enable);			
		} else if (src == editClear) {
			// Passing null empties the text area.
			resultsDisplay.setText(null);
		} else if (src == editCopyClipboard) {
			StringSelection ss = new StringSelection(resultsDisplay.getText());
			// The StringSelection serves as both the clipboard contents and its owner.
			toolkit.getSystemClipboard().setContents(ss, ss);
		} else if (src == editSaveAs) {
			actionEditSaveAs();
		} else if (src == editSave) {
			actionEditSave();
		} else if (src == transformComboH) {
			// Epsilon only applies to the CCT entry, so the spinner is enabled exactly when that
			// index is selected.
			epsilonSpinnerH.setEnabled(transformComboH.getSelectedIndex() == TransformCCT);
		} else if (src == transformComboV) {
			epsilonSpinnerV.setEnabled(transformComboV.getSelectedIndex() == TransformCCT);
		} else if (src == RxxComboH) { 
			// Rho applies only to the AR(1) source model.
			rhoSpinnerH.setEnabled(RxxComboH.getSelectedIndex() == Rxx_AR1);		
		} else if (src == RxxComboV) {
			rhoSpinnerV.setEnabled(RxxComboV.getSelectedIndex() == Rxx_AR1);		
		} else if (src == useEstimatorHCheck) {
			boolean enable = useEstimatorHCheck.isSelected();			
			RxxComboH.setEnabled(enable);			
		} else if (src == useEstimatorVCheck) {
			boolean enable = useEstimatorVCheck.isSelected();			
			useRyyqV.setEnabled(enable);			
			RxxComboV.setEnabled(enable);	
		}
	} // actionPerformed

	/**
	 * Decrements the shared counter first; only the window that brings it to zero exits the
	 * process, and every other window just disposes itself.
	 */
	protected final void terminate() {
		if (--runningInstances == 0)
			System.exit(0);
		else
			dispose();
	} // terminate()

	/**
	 * On Yes the image is saved and quit() runs again. save() clears isModified only when the
	 * write succeeds, so a failed write or a cancelled Save As leads to the question again. Cancel
	 * or closing the dialog keeps the window open.
	 */
	protected final void quit() {
		if (isModified)
			switch (JOptionPane.showConfirmDialog(this,
					"Nichtgesicherte Ergebnisse speichern?", getTitle(),
					JOptionPane.YES_NO_CANCEL_OPTION)) {
			case JOptionPane.YES_OPTION:
				save();
				quit();
				break;
			case JOptionPane.NO_OPTION:
				terminate();
				break;
			default:
				break;
			}
		else
			terminate();
	} // quit()

	/**
	 * A dialog that is not approved clears the selection, so getSelectedFile() returns null and
	 * nothing is loaded.
	 */
	protected final void open() {
		JFileChooser dlg = new JFileChooser();
		dlg.addChoosableFileFilter(new ImageFilter(true));
		if (dlg.showDialog(this, "Load an image") != JFileChooser.APPROVE_OPTION)
			dlg.setSelectedFile(null);
		try {
			File file = dlg.getSelectedFile();
			if (file != null) {
				loadImage(file);
				setTitle(progname + file.toURL().getFile());
			}
		} catch (MalformedURLException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), progname,
					JOptionPane.INFORMATION_MESSAGE);
		}
	} // open()

	/**
	 * Loading sets width and height, builds a fresh destination image, and enables Start. run()
	 * relies on originalImage being 8-bit gray with both dimensions multiples of 8.
	 */
	protected final void loadImage(File file) {
		try {
			if (file != null && file.exists()) {
				BufferedImage image = ImageIO.read(file);
				if (image == null) {
					JOptionPane.showMessageDialog(this,
							"Konnte Bild nicht öffnen!", progname,
							JOptionPane.ERROR_MESSAGE);
				} else {
					MediaTracker tracker = new MediaTracker(this);
					tracker.addImage(image, 1);
					// Waiting on the tracker can be interrupted; that case is reported by the
					// first catch below.
					tracker.waitForID(1);
					width = image.getWidth();
					height = image.getHeight();

					/*
					 * wenn Bild nicht Vielfaches der
					 * Blockgröße oder nicht in Graustufen, dann konvertiere das
					 * Bild
					 */

					int mask = MB_size - 1;
					// With mask = 7, any nonzero low bits mean a dimension is not a multiple of 8.
					// For example, 517 & 7 = 5, so the image must be rebuilt.
					boolean resize = (width & mask) != 0
							|| (height & mask) != 0;
					// Shifting right and back left by 3 rounds down to a multiple of 8, so 517
					// becomes 512; the rebuilt image is therefore cropped, never padded.
					width = (width >> log2MB) << log2MB;
					height = (height >> log2MB) << log2MB;

					// A new image is built when cropping is needed or the source is not 8-bit
					// gray. The rest of the code reads band 0 as gray. A gray source is drawn,
					// which keeps its values, where getRGB would convert them to sRGB.
					if ((image.getType() != BufferedImage.TYPE_BYTE_GRAY)
							|| resize) {
						BufferedImage newimage = new BufferedImage(width,
								height, BufferedImage.TYPE_BYTE_GRAY);
						WritableRaster raster = newimage.getRaster();

						if (image.getType() == BufferedImage.TYPE_BYTE_GRAY)
							newimage.getGraphics().drawImage(image, 0, 0, null);
						else
						for (int y = 0; y < height; y++)
							for (int x = 0; x < width; x++) {
								// The three low bytes of the ARGB value, blue, green and red, are
								// averaged with equal weight and alpha is ignored. For 0xFF102030
								// this gives (0x30+0x20+0x10)/3 = 96/3 = 32, with integer division
								// truncating.
								int rgb = image.getRGB(x, y);
								int gray = (rgb & 0xFF);
								gray = gray + ((rgb >>= 8) & 0xFF);
								gray = gray + ((rgb >>= 8) & 0xFF);
								gray /= 3;
								raster.setSample(x, y, 0, gray);
							}
						image = newimage;
					}

					// The destination has the cropped size and stays blank until a run writes its
					// reconstruction into it.
					destinationImage = new BufferedImage(width, height,
							BufferedImage.TYPE_BYTE_GRAY);
					leftImage.setSize(new Dimension(image.getWidth(), image
							.getHeight()));
					rightImage.setSize(leftImage.getSize());
					leftIcon.setImage(image);
					rightIcon.setImage(destinationImage);
					originalImage = image;
					isModified = false;
					// Start becomes available only once an image exists, which is the precondition
					// run() depends on.
					startProcessing.setEnabled(true);
					// Saving stays off because the new destination holds no result yet; run()
					// enables it when it finishes.
					fileSave.setEnabled(false);
					fileSaveAs.setEnabled(false);
					validate();
				} // Bild wurde geladen
			}
		} catch (InterruptedException e) {
			JOptionPane.showMessageDialog(this,
					"Unterbrechnung beim Lesen des Bildes! " + e.getMessage(),
					progname, JOptionPane.ERROR_MESSAGE);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this,
					"Fehler beim Lesen des Bildes!" + e.getMessage(), progname,
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/*
	 * Liefert die Dateinamenserweiterung zurück, entweder als
	 * (lower-case)-String oder null.
	 */
	private String getExtension(String s) {
		// Examples: "photo.PNG" gives "png", while ".hidden" (the dot at index 0) and "name." (the
		// dot last) both give null.
		String extension = null;

		int i = s.lastIndexOf('.');
		if (i > 0 && i < s.length() - 1)
			extension = s.substring(i + 1).toLowerCase();

		return extension;
	}

	private final void doHelpAbout() {
		JOptionPane.showMessageDialog(this, progname
				+ " von Erika Beispiel", progname, JOptionPane.INFORMATION_MESSAGE);
	}

	protected final void save() {
		// With no file chosen yet, saveAs() asks for one and calls back into save().
		if (saveFile == null) {
			saveAs();
		} else {
			/*
			 * saveFile ist definiert und enthält den Dateinamen. Aus der
			 * Dateinamenserweiterung ergibt sich der Typ des
			 * Ausgabebildes.
			 */
			try {
				// The file extension decides the ImageIO format name, for example "out.png" gives
				// "PNG". Without an extension, or without a writer for it, nothing is written and
				// that is reported.
				String ext = getExtension(saveFile.getName());
				if (ext == null || !ImageIO.write(destinationImage, ext.toUpperCase(), saveFile))
					throw new IOException(saveFile.getName());
				isModified = false;
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(this,
						"Error while writing image file!\n " + ex.getMessage(),
						"DemonstratorOptEst", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Unlike the results dialog, only the image filter is offered here, because the accept-all
	 * filter is turned off.
	 */
	protected final void saveAs() {
		JFileChooser dlg = new JFileChooser();
		dlg.setDialogType(JFileChooser.SAVE_DIALOG);
		dlg.setAcceptAllFileFilterUsed(false);
		dlg.addChoosableFileFilter(new ImageFilter(false));
		if (dlg.showDialog(this, "Save") != JFileChooser.APPROVE_OPTION)
			dlg.setSelectedFile(null);
		try {
			// A cancelled dialog makes saveFile null again, so the next Save asks for a name.
			saveFile = dlg.getSelectedFile(); // liefert null bei Abbruch
			if (saveFile != null) {
				// The title changes before the write, so it shows the chosen file even if the
				// write then fails.
				setTitle(progname + saveFile.toURL().getFile());
				save();
			}
		} catch (MalformedURLException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), progname,
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	protected final void startProcessing() {
		// join() blocks the event thread until the earlier run ends; only after that is a new
		// worker started.
		if (processingThread != null && processingThread.isAlive()) {
			if (progressMonitor != null)
				progressMonitor.close();
			try {
				processingThread.join();
			} catch (@SuppressWarnings("unused") InterruptedException ex) {
				// ignoriere Exception
			}
		} // Vorsichtshalber auf alten Thread warten, obwohl Start-Button
		// disabled ist.

			/*
			 * Der Start-Button wird erst wieder (durch run()) aktiviert,
			 * wenn dieser neue Thread terminiert.
			 */
		startProcessing.setEnabled(false);
		// Every run gets a fresh thread with this window as its Runnable, so the worker and the
		// GUI work on the same fields.
		processingThread = new Thread(this);
		processingThread.start();
	} // startProcessing()

	/** Speichert Daten von resultsDisplay mit dem aktuellen Namen. */
	private final void actionEditSave() {
		// Each save rewrites the whole file with the current text area contents through a
		// FileWriter.
		if (resultFile == null) {
			/*
			 * resultFile ist noch undefiniert,
			 * also den Dateinamen erfragen.
			 */
			actionEditSaveAs();
		} else {
			BufferedWriter output = null; // zum rausschreiben
			try {
				output = new BufferedWriter(new FileWriter(resultFile));
				output.write(resultsDisplay.getText());
				output.flush();
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(this,
						"Error while writing text file:\n" + ex.getMessage(),
						"DemonstratorOptEst", JOptionPane.ERROR_MESSAGE);
			} finally {
				// close() runs even after a write error, and any error from close() is dropped.
				if (output != null)
					try {
						output.close();
					} catch (IOException ex) {
					}
			}
		}
	}

	/**
	 * Fragt den Dateinamen nach und speichert den Ergebnistext von
	 * resultsDisplay unter diesem Namen.
	 */
	private final void actionEditSaveAs() {
		// Here the accept-all filter stays available next to the text filter. Cancelling makes
		// resultFile null, so the next Save asks again.
		JFileChooser dlg = new JFileChooser();
		dlg.setDialogType(JFileChooser.SAVE_DIALOG);
		dlg.addChoosableFileFilter(new TextFilter());
		if (dlg.showDialog(this, "Save Results") != JFileChooser.APPROVE_OPTION)
			dlg.setSelectedFile(null);
		resultFile = dlg.getSelectedFile(); // null wenn "Cancel"
		if (resultFile != null)
			actionEditSave();
	}

	/**
	 * Each action loads its icon from a resource next to this class; each new window goes through
	 * the constructor and so raises runningInstances.
	 */
	private AbstractAction fileNew = new AbstractAction("Neu", new ImageIcon(
			getClass().getResource("New16.gif"))) {
		public void actionPerformed(ActionEvent e) {
			DemonstratorCCTJPEGOptEst mainWindow = new DemonstratorCCTJPEGOptEst();
			// Closed by its title bar, the window goes away instead of staying hidden.
			mainWindow.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			mainWindow.setVisible(true);
		}
	};

	private AbstractAction fileOpen = new AbstractAction("Open", new ImageIcon(
			getClass().getResource("Open16.gif"))) {
		public void actionPerformed(ActionEvent e) {
			open();
		}
	};

	private AbstractAction fileSave = new AbstractAction("Save", new ImageIcon(
			getClass().getResource("Save16.gif"))) {
		public void actionPerformed(ActionEvent e) {
			save();
		}
	};

	private AbstractAction fileSaveAs = new AbstractAction("Save as",
			new ImageIcon(getClass()
					.getResource("SaveAs16.gif"))) {
		public void actionPerformed(ActionEvent e) {
			saveAs();
		}
	};

	private AbstractAction fileQuit = new AbstractAction("Quit", new ImageIcon(
			getClass().getResource("Exit16.gif"))) {

		public void actionPerformed(ActionEvent e) {
			quit();
		}
	};

	private AbstractAction helpAbout = new AbstractAction("Info",
			new ImageIcon(getClass()
					.getResource("About16.gif"))) {
		public void actionPerformed(ActionEvent e) {
			doHelpAbout();
		}
	};

	/**
	 * Disabled from construction until an image is loaded, then disabled again by
	 * startProcessing() until run() ends.
	 */
	private AbstractAction startProcessing = new AbstractAction("Start",
			new ImageIcon(getClass()
					.getResource("Play16.png"))) {
		public void actionPerformed(ActionEvent e) {
			startProcessing();
		}
	};

	/**
	 * The target of save(); it is kept after the first save, so later saves overwrite the same
	 * file.
	 */
	private File saveFile = null;

	/**
	 * The gray, block-aligned source that run() reads through getData().
	 */
	private BufferedImage originalImage;
	/**
	 * run() writes the clamped reconstruction into this image's raster, and save() writes it to
	 * disk.
	 */
	private BufferedImage destinationImage;

	// für die GUI
	JTextArea resultsDisplay;
	ImageIcon leftIcon;
	ImageIcon rightIcon;
	JLabel leftImage;
	JLabel rightImage;

	/**
	 * These hold the cropped dimensions, always multiples of 8 after a load, and 0 before any
	 * load.
	 */
	int width = 0;
	int height = 0;
	/**
	 * log2MB and MB_size must agree (1 << 3 == 8); loadImage uses the shift form and run() uses
	 * the size.
	 */
	private final int log2MB = 3; // Log2 der Blockgröße, d.h. Blockgröße 8x8
	private final int MB_size = 8; // Blockgröße in Pixeln
	/**
	 * MBq = 64 is both the number of values per block and the number of coefficient streams,
	 * Huffman coders, packet lists and error-pattern rows.
	 */
	private final int MBq = MB_size * MB_size;

	/**
	 * These accumulate the sums of products of pixel rows (Rxxh) and of columns after the row pass
	 * (Rxxv) over all blocks. They are zeroed at the start of a run only when an estimator is
	 * selected.
	 */
	private Matrix Rxxh = new Matrix(MB_size, MB_size);
	private Matrix Rxxv = new Matrix(MB_size, MB_size);
	/**
	 * Ryyv is built during a run from the dequantized coefficients when the vertical Ryyq box is
	 * ticked.
	 */
	private Matrix Ryyh = null;
	private Matrix Ryyv = null;

	/**
	 * Scratch buffers of length 8 reused by every row and column pass, which is one reason
	 * startProcessing() waits for the earlier thread before starting another.
	 */
	private double transform_input[] = new double[MB_size];
	private double transform_output[] = new double[MB_size];

	static String progname = "DemonstratorCCT_JPEG_OptEst";
	// Variablen im Bezug auf den Progressmonitor
	private Thread processingThread = null;
	private ProgressMonitor progressMonitor;

	private JCheckBox useEstimatorHCheck;
	private JCheckBox useEstimatorVCheck;
	private JCheckBox useDCValuePrediction;
	private JCheckBox useRyyqH;
	private JCheckBox useRyyqV;
	private JCheckBox enableFaultyChannelCheck;
	private JCheckBox reuseErrorPatternCheck;

	private JSpinner PERspinner;
	private JSpinner LburstSpinner;
	private JSpinner packetSizeSpinner;  /* Anzahl der Transformkoeffizienten pro Paket */
	private JSpinner epsilonSpinnerH;
	private JSpinner epsilonSpinnerV;
	private JSpinner rhoSpinnerH;
	private JSpinner rhoSpinnerV;
	private JSpinner qualitySpinner;

	private JComboBox RxxComboH;
	private JComboBox RxxComboV;
	
	private final String[] RxxChoices = {"Rxx measured", "generic AR(1)"}; 
	/**
	 * These indices must match the order of RxxChoices.
	 */
	private static int Rxx_normal = 0;
	private static int Rxx_AR1 = 1;
	
	private JComboBox quantizationMatrixCombo;

	private CorrelatingTransform cctH;
	private CorrelatingTransform cctV;

	private JPopupMenu editMenu;
	private JMenuItem editSave;
	private JMenuItem editSaveAs;
	private JMenuItem editCopyClipboard;
	private JMenuItem editClear;
	private Toolkit toolkit = Toolkit.getDefaultToolkit();
	private File resultFile;

	/**
	 * One DCT instance and one identity instance serve both directions; only the CCT has a
	 * separate object per direction.
	 */
	private DCT dct = new DCT(MB_size);
	private IdentityTransform ident = new IdentityTransform(MB_size);
	/**
	 * The combo boxes report an index, so this order must match TransformDCT, TransformCCT and
	 * TransformIdent.
	 */
	private final String[] transformations = { "DCT", "CCT", "Identity" };
	private static final int TransformDCT = 0;
	private static final int TransformCCT = 1;
	private static final int TransformIdent = 2;
	private JComboBox transformComboH;
	private JComboBox transformComboV;

	/**
	 * Holds one row per coefficient stream (scan position) and one entry per packet, where 1 means
	 * received. The rows persist between runs so reuse can replay the same losses.
	 */
	private int[][] errorpatterns = new int[MBq][];
	/**
	 * Holds the received flags of the 8 coefficients in the row or column being estimated,
	 * collected in the inverse-transform loop.
	 */
	private int[] errorpattern = new int[MB_size];     /* (Teil des) Fehlermuster des aktuellen Koeffizienten */
	/**
	 * This is passed to the estimators when the channel is off, so every coefficient counts as
	 * received.
	 */
	private final int[] onepattern = { 1, 1, 1, 1, 1, 1, 1, 1 };

	/**
	 * run() sets its PER and burst length, then asks getState() once per packet.
	 */
	private GilbertElliotChannel channel = new GilbertElliotChannel();
	
	/**
	 * Base step sizes for the "JPEG" choice in raster order, indexed by raster position and scaled
	 * by quality in run().
	 */
	private final double[] quantization_jpeg = { 16.0, 11.0, 10.0, 16.0,
			24.0, 40.0, 51.0, 61.0, 12.0, 12.0, 14.0, 19.0, 26.0, 58.0, 60.0,
			55.0, 14.0, 13.0, 16.0, 24.0, 40.0, 57.0, 69.0, 56.0, 14.0, 17.0,
			22.0, 29.0, 51.0, 87.0, 80.0, 62.0, 18.0, 22.0, 37.0, 56.0, 68.0,
			109.0, 103.0, 77.0, 24.0, 35.0, 55.0, 64.0, 81.0, 104.0, 113.0,
			92.0, 49.0, 64.0, 78.0, 87.0, 103.0, 121.0, 120.0, 101.0, 72.0,
			92.0, 95.0, 98.0, 112.0, 100.0, 103.0, 99.0 };

	/**
	 * Recomputed on every run in raster order; quantization and dequantization must use the same
	 * values.
	 */
	private double[] quantization_factors = new double[MBq];

	/**
	 * The order must match cases 0, 1 and 2 of the quantization switch in run().
	 */
	private final String[] quant_matrices = { "JPEG", "r+c", "sqrt(r^2+c^2)" };

	/**
	 * Final fields assigned in the constructor and read through the scan order in run().
	 */
	private final int[] zigzagscantable;
	private final int[] zigzagscantable_inv;

	/**
	 * The steps are forward transform with correlation sums, quantization, optional Ryy and DPCM,
	 * Huffman coding into packets, channel loss, decoding, dequantization, estimator setup,
	 * inverse transform and SNR. A BadLocationException while appending text ends the run early.
	 */
	public void run() {
		try {
			// Open is disabled so the source image cannot be replaced while the worker reads it;
			// it is enabled again at the end.
			fileOpen.setEnabled(false);
			
			boolean faultyChannel = enableFaultyChannelCheck.isSelected();
    	    boolean reuseErrorpatterns = reuseErrorPatternCheck.isSelected();
			boolean useGloballyOptimalEstimatorH = useEstimatorHCheck.isSelected();
			boolean useGloballyOptimalEstimatorV = useEstimatorVCheck.isSelected();
			boolean useGloballyOptimalEstimator = useGloballyOptimalEstimatorH || useGloballyOptimalEstimatorV;
			boolean useDC_Value_DPCM = useDCValuePrediction.isSelected();
			boolean useAR1Rxx_H = RxxComboH.getSelectedIndex() == Rxx_AR1;
			boolean useAR1Rxx_V = RxxComboV.getSelectedIndex() == Rxx_AR1;
			boolean do_ryy_h =  useRyyqH.isSelected(); 
			boolean do_ryy_v =  useRyyqV.isSelected();
			
			int Lburst = (Integer) LburstSpinner.getValue();
			// For example, a spinner value of -3.0 gives PER = 10^-3 = 0.001.
			double PER = Math.pow(10.0, (Double)PERspinner.getValue());
			double quality = (Double) qualitySpinner.getValue();
			double epsilonH = (Double) epsilonSpinnerH.getValue();
			int transformH = transformComboH.getSelectedIndex();
			double epsilonV = (Double) epsilonSpinnerV.getValue();
			int transformV = transformComboV.getSelectedIndex();
			int packetsize = (Integer) packetSizeSpinner.getValue();
			long needed_bits = 0;

			// Epsilon is set on both CCT objects even when CCT is not selected; only the chosen
			// transform uses it.
			cctH.setEpsilon((Double) epsilonSpinnerH.getValue());
			cctV.setEpsilon((Double) epsilonSpinnerV.getValue());

			// Clearing the sums lets this run's blocks alone make up the measured Rxx that the
			// estimators use.
			if (useGloballyOptimalEstimator) {
				for (int r = 0; r < MB_size; r++)
					for (int c = 0; c < MB_size; c++) {
						Rxxh.set(r, c, 0.0);
						Rxxv.set(r, c, 0.0);
					}
			}

			Document doc = resultsDisplay.getDocument();
			Date start = new Date();
			doc.insertString(doc.getLength(), "\nNew simulation run started at "
					+ start.toString(), null);
			String simParameters = "\n Transformation horizontally: "
					+ transformComboH.getSelectedItem();
			if (transformH == TransformCCT) {
				simParameters += " with epsilon=";
				simParameters += epsilonH;
			}
			simParameters += "\n Transformation vertically: "
					+ transformComboV.getSelectedItem();
			if (transformV == TransformCCT) {
				simParameters += " with epsilon=";
				simParameters += epsilonV;
			}

			simParameters += "\n using ";
			simParameters += (useGloballyOptimalEstimatorH ? "globally optimal estimator horizontally and "
					: "normal inverse transform horizontally and ");
			simParameters += (useGloballyOptimalEstimatorV ? "globally optimal estimator vertically."
					: "normal inverse transform vertically.");
						
			if (useGloballyOptimalEstimator) {
				simParameters += "use " + RxxComboH.getSelectedItem() + " horizontally";
				if (RxxComboH.getSelectedIndex() == Rxx_AR1)
					simParameters += " (" + rhoSpinnerH.getValue() + ") ";				
				simParameters += " and use"+ RxxComboV.getSelectedItem() + " vertically";
				if (RxxComboV.getSelectedIndex() == Rxx_AR1)
					simParameters += " (" + rhoSpinnerV.getValue() + ") ";				
				if (do_ryy_h)
				    simParameters += "\n Use Ryy_q for horizontal subtransformation.";
				if (do_ryy_v)
			        simParameters += "\n Use Ryy_q for vertical subtransformation.";
			}
			
			simParameters += "\n macroblock size: ";
			simParameters += Integer.toString(MB_size);
			simParameters += "\n quality factor: ";
			simParameters += Double.toString(quality);
			simParameters += "\n quantization matrix: ";
			simParameters += quantizationMatrixCombo.getSelectedItem();
			simParameters += "\n DC value DPCM: ";
			simParameters += (useDC_Value_DPCM ? "on" : "off");
			doc.insertString(doc.getLength(), simParameters, null);

			String channelParameters;
			if (faultyChannel) {
				channelParameters = "\n Channel: PER=";
				channelParameters += Double.toString(PER);
				channelParameters += " Lburst=";
				channelParameters += Lburst;
			} else
				channelParameters = "\n Channel: undistorted.";
			channelParameters += "\n Packet size: ";
			channelParameters += packetsize;
			doc.insertString(doc.getLength(), channelParameters, null);

			OrthoNormalLinearTransform T_H = null;
			Matrix Tinv_H = null;
			OrthoNormalLinearTransform T_V = null;
			Matrix Tinv_V = null;

			// DCT and identity are orthonormal, so their inverse is the transpose of the forward
			// matrix; the CCT supplies its own inverse matrix through getTinv().
			switch (transformH) {
			case TransformDCT:
				T_H = dct;
				Tinv_H = new Matrix(T_H.getTransformMatrix()).transpose();
				break;
			case TransformCCT:
				T_H = cctH;
				Tinv_H = new Matrix(cctH.getTinv());
				break;
			case TransformIdent:
				T_H = ident;
				Tinv_H = new Matrix(T_H.getTransformMatrix()).transpose();
				break;
			}

			switch (transformV) {
			case TransformDCT:
				T_V = dct;
				Tinv_V = new Matrix(T_V.getTransformMatrix()).transpose();
				break;
			case TransformCCT:
				T_V = cctV;
				Tinv_V = new Matrix(cctV.getTinv());
				break;
			case TransformIdent:
				T_V = ident;
				Tinv_V = new Matrix(T_V.getTransformMatrix()).transpose();
				break;
			}

			// For example, a 512x256 image holds 131072 / 64 = 2048 blocks.
			int macroblocks = (width*height)/MBq;
			
			// The packet count rounds up so a partial last packet is counted: 2050 blocks with
			// packet size 8 give 257 packets.
			int num_packets = (int)Math.ceil((double)macroblocks / packetsize);
			int current_mb = 0;
			double[][] macroblocks_src = new double[macroblocks][MBq];
			double[][] macroblocks_dst = new double[macroblocks][MBq];
			short[][] quantiz_src = new short[macroblocks][MBq];
			Huffman[] entropycoders = new Huffman[MBq];
			// This buffer is reused for every packet; in a short last packet, the entries past the
			// last block keep values from the previous packet.
			short[] data = new short[packetsize];
			// Holds the minimum of each stream, which is subtracted before Huffman coding and
			// added back after decoding.
			short[] minvals = new short[MBq];
			
			// Patterns depend on num_packets, so they are reallocated whenever the packet count
			// changes. Reuse is offered once a set of matching size exists.
			// New patterns are drawn from the channel even when reuse is ticked.
			if (errorpatterns[0] == null || errorpatterns[0].length != num_packets) {
				/* Neuzuteilung */
				// Until the channel draws them, the patterns count every packet as received.
				for (int k = 0; k < MBq; k++) {
					errorpatterns[k] = new int[num_packets];
					Arrays.fill(errorpatterns[k], 1);
				}
				// Freshly allocated patterns hold no channel draw, so reuse is switched off for
				// this run even when it is ticked.
				reuseErrorpatterns = false;
				reuseErrorPatternCheck.setEnabled(true);
			}  else if (faultyChannel)
				reuseErrorPatternCheck.setEnabled(true);	

			Raster src = originalImage.getData();
			WritableRaster dst = destinationImage.getRaster();

			// The bar advances once per block in each of the two transform passes and once per
			// coefficient stream in coding and in decoding.
			progressMonitor = new ProgressMonitor(this, progname + " simulation progress", "", 0, 2 * (macroblocks-1 + MBq));
			int progress = 0;
			// var_x sums squared pixel values, the signal energy, and var_d sums squared
			// reconstruction errors; both are divided by the pixel count at the end.
			double var_x = 0.0;
			double var_d = 0.0;

			progressMonitor.setNote("Transformation");
			// Blocks are visited left to right and top to bottom, and current_mb counts in the
			// same order. The inverse loop repeats this order so block indices and packet indices
			// line up. Cancelling stops both loops early.
			for (int y = 0; y < height && !progressMonitor.isCanceled(); y += MB_size)
				for (int x = 0; x < width && !progressMonitor.isCanceled(); x += MB_size) {
					
					double[] macroblock_src = macroblocks_src[current_mb];
					double[] macroblock_dst = macroblocks_dst[current_mb++];

					// Band 0 is read row-major, so value k of the block sits at row k/8 and column
					// k%8.
					src.getSamples(x, y, MB_size, MB_size, 0, macroblock_src);

					for (int k = 0; k < MBq; k++) {
						double tmp = macroblock_src[k];
						tmp = tmp * tmp;
						var_x += tmp;
					} // for k

					int ix = 0;

					// This is a separable 2-D transform done in place in macroblock_dst. Each of
					// the 8 raster rows goes through T_H, and the columns of that result then go
					// through T_V in the column pass below.
					for (int row = 0; row < MB_size; row++) {
						for (int c = 0; c < MB_size; c++)
							transform_input[c] = macroblock_src[ix++];
						T_H.transform(transform_input, transform_output);
						// Rewinding by 8 returns to the start of the row, so the transformed row
						// overwrites the positions it was read from.
						ix -= MB_size;
						for (int c = 0; c < MB_size; c++) {
							macroblock_dst[ix++] = transform_output[c];
							// Only the lower triangle (d <= c) is summed and then mirrored, so
							// Rxxh and Rxxv stay symmetric. Rxxh gathers products of pixel rows,
							// the input of T_H. Rxxv gathers products of the columns below, the
							// input of T_V.
							for (int d = 0; d <= c; d++) {
								double tmp = transform_input[c]
										* transform_input[d];
								tmp += Rxxh.get(c, d);
								Rxxh.set(c, d, tmp);
								Rxxh.set(d, c, tmp);
							} // for d
						} // for c
					} // for row

					// This column pass reads every 8th value starting at the column index, so it
					// works on the output of the row pass.
					for (int column = 0; column < MB_size; column++) {
						ix = column;
						for (int r = 0; r < MB_size; r++) {
							transform_input[r] = macroblock_dst[ix];
							ix += MB_size;
						}
						T_V.transform(transform_input, transform_output);
						ix = column;
						for (int r = 0; r < MB_size; r++) {
							macroblock_dst[ix] = transform_output[r];
							ix += MB_size;
							for (int d = 0; d <= r; d++) {
								double tmp = transform_input[r]
										* transform_input[d];
								tmp += Rxxv.get(r, d);
								Rxxv.set(r, d, tmp);
								Rxxv.set(d, r, tmp);
							} // for d
						} // for r
					} // for column

					progressMonitor.setProgress(progress++);
				} // for x,y	

			/* Quantisierungstabelle vorbereiten */			
			final double ScaleFactor = (quality < 50.0) ? 5000.0 / quality : 200.0 - quality * 2.0;
			switch (quantizationMatrixCombo.getSelectedIndex()) {
			case 0: { /* JPEG */
				// With ScaleFactor 50, a base value of 16 gives (16*50 + 50) / 100 = 8.5.
				for (int k = 0; k < MBq; k++)
					quantization_factors[k] = (quantization_jpeg[k]
							* ScaleFactor + 50.0) / 100.0;
				break;
			}
			case 1: { /* r+c */
				int idx = 0;
				// The step grows with r+c. With ScaleFactor 50, position (0,0) gives (0 + 50) / 10
				// = 5 and (1,2) gives (150 + 50) / 10 = 20.
				for (int r = 0; r < MB_size; r++)
					for (int c = 0; c < MB_size; c++)
						quantization_factors[idx++] = ((r + c)
								* ScaleFactor + 50.0) / 10.0;
				break;
			}
			case 2: { /* sqrt(r^2 + c^2) */
				int idx = 0;
				// The step grows with distance from the DC corner. With ScaleFactor 50, (0,0)
				// gives 25 and (3,4) gives (5*50 + 50) / 2 = 150.
				for (int r = 0; r < MB_size; r++)
					for (int c = 0; c < MB_size; c++)
						quantization_factors[idx++] = ( Math.sqrt(r*r + c*c) * ScaleFactor + 50.0) / 2.0;
				break;
			}
			} // switch quantizationMatrixCombo.getSelectedIndex() 

			// 2. Schritt: Quantisierung in Zickzack-Reihenfolge
			for (int mb = 0; mb < macroblocks; mb++) {
				double[] y_vec = macroblocks_dst[mb];
				short[] q_vec = quantiz_src[mb];
				for (int k = 0; k < MBq; k++) {
					int idx = zigzagscantable[k];
					// 128 is subtracted from every coefficient before dividing, and added back
					// where it is dequantized. For example, y = 200 with factor 8.5 gives
					// 72 / 8.5 = 8.47, which rounds to 8; dequantizing gives 8 * 8.5 + 128 = 196.
					double value = (y_vec[idx] - 128.0)
							/ quantization_factors[idx];
					long temp = Math.round(value);
					q_vec[k] = (short) temp;
				}
			} // for mb

			// The dequantized coefficients are used here to measure the correlation, the same
			// values the decoder will see after dequantization.
			if (do_ryy_h || do_ryy_v) {
				double[] tmp = new double[MBq];
				double r_n;
				double[] ryy_v = null;
				double[] ryy_h = null;
				
				if (do_ryy_v) {
					ryy_v = new double[MB_size];
					for (int k = 0; k < MB_size; k++)
						ryy_v[k] = 0.0;
				}

				if (do_ryy_h) {
					ryy_h = new double[MB_size];
					for (int k = 0; k < MB_size; k++)
						ryy_h[k] = 0.0;
				}

				for (int mb = 0; mb < macroblocks; mb++) {
					short[] q_vec = quantiz_src[mb];
					for (int k = 0; k < MBq; k++) {
						int idx = zigzagscantable[k];
						// This dequantizes into raster order, as after decoding, so the correlation
						// is measured on reconstructed coefficients.
						tmp[idx] = q_vec[k]
								* quantization_factors[idx] + 128.0;
					} // for k

					// For each of the 8 positions in the block's first row, the value is
					// multiplied with the values below it, and the product at l rows down goes to
					// ryy_v[l/8]. ryy_v[lag] therefore sums vertical products at each lag from 0
					// to 7.
					if (do_ryy_v) {
						for (int k = 0; k < MB_size; k++) {
							r_n = tmp[k];
							int idx = 0;
							for (int l = 0; l < MBq; l += MB_size)
								ryy_v[idx++] += r_n * tmp[k + l];
						} // for k
					}
				} // for mb

				// The lag sums are divided by the lag-0 sum and laid out so that Ryyv[r][c] =
				// ryy_v[|r-c|], giving a symmetric Toeplitz matrix with 1 on the diagonal.
				if (do_ryy_v) {
					Ryyv = new Matrix(MB_size, MB_size);
					double ryy0 = 1.0 / ryy_v[0];
					for (int k = 0; k < MB_size; k++)
						ryy_v[k] *= ryy0;
					for (int r = 0; r < MB_size; r++)
						for (int c = 0; c <= r; c++) {
							double val = ryy_v[r - c];
							Ryyv.set(r, c, val);
							Ryyv.set(c, r, val);
						} // for c
				}
			}

			// Each block's DC value becomes its difference from the previous block's original DC
			// in block order, while block 0 keeps its own value. For example, 10, 12, 9 becomes
			// 10, 2, -3.
			if (useDC_Value_DPCM) { // Transformkoeffizient 0 DPCM-kodieren
				short last_dc = quantiz_src[0][0];
				for (int mb = 1; mb < macroblocks; mb++) {
					short current_dc = quantiz_src[mb][0];
					quantiz_src[mb][0] = (short) (current_dc - last_dc);
					last_dc = current_dc;
				}
			} // DPCM-kodieren nötig
			
			// 3. Entropiecodierung pro Koeffizient durchführen und in
			// Pakete gruppieren
			
			progressMonitor.setNote("Entropy coding.");
			// setSize fills the vector with nulls, so the loop below places an empty list at every
			// index before adding packets.
			Vector<List<Packet_t>> packets = new Vector<List<Packet_t>>(MBq);
			packets.setSize(MBq);
			
		    for (int c = 0; c < MBq; c++) {
				packets.set(c, new ArrayList<Packet_t>(num_packets));
				
		        // Maximum und Minimum jedes Spektralwertes bestimmen
				// (für die Huffmanbaumbestimmung)
				short minv = Short.MAX_VALUE;
				short maxv = 0;
				for (int k = 0; k < macroblocks; k++) {
					short tmp = quantiz_src[k][c];
					if (tmp > maxv)
						maxv = tmp;
					if (tmp < minv)
						minv = tmp;
				}
				// The shift makes minv bin 0. For values from -3 to 5 there are 9 bins, and -3
				// lands in bin 0.
				int[] hist = new int[maxv - minv + 1];
				for (int k = 0; k < hist.length; k++)
					hist[k] = 0;
				minvals[c] = minv;
				for (int k = 0; k < macroblocks; k++) {
					short tmp = (short) (quantiz_src[k][c] - minv);
					quantiz_src[k][c] = tmp;
					hist[tmp]++;
				} 
				// Each stream gets a code built from its own histogram. Decoding uses the same
				// object, and needed_bits counts payload bytes only, not the code table.
				entropycoders[c] = new Huffman(hist);
				
				// Spektralkoeffizienten zu Paketen gruppieren
				for (int k = 0; k < macroblocks; k+=packetsize) {
					for (int l = 0 ; l < packetsize; l++) {
						int idx = k+l;
						if (idx >= macroblocks) 
							break;
						data[l] = quantiz_src[idx][c];
						quantiz_src[idx][c] = 0;
					}
					
					Packet_t packet = new Packet_t();
					// The whole buffer of packetsize values is coded, including stale entries in a
					// short last packet; getCodedBits() tells the decoder how many bits are valid.
					packet.payload = entropycoders[c].code(data);
					packet.coded_bits = entropycoders[c].getCodedBits();
					// The payload size counts bytes, so the shift multiplies by 8: 13 bytes count
					// as 104 bits.
					needed_bits += (packet.payload.size() << 3);
					packets.get(c).add(packet);
				}
				
				progressMonitor.setProgress(progress++);
			} // for c
		    
		    // One state is drawn per packet, stream after stream, so the channel state carries
		    // over from the end of one stream to the start of the next. Without a faulty channel,
		    // or with reuse, the stored patterns are left as they are.
		    if (faultyChannel && !reuseErrorpatterns) {
		    	channel.setParameters(PER, Lburst);
		    	for (int c = 0; c < MBq; c++) {
		    		int[] current_pattern = errorpatterns[c];
		    		for (int p = 0; p < num_packets; p++) {	    			
		    			current_pattern[p] = channel.getState();
		    		} // for p
		    	} // for c
		    }

		    progressMonitor.setNote("Inverse entropy coding.");
		    // pidx walks the pattern in step with the packet list, and idx walks the blocks the
		    // packets cover.
		    for (int c = 0; c < MBq; c++) {
		    	try {
		    		short minval = minvals[c];
		    		int idx = 0;
		    		int pidx = 0;
		    		int[] current_pattern = errorpatterns[c];			
		    		for (Packet_t packet : packets.get(c)) {
		    			Vector<Short> decoded;			    					    			
		    			// A pattern value of 1 means the packet arrived. Any other value drops the
		    			// packet and fills its coefficients with the stream minimum as a blind
		    			// estimate. The decoded path adds minval back to undo the shift made for
		    			// the histogram.
		    			if (faultyChannel && current_pattern[pidx++] != 1) {		    				
		    				/* Paket fehlgeschlagen, Blindschätzung einsetzen (das Minimum) */
		    				for (int k = 0 ; k < packetsize && idx < macroblocks; k++)
		    					quantiz_src[idx++][c] = minval;
		    			} else {
		    				// Only the first coded_bits bits of the payload are decoded, and the
		    				// first packetsize symbols fill the blocks.
		    				decoded = entropycoders[c].decode(packet.payload, packet.coded_bits);
		    				for (int k = 0 ; k < packetsize && idx < macroblocks; k++)
		    					quantiz_src[idx++][c] = (short) (decoded.get(k) + minval);
		    			} // else 
		    		} // for packet
		    	} catch (RuntimeException ex) {
		    		System.err.println(String.format("Decoding error for coefficient %d: ", c) + ex.getMessage());
		    	}		 		      
		    	progressMonitor.setProgress(progress++);
		    } // for c
		    
		    // DC-Werte DPCM-decodieren
		    if (useDC_Value_DPCM) {
		    	// This restores the running sum in macroblock order, which is the exact inverse of
		    	// the DPCM coding. A lost packet's DC difference therefore shifts every later DC value.
		    	short last_dc = quantiz_src[0][0];
		    	for (int mb = 1; mb < macroblocks; mb++) {
		    		// The compound assignment stores the restored DC and carries it on, so the
		    		// differences 10, 2, -3 turn back into 10, 12, 9.
		    		last_dc = quantiz_src[mb][0] += last_dc;
		    	}
		    } // DPCM decodieren nötig

			// 4. Schritt: Dequantisierung
			for (int mb = 0; mb < macroblocks; mb++) {
				double[] y_vec = macroblocks_dst[mb];
				short[] q_vec = quantiz_src[mb];
				for (int k = 0; k < MBq; k++) {
					int idx = zigzagscantable[k];
					y_vec[idx] = q_vec[k]
							* quantization_factors[idx] + 128.0;
				}
			} // for mb
		    
			double norm;

			// gemessene Korrelationsmatrizen normieren
			if (useGloballyOptimalEstimator) {
				// Dividing by the (0,0) entry scales each matrix so its first diagonal entry is 1.
				Rxxh.timesEquals(1.0 / Rxxh.get(0, 0));
				Rxxv.timesEquals(1.0 / Rxxv.get(0, 0));
				
				// Ryyv is printed to standard output in German number format, using column width
				// 4.
				NumberFormat nf = NumberFormat.getInstance(Locale.GERMAN);

				if (do_ryy_v)			
					Ryyv.print(nf, 4);			
			} // estimatorHorizontal || estimatorVertical

			// An AR(1) choice replaces the measured matrix with rho^|r-c|; with rho 0.9, entry
			// (2,0) becomes 0.81.
			if (useAR1Rxx_H) {
				double rho = (Double) rhoSpinnerH.getValue();
				for (int r = 0; r < MB_size; r++)
					for (int c = 0; c <= r; c++) {
						double val = Math.pow(rho, r - c);
						Rxxh.set(r, c, val);
						Rxxh.set(c, r, val);
					} // for c
			} 
			if (useAR1Rxx_V) {
				double rho = (Double) rhoSpinnerV.getValue();
				for (int r = 0; r < MB_size; r++)
					for (int c = 0; c <= r; c++) {
						double val = Math.pow(rho, r - c);
						Rxxv.set(r, c, val);
						Rxxv.set(c, r, val);
					} // for c
			}
			
			// Each estimator is built from Rxx, the forward matrix and the inverse matrix, plus
			// Ryy when the Ryyq box for that direction is ticked; it stays null when that
			// direction uses the plain inverse transform.
			GlobalOptEstimator estimator_h = useGloballyOptimalEstimatorH ? (do_ryy_h ? new GlobalOptEstimator(
					Rxxh, Ryyh, new Matrix(T_H.getTransformMatrix()),
					Tinv_H)
					: new GlobalOptEstimator(Rxxh, new Matrix(T_H
							.getTransformMatrix()), Tinv_H)) : null;
							
			GlobalOptEstimator estimator_v = useGloballyOptimalEstimatorV ? (do_ryy_v ? new GlobalOptEstimator(
					Rxxv, Ryyv, new Matrix(T_V.getTransformMatrix()),
					Tinv_V)
					: new GlobalOptEstimator(Rxxv, new Matrix(T_V
							.getTransformMatrix()), Tinv_V)) : null;							

			// The inverse runs columns first, then rows, the reverse of the forward order.
			progressMonitor.setNote("inverse Transformation");
	        current_mb = 0;
			for (int y = 0; y < height && !progressMonitor.isCanceled(); y += MB_size)
				for (int x = 0; x < width && !progressMonitor.isCanceled(); x += MB_size) {
					// Every stream packed the same runs of blocks, so one packet index serves all
					// 64 coefficients of a block. For example, block 19 with packet size 8 lies in
					// packet 2.
					int packet_index = current_mb / packetsize;
					double[] macroblock_src = macroblocks_src[current_mb];
					double[] macroblock_dst = macroblocks_dst[current_mb++];
				
					for (int column = 0; column < MB_size; column++) {
						int ix = column;
						for (int r = 0; r < MB_size; r++) {
							transform_input[r] = macroblock_dst[ix];
							ix += MB_size;
						}
						if (useGloballyOptimalEstimatorV) {	
							int l = 0;
							// k runs over the raster indices of this column, and the inverse scan
							// table turns each one into its stream, whose pattern entry says
							// whether that coefficient arrived.
							for (int k = column; k < MBq; k += MB_size) 
								errorpattern[l++] = errorpatterns[zigzagscantable_inv[k]][packet_index];							
							estimator_v.estimate(transform_input, transform_output, faultyChannel ? errorpattern : onepattern);
						} else
							T_V.inv_transform(transform_input, transform_output);
						ix = column;
						for (int r = 0; r < MB_size; r++) {
							macroblock_dst[ix] = transform_output[r];
							ix += MB_size;
						}
					} // for column

					int ix = 0;
					for (int row = 0; row < MB_size; row++) {
						for (int c = 0; c < MB_size; c++) {
								// Each raster position of the row is matched to the received flag
								// of its stream for this block's packet.
								errorpattern[c] = errorpatterns[zigzagscantable_inv[ix]][packet_index];
							transform_input[c] = macroblock_dst[ix++];
						}
						if (useGloballyOptimalEstimatorH) 						
							estimator_h.estimate(transform_input, transform_output, faultyChannel ? errorpattern : onepattern);													
						else
							T_H.inv_transform(transform_input, transform_output);
	
						// Rewinding puts the clamped outputs back over the row that was just read.
						ix -= MB_size;
						for (int c = 0; c < MB_size; c++) {
							/* Begrenzung auf 0..255 */
							double val = transform_output[c];
							// Values are clamped to the 0..255 range of an 8-bit sample before
							// storing and before measuring the error.
							if (val < 0.0) val = 0.0;
							if (val > 255.0) val = 255.0;
							macroblock_dst[ix++] = val;
						}
					} // for row

					// The error is measured against the original pixels kept from the forward
					// pass.
					for (int k = 0; k < MBq; k++) {
						double tmp = macroblock_src[k] - macroblock_dst[k];
						tmp = tmp * tmp;
						var_d += tmp;
					} // for k

					dst.setSamples(x, y, MB_size, MB_size, 0, macroblock_dst);
					progressMonitor.setProgress(progress++);
				} // for x,y, if !progressMonitor.isCanceled()

			// 5. Schritt: Berechnung pSNR und SNR
			norm = 1.0 / (width * height);
			var_d *= norm;
			var_x *= norm;
			double SNR = 10.0 * Math.log10(var_x / var_d);
			double pSNR = 10.0 * Math.log10(255.0 * 255.0 / var_d);
			doc.insertString(doc.getLength(), "\n Results:\n SNR_dB="
					+ String.format("%.2f dB", SNR), null);
			doc.insertString(doc.getLength(), "\n pSNR_dB="
					+ String.format("%.2f dB", pSNR), null);
			doc.insertString(doc.getLength(), "\n Bit rate: "
					+ String.format("%.2f Bit/Pixel\n", needed_bits * norm),
					null);

			rightIcon.setImage(destinationImage);
			rightImage.repaint();
			// The controls disabled for this run are enabled again only here, after the results
			// are written.
			startProcessing.setEnabled(true);
			fileOpen.setEnabled(true);
			fileSave.setEnabled(true);
			fileSaveAs.setEnabled(true);
			// This makes quit() offer to save the new reconstruction.
			isModified = true;

			Date end = new Date();
			doc.insertString(doc.getLength(),
					"\nSimulation run endet at " + end.toString(), null);
		} catch (BadLocationException e) {
			// ignoriere diese Exception
		}
	} // run()

	/**
	 * Holds the coded bytes of one packet and the number of valid bits in them, which the decoder
	 * needs because the last byte may be partly used.
	 */
	private class Packet_t {
		public Vector<Byte> payload;
		public int coded_bits = 0;
	}

	/**
	 * Any change to a channel spinner disables reuse until the next run has allocated or drawn
	 * patterns for the new settings.
	 */
	public void stateChanged(ChangeEvent e) {
		reuseErrorPatternCheck.setEnabled(false);
	}
} // class DemonstratorCCTJPEGOptEst
