import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the one GameCanvas, run on a thread of its own; its run() saves and ends the
 * MIDlet when the game stops.
 */
public final class GameMidlet extends MIDlet {
	private GameCanvas canvas;

	protected void startApp() {
		// startApp runs again after every pause; only the first call makes the canvas and its
		// thread.
		if(canvas == null) {
			canvas = new GameCanvas(this);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() { }

	protected void destroyApp(boolean unconditional) {
		GameCanvas.stopGame();
	}
}
