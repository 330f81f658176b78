/*
 * Starts the game once. The first startApp() builds the GameState, shows it and runs its loop on a
 * new thread, and later calls do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts: it creates the game canvas, shows it and starts its loop.
 */
public class GameMIDlet extends MIDlet {
	private GameState game;

	protected void startApp() {
		if (game == null) {
			game = new GameState(this);
			Display.getDisplay(this).setCurrent(game);
			new Thread(game).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
