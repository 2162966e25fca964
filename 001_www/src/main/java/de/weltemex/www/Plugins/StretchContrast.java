package de.weltemex.www.Plugins;

import de.weltemex.www.ImageFilterPlugin;

import java.awt.image.BufferedImage;

import javax.swing.JFrame;

/**
 * Filter zum Verbessern des Kontrastes
 * @see ImageFilterPlugin
 */
public class StretchContrast extends ImageFilterPlugin{
	/**
	 * Konstruktor des Filters
	 * @param parentWindow Referenz auf JFrame in dem das Filter verwendet wird
	 * @see ImageFilterPlugin
	 */
	public StretchContrast(JFrame parentWindow){
		super("Kontrast verbessern","Helligkeit/Kontrast",
			"Volle Ausschöpfung des verfügbaren dynamischen Bereichs.",parentWindow);
	}
	/**
	 * Führt den Filter aus
	 * @param input Das zu filternde Bild
	 * @return Kopie des Eingangsbildes mit dem verbesserten Kontrast
	 */
	public BufferedImage filterImage(BufferedImage input) throws Exception {
		int width=input.getWidth();
		int height=input.getHeight();
		BufferedImage output=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
		// Minimums start at 255 and maximums at 0, so the first pixel read sets all six bounds.
		int min_r=255;
		int max_r=0;
		int min_g=255;
		int max_g=0;
		int min_b=255;
		int max_b=0;
		//Die kleinsten und die größten Farbwerte bestimmen
		for(int y=0;y<height;y++)
			for(int x=0;x<width;x++){
				int rgb=input.getRGB(x,y);
				// The alpha byte is dropped; the output image is TYPE_INT_RGB.
				int blue=rgb&0xFF;
				int green=(rgb>>=8)&0xFF;
				int red=(rgb>>=8)&0xFF;
				if(red<=min_r)
					min_r=red;
				if(red>=max_r)
					max_r=red;
				if(green<=min_g)
					min_g=green;
				if(green>=max_g)
					max_g=green;
				if(blue<=min_b)
					min_b=blue;
				if(blue>=max_b)
					max_b=blue;
			}
		// A uniform channel has nothing to stretch and stays as it is.
		if(max_r==min_r){min_r=0;max_r=255;}
		if(max_g==min_g){min_g=0;max_g=255;}
		if(max_b==min_b){min_b=0;max_b=255;}
		//Faktoren zum Strecken bzw. Stauchen bestimmen
		double scale_red=255d/(max_r-min_r);
		double scale_green=255d/(max_g-min_g);
		double scale_blue=255d/(max_b-min_b);
		//Farbkomponenten modifizieren
		for(int y=0;y<height;y++)
			for(int x=0;x<width;x++){
				int rgb=input.getRGB(x,y);
				int blue=rgb&0xFF;
				int green=(rgb>>=8)&0xFF;
				int red=(rgb>>=8)&0xFF;
				// Maps min to 0 and max to about 255. For example, min 50 and max 200 give scale
				// 1.7, so 125 becomes (int)(75*1.7)=127.
				red=(int)(scale_red*(red-min_r));
				green=(int)(scale_green*(green-min_g));
				blue=(int)(scale_blue*(blue-min_b));
				output.setRGB(x,y,blue|(green<<8)|(red<<16));
			}
		return output;
	}
}
