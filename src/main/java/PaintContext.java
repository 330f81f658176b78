/*
 * Wraps a MIDP Graphics with public copies of its colour, clip and translation, so callers read
 * them as fields instead of querying Graphics. Every clip or translate change must go through this
 * class, or the copies go stale. Drawing calls apply the color field first, so setting color takes
 * effect on the next fill or line.
 */
import javax.microedition.lcdui.Graphics;

// Wraps the frame's Graphics. clipX/clipY are the clip origin in device coordinates;
// getClipX()/getClipY() give it in the current (translated) coordinates.
public final class PaintContext {
	public Graphics g;
	public int color;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	public int translateX;
	public int translateY;

	public PaintContext(Graphics g) {
		this.g = g;
		translateX = g.getTranslateX();
		translateY = g.getTranslateY();
		readClip();
	}

	/**
	 * The clip is stored in device coordinates, by adding the translation, so it stays correct
	 * when translate later moves the origin without re-reading the clip.
	 */
	private void readClip() {
		clipX = g.getClipX() + translateX;
		clipY = g.getClipY() + translateY;
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	public int getClipX() {
		return clipX - translateX;
	}

	public int getClipY() {
		return clipY - translateY;
	}

	/**
	 * The color field is applied on every call, so Graphics colour changes made outside this class
	 * never leak into these draws.
	 */
	public void fillRect(int x, int y, int w, int h) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		g.setColor(color);
		g.drawLine(x1, y1, x2, y2);
	}

	public void setClip(int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		readClip();
	}

	public void clipRect(int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
		readClip();
	}

	/**
	 * Only the translation is updated here: clipX and clipY are device-based, so they need no
	 * re-read, and getClipX and getClipY shift them by the new translation.
	 */
	public void translate(int dx, int dy) {
		g.translate(dx, dy);
		translateX += dx;
		translateY += dy;
	}

	// The same members under the other names that the game's code calls them by.
}
