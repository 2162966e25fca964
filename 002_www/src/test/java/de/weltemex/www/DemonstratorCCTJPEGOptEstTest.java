/*
 * GUI tests for the DemonstratorCCTJPEGOptEst window. An image is loaded through the Open chooser,
 * and options on the Transform and Channel tabs are set by their tool tips. Start runs the
 * simulation, and Gui.run waits until the results area reports one more finished run. The tests
 * then read the left icon (input) and the right icon (decoded result), or parse figures from the
 * results text.
 */
package de.weltemex.www;

import static de.weltemex.www.Gui.all;
import static de.weltemex.www.Gui.answer;
import static de.weltemex.www.Gui.cancel;
import static de.weltemex.www.Gui.click;
import static de.weltemex.www.Gui.edt;
import static de.weltemex.www.Gui.figure;
import static de.weltemex.www.Gui.file;
import static de.weltemex.www.Gui.find;
import static de.weltemex.www.Gui.gray;
import static de.weltemex.www.Gui.pane;
import static de.weltemex.www.Gui.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DemonstratorCCTJPEGOptEstTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final IntBinaryOperator CLOUDS = (x, y) -> gray((int) (128 + 60 * Math.sin(x / 5.0) * Math.cos(y / 4.0)));

	private DemonstratorCCTJPEGOptEst load(int w, int h, IntBinaryOperator rgb) throws Exception {
		return open(new DemonstratorCCTJPEGOptEst(), png(tmp.getRoot(), "in.png", w, h, rgb));
	}

	/**
	 * The chooser answer is started before Open is clicked, since the dialog blocks the click.
	 */
	private static DemonstratorCCTJPEGOptEst open(DemonstratorCCTJPEGOptEst d, File image) throws Exception {
		CompletableFuture<String> chosen = answer(file(image));
		click(d.getJMenuBar(), "Open");
		chosen.get();
		return d;
	}

	/**
	 * The returned text covers only the latest run.
	 */
	private static String start(DemonstratorCCTJPEGOptEst d) {
		return Gui.run(d.resultsDisplay, () -> click(d.getContentPane(), "Start"));
	}

	/** Sets a spinner or ticks a check box of the Transform or Channel tab, found by its tool tip. */
	private static void set(DemonstratorCCTJPEGOptEst d, String tip, Object value) {
		// The component is found by tool tip. A check box is clicked only when its state differs
		// from the one wanted, so a click always leaves it at value.
		Object c = find(d.getContentPane(), javax.swing.JComponent.class, tip);
		edt(() -> {
			if (c instanceof JSpinner)
				((JSpinner) c).setValue(value);
			else if (((AbstractButton) c).isSelected() != (Boolean) value)
				((AbstractButton) c).doClick(0);
		});
	}

	private static final String CHANNEL = "Enable channel errors.";

	private static int visibleWindows() {
		int n = 0;
		for (Frame f : Frame.getFrames())
			n += f instanceof DemonstratorCCTJPEGOptEst && f.isVisible() ? 1 : 0;
		return n;
	}

	@Test
	public void fileMenuOpensGrayBlocksSavesAndQuits() throws Exception {
		DemonstratorCCTJPEGOptEst d = load(45, 30, (x, y) -> 90 << 16 | (2 * y) << 8 | 3 * x);
		// Cancel loads nothing, not even the file the chooser shows
		CompletableFuture<String> chosen = answer(cancel(png(tmp.getRoot(), "other.png", 16, 16, CLOUDS)));
		click(d.getJMenuBar(), "Open");
		chosen.get();
		int shown = visibleWindows();
		click(d.getJMenuBar(), "Neu");
		assertEquals(shown + 1, visibleWindows());

		BufferedImage original = (BufferedImage) d.leftIcon.getImage();
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, original.getType());
		// The 45 × 30 file is cut to 40 × 24, multiples of 8.
		assertEquals(40, original.getWidth());
		assertEquals(24, original.getHeight());
		// The gray value is the integer mean of the channels: at (39, 20) it is (90 + 40 + 117) /
		// 3 = 82.
		assertEquals((90 + 2 * 20 + 3 * 39) / 3, original.getRaster().getSample(39, 20, 0));

		// A run has to come first so that there is a decoded image to save.
		start(d);
		File out = new File(tmp.getRoot(), "out.png");
		chosen = answer(file(out));
		click(d.getJMenuBar(), "Save as");
		chosen.get();
		Raster sent = ((BufferedImage) d.rightIcon.getImage()).getRaster(), saved = ImageIO.read(out).getRaster();
		assertEquals(sent.getSample(30, 10, 0), saved.getSample(30, 10, 0));
		// Deleting the file shows that Sichern, here named Save, writes it again to the same path
		// without asking.
		assertTrue(out.delete());
		click(d.getJMenuBar(), "Save");
		assertTrue(out.exists());
		Gui.checkSaveAsRefuses(d.getJMenuBar(), "Save as", tmp.getRoot());

		CompletableFuture<String> info = answer(pane(JOptionPane.OK_OPTION));
		click(d.getJMenuBar(), "Info");
		assertEquals("DemonstratorCCT_JPEG_OptEst von Erika Beispiel", info.get());

		// A fresh run leaves unsaved results, which is why Quit asks the question.
		start(d);
		CompletableFuture<String> asked = answer(pane(JOptionPane.NO_OPTION));
		click(d.getJMenuBar(), "Quit");
		assertEquals("Nichtgesicherte Ergebnisse speichern?", asked.get());
		assertFalse(d.isDisplayable());
	}

	@Test
	public void startCodesSendsAndDecodesTheImage() throws Exception {
		DemonstratorCCTJPEGOptEst d = load(64, 48, CLOUDS);
		// the packet size takes no 0
		JSpinner packets = find(d.getContentPane(), JSpinner.class, "Number of coefficients for each packet.");
		javax.swing.JFormattedTextField typed = ((JSpinner.DefaultEditor) packets.getEditor()).getTextField();
		// commitEdit throws ParseException when it refuses the text; the test then only requires
		// the spinner to keep its value of 8.
		edt(() -> {
			typed.setText("0");
			try {
				typed.commitEdit();
			} catch (java.text.ParseException e) {
				// refused
			}
		});
		assertEquals(8, packets.getValue());
		set(d, CHANNEL, false);
		String results = start(d);
		assertTrue(results.contains("Channel: undistorted."));
		assertTrue(figure(results, "pSNR_dB=") > 20);
		assertTrue(figure(results, "Bit rate:") > 0);
		Raster sent = ((BufferedImage) d.rightIcon.getImage()).getRaster();
		// A sent pixel must stay within 10 levels of the source.
		assertEquals(CLOUDS.applyAsInt(20, 30) & 255, sent.getSample(20, 30, 0), 10);

		// lossy channel, decoded by the estimator both ways
		set(d, CHANNEL, true);
		set(d, "Average packet error rate of the Gilbert-Elliot channels.", -1.0);
		for (String tip : new String[] { "horizontal", "vertical" })
			set(d, "Use the globally optimal estimation solution instead of the inverse transform for the " + tip + " subtransform.", true);
		results = start(d);
		assertTrue(results.contains("Channel: PER=0.1 Lburst=5"));
		assertTrue(results.contains("globally optimal estimator horizontally and globally optimal estimator vertically."));
		assertTrue(figure(results, "pSNR_dB=") > 5);
	}

	@Test
	public void aNewImageKeepsItsGrayValuesAndDrawsNewErrorPatterns() throws Exception {
		DemonstratorCCTJPEGOptEst d = load(64, 48, CLOUDS);
		set(d, CHANNEL, true);
		set(d, "Average packet error rate of the Gilbert-Elliot channels.", -5.0);
		start(d);
		set(d, "Reuse the error patterns from the last run.", true);
		// a 8-bit gray file cut to 40 x 24, so fewer packets than before
		open(d, Gui.grayPng(tmp.getRoot(), "gray.png", 45, 30, (x, y) -> 40 + 2 * x + y));
		// A gray file keeps its values unchanged: 40 + 78 + 20 = 138 at (39, 20).
		assertEquals(40 + 2 * 39 + 20, ((BufferedImage) d.leftIcon.getImage()).getRaster().getSample(39, 20, 0));
		assertTrue(figure(start(d), "pSNR_dB=") > 20);
	}

	@Test
	public void patternsReusedFromAnUndistortedRunLoseNothing() throws Exception {
		DemonstratorCCTJPEGOptEst d = load(64, 48, CLOUDS);
		set(d, "Average packet error rate of the Gilbert-Elliot channels.", -0.5);
		set(d, CHANNEL, false);
		start(d);
		set(d, CHANNEL, true);
		set(d, "Reuse the error patterns from the last run.", true);
		// A run without channel errors leaves patterns with no losses, so reusing them must still
		// decode cleanly.
		assertTrue(figure(start(d), "pSNR_dB=") > 20);
	}

	@Test
	public void theVerticalEstimatorMeasuresTheColumnsItEstimates() throws Exception {
		// through the identity horizontally, the vertical transform gets the pixel columns
		DemonstratorCCTJPEGOptEst d = load(16, 16, CLOUDS);
		// Index 2 of the first combo box is the identity transform that the comment above refers
		// to.
		edt(() -> all(d.getContentPane(), JComboBox.class).get(0).setSelectedIndex(2));
		set(d, CHANNEL, false);
		set(d, "Use the globally optimal estimation solution instead of the inverse transform for the vertical subtransform.", true);
		start(d);
		java.lang.reflect.Field field = DemonstratorCCTJPEGOptEst.class.getDeclaredField("Rxxv");
		field.setAccessible(true);
		Jama.Matrix rxxv = (Jama.Matrix) field.get(d);
		Raster pixels = ((BufferedImage) d.leftIcon.getImage()).getRaster();
		double[][] sum = new double[8][8];
		// The expected matrix sums products of pixel pairs over each 8-pixel column segment: two
		// block rows times 16 columns gives 32 vectors. Dividing by sum[0][0] scales the top-left
		// entry to 1.
		for (int y = 0; y < 16; y += 8)
			for (int x = 0; x < 16; x++)
				for (int r = 0; r < 8; r++)
					for (int c = 0; c < 8; c++)
						sum[r][c] += pixels.getSample(x, y + r, 0) * pixels.getSample(x, y + c, 0);
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++)
				assertEquals(sum[r][c] / sum[0][0], rxxv.get(r, c), 1e-9);
	}

	@Test
	public void constantCoefficientsAndAShortLastPacketAreDecoded() throws Exception {
		// 15 blocks in packets of 7; every coefficient has one value only
		DemonstratorCCTJPEGOptEst d = load(40, 24, (x, y) -> gray(100));
		// Both transform boxes are set to index 2; a flat image, quality 100 and DPCM switched off
		// give every coefficient a single value.
		for (JComboBox<?> transform : all(d.getContentPane(), JComboBox.class).subList(0, 2))
			edt(() -> transform.setSelectedIndex(2));
		set(d, "Quality factor for the quantization stage (JPEG-alike).", 100.0);
		set(d, "Switch the DPCM coding of the macroblocks DC value on or off.", false);
		set(d, "Number of coefficients for each packet.", 7);
		set(d, CHANNEL, false);
		// System.err is captured during the run and restored in finally; the stream flushes
		// automatically, so the text is there when checked.
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			start(d);
		} finally {
			System.setErr(err);
		}
		assertFalse(captured.toString(), captured.toString().contains("Decoding error"));
		// The packets split as 7 + 7 + 1 blocks, and every decoded pixel must still be 100.
		Raster sent = ((BufferedImage) d.rightIcon.getImage()).getRaster();
		for (int y = 0; y < 24; y++)
			for (int x = 0; x < 40; x++)
				assertEquals(100, sent.getSample(x, y, 0));
	}

	@Test
	public void resultsContextMenuSavesCopiesAndClears() throws Exception {
		DemonstratorCCTJPEGOptEst d = load(16, 16, CLOUDS);
		// The window has to be visible, because the check waits for the results area to show and
		// opens its popup menu.
		d.setVisible(true);
		start(d);
		Gui.checkResultsMenu(d.resultsDisplay, new File(tmp.getRoot(), "results.txt"));
	}
}
