package temp;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Releases a tune's player through the canvas once the tune has played to its end.
 */
public final class PlayerEventListener implements PlayerListener {
	private final GameCanvas canvas;

	public PlayerEventListener(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void playerUpdate(Player player, String event, Object eventData) {
		if (PlayerListener.END_OF_MEDIA.equals(event)) {
			canvas.stopMusic();
		}
	}
}
