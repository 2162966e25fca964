package de.weltemex.www;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File filter for the results dialogs: folders and .txt files.
 */
public class TextFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".txt");
	}

	@Override
	public String getDescription() {
		return "Text files (*.txt)";
	}
}
