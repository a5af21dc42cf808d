/*
 * Its update quits the application at once through Chanwu.quitApp.
 */
package game;

public final class StageSelect {
	// 主菜单最后一项: 退出游戏
	public static void update() {
		Chanwu.quitApp();
	}
}
