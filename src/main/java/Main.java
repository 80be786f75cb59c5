/*
 * MIDlet entry point: the constructor stores the MIDlet, its Display and a new MainCanvas in
 * static fields for other classes, and startApp shows that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    static Main instance;
    static Display display;
    static MainCanvas canvas;

    public Main() {
        instance = this;
        display = Display.getDisplay(this);
        canvas = new MainCanvas();
    }

    public void startApp() {
        display.setCurrent(canvas);
    }

    public void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
    }

    public final void quit() {
        destroyApp(false);
        notifyDestroyed();
    }
}
