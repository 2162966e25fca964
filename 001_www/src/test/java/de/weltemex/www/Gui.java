package de.weltemex.www;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntBinaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Assert;

/**
 * Test helper: answers the modal dialogs the programs show, finds their components and makes
 * test images.
 */
public final class Gui {
	private Gui() {
	}

	/**
	 * Waits for the next shown dialog (progress monitors aside), hands it to the answer on the
	 * event thread and gives back the message of its option pane, or else its title.
	 */
	public static CompletableFuture<String> answer(Consumer<JDialog> answer) {
		return CompletableFuture.supplyAsync(() -> {
			for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; pause(50)) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && all(w, JProgressBar.class).isEmpty()) {
						pause(300); // lets a dialog shown off the event thread enter its modal loop
						JDialog dialog = (JDialog) w;
						JOptionPane pane = find(dialog, JOptionPane.class, null);
						String text = pane != null ? String.valueOf(pane.getMessage()) : dialog.getTitle();
						edt(() -> answer.accept(dialog));
						return text;
					}
				}
			}
			throw new IllegalStateException("no dialog shown");
		});
	}

	/** Sets the sliders of an option pane in order, then answers it with value. */
	public static Consumer<JDialog> pane(int value, int... sliders) {
		return d -> {
			List<JSlider> s = all(d, JSlider.class);
			for (int k = 0; k < sliders.length; k++)
				s.get(k).setValue(sliders[k]);
			find(d, JOptionPane.class, null).setValue(value);
		};
	}

	/** Chooses the file in a file chooser. */
	public static Consumer<JDialog> file(File f) {
		return d -> {
			JFileChooser chooser = find(d, JFileChooser.class, null);
			chooser.setSelectedFile(f);
			chooser.approveSelection();
		};
	}

	/** Shows the file in a file chooser, then cancels it. */
	public static Consumer<JDialog> cancel(File f) {
		return d -> {
			JFileChooser chooser = find(d, JFileChooser.class, null);
			chooser.setSelectedFile(f);
			chooser.cancelSelection();
		};
	}

	/** Clicks the buttons with these texts in turn. */
	public static Consumer<JDialog> click(String... texts) {
		return d -> {
			for (String t : texts)
				find(d, AbstractButton.class, t).doClick(0);
		};
	}

	/** Clicks a button or menu item, found by its text, action name or tool tip, on the event thread. */
	public static void click(Container c, String text) {
		AbstractButton b = find(c, AbstractButton.class, text);
		edt(() -> b.doClick(0));
	}

	public static <T> T find(Container c, Class<T> type, String text) {
		List<T> found = all(c, type, text);
		return found.isEmpty() ? null : found.get(0);
	}

	public static <T> List<T> all(Container c, Class<T> type) {
		return all(c, type, null);
	}

	private static <T> List<T> all(Container c, Class<T> type, String text) {
		List<T> found = new ArrayList<T>();
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
		for (Component child : children) {
			if (type.isInstance(child) && (text == null || text.equals(textOf(child))
					|| child instanceof JComponent && text.equals(((JComponent) child).getToolTipText())))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type, text));
		}
		return found;
	}

	private static String textOf(Component c) {
		if (!(c instanceof AbstractButton))
			return null;
		AbstractButton b = (AbstractButton) c;
		Action a = b.getAction();
		if (a == null || b.getText() != null && !b.getText().isEmpty())
			return b.getText();
		return (String) a.getValue(Action.NAME);
	}

	public static void until(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); pause(50))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
	}

	public static void edt(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Writes a w x h PNG whose pixels are rgb(x, y). */
	public static File png(File dir, String name, int w, int h, IntBinaryOperator rgb) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, rgb.applyAsInt(x, y));
		File f = new File(dir, name);
		ImageIO.write(img, "png", f);
		return f;
	}

	/** Writes a w x h 8-bit gray PNG whose pixels are value(x, y). */
	public static File grayPng(File dir, String name, int w, int h, IntBinaryOperator value) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.getRaster().setSample(x, y, 0, value.applyAsInt(x, y));
		File f = new File(dir, name);
		ImageIO.write(img, "png", f);
		return f;
	}

	/** Runs start, waits until the results report one more finished run and gives back its text. */
	public static String run(JTextArea results, Runnable start) {
		int runs = results.getText().split("endet at", -1).length;
		start.run();
		until(() -> results.getText().split("endet at", -1).length > runs);
		String text = results.getText();
		return text.substring(text.lastIndexOf("New simulation run"));
	}

	/** The number that follows name in a results text. */
	public static double figure(String text, String name) {
		Matcher m = Pattern.compile(Pattern.quote(name) + "\\s*(-?\\d+[.,]\\d+)").matcher(text);
		Assert.assertTrue(name, m.find());
		return Double.parseDouble(m.group(1).replace(',', '.'));
	}

	/**
	 * Opens the context menu of a shown results area as a right click does, and checks its Save
	 * As, Save, Copy to Clipboard and Clear display on the text file txt.
	 */
	public static void checkResultsMenu(JTextArea results, File txt) throws Exception {
		JTabbedPane tabs = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, results);
		edt(() -> tabs.setSelectedIndex(tabs.indexOfTab("Results")));
		until(results::isShowing);
		edt(() -> results.dispatchEvent(new MouseEvent(results, MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), 0, 5, 5, 1, true, MouseEvent.BUTTON3)));
		JPopupMenu menu = null;
		for (Window w : Window.getWindows())
			for (JPopupMenu m : all(w, JPopupMenu.class))
				if (m.isShowing())
					menu = m;
		String text = results.getText();
		CompletableFuture<String> chosen = answer(file(txt));
		click(menu, "Save As");
		chosen.get();
		Assert.assertEquals(text, new String(Files.readAllBytes(txt.toPath())));
		edt(() -> results.append("\n more"));
		click(menu, "Save");
		Assert.assertEquals(text + "\n more", new String(Files.readAllBytes(txt.toPath())));
		click(menu, "Copy to Clipboard");
		Assert.assertEquals(text + "\n more", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		click(menu, "Clear display");
		Assert.assertEquals("", results.getText());
		// Cancel writes nothing, not even to the file the chooser shows
		File other = new File(txt.getParentFile(), "other.txt");
		chosen = answer(cancel(other));
		click(menu, "Save As");
		chosen.get();
		Assert.assertFalse(other.exists());
	}

	/**
	 * Checks the image Save As item of a menu bar: cancelled while it shows a file, it writes
	 * nothing, and a name without an extension, or one that no writer knows, is reported.
	 */
	public static void checkSaveAsRefuses(JMenuBar bar, String item, File dir) throws Exception {
		File other = new File(dir, "other.jpg");
		CompletableFuture<String> chosen = answer(cancel(other));
		click(bar, item);
		chosen.get();
		Assert.assertFalse(other.exists());
		for (String name : new String[] { "bild", "bild.xyz" }) {
			chosen = answer(file(new File(dir, name)));
			CompletableFuture.runAsync(() -> click(bar, item));
			chosen.get();
			Assert.assertEquals("Error while writing image file!\n " + name, answer(pane(JOptionPane.OK_OPTION)).get());
		}
	}

	public static int gray(int v) {
		return v | v << 8 | v << 16;
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
