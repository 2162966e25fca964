package de.weltemex.www.Plugins;

import de.weltemex.www.ImageFilterPlugin;

import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.ProgressMonitor;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Filter, der den Gauß-Weichzeichner anwendet
 * @see ImageFilterPlugin
 */
public class VariableGaussian extends ImageFilterPlugin{
	protected BufferedImage input=null;
	protected BufferedImage output=null;
	/**
	 * Konstruktor des Filters
	 * @param parentWindow Referenz auf JFrame in dem das Filter verwendet wird
	 * @see ImageFilterPlugin
	 */
	public VariableGaussian(JFrame parentWindow){
		super("Variabler Gauß-Weichzeichner.","Faltung","Gauß-Tiefpaß mit variabler Varianz.",
			parentWindow);
	}
	/**
	 * Führt den Filter aus
	 * @param input Das zu filternde Bild
	 * @return Kopie des Eingangsbildes mit dem weichgezeichneten Bild
	 */
	public BufferedImage filterImage(BufferedImage input) throws Exception{
		JOptionPane optionPane=new JOptionPane();
		JSlider slider=VariableGaussian.getSlider(optionPane);
		Object msg[]={"Wahl der Stärke:",slider};
		optionPane.setMessage(msg);
		optionPane.setMessageType(JOptionPane.QUESTION_MESSAGE);
		optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog=optionPane.createDialog(parentWindow,"Select Value");
		dialog.setVisible(true);
		Object value=optionPane.getValue();
		BufferedImage output=null;
		// Any answer other than OK leaves output null, and null is returned.
		if(value!=null && (value instanceof Integer)){
			int i=((Integer)value).intValue();
			if(i==JOptionPane.OK_OPTION){
				int sigma=((Integer)optionPane.getInputValue()).intValue();
				// N is the odd kernel width covering ±3 sigma; sigma 3 gives N=19 and M=9.
				int N=6*sigma+1;// Füre eine z.B.99% genaue Approximation 6 Sigma an (integralform)
				int M=3*sigma;
				int width=input.getWidth();
				int height=input.getHeight();
				int Nmax=width<height?width:height;// Kleinste Dimension bestimmen
				// Clamp to the largest odd size not above the smaller image side, so the edge strips
				// stay inside the image; for example, Nmax 10 gives M=4 and N=9.
				if(N>Nmax){// Kern passt nur in die halbe Größe (Zyklische Faltung)
					M=(Nmax-1)>>1;
					N=(M<<1)+1;
				}
				int Nq=N*N;//Quadrat der Dimension des Kerns
				float h[]=new float[Nq];//gefaltelter Kern
				double sigmaq=sigma*sigma;
				// The prefactor cancels in the normalization below; only the relative weights
				// matter.
				double prefactor=0.5/(Math.PI*sigmaq);// Vorfaktor berechnen
				double scale=-0.5/sigmaq; // Exponent berechnen
				int k=0; //Index im Array-Kern
				float weight=0f; // Summe des Gewichtes (für Normierung)
				// Kern aufspannen
				for(int u=-M;u<=M;u++){
					double uq=u*u;
					for(int v=-M;v<=M;v++){
						float tmp=(float)(prefactor*Math.exp(scale*(uq+v*v)));
						h[k++]=tmp;
						weight+=tmp;
					}
				}
				// Kern normieren
				weight=1f/weight;
				// The weights now sum to 1, so each output channel is a weighted average of values
				// in 0..255.
				for(k=0;k<Nq;k++)h[k]*=weight;
				ProgressMonitor progress=new ProgressMonitor(parentWindow,"Faltung","",0,(M*2)*(width+height-1));
				progress.setMillisToDecideToPopup(1000);
				progress.setProgress(0);
				output=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
				//Faltung in Abschnitten
				Kernel kernel=new Kernel(N,N,h);
				// EDGE_NO_OP copies source pixels into the border of width M where the kernel does
				// not fit. The four strips below overwrite that border with a wrapped convolution.
				ConvolveOp cop=new ConvolveOp(kernel,ConvolveOp.EDGE_NO_OP,null);
				cop.filter(input,output);
				int pixels=0;
				// Obere Leiste
				for(int y=0;y<M&& !progress.isCanceled();y++){
					for(int x=M;x<width-M;x++){
						int rp=0;
						float val_r=0;
						float val_g=0;
						float val_b=0;
						for(int l=-M;l<=M;l++){
							for(k=-M;k<=M;k++){
								// Adding height before % keeps the row non-negative for offsets
								// down to -height.
								int ypos=(y+l+height)%height;
								// rp walks h in the order it was filled, with rows l outer and
								// columns k inner. The kernel is symmetric, so its orientation
								// does not matter.
								int rgb=input.getRGB(x+k,ypos);
								val_b+=(rgb&0xFF)*h[rp];
								val_g+=((rgb>>=8)&0xFF)*h[rp];
								val_r+=((rgb>>=8)&0xFF)*h[rp++];
							}
						}
						output.setRGB(x,y,(int)val_b|((int)val_g<<8)|((int)val_r<<16));
						progress.setProgress(pixels++);
					}
				}
				// Untere Leiste
				for(int y=height-M;y<height&& !progress.isCanceled();y++){
					for(int x=M;x<width-M;x++){
						int rp=0;
						float val_r=0;
						float val_g=0;
						float val_b=0;
						for(int l=-M;l<=M;l++){
							for(k=-M;k<=M;k++){
								int ypos=(y+l+height)%height;
								int rgb=input.getRGB(x+k,ypos);
								val_b+=(rgb&0xFF)*h[rp];
								val_g+=((rgb>>=8)&0xFF)*h[rp];
								val_r+=((rgb>>=8)&0xFF)*h[rp++];
							}
						}
						output.setRGB(x,y,(int)val_b|(int)(val_g)<<8|(int)(val_r)<<16);
						progress.setProgress(pixels++);
					}
				}
				// Linke Leiste
				for(int y=0;y<height&& !progress.isCanceled();y++){
					for(int x=0;x<M;x++){
						int rp=0;
						float val_r=0;
						float val_g=0;
						float val_b=0;
						for(int l=-M;l<=M;l++){
							for(k=-M;k<=M;k++){
								int xpos=(x+k+width)%width;
								int ypos=(y+l+height)%height;
								int rgb=input.getRGB(xpos,ypos);
								val_b+=(rgb&0xFF)*h[rp];
								val_g+=((rgb>>=8)&0xFF)*h[rp];
								val_r+=((rgb>>=8)&0xFF)*h[rp++];
							}
						}
						output.setRGB(x,y,(int)val_b|(int)(val_g)<<8|(int)(val_r)<<16);
						progress.setProgress(pixels++);
					}
				}
				// Rechte Leiste
				for(int y=0;y<height&& !progress.isCanceled();y++){
					for(int x=width-M;x<width;x++){
						int rp=0;
						float val_r=0;
						float val_g=0;
						float val_b=0;
						for(int l=-M;l<=M;l++){
							for(k=-M;k<=M;k++){
								int xpos=(x+k+width)%width;
								int ypos=(y+l+height)%height;
								int rgb=input.getRGB(xpos,ypos);
								val_b+=(rgb&0xFF)*h[rp];
								val_g+=((rgb>>=8)&0xFF)*h[rp];
								val_r+=((rgb>>=8)&0xFF)*h[rp++];
							}
						}
						output.setRGB(x,y,(int)val_b|(int)(val_g)<<8|(int)(val_r)<<16);
						progress.setProgress(pixels++);
					}
				}
				// On cancel, the unfiltered input is returned.
				if(progress.isCanceled())
					return input;
				else
					progress.close();
			}
		}
		return output;
	}
	/**
	 * The slider limits sigma to 1..10, so sigmaq is never zero and the kernel is at most 61 by
	 * 61.
	 */
	public static JSlider getSlider(final JOptionPane optionPane){
		JSlider slider=new JSlider();
		slider.setMajorTickSpacing(1);
		slider.setMinimum(1);
		slider.setMaximum(10);
		slider.setValue(3);
		// Seeds the input value with the slider default, so pressing OK without moving the slider
		// still yields 3.
		optionPane.setInputValue(Integer.valueOf(3));
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		ChangeListener changeListener=new ChangeListener(){
			public void stateChanged(ChangeEvent changeEvent){
				JSlider theSlider=(JSlider) changeEvent.getSource();
				// Only the final value of a drag is stored.
				if(!theSlider.getValueIsAdjusting())
					optionPane.setInputValue(theSlider.getValue());
			}
		};
		slider.addChangeListener(changeListener);
		return slider;
	}
}
