import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in the device's font, wrapped at spaces within a width and placed by an anchor.
 * HCENTER|VCENTER centres the whole block on x,y, since drawString refuses VCENTER.
 */
public final class TextRenderer {

	private static Font font;

	public static void init() {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	/**
	 * The last argument names the text style; this renderer has one light style for all.
	 */
	public static void draw(Graphics g, String text, int x, int y, int width, int anchor, int style) {
		drawWrapped(g, text, x, y, width, anchor, style);
	}

	public static void drawWrapped(Graphics g, String text, int x, int y, int width, int anchor, int style) {
		if (font == null) {
			init();
		}
		// Each line takes words while they fit; a word wider than the width stands alone.
		String[] lines = new String[text.length() + 1];
		int count = 0;
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf(' ', start);
			if (end < 0) {
				end = text.length();
			}
			int next = end;
			while (next < text.length()) {
				int space = text.indexOf(' ', next + 1);
				if (space < 0) {
					space = text.length();
				}
				if (font.stringWidth(text.substring(start, space)) > width) {
					break;
				}
				next = space;
			}
			lines[count++] = text.substring(start, next);
			start = next + 1;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= count * font.getHeight() / 2;
		}
		g.setFont(font);
		g.setColor(0xF0F0F0);
		for (int i = 0; i < count; i++) {
			g.drawString(lines[i], x, y + i * font.getHeight(), (anchor & ~Graphics.VCENTER) | Graphics.TOP);
		}
	}

	/**
	 * A value from 0 to 6 and back, one step every period milliseconds.
	 */
	public static int pulse(int period) {
		int step = (int) (System.currentTimeMillis() / period % 12);
		if (step > 6) {
			step = 12 - step;
		}
		return step;
	}
}
