/*
 * Runs the game as a MIDlet: the constructor builds the canvas and loop on one display, startApp
 * shows the canvas before starting the loop, and destroyApp drops both and tells the platform it
 * has ended.
 */
package Speeds;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Speeds_2 extends MIDlet {
	
	private Display display;
	private MainCanvas game = null;
    private GameLoop loop = null;
    private static Speeds_2 instance = null;
    
    public Speeds_2 () {
        display = Display.getDisplay (this);
        game = new MainCanvas (display);
        // getInstance returns null until this constructor has run.
        instance = this;
        loop = new GameLoop (display, game);
    }

    public void startApp () {
        game.showOnDisplay ();
        loop.start ();
    }

    public static Speeds_2 getInstance () {
        return instance;
    }
    
    public void pauseApp () {

    }

    public void destroyApp (boolean unconditional) {
        game = null;
        loop = null;
        display.setCurrent(null);
        notifyDestroyed();
    }
}
