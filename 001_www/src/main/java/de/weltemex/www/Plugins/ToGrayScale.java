/*
 * Builds a grayscale copy by averaging each pixel's red, green and blue bytes into all three
 * channels, counting pixels on a progress monitor.
 */
package de.weltemex.www.Plugins;

import de.weltemex.www.ImageFilterPlugin;

import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.ProgressMonitor;

public class ToGrayScale extends ImageFilterPlugin{
	public ToGrayScale(JFrame parentWindow){
		super("Graustufen","Farben","Konvertiert ein Bild zu Graustufen.",parentWindow);
	}
	public BufferedImage filterImage(BufferedImage input) throws Exception{
		int width=input.getWidth();
		int height=input.getHeight();
		// The range ends at width*height-1 because the counter starts at 0 and rises once per
		// pixel.
		ProgressMonitor monitor=new ProgressMonitor(parentWindow,getPluginName(),"",0,width*height-1);
		monitor.setMillisToDecideToPopup(1000);
		BufferedImage output=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
		int progess=0;
		for(int y=0;y<height;y++)
			for(int x=0;x<width;x++){
				int rgb=input.getRGB(x,y);
				// Mittelwert der drei Farbkomponenten in alle Kanäle schreiben
				int grayscale=(rgb&0xFF);
				grayscale+=((rgb>>=8)&0xFF);
				grayscale+=((rgb>>=8)&0xFF);
				grayscale/=3;
				// Two shifts copy the mean into green and red, so mean 0x40 gives 0x4040, then
				// 0x404040.
				grayscale|=(grayscale<<8);
				grayscale|=(grayscale<<8);
				output.setRGB(x,y,grayscale);
				monitor.setProgress(progess++);
			}
		return output;
	}
}
