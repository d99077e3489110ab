package temp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with a device font in the Graphics' current colour, and holds the label strings of
 * the current language.
 */
public final class BitmapFont {
	private static final String[] LANGUAGES = { "en", "fr", "de", "es", "it" };

	/** Label strings by id, for the current language. */
	public static String[] strings = new String[69];
	/** Height of one line of the text font. */
	public static int lineGap = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();

	private final Font font;

	public BitmapFont(Font font) {
		this.font = font;
	}

	public int stringWidth(String s) {
		return font.stringWidth(s);
	}

	public int charWidth(char c) {
		return font.charWidth(c);
	}

	/**
	 * Draws s with its left edge at x and its top at y. Like glyphs cut from an image, the text
	 * sets its own clip, and leaves it so.
	 */
	public void drawString(Graphics g, int x, int y, String s) {
		g.setClip(x, y, font.stringWidth(s), font.getHeight());
		g.setFont(font);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws s centred on x, with its top at y. */
	public void drawCentered(Graphics g, int x, int y, String s) {
		drawString(g, x - font.stringWidth(s) / 2, y, s);
	}

	/**
	 * Wraps s at width w and draws its lines first to last (counted from 1), line first at y and
	 * each next one lineGap lower; x is the left edge, or the centre when centred.
	 */
	public void drawWrapped(Graphics g, int x, int y, int w, int first, int last, String s, boolean centred) {
		Vector lines = wrap(w, s);
		for (int n = Math.max(first, 1); n <= last && n <= lines.size(); n++) {
			String line = (String) lines.elementAt(n - 1);
			if (centred) {
				drawCentered(g, x, y + (n - first) * lineGap, line);
			} else {
				drawString(g, x, y + (n - first) * lineGap, line);
			}
		}
	}

	/** Number of lines s takes when wrapped at width w. */
	public int lineCount(int w, String s) {
		return wrap(w, s).size();
	}

	/** Reads the label strings of a language, one per line, from /lang/5800/labels_XX.txt. */
	public void setLanguage(int language) {
		try {
			InputStream stream = getClass().getResourceAsStream("/lang/5800/labels_" + LANGUAGES[language] + ".txt");
			InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
			StringBuffer line = new StringBuffer();
			int id = 0;
			for (int ch = reader.read(); ch != -1 && id < strings.length; ch = reader.read()) {
				if (ch == '\n') {
					strings[id++] = line.toString();
					line.setLength(0);
				} else if (ch != '\r') {
					line.append((char) ch);
				}
			}
			reader.close();
		} catch (IOException e) {
			System.out.println("Labels not read: " + e.getMessage());
		}
	}

	// splits s into lines no wider than w, breaking at spaces; a longer word stands alone
	private Vector wrap(int w, String s) {
		Vector lines = new Vector();
		String line = "";
		int start = 0;
		while (start < s.length()) {
			int end = s.indexOf(' ', start);
			if (end < 0) {
				end = s.length();
			}
			String word = s.substring(start, end);
			if (line.length() > 0 && font.stringWidth(line + " " + word) > w) {
				lines.addElement(line);
				line = word;
			} else {
				line = line.length() > 0 ? line + " " + word : word;
			}
			start = end + 1;
		}
		if (line.length() > 0) {
			lines.addElement(line);
		}
		return lines;
	}
}
