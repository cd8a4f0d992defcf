package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A fixed-size picture that paints itself at a position with a Graphics anchor (an icon).
 */
public interface Paintable {
	int getWidth();

	int getHeight();

	/**
	 * x and y place the anchor point, as with Graphics.drawImage.
	 */
	void paint(Graphics g, int x, int y, int anchor);
}
