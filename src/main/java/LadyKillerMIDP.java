/*
 * MIDlet entry point: the first instance stores itself in a static field and builds the game
 * screen, while the lifecycle callbacks do nothing.
 */
import javax.microedition.midlet.MIDlet;

public class LadyKillerMIDP extends MIDlet {
	
	public static LadyKillerMIDP midlet = null;
	public static final long _id = -1;
	
	public LadyKillerMIDP() {
		// only one running instance is allowed
		if( midlet != null ) {
			exitRequested();
		} else {
			midlet = this;
			
			canvas = new GameScreen();
		}
	}
	
	public void startApp() {
		
	}

	static public GameScreen	canvas = null;

	public void pauseApp() {
		
	}
	
	public void destroyApp(boolean unconditional) {
		
	}
	
	
	public void exitRequested() {
		// Runs the cleanup hook before telling the platform the MIDlet has been destroyed.
		destroyApp(false);
		notifyDestroyed();
	}
	
}
