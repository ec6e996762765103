/*
 * GameCanvasExample: a short example that shows GameCanvas, the 176x220 MIDP 2 screen of another
 * version of the game, which the suite's MIDlet never creates. It is no part of the MIDlet suite
 * (left out of its JAR and JAD); run it from target/classes as the README says.
 * It does only the host's part: LadyKillerMIDP's constructor sets LadyKillerMIDP.midlet (which
 * GameCanvas needs) and starts GameScreen's loop; this stops that loop and shows a GameCanvas.
 */
public class GameCanvasExample extends LadyKillerMIDP {

	public GameCanvasExample() {
		GameScreen.thread = null;
		new GameCanvas();
	}
}
