/*
 * GUI tests for the BildFilter image window. Each test writes small PNGs into a temporary folder,
 * opens windows on them, fires menu items on the event thread through the Gui helpers and checks
 * the resulting pixels against values worked out by hand. A modal dialog is answered by a
 * background future that must be started before the click that shows it. Most filter checks read
 * the image back with getOriginalImage only after the menu item has become enabled again.
 */
package de.weltemex.www;

import static de.weltemex.www.Gui.answer;
import static de.weltemex.www.Gui.cancel;
import static de.weltemex.www.Gui.click;
import static de.weltemex.www.Gui.file;
import static de.weltemex.www.Gui.gray;
import static de.weltemex.www.Gui.pane;
import static de.weltemex.www.Gui.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import Jama.Matrix;

public class BildFilterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Smooth colours, no two channels alike. */
	private static final java.util.function.IntBinaryOperator COLORS = (x, y) -> (10 * x) << 16 | (15 * y) << 8 | (100 + x + y);

	/** Gray 50 left of x = 8, gray 150 from there on. */
	private static final java.util.function.IntBinaryOperator EDGE = (x, y) -> gray(x < 8 ? 50 : 150);

	/** Deterministic noise of -16..15 levels. */
	private static final java.util.function.IntBinaryOperator NOISE = (x, y) -> ((x * 7919 + y * 104729) * 40503 >> 8 & 31) - 16;

	/**
	 * The nanoTime suffix gives each call its own file name, so a test that opens several images
	 * never overwrites a file an earlier window was built from.
	 */
	private BildFilter open(int w, int h, java.util.function.IntBinaryOperator rgb) throws Exception {
		return new BildFilter("BildFilter", png(tmp.getRoot(), "in" + System.nanoTime() + ".png", w, h, rgb).getPath());
	}

	/** Fires a Filter menu item, answers its dialog and waits until the plugin has reported back. */
	private static BufferedImage filter(BildFilter w, String item, Consumer<JDialog> dialog) throws Exception {
		// The future has to be waiting before the click, because invokeAndWait does not return
		// while an action is showing a modal dialog on the event thread.
		CompletableFuture<String> answered = dialog == null ? null : answer(dialog);
		AbstractButton b = Gui.find(w.getJMenuBar(), AbstractButton.class, item);
		Gui.edt(() -> b.doClick(0));
		// If the item is still enabled when the click returns, this wait ends at once.
		Gui.until(b::isEnabled);
		// get rethrows, wrapped, the IllegalStateException that answer raises when no dialog shows
		// within 30 s.
		if (answered != null)
			answered.get();
		return w.getOriginalImage();
	}

	/**
	 * Frame.getFrames also returns frames left over from earlier tests, so callers compare lists
	 * taken before and after an action to find the new windows.
	 */
	private static List<BildFilter> windows() {
		List<BildFilter> shown = new ArrayList<BildFilter>();
		for (Frame f : Frame.getFrames())
			if (f instanceof BildFilter && f.isVisible())
				shown.add((BildFilter) f);
		return shown;
	}

	private static void assertPixels(BufferedImage expected, BufferedImage actual) {
		assertEquals(expected.getWidth(), actual.getWidth());
		for (int y = 0; y < expected.getHeight(); y++)
			for (int x = 0; x < expected.getWidth(); x++)
				assertEquals(expected.getRGB(x, y), actual.getRGB(x, y));
	}

	/**
	 * For a gray pixel the low byte equals every channel, e.g. gray(150) gives 150.
	 */
	private static int blue(BufferedImage img, int x, int y) {
		return img.getRGB(x, y) & 255;
	}

	@Test
	public void startOpensOneWindowPerImageFile() throws Exception {
		List<BildFilter> before = windows();
		File a = png(tmp.getRoot(), "a.png", 24, 16, COLORS), b = png(tmp.getRoot(), "b.png", 10, 8, COLORS);
		BildFilter.main(new String[] { a.getPath(), b.getPath() });
		List<BildFilter> opened = windows();
		opened.removeAll(before);
		assertEquals(2, opened.size());
		// Summing the widths, 24 + 10, checks both files without relying on the order in which the
		// frames are listed.
		assertEquals(34, opened.get(0).getOriginalImage().getWidth() + opened.get(1).getOriginalImage().getWidth());
		before.addAll(opened);
		BildFilter.main(new String[0]);
		List<BildFilter> empty = windows();
		empty.removeAll(before);
		assertEquals(1, empty.size());
		// With no arguments, main opens one window that has no image.
		assertNull(empty.get(0).getOriginalImage());
	}

	@Test
	public void fileMenuCreatesOpensSavesAndQuits() throws Exception {
		BildFilter w = new BildFilter("BildFilter", null);
		new BildFilter("BildFilter", null); // one more open window, so that closing two does not end the program
		List<BildFilter> before = windows();
		click(w.getJMenuBar(), "Neu");
		List<BildFilter> added = windows();
		added.removeAll(before);
		assertEquals(1, added.size());
		// the close button of the title bar quits like Beenden
		Gui.edt(() -> added.get(0).dispatchEvent(new WindowEvent(added.get(0), WindowEvent.WINDOW_CLOSING)));
		// A window that is no longer displayable has been disposed.
		assertFalse(added.get(0).isDisplayable());

		CompletableFuture<String> chosen = answer(file(png(tmp.getRoot(), "a.png", 24, 16, COLORS)));
		click(w.getJMenuBar(), "Öffnen");
		chosen.get();
		assertEquals(24, w.getOriginalImage().getWidth());
		// Abbrechen loads nothing, not even the file the chooser shows
		File b = png(tmp.getRoot(), "b.png", 10, 8, COLORS);
		// cancel selects b before it cancels, so the width staying at 24 shows that the selection
		// is ignored.
		chosen = answer(cancel(b));
		click(w.getJMenuBar(), "Öffnen");
		chosen.get();
		assertEquals(24, w.getOriginalImage().getWidth());

		File out = new File(tmp.getRoot(), "out.png");
		chosen = answer(file(out));
		click(w.getJMenuBar(), "Sichern als");
		chosen.get();
		assertPixels(w.getOriginalImage(), ImageIO.read(out));
		BufferedImage inverted = filter(w, "Invertieren", null);
		// No dialog is answered here: after Sichern als, Sichern writes straight to out.png.
		click(w.getJMenuBar(), "Sichern");
		assertPixels(inverted, ImageIO.read(out));
		// Sichern asks for a file again once another image is opened; Abbrechen writes nothing
		chosen = answer(file(b));
		click(w.getJMenuBar(), "Öffnen");
		chosen.get();
		chosen = answer(cancel(out));
		click(w.getJMenuBar(), "Sichern");
		chosen.get();
		assertPixels(inverted, ImageIO.read(out));
		// checkSaveAsRefuses also checks that cancelling writes nothing and that a name with no
		// extension, or an unknown one, raises an error.
		Gui.checkSaveAsRefuses(w.getJMenuBar(), "Sichern als", tmp.getRoot());

		filter(w, "Graustufen", null);
		// NO_OPTION quits without saving the grayscale result.
		CompletableFuture<String> asked = answer(pane(JOptionPane.NO_OPTION));
		click(w.getJMenuBar(), "Beenden");
		assertEquals("Nichtgesicherte Ergebnisse speichern?", asked.get());
		assertFalse(w.isDisplayable());
	}

	@Test
	public void undoAndRedoAlternateBetweenTheLastTwoImages() throws Exception {
		BildFilter w = open(24, 16, COLORS);
		BufferedImage original = w.getOriginalImage();
		BufferedImage inverted = filter(w, "Invertieren", null);
		AbstractButton redo = Gui.find(w.getJMenuBar(), AbstractButton.class, "Wiederholen");
		click(w.getJMenuBar(), "Rückgängig");
		// assertSame expects undo to restore the very same BufferedImage object, not an equal
		// copy.
		assertSame(original, w.getOriginalImage());
		// Undo and redo reach back one step only, so each of them disables itself once used.
		assertFalse(w.actionUndo.isEnabled());
		assertTrue(redo.isEnabled());
		click(w.getJMenuBar(), "Wiederholen");
		assertSame(inverted, w.getOriginalImage());
		assertTrue(w.actionUndo.isEnabled());
		assertFalse(redo.isEnabled());
		// after two filters and an undo the shown image is still unsaved work
		filter(w, "Invertieren", null);
		click(w.getJMenuBar(), "Rückgängig");
		// CANCEL_OPTION on the save question must keep the window open.
		CompletableFuture<String> asked = answer(pane(JOptionPane.CANCEL_OPTION));
		click(w.getJMenuBar(), "Beenden");
		assertEquals("Nichtgesicherte Ergebnisse speichern?", asked.get());
		assertTrue(w.isDisplayable());
	}

	@Test
	public void zoomScalesOnlyTheViewAndLaysItOut() throws Exception {
		// The image is 240 pixels wide; each zoom step scales the icon by 1.5 (240, 360, 540) and
		// Originalgröße returns it to 240.
		BildFilter w = open(240, 180, COLORS);
		Gui.edt(() -> w.setVisible(true));
		JLabel view = Gui.find(w.getContentPane(), JLabel.class, null);
		JScrollBar bar = Gui.find(w.getContentPane(), JScrollPane.class, null).getHorizontalScrollBar();
		String[] steps = { "Vergrößern", "Vergrößern", "Verkleinern", "Vergrößern", "Originalgröße" };
		int[] widths = { 360, 540, 360, 540, 240 };
		for (int k = 0; k < steps.length; k++) {
			click(w.getJMenuBar(), steps[k]);
			assertEquals(widths[k], view.getIcon().getIconWidth());
			// the 400 pixel wide window scrolls only the 540 pixel wide view
			boolean scrolls = widths[k] > 400;
			// When the view fits in the window, the label is laid out wider than the icon, so its
			// width is 540 only while the scroll bar shows.
			Gui.until(() -> bar.isVisible() == scrolls && (view.getWidth() == 540) == scrolls);
		}
		// Zooming changes only the icon; the image keeps its 240 pixels.
		assertEquals(240, w.getOriginalImage().getWidth());
		// a newly opened image starts at 100 %
		click(w.getJMenuBar(), "Vergrößern");
		File other = png(tmp.getRoot(), "other.png", 160, 120, COLORS);
		Gui.edt(() -> w.loadImage(other));
		click(w.getJMenuBar(), "Vergrößern");
		// 240 = 1.5 × 160; had the earlier zoom been carried over, the icon would be 2.25 × 160 =
		// 360.
		assertEquals(240, view.getIcon().getIconWidth());
	}

	@Test
	public void aGrayImageKeepsItsValues() throws Exception {
		// The values run 0, 4, ..., 252 down the rows; each row must read back exactly, e.g. y =
		// 10 as gray(40) in all three channels.
		File file = Gui.grayPng(tmp.getRoot(), "gray.png", 8, 64, (x, y) -> 4 * y);
		BufferedImage loaded = new BildFilter("BildFilter", file.getPath()).getOriginalImage();
		for (int y = 0; y < 64; y++)
			assertEquals(gray(4 * y), loaded.getRGB(5, y) & 0xFFFFFF);
	}

	@Test
	public void aboutNamesTheProgram() throws Exception {
		BildFilter w = new BildFilter("BildFilter", null);
		CompletableFuture<String> about = answer(pane(JOptionPane.OK_OPTION));
		click(w.getJMenuBar(), "Über...");
		// The whole message text of the about pane is compared.
		assertEquals("BildFilter von Max Mustermann", about.get());
	}

	@Test
	public void convolutionsWeighTheNeighbourhood() throws Exception {
		// EDGE steps from 50 to 150 between x = 7 and x = 8, and every check reads row 5, away
		// from the top and bottom.
		BildFilter w = open(16, 12, EDGE);
		String[] names = { "Weichzeichnen.", "Schärfen", "Laplace", "Sobel Horizontal", "Sobel Vertikal" };
		// Pairs are {x, expected blue}. 250 matches a 4-neighbour sharpen at x = 8: 5·150 − (50 +
		// 3·150). The Sobel values fit a step of 100 weighted 1 + 2 + 1 = 400, clamped to 255,
		// across the edge and nothing along it.
		int[][] expected = { { 7, 80 }, { 8, 250 }, { 7, 100 }, { 7, 255 }, { 7, 0 } };
		for (int k = 0; k < names.length; k++) {
			// Ints widen to doubles here, so 1 is the tolerance; the undo after each filter gives
			// the next filter the unfiltered EDGE image again.
			assertEquals(names[k], expected[k][1], blue(filter(w, names[k], null), expected[k][0], 5), 1);
			click(w.getJMenuBar(), "Rückgängig");
		}
		// the matrix dialog starts on the preset Schärfen; Setzen fills it in, Ja takes it, also
		// where numbers are written with a decimal comma
		java.util.Locale locale = java.util.Locale.getDefault();
		// Under the German locale the numbers in the dialog are written with a decimal comma;
		// finally puts back the previous default so later tests are unaffected.
		java.util.Locale.setDefault(java.util.Locale.GERMANY);
		try {
			assertEquals(250, blue(filter(w, "Faltungsmatrix 3x3", Gui.click("Setzen", "Ja")), 8, 5));
		} finally {
			java.util.Locale.setDefault(locale);
		}
	}

	@Test
	public void aWrongMatrixEntryAsksAgainAndTheNewAnswerCounts() throws Exception {
		// The loop runs twice: after the error message, Abbrechen must leave the image object
		// untouched, and Setzen then Ja must apply the preset.
		BildFilter w = open(16, 12, EDGE);
		AbstractButton item = Gui.find(w.getJMenuBar(), AbstractButton.class, "Faltungsmatrix 3x3");
		for (String second : new String[] { "Abbrechen", "Ja" }) {
			BufferedImage before = w.getOriginalImage();
			CompletableFuture<String> typed = answer(d -> {
				Gui.find(d, JTextField.class, null).setText("abc");
				Gui.click("Ja").accept(d);
			});
			// The item is clicked here instead of through filter, because three dialogs follow one
			// another and each is answered by its own future.
			Gui.edt(() -> item.doClick(0));
			typed.get();
			// This future starts after the first dialog has been answered, and answer keeps
			// looking for up to 30 s, so the error pane is still found.
			assertEquals("Falsche Eingabe!", answer(pane(JOptionPane.OK_OPTION)).get());
			answer(Gui.click("Setzen", second)).get();
			Gui.until(item::isEnabled);
			if (second.equals("Ja"))
				assertEquals(250, blue(w.getOriginalImage(), 8, 5));
			else
				assertSame(before, w.getOriginalImage());
		}
	}

	@Test
	public void gaussianBlurTakesSigmaFromTheSlider() throws Exception {
		// The slider set to 1 is the sigma that the comment below refers to.
		BildFilter w = open(24, 12, EDGE);
		BufferedImage blurred = filter(w, "Variabler Gauß-Weichzeichner.", pane(JOptionPane.OK_OPTION, 1));
		// sigma 1 reaches three pixels: x = 4 stays, the edge is smoothed
		assertEquals(50, blue(blurred, 4, 6), 1);
		// Pixels on both sides of the edge must move towards each other while staying inside the
		// range 50 to 150.
		int left = blue(blurred, 7, 6), right = blue(blurred, 8, 6);
		assertTrue(left > 50 && left < right && right < 150);
		// on a strip lower than the kernel, the kernel shrinks to the strip's height
		assertEquals(50, blue(filter(open(40, 4, EDGE), "Variabler Gauß-Weichzeichner.", pane(JOptionPane.OK_OPTION)), 2, 1), 1);
	}

	@Test
	public void grayScaleAveragesAndInvertNegates() throws Exception {
		// (90 + 60 + 30) / 3 = 60 for Graustufen; Invertieren gives 255 minus each channel: 165,
		// 195, 225.
		BildFilter w = open(4, 4, (x, y) -> 90 << 16 | 60 << 8 | 30);
		assertEquals(gray(60), filter(w, "Graustufen", null).getRGB(1, 1) & 0xFFFFFF);
		// The undo brings back the coloured image, so the invert works on 90/60/30 and not on the
		// gray result.
		click(w.getJMenuBar(), "Rückgängig");
		assertEquals(165 << 16 | 195 << 8 | 225, filter(w, "Invertieren", null).getRGB(1, 1) & 0xFFFFFF);
	}

	@Test
	public void equalizeMapsTheCumulativeHistogramIntoRange() throws Exception {
		// 1600 pixels: norm 6.25; 400 black ones map to 400 / 6.25 - 1 = 63, the rest to 255
		BufferedImage eq = filter(open(40, 40, (x, y) -> x < 20 && y < 20 ? 0 : gray(100)), "Egalisieren", null);
		// Black pixels make up 400 of the 1600, so they land on 63 and not on 0.
		assertEquals(gray(63), eq.getRGB(5, 5) & 0xFFFFFF);
		assertEquals(gray(255), eq.getRGB(30, 30) & 0xFFFFFF);
		// a single dark pixel lies below norm and maps to -1
		eq = filter(open(40, 40, (x, y) -> gray(x == 0 && y == 0 ? 10 : 200)), "Egalisieren", null);
		// 1 / 6.25 − 1 is below zero, and the single dark pixel reads back as black.
		assertEquals(0, eq.getRGB(0, 0) & 0xFFFFFF);
		// below 256 pixels: 100 pixels, norm 0.39; 50 black ones map to 50 / 0.39 - 1 = 127
		eq = filter(open(10, 10, (x, y) -> y < 5 ? 0 : gray(100)), "Egalisieren", null);
		// With fewer than 256 pixels the norm is below 1, so the counts are scaled up: 50 /
		// 0.390625 − 1 = 127.
		assertEquals(gray(127), eq.getRGB(5, 2) & 0xFFFFFF);
	}

	@Test
	public void stretchContrastUsesTheFullRange() throws Exception {
		// red is 100 throughout: a uniform channel stays as it is
		BufferedImage s = filter(open(16, 2, (x, y) -> 100 << 16 | (50 + 10 * x) << 8 | 50 + 10 * x), "Kontrast verbessern", null);
		assertEquals(0, blue(s, 0, 0));
		// Blue runs from 50 to 200, so blue at x = 7 is 120 and stretches to (120 − 50) · 255 /
		// 150 = 119; 200 maps to 255 and 50 to 0.
		assertEquals(119, blue(s, 7, 0));
		assertEquals(255, blue(s, 15, 1));
		// The red channel is read by shifting 16 bits and masking.
		assertEquals(100, s.getRGB(7, 0) >> 16 & 255);
	}

	@Test
	public void medianTakesTheMiddleValueOfTheWindow() throws Exception {
		// around (4, 4): 39 42 45 49 55 59 62 65 and the outlier 255, so the fifth value is 55
		BufferedImage m = filter(open(9, 9, (x, y) -> gray(x == 4 && y == 4 ? 255 : 10 * x + 3 * y)), "MedianFilter",
				pane(JOptionPane.OK_OPTION, 1));
		// The slider value 1 gives a 3 × 3 window here.
		assertEquals(gray(55), m.getRGB(4, 4) & 0xFFFFFF);
		// a strip lower than the radius: radius 2, the window wraps around the two rows
		m = filter(open(12, 2, (x, y) -> gray(10 * x)), "MedianFilter", pane(JOptionPane.OK_OPTION, 3));
		// In both rows the window around x = 5 spans x = 3..7, which holds 30..70 whose middle is
		// 50.
		assertEquals(gray(50), m.getRGB(5, 0) & 0xFFFFFF);
	}

	@Test
	public void svdKeepsALowRankImageAndDropsAllAtFullStrength() throws Exception {
		// (x + 1)(y + 1) is an outer product, a rank-one matrix, so the default strength keeps it
		// exactly: (12, 10) gives 13 · 11 = 143.
		BildFilter w = open(16, 12, (x, y) -> gray((x + 1) * (y + 1)));
		BufferedImage kept = filter(w, "SVD-Filter", pane(JOptionPane.OK_OPTION));
		assertEquals(gray(13 * 11), kept.getRGB(12, 10) & 0xFFFFFF);
		click(w.getJMenuBar(), "Rückgängig");
		// At strength 100 every component is dropped and the pixel becomes black.
		assertEquals(0, filter(w, "SVD-Filter", pane(JOptionPane.OK_OPTION, 100)).getRGB(12, 10) & 0xFFFFFF);
	}

	@Test
	public void svdTreatsAWideImageAsATallOne() throws Exception {
		// The fixed seed makes the noise repeat; the tall image is the transpose of the wide one,
		// so the filtered results must be transposes of each other pixel for pixel.
		java.util.Random random = new java.util.Random(1);
		int[][] noise = new int[20][12];
		for (int[] column : noise)
			for (int y = 0; y < 12; y++)
				column[y] = random.nextInt(0x1000000);
		BufferedImage wide = filter(open(20, 12, (x, y) -> noise[x][y]), "SVD-Filter", pane(JOptionPane.OK_OPTION));
		BufferedImage tall = filter(open(12, 20, (x, y) -> noise[y][x]), "SVD-Filter", pane(JOptionPane.OK_OPTION));
		for (int y = 0; y < 12; y++)
			for (int x = 0; x < 20; x++)
				assertEquals(tall.getRGB(y, x), wide.getRGB(x, y));
	}

	@Test
	public void haarWaveletClearsNoiseOfPixelSize() throws Exception {
		// The clean ramp runs from 40 to 195, so adding noise of -16..15 keeps every input pixel
		// in 24..210, with no clipping.
		java.util.function.IntBinaryOperator clean = (x, y) -> 40 + 3 * x + 2 * y;
		BufferedImage denoised = filter(open(32, 32, (x, y) -> gray(clean.applyAsInt(x, y) + NOISE.applyAsInt(x, y))),
				"HaarWaveletEntrauschen", pane(JOptionPane.OK_OPTION));
		double before = 0, after = 0;
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 32; x++) {
				before += Math.pow(NOISE.applyAsInt(x, y), 2);
				after += Math.pow(blue(denoised, x, y) - clean.applyAsInt(x, y), 2);
			}
		// The residual error after denoising must stay below 90 % of the added noise energy; the
		// message shows both sums.
		assertTrue(after + " < " + before, after < 0.9 * before);
		// Abbrechen leaves the image as it is
		BildFilter w = open(8, 8, COLORS);
		BufferedImage shown = w.getOriginalImage();
		// A cancelled pane must return the very same image object.
		assertSame(shown, filter(w, "HaarWaveletEntrauschen", pane(JOptionPane.CANCEL_OPTION)));
	}

	@Test
	public void pixelInterpolatorMeasuresTheReferenceBlocks() throws Exception {
		BildFilter w = open(8, 8, (x, y) -> 0);
		BufferedImage shown = w.getOriginalImage();
		// The reference image is uniform, so every product of two pixels in a channel is the value
		// squared: 200² for red, 100² for green and 50² for blue.
		File reference = png(tmp.getRoot(), "ref.png", 20, 12, (x, y) -> 200 << 16 | 100 << 8 | 50);
		// The action's private plugin field is read by reflection so that its measured matrices
		// can be inspected.
		Object plugin = field(Gui.find(w.getJMenuBar(), AbstractButton.class, "Bildpunkt-Interpolator").getAction(), "plugin");
		// Abbrechen measures nothing, not even the file the chooser shows
		filter(w, "Bildpunkt-Interpolator", cancel(reference));
		assertNull(field(plugin, "Rxx_red"));
		filter(w, "Bildpunkt-Interpolator", file(reference));
		// Measuring a reference leaves the shown image as it is and records no undo step.
		assertSame(shown, w.getOriginalImage());
		assertFalse(w.actionUndo.isEnabled());
		String[] names = { "Rxx_red", "Rxx_green", "Rxx_blue" };
		double[] expected = { 200 * 200, 100 * 100, 50 * 50 };
		for (int c = 0; c < 3; c++) {
			Matrix rxx = (Matrix) field(plugin, names[c]);
			// Each channel matrix is 64 × 64, and every entry must equal that channel's square
			// within 1e-9.
			assertEquals(64, rxx.getRowDimension());
			for (int k = 0; k < 64; k++)
				for (int l = 0; l < 64; l++)
					assertEquals(names[c], expected[c], rxx.get(k, l), 1e-9);
		}
	}

	/**
	 * getDeclaredField searches only the object's own class, not its superclasses.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void pluginManagerGroupsFiltersAndEnablesThemWithAnImage() throws Exception {
		// The same menu is checked without an image, where every item must be disabled, and with
		// one, where every item must be enabled.
		BildFilter empty = new BildFilter("BildFilter", null), loaded = open(8, 8, COLORS);
		Map<String, Integer> expected = new HashMap<String, Integer>();
		expected.put("Faltung", 7);
		expected.put("Farben", 2);
		expected.put("Helligkeit/Kontrast", 2);
		expected.put("Entrauschen", 4);
		for (BildFilter w : new BildFilter[] { empty, loaded }) {
			Map<String, Integer> found = new HashMap<String, Integer>();
			for (java.awt.Component c : Gui.find(w.getJMenuBar(), JMenu.class, "Filter").getMenuComponents()) {
				// The cast requires every entry directly under Filter to be a submenu.
				JMenu category = (JMenu) c;
				found.put(category.getText(), category.getItemCount());
				for (int k = 0; k < category.getItemCount(); k++)
					assertEquals(w == loaded, category.getItem(k).isEnabled());
			}
			// Comparing the maps requires exactly these four categories with exactly these item
			// counts.
			assertEquals(expected, found);
		}
	}

	@Test
	public void aFileThatIsNoImageIsRefused() throws Exception {
		// The file has a .png name but holds text, so reading the image fails.
		File bad = tmp.newFile("kein.png");
		Files.write(bad.toPath(), "kein Bild".getBytes());
		// The future is started first because the constructor itself shows the error pane.
		CompletableFuture<String> message = answer(pane(JOptionPane.OK_OPTION));
		BildFilter w = new BildFilter("BildFilter", bad.getPath());
		assertEquals("Konnte Bild nicht öffnen!", message.get());
		assertNull(w.getOriginalImage());
	}
}
