/*
 * Renders a small subset of SVG onto an offscreen image on a background thread and shows it,
 * rotated or mirrored on request. run splits the source on spaces. At each circle, rect, ellipse,
 * line or text tag token it rejoins the next tokenSpan tokens, re-splits them into attributes, and
 * reads quoted integers and color names into fields shared by all tags. A shape is drawn when a
 * token beginning with "/>" is reached; text is drawn as soon as its fill attribute is read. The
 * shared fields are then reset and a repaint is requested. paint copies the buffer through the
 * transform chosen with key 9.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SvgCanvas extends Canvas implements CommandListener, Runnable{
	 public Graphics bufferGraphics;
	 public Image buffer;
	 /**
	  * Rebuilt on every paint from buffer, using the transform for the current rotation.
	  */
	 public Image rotatedBuffer;
	 /**
	  * Holds 0, 90, 180, 270, or -1 for mirrored, and keyPressed cycles through them in that
	  * order.
	  */
	 private int rotation=0;
	 /**
	  * Held by each instance. splitLines and splitAttributes clear them before refilling.
	  */
	 public Vector lines=new Vector();
	 public Vector attributes=new Vector();
	 /**
	  * Number of tokens, the tag included, gathered from each tag onward. With a tag at index 5 of
	  * 30 tokens, indexes 5 to 24 are joined; near the end the window stops at the last token. A
	  * shape whose "/>" token lies outside the window is not drawn.
	  */
	 private int tokenSpan=20;	 
	 private String svgSource, strokeColor, fillColor="",textContent;
	 /**
	  * coordX and coordY hold the center for circle and ellipse, the end point for line, and the
	  * width and height for rect. startX and startY hold the rect corner, the line start or the
	  * text position.
	  */
	 private int coordX, coordY;
	 private int radius, startX,startY, radiusX, radiusY, strokeWidth;
	 /**
	  * Set from the fill and stroke attributes. stroked alone decides whether an outline is drawn.
	  */
	 private boolean filled, stroked;
	 private Command backCommand= new Command("Назад",Command.BACK,0);	
	 	 
	 /**
	  * Full screen mode is set before the buffer is sized, so the buffer matches the whole canvas.
	  * The thread is started last so that run sees every field already assigned.
	  */
	 public SvgCanvas(String svgS){
		setFullScreenMode(true);    	    	
		 svgSource=svgS;
		 addCommand(backCommand);
		 this.setCommandListener(this);
		 buffer = Image.createImage(this.getWidth(), this.getHeight());
		 bufferGraphics = buffer.getGraphics();
		 new Thread(this).start();
	 }	 
	 /**
	  * Each call builds a new transformed copy of the whole buffer, clears to white and centers
	  * the copy. A quarter-turn copy has its width and height swapped, which is why it is centered
	  * rather than placed at the origin.
	  */
	 public final void paint(Graphics g){ 
		 setFullScreenMode(true);
		 int height=buffer.getHeight();
		 int width=buffer.getWidth();
		 if(rotation==0)
		 	 rotatedBuffer=Image.createImage(buffer, 0, 0, width, height, Sprite.TRANS_NONE);	
		 if(rotation==90)
			 rotatedBuffer=Image.createImage(buffer, 0, 0, width, height, Sprite.TRANS_ROT90);
		 if(rotation==180)
			 rotatedBuffer=Image.createImage(buffer, 0, 0, width, height, Sprite.TRANS_ROT180);
		 if(rotation==270)
			 rotatedBuffer=Image.createImage(buffer, 0, 0, width, height, Sprite.TRANS_ROT270);
		 if(rotation==-1)//Mirror
			 rotatedBuffer=Image.createImage(buffer, 0, 0, width, height, Sprite.TRANS_MIRROR ); 		        
		    g.setColor(0xFFFFFF);
		    g.fillRect(0,0,width,height);
		    g.drawImage(rotatedBuffer, width/2, height/2, Graphics.VCENTER|Graphics.HCENTER);		    
	 }
	 
	 /**
	  * An empty name (no fill attribute) is black. Unrecognised names leave the current color
	  * unchanged.
	  */
	 private void applyColor(String str){
		 if(str.equals("")) bufferGraphics.setColor(0, 0, 0);
		 if(str.equals("yellow")) bufferGraphics.setColor(255, 255, 0);
		 if(str.equals("pink")) bufferGraphics.setColor(255, 192, 203);
		 if(str.equals("orange")) bufferGraphics.setColor(255, 165, 0);
		 if(str.equals("gold")) bufferGraphics.setColor(255, 215, 0);
		 if(str.equals("lime")) bufferGraphics.setColor(0, 255, 0);
		 if(str.equals("red")) bufferGraphics.setColor(255, 0, 0);
		 if(str.equals("green")) bufferGraphics.setColor(0, 128, 0);
		 if(str.equals("blue")) bufferGraphics.setColor(0, 0, 255);
		 if(str.equals("black")) bufferGraphics.setColor(0, 0, 0);
		 if(str.equals("white")) bufferGraphics.setColor(255, 255, 255);
		 if(str.equals("purple")) bufferGraphics.setColor(128, 0, 128);
		 if(str.equals("maroon")) bufferGraphics.setColor(128, 0, 0);		
		 if(str.equals("#0")) bufferGraphics.setColor(0, 0, 0);	
		//HEX
		 if(str.length()==7&&str.charAt(0)=='#'){
			 String value=str.substring(1,str.length());
			 int trueColor=Integer.parseInt(value,16);//convert string to color
			 bufferGraphics.setColor(trueColor);
		 }
	 }
	 /**
	  * Key 9 steps rotation from 0 to 90, 180, 270, then -1 for the mirror, then back to 0. At 270
	  * the else branch sets -1, and at -1 it sets 0.
	  */
	 public final void keyPressed(int keyCode){
		 if (keyCode==KEY_NUM9) {
			 if(rotation>=0&&rotation<270)
				 rotation+=90;
			 else{
				 if (rotation<0) rotation=0;
				 if (rotation>=270) rotation=-1;
			 }
			 repaint();
		 }
	 }
	 public final void run(){ 
		 setFullScreenMode(true);	    	    	
		  int i=0;
		  // Splitting happens only at spaces, so a tag is recognised only when it is a whole
		  // space-separated token. A token such as a line break joined to "<circle" does not
		  // match.
		  splitLines(svgSource," ");
		  while (i<lines.size()){
			  	if(lines.elementAt(i).equals("<circle")){
			  		int counter=i;
			  		int chunkOffset=counter+tokenSpan<lines.size()? counter+tokenSpan : lines.size();
			  		String tempS="";
			  		while(counter<chunkOffset){
			  			// Rejoining with spaces lets splitAttributes work on just this tag's
			  			// window.
			  			tempS=tempS + lines.elementAt(counter).toString()+" ";
			  			counter+=1;	
			  		}
			  		splitAttributes(tempS," ");
			  		for(int j=0; j<attributes.size(); j++){
			  			String attribute=attributes.elementAt(j).toString();
			  			// Each value is read from just after the opening quote up to the next
			  			// quote, so cx="50" yields 50. A value that is not an integer throws and
			  			// ends this thread.
			  			if(attribute.startsWith("cx=")){coordX=Integer.parseInt(attribute.substring(4,attribute.indexOf((char)34, 4)));}
			  			if(attribute.startsWith("cy=")){coordY=Integer.parseInt(attribute.substring(4,attribute.indexOf((char)34, 4)));}
			  			// "r=" cannot match rx= or ry=, since startsWith compares from the first
			  			// character.
			  			if(attribute.startsWith("r=")){radius=Integer.parseInt(attribute.substring(3,attribute.indexOf((char)34, 3)));}			  		
			  			if(attribute.startsWith("fill=")){
			  				fillColor=attribute.substring(6,attribute.indexOf((char)34, 6));
			  				// fill="none" clears filled, and applyColor then leaves the current
			  				// color unchanged.
			  				if(fillColor.equals("none")){filled=false;}else filled=true; 
			  				applyColor(fillColor);			  				
			  			}
			  			if(attribute.startsWith("stroke=")){
			  				strokeColor=attribute.substring(8,attribute.indexOf((char)34, 8));
			  				stroked=true;
			  				applyColor(strokeColor);
			  			}
			  			if(attribute.startsWith("stroke-width=")){strokeWidth=Integer.parseInt(attribute.substring(14,attribute.indexOf((char)34, 14)));}
			  			// Drawing needs a separate token starting with "/>" inside the window.
			  			// Attributes after it are not read because of the break below.
			  			if(attribute.startsWith("/>")){   				    				
			  				// Bounding box of the circle: cx=50, cy=40, r=10 gives corner (40,30)
			  				// and size 20 by 20.
			  				final int leftCorner=coordX-radius;
			  				final int topCorner=coordY-radius;
			  				final int width=radius*2;
			  				final int height=radius*2;
			  				// With no stroke the shape is filled whatever fill said, in the color
			  				// last set.
			  				if(!stroked) filled=true;
			  				if(filled){
			  					// The color is set again here because a stroke attribute may have
			  					// changed it after fill was read.
			  					applyColor(fillColor); 
			  					bufferGraphics.fillArc(leftCorner, topCorner, width, height, 0, 360);
			  				}			  				
				  			if(stroked){
				  				applyColor(strokeColor);
				  				bufferGraphics.drawArc(leftCorner, topCorner, width, height, 0, 360);
				  				// Extra width is drawn inward as concentric arcs one pixel apart.
				  				// A 20-pixel circle with strokeWidth 3 gains arcs 18, 16 and 14
				  				// pixels across.
				  				if(strokeWidth>1)
				  					for(int offset=1; offset<(strokeWidth+1);offset++)
				  						bufferGraphics.drawArc(leftCorner+offset, topCorner+offset, width-(offset*2), height-(offset*2), 0, 360);
				  			}
				  			// Reset so the next tag starts from zero values and an empty fill,
				  			// which applyColor paints black.
				  			filled=false;
				  			stroked=false;
			  				startX=0;
			  				startY=0;
			  				coordX=0;
			  				coordY=0;
			  				radius=0;
			  				radiusX=0;
			  				radiusY=0;
			  				strokeWidth=0;
			  				strokeColor="";
			  				fillColor="";
			  				// repaint lets each shape appear as soon as it is drawn, while parsing
			  				// continues on this thread.
			  				repaint();
			  				attributes.removeAllElements();
				  		    // break leaves only the attribute loop; the outer scan then moves on
				  		    // to the next token.
				  		    break;
			  			}
			  		}
			  	}	
			  	if(lines.elementAt(i).equals("<rect")){
			  		int counter=i;
			  		int chunkOffset=counter+tokenSpan<lines.size()? counter+tokenSpan : lines.size();
			  		String tempS="";
			  		while(counter<chunkOffset){
			  			tempS=tempS + lines.elementAt(counter).toString()+" ";
			  			counter+=1;	
			  		}
			  		splitAttributes(tempS," ");
			  		for(int j=0; j<attributes.size(); j++){
			  			String attribute=attributes.elementAt(j).toString();
			  			// x= and y= do not match rx= or ry=, because startsWith checks from the
			  			// first character.
			  			if(attribute.startsWith("x=")){startX=Integer.parseInt(attribute.substring(3,attribute.indexOf((char)34, 3)));}
			  			if(attribute.startsWith("y=")){startY=Integer.parseInt(attribute.substring(3,attribute.indexOf((char)34, 3)));}
			  			if(attribute.startsWith("rx=")){radiusX=Integer.parseInt(attribute.substring(4,attribute.indexOf((char)34, 4)));}			  		
			  			if(attribute.startsWith("ry=")){radiusY=Integer.parseInt(attribute.substring(4,attribute.indexOf((char)34, 4)));}			  		
			  			// width and height go into coordX and coordY, which the round-rect calls
			  			// take as the size.
			  			if(attribute.startsWith("width=")){coordX=Integer.parseInt(attribute.substring(7,attribute.indexOf((char)34, 7)));}			  		
			  			if(attribute.startsWith("height=")){coordY=Integer.parseInt(attribute.substring(8,attribute.indexOf((char)34, 8)));}			  		
			  			if(attribute.startsWith("fill=")){
			  				fillColor=attribute.substring(6,attribute.indexOf((char)34, 6));
			  				if(fillColor.equals("none")){filled=false;}else filled=true;
			  				applyColor(fillColor);	
			  			}
			  			if(attribute.startsWith("stroke=")){
			  				strokeColor=attribute.substring(8,attribute.indexOf((char)34, 8));
			  				stroked=true;
			  				applyColor(strokeColor);
			  			}
			  			if(attribute.startsWith("stroke-width=")){strokeWidth=Integer.parseInt(attribute.substring(14,attribute.indexOf((char)34, 14)));}
			  			if(attribute.startsWith("/>")){   				
			  				if(!stroked) filled=true;
		  					if(filled){
		  						applyColor(fillColor);		  						
			  					// rx and ry go straight in as the corner arc width and height.
			  					bufferGraphics.fillRoundRect(startX,startY,coordX,coordY,radiusX,radiusY);
			  				}			  				
				  			if(stroked){
				  				applyColor(strokeColor);
				  				bufferGraphics.drawRoundRect(startX,startY,coordX,coordY,radiusX,radiusY);
				  				// Extra width uses square inner rectangles, each inset one more
				  				// pixel. A 40 by 30 rect with strokeWidth 2 gains 38 by 28 and 36
				  				// by 26 outlines.
				  				if(strokeWidth>1)
				  					for(int offset=1; offset<(strokeWidth+1);offset++)
				  						bufferGraphics.drawRect(startX+offset, startY+offset, coordX-(offset*2), coordY-(offset*2));
				  			}
				  			filled=false;
				  			stroked=false;
			  				startX=0;
			  				startY=0;
			  				coordX=0;
			  				coordY=0;
			  				radius=0;
			  				radiusX=0;
			  				radiusY=0;
			  				strokeWidth=0;
			  				strokeColor="";
			  				fillColor="";
			  				repaint();
				  		    break;
			  			}
			  		}
			  	} 	
			  	if(lines.elementAt(i).equals("<ellipse")){
			  		int counter=i;
			  		int chunkOffset=counter+tokenSpan<lines.size()? counter+tokenSpan : lines.size();
			  		String tempS="";
			  		while(counter<chunkOffset){
			  			tempS=tempS + lines.elementAt(counter).toString()+" ";
			  			counter+=1;	
			  		}
			  		splitAttributes(tempS," ");
			  		for(int j=0; j<attributes.size(); j++){
			  			String attribute=attributes.elementAt(j).toString();
			  			if(attribute.startsWith("cx=")){coordX=Integer.parseInt(attribute.substring(4,attribute.indexOf((char)34, 4)));}
			  			if(attribute.startsWith("cy=")){coordY=Integer.parseInt(attribute.substring(4,attribute.indexOf((char)34, 4)));} 
			  			if(attribute.startsWith("rx=")){radiusX=Integer.parseInt(attribute.substring(4,attribute.indexOf((char)34, 4)));}
			  			if(attribute.startsWith("ry=")){radiusY=Integer.parseInt(attribute.substring(4,attribute.indexOf((char)34, 4)));}
			  			if(attribute.startsWith("fill=")){
			  				fillColor=attribute.substring(6,attribute.indexOf((char)34, 6));
			  				if(fillColor.equals("none")){filled=false;}else filled=true; 
			  				applyColor(fillColor);			  				
			  			}
			  			if(attribute.startsWith("stroke=")){
			  				strokeColor=attribute.substring(8,attribute.indexOf((char)34, 8));
			  				stroked=true;
			  				applyColor(strokeColor);
			  			}
			  			if(attribute.startsWith("stroke-width=")){strokeWidth=Integer.parseInt(attribute.substring(14,attribute.indexOf((char)34, 14)));}
			  			if(attribute.startsWith("/>")){   				    				
			  				// Bounding box of the ellipse: cx=50, rx=20 gives left edge 30 and
			  				// width 40.
			  				final int leftCorner=coordX-radiusX;
			  				final int topCorner=coordY-radiusY;
			  				final int width=radiusX*2;
			  				final int height=radiusY*2;
			  				if(!stroked) filled=true;
			  				if(filled){
			  					applyColor(fillColor);
			  					bufferGraphics.fillArc(leftCorner, topCorner, width, height, 0, 360);		  					
			  				}			  				
				  			if(stroked){
				  				applyColor(strokeColor);
				  				bufferGraphics.drawArc(leftCorner, topCorner, width, height, 0, 360);
				  			}
				  			filled=false;
				  			stroked=false;
			  				startX=0;
			  				startY=0;
			  				coordX=0;
			  				coordY=0;
			  				radius=0;
			  				radiusX=0;
			  				radiusY=0;
			  				strokeWidth=0;
			  				strokeColor="";
			  				fillColor="";
			  				repaint();
			  				attributes.removeAllElements();
				  		    break;
			  			}
			  		}
			  	}
				if(lines.elementAt(i).equals("<line")){
					 int counter=i;
			  		 int chunkOffset=counter+tokenSpan<lines.size()? counter+tokenSpan : lines.size();
			  		 String tempS="";
			  		 while(counter<chunkOffset){
			  		 	tempS=tempS + lines.elementAt(counter).toString()+" ";
			  		 	counter+=1;	
			  		 }
			  		 splitAttributes(tempS," ");			  		
			  		 for(int j=0; j<attributes.size(); j++){
			  		 	String attribute=attributes.elementAt(j).toString();			  		 	
			  		 	if(attribute.startsWith("x1=")){startX=Integer.parseInt(attribute.substring(4,attribute.indexOf((char)34, 4)));}
			  		 	if(attribute.startsWith("y1=")){startY=Integer.parseInt(attribute.substring(4,attribute.indexOf((char)34, 4)));}
			  		 	if(attribute.startsWith("x2=")){coordX=Integer.parseInt(attribute.substring(4,attribute.indexOf((char)34, 4)));}
			  		 	if(attribute.startsWith("y2=")){coordY=Integer.parseInt(attribute.substring(4,attribute.indexOf((char)34, 4)));}
			  			if(attribute.startsWith("stroke=")){
			  				strokeColor=attribute.substring(8,attribute.indexOf((char)34, 8));
			  				stroked=true;
			  				applyColor(strokeColor);
			  			}
			  			if(attribute.startsWith("stroke-width=")){strokeWidth=Integer.parseInt(attribute.substring(14,attribute.indexOf((char)34, 14)));}				  			
			  		 	// A line is drawn only when a stroke attribute was seen; filled plays no
			  		 	// part here.
			  		 	if(attribute.startsWith("/>")){ 			  		 							  		 			   				
				  			if(stroked){
				  				applyColor(strokeColor);
				  				bufferGraphics.drawLine(startX, startY, coordX, coordY);
				  				// Extra width adds copies shifted down and right by 1 up to
				  				// strokeWidth pixels. With strokeWidth 2, a line from (0,0) to
				  				// (10,0) gains lines from (1,1) to (11,1) and from (2,2) to
				  				// (12,2).
				  				if(strokeWidth>1)
				  					for(int offset=1; offset<(strokeWidth+1);offset++)
				  						bufferGraphics.drawLine(startX+offset, startY+offset, coordX+offset, coordY+offset);			  				
				  			}
				  			filled=false;
				  			stroked=false;
			  				startX=0;
			  				startY=0;
			  				coordX=0;
			  				coordY=0;
			  				radius=0;
			  				radiusX=0;
			  				radiusY=0;
			  				strokeWidth=0;
			  				strokeColor="";
			  				fillColor="";
			  				repaint();
				  		    break;
			  		 	}
			  		}
			  	}  
				if(lines.elementAt(i).equals("<text")){
					int counter=i;
					int chunkOffset=counter+tokenSpan<lines.size()? counter+tokenSpan : lines.size();
					String tempS="";
					while(counter<chunkOffset){
						tempS=tempS + lines.elementAt(counter).toString()+" ";
			  			counter+=1;	
			  		}
			  		splitAttributes(tempS," ");
			  		for(int j=0; j<attributes.size(); j++){
			  			String attribute=attributes.elementAt(j).toString();
			  			// x and y must come before fill, because the text is drawn as soon as fill
			  			// is read.
			  			if(attribute.startsWith("x=")){startX=Integer.parseInt(attribute.substring(3,attribute.indexOf((char)34, 3)));}
			  			if(attribute.startsWith("y=")){startY=Integer.parseInt(attribute.substring(3,attribute.indexOf((char)34, 3)));}
			  			if(attribute.startsWith("fill=")){
			  				fillColor=attribute.substring(6,attribute.indexOf((char)34, 6));
			  				if(fillColor.equals("none")){filled=false;}else filled=true;	
			  				applyColor(fillColor);
			  				// text between the next '>' and '<', which may lie in later tokens
			  				int fillAt=tempS.indexOf(attribute)+6;
			  				textContent=tempS.substring(tempS.indexOf((char)62, fillAt)+1,tempS.indexOf((char)60, fillAt));
			  				if(filled){
			  					applyColor(fillColor);
			  					bufferGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			  					// The string's left edge sits at x and its baseline at y.
			  					bufferGraphics.drawString(textContent, startX,startY, Graphics.LEFT|Graphics.BASELINE );
			  				}
			  				filled=false;
			  				stroked=false;
			  				textContent="";
			  				startX=0;
			  				startY=0;
			  				coordX=0;
			  				coordY=0;
			  				radius=0;
			  				radiusX=0;
			  				radiusY=0;
			  				strokeColor="";
			  				fillColor="";
			  				repaint();
				  		    break;
			  			}
			  		}
				 }
		 	 i++;
		 }
	 }	
	 /**
	  * Splits on the first character of delimiter only and drops empty pieces, so "a  b " gives a
	  * and b. Other whitespace stays inside tokens.
	  */
	 private void splitLines(String strString, String delimiter){
		
		lines.removeAllElements();
		String cutString;
		char delimiterChar = delimiter.charAt(0);		
		int stringLength=strString.length();
		cutString="";
		for (int i=0; i<stringLength; i++){
			char C = strString.charAt(i);
			if (C==delimiterChar){
				if(cutString.length()>0){				
				lines.addElement(cutString);			
				cutString="";}
			}else{
				cutString=cutString + C;
			}
		}
		if(cutString.length()>0){
			lines.addElement(cutString);
		}
	 }
	 /**
	  * Same splitting as splitLines, but it writes into attributes.
	  */
	 private void splitAttributes(String strString, String delimiter){
	
		attributes.removeAllElements();
		String cutString;
		char delimiterChar = delimiter.charAt(0);		
		int stringLength=strString.length();
		cutString="";
		for (int i=0; i<stringLength; i++){
			char C = strString.charAt(i);
			if (C==delimiterChar){
				if(cutString.length()>0){				
				attributes.addElement(cutString);			
				cutString="";}
			}else{
				cutString=cutString + C;
			}
		}
		if(cutString.length()>0){
			attributes.addElement(cutString);
		}
	 }
	 /**
	  * Shows the menu held by SVGParser.Main again.
	  */
	 public final void commandAction(Command c, Displayable d){
		 if (c.equals(backCommand)){			 
	         SVGParser.Main.dsp.setCurrent(SVGParser.Main.menu); 
		 } 
	 }
}
