/*
 * A MIDlet whose three lifecycle methods are all empty.
 */
import javax.microedition.midlet.MIDlet;

public class ViMap extends MIDlet {

    protected void destroyApp(boolean unconditional) {
    }
    protected void pauseApp() {
    }
    protected void startApp() {
    }

}
