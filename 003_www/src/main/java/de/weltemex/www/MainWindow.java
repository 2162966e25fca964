/*
 * Loads an image, turns it to gray, and runs a simulation on a separate thread. The simulation
 * cuts the image into 8x8 blocks and applies a chosen linear transform to each block. It can zero
 * coefficients with per-coefficient channel states, then rebuilds each block by inverse transform
 * or by a global estimator. The frame itself listens to every control: actionPerformed dispatches
 * clicks, and Start launches run() on a new Thread. run() shares state with the other handlers
 * through fields: sourceImage, w, h, destImage, diffImage, shownImage, errorpatterns, isModified
 * and shouldRun. An image must be opened before Start has any effect, and opening one discards the
 * stored error patterns so the next run draws new ones.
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
import java.awt.image.ImageObserver;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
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
import javax.swing.ProgressMonitor;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * The frame is its own ActionListener for every button, menu item, combo box and check box, its
 * own Runnable for the processing thread, and the ImageObserver passed when width and height are
 * read from the source image.
 */
public class MainWindow extends JFrame implements Runnable, ActionListener, ImageObserver
{
    /**
     * 
     * @param title window title
     * @throws HeadlessException
     */
    public MainWindow(String title) throws HeadlessException
    {
        super(title);
        // initVariables runs before any widget exists, so channels, histograms, buffers and
        // transforms are in place before a listener can fire; makeMenu then creates the menu items
        // that run() later enables and disables.
        initVariables();
        Container target = getContentPane();
        makeMenu();

        // we initialize a BorderLayout
        BorderLayout mainLayout = new BorderLayout();
        target.setLayout(mainLayout);

        // we put a JSplitPane in it ;-)
        JSplitPane splitpane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

        // the upper part of the spliter contains 2 image labels displaying the image
        JPanel graphicsPanel = new JPanel();
        // The 512x256 preferred size gives each of the two grid columns a 256x256 view; larger
        // images scroll inside their JScrollPane.
        graphicsPanel.setPreferredSize(new Dimension(512, 256));
        BevelBorder border = new BevelBorder(BevelBorder.LOWERED);
        graphicsPanel.setBorder(border);
        graphicsPanel.setLayout(new GridLayout(1, 2));
        // The icons are kept in fields so later code swaps pictures with setImage on the same
        // labels instead of building new components.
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

        // the lower part of the spliter contains a tabbed pane, where the parameters
        // and the results are displayed
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setBorder(border);
        // the first Tab contains the transformation settings
        JPanel transformPanel = new JPanel();
        transformPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new GridLayout(3, 2, 5, 5));
        innerPanel.add(new JLabel("global estimator:"));
        enableGlobalEstimator = new JCheckBox();
        innerPanel.add(enableGlobalEstimator);
        innerPanel.add(new JLabel("transformation: "));
        // The array order gives the combo indices 0 DCT, 1 CCT, 2 Identity, 3 KLT, which run() and
        // actionPerformed compare against the Transform constants, so reordering one without the
        // other breaks the dispatch.
        transformCombo = new JComboBox(transformations);
        transformCombo.addActionListener(this);
        innerPanel.add(transformCombo);
        innerPanel.add(new JLabel("Epsilon (CCT): "));
        epsilonSpinner = new JSpinner(new SpinnerNumberModel(0.02, 0.0, 1.0, 0.01));
        // The combo starts at index 0 (DCT), so epsilon starts disabled; actionPerformed enables
        // it only while CCT is selected.
        epsilonSpinner.setEnabled(false);
        innerPanel.add(epsilonSpinner);
        transformPanel.add(innerPanel);

        // the second Tab contains the channel settings
        JPanel channelPanel = new JPanel();
        channelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        JPanel innerPanel2 = new JPanel();
        innerPanel2.setLayout(new GridLayout(4, 2, 5, 5));
        innerPanel2.add(new JLabel("Enable faulty channel: "));
        enableFaultyChannelCheck = new JCheckBox();
        innerPanel2.add(enableFaultyChannelCheck);
        innerPanel2.add(new JLabel("reuse last errorpatterns: "));
        reuseErrorPatternCheck = new JCheckBox();
        innerPanel2.add(reuseErrorPatternCheck);
        reuseErrorPatternCheck.addActionListener(this);
        // Reuse starts disabled because no error patterns exist yet; run() enables it once
        // patterns are made, and opening an image disables it again.
        reuseErrorPatternCheck.setEnabled(false);
        enableFaultyChannelCheck.addActionListener(this);
        // A programmatic setSelected fires no ActionEvent, so the PER and Lburst spinners simply
        // stay in their default enabled state, which matches the ticked box.
        enableFaultyChannelCheck.setSelected(true);
        innerPanel2.add(new JLabel("PER: (10^value!)"));
        // The spinner holds an exponent: run() computes Math.pow(10, value), so the default -3.0
        // becomes a rate of 0.001 and the range runs from 10^-5 to 10^-0.5.
        PERspinner = new JSpinner(new SpinnerNumberModel(-3.0, -5.0, -0.5, 0.5));
        innerPanel2.add(PERspinner);
        innerPanel2.add(new JLabel("Lburst: "));
        LburstSpinner = new JSpinner(new SpinnerNumberModel(5, 0, 20, 1));
        innerPanel2.add(LburstSpinner);
        channelPanel.add(innerPanel2);

        // the third Tab contains the results in a scrolled text area
        resultsDisplay = new JTextArea();
        resultsDisplay.setEditable(false);
        resultsDisplay.setToolTipText("Click right for context menu!");
        // the context menu
        editMenu = new JPopupMenu();
        editMenu.add(editSave = new JMenuItem("Save"));
        editSave.addActionListener(this);
        editMenu.add(editSaveAs = new JMenuItem("Save As"));
        editSaveAs.addActionListener(this);
        editMenu.add(editCopyClipboard = new JMenuItem("Copy to Clipboard"));
        editCopyClipboard.addActionListener(this);
        editMenu.add(editClear = new JMenuItem("Clear display"));
        editClear.addActionListener(this);
        // The listener opens editMenu on whatever mouse event the platform treats as the popup
        // trigger.
        resultsDisplay.addMouseListener(new PopupListener());
        JScrollPane resultsScroller = new JScrollPane();
        resultsScroller.getViewport().add(resultsDisplay);

        // now add the Tabs
        tabbedPane.add("Transform", transformPanel);
        tabbedPane.add("Channel", channelPanel);
        tabbedPane.add("Results", resultsScroller);
        // add the two SplitPane components
        splitpane.setLeftComponent(graphicsPanel);
        splitpane.setRightComponent(tabbedPane);
        // add a Button-Panel after the SplitPane
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue()); // to align the button on the right side
        // Start is the only way to launch a simulation; run() disables it for the duration.
        buttonPanel.add(startButton = new JButton("Start"));
        startButton.addActionListener(this);
        // fill the contentPane
        target.add(splitpane, BorderLayout.CENTER);
        target.add(buttonPanel, BorderLayout.SOUTH);

        // now adjust the divider position of the splitPane
        splitpane.setDividerLocation(0.8d);
        pack();
    }

    public final void actionPerformed(ActionEvent e)
    {
        // Each branch compares the source by identity with a stored component and returns, so
        // events from sources not listed here are ignored.
        Object src = e.getSource();
        if(src == fileQuit)
        {
            actionQuit();
            return;
        }
        if(src == fileOpen)
        {
            actionFileOpen();
            return;
        }
        if(src == fileSave)
        {
            actionFileSave();
            return;
        }
        if(src == fileSaveAs)
        {
            actionFileSaveAs();
            return;
        }
        if(src == startButton)
        {
            actionStart();
            return;
        }
        if(src == helpAbout)
        {
            JOptionPane.showMessageDialog(this, "DemonstratorOptEst\nby Max Sample");
            return;
        }
        if(src == transformCombo)
        {
            epsilonSpinner.setEnabled((transformCombo.getSelectedIndex() == TransformCCT));
            return;
        }
        if(src == editClear)
        {
            resultsDisplay.setText(null);
            return;
        }
        if(src == editCopyClipboard)
        {
            StringSelection ss = new StringSelection(resultsDisplay.getText());
            // The same StringSelection serves as contents and as clipboard owner.
            toolkit.getSystemClipboard().setContents(ss, ss);
            return;
        }
        if(src == editSaveAs)
        {
            actionEditSaveAs();
            return;
        }
        if(src == editSave)
        {
            actionEditSave();
            return;
        }
        // The two View items behave as a radio pair: a click forces its own item on and the other
        // off, so clicking the ticked one leaves it ticked.
        if(src == viewShowTransferredImage)
        {
            viewShowTransferredImage.setSelected(true);
            viewShowDifferenceImage.setSelected(false);
            // shownImage is also what File Save writes and what run() redraws, so switching the
            // view changes what gets saved; before an image is loaded destImage is null and only
            // the ticks change.
            if((shownImage = destImage) != null)
            {
                rightIcon.setImage(shownImage);
                rightImage.repaint();
            }
            return;
        }
        if(src == viewShowDifferenceImage)
        {
            viewShowTransferredImage.setSelected(false);
            viewShowDifferenceImage.setSelected(true);
            if((shownImage = diffImage) != null)
            {
                rightIcon.setImage(shownImage);
                rightImage.repaint();
            }
            return;
        }
        if(src == enableFaultyChannelCheck)
        {
            // Each of these two handlers sets the spinners from its own box only, so whichever box
            // was toggled last decides whether PER and Lburst are editable.
            boolean enable = enableFaultyChannelCheck.isSelected();
            LburstSpinner.setEnabled(enable);
            PERspinner.setEnabled(enable);
            return;
        }
        if(src == reuseErrorPatternCheck)
        {
            // While reuse is ticked, run() does not draw new states, so PER and Lburst would have
            // no effect and are disabled.
            boolean enable = !reuseErrorPatternCheck.isSelected();
            LburstSpinner.setEnabled(enable);
            PERspinner.setEnabled(enable);
            return;
        }
    }

    private final void initVariables()
    {
	// Index k of channels, histograms and onepattern belongs to coefficient k of a 64-coefficient
	// block, so channel k only ever damages coefficient k and histogram k only counts coefficient
	// k.
	channels = new GilbertElliotChannel[MBq];
	histograms = new Histogramm[MBq];
	onepattern = new int[MBq];
        for (int k=0; k<MBq; k++) {
            // A pattern of all ones leaves coefficients unchanged when multiplied in; it serves as
            // the pattern when the channel is off and as the start value of every block's stored
            // pattern.
            onepattern[k] = 1;
            channels[k] = new GilbertElliotChannel();
            histograms[k] = new Histogramm(10240*4, -10000, 10000);
        }
        // These buffers are allocated once and overwritten by every run; Rxx is only recomputed
        // when the global estimator or KLT needs it, otherwise it keeps earlier contents.
        Rxx = new double[MBq][MBq];
        y = new double[MBq];
        xr = new double[MBq];
        dct = new DCT(MBq);
	ident = new IdentityTransform(MBq);
        try {
	    // A construction failure is printed to stderr instead of stopping the window from opening,
	    // and cct then stays null.
	    cct = new CorrelatingTransform(6, 0.0);
        } catch (Exception e) {
	    System.err.println(e.getMessage());
        }
    }

    private final void makeMenu()
    {
        // Menu items are stored in fields because actionPerformed identifies them by reference.
        JMenuBar menuBar = new JMenuBar();
        // the File menu
        JMenu fileMenu = new JMenu("File");
        fileMenu.add(fileOpen = new JMenuItem("Open"));
        fileOpen.addActionListener(this);
        fileMenu.add(fileSave = new JMenuItem("Save"));
        fileSave.addActionListener(this);
        fileMenu.add(fileSaveAs = new JMenuItem("Save as"));
        fileSaveAs.addActionListener(this);
        fileMenu.add(fileQuit = new JMenuItem("Quit"));
        fileQuit.addActionListener(this);

        menuBar.add(fileMenu);

        // the View menu
        JMenu viewMenu = new JMenu("View");
        viewMenu.add(viewShowTransferredImage = new JCheckBoxMenuItem("View transmitted image."));
        viewShowTransferredImage.addActionListener(this);
        // The transferred view starts ticked, matching shownImage = destImage after an image is
        // opened.
        viewShowTransferredImage.setSelected(true);
        viewMenu.add(viewShowDifferenceImage = new JCheckBoxMenuItem("View difference image."));
        viewShowDifferenceImage.addActionListener(this);

        menuBar.add(viewMenu);

        // the Help menu
        JMenu helpMenu = new JMenu("Help");
        helpMenu.add(helpAbout = new JMenuItem("About..."));
        helpAbout.addActionListener(this);

        menuBar.add(helpMenu);

        setJMenuBar(menuBar);
    }

    private final void actionFileOpen()
    {
        // dialog
        JFileChooser dlg = new JFileChooser();
        dlg.setDialogType(JFileChooser.OPEN_DIALOG);
        dlg.addChoosableFileFilter(new ImageFilter(true));
        // A dialog that is not approved clears the selection, so getSelectedFile returns null and
        // the load below is skipped.
        if(dlg.showDialog(this, "Open") != JFileChooser.APPROVE_OPTION)
            dlg.setSelectedFile(null);
        try
        {
            File file = dlg.getSelectedFile();
            if(file != null && file.exists())
            {
                // load image
                sourceImage = ImageIO.read(file);
                // wait for image
                MediaTracker tracker = new MediaTracker(this);
                tracker.addImage(sourceImage, 1);
                // Waiting on ID 1 can throw InterruptedException, which is reported by the first
                // catch below.
                tracker.waitForID(1);
		// A gray image is drawn into an RGB one first, which keeps its values: getRGB and
		// setRGB on the gray image itself would convert them between linear gray and sRGB.
		if (sourceImage.getType() == BufferedImage.TYPE_BYTE_GRAY) {
		    BufferedImage rgbImage = new BufferedImage(sourceImage.getWidth(), sourceImage.getHeight(),
							       BufferedImage.TYPE_INT_RGB);
		    rgbImage.getGraphics().drawImage(sourceImage, 0, 0, null);
		    sourceImage = rgbImage;
		}
		// convert to grayscale
		final int mask = ~(MB_size - 1);
		int value, newvalue;
		w = sourceImage.getWidth(this);
		h = sourceImage.getHeight(this);
		for (int y=0; y<h; y++)
		    for (int x=0; x<w; x++) {
			// getRGB returns packed ARGB; each shift-and-mask below takes one colour byte and the
			// alpha byte is never added.
			value = sourceImage.getRGB(x, y);
			// B
			newvalue = value & 0xFF;
			// G
			newvalue += (value >>= 8) & 0xFF;
			// R
			newvalue += (value >>= 8) & 0xFF;
			// Integer division truncates the mean, e.g. R=200, G=100, B=51 sum to 351 and give
			// 117.
			newvalue /= 3;
			// Java keeps the old value of the left side, so this yields g | g<<8; the next line then
			// gives g | g<<8 | g<<16. For example, gray 0x40 becomes 0x4040 and then 0x404040,
			// with the top byte left at zero.
			newvalue |= newvalue <<= 8;
			newvalue |= newvalue <<= 8;
			// After this pass R, G and B are equal, so run() can read any one byte with & 0xff and
			// get the gray value.
			sourceImage.setRGB(x,y, newvalue);
		    }
                // fit the view
		leftImage.setSize(w, h);
		w &= mask;
		h &= mask;
		rightImage.setSize(w, h);
                // convert and display
                leftIcon.setImage(sourceImage);
                // set new image to it;
		destImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		diffImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		shownImage = destImage;
                rightIcon.setImage(shownImage);
                // remove old errorpatterns
                errorpatterns = null;
                reuseErrorPatternCheck.setEnabled(false);
                // update the layout
		validate();
            }
        }
        catch(InterruptedException e)
        {
            JOptionPane.showMessageDialog(this,
                "Interrupt while reading image file!" +
                e.getMessage(),
                "DemonstratorOptEst",
                JOptionPane.ERROR_MESSAGE);
        }
        catch(IOException e)
        {
            JOptionPane.showMessageDialog(this,
                "Error while reading image file!" +
                e.getMessage(),
                "DemonstratorOptEst",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    private final void actionFileSave()
    {
        // Without a target file, Save As asks for one and then calls back into this method.
        if(file == null)
            actionFileSaveAs();
        else
        {
            // shownImage is only null before any image is opened; after opening it is the black
            // destImage, so an unprocessed result can still be written.
            if(shownImage == null)
            {
                JOptionPane.showMessageDialog(this,
                    "Please process first!",
                    "DemonstratorOptEst",
                    JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            try
            {
                // The ImageIO format name comes from the file extension, e.g. out.png gives PNG.
                // Without an extension, or without a writer for it, nothing is written and that
                // is reported.
                String ext = getExtension(file.getName());
                if(ext == null || !ImageIO.write(shownImage, ext.toUpperCase(), file))
                    throw new IOException(file.getName());
                // The flag is cleared only after a successful write, so Quit still asks after a
                // failed save.
                isModified = false;
            }
            catch(IOException e)
            {
                JOptionPane.showMessageDialog(this,
                    "Error while writing image file!\n " + e.getMessage(),
                    "DemonstratorOptEst",
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private final void actionFileSaveAs()
    {
        // dialog
        JFileChooser dlg = new JFileChooser();
        dlg.setDialogType(JFileChooser.SAVE_DIALOG);
        // With the accept-all filter off, the ImageFilter is the only filter the dialog offers.
        dlg.setAcceptAllFileFilterUsed(false);
        dlg.addChoosableFileFilter(new ImageFilter(false));
        if(dlg.showDialog(this, "Save") != JFileChooser.APPROVE_OPTION)
            dlg.setSelectedFile(null);
        try
        {
            file = dlg.getSelectedFile();
            // dialog cancelled
            if(file == null)
                return;
            // The title shows the path part of the file's URL; a MalformedURLException from that
            // conversion is reported below and then no save takes place.
            setTitle("DemonstratorOptEst - " + file.toURL().getFile());
            // file stays set even if the write then fails, so a later plain Save reuses it without
            // asking.
            actionFileSave();
        }
        catch(MalformedURLException e)
        {
            JOptionPane.showMessageDialog(this,
                e.getMessage(),
                "DemonstratorOptEst",
                JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private final void actionEditSave()
    {
        // Without a results file the dialog is shown first; a cancelled dialog leaves resultFile
        // null and nothing is written.
        if(resultFile == null)
            actionEditSaveAs();
        else
        {
            BufferedWriter output = null;
            try
            {
                // FileWriter replaces any existing file, and the whole text area is written on
                // every save.
                output = new BufferedWriter(new FileWriter(resultFile));
                output.write(resultsDisplay.getText());
                output.flush();
            }
            catch(IOException e)
            {
                JOptionPane.showMessageDialog(this,
                    "Error while writing text file:\n" + e.getMessage(),
                    "DemonstratorOptEst",
                    JOptionPane.ERROR_MESSAGE);
            }
            finally
            {
                // The writer is closed even when the write failed; an error from close itself is
                // ignored.
                if(output != null)
                {
                    try
                    {
                        output.close();
                    }
                    catch(IOException e)
                    {
                    }
                }
            }
        }
    }

    private final void actionEditSaveAs()
    {
        // dialog
        JFileChooser dlg = new JFileChooser();
        dlg.setDialogType(JFileChooser.SAVE_DIALOG);
        dlg.addChoosableFileFilter(new TextFilter());
        if(dlg.showDialog(this, "Save Results") != JFileChooser.APPROVE_OPTION)
            dlg.setSelectedFile(null);
        // resultFile is replaced even on cancel, so after a cancelled Save Results the next Save
        // asks again.
        resultFile = dlg.getSelectedFile();
        // dialog cancelled
        if(resultFile != null)
            actionEditSave();
    }

    private final void actionStart()
    {
        if(sourceImage == null)
        {
            JOptionPane.showMessageDialog(this,
                "Please load an image first!",
                "DemonstratorOptEst",
                JOptionPane.INFORMATION_MESSAGE);
        }
        else
        {
            // let's sart a new thread ;-)
            if(processingThread == null)
            {
                processingThread = new Thread(this);
                processingThread.start();
            }
            else if(processingThread.isAlive() == false)
            {
                processingThread = new Thread(this);
                processingThread.start();
            }
        }
    }

    private void actionQuit()
    {
        if(isModified)
        {
            // Yes saves the image but does not exit, No exits without saving, and Cancel or
            // closing the dialog returns to the window.
            switch(JOptionPane.showConfirmDialog(this,
                "There are unsafed changes - would you like to safe them?",
                "DemonstratorOptEst",
                JOptionPane.YES_NO_CANCEL_OPTION))
            {
            case JOptionPane.YES_OPTION:
                actionFileSave();
                break;
            case JOptionPane.NO_OPTION:
                System.exit(0);
            default:
                break;
            }
        }
        else
        {
            // Clearing shouldRun lets a running simulation's loops stop at the next block check.
            shouldRun = false;
            processingThread = null;
            System.exit(0);
        }
    }

    public void run()
    {
        try
        {
            // a cancelled earlier run must not block this one
            shouldRun = true;
            // isModified is set as soon as a run starts, so Quit asks to save even after a
            // cancelled run.
            isModified = true;
            // Start and Open stay disabled while the loops read sourceImage, w, h and the shared
            // buffers; they are re-enabled after the try block.
            startButton.setEnabled(false);
            fileOpen.setEnabled(false);
            Document doc = resultsDisplay.getDocument();
            // get the user settings
            int transform = transformCombo.getSelectedIndex();
            double epsilon = ((Double)epsilonSpinner.getValue()).doubleValue();
            cct.setEpsilon(epsilon);
            int Lburst = ((Integer)LburstSpinner.getValue()).intValue();
            // For example, a spinner value of -3.0 gives PER = 0.001 for every channel.
            double PER = Math.pow(10d, ((Double)PERspinner.getValue()).doubleValue());
	    boolean faultyChannel = enableFaultyChannelCheck.isSelected();
	    boolean globalEstimator = enableGlobalEstimator.isSelected();
	    boolean reuseErrorpatterns = reuseErrorPatternCheck.isSelected();
	    for (int k=0; k<MBq; k++) {
		// Channel parameters change only when the faulty channel is on; histograms are reset on
		// every run, so the entropy covers only this run.
		if (faultyChannel)
		    channels[k].setParameters(PER, Lburst);
		histograms[k].reset();
	    }
            // write in the results window
	    Date start = new Date();
            doc.insertString(doc.getLength(), "\nNew simulation run started at " + start.toString(), null);
	    String simParameters = "\n Transformation: ";
	    simParameters += transformCombo.getSelectedItem();
	    if (transform == TransformCCT) {
		simParameters += " with epsilon=";
		simParameters += epsilon;
	    }
	    if (globalEstimator)
		simParameters += "\n Using global estimator.";
	    simParameters += "\n macroblock size: ";
	    simParameters += Integer.toString(MB_size);
            doc.insertString(doc.getLength(), simParameters, null);
	    String channelParameters;
	    if (faultyChannel) {
		channelParameters = "\n Channel: PER=";
		channelParameters += Double.toString(PER);
		channelParameters += " Lburst=";
		channelParameters += Lburst;
	    } else {
		channelParameters = "\n Channel: undistorted.";
	    }
            doc.insertString(doc.getLength(), channelParameters, null);
            // divide the image into macroblocks of 8x8 and calculate the Covariance matrix
	    int macroblocks = w*h/MBq;
	    int current_mb = 0;
	    // Row mb of x holds one block's 64 gray values, row by row, so pixel (mx, my) sits at
	    // index my*8+mx; xr uses the same layout.
	    double [][] x = new double[macroblocks][MBq];
            // here error patterns for the whole image...
	    if (errorpatterns == null) {
		errorpatterns = new int[macroblocks][];
		// Until the channels draw them, the patterns count every coefficient as received.
		for (int k=0; k<macroblocks; k++)
		    errorpatterns[k] = onepattern.clone();
		// New patterns are drawn from the channels even when reuse is ticked.
		reuseErrorpatterns = false;
                // Reuse becomes selectable from the next run on.
                reuseErrorPatternCheck.setEnabled(true);
            }
            // The bar spans both pixel passes: the first counts 1..macroblocks and the third
            // continues from macroblocks+1 to 2*macroblocks.
            progressMonitor = new ProgressMonitor(this, "Simulating transmission", "", 0, macroblocks*2);
            progressMonitor.setProgress(0);
            progressMonitor.setMillisToDecideToPopup(ONE_SECOND);
            double errorVariance = 0;
	    double signalVariance = 0;
            // 3 runs: 1st get the macroblocks from original image
	    for (int yp=0; yp<h  && shouldRun; yp+= MB_size)
		for (int xp=0; xp<w && shouldRun; xp+= MB_size) {
		    for (int my=0, k=0; my<MB_size; my++)
			for (int mx=0; mx<MB_size; mx++)
			    x[current_mb][k++] = sourceImage.getRGB(xp+mx, yp+my) & 0xff;
                    progressMonitor.setProgress(++current_mb);
                    shouldRun = ! progressMonitor.isCanceled();
                }
            // 2nd get the covariance matrix
	    if (globalEstimator || transform == TransformKLT) {
		double scale = 1d/macroblocks;
		for (int r=0; r<MBq; r++)
		    for (int c=r; c<MBq; c++) {
			double tmp = 0f;
			for (int mb=0; mb<macroblocks; mb++) {
			    double[] v = x[mb];
			    tmp += v[r] * v[c];
			}
			Rxx[r][c] = Rxx[c][r] = tmp*scale;
		    }
            }
	    // setup the KLT
	    OrthoNormalLinearTransform linearTransform = null;
	    Matrix Tinv = null;
	    // The KLT is built from Rxx, and its inverse is taken as the transpose of its transform
	    // matrix; a construction failure is only printed.
	    if (transform == TransformKLT) {
		try {
		    linearTransform = new KLT(Rxx);
		    Tinv = new Matrix(linearTransform.getTransformMatrix()).transpose();
		} catch (Exception e) {
		    System.err.println(e.getMessage());
		}
	    }
	    // select the transformation
	    switch (transform) {
		case TransformDCT:
		    linearTransform = dct;
		    Tinv = new Matrix(linearTransform.getTransformMatrix()).transpose();
		    break;
		case TransformCCT:
		    linearTransform = cct;
		    // CCT supplies its own inverse matrix instead of a transpose.
		    Tinv = new Matrix(cct.getTinv());
		    break;
		case TransformIdent:
		    linearTransform = ident;
		    Tinv = new Matrix(linearTransform.getTransformMatrix()).transpose();
		    break;
		default:
		    // KLT
		    break;
	    }
	    // The estimator is built only when the global option is ticked, from Rxx, the forward
	    // matrix and the inverse matrix chosen above.
	    GlobalOptEstimator estimator = globalEstimator ? new GlobalOptEstimator(new Matrix(Rxx), 
		    					new Matrix(linearTransform.getTransformMatrix()), 
							Tinv) : null;
            // 3rd transfer the macroblocks and estimate
	    current_mb = 0;
	    for (int yp=0; yp<h && shouldRun; yp+= MB_size)
		for (int xp=0; xp<w && shouldRun; xp+= MB_size) {
		    // The forward transform writes the block's 64 coefficients into the shared buffer y,
		    // which the histograms, the error pattern and the reconstruction then use in that
		    // order.
		    linearTransform.transform(x[current_mb], y);
		    for (int k=0; k<MBq; k++) {
			try {
			    // An exception for one coefficient is printed and the loop continues with the
			    // next, so one bad value does not end the run.
			    histograms[k].addValue(y[k]);
			} catch (Exception e) {
			    System.err.println(e.getMessage());
			}
			}
		    // only generate new error pattern if necessary
		    int [] errorpattern = errorpatterns[current_mb];
		    if (faultyChannel) {
			if (! reuseErrorpatterns)
			    for (int k=0; k<MBq; k++)
				errorpattern[k] = channels[k].getState();
			for (int k=0; k<MBq; k++)
			    y[k] *= errorpattern[k];
		    } else
			errorpattern = onepattern;

			// The global estimator receives the pattern along with the damaged coefficients;
			// otherwise the plain inverse transform rebuilds the block into xr.
			if (globalEstimator)
			    estimator.estimate(y, xr, errorpattern);
			else
		    		linearTransform.inv_transform(y, xr);
		    for (int my=0, k=0; my<MB_size; my++)
			for (int mx=0; mx<MB_size; mx++) {
			    double val = xr[k];
			    // Begrenzung auf 0..255, before the value goes into the images and the error sums.
			    if (val < 0.0) val = 0.0;
			    // Clipping keeps val in 0..255, so the packed pixel and the difference below fit
			    // in one byte.
			    if (val > 255.0) val = 255.0;
			    signalVariance  += val*val;
			    // The cast truncates, e.g. 127.9 becomes 127, and the two shifts copy that gray
			    // byte into all three colour channels.
			    int rgb = (int)val;
			    rgb |= rgb <<= 8;
			    rgb |= rgb <<= 8;
			    // The error compares the clipped value with the original pixel: a reconstruction
			    // of 270 clipped to 255 against an original of 250 gives d = 5.
			    final double d = Math.abs(val - x[current_mb][k++]);
			    errorVariance += d*d;
			    // Both values lie in 0..255, so d fits one byte and larger errors show as brighter
			    // pixels in the difference image.
			    int diff = (int)d;
			    diff |= diff <<= 8;
			    diff |= diff <<= 8;
			    destImage.setRGB(xp+mx, yp+my, rgb);
			    diffImage.setRGB(xp+mx, yp+my, diff);
		    }
		    progressMonitor.setProgress(++current_mb + macroblocks);
		    shouldRun = ! progressMonitor.isCanceled();
            }
	    // Both sums cover the w*h pixels of the processed area, so after scaling they are mean
	    // squares per pixel.
	    final double norm = 1.0/(w*h);
	    errorVariance *= norm;
	    signalVariance *= norm;
	    // The ratio uses the mean square of the reconstructed pixels over the mean square error,
	    // e.g. 10000 over 100 gives 20 dB; a zero error makes the ratio infinite.
	    double SNR = 10.0 * Math.log10( signalVariance / errorVariance );
	    // The peak value 255 is squared; for example, an error variance of 650.25 gives
	    // 10*log10(100) = 20 dB.
	    double pSNR = 10.0 * Math.log10( 255.0d * 255.0d / errorVariance );
	    doc.insertString(doc.getLength(), "\n Results:\n SNR_dB=" + String.format("%.2f dB", SNR), null);
	    doc.insertString(doc.getLength(), "\n pSNR_dB=" + String.format("%.2f dB", pSNR), null);
	    double H = 0d;
	    for (int k=0; k<MBq; k++)
		H += histograms[k].calculateEntropie();
	    // Multiplying by macroblocks and dividing by w*h is the same as dividing by 64, e.g. a
	    // summed entropy of 128 gives 2.00.
	    H *= macroblocks;
	    H /= (w*h);
	    doc.insertString(doc.getLength(), "\n Entropy =" + String.format("%.2f ", H) + "Bit/Pixel", null);
            progressMonitor.close();
            // force a redraw
            rightIcon.setImage(shownImage);
            rightImage.repaint();
            Date end = new Date();
            doc.insertString(doc.getLength(), "\nSimulation run endet at " + end.toString(), null);
        }
        catch(BadLocationException e)
        {
        }
        // These lines follow the try block, so a caught BadLocationException still re-enables the
        // buttons.
        startButton.setEnabled(true);
        fileOpen.setEnabled(true);
    }

    private String getExtension(String s)
    {
        // For example, "out.PNG" gives "png"; "png" without a dot, ".png" with the dot first and
        // "out." with nothing after the dot all give null.
        String extension = null;
        int i = s.lastIndexOf('.');
        if(i > 0 && i < s.length() - 1)
            extension = s.substring(i+1).toLowerCase();
        return extension;
    }

    /**
     * Checking both press and release covers platforms whose popup trigger comes on either event.
     */
    class PopupListener extends MouseAdapter
    {
        public void mousePressed(MouseEvent e)
        {
            showPopup(e);
        }

        public void mouseReleased(MouseEvent e)
        {
            showPopup(e);
        }

        private void showPopup(MouseEvent e)
        {
            if(e.isPopupTrigger())
                editMenu.show(e.getComponent(), e.getX(), e.getY());
        }
    }


    private JMenuItem fileOpen;
    private JMenuItem fileSave;
    private JMenuItem fileSaveAs;
    private JMenuItem fileQuit;
    private JMenuItem editSave;
    private JMenuItem editSaveAs;
    private JMenuItem editCopyClipboard;
    private JMenuItem editClear;
    private JMenuItem helpAbout;
    private JCheckBoxMenuItem viewShowTransferredImage;
    private JCheckBoxMenuItem viewShowDifferenceImage;
    private JPopupMenu editMenu;
    // the displayed source image in the left image label
    private BufferedImage sourceImage = null;
    private BufferedImage destImage = null;
    private BufferedImage diffImage = null;
    /**
     * Points to destImage or diffImage, as chosen in the View menu; File Save writes this image.
     */
    private BufferedImage shownImage = null;
    private ImageIcon leftIcon;
    private JLabel leftImage;
    private ImageIcon rightIcon;
    private JLabel rightImage;
    private Toolkit toolkit = Toolkit.getDefaultToolkit();
    /**
     * Target of File Save, set by Save As and kept for later saves.
     */
    private File file;
    private int w; // in Pixel
    private int h; // in Pixel
    /**
     * Set when a run starts and cleared by a successful image save; Quit checks it before exiting.
     */
    private boolean isModified = false;
    private JButton startButton;
    private JTextArea resultsDisplay;
    private JComboBox transformCombo;
    private final String[] transformations = {"DCT", "CCT", "Identity", "KLT"};
    private static final int TransformDCT = 0;
    private static final int TransformCCT = 1;
    private static final int TransformIdent = 2;
    private static final int TransformKLT = 3;
    private JSpinner epsilonSpinner;
    private JCheckBox enableFaultyChannelCheck;
    private JCheckBox enableGlobalEstimator;
    private JCheckBox reuseErrorPatternCheck;
    private JSpinner PERspinner;
    private JSpinner LburstSpinner;
    /**
     * Holds the last started simulation thread; actionStart checks it so that only one runs.
     */
    private Thread processingThread = null;
    /**
     * Read by run()'s block loops; the progress monitor's cancel and Quit set it false.
     */
    private boolean shouldRun = true;
    private File resultFile;
    // m = log_2 MacroblockSize
    private static final int m = 3;
    /**
     * 8 pixels, and MBq = 64 pixels per block.
     */
    private static final int MB_size = (1<<m); // 8
    /**
     * 64 values per block, the length of every per-block array and the count of channels and
     * histograms.
     */
    private static final int MBq = (MB_size*MB_size);
    // here the Kovarianz-Matrix for the whole image is stored
    private double [][] Rxx; // covariance matrix
    // storage for the coded Pixel
    private double [] y;
    // partly reconstructed signal
    private double [] xr;
    // error patterns
    private int [] onepattern;
    /**
     * One stored pattern per macroblock; null after an image is opened, until the next run creates
     * the set.
     */
    private int [][] errorpatterns = null;
    private ProgressMonitor progressMonitor;
    public static final int ONE_SECOND = 1000; // ms
    private DCT dct;
    private CorrelatingTransform cct;
    private IdentityTransform ident;
    private GilbertElliotChannel[] channels;
    private Histogramm [] histograms;
}
