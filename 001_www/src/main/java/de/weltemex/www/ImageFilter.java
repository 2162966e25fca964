package de.weltemex.www;

import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileFilter;

/**
 * Dateifilter für Bilddateien: zeigt Verzeichnisse und die Dateien, deren Endung ImageIO
 * lesen (Laden) bzw. schreiben (Sichern) kann.
 */
public class ImageFilter extends FileFilter {

	public ImageFilter(boolean read) {
		suffixes = read ? ImageIO.getReaderFileSuffixes() : ImageIO.getWriterFileSuffixes();
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		String name = f.getName();
		int i = name.lastIndexOf('.');
		return i > 0 && Arrays.asList(suffixes).contains(name.substring(i + 1).toLowerCase());
	}

	@Override
	public String getDescription() {
		return "Bilder " + Arrays.toString(suffixes);
	}

	private final String[] suffixes;
}
