package de.weltemex.www;

import de.weltemex.www.Plugins.Equalize;
import de.weltemex.www.Plugins.EstimatorFilter;
import de.weltemex.www.Plugins.HaarWaveletEntrauschen;
import de.weltemex.www.Plugins.Invert;
import de.weltemex.www.Plugins.MedianFilter;
import de.weltemex.www.Plugins.SVDFilter;
import de.weltemex.www.Plugins.StretchContrast;
import de.weltemex.www.Plugins.ToGrayScale;
import de.weltemex.www.Plugins.VariableGaussian;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.EventListener;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * Hauptklasse des Programms BildFilter.
 * <p>
 * Das Programm soll eine einfache Oberfläche zum laden von Bildern
 * bieten, ohne Umweg über ein anderes Programm. Desweiteren können hier neue
 * Filter unkompliziert hinzugefügt werden. Ein Konzept für Plugins ist also
 * vorgesehen.
 * <p>
 * Um das Bild rückgängig zu machen werden immer zwei Bilder intern
 * gehalten und abwechselnd modifiziert oder ohne eine Änderung anzubringen auf
 * dem Bildschirm angezeigt.
 * <p>
 * @see de.weltemex.www.PluginManager
 * @see de.weltemex.www.ImageFilterPlugin
 */
public class BildFilter extends JFrame implements EventListener
{
/**
 * Shared by all windows of the process, so that only the last one to close ends the program.
 */
private static int runningInstances=0;
private static String progname="BildFilter";
boolean isModified=false;
/**
 * Null until the first "save as" and again after loading an image; save falls back to saveAs while
 * no file is known.
 */
private File saveFile=null;
private AbstractAction actionFileNew,actionFileOpen,actionFileSave,actionFileSaveAs,actionFileQuit;
public AbstractAction actionUndo;
private AbstractAction actionZoomIn,actionZoomOut,actionZoomReset,actionRedo,actionHelpAbout;
private JLabel imageLabel;
private ImageIcon imageView;
/**
 * Exactly two buffers: the current image and the one before or after it for undo/redo.
 */
private BufferedImage[] imageStack=new BufferedImage[2];
private PluginManager manager=new PluginManager(this);
/**
 * Always 0 or 1, the index of the displayed buffer in imageStack.
 */
private int currentImage=0;
private double zoom;

/**
 * Erzeugt ein BildFilter-Frame ...
 * @param title Überschrift
 * @param filename evtl. zu ladendes Bild
 * @throws HeadlessException kaum anzunehmen
 */
public BildFilter(String title,String filename) throws HeadlessException
{super(title);zoom=1.0;
// Order matters: plugins must be registered before makeMenu builds the Filter menu, actions must
// exist before the menu and toolbar refer to them, and the GUI must exist before loadImage uses
// imageLabel and imageView.
registerPlugins();// zuerst PlugIns regestrieren
initActions();// dann die Actions initalisieren
makeMenu(); // Menü refs. auf Actions
makeGUI();// Hauptfenter erzeugen
setSize(new Dimension(400,400));//TODO Größe fest oder Bildabhängig
if(filename!=null)
  loadImage(new File(filename));
// Counted only after construction has finished, so terminate can match each counted window with
// one decrement.
runningInstances++;
}

public static void main(String[] args)
{
// Opens a separate window for each file given on the command line.
if(args.length!=0){
  for(int k=0;k<args.length;k++)
    {BildFilter mainWindow=new BildFilter(progname,args[k]);
    mainWindow.setVisible(true);
    }
  }
else{
    BildFilter mainWindow=new BildFilter(progname,null);
    mainWindow.setVisible(true);
    }
}

/**
 * Greift auf das momentane Bild (ohne Filter) zu.
 * <P>
 * Wird von den PlugIns zum ändern des momentanen Bildes verwendet.
 * Darf nur gelesen werden, da eine Änderung die Undo/Redo-Funktion
 * durcheinander bringt
 * @return das Bild
 * @see BufferedImage
 */
public BufferedImage getOriginalImage()
{
// Returns the buffer itself, not a copy.
return imageStack[currentImage];
}

public void setFilteredImage(BufferedImage filteredImage)
{
if(filteredImage!=null)
  {
  // Store the result in the other of the two buffers by flipping currentImage between 0 and 1, so
  // the image it was computed from stays in place for a single undo step. Any older image is
  // overwritten.
  imageStack[currentImage^=1]=filteredImage;// Bildpuffer rotieren ...
  setZoomedImage(filteredImage);// ... anzeigen
  setModified();// ... merken
  actionUndo.setEnabled(true);
  actionRedo.setEnabled(false);
  }
System.gc();// Aufräumen versuchen
// Runs even when the plugin produced no result (null), so Open and the filter actions are always
// re-enabled once a plugin reports back.
pluginRunning(true);// Jetzt geht's weiter!
}

@Override
protected void processEvent(AWTEvent e)
{
if(e.getID()==ImageFilterPlugin.ImageCompleteEventID)
  {ImageFilterPlugin plugin=(ImageFilterPlugin)e.getSource();
  setFilteredImage(plugin.getResultImage());
  }
// The close button of the title bar quits like Beenden, instead of only hiding the window.
else if(e.getID()==WindowEvent.WINDOW_CLOSING)
  quit();
else
  super.processEvent(e);
}

public void pluginRunning(boolean enabled)
{
actionFileOpen.setEnabled(enabled);
// Enables or disables Open together with all plugin actions.
manager.enableActions(enabled);
}

/**
 * Da die Änderung am Bild über Filter stattfinden, diese aber außerhalb dieser
 * Klasse implementiert sind, wird dieser Weg eingeschlagen.
 */
public final void setModified()
{isModified=true;
}

/**
 * Registriert alle BildFilter
 * <p>
 * Alle BildFilter werden als Plugins implementiert, das erlaubt, sie schnell
 * hinzuzufügen oder zu entfernen. In dieser Methode erfolgt das Hinzufügen ...
 * @see ImageFilterPlugin
 */
protected final void registerPlugins()
{
    // Registers one Convolution3x3 plugin for each BasicType value.
    Convolution3x3.BasicType[] t=Convolution3x3.BasicType.values();
    for(int k=0;k<t.length;k++)
    manager.registerPlugin(new Convolution3x3(t[k],this));
    manager.registerPlugin(new ToGrayScale(this));
    manager.registerPlugin(new Equalize(this));
    manager.registerPlugin(new StretchContrast(this));
    manager.registerPlugin(new Invert(this));
    manager.registerPlugin(new VariableGaussian(this));
    manager.registerPlugin(new MedianFilter(this));
    manager.registerPlugin(new SVDFilter(this));
    manager.registerPlugin(new EstimatorFilter(this));
    manager.registerPlugin(new HaarWaveletEntrauschen(this));
}

/**
 * Scales for display only; the stack keeps the unscaled image. E.g. zoom 1.5 on a 400x300 image
 * shows 600x450, and the sizes are truncated to int.
 */
protected final void setZoomedImage(BufferedImage image)
{imageView.setImage(image.getScaledInstance(
                          (int)(image.getWidth()*zoom),
                          (int)(image.getHeight()*zoom),
                          Image.SCALE_SMOOTH));
imageLabel.revalidate();
imageLabel.repaint();
}

/**
 * Beenden
 * <P>
 * Bei ungesicherten Änderungen wird nachgefragt:
 * <B>Ja</B> sichert und versucht danach erneut zu beenden,
 * <B>Nein</B> beendet ohne Sichern,
 * <B>Abbrechen</B> tut nichts.
 * @see #terminate()
 */
protected final void quit()
{
// Asks whenever a filter result is unsaved, also after an undo. On a freshly loaded or saved image
// the window closes without asking.
if(isModified)
  switch(JOptionPane.showConfirmDialog(this,
         "Nichtgesicherte Ergebnisse speichern?",progname,JOptionPane.YES_NO_CANCEL_OPTION))
        {
        case JOptionPane.YES_OPTION:
            save();
            // Re-enters quit after saving. If the save failed or the save dialog was cancelled,
            // isModified stays true and the question is asked again.
            quit();
            break;
        case JOptionPane.NO_OPTION:
            terminate();
            break;
        default:
        }
else
  terminate();
}

protected final void terminate()
{if(--runningInstances==0)
  System.exit(0);
else
  this.dispose();
}

/**
 * Sichern des ändigültigen (Be-)Arbeitungs-Status
 */
protected final void save()
{if(saveFile==null)
  saveAs();
else
try{
    // Writes the currently shown buffer, so after an undo it is the earlier image that gets saved.
    String ext=getExtension(saveFile.getName());
    // The format name comes from the file extension, e.g. "bild.png" gives "PNG". Without an
    // extension, or without a writer for it, nothing is written and that is reported.
    if(ext==null||!ImageIO.write(imageStack[currentImage],(ext.toUpperCase()),saveFile))
      throw new IOException(saveFile.getName());
    isModified=false;
    }
catch(IOException e)
     {
     JOptionPane.showMessageDialog(this,"Error while writing image file!\n "
                                   +e.getMessage(),"DemonstratorOptEst",
                                   JOptionPane.ERROR_MESSAGE);
     }
}

protected final void saveAs()
{
JFileChooser dlg=new JFileChooser();
dlg.setDialogType(JFileChooser.SAVE_DIALOG);
dlg.setAcceptAllFileFilterUsed(false);
dlg.addChoosableFileFilter(new ImageFilter(false));
if(dlg.showDialog(this,"Sichern")!=JFileChooser.APPROVE_OPTION)
  dlg.setSelectedFile(null);
try
  {
  saveFile=dlg.getSelectedFile();
  // The selection is dropped when the dialog was cancelled; saveFile is then left null as well.
  if(saveFile==null)// Dialog abgebrochen
    return;
  this.setTitle(progname+saveFile.toURL().getFile());
  save();
  }
catch(MalformedURLException e)
  {
  JOptionPane.showMessageDialog(this,e.getMessage(),progname,JOptionPane.INFORMATION_MESSAGE);
  }
}

/**
 * Laden des Originalbildes
 * @see #loadImage(File)
 */
protected final void open()
{
JFileChooser dlg=new JFileChooser();
dlg.addChoosableFileFilter(new ImageFilter(true));
if(dlg.showDialog(this,"Laden")!=JFileChooser.APPROVE_OPTION)
  dlg.setSelectedFile(null);
File file;
try{
  if((file=dlg.getSelectedFile())!=null)
    {
    BufferedImage old=imageStack[0];
    loadImage(file);
    // The title names the file only when it was loaded.
    if(imageStack[0]!=old)
      this.setTitle(progname+file.toURL().getFile());
    }
  }
catch(MalformedURLException e){
  JOptionPane.showMessageDialog(this, e.getMessage(), progname,
          JOptionPane.INFORMATION_MESSAGE);
    }
}

/**
 * Lädt das angegebene Bild-Objekt
 * <p>
 * Evtl. Bereits geladene Bilder werden ohne Rückfrage ungesichert verworfen
 * und durch das Neu geladene ersetzt. Alle Bearbeitungen am neu geladenen Bild
 * werden wieder auf Null gesetzt.
 * @param file das Dateiobjekt
 */
protected final void loadImage(File file)
{BufferedImage image;
try{
    if(file!=null&&file.exists())
      {
      image=ImageIO.read(file);
      if(image==null)// Lesen ergibt keine erkannte Bildqueller ?
        JOptionPane.showMessageDialog(this,"Konnte Bild nicht öffnen!",progname,JOptionPane.ERROR_MESSAGE);
          else
        {
        // Waits on tracker ID 1. An interruption ends up in the InterruptedException handler
        // below.
        MediaTracker tracker=new MediaTracker(this);
        tracker.addImage(image,1);
        tracker.waitForID(1);
        // Copies pixels one by one into a TYPE_INT_RGB image, so every buffer on the stack has
        // that type. Any alpha channel is dropped. A gray image is drawn instead, which keeps its
        // values, where getRGB would convert them from linear gray to sRGB.
        if(image.getType()!=BufferedImage.TYPE_INT_RGB)
          {int w=image.getWidth(),h=image.getHeight();
          BufferedImage newimage=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
          if(image.getType()==BufferedImage.TYPE_BYTE_GRAY)
            newimage.getGraphics().drawImage(image,0,0,null);
          else
          for(int y=0;y<h;y++)
            for(int x=0;x<w;x++)
              newimage.setRGB(x, y, image.getRGB(x, y));
          image=newimage;
          }
        imageLabel.setSize(new Dimension(image.getWidth(),image.getHeight()));
        imageView.setImage(image);
        zoom=1.0;
        // Loading resets the stack: the new image goes into slot 0, and the old contents of slot 1
        // are no longer reachable through undo, since Undo is disabled below.
        imageStack[currentImage=0]=image;// Puffer setzen & aktueller = 0
        actionUndo.setEnabled(false);
        actionRedo.setEnabled(false);
        actionFileSave.setEnabled(true);
        actionFileSaveAs.setEnabled(true);
        actionZoomIn.setEnabled(true);
        actionZoomOut.setEnabled(true);
        actionZoomReset.setEnabled(true);
        // Filters can only be applied once an image has been loaded.
        manager.enableActions(true);// Filter für Bilder freigeben
        // Die folgende Zeile soll unterdrücken, dass der Bildfilter bei
        // vorzeitigem Beenden auf unbearbeitete Quellen keine Rückfrage startet
        isModified=false;
        // Sichern asks for a file again, so the new image does not overwrite the last one saved.
        saveFile=null;
        this.validate();// Es geht los ...
        }
      }
    }
catch(InterruptedException e)
     {
     JOptionPane.showMessageDialog(this,"Unterbrechnung beim Lesen des Bildes! "+e.getMessage(),progname,JOptionPane.ERROR_MESSAGE);
     }
catch(IOException e)
    {
    JOptionPane.showMessageDialog(this,"Fehler beim Lesen des Bildes!"+e.getMessage(),progname,JOptionPane.ERROR_MESSAGE);
    }
}

/**
 * getExtension
 *
 * Returns the Extension part of a file.
 */
private String getExtension(String filename)
{
  String extension = null;
  // Returns the part after the last dot in lower case, e.g. "Foto.JPG" gives "jpg". It returns
  // null for ".profile" (dot at index 0), for "name." and for names without a dot.
  int i = filename.lastIndexOf('.');
  if ((i > 0) && (i < filename.length() - 1)) {
        extension = filename.substring(i + 1).toLowerCase();
  }
  return extension;
}

// -------------------------------------- Menü

private final void helpAbout()
{
JOptionPane.showMessageDialog(this,progname+" von Max Mustermann",progname,
                              JOptionPane.INFORMATION_MESSAGE);
}

private final void switchImages()
{BufferedImage image=imageStack[currentImage^=1];// Bildpuffer wechseln
// At zoom 1.0 the buffer is shown unscaled, without calling getScaledInstance.
if(zoom!=1.0)
  setZoomedImage(image);
else
  {imageView.setImage(image);
  imageLabel.repaint();
  }
}

private final void initActions()
{
actionFileNew=new AbstractAction("Neu",
                                 new ImageIcon(this.getClass().getResource("New16.gif")))
    {
    public void actionPerformed(ActionEvent e)
      {// Ein neues Frame erzeugen und anzeigen.
      BildFilter mainWindow = new BildFilter(progname,null);
      mainWindow.setVisible(true);
      }
    };
actionFileNew.putValue(javax.swing.Action.SHORT_DESCRIPTION,"Neue Instanz.");

actionFileOpen=new AbstractAction("Öffnen",
                                  new ImageIcon(this.getClass().getResource("Open16.gif")))
    {
    public void actionPerformed(ActionEvent e)
    {BildFilter.this.open();
    }
    };
actionFileOpen.putValue(javax.swing.Action.SHORT_DESCRIPTION,"Öffnen.");

actionFileSave=new AbstractAction("Sichern",
                                  new ImageIcon(this.getClass().getResource("Save16.gif")))
    {
    public void actionPerformed(ActionEvent e)
    {BildFilter.this.save();
    }
    };
actionFileSave.putValue(javax.swing.Action.SHORT_DESCRIPTION,"Sichern");

actionFileSaveAs=new AbstractAction("Sichern als",
                                    new ImageIcon(this.getClass().getResource("SaveAs16.gif")))
    {
    public void actionPerformed(ActionEvent e)
    {BildFilter.this.saveAs();
    }
    };
actionFileSaveAs.putValue(javax.swing.Action.SHORT_DESCRIPTION,"Sichern als");

actionFileQuit=new AbstractAction("Beenden",
                                  new ImageIcon(this.getClass().getResource("Stop16.gif")))
    {
    public void actionPerformed(ActionEvent e)
    {
    BildFilter.this.quit();
    }
    };
actionFileQuit.putValue(javax.swing.Action.SHORT_DESCRIPTION,"Beenden");

actionUndo=new AbstractAction("Rückgängig",
                              new ImageIcon(this.getClass().getResource("Undo16.gif")))
    {
    public void actionPerformed(ActionEvent e)
    {
      switchImages();
      // Undo disables itself and enables Redo, and Redo does the reverse, so the two actions
      // always alternate and can never swap twice in a row.
      setEnabled(false);
      actionRedo.setEnabled(true);
    };
    };
actionUndo.putValue(javax.swing.Action.SHORT_DESCRIPTION,"Rückgängig.");

actionRedo=new AbstractAction("Wiederholen",
                              new ImageIcon(this.getClass().getResource("Redo16.gif")))
    {
    public void actionPerformed(ActionEvent e)
      {
      switchImages();
      setEnabled(false);
      actionUndo.setEnabled(true);
      };
    };
actionRedo.putValue(javax.swing.Action.SHORT_DESCRIPTION,"Wiederholen.");

actionHelpAbout=new AbstractAction("Über...",
                                   new ImageIcon(this.getClass().getResource("About16.gif")))
    {
    public void actionPerformed(ActionEvent e)
    {BildFilter.this.helpAbout();
    }
    };
actionHelpAbout.putValue(javax.swing.Action.SHORT_DESCRIPTION,"Über...");

actionZoomIn=new AbstractAction("Vergrößern",
        new ImageIcon(this.getClass().getResource("ZoomIn16.gif")))
    {
    public void actionPerformed(ActionEvent e)
    {zoom*=1.5;
    setZoomedImage(imageStack[currentImage]);
  };
    };
actionZoomIn.putValue(javax.swing.Action.SHORT_DESCRIPTION,"Vergrößern");

actionZoomOut=new AbstractAction("Verkleinern",
        new ImageIcon(this.getClass().getResource("ZoomOut16.gif")))
    {
    public void actionPerformed(ActionEvent e)
    {zoom/=1.5;
     BufferedImage image=imageStack[currentImage];
     imageView.setImage(image.getScaledInstance(
                            (int)(image.getWidth()*zoom),
                            (int)(image.getHeight()*zoom),
                            Image.SCALE_SMOOTH));
     imageLabel.revalidate();
     imageLabel.repaint();
    };
    };
actionZoomOut.putValue(javax.swing.Action.SHORT_DESCRIPTION,"Verkleinern");

actionZoomReset=new AbstractAction("Originalgröße",
        new ImageIcon(this.getClass().getResource("Zoom16.gif")))
    {
    public void actionPerformed(ActionEvent e)
    {imageView.setImage(imageStack[currentImage]);
     imageLabel.revalidate();
     imageLabel.repaint();
     zoom=1.0;
    }
    };
actionZoomReset.putValue(javax.swing.Action.SHORT_DESCRIPTION,"Originalgröße.");

// These stay disabled until loadImage has an image to work on.
actionFileSave.setEnabled(false);// bei Programmstart, solange kein Bild da ist
actionFileSaveAs.setEnabled(false);
actionUndo.setEnabled(false);// und die Undo
actionRedo.setEnabled(false);// und Redo-Funktionen
actionZoomIn.setEnabled(false);// und die Zoom-Funktionen
actionZoomOut.setEnabled(false);
actionZoomReset.setEnabled(false);
}

private final void makeMenu()
{
JMenuBar menuBar=new JMenuBar();
JMenu fileMenu=new JMenu("Datei");
fileMenu.add(actionFileNew);
fileMenu.add(actionFileOpen);
fileMenu.add(actionFileSave);
fileMenu.add(actionFileSaveAs);
fileMenu.add(actionFileQuit);
menuBar.add(fileMenu);
JMenu editMenu=new JMenu("Bearbeiten");
editMenu.add(actionUndo);
editMenu.add(actionRedo);
menuBar.add(editMenu);
JMenu viewMenu=new JMenu("Ansicht");
viewMenu.add(actionZoomIn);
viewMenu.add(actionZoomOut);
viewMenu.add(actionZoomReset);
menuBar.add(viewMenu);
menuBar.add(manager.createMenu("Filter"));//PlugIns
JMenu helpMenu=new JMenu("Hilfe");
helpMenu.add(actionHelpAbout);
menuBar.add(helpMenu);
   setJMenuBar(menuBar);
}

// ---------------------------------------- Toolbar
private final void makeGUI()
{Container target=getContentPane();
target.setLayout(new BorderLayout());
target.add(makeToolBar(),BorderLayout.NORTH);
JScrollPane scrollpane=new JScrollPane();
imageView=new ImageIcon();
imageLabel=new JLabel(imageView);
scrollpane.getViewport().add(imageLabel);
target.add(scrollpane,BorderLayout.CENTER);
}

private final JToolBar makeToolBar()
{
JToolBar toolbar=new JToolBar(progname);
  toolbar.add(actionFileNew); toolbar.add(actionFileOpen);
  toolbar.add(actionFileSave); toolbar.add(actionFileSaveAs);
  toolbar.add(actionFileQuit);
toolbar.addSeparator();
  toolbar.add(actionUndo); toolbar.add(actionRedo);
toolbar.addSeparator();
  toolbar.add(actionZoomIn); toolbar.add(actionZoomOut);
  toolbar.add(actionZoomReset);
return toolbar;
}
}
