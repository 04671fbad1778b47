import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RagMerchant extends MIDlet{
	static Display display=null;
	static MerchantGameCanvas game= null;
	static RagMerchant midlet = null;
	/**
	 * The platform calls this at launch and after every resume, so each call builds a new canvas.
	 */
	protected void startApp() throws MIDletStateChangeException{
		display = Display.getDisplay(this);
		game =new MerchantGameCanvas();
		display.setCurrent(game);
		midlet = this;
		game.run();
	}
	protected void pauseApp(){}
	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {}
}
