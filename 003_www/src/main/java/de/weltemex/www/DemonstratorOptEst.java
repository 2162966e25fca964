package de.weltemex.www;

import javax.swing.JFrame;

/**
 * This class represents the startup class of the
 * demonstrator GUI.
 *
 */
public class DemonstratorOptEst {
	
	
	/**
	 * Main method: Starts up the main window.
	 */
	public static void main(String[] args) {
		
		// This must run before the window is constructed; only frames created afterwards get
		// look-and-feel decorations.
		JFrame.setDefaultLookAndFeelDecorated(true);

      //Create and set up the window.
		MainWindow mainwindow = new MainWindow("DemonstratorOptEst");
      mainwindow.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      mainwindow.setVisible(true);
	}

}
