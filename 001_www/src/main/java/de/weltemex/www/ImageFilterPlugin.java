/*
 * Base class for image filters that run on their own thread. runInBackground stores the input and
 * starts a thread whose run() calls the subclass's filterImage and keeps the result. It then
 * dispatches an event with ImageCompleteEventID to the parent window, where a listener can fetch
 * getResultImage. On an exception or OutOfMemoryError the message is shown, the result is set to
 * null, and the same event is still sent. Each instance lets one run go at a time.
 */
package de.weltemex.www;

import java.awt.AWTEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public abstract class ImageFilterPlugin implements Runnable {

	public ImageFilterPlugin(final String pluginName,
			final String pluginCategory, final String pluginDescription,
			final JFrame parentWindow) {
		this.pluginName = pluginName;
		this.pluginCategory = pluginCategory;
		this.pluginDescription = pluginDescription;
		this.parentWindow = parentWindow;
	}

	public abstract BufferedImage filterImage(BufferedImage input)
			throws Exception, OutOfMemoryError;

	public void runInBackground(final BufferedImage input) {
		// A second call while the previous thread is alive only shows a message, and the input of
		// that call is ignored.
		if ((processingthread == null || !processingthread.isAlive())) {
			// This is set before start(), so the new thread sees this image when run() reads it.
			inputImage = input;
			processingthread = new Thread(this);
			processingthread.start();
		} else {
			JOptionPane.showMessageDialog(parentWindow, "Plugin läuft noch!",
					getPluginName(), JOptionPane.ERROR_MESSAGE);
		}
	}

	public BufferedImage getResultImage() {
		return resultImage;
	}

	public String getPluginName() {
		return pluginName;
	}

	public String getPluginDescription() {
		return pluginDescription;
	}

	public String getPluginCategory() {
		return pluginCategory;
	}

	@Override
	public void run() {
		try {
			resultImage = filterImage(inputImage);
			// AWTEvent is abstract, hence the empty anonymous subclass; the plugin itself is the
			// event source.
			parentWindow.dispatchEvent(new AWTEvent(this, ImageCompleteEventID) {
			});
		} catch (final Exception e) {
			JOptionPane.showMessageDialog(parentWindow, e.getMessage(),
					getPluginName(), JOptionPane.ERROR_MESSAGE);
			resultImage = null;
			parentWindow.dispatchEvent(new AWTEvent(this, ImageCompleteEventID) {
			});
		} catch (OutOfMemoryError e) {
			JOptionPane.showMessageDialog(parentWindow, e.getLocalizedMessage(),
					getPluginName(), JOptionPane.ERROR_MESSAGE);
			resultImage = null;
			parentWindow.dispatchEvent(new AWTEvent(this, ImageCompleteEventID) {
			});
		}
	}

	/**
	 * Should the plugin calculate another image or quit?
	 */
	protected boolean shouldRun = true;

	protected String pluginName;

	protected String pluginCategory;

	protected String pluginDescription;

	protected JFrame parentWindow;

	private BufferedImage resultImage = null;
	private BufferedImage inputImage = null;

	/**
	 * 2000 lies just above AWTEvent.RESERVED_ID_MAX (1999), outside the ids Java uses itself.
	 */
	public static int ImageCompleteEventID = 2000;

	protected Thread processingthread = null;
}
