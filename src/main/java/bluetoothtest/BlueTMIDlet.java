package bluetoothtest;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BlueTMIDlet extends MIDlet implements Runnable, CommandListener {

    /**
     * Set by the constructor so that the static quitApp can reach the running MIDlet.
     */
    private static BlueTMIDlet instance;
    protected BlueToothCanvas gCanvas;

    public BlueTMIDlet() {
        instance = this;
    }

    public String getImgPath() {
        return "/images/defaultPlayer.PNG";
    }

    public Sprite getPlayer() {
        return gCanvas.getPlayer();
    }

    /**
     * The canvas is created before the thread starts, because the subclass run methods use gCanvas
     * and getPlayer straight away. Both are made on the first start only, so a resume after a
     * pause goes on with them.
     */
    public void startApp() throws MIDletStateChangeException {
        if (gCanvas != null) return;
        gCanvas = new BlueToothCanvas(getImgPath());
        gCanvas.addCommand(new Command("Exit", Command.EXIT, 1));
        gCanvas.setCommandListener(this);
        Display.getDisplay(this).setCurrent(gCanvas);
        new Thread(this).start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
    
    public void run() {
    }
    
    public void commandAction(Command c, Displayable d) {
        notifyDestroyed();
    }
    
    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
