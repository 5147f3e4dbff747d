/*
 * Lists the SVG resource names in an implicit menu, loads the chosen one as text and hands it to a
 * new SvgCanvas for drawing. The constructor stores the instance in the static Main so the canvas
 * can later switch the display back to this menu. startApp must set dsp before showMenu runs,
 * because showMenu uses it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class SVGParser extends MIDlet implements CommandListener{ 
	public static SVGParser Main;
	public List menu;	
	public Display dsp;	
	
	private Command exitCommand= new Command("Выход",Command.EXIT,0);	
	/**
	 * Each name becomes the resource path /svg/<name>.svg. A name's menu index equals its array
	 * index, and commandAction relies on that.
	 */
	private String[] menuItems={"1a", "5", "bs", "circle", "coords", "f", "home", "j0j", "lr", "nytree", "p", "star", "t", "test1.2", "test1.6", "v1.4", "x3"};
	public String svgS;
		
	public SVGParser(){
		Main=this;
	}
	public void startApp() {	
		dsp=Display.getDisplay(this);
	    showMenu();  
    }
    public void pauseApp() {
    }
    public void destroyApp(boolean unconditional){
    	notifyDestroyed();
    }
    public void showMenu(){
    	menu=new List("Выбор SVG",List.IMPLICIT);
        for(int i=0;i<menuItems.length;i++) menu.append(menuItems[i], null);
        menu.append("Выход", null);
        menu.addCommand(exitCommand);
        menu.setCommandListener(this);
        Main.dsp.setCurrent(menu);
    }  
    public void commandAction(Command c, Displayable d) {
		int index=menu.getSelectedIndex();
		// The index one past the file names is the exit entry appended in showMenu.
		if(index==menuItems.length||c==exitCommand){
			Main.destroyApp(true);
        }  
		else if(c==List.SELECT_COMMAND){
			// Selecting "star" loads /svg/star.svg.
			svgS=getStr("/svg/"+menuItems[index]+".svg");
			Main.dsp.setCurrent(new SvgCanvas(svgS));
		}       
    } 
    /**
     * Reads the resource byte by byte and widens each byte to a char. On any exception the text
     * read so far is returned.
     */
    public String getStr(String ResName) {				
		DataInputStream din = new DataInputStream(this.getClass().getResourceAsStream(ResName));		
		StringBuffer sb = new StringBuffer();
		try {							
			int ch;					
			while((ch = din.read()) != -1){ 
				// map single-byte Cyrillic (0xC0-0xFF) to Unicode
				if (ch>=0xc0 && ch <= 0xFF) ch-=  0xC0 - 0x410; 			
				sb.append((char) ch);
			}			
			din.close();  
		} catch (Exception ioe) { System.err.println("ERROR in getStr() "+ioe); }				
		return sb.toString();				
	}	
}
