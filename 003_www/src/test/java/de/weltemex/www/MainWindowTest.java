/*
 * Drives the main window through its menus, buttons and dialogs on generated PNG images in a
 * temporary folder and checks what the image labels and the results text show. A dialog's reply is
 * prepared with answer before the click that opens it, and the returned future is awaited so the
 * test goes on only after the dialog was handled. Transform, faulty channel and PER exponent are
 * set on the event thread by settings before Start is clicked, and the results text is then
 * searched for the pSNR, SNR and entropy figures.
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
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainWindowTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Gray values stay between 68 and 188, since the sine-cosine product lies between -1 and 1.
	 */
	private static final IntBinaryOperator CLOUDS = (x, y) -> gray((int) (128 + 60 * Math.sin(x / 5.0) * Math.cos(y / 4.0)));

	private MainWindow load(int w, int h, IntBinaryOperator rgb) throws Exception {
		return open(new MainWindow("DemonstratorOptEst"), png(tmp.getRoot(), "in.png", w, h, rgb));
	}

	private static MainWindow open(MainWindow m, File image) throws Exception {
		CompletableFuture<String> chosen = answer(file(image));
		click(m.getJMenuBar(), "Open");
		chosen.get();
		return m;
	}

	private static String start(MainWindow m) {
		// Yields the text Gui.run collects from the results area while Start is clicked; several
		// tests read figures from it.
		return Gui.run(find(m.getContentPane(), JTextArea.class, null), () -> click(m.getContentPane(), "Start"));
	}

	private static BufferedImage image(MainWindow m, String tip) {
		// Finds the image label by its tooltip text and unwraps its icon.
		return (BufferedImage) ((ImageIcon) find(m.getContentPane(), JLabel.class, tip).getIcon()).getImage();
	}

	/** Transform (DCT, CCT, Identity, KLT), faulty channel, and its PER exponent. */
	private static void settings(MainWindow m, int transform, boolean faulty, double per) {
		List<JCheckBox> checks = all(m.getContentPane(), JCheckBox.class);
		edt(() -> {
			find(m.getContentPane(), JComboBox.class, null).setSelectedIndex(transform);
			// Clicks only when the box differs from the wanted state, because a click toggles it.
			if (checks.get(1).isSelected() != faulty)
				checks.get(1).doClick(0);
			all(m.getContentPane(), JSpinner.class).get(1).setValue(per);
		});
	}

	@Test
	public void fileMenuOpensGraySavesAndSwitchesViews() throws Exception {
		MainWindow m = load(45, 30, (x, y) -> 90 << 16 | (2 * y) << 8 | 3 * x);
		// Cancel loads nothing, not even the file the chooser shows
		CompletableFuture<String> chosen = answer(cancel(png(tmp.getRoot(), "other.png", 16, 16, CLOUDS)));
		click(m.getJMenuBar(), "Open");
		chosen.get();
		// Colour images load as the mean of their channels: at x 39, y 20 the red, green and blue
		// values 90, 40 and 117 give 247 / 3 = 82.
		assertEquals(gray((90 + 2 * 20 + 3 * 39) / 3), image(m, "original Image").getRGB(39, 20) & 0xFFFFFF);
		// 45 by 30 is cut down to 40 by 24, the largest multiples of 8 not above either size.
		assertEquals(40, image(m, "transferred image").getWidth());
		assertEquals(24, image(m, "transferred image").getHeight());

		start(m);
		BufferedImage transmitted = image(m, "transferred image");
		File out = new File(tmp.getRoot(), "out.png");
		chosen = answer(file(out));
		click(m.getJMenuBar(), "Save as");
		chosen.get();
		assertEquals(transmitted.getRGB(30, 10), ImageIO.read(out).getRGB(30, 10));

		click(m.getJMenuBar(), "View difference image.");
		BufferedImage difference = image(m, "transferred image");
		// The difference view puts a new image in the label, while switching back restores the
		// very same transmitted image object.
		assertTrue(difference != transmitted);
		click(m.getJMenuBar(), "Save");
		assertEquals(difference.getRGB(30, 10), ImageIO.read(out).getRGB(30, 10));
		Gui.checkSaveAsRefuses(m.getJMenuBar(), "Save as", tmp.getRoot());
		chosen = answer(file(out));
		click(m.getJMenuBar(), "Save as");
		chosen.get();
		click(m.getJMenuBar(), "View transmitted image.");
		assertTrue(transmitted == image(m, "transferred image"));

		CompletableFuture<String> about = answer(pane(JOptionPane.OK_OPTION));
		click(m.getJMenuBar(), "About...");
		assertEquals("DemonstratorOptEst\nby Max Sample", about.get());

		// Quit after a new run asks; Yes saves and keeps the window
		start(m);
		// Deleting the file lets its reappearance prove that answering Yes to the Quit question
		// saved again.
		assertTrue(out.delete());
		CompletableFuture<String> asked = answer(pane(JOptionPane.YES_OPTION));
		click(m.getJMenuBar(), "Quit");
		assertEquals("There are unsafed changes - would you like to safe them?", asked.get());
		assertTrue(out.exists());
	}

	@Test
	public void startTransmitsEachBlockAndReportsPeakSNR() throws Exception {
		MainWindow m = load(64, 48, CLOUDS);
		settings(m, 0, false, -3.0);
		String results = start(m);
		BufferedImage source = image(m, "original Image"), sent = image(m, "transferred image");
		double power = 0;
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++) {
				int v = source.getRGB(x, y) & 255;
				power += v * v / (64.0 * 48.0);
				// With the faulty channel off, each pixel may differ from the source by at most
				// one gray level.
				assertEquals(v, sent.getRGB(x, y) & 255, 1);
			}
		// power is the mean square of the source gray values; pSNR and SNR differ only in using
		// 255 squared rather than that power as numerator, so their difference is 10 log10(65025 /
		// power).
		assertEquals(10 * Math.log10(255 * 255 / power), figure(results, "pSNR_dB=") - figure(results, "SNR_dB="), 0.02);
		assertTrue(figure(results, "Entropy =") > 0);
	}

	@Test
	public void everyRunCountsItsOwnEntropy() throws Exception {
		MainWindow m = load(64, 48, CLOUDS);
		settings(m, 3, false, -3.0);
		// KLT entropy is taken first, then again after a DCT run; exact equality shows each run
		// counts entropy afresh.
		double klt = figure(start(m), "Entropy =");
		settings(m, 0, false, -3.0);
		start(m);
		settings(m, 3, false, -3.0);
		assertEquals(klt, figure(start(m), "Entropy ="), 0);
	}

	@Test
	public void aNewImageKeepsItsGrayValuesAndDrawsNewErrorPatterns() throws Exception {
		MainWindow m = load(64, 48, CLOUDS);
		settings(m, 0, true, -5.0);
		start(m);
		edt(() -> all(m.getContentPane(), JCheckBox.class).get(2).doClick(0)); // reuse last errorpatterns
		// The new image is already gray, so its values 40 + 2x + y must pass through loading
		// unchanged, from 40 up to 141 inside the 40 by 24 area.
		open(m, Gui.grayPng(tmp.getRoot(), "gray.png", 45, 30, (x, y) -> 40 + 2 * x + y));
		start(m);
		BufferedImage source = image(m, "original Image"), sent = image(m, "transferred image");
		int off = 0;
		for (int y = 0; y < 24; y++)
			for (int x = 0; x < 40; x++) {
				assertEquals(gray(40 + 2 * x + y), source.getRGB(x, y) & 0xFFFFFF);
				off += Math.abs((sent.getRGB(x, y) & 255) - (40 + 2 * x + y)) > 1 ? 1 : 0;
			}
		// a rare loss may spoil one block
		assertTrue(off + " pixels off", off <= 64);
	}

	@Test
	public void patternsReusedFromAnUndistortedRunLoseNothing() throws Exception {
		MainWindow m = load(64, 48, CLOUDS);
		// An exponent of -0.5 makes losses frequent once the channel is faulty, so a high pSNR is
		// only possible if the reused patterns carry no losses.
		settings(m, 0, false, -0.5);
		start(m);
		settings(m, 0, true, -0.5);
		edt(() -> all(m.getContentPane(), JCheckBox.class).get(2).doClick(0)); // reuse last errorpatterns
		assertTrue(figure(start(m), "pSNR_dB=") > 20);
	}

	@Test
	public void lostCoefficientsGiveGrayValuesInRange() throws Exception {
		MainWindow m = load(64, 48, CLOUDS);
		settings(m, 0, true, -0.5);
		start(m);
		for (String view : new String[] { "View transmitted image.", "View difference image." }) {
			click(m.getJMenuBar(), view);
			BufferedImage img = image(m, "transferred image");
			for (int y = 0; y < 48; y++)
				for (int x = 0; x < 64; x++) {
					int rgb = img.getRGB(x, y) & 0xFFFFFF;
					// Every pixel must equal the gray built from its blue byte, so all three
					// channels match even where coefficients were lost.
					assertEquals(view, gray(rgb & 255), rgb);
				}
		}
	}

	@Test
	public void startWithoutAnImageAsksForOne() throws Exception {
		MainWindow m = new MainWindow("DemonstratorOptEst");
		CompletableFuture<String> message = answer(pane(JOptionPane.OK_OPTION));
		click(m.getContentPane(), "Start");
		assertEquals("Please load an image first!", message.get());
	}

	@Test
	public void resultsContextMenuSavesCopiesAndClears() throws Exception {
		MainWindow m = load(16, 16, CLOUDS);
		// The window is made visible because a popup menu can only be shown over a component that
		// is on screen.
		m.setVisible(true);
		start(m);
		Gui.checkResultsMenu(find(m.getContentPane(), JTextArea.class, null), new File(tmp.getRoot(), "results.txt"));
	}
}
