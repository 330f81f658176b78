/*
 * Collects text draws during a frame and paints them later in one pass, each as white text over a
 * black one-pixel shadow, all in one small proportional font. queueText stores up to 256 entries
 * with their clip rectangles and merges near-duplicates. flushText draws the queue and empties it,
 * so it must run each frame for new text to keep being accepted.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextCache {
	private static Font font;
	private static int count;

	static {
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
	}

	/**
	 * The context is ignored; every measurement uses the one static font.
	 */
	private static Font getFont(TextContext context) {
		return font;
	}

	public static int measureChars(TextContext context, char[] chars, int offset,
			int length) {
		return getFont(context).charsWidth(chars, offset, length);
	}

	public static int measureChar(TextContext context, char ch) {
		return getFont(context).charWidth(ch);
	}

	public static int measureString(TextContext context, String s) {
		return getFont(context).stringWidth(s);
	}

	public static int measureSubstring(TextContext context, String s, int offset,
			int length) {
		return getFont(context).substringWidth(s, offset, length);
	}

	/**
	 * Parallel arrays with one slot per queued string; count is the number of slots in use.
	 */
	private static final int CACHE_SIZE = 256;
	private static String[] texts = new String[CACHE_SIZE];
	private static int[] xs = new int[CACHE_SIZE];
	private static int[] ys = new int[CACHE_SIZE];
	private static int[] flags = new int[CACHE_SIZE];
	private static int[] clipX = new int[CACHE_SIZE];
	private static int[] clipY = new int[CACHE_SIZE];
	private static int[] clipW = new int[CACHE_SIZE];
	private static int[] clipH = new int[CACHE_SIZE];

	public static void queueText(TextContext context, PaintContext src, char[] chars, int offset,
			int length, int originX, int originY, int x, int y) {
		// Once 256 entries are queued, further text is dropped until flushText resets count.
		if (count >= texts.length || src == null || chars == null || length <= 0) {
			return;
		}
		String s;
		s = new String(chars, offset, length);

		int textX = x - originX;
		int textY = y - originY;
		// The clip is widened by 2 pixels above and below, so a 10-pixel-high clip at y 20 becomes
		// 14 high at y 18.
		int cx = src.clipX;
		int cy = src.clipY - 2;

		int cw = src.clipWidth;
		int ch = src.clipHeight + 4;

		// an entry with the same text, clip and nearly the same position is reused
		for (int j = 0; j < count; j++) {
			if (texts[j] != null
					&& texts[j].equals(s)
					&& Math.abs(xs[j] - textX) <= 2
					&& Math.abs(ys[j] - textY) <= 2
					&& clipX[j] == cx
					&& clipY[j] == cy
					&& clipW[j] == cw
					&& clipH[j] == ch) {
				// The matched entry takes the new position, so text moving by up to 2 pixels
				// updates its slot instead of taking a new one.
				texts[j] = s;
				xs[j] = textX;
				ys[j] = textY;
				flags[j] = 0;
				clipX[j] = cx;
				clipY[j] = cy;
				clipW[j] = cw;
				clipH[j] = ch;
				return;
			}
		}
		texts[count] = s;
		xs[count] = textX;
		ys[count] = textY;
		flags[count] = 0;
		clipX[count] = cx;
		clipY[count] = cy;
		clipW[count] = cw;
		clipH[count] = ch;
		count++;
	}

	public static void flushText(Graphics g) {
		if (g == null) {
			count = 0;
			return;
		}
		g.setFont(font);
		for (int i = 0; i < count; i++) {
			String s = texts[i];
			if (s != null) {
				g.setClip(clipX[i], clipY[i], clipW[i], clipH[i]);

				// Black copies one pixel right and one pixel down are drawn first, then the white
				// text on top; anchor 20 is TOP | LEFT.
				g.setColor(0);
				g.drawString(texts[i], xs[i] + 1, ys[i], 20);
				g.drawString(texts[i], xs[i], ys[i] + 1, 20);

				g.setColor(0xffffff);
				g.drawString(texts[i], xs[i], ys[i], 20);

				// Clearing slots and count lets the next frame refill the queue; passing a null
				// Graphics only discards it.
				texts[i] = null;
			}
		}
		count = 0;
	}
}
