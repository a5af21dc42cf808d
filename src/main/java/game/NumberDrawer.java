/*
 * Draws an integer as text, anchored at its top-left corner, in the current font.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class NumberDrawer {
	// 用当前字体和颜色在 (x, y) 左上角画出数字
	public static void draw(Graphics g, int value, int x, int y) {
		g.drawString(String.valueOf(value), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
