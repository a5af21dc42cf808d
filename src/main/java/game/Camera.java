/*
 * Holds one shared view offset and size. Each update recomputes the offset from either the active
 * actor or the scene's selection point. It then clamps that offset inside the map, whose size is
 * measured in 16-pixel tiles; centerOn and reset write the same shared instance directly.
 */
package game;

import unnamed.Actor;

public final class Camera {
	// 位置轨迹 clip
	public static Camera instance = new Camera();
	public int offsetX, offsetY, viewWidth, viewHeight;
	public byte mode = Camera.MODE_FOLLOW_HERO;

	public static void setMode(byte m) {
		instance.mode = m;
	}

	public static void reset(int worldW, int worldH) {
		instance.offsetX = 0;
		instance.offsetY = 0;
		instance.viewWidth = 240;
		instance.viewHeight = 320;
	}

	public static void centerOn(int x, int y) {
		instance.offsetX = x - (instance.viewWidth >> 1);
		instance.offsetY = y - (instance.viewHeight >> 1);
	}

	final void update() {
		if (mode == MODE_FOLLOW_HERO && Actor.activeTarget != null) { // 镜头跟着当前英雄
			offsetX = (int) Actor.activeTarget.posX - (instance.viewWidth >> 1) + 8; // 16/2
			offsetY = (int) Actor.activeTarget.posY - (instance.viewHeight >> 1) + 8; // 16/2
		}

		if (mode == MODE_FOLLOW_SELECTION && SaveManager.state == SaveManager.STATE_GAME) {
			offsetX = GameScene.instance.pixelX - (instance.viewWidth >> 1) + 8;
			offsetY = GameScene.instance.pixelY - (instance.viewHeight >> 1) + 8;
		}

		// 限制在地图范围内
		if (GameMap.instance != null) {
			if (offsetX < 0)
				offsetX = 0;
			// Map width is in 16-pixel tiles, so a 20-tile map is 320 pixels and a 240-wide view
			// stops at offset 80. A map narrower than the view ends with a negative offset,
			// because this check runs after the zero check.
			if (offsetX > (GameMap.instance.width << 4) - viewWidth)
				offsetX = (GameMap.instance.width << 4) - viewWidth;
			if (offsetY < 0)
				offsetY = 0;
			if (offsetY > (GameMap.instance.height << 4) - viewHeight)
				offsetY = (GameMap.instance.height << 4) - viewHeight;
		}
	}

	// 跟着英雄，跟着光标
	public static final byte MODE_FOLLOW_HERO = 0;
	public static final byte MODE_FOLLOW_SELECTION = 10;
}
