import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RagMerchant extends MIDlet{
	static Display display=null;
	static MerchantGameCanvas game= null;
	static RagMerchant midlet = null;
	/**
	 * The platform calls this at launch and after every resume. Only the launch builds the canvas
	 * and starts its frame loop; a resume shows the running canvas again.
	 */
	protected void startApp() throws MIDletStateChangeException{
		if(game!=null){
			display.setCurrent(game);
			return;
		}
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
