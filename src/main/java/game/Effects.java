/*
 * Shared input and feedback state. The canvas stores each frame's key states and the control class
 * here, and playVoice beeps on a selection. confirm blocks the game thread on a yes/no Alert until
 * commandAction, called on the UI thread, records the answer and wakes it.
 */
package game;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;

public final class Effects implements CommandListener {
	public static int keys = 0; // 每帧由画布读取一次的 getKeyStates()
	public static byte mode = 0; // 控制类别: 0 船只, 1 飞机
	public static final Effects confirmDialog = new Effects();
	private final Command yes = new Command("是", Command.OK, 1);
	private boolean answer, answered;

	public static void setMode(byte m) {
		mode = m;
	}

	// 选中单位的提示音: 0 船只, 1 飞机
	public static void playVoice(byte type) {
		try {
			// A ship selection beeps at note 60 and a plane at 72, each for 80 ms at volume 60.
			Manager.playTone(type == 0 ? 60 : 72, 80, 60);
		} catch (Exception e) {
		}
	}

	// 在游戏线程上等待玩家回答，回答"是"返回 true
	public final synchronized boolean confirm(byte type) {
		Alert alert = new Alert("提示", "开始新游戏将清除原有进度，是否继续？", null, AlertType.CONFIRMATION);
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand(yes);
		alert.addCommand(new Command("否", Command.BACK, 1));
		alert.setCommandListener(this);
		answered = false;
		Display display = Display.getDisplay(Chanwu.instance);
		display.setCurrent(alert);
		// Loops on the flag, so a spurious wakeup keeps waiting; an interrupt leaves with whatever
		// answer was last stored.
		while (!answered) {
			try {
				wait();
			} catch (InterruptedException e) {
				break;
			}
		}
		display.setCurrent(Chanwu.instance.displayable);
		return answer;
	}

	public final synchronized void commandAction(Command c, Displayable d) {
		answer = c == yes;
		answered = true;
		notify();
	}
}
