/*
 * Drives the non-battlefield screens and the HUD of a MIDP game. updateState reads Effects.keys
 * and advances the screen chosen by SaveManager.state, and paint draws that same state, so the two
 * switches must stay in step when a state is added. Images live in static fields that loader
 * methods fill and release methods set to null. Several loaders share one slot, such as
 * titleImage, so each screen expects its own loader to have run last. Dialog text is parsed from
 * resource files into the lines, faceIds and poseIds arrays, wrapped by wrapText and shown two
 * lines per page. The single instance made by initGame is shared by both switches, and its tileX,
 * tileY, timer and verticalSpeed fields mean different things in each state.
 */
package game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Actor;

public final class GameScene {
    private static Image iconImage;           // 图标图片对象
    private static Image icon2Image;
    private static Image missionCompleteImage = null;     // 任务完成图片
    private static Image missionImage = null;             // 任务界面图片
    private static Image completeTextImage = null;        // 完成提示图片
    /**
     * Shared by the menu background and the logo. loadLogoImage and loadMenuImages each replace
     * it, and the logo screen sets it to null when it ends.
     */
    private static Image mainTileImage = null;
    private static Image faceImage = null;
    private static Image faceZsImage = null;
    private static Image face1Image = null;
    private static Image satFaceImage = null;
    private static Image mainTile2Image = null;
    private static Image loadImage = null;
    /**
     * Shared slot. The menu item strip, the level title, the level list strip, the dialog frame
     * tiles and the ending title are all loaded here, and each loader drops whatever was held
     * before.
     */
    private static Image titleImage = null;
    private static Image unitNameImage = null;
    /**
     * Portraits indexed by the face id read from the dialog file. Slot 0 stays empty because face
     * id 0 means no portrait, so ids must lie between 1 and 9.
     */
    private static Image[] jqHeadImages = new Image[10];
    private static Image loadFaceOrnamentImage = null;
    private static Image teachImage = null;
    private static int screenWidth;
    private static int bottomOffset = 80;
    /**
     * Top of the unit portrait box on the minimap screen, set by the constructor to 80 pixels
     * above the bottom of the view.
     */
    private static int buttonY;
    /**
     * Blink counter shared by several screens. It cycles 0..3 on the minimap screen and 0..1 for
     * the battlefield cursor. On the battle report it instead marks the tally phase: 0 waiting, 1
     * counting, 2 done.
     */
    private static int flashFrame;
    /**
     * Key edge latch. It is set when the key (or all keys) is released and cleared when a press is
     * acted on, so holding a key triggers its action only once.
     */
    private static boolean keyLatch = true;
    public static int bgColor;                 // 背景颜色
    static int charWidth;                      // 字符宽度
    static int lineHeight;                     // 行高
    /**
     * Incremented once per updateState call. paint takes it modulo small numbers for blinking and
     * animation.
     */
    static int frameCounter;                   // 帧计数器
    private static int phase;                   // 短信发送阶段（2-等待选择，1-确认，0-取消，3-已处理）
    private static byte dialogType;               // 短信计费类型
    private static int progress;                // 当前进度（已发送条数）
    /**
     * Starts at 1. setDialogType resets both counters, and the message screen treats progress >=
     * progressTotal as finished.
     */
    private static int progressTotal = 1;       // 总数（需要发送条数）
    public static GameScene instance;
    /**
     * Battlefield cursor in map pixels, 16 per tile. The battle state moves and clamps it, and the
     * minimap state copies its own cursor into it when the camera follows the selection.
     */
    public int pixelX = 0;
    public int pixelY = 0;
    /**
     * Reused per state: menu scroll offset, text scroll, chosen level, option index, minimap
     * cursor, curtain width and wipe step. Whatever enters a state must set it the way that state
     * expects.
     */
    int tileX = 0;
    int tileY = 0;
    /**
     * Per-state frame counter. It also drives the shrinking ring after setMapPosition sets it to
     * 45, and text screens set it to -10000 to hide the scroll arrow.
     */
    int timer = 0;
    /**
     * Score gathered on the battle report before it is added to SaveManager.score; it is floored
     * at 0 after each tally step.
     */
    private int pendingScore = 0;
    /**
     * Tile where the last order was aimed. The ring and the building command menu are drawn there.
     */
    private int mapTileX = 0;
    private int mapTileY = 0;
    /**
     * Size, in minimap pixels, of the visible satellite window; at most 160 each way and set by
     * loadSatelliteMap. viewX/viewY is its top-left corner within the map.
     */
    private int viewWidth;
    private int viewHeight;
    private int viewX;
    private int viewY;
    private Image satMapImage;
    /**
     * -10000 means the building command menu is closed. Otherwise 0..2 selects one of its three
     * rows, wrapping at both ends.
     */
    private int menuCursor = -10000;
    /**
     * Despite its name, reused as the menu scroll step, the level list key-repeat delay, a cycling
     * counter on the ending screens and the x position of the second title slice on the delay
     * screen.
     */
    public int verticalSpeed = 0;
    /**
     * Set when the bottom bar must be drawn again. paint draws the bar only on frames where this
     * is true, then clears it.
     */
    boolean needsRedraw = true;
    /**
     * When true, the menu and text screens act as if confirmed and leave on the next update. Each
     * consumer either resets it or leaves the state.
     */
    boolean finished = false;
    /**
     * Target marker in map pixels. A targetX of -1 means none, and that is the only value paint
     * checks.
     */
    private int targetX = -1;
    private int targetY = -1;
    public int dialogIndex = 0;
    /**
     * Number of entries parsed from the last dialog file. It starts at 1 and is updated only when
     * an entry ends with '#'.
     */
    private int dialogCount = 1;
    public int speakerIndex = 0;
    /**
     * Portrait side and highlight. Poses 1 and 3 put the portrait on the left; other values mirror
     * it on the right. Poses 2 and 3 also change the text colour and cannot be skipped with fire
     * in the pass state.
     */
    public byte pose = 1;
    /**
     * Room for 100 dialog entries per file; faceIds and poseIds share the same index.
     */
    private String[] lines = new String[100];
    private byte[] faceIds = new byte[100];
    private byte[] poseIds = new byte[100];
    /**
     * Full-screen text (mission, help, ending, message prompt), wrapped once when loaded.
     * pendingWrapped holds the current line of the in-battle dialog overlay.
     */
    private Vector wrappedLines = null;
    private Vector pendingWrapped = null;
    /**
     * Non-null while the in-battle dialog overlay is up. The battle and minimap updates ignore
     * cursor keys then, and paint advances the overlay on fire.
     */
    String pendingLine = null;
    /**
     * Two wrapped lines make one page; this is the zero-based page within the current entry.
     */
    int pageIndex = 0;
    /**
     * Written by paint when it wraps the current entry and read by updateState to choose between
     * the next page and the next entry. A fire press is therefore judged by the line count from
     * the last paint of that entry.
     */
    private int lineCountCurrent = 0;
    /**
     * State entered when the pass dialog runs out of entries.
     */
    byte nextScene = 0;
    String bubbleText;
    private String popupText;
    /**
     * Frames left for bubble and popup text. They are counted down in paint, not in updateState.
     */
    private int bubbleTimer = 0;
    private int popupTimer = 0;
    boolean hasPending = false;
    /**
     * Lines of the rotating tip shown in the top bar during battle, filled by loadTipLines.
     */
    private Vector tipLines = null;
    private int tipIndex = 0;
    /**
     * Inner height of the dialog box: twice the line height minus 30, never negative. Set in
     * initGame.
     */
    private static int panelHeight;

    public static void setCharWidth(int v) { GameScene.charWidth = v; }
    /**
     * Must be called before initGame, which derives panelHeight from lineHeight.
     */
    public static void setLineHeight(int v) { GameScene.lineHeight = v; }

    /**
     * Replaces the shared instance. Its constructor reads Camera.instance, so the camera must
     * exist first. Example: lineHeight 20 gives panelHeight 40 - 30 = 10; lineHeight 12 gives -6,
     * which is clamped to 0.
     */
    public static void initGame() {
        instance = null;
        instance = new GameScene();
        GameScene.instance.tileX = 0;
        GameScene.instance.tileY = 0;
        panelHeight = (GameScene.lineHeight << 1) - 30;
        if (panelHeight < 0) {
            panelHeight = 0;
        }
        GameScene.iconImage = null;
        // All eight images load in one try block, so the first file that fails stops the rest,
        // which keep the values they had before the call.
        try {
            GameScene.iconImage = Image.createImage("/icon.png");
            GameScene.icon2Image = Image.createImage("/icon2.png");
            GameScene.faceImage = Image.createImage("/face.png");
            GameScene.faceZsImage = Image.createImage("/face_zs.png");
            GameScene.face1Image = Image.createImage("/face1.png");
            GameScene.missionCompleteImage = Image.createImage("/mission_complete.png");
            GameScene.completeTextImage = Image.createImage("/complete_text.png");
            GameScene.missionImage = Image.createImage("/mission.png");
        }
        catch (IOException ex) {
            System.out.println("无法读界面资源！");
            GameScene.iconImage = null;
            GameScene.faceImage = null;
            GameScene.face1Image = null;
            GameScene.missionImage = null;
            GameScene.completeTextImage = null;
        }
    }

    /**
     * The three menu images load together. On any failure all three are set back to null.
     */
    public static void loadMenuImages() {
        GameScene.mainTileImage = null;
        GameScene.mainTile2Image = null;
        GameScene.titleImage = null;
        try {
            GameScene.mainTileImage = Image.createImage("/maintile.png");
            GameScene.mainTile2Image = Image.createImage("/maintile2.png");
            GameScene.titleImage = Image.createImage("/maintile_text.png");
        }
        catch (IOException ex) {
            System.out.println("无法读取菜单资源！");
            GameScene.mainTileImage = null;
            GameScene.mainTile2Image = null;
            GameScene.titleImage = null;
        }
    }

    /**
     * Shares the mainTileImage slot with the menu, so loading the logo drops the menu background.
     */
    public static void loadLogoImage() {
        GameScene.mainTileImage = null;
        try {
            GameScene.mainTileImage = Image.createImage("/logo.png");
        }
        catch (IOException ex) {
            System.out.println("无法读LOGO资源！");
            GameScene.mainTileImage = null;
        }
    }

    public static void releaseMenuImages() {
        GameScene.mainTileImage = null;
        GameScene.mainTile2Image = null;
        GameScene.titleImage = null;
    }

    public static void loadTeachImage() {
        GameScene.teachImage = null;
        try {
            GameScene.teachImage = Image.createImage("/teach.png");
        }
        catch (IOException ex) {
            System.out.println("无法读教学菜单资源！");
            GameScene.mainTileImage = null;
        }
    }

    /**
     * Loads dialog file 1003 and wraps only its first entry at 150 pixels, the width of the text
     * clip on the scrolling text screens.
     */
    public static void startIntroDialog() {
        GameScene.instance.loadDialogFile(1003);
        GameScene.instance.wrappedLines = null;
        GameScene.instance.wrappedLines = wrapText(GameScene.instance.lines[0], Chanwu.instance.displayable.graphics.getFont(), 150, "");
    }

    /**
     * Same as the intro, but reads the first entry of dialog file 2100.
     */
    public static void startEndingDialog() {
        GameScene.instance.loadDialogFile(2100);
        GameScene.instance.wrappedLines = null;
        GameScene.instance.wrappedLines = wrapText(GameScene.instance.lines[0], Chanwu.instance.displayable.graphics.getFont(), 150, "");
    }

    /**
     * Empties the dialog arrays and drops the wrapped text; images are kept.
     */
    public static void clearDialog() {
        GameScene.instance.clearDialogLines();
        GameScene.instance.wrappedLines = null;
        System.gc();
    }

    /**
     * Levels above zero share dialog file 1000 and pick the entry whose index is the level number,
     * so that file needs one entry per level. Level 0 uses the first entry of the file named by
     * SaveManager.logic.hintId.
     */
    public static void startStoryDialog() {
        GameScene.instance.wrappedLines = null;
        if (SaveManager.level > 0) {
            GameScene.instance.loadDialogFile(1000);
            GameScene.instance.wrappedLines = wrapText(GameScene.instance.lines[SaveManager.level], Chanwu.instance.displayable.graphics.getFont(), 150, "");
        }
        else {
            GameScene.instance.loadDialogFile(SaveManager.logic.hintId);
            GameScene.instance.wrappedLines = wrapText(GameScene.instance.lines[0], Chanwu.instance.displayable.graphics.getFont(), 150, "");
        }
    }

    /**
     * Loads the ending title image and the ending text: file 1001 for STATE_LASTED2, file 1002
     * otherwise. The text is wrapped to the full view width because the ending scroll starts at x
     * 0.
     */
    public static void showLastedTitle(final byte state) {
        GameScene.mainTileImage = null;
        GameScene.titleImage = null;
        try {
            GameScene.titleImage = Image.createImage("/title/lasted.png");
        }
        catch (IOException ex) {
            System.out.println("无法读取最后的资源！");
            GameScene.titleImage = null;
        }
        if (state == SaveManager.STATE_LASTED2) {
            GameScene.instance.loadDialogFile(1001);
        }
        else {
            GameScene.instance.loadDialogFile(1002);
        }
        GameScene.instance.wrappedLines = null;
        GameScene.instance.wrappedLines = wrapText(GameScene.instance.lines[0], Chanwu.instance.displayable.graphics.getFont(), Camera.instance.viewWidth, "");
    }

    /**
     * Drops mainTile2Image together with the dialog text.
     */
    public static void releaseDialogImage() {
        GameScene.mainTile2Image = null;
        GameScene.instance.clearDialogLines();
        GameScene.instance.wrappedLines = null;
        System.gc();
    }

    /**
     * Runs once per call and advances only the state in SaveManager.state. Many branches switch
     * state through changeState or exitState and then break, so the new state's logic first runs
     * on the next call.
     */
    public static void updateState() {
        final GameScene instance = GameScene.instance;
        switch (SaveManager.state) {
            // Main menu. tileY is the offset of the visible label in the title strip, 18 pixels
            // per item from 0 to 108 (seven items). An up or down press sets verticalSpeed to 6
            // pixels a frame, and movement stops when tileY lands on a multiple of 18, so 0 goes
            // 6, 12, 18 over three frames.
            case SaveManager.STATE_MENU: {
                if (instance.wrappedLines != null) {
                    instance.clearDialogLines();
                    instance.wrappedLines = null;
                }
                if (instance.verticalSpeed != 0) {
                    instance.tileY += instance.verticalSpeed;
                    if (instance.tileY % 18 == 0) {
                        instance.verticalSpeed = 0;
                    }
                }
                if (instance.tileY > 0 && (Effects.keys & GameCanvas.UP_PRESSED) != 0x0) {
                    instance.verticalSpeed = -6;
                }
                if (instance.tileY < 108 && (Effects.keys & GameCanvas.DOWN_PRESSED) != 0x0) {
                    instance.verticalSpeed = 6;
                }
                if ((Effects.keys & GameCanvas.FIRE_PRESSED) == 0x0) {
                    GameScene.keyLatch = true;
                }
                // A fire edge or the finished flag picks the item at tileY. While a scroll is
                // halfway, tileY matches no case and nothing happens.
                if ((GameScene.keyLatch && (Effects.keys & GameCanvas.FIRE_PRESSED) != 0x0) || instance.finished) {
                    GameScene.keyLatch = false;
                    instance.finished = false;
                    switch (instance.tileY) {
                        // New game. With more than one level reached, a confirm dialog guards the
                        // reset. Otherwise a player with fewer than two continues goes first to
                        // the message screen (state 32) with type 1. Only when neither applies are
                        // the save data reset and state 16 entered.
                        case 0: {
                            if (SaveManager.maxLevel > 1) {
                                if (Effects.confirmDialog.confirm((byte)1)) {
                                    SaveManager.resetAll();
                                    SaveManager.exitState((byte)16, 0);
                                }
                                instance.needsRedraw = true;
                                break;
                            }
                            if (SaveManager.continues < 2) {
                                setDialogType((byte)1);
                                SaveManager.exitState((byte)32, 0);
                                break;
                            }
                            SaveManager.resetAll();
                            SaveManager.exitState((byte)16, 0);
                            break;
                        }
                        case 18: {
                            SaveManager.exitState(SaveManager.STATE_LOADING, 0);
                            break;
                        }
                        case 36: {
                            SaveManager.exitState(SaveManager.STATE_REAL_MAP, 0);
                            break;
                        }
                        case 54: {
                            unnamed.Music.toggle();
                            break;
                        }
                        case 72: {
                            SaveManager.changeState((byte)23);
                            break;
                        }
                        case 90: {
                            SaveManager.changeState(SaveManager.STATE_CG2);
                            break;
                        }
                        case 108: {
                            SaveManager.exitState(SaveManager.STATE_SEL, 0);
                            break;
                        }
                    }
                }
                break;
            }
            // Story dialog. For 14 frames only the box opening animation runs, then each fire
            // press shows the next two-line page or the next entry. Example with 5 wrapped lines:
            // page 0 (0*2+2 = 2 < 5) goes to page 1, page 1 (4 < 5) goes to page 2, and page 2 (6
            // >= 5) moves to the next entry.
            case SaveManager.STATE_PASS: {
                // Leaves at once when the entries are already used up, before the opening timer
                // runs.
                if (instance.dialogIndex >= instance.dialogCount) {
                    Actor.mode = 2;
                    SaveManager.changeState(instance.nextScene);
                    instance.releaseDialog();
                }
                if (instance.timer < 14) {
                    ++instance.timer;
                    break;
                }
                instance.speakerIndex = instance.faceIds[instance.dialogIndex];
                instance.pose = instance.poseIds[instance.dialogIndex];
                if ((Effects.keys & GameCanvas.FIRE_PRESSED) == 0x0) {
                    GameScene.keyLatch = true;
                }
                if ((Effects.keys & GameCanvas.FIRE_PRESSED) != 0x0 && GameScene.keyLatch) {
                    GameScene.keyLatch = false;
                    // Entries with pose 2 or 3 do not react to fire here.
                    if (instance.pose == 2 || instance.pose == 3) {
                        break;
                    }
                    if (instance.pageIndex * 2 + 2 < instance.lineCountCurrent) {
                        ++instance.pageIndex;
                        break;
                    }
                    instance.pageIndex = 0;
                    ++instance.dialogIndex;
                    if (instance.dialogIndex >= instance.dialogCount) {
                        Actor.mode = 2;
                        SaveManager.changeState(instance.nextScene);
                        instance.releaseDialog();
                        break;
                    }
                    instance.speakerIndex = instance.faceIds[instance.dialogIndex];
                    instance.pose = instance.poseIds[instance.dialogIndex];
                    break;
                }
                break;
            }
            // Mission text. Up scrolls 16 pixels back toward 0 and restarts the arrow blink; down
            // scrolls until the text bottom. Example: 20 lines of 16 pixels give a limit of 320 -
            // 166 + 45 = 199. Scrolling stops once tileY reaches it, and timer is set to -10000 to
            // hide the down arrow.
            case SaveManager.STATE_CG: {
                instance.bubbleText = null;
                // The finished flag ends the screen; on level 0 it also zeroes
                // SaveManager.logic.countdown.
                if (instance.finished) {
                    if (SaveManager.level == 0) {
                        SaveManager.logic.countdown = 0;
                    }
                    if (instance.wrappedLines != null) {
                        instance.clearDialogLines();
                        instance.wrappedLines = null;
                    }
                    SaveManager.changeState(SaveManager.STATE_GAME);
                    break;
                }
                if ((Effects.keys & GameCanvas.UP_PRESSED) != 0x0) {
                    instance.timer = 0;
                    instance.tileY -= 16;
                    if (instance.tileY < 0) {
                        instance.tileY = 0;
                    }
                }
                if ((Effects.keys & GameCanvas.DOWN_PRESSED) != 0x0) {
                    if (instance.tileY < instance.wrappedLines.size() * GameScene.lineHeight - 166 + 45) {
                        instance.tileY += 16;
                        break;
                    }
                    instance.timer = -10000;
                }
                break;
            }
            // Help text, scrolled like the mission text. On exit it returns to the menu if it was
            // opened from there, otherwise to the battle.
            case 23: {
                if (instance.finished) {
                    if (instance.wrappedLines != null) {
                        instance.clearDialogLines();
                        instance.wrappedLines = null;
                    }
                    if (SaveManager.lastState == SaveManager.STATE_MENU) {
                        SaveManager.changeState(SaveManager.STATE_MENU);
                        break;
                    }
                    SaveManager.changeState(SaveManager.STATE_GAME);
                    break;
                }
                if ((Effects.keys & GameCanvas.UP_PRESSED) != 0x0) {
                    instance.timer = 0;
                    instance.tileY -= 16;
                    if (instance.tileY < 0) {
                        instance.tileY = 0;
                    }
                }
                if ((Effects.keys & GameCanvas.DOWN_PRESSED) != 0x0) {
                    if (instance.tileY < instance.wrappedLines.size() * GameScene.lineHeight - 166 + 45) {
                        instance.tileY += 16;
                        break;
                    }
                    instance.timer = -10000;
                }
                break;
            }
            // Battle cursor. Each frame a held direction moves pixelX or pixelY by one tile (16
            // pixels) without using the latch, then the cursor is clamped to the map. Example: a
            // map 64 tiles wide allows pixelX 0..1008, and any value of 1024 or more becomes 1008.
            case SaveManager.STATE_GAME: {
                if (Camera.instance.mode == Camera.MODE_FOLLOW_SELECTION && SaveManager.state == SaveManager.STATE_GAME) {
                    if (instance.pendingLine == null) {
                        // The latch is re-armed only when no key at all is down, so holding fire
                        // together with a direction still fires once.
                        if (Effects.keys == 0) {
                            GameScene.keyLatch = true;
                        }
                        if ((Effects.keys & GameCanvas.UP_PRESSED) != 0x0) {
                            instance.pixelY -= 16;
                        }
                        if ((Effects.keys & GameCanvas.DOWN_PRESSED) != 0x0) {
                            instance.pixelY += 16;
                        }
                        if ((Effects.keys & GameCanvas.LEFT_PRESSED) != 0x0) {
                            instance.pixelX -= 16;
                        }
                        if ((Effects.keys & GameCanvas.RIGHT_PRESSED) != 0x0) {
                            instance.pixelX += 16;
                        }
                        if (instance.pixelX < 0) {
                            instance.pixelX = 0;
                        }
                        if (instance.pixelY < 0) {
                            instance.pixelY = 0;
                        }
                        if (instance.pixelX >= GameMap.instance.width << 4) {
                            instance.pixelX = GameMap.instance.width - 1 << 4;
                        }
                        if (instance.pixelY >= GameMap.instance.height << 4) {
                            instance.pixelY = GameMap.instance.height - 1 << 4;
                        }
                        // Fire first tries to pick a unit at the cursor and plays a voice chosen
                        // by the top four bits of the picked typeCode. On an empty spot it moves
                        // the current selection there and starts the ring on that tile.
                        if ((Effects.keys & GameCanvas.FIRE_PRESSED) != 0x0 && GameScene.keyLatch) {
                            GameScene.keyLatch = false;
                            if (Actor.selectUnitAt(instance.pixelX, instance.pixelY)) {
                                instance.needsRedraw = true;
                                if (Actor.pendingTarget != null) {
                                    switch (Actor.pendingTarget.typeCode >> 12) {
                                        case 1: {
                                            Effects.playVoice((byte)1);
                                            break;
                                        }
                                        case 2: {
                                            Effects.playVoice((byte)0);
                                            break;
                                        }
                                    }
                                }
                            }
                            else {
                                if (Actor.activeTarget != null) {
                                    Actor.moveSelectionTo(instance.pixelX, instance.pixelY);
                                }
                                instance.mapTileX = instance.pixelX >> 4;
                                instance.mapTileY = instance.pixelY >> 4;
                                instance.setMapPosition(instance.mapTileX, instance.mapTileY);
                            }
                        }
                        // Keeps the tile position in step with the pixel cursor, so the minimap
                        // starts from the same place.
                        instance.tileX = instance.pixelX >> 4;
                        instance.tileY = instance.pixelY >> 4;
                    }
                }
                // Counts down the 45-frame ring started by setMapPosition.
                if (instance.timer > 0) {
                    --instance.timer;
                }
                break;
            }
            // Minimap screen. tileX/tileY is the cursor in minimap pixels, one per map tile, moved
            // 8 per frame while the command menu is closed. With the menu open, up and down move
            // menuCursor once per press and wrap between 0 and 2.
            case SaveManager.STATE_REAL: {
                instance.wrappedLines = null;
                int mapWidth = 0;
                int mapHeight = 0;
                if (instance.pendingLine != null) {
                    break;
                }
                if (Effects.keys == 0) {
                    GameScene.keyLatch = true;
                }
                if (++GameScene.flashFrame >= 4) {
                    GameScene.flashFrame = 0;
                }
                if (GameMap.instance != null) {
                    mapWidth = GameMap.instance.width;
                    mapHeight = GameMap.instance.height;
                }
                if ((Effects.keys & GameCanvas.UP_PRESSED) != 0x0) {
                    if (instance.menuCursor == -10000) {
                        instance.tileY -= 8;
                    }
                    else if (GameScene.keyLatch) {
                        --instance.menuCursor;
                        GameScene.keyLatch = false;
                    }
                }
                if ((Effects.keys & GameCanvas.DOWN_PRESSED) != 0x0) {
                    if (instance.menuCursor == -10000) {
                        instance.tileY += 8;
                    }
                    else if (GameScene.keyLatch) {
                        ++instance.menuCursor;
                        GameScene.keyLatch = false;
                    }
                }
                if ((Effects.keys & GameCanvas.LEFT_PRESSED) != 0x0 && instance.menuCursor == -10000) {
                    instance.tileX -= 8;
                }
                if ((Effects.keys & GameCanvas.RIGHT_PRESSED) != 0x0 && instance.menuCursor == -10000) {
                    instance.tileX += 8;
                }
                if (instance.menuCursor == -1) {
                    instance.menuCursor = 2;
                }
                if (instance.menuCursor == 3) {
                    instance.menuCursor = 0;
                }
                // Clamps the cursor. Past the far edge it is pulled back 8 so the 8-pixel cursor
                // icon stays inside. Example: on a map 128 wide, tileX 130 becomes 120. With no
                // map both limits are 0.
                if (instance.tileX < 0) {
                    instance.tileX = 0;
                }
                if (instance.tileX >= mapWidth) {
                    instance.tileX = mapWidth - 8;
                }
                if (instance.tileY < 0) {
                    instance.tileY = 0;
                }
                if (instance.tileY >= mapHeight) {
                    instance.tileY = mapHeight - 8;
                }
                // In follow-selection mode the battlefield cursor tracks the minimap cursor,
                // converted to map pixels.
                if (Camera.instance.mode == Camera.MODE_FOLLOW_SELECTION) {
                    instance.pixelX = instance.tileX << 4;
                    instance.pixelY = instance.tileY << 4;
                }
                // Scrolls the window to keep the cursor at least 16 pixels from each edge, then
                // clamps the window to the map. Example: with viewWidth 160, viewX 0 and tileX
                // 170, the test 0 + 160 - 16 < 170 holds, so viewX becomes 170 + 16 - 160 = 26.
                if (instance.viewX + 16 > instance.tileX) {
                    instance.viewX = instance.tileX - 16;
                }
                if (instance.viewY + 16 > instance.tileY) {
                    instance.viewY = instance.tileY - 16;
                }
                if (instance.viewX + instance.viewWidth - 16 < instance.tileX) {
                    instance.viewX = instance.tileX + 16 - instance.viewWidth;
                }
                if (instance.viewY + instance.viewHeight - 16 < instance.tileY) {
                    instance.viewY = instance.tileY + 16 - instance.viewHeight;
                }
                if (instance.viewX < 0) {
                    instance.viewX = 0;
                }
                if (instance.viewY < 0) {
                    instance.viewY = 0;
                }
                if (instance.viewX + instance.viewWidth >= mapWidth) {
                    instance.viewX = mapWidth - instance.viewWidth;
                }
                if (instance.viewY + instance.viewHeight >= mapHeight) {
                    instance.viewY = mapHeight - instance.viewHeight;
                }
                // In follow-selection mode, fire just returns to the battle.
                if ((Effects.keys & GameCanvas.FIRE_PRESSED) != 0x0 && GameScene.keyLatch && Camera.instance.mode == Camera.MODE_FOLLOW_SELECTION) {
                    GameScene.keyLatch = false;
                    SaveManager.changeState(SaveManager.STATE_GAME);
                    break;
                }
                // With a unit selected, fire on typeCode 8200 first opens the command menu at the
                // cursor. A second fire runs the chosen row: rows 0 and 1 call deployUnit with the
                // row number, row 2 calls attack, all aimed at mapTileX/mapTileY in map pixels.
                // Any other unit is moved to the cursor and event 5 is sent for it.
                if ((Effects.keys & GameCanvas.FIRE_PRESSED) != 0x0 && GameScene.keyLatch && Actor.activeTarget != null) {
                    GameScene.keyLatch = false;
                    if (Actor.activeTarget.typeCode == 8200) {
                        if (instance.menuCursor != -10000) {
                            switch (instance.menuCursor) {
                                case 0:
                                case 1: {
                                    Actor.flagship.deployUnit(instance.menuCursor, instance.mapTileX << 4, instance.mapTileY << 4);
                                    break;
                                }
                                case 2: {
                                    Actor.flagship.attack(instance.mapTileX << 4, instance.mapTileY << 4, false);
                                    break;
                                }
                            }
                            instance.menuCursor = -10000;
                        }
                        else {
                            // Adding 4 to the cursor aims at the centre of the 8-pixel cursor
                            // icon.
                            instance.setMapPosition(instance.tileX + 4, instance.tileY + 4);
                            instance.menuCursor = 0;
                        }
                    }
                    else {
                        instance.mapTileX = instance.tileX + 4;
                        instance.mapTileY = instance.tileY + 4;
                        instance.setMapPosition(instance.mapTileX, instance.mapTileY);
                        Actor.moveSelectionTo(instance.mapTileX << 4, instance.mapTileY << 4);
                        Actor.sendEvent((short)5, Actor.activeTarget);
                    }
                }
                if (instance.timer > 0) {
                    --instance.timer;
                }
                break;
            }
            // Pause menu with eight options, 0..7, wrapping at both ends; fire passes the index to
            // handleMenuOption.
            case 21: {
                if (Effects.keys == 0) {
                    GameScene.keyLatch = true;
                }
                if ((Effects.keys & GameCanvas.UP_PRESSED) != 0x0 && GameScene.keyLatch) {
                    GameScene.keyLatch = false;
                    --instance.tileY;
                    if (instance.tileY < 0) {
                        instance.tileY = 7;
                    }
                }
                if ((Effects.keys & GameCanvas.DOWN_PRESSED) != 0x0 && GameScene.keyLatch) {
                    GameScene.keyLatch = false;
                    ++instance.tileY;
                    if (instance.tileY > 7) {
                        instance.tileY = 0;
                    }
                }
                if ((Effects.keys & GameCanvas.FIRE_PRESSED) != 0x0 && GameScene.keyLatch) {
                    GameScene.keyLatch = false;
                    instance.handleMenuOption(instance.tileY);
                    break;
                }
                break;
            }
            // Waits 41 frames. Then a player on the highest level reached, above level 1, goes to
            // the message screen with type 4; everyone else goes to state 8.
            case 2: {
                if (instance.timer++ > 40) {
                    if (SaveManager.level > 1 && SaveManager.maxLevel == SaveManager.level) {
                        setDialogType((byte)4);
                        SaveManager.exitState((byte)32, 16711680);
                        break;
                    }
                    SaveManager.exitState((byte)8, 16711680);
                }
                break;
            }
            // Ending scroll. timer moves the text up 1 pixel a frame, or 16 while fire is held,
            // until the whole text plus one screen has passed. STATE_LASTED2 then goes to the
            // chapter screen. STATE_LASTED jumps timer to 90000 and raises the title until timer -
            // 90000 reaches half the view height plus 62. Example: a 320-pixel view stops at 222,
            // which paint draws at y 98.
            case SaveManager.STATE_LASTED:
            case SaveManager.STATE_LASTED2: {
                ++instance.verticalSpeed;
                int step = 1;
                if ((Effects.keys & GameCanvas.FIRE_PRESSED) != 0x0) {
                    step = 16;
                }
                if (instance.timer >= 90000) {
                    if (Camera.instance.viewHeight / 2 + 62 > instance.timer - 90000) {
                        ++instance.timer;
                    }
                }
                else {
                    instance.timer += step;
                    if (instance.timer > instance.wrappedLines.size() * GameScene.lineHeight + Camera.instance.viewHeight) {
                        if (SaveManager.state == SaveManager.STATE_LASTED2) {
                            SaveManager.exitState(SaveManager.STATE_CHAPTHER, 0);
                            break;
                        }
                        instance.timer = 90000;
                    }
                }
                if (instance.verticalSpeed > 254) {
                    instance.verticalSpeed = 0;
                }
                instance.tileY = Camera.instance.viewHeight / 2 - 60;
                instance.tileX = Camera.instance.viewWidth / 2 - 60;
                break;
            }
            // Battle report. flashFrame 0 waits for fire, 1 drains the destroyed counts one item
            // per frame, 2 waits for fire to go on.
            case SaveManager.STATE_NEXT: {
                if (GameScene.flashFrame == 0 && (Effects.keys & GameCanvas.FIRE_PRESSED) != 0x0) {
                    GameScene.flashFrame = 1;
                }
                // Enemy planes add 100 and enemy ships 200; own planes take away 100 and own ships
                // 200. Example: 2 enemy planes and 1 own ship step the pending score through 100,
                // 200 and then 0.
                if (GameScene.flashFrame != 0) {
                    // 逐项结算战果分数
                    if (Actor.destroyedEnemyPlaneCount > 0) {
                        --Actor.destroyedEnemyPlaneCount;
                        instance.pendingScore += 100;
                    }
                    else if (Actor.destroyedEnemyShipCount > 0) {
                        --Actor.destroyedEnemyShipCount;
                        instance.pendingScore += 200;
                    }
                    else if (Actor.destroyedOwnPlaneCount > 0) {
                        --Actor.destroyedOwnPlaneCount;
                        instance.pendingScore -= 100;
                    }
                    else if (Actor.destroyedOwnShipCount > 0) {
                        --Actor.destroyedOwnShipCount;
                        instance.pendingScore -= 200;
                    }
                    else {
                        // Once every count is zero, the pending score is added once. A new best
                        // copies score into bonus and sets timer to 100, which paint counts down
                        // while flashing the record banner. After level 15, fire goes to the
                        // ending instead of the next chapter.
                        if (GameScene.flashFrame == 1) {
                            SaveManager.score += instance.pendingScore;
                            if (SaveManager.score > SaveManager.bonus) {
                                SaveManager.bonus = SaveManager.score;
                                if (instance.timer <= 0) {
                                    instance.timer = 100;
                                }
                            }
                            GameScene.flashFrame = 2;
                        }
                        if ((Effects.keys & GameCanvas.FIRE_PRESSED) != 0x0) {
                            if (SaveManager.level < 15) {
                                ++SaveManager.level;
                                SaveManager.exitState(SaveManager.STATE_CHAPTHER, 0);
                            }
                            else {
                                SaveManager.exitState(SaveManager.STATE_LASTED, 0);
                            }
                        }
                    }
                    if (instance.pendingScore < 0) {
                        instance.pendingScore = 0;
                    }
                }
                break;
            }
            case SaveManager.STATE_MAIN: {
                GameScene.keyLatch = false;
                break;
            }
            // Title slide-in. tileX (first slice) and verticalSpeed (second slice) move 20 pixels
            // a frame toward 20 and 105 and stop there. After 65 frames the dialog frame and
            // portraits are loaded and the mission text state begins.
            case SaveManager.STATE_DELAY: {
                instance.tileX += 20;
                instance.verticalSpeed -= 20;
                if (instance.timer++ > 64) {
                    instance.loadFrameImage();
                    SaveManager.changeState(SaveManager.STATE_CG);
                }
                if (instance.tileX > 20) {
                    instance.tileX = 20;
                }
                if (instance.verticalSpeed < 105) {
                    instance.verticalSpeed = 105;
                }
                break;
            }
            // Screen wipe. While tileY is negative, tileX adds one 8-pixel bar per frame on each
            // side until the bars cover about half the view each. Then tileY counts up to 16 for a
            // fade, after which the previous state resumes. Example: a 240-pixel view gives
            // 240/8/2 = 15, so the fade starts when tileX reaches 16.
            case SaveManager.STATE_WIPE: {
                if (instance.tileY < 0) {
                    instance.tileX++;
                    if (instance.tileX > Camera.instance.viewWidth / 8 / 2) {
                        instance.tileY = 0;
                    }
                    break;
                }
                instance.tileY++;
                if (instance.tileY >= 16) {
                    SaveManager.changeState(SaveManager.lastState);
                }
                break;
            }
            // Chapter intro. While tileX is positive, the curtains wait 21 frames and then narrow
            // by 5 pixels a frame. When they are gone the timer restarts for the 14-frame box
            // opening, after which fire pages through the entries as in the pass dialog. After the
            // last entry the chapter images are released and the title slide-in begins.
            case SaveManager.STATE_CHAPTHER: {
                instance.speakerIndex = instance.faceIds[instance.dialogIndex];
                instance.pose = instance.poseIds[instance.dialogIndex];
                if (instance.tileX > 0) {
                    if (instance.timer++ > 20) {
                        instance.tileX -= 5;
                    }
                    if (instance.tileX <= 0) {
                        instance.timer = 0;
                    }
                    break;
                }
                if (instance.timer++ >= 14) {
                    if (instance.dialogIndex < instance.dialogCount) {
                        if ((Effects.keys & GameCanvas.FIRE_PRESSED) == 0x0) {
                            GameScene.keyLatch = true;
                        }
                        if ((Effects.keys & GameCanvas.FIRE_PRESSED) != 0x0 && GameScene.keyLatch) {
                            GameScene.keyLatch = false;
                            if (instance.pageIndex * 2 + 2 < instance.lineCountCurrent) {
                                ++instance.pageIndex;
                                break;
                            }
                            instance.pageIndex = 0;
                            ++instance.dialogIndex;
                        }
                        break;
                    }
                    instance.releaseAll();
                    SaveManager.exitState(SaveManager.STATE_DELAY, 0);
                }
                break;
            }
            // Level select. tileY is the chosen level, 0..maxLevel, and verticalSpeed adds a
            // two-frame delay between steps while a key is held. The raw bits 0x40 and 0x100 are
            // GameCanvas DOWN_PRESSED and FIRE_PRESSED.
            case SaveManager.STATE_LOADING: {
                if (instance.finished) {
                    SaveManager.exitState(SaveManager.STATE_MENU, 0);
                    break;
                }
                if (instance.verticalSpeed > 0) {
                    --instance.verticalSpeed;
                }
                if (instance.verticalSpeed == 0 && (Effects.keys & GameCanvas.UP_PRESSED) != 0x0) {
                    if (--instance.tileY < 0) {
                        instance.tileY = 0;
                    }
                    instance.verticalSpeed = 2;
                }
                if (instance.verticalSpeed == 0 && (Effects.keys & 0x40) != 0x0) {
                    if (++instance.tileY > SaveManager.maxLevel) {
                        instance.tileY = SaveManager.maxLevel;
                    }
                    instance.verticalSpeed = 2;
                }
                // Fire loads the chosen level and its saved score. With fewer than two continues
                // the message screen with type 1 comes first; otherwise state 18 is entered.
                if ((Effects.keys & 0x100) != 0x0) {
                    SaveManager.level = instance.tileY;
                    SaveManager.score = SaveManager.levelScores[instance.tileY];
                    if (SaveManager.continues < 2) {
                        setDialogType((byte)1);
                        SaveManager.exitState((byte)32, 0);
                        break;
                    }
                    SaveManager.exitState((byte)18, 0);
                }
                break;
            }
            // Shows the completion banner for 51 frames, then the battle report.
            case SaveManager.STATE_INTRO: {
                if (instance.timer++ > 50) {
                    SaveManager.exitState(SaveManager.STATE_NEXT, 0);
                }
                break;
            }
            // Message screen. resolveSend moves phase from 2 to 1 (confirm) or 0 (cancel). Phase 1
            // calls Sms.send once with the number of messages still needed, and phase 3 stops a
            // repeat; phase 0 leaves by dialogType. Once progress reaches progressTotal, fire
            // continues by type: type 1 to state 8, types 2 and 3 to state 1, and type 4 to state
            // 18 up to level 15 or state 3 beyond it.
            case 32: {
                if (GameScene.phase == 1) {
                    unnamed.Sms.send(GameScene.progressTotal - GameScene.progress);
                    GameScene.phase = 3;
                }
                if (GameScene.phase == 0) {
                    switch (GameScene.dialogType) {
                        case 1: {
                            SaveManager.exitState((byte)0, 0);
                            break;
                        }
                        case 2:
                        case 3: {
                            releaseFaceAndLines();
                            SaveManager.changeState((byte)1);
                            break;
                        }
                        case 4: {
                            SaveManager.exitState((byte)8, 0);
                            break;
                        }
                    }
                    GameScene.phase = 3;
                }
                if (GameScene.progress >= GameScene.progressTotal && (Effects.keys & 0x100) != 0x0) {
                    switch (GameScene.dialogType) {
                        case 1: {
                            SaveManager.exitState((byte)8, 0);
                            break;
                        }
                        case 2:
                        case 3: {
                            releaseFaceAndLines();
                            SaveManager.changeState((byte)1);
                            break;
                        }
                        case 4: {
                            if (SaveManager.level <= 15) {
                                SaveManager.exitState((byte)18, 0);
                                break;
                            }
                            SaveManager.exitState((byte)3, 0);
                            break;
                        }
                    }
                }
                break;
            }
            // Tutorial menu with three options that wrap; every choice drops the tutorial image.
            case SaveManager.STATE_TEAC: {
                if (Effects.keys == 0) {
                    GameScene.keyLatch = true;
                }
                if ((Effects.keys & GameCanvas.UP_PRESSED) != 0x0 && GameScene.keyLatch) {
                    GameScene.keyLatch = false;
                    --instance.tileY;
                    if (instance.tileY < 0) {
                        instance.tileY = 2;
                    }
                }
                if ((Effects.keys & GameCanvas.DOWN_PRESSED) != 0x0 && GameScene.keyLatch) {
                    GameScene.keyLatch = false;
                    ++instance.tileY;
                    if (instance.tileY > 2) {
                        instance.tileY = 0;
                    }
                }
                if ((Effects.keys & GameCanvas.FIRE_PRESSED) != 0x0 && GameScene.keyLatch) {
                    GameScene.keyLatch = false;
                    switch (instance.tileY) {
                        case 0: {
                            SaveManager.changeState(SaveManager.STATE_GAME);
                            GameScene.teachImage = null;
                            System.gc();
                            break;
                        }
                        // Option 1 clears one map tile and sets the stage logic values before
                        // calling prepareNextStage.
                        case 1: {
                            GameMap.setTile(50, 105, (byte)0);
                            SaveManager.logic.stage = 1860;
                            SaveManager.logic.tick = 32;
                            SaveManager.logic.prepareNextStage();
                            GameScene.teachImage = null;
                            System.gc();
                            break;
                        }
                        case 2: {
                            SaveManager.level = 1;
                            SaveManager.exitState(SaveManager.STATE_CHAPTHER, 0);
                            GameScene.teachImage = null;
                            System.gc();
                            break;
                        }
                    }
                    break;
                }
                break;
            }
        }
        // Checks the value before the increment, so after an overflow frameCounter is negative for
        // one frame and then starts again at 0.
        if (GameScene.frameCounter++ < 0) {
            GameScene.frameCounter = 0;
        }
    }

    /**
     * Draws the screen for SaveManager.state, but several branches also change state. The logo and
     * credits screens leave from here; the scroll arrow, record banner, popup and bubble timers
     * count down here; and the dialog branches store lineCountCurrent for updateState.
     */
    public static void paint(final Graphics graphics) {
        final GameScene gameScene = GameScene.instance;
        final int width = Camera.instance.viewWidth;
        final int height = Camera.instance.viewHeight;
        switch (SaveManager.state) {
            case SaveManager.STATE_MENU: {
                gameScene.drawMainMenu(graphics, width, height);
                break;
            }
            // Battle HUD: the bottom bar and its frame, plus either a tip line that changes every
            // 80 frames or, while its timer runs, the popup text. tipLines must already be loaded
            // when a unit is selected.
            case SaveManager.STATE_GAME: {
                graphics.setClip(0, 0, Camera.instance.viewWidth, Camera.instance.viewHeight);
                graphics.translate(0, 0);
                drawTopFace(graphics);
                if (gameScene.needsRedraw) {
                    gameScene.drawBottomBar(graphics);
                }
                graphics.translate(0, 0);
                gameScene.needsRedraw = false;
                graphics.drawRegion(GameScene.faceImage, 0, 38, 240, 17, 0, 0, 0, 20);
                graphics.drawRegion(GameScene.faceImage, 33, 55, 167, 9, 0, 33, 17, 20);
                if (GameScene.frameCounter % 80 == 0) {
                    gameScene.tipIndex++;
                }
                if (Actor.activeTarget != null && gameScene.popupText == null) {
                    switch (Actor.activeTarget.typeCode >> 12) {
                        case 1: {
                            if (gameScene.tipIndex >= gameScene.tipLines.size()) {
                                gameScene.tipIndex = 0;
                            }
                            graphics.setColor(16750080);
                            graphics.drawString((String) gameScene.tipLines.elementAt(gameScene.tipIndex), 113, 8, 17);
                            break;
                        }
                        case 2: {
                            if (gameScene.tipIndex >= gameScene.tipLines.size()) {
                                gameScene.tipIndex = 0;
                            }
                            graphics.setColor(16750080);
                            graphics.drawString((String) gameScene.tipLines.elementAt(gameScene.tipIndex), 113, 8, 17);
                            break;
                        }
                    }
                }
                else if (gameScene.popupText != null) {
                    if (gameScene.popupTimer-- <= 0) {
                        gameScene.popupText = null;
                    }
                    else {
                        graphics.setColor(16750080);
                        graphics.drawString(gameScene.popupText, 113, 8, 17);
                    }
                }
                // From here on, drawing is clipped to the area above the 32-pixel bottom bar.
                graphics.setClip(0, 0, Camera.instance.viewWidth, Camera.instance.viewHeight - 32);
                if (Camera.instance.mode == Camera.MODE_FOLLOW_SELECTION) {
                    if (++GameScene.flashFrame >= 2) {
                        GameScene.flashFrame = 0;
                    }
                    // The cursor icon flips between two 16-pixel frames each paint and is centred
                    // on pixelX/pixelY in screen space.
                    graphics.drawRegion(GameScene.icon2Image, (GameScene.flashFrame << 4) + 32, 0, 16, 16, 0, gameScene.pixelX - Camera.instance.offsetX - 8, gameScene.pixelY - Camera.instance.offsetY - 8, 20);
                }
                // Ring at the ordered tile. Its radius, 7 - timer % 8, shrinks from 7 to 0 and
                // repeats while timer counts down.
                if (gameScene.timer > 0) {
                    final int radius = 7 - gameScene.timer % 8;
                    graphics.setColor(16776960);
                    graphics.drawArc((gameScene.mapTileX << 4) - Camera.instance.offsetX - radius, (gameScene.mapTileY << 4) - Camera.instance.offsetY - radius, radius << 1, radius << 1, 0, 360);
                }
                break;
            }
            // Ending. Text is drawn from height - timer, so it rises one pixel per timer step. In
            // the title phase the image's top sits at height - (timer - 90000).
            case SaveManager.STATE_LASTED:
            case SaveManager.STATE_LASTED2: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                if (gameScene.timer < 90000) {
                    drawLines(graphics, gameScene.wrappedLines, 0, height - gameScene.timer, 20, 16777215);
                }
                if (gameScene.timer >= 90000) {
                    graphics.drawRegion(GameScene.titleImage, 0, 0, 106, 124, 0, (width - 124) / 2, height - gameScene.timer + 90000, 20);
                }
                break;
            }
            // Two-frame blink: timer % 4 values 0 and 1 use row 60 of the text strip, values 2 and
            // 3 use row 90.
            case SaveManager.STATE_LOAD: {
                final int frame = (gameScene.timer % 4 < 2) ? 0 : 1;
                graphics.drawImage(GameScene.missionCompleteImage, (width - GameScene.missionCompleteImage.getWidth()) / 2, (height - GameScene.missionCompleteImage.getHeight()) / 2, 20);
                graphics.drawRegion(GameScene.completeTextImage, 0, frame * 30 + 60, GameScene.completeTextImage.getWidth(), 30, 0, (width - GameScene.completeTextImage.getWidth()) / 2, (height - GameScene.missionCompleteImage.getHeight()) / 2 + 48, 20);
                break;
            }
            // Music prompt, with the two answers in the bottom corners.
            case SaveManager.STATE_MAIN: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                graphics.setColor(16766976);
                drawWrappedText(graphics, "是否打开音乐？\n\n关掉音乐游戏运行会更流畅！", width / 2, height / 2 - 20, width, 17, 16766976);
                graphics.drawString("是", 0, height - GameScene.lineHeight, 20);
                graphics.drawString("否", width - GameScene.charWidth, height - GameScene.lineHeight, 20);
                break;
            }
            // The numbers shrink as the report tallies them. While timer is positive the record
            // banner flips between two 11-pixel rows, and timer is counted down here.
            case SaveManager.STATE_NEXT: {
                graphics.drawImage(GameScene.loadImage, 0, 0, 20);
                graphics.translate(0, 0);
                NumberDrawer.draw(graphics, Actor.destroyedEnemyPlaneCount, 105, 121);
                NumberDrawer.draw(graphics, Actor.destroyedEnemyShipCount, 105, 139);
                NumberDrawer.draw(graphics, Actor.destroyedOwnPlaneCount, 164, 121);
                NumberDrawer.draw(graphics, Actor.destroyedOwnShipCount, 164, 139);
                NumberDrawer.draw(graphics, SaveManager.coins, 105, 177);
                NumberDrawer.draw(graphics, gameScene.pendingScore, 164, 177);
                NumberDrawer.draw(graphics, SaveManager.score, 105, 233);
                NumberDrawer.draw(graphics, SaveManager.bonus, 164, 233);
                if (gameScene.timer-- > 0) {
                    graphics.drawRegion(GameScene.completeTextImage, 0, 11 * (gameScene.timer % 2) + 120, 90, 11, 0, 70, 251, 20);
                }
                graphics.translate(0, 0);
                break;
            }
            // Minimap screen. After the satellite background and the HUD, the origin moves so the
            // window is centred in a 160-pixel box at 40, 84. Example: viewWidth 100 gives originX
            // 40 + 30 = 70.
            case SaveManager.STATE_REAL: {
                final int color = graphics.getColor();
                graphics.setColor(255);
                graphics.setClip(0, 0, width, height - 32);
                graphics.drawImage(GameScene.satFaceImage, 0, 0, 20);
                graphics.setClip(0, 0, width, height);
                graphics.translate(0, 0);
                drawTopFace(graphics);
                if (gameScene.needsRedraw) {
                    gameScene.drawBottomBar(graphics);
                }
                graphics.translate(0, 0);
                gameScene.needsRedraw = false;
                final int originX = 40 + (160 - gameScene.viewWidth >> 1);
                final int originY = 84 + (160 - gameScene.viewHeight >> 1);
                graphics.translate(originX, originY);
                if (gameScene.satMapImage != null) {
                    graphics.drawRegion(gameScene.satMapImage, gameScene.viewX, gameScene.viewY, gameScene.viewWidth, gameScene.viewHeight, 0, 0, 0, 20);
                }
                // The clip for the map dots covers the map or 160 pixels, whichever is smaller.
                graphics.setClip(0, 0, (GameMap.instance.width < 160) ? GameMap.instance.width : 160, (GameMap.instance.height < 160) ? GameMap.instance.height : 160);
                gameScene.drawMinimap(graphics);
                // Widens the clip, still in window coordinates, to the whole screen above the
                // bottom bar, so the cursor, rings and arrows may spill outside the window.
                graphics.setClip(-originX, -originY, width, height - 32);
                graphics.setColor(0, 128, 0);
                // In follow-hero mode the cursor is an 8-pixel icon whose two frames come from
                // flashFrame / 2. Otherwise it is a rectangle of width >> 4 by height >> 4 centred
                // on the cursor; since one minimap pixel is one 16-pixel tile, that is the screen
                // size in tiles.
                if (Camera.instance.mode == Camera.MODE_FOLLOW_HERO) {
                    graphics.drawRegion(GameScene.iconImage, 0, (GameScene.flashFrame / 2 << 3) + 16, 8, 8, 0, gameScene.tileX - gameScene.viewX, gameScene.tileY - gameScene.viewY, 20);
                }
                else {
                    graphics.drawRect(gameScene.tileX - gameScene.viewX - (width >> 5), gameScene.tileY - gameScene.viewY - (height >> 5), width >> 4, height >> 4);
                }
                // targetX/targetY are in map pixels, so dividing by 16 gives minimap pixels. The
                // ring pulses with frameCounter.
                if (gameScene.targetX != -1) {
                    final int radius = 7 - GameScene.frameCounter % 8;
                    graphics.setColor(16711680);
                    graphics.drawArc(gameScene.targetX / 16 - gameScene.viewX - radius, gameScene.targetY / 16 - gameScene.viewY - radius, radius << 1, radius << 1, 0, 360);
                }
                if (gameScene.timer > 0) {
                    final int radius = 7 - gameScene.timer % 8;
                    graphics.setColor(16776960);
                    graphics.drawArc(gameScene.mapTileX - gameScene.viewX - radius, gameScene.mapTileY - gameScene.viewY - radius, radius << 1, radius << 1, 0, 360);
                }
                // The menu image is 32 by 48, three 16-pixel rows, and menuCursor << 4 places the
                // highlight on one row. The highlight colour changes when flashFrame passes 2.
                if (gameScene.menuCursor != -10000) {
                    // 建筑命令菜单，保持在视野内
                    int menuX = gameScene.mapTileX - gameScene.viewX;
                    int menuY = gameScene.mapTileY - gameScene.viewY;
                    if (menuX + 32 > gameScene.viewWidth) {
                        menuX = gameScene.viewWidth - 32;
                    }
                    if (menuY + 48 > gameScene.viewHeight) {
                        menuY = gameScene.viewHeight - 48;
                    }
                    graphics.drawRegion(GameScene.iconImage, 96, 0, 32, 48, 0, menuX, menuY, 20);
                    if (GameScene.flashFrame > 2) {
                        graphics.setColor(16776960);
                    }
                    else {
                        graphics.setColor(16711680);
                    }
                    graphics.drawRect(menuX, menuY + (gameScene.menuCursor << 4), 32, 16);
                }
                int mapWidth = 0;
                int mapHeight = 0;
                if (GameMap.instance != null) {
                    mapWidth = GameMap.instance.width;
                    mapHeight = GameMap.instance.height;
                }
                // An edge arrow appears on each side where more map lies beyond the window,
                // wobbling with flashFrame.
                if (gameScene.viewX > 0) {
                    graphics.drawRegion(GameScene.iconImage, 8, 16, 4, 8, 0, 8 - GameScene.flashFrame, gameScene.viewHeight >> 1, 20);
                }
                if (gameScene.viewY > 0) {
                    graphics.drawRegion(GameScene.iconImage, 8, 16, 8, 4, 0, gameScene.viewWidth >> 1, 8 - GameScene.flashFrame, 20);
                }
                if (gameScene.viewX + gameScene.viewWidth < mapWidth) {
                    graphics.drawRegion(GameScene.iconImage, 12, 16, 4, 8, 0, gameScene.viewWidth - 8 + GameScene.flashFrame, gameScene.viewHeight >> 1, 20);
                }
                if (gameScene.viewY + gameScene.viewHeight < mapHeight) {
                    graphics.drawRegion(GameScene.iconImage, 8, 20, 8, 4, 0, gameScene.viewWidth >> 1, gameScene.viewHeight - 8 + GameScene.flashFrame, 20);
                }
                graphics.translate(-originX, -originY);
                graphics.setColor(128, 64, 255);
                // Portrait of the selected unit in a 32-pixel box at the right. typeCodes whose
                // top bits are 0x2000 take column (type & 0xFFF) * 16 in row 0, with fixed cells
                // for some codes; others come from row 16, starting at x 32. Example: 8195
                // (0x2003) gives srcX 48 at 16 by 16, centred with an 8-pixel margin; 8200 uses
                // the 32-by-32 cell at 0, 32.
                if (GameScene.iconImage != null && Actor.activeTarget != null) {
                    final short type = Actor.activeTarget.typeCode;
                    int srcX;
                    int srcY;
                    int srcHeight;
                    int srcWidth;
                    if ((type & 0xF000) == 0x2000) {
                        srcX = (type & 0xFFF) << 4;
                        srcY = 0;
                        if (srcX == 128) {
                            srcX = 64;
                        }
                        srcHeight = (type != 8192 && type != 8193 && type != 8200 && type != 8202) ? 16 : 32;
                        srcWidth = (type != 8200 && type != 8202) ? 16 : 32;
                        if (type == 8200) {
                            srcX = 0;
                            srcY = 32;
                        }
                        if (type == 8202) {
                            srcX = 32;
                            srcY = 32;
                        }
                        if (type == 8192) {
                            srcX = 32;
                            srcY = 32;
                        }
                    }
                    else {
                        srcX = 32 + ((type & 0xFFF) << 4);
                        srcY = 16;
                        srcHeight = 16;
                        srcWidth = 16;
                    }
                    graphics.setColor(0, 255, 255);
                    graphics.drawRect(GameScene.screenWidth - 40, GameScene.buttonY, 32, 32);
                    graphics.drawRegion(GameScene.iconImage, srcX, srcY, srcWidth, srcHeight, 0, GameScene.screenWidth - 40 + (32 - srcWidth >> 1), GameScene.buttonY + (32 - srcHeight >> 1), 20);
                    graphics.drawString("NO:" + Actor.activeTarget.groupId, GameScene.screenWidth - 46, GameScene.buttonY - GameScene.lineHeight, 20);
                }
                graphics.setColor(color);
                break;
            }
            // Mission text: the background, the 16-pixel label row at y = view height in
            // missionImage, and the text clipped to a 150-by-158 window and scrolled by tileY.
            case SaveManager.STATE_CG: {
                graphics.drawImage(GameScene.missionImage, 0, 0, 20);
                graphics.drawRegion(GameScene.missionImage, 0, height, 81, 16, 0, 79, 69, 20);
                graphics.setClip(42, 106, 150, 158);
                drawLines(graphics, gameScene.wrappedLines, 42, 106 - gameScene.tileY, 20, 65535);
                graphics.setClip(0, 0, width, height);
                drawBlink(graphics);
                // The down arrow blinks on a timer incremented here. updateState sets it to -10000
                // at the text end, which hides the arrow.
                if (gameScene.timer != -10000 && gameScene.timer++ % 4 < 2) {
                    graphics.drawRegion(GameScene.iconImage, 8, 19, 8, 4, 0, 115, 280, 20);
                }
                break;
            }
            // Help text uses the second 81-pixel label and a window 159 wide.
            case 23: {
                graphics.drawImage(GameScene.missionImage, 0, 0, 20);
                graphics.drawRegion(GameScene.missionImage, 81, height, 81, 16, 0, 79, 69, 20);
                graphics.setClip(42, 106, 159, 158);
                drawLines(graphics, gameScene.wrappedLines, 42, 106 - gameScene.tileY, 20, 65535);
                graphics.setClip(0, 0, width, height);
                drawBlink(graphics);
                if (gameScene.timer != -10000 && gameScene.timer++ % 4 < 2) {
                    graphics.drawRegion(GameScene.iconImage, 8, 19, 8, 4, 0, 115, 280, 20);
                }
                break;
            }
            // Message screen: the prompt lines and the number of the next message, or a finish
            // line once progress reaches progressTotal. The two soft-key labels stay until phase
            // 3.
            case 32: {
                graphics.drawImage(GameScene.missionImage, 0, 0, 20);
                graphics.setColor(0);
                graphics.fillRect(8, 8, width - 16, height - GameScene.lineHeight);
                graphics.setColor(16766976);
                graphics.drawRect(8, 8, width - 16, height - GameScene.lineHeight);
                if (GameScene.progress < GameScene.progressTotal) {
                    drawLines(graphics, gameScene.wrappedLines, 10, 10, 20, 16766976);
                    graphics.setColor(16744576);
                    graphics.drawString("发送第" + (GameScene.progress + 1) + "条", 10, 10 + gameScene.wrappedLines.size() * GameScene.lineHeight, 20);
                }
                else {
                    drawWrappedText(graphics, "秘籍发送完成！按确定键继续游戏！", 10, 10, width - 20, 20, 16766976);
                }
                graphics.setColor(16777215);
                if (GameScene.phase != 3) {
                    graphics.setColor(0);
                    graphics.fillRect(0, height - GameScene.lineHeight, GameScene.charWidth << 1, GameScene.lineHeight);
                    graphics.fillRect(width - (GameScene.charWidth << 1), height - GameScene.lineHeight, GameScene.charWidth << 1, GameScene.lineHeight);
                    graphics.setColor(16766976);
                    graphics.drawString("开启", 0, height - GameScene.lineHeight, 20);
                    graphics.drawString("取消", width - (GameScene.charWidth << 1), height - GameScene.lineHeight, 20);
                }
                break;
            }
            // Credits. tileY grows on every paint and scrolls the text; once it passes the text
            // height it restarts at -48. Negative values hold the text at the top, so each pass
            // starts with a 48-frame pause. Setting finished leaves from here.
            case SaveManager.STATE_CG2: {
                if (gameScene.finished) {
                    SaveManager.changeState(SaveManager.STATE_MENU);
                    return;
                }
                int scrollY = 0;
                graphics.drawImage(GameScene.missionImage, 0, 0, 20);
                graphics.setClip(42, 106, 159, 158);
                if (gameScene.tileY > 0) {
                    scrollY = gameScene.tileY;
                }
                drawLines(graphics, gameScene.wrappedLines, 42, 106 - scrollY, 20, 50431);
                graphics.setClip(0, 0, width, height);
                drawBlink(graphics);
                if (gameScene.tileY++ > gameScene.wrappedLines.size() * GameScene.lineHeight) {
                    gameScene.tileY = -48;
                }
                break;
            }
            // Logo: the first half is shown for 35 frames and the second half until frame 71.
            // After that the image is dropped and the menu begins.
            case SaveManager.STATE_LOGO: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                if (GameScene.mainTileImage != null) {
                    if (gameScene.timer < 35) {
                        graphics.drawRegion(GameScene.mainTileImage, 0, 0, 137, 96, 0, (width - 137) / 2, (height - 96) / 2, 20);
                    }
                    else {
                        graphics.drawRegion(GameScene.mainTileImage, 0, 96, 137, 96, 0, (width - 137) / 2, (height - 96) / 2, 20);
                    }
                }
                if (gameScene.timer++ > 70) {
                    GameScene.mainTileImage = null;
                    System.gc();
                    SaveManager.changeState(SaveManager.STATE_MENU);
                }
                break;
            }
            // Title slide-in: two slices of the chapter title image, placed at the x positions set
            // by updateState.
            case SaveManager.STATE_DELAY: {
                final int color = graphics.getColor();
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                graphics.setColor(color);
                graphics.drawRegion(GameScene.titleImage, 0, 0, 105, 32, 0, gameScene.tileX, height / 3 - 42, 20);
                graphics.drawRegion(GameScene.titleImage, 105, 0, 215, 32, 0, gameScene.verticalSpeed, height / 3, 20);
                break;
            }
            // Wipe. First, bars in bgColor close in from both sides; then the whole screen fades,
            // with each channel scaled by (16 - tileY) / 16. Example: red 200 at tileY 4 becomes
            // 150.
            case SaveManager.STATE_WIPE: {
                if (gameScene.tileY < 0) {
                    graphics.setColor(GameScene.bgColor);
                    graphics.fillRect(gameScene.tileX << 3, 0, 8, height);
                    graphics.fillRect(width - (gameScene.tileX << 3), 0, 8, height);
                    break;
                }
                final int red = GameScene.bgColor >> 16 & 0xFF;
                final int green = GameScene.bgColor >> 8 & 0xFF;
                final int blue = GameScene.bgColor & 0xFF;
                graphics.setColor((int) (red * (16 - gameScene.tileY) / 16.0f), (int) (green * (16 - gameScene.tileY) / 16.0f), (int) (blue * (16 - gameScene.tileY) / 16.0f));
                graphics.fillRect(0, 0, width, height);
                break;
            }
            case SaveManager.STATE_PASS: {
                final int color = graphics.getColor();
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, Camera.instance.viewHeight - gameScene.tileY, width, height);
                graphics.setColor(color);
                // The box first widens by (width - 28) / 8 per frame. Once the width is clamped,
                // it grows in height by panelHeight / 6 per frame. Example: width 240 adds 26 a
                // frame, so at timer 9 the width 234 is clamped to 212 and the height starts at
                // panelHeight / 6.
                if (gameScene.timer < 14) {
                    // 对话框展开动画
                    int frameWidth = (width - 28) / 8 * gameScene.timer;
                    int frameHeight = 0;
                    if (frameWidth > width - 28) {
                        frameWidth = width - 28;
                        frameHeight = GameScene.panelHeight / 6 * (gameScene.timer - 8);
                    }
                    if (frameHeight > GameScene.panelHeight) {
                        frameHeight = GameScene.panelHeight;
                    }
                    drawFrame(graphics, (width - frameWidth - 28) / 2, height - GameScene.panelHeight - 40, frameWidth, frameHeight, GameScene.titleImage, false);
                    break;
                }
                final int textWidth = width - 28;
                final int frameHeight = GameScene.panelHeight;
                drawFrame(graphics, 0, height - frameHeight - 40, width - 28, frameHeight, GameScene.titleImage, true);
                // The entry is re-wrapped on every paint. The clip shows two lines, and the text
                // moves up two lines per page.
                final Vector wrapped = wrapText(gameScene.lines[gameScene.dialogIndex], graphics.getFont(), textWidth - 10, "");
                gameScene.lineCountCurrent = wrapped.size();
                graphics.setClip(0, height - frameHeight - 30 - 5, width, 2 * GameScene.lineHeight);
                drawLines(graphics, wrapped, 24, height - frameHeight - 30 - 5 - gameScene.pageIndex * 2 * GameScene.lineHeight, 20, (gameScene.pose == 2 || gameScene.pose == 3) ? 16776960 : 16777215);
                graphics.setClip(0, 0, width, height);
                if (gameScene.speakerIndex != 0) {
                    final int headWidth = GameScene.jqHeadImages[gameScene.speakerIndex].getWidth();
                    final int headHeight = GameScene.jqHeadImages[gameScene.speakerIndex].getHeight();
                    // Poses 1 and 3 draw the portrait unflipped at the left; others mirror it at
                    // the right (transform 2 is Sprite.TRANS_MIRROR). In both cases it rests on
                    // top of the box.
                    graphics.drawRegion(GameScene.jqHeadImages[gameScene.speakerIndex], 0, 0, headWidth, headHeight, (gameScene.pose == 1 || gameScene.pose == 3) ? 0 : 2, (gameScene.pose == 1 || gameScene.pose == 3) ? 15 : (width - headWidth - 15), height - frameHeight - 40 - headHeight, 20);
                }
                break;
            }
            // Chapter intro: black curtains tileX wide on both sides, then the opening box and the
            // paged dialog as in the pass state.
            case SaveManager.STATE_CHAPTHER: {
                graphics.drawImage(GameScene.loadImage, 0, 0, 20);
                if (gameScene.tileX > 0) {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, gameScene.tileX, Camera.instance.viewHeight);
                    graphics.fillRect(Camera.instance.viewWidth - gameScene.tileX, 0, Camera.instance.viewWidth, Camera.instance.viewHeight);
                    break;
                }
                if (gameScene.timer < 14) {
                    int frameWidth = (width - 28) / 8 * gameScene.timer;
                    int frameHeight = 0;
                    if (frameWidth > width - 28) {
                        frameWidth = width - 28;
                        frameHeight = GameScene.panelHeight / 6 * (gameScene.timer - 8);
                    }
                    if (frameHeight > GameScene.panelHeight) {
                        frameHeight = GameScene.panelHeight;
                    }
                    drawFrame(graphics, (width - frameWidth - 28) / 2, height - GameScene.panelHeight - 40, frameWidth, frameHeight, GameScene.titleImage, false);
                    break;
                }
                if (gameScene.dialogIndex < gameScene.dialogCount) {
                    final int textWidth = width - 28;
                    final int frameHeight = GameScene.panelHeight;
                    drawFrame(graphics, 0, height - frameHeight - 40, width - 28, frameHeight, GameScene.titleImage, true);
                    if (gameScene.speakerIndex != 0) {
                        final int headWidth = GameScene.jqHeadImages[gameScene.speakerIndex].getWidth();
                        final int headHeight = GameScene.jqHeadImages[gameScene.speakerIndex].getHeight();
                        graphics.drawRegion(GameScene.jqHeadImages[gameScene.speakerIndex], 0, 0, headWidth, headHeight, (gameScene.pose == 1 || gameScene.pose == 3) ? 0 : 2, (gameScene.pose == 1 || gameScene.pose == 3) ? 15 : (width - headWidth - 15), height - frameHeight - 40 - headHeight, 20);
                    }
                    final Vector wrapped = wrapText(gameScene.lines[gameScene.dialogIndex], graphics.getFont(), textWidth - 10, "");
                    gameScene.lineCountCurrent = wrapped.size();
                    graphics.setClip(0, height - frameHeight - 30 - 5, width, 2 * GameScene.lineHeight);
                    drawLines(graphics, wrapped, 24, height - frameHeight - 30 - 5 - gameScene.pageIndex * 2 * GameScene.lineHeight, 20, 16777215);
                    graphics.setClip(0, 0, width, height);
                }
                break;
            }
            // Tutorial menu; the pointer moves 28 pixels per option.
            case SaveManager.STATE_TEAC: {
                final int teachX = (width - GameScene.teachImage.getWidth()) / 2;
                final int teachY = (height - GameScene.teachImage.getHeight()) / 2;
                graphics.setColor(0);
                graphics.drawImage(GameScene.teachImage, teachX, teachY, 20);
                graphics.drawRegion(GameScene.iconImage, 64, 32, 32, 32, 0, teachX - 2, teachY + 28 * gameScene.tileY + 45, 20);
                break;
            }
            // Pause menu: the pointer moves 28 pixels per option, and the current difficulty value
            // is drawn.
            case 21: {
                graphics.drawImage(GameScene.face1Image, (width - GameScene.face1Image.getWidth()) / 2, (height - GameScene.face1Image.getHeight()) / 2, 20);
                graphics.drawRegion(GameScene.iconImage, 64, 32, 32, 32, 0, (width - GameScene.face1Image.getWidth()) / 2, (height - GameScene.face1Image.getHeight()) / 2 + 28 * gameScene.tileY + 40 + 5, 20);
                NumberDrawer.draw(graphics, SaveManager.difficulty, (width - GameScene.face1Image.getWidth()) / 2 + 128, (height - GameScene.face1Image.getHeight()) / 2 + 102);
                break;
            }
            case SaveManager.STATE_LOADING: {
                // 选关列表，最多显示7行
                int firstRow;
                // The list starts 3 rows above the chosen level, so the selection stays on row 3
                // once it gets there. Example: maxLevel 10 and tileY 5 give firstRow 2 and 9 rows,
                // cut to 7, with the markers on row 3.
                if (gameScene.tileY > 3) {
                    firstRow = gameScene.tileY - 3;
                }
                else {
                    firstRow = 0;
                }
                int rows = SaveManager.maxLevel - firstRow + 1;
                if (rows > 7) {
                    rows = 7;
                }
                graphics.drawImage(GameScene.loadImage, 0, 0, 20);
                graphics.drawRegion(GameScene.titleImage, 0, firstRow * 18, 76, rows * 18, 0, 82, 102, 20);
                graphics.drawRegion(GameScene.loadFaceOrnamentImage, 0, 0, 140, 43, 0, 50, 53, 20);
                graphics.drawRegion(GameScene.loadFaceOrnamentImage, 0, 43, 140, 41, 0, 50, 216, 20);
                // The side markers are drawn only every other paint, because timer is reset each
                // time they are drawn.
                if (gameScene.timer++ > 1) {
                    graphics.drawRegion(GameScene.iconImage, 96, 48, 8, 16, 0, 74, 102 + ((gameScene.tileY >= 3) ? 3 : gameScene.tileY) * 18, 20);
                    graphics.drawRegion(GameScene.iconImage, 104, 48, 8, 16, 0, 162, 102 + ((gameScene.tileY >= 3) ? 3 : gameScene.tileY) * 18, 20);
                    gameScene.timer = 0;
                }
                drawBlink(graphics);
                break;
            }
            // Mission-complete banner between black bars; the text strip flips with each timer
            // step.
            case SaveManager.STATE_INTRO: {
                final int color = graphics.getColor();
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, 60);
                graphics.fillRect(0, height - 60, width, 60);
                graphics.setColor(color);
                graphics.drawImage(GameScene.missionCompleteImage, (width - GameScene.missionCompleteImage.getWidth()) / 2, (height - GameScene.missionCompleteImage.getHeight()) / 2, 20);
                graphics.drawRegion(GameScene.completeTextImage, 0, 30 * (gameScene.timer % 2), GameScene.completeTextImage.getWidth(), 30, 0, (width - GameScene.completeTextImage.getWidth()) / 2, (height - GameScene.missionCompleteImage.getHeight()) / 2 + 48, 20);
                break;
            }
        }
        // The bubble text counts down here and is drawn three lines above the bottom bar.
        if (gameScene.bubbleText != null) {
            final int white = 16777215;
            if (--gameScene.bubbleTimer <= 0) {
                gameScene.bubbleText = null;
            }
            else {
                graphics.setColor(white);
                drawWrappedText(graphics, gameScene.bubbleText, 0, height - 32 - GameScene.lineHeight * 3, width, 20, white);
            }
        }
        // In-battle dialog overlay. Fire moves to the next entry and re-wraps it. After the last
        // entry the overlay closes and Actor.mode is set to 1; while a line is shown, Actor.mode
        // stays 2.
        if ((SaveManager.state == SaveManager.STATE_GAME || SaveManager.state == SaveManager.STATE_REAL || SaveManager.state == SaveManager.STATE_START) && gameScene.pendingLine != null) {
            if (Effects.keys == 0) {
                GameScene.keyLatch = true;
            }
            if (GameScene.keyLatch && (Effects.keys & GameCanvas.FIRE_PRESSED) != 0x0) {
                GameScene.keyLatch = false;
                ++gameScene.dialogIndex;
                if (gameScene.dialogIndex >= gameScene.dialogCount) {
                    gameScene.pendingLine = null;
                    Actor.mode = 1;
                }
                else {
                    gameScene.pendingLine = gameScene.lines[gameScene.dialogIndex];
                    gameScene.pendingWrapped = wrapText(gameScene.pendingLine, graphics.getFont(), width - 28 - 10, "");
                }
            }
            if (gameScene.pendingLine != null) {
                int textColor = 16777215;
                Actor.mode = 2;
                // Entries with face id 0 blink between two colours every 2 frames.
                if (gameScene.faceIds[gameScene.dialogIndex] == 0) {
                    if (GameScene.frameCounter % 4 < 2) {
                        textColor = 16711680;
                    }
                    else {
                        textColor = 16776960;
                    }
                }
                graphics.setColor(0);
                // The box height follows the line count: lines * lineHeight - 25.
                drawFrame(graphics, 6, 10, width - 28 - 10, gameScene.pendingWrapped.size() * GameScene.lineHeight - 25, GameScene.titleImage, true);
                drawLines(graphics, gameScene.pendingWrapped, 20, 18, 20, textColor);
            }
        }
    }

    /**
     * Reads Camera.instance, so the camera must be created first.
     */
    public GameScene() {
        GameScene.screenWidth = Camera.instance.viewWidth;
        GameScene.buttonY = Camera.instance.viewHeight - GameScene.bottomOffset;
    }

    /**
     * Loads the level select background, the level name strip (18 pixels per level) into
     * titleImage, and the ornament. Any failure clears all three. Always returns true.
     */
    public static boolean loadLoadingImages() {
        GameScene.loadImage = null;
        GameScene.titleImage = null;
        GameScene.loadFaceOrnamentImage = null;
        try {
            GameScene.loadImage = Image.createImage("/load.png");
            GameScene.titleImage = Image.createImage("/load_text.png");
            GameScene.loadFaceOrnamentImage = Image.createImage("/load_face_ornament.png");
        }
        catch (IOException ex) {
            System.out.println("无法读取进度界面资源！");
            GameScene.loadImage = null;
            GameScene.titleImage = null;
            GameScene.loadFaceOrnamentImage = null;
        }
        return true;
    }

    public static boolean releaseLoadingImages() {
        GameScene.loadImage = null;
        GameScene.titleImage = null;
        GameScene.loadFaceOrnamentImage = null;
        System.gc();
        return true;
    }

    /**
     * Dialog types 1 to 4 select entries 0 to 3 of dialog file 1008; any other type selects entry
     * 0. The text is wrapped to the width of the message box.
     */
    public static boolean loadCurrentDialog() {
        int index = 0;
        switch (GameScene.dialogType) {
            case 1: {
                index = 0;
                break;
            }
            case 2: {
                index = 1;
                break;
            }
            case 3: {
                index = 2;
                break;
            }
            case 4: {
                index = 3;
                break;
            }
        }
        GameScene.instance.loadDialogFile(1008);
        GameScene.instance.wrappedLines = null;
        GameScene.instance.wrappedLines = wrapText(GameScene.instance.lines[index], Chanwu.instance.displayable.graphics.getFont(), Camera.instance.viewWidth - 20, "");
        return true;
    }

    private static void releaseFaceAndLines() {
        GameScene.mainTileImage = null;
        GameScene.instance.wrappedLines = null;
        System.gc();
    }

    /**
     * Resets the pending score and flashFrame, so the report starts by waiting for fire.
     */
    public final boolean loadBattleReport() {
        this.pendingScore = 0;
        GameScene.flashFrame = 0;
        GameScene.loadImage = null;
        try {
            GameScene.loadImage = Image.createImage("/zhanbao.png");
        }
        catch (IOException ex) {
            System.out.println("无法读取战报资源！");
            GameScene.loadImage = null;
            GameScene.titleImage = null;
        }
        return true;
    }

    /**
     * Uses the dialog arrays as scratch. It reads file 9000, wraps its first entry at 240 pixels
     * into tipLines and then clears the arrays, so any dialog loaded before is lost. Any exception
     * shows a warning Alert.
     */
    private boolean loadTipLines() {
        try {
            this.loadDialogFile(9000);
            this.tipLines = null;
            this.tipLines = wrapText(this.lines[0], Chanwu.instance.displayable.graphics.getFont(), 240, "");
            this.clearDialogLines();
            this.wrappedLines = null;
        }
        catch (Exception ex) {
            final Alert alert = new Alert("警告", "出错了:load_op_text_res()" + ex.toString(), null, AlertType.WARNING);
            Display.getDisplay(Chanwu.instance).setCurrent(alert);
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Loads the tips first, which clears the dialog data, then the title image for the given
     * level, the satellite HUD and the unit name strip.
     */
    public final boolean loadStageResources(int level) {
        GameScene.titleImage = null;
        GameScene.satFaceImage = null;
        GameScene.unitNameImage = null;
        try {
            this.loadTipLines();
            GameScene.titleImage = Image.createImage("/title/" + level + ".png");
            GameScene.satFaceImage = Image.createImage("/sat_face.png");
            GameScene.unitNameImage = Image.createImage("/unit_name.png");
        }
        catch (IOException ex) {
            System.out.println("无法读new_stage资源！");
            GameScene.loadImage = null;
            GameScene.satFaceImage = null;
            GameScene.unitNameImage = null;
            final Alert alert = new Alert("警告", "load_new_stage_res" + ex.toString(), null, AlertType.WARNING);
            Display.getDisplay(Chanwu.instance).setCurrent(alert);
        }
        return true;
    }

    public static boolean releaseLoadImage() {
        GameScene.loadImage = null;
        System.gc();
        return true;
    }

    /**
     * Puts the dialog frame tiles into titleImage, which drawFrame reads, and loads the portraits
     * for the current dialog.
     */
    public final void loadFrameImage() {
        GameScene.titleImage = null;
        try {
            GameScene.titleImage = Image.createImage("/jq/frame.png");
        }
        catch (IOException ex) {
            System.out.println("无法读取对话框关资源！");
        }
        this.loadHeadImages();
    }

    /**
     * Clears the dialog arrays and every portrait slot.
     */
    private void releaseDialog() {
        this.clearDialogLines();
        clearHeadImages();
        System.gc();
    }

    /**
     * The dialog file must load before the portraits, because loadHeadImages reads faceIds.
     */
    public final boolean loadChapterScene(final int level) {
        GameScene.loadImage = null;
        GameScene.titleImage = null;
        this.loadDialogFile(level);
        this.loadHeadImages();
        try {
            GameScene.loadImage = Image.createImage("/jq/zhang_zai.png");
            GameScene.titleImage = Image.createImage("/jq/frame.png");
        }
        catch (IOException ex) {
            System.out.println("无法读取背景资源！");
            GameScene.loadImage = null;
        }
        return true;
    }

    /**
     * Releases the dialog, portraits, stage images and tip lines.
     */
    public final boolean releaseStageImages() {
        this.releaseDialog();
        GameScene.titleImage = null;
        GameScene.satFaceImage = null;
        GameScene.unitNameImage = null;
        this.tipLines = null;
        System.gc();
        return true;
    }

    /**
     * Also drops loadImage and titleImage.
     */
    public final boolean releaseAll() {
        this.clearDialogLines();
        clearHeadImages();
        GameScene.loadImage = null;
        GameScene.titleImage = null;
        System.gc();
        return true;
    }

    /**
     * Loads each face id of the current dialog once. Ids 0 and -1 (the value clearDialogLines
     * writes) are skipped, and slots already filled are kept. The first missing file ends the loop
     * and clears that id's slot.
     */
    private boolean loadHeadImages() {
        int i = 0;
        try {
            for (i = 0; i < this.dialogCount; ++i) {
                if (this.faceIds[i] != 0 && this.faceIds[i] != -1 && GameScene.jqHeadImages[this.faceIds[i]] == null) {
                    GameScene.jqHeadImages[this.faceIds[i]] = Image.createImage("/jq/jq_cha" + this.faceIds[i] + ".png");
                }
            }
        }
        catch (IOException ex) {
            System.out.println("无法读取头像资源！");
            GameScene.jqHeadImages[this.faceIds[i]] = null;
        }
        return true;
    }

    /**
     * Clears all ten portrait slots.
     */
    private static boolean clearHeadImages() {
        for (int i = 0; i < 10; ++i) {
            GameScene.jqHeadImages[i] = null;
        }
        System.gc();
        return true;
    }

    /**
     * Coordinates are in map pixels; the minimap divides them by 16.
     */
    public final void setTarget(final int targetX, final int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
    }

    /**
     * Also starts the 45-frame ring drawn at this tile in the battle and minimap screens.
     */
    public final void setMapPosition(final int mapTileX, final int mapTileY) {
        this.mapTileX = mapTileX;
        this.mapTileY = mapTileY;
        this.timer = 45;
    }

    /**
     * Only targetX is reset, because paint checks only targetX against -1.
     */
    public final void clearTarget() {
        this.targetX = -1;
    }

    /**
     * Shows text in the top bar for 100 paint frames, in place of the tips.
     */
    public final void showPopup(final String popupText) {
        this.popupText = popupText;
        this.popupTimer = 100;
    }

    /**
     * Shows text above the bottom bar for 100 paint frames.
     */
    public final void showBubble(final String bubbleText) {
        this.bubbleText = bubbleText;
        this.bubbleTimer = 100;
    }

    /**
     * Starts the in-battle overlay at entry 0. paint draws it and advances it on fire, and
     * Actor.mode is 2 while it is up.
     */
    public final void startDialog(final int dialogId) {
        this.loadDialogFile(dialogId);
        this.pendingLine = this.lines[0];
        this.pendingWrapped = wrapText(this.pendingLine, Chanwu.instance.displayable.graphics.getFont(), Camera.instance.viewWidth - 28 - 10, "");
        Actor.mode = 2;
        this.dialogIndex = 0;
    }

    /**
     * Parses dialog resource dialogId into lines, faceIds and poseIds. lines and faceIds are
     * cleared first but poseIds are not, and dialogCount changes only when at least one entry ends
     * with '#'. Read errors show a warning Alert.
     */
    public final boolean loadDialogFile(final int dialogId) {
        int pendingFields = 0;
        byte[] data = new byte[5120];
        for (int i = 0; i < this.lines.length; ++i) {
            this.lines[i] = null;
            this.faceIds[i] = 0;
        }
        int dialogCount = 0;
        final String path = "/jq/dialog" + dialogId + ".tt";
        try {
            // The read loop stops when read returns -1 or 0. The buffer starts at 5120 bytes and
            // only doubles, so its length stays even and the two-byte reads below never run past
            // it.
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
            // read to the end, doubling the buffer whenever it fills
            for (int length = 0, n; (n = resourceAsStream.read(data, length, data.length - length)) > 0; ) {
                if ((length += n) == data.length) {
                    final byte[] larger = new byte[length * 2];
                    System.arraycopy(data, 0, larger, 0, length);
                    data = larger;
                }
            }
            resourceAsStream.close();
            final StringBuffer sb = new StringBuffer("");
            // 跳过8字节文件头，之后每个字符为两字节小端编码；'<'后两个字符为头像号与朝向，'#'结束一句
            int pos = 8;
            // The whole buffer is decoded, including its unused zero tail. Characters after the
            // last '#' never become an entry.
            while (pos < data.length) {
                int low = data[pos++];
                if (low < 0) {
                    low += 256;
                }
                int high = data[pos++];
                if (high < 0) {
                    high += 256;
                }
                final char c = (char)(low + (high << 8));
                // Example: the characters '<', '3', '1' give faceIds 3 and poseIds 1 for the entry
                // being built.
                if (pendingFields > 0) {
                    switch (pendingFields) {
                        case 1: {
                            this.poseIds[dialogCount] = (byte)(c - '0');
                            break;
                        }
                        case 2: {
                            this.faceIds[dialogCount] = (byte)(c - '0');
                            break;
                        }
                    }
                    --pendingFields;
                }
                else {
                    if (c == '<') {
                        pendingFields = 2;
                    }
                    else if (c != '\r') {
                        if (c == '#') {
                            // Skips the two characters that follow each '#'.
                            pos += 4;
                            this.lines[dialogCount] = sb.toString();
                            ++dialogCount;
                            this.dialogCount = dialogCount;
                            sb.setLength(0);
                        }
                        else {
                            sb.append(c);
                        }
                    }
                }
            }
        }
        catch (IOException ex) {
            final Alert alert = new Alert("警告", "出错了: load_dialog_text_u" + ex.toString(), null, AlertType.WARNING);
            Display.getDisplay(Chanwu.instance).setCurrent(alert);
        }
        return true;
    }

    /**
     * Sets faceIds to -1, which loadHeadImages skips, unlike the 0 that loadDialogFile writes.
     */
    private boolean clearDialogLines() {
        for (int i = 0; i < this.lines.length; ++i) {
            this.lines[i] = null;
            this.faceIds[i] = -1;
        }
        System.gc();
        return true;
    }

    /**
     * Wraps and draws in one call, one lineHeight per line, and returns the number of lines.
     */
    private static int drawWrappedText(final Graphics graphics, final String text, final int x, final int y, final int maxWidth, final int anchor, final int color) {
        graphics.setColor(color);
        final Vector wrapped = wrapText(text, graphics.getFont(), maxWidth, "");
        for (int i = 0; i < wrapped.size(); ++i) {
            graphics.drawString((String) wrapped.elementAt(i), x, y + GameScene.lineHeight * i, anchor);
        }
        return wrapped.size();
    }

    public static void drawLines(final Graphics graphics, final Vector wrapped, final int x, final int y, final int anchor, final int color) {
        graphics.setColor(color);
        for (int i = 0; i < wrapped.size(); ++i) {
            graphics.drawString((String) wrapped.elementAt(i), x, y + GameScene.lineHeight * i, anchor);
        }
    }

    /**
     * Splits text into lines no wider than maxWidth. A '\n' ends a line when the text before it
     * fits. Otherwise the end starts at the previous line's length and steps one character at a
     * time until the prefix fits and one more character would not. A newline right after a break
     * is dropped, so "a\n\nb" gives "a", "" and "b". Errors are printed, and the lines built so
     * far are returned.
     */
    public static Vector wrapText(final String text, final Font font, final int maxWidth, final String breakChars) {
        final Vector<String> result = new Vector<String>();
        String rest = text;
        int lastEnd = 1;
        try {
            while (!rest.equals("")) {
                int end = rest.indexOf("\n");
                // A newline at index 0 gives an empty line.
                if (end > 0 && font.stringWidth(rest.substring(0, end)) >= maxWidth) {
                    end = -1;
                }
                if (end == -1) {
                    if (lastEnd > rest.length()) {
                        end = rest.length();
                    }
                    else {
                        end = lastEnd;
                        int step;
                        if (font.stringWidth(rest.substring(0, end)) > maxWidth) {
                            step = -1;
                        }
                        else {
                            step = 1;
                        }
                        // Stepping up stops at the text end; stepping down from a too-wide start
                        // stops at the first prefix that fits.
                        if (end < rest.length()) {
                            while (font.stringWidth(rest.substring(0, end)) > maxWidth || font.stringWidth(rest.substring(0, end + 1)) <= maxWidth) {
                                if ((end += step) == rest.length()) {
                                    break;
                                }
                            }
                        }
                    }
                    // Every call in this file passes an empty breakChars, so this backward search
                    // for a break character is skipped.
                    if (!breakChars.equals("") && end < rest.length()) {
                        final int fallback = end;
                        while (breakChars.indexOf(rest.substring(end - 1, end)) == -1) {
                            if (--end == 0) {
                                end = fallback;
                                break;
                            }
                        }
                    }
                }
                lastEnd = end;
                result.addElement(rest.substring(0, end));
                if (end == rest.length()) {
                    rest = "";
                }
                else {
                    rest = rest.substring(end);
                    if (rest.substring(0, 1).equals("\n")) {
                        rest = rest.substring(1);
                    }
                }
            }
        }
        catch (Exception ex) {
            System.out.println("getSubsection:" + ex);
        }
        return result;
    }

    public final void markRedraw() {
        this.needsRedraw = true;
    }

    /**
     * Option indices match the eight pause menu rows; several leave through exitState, while the
     * others switch with changeState.
     */
    private void handleMenuOption(final int option) {
        switch (option) {
            case 0: {
                SaveManager.changeState(SaveManager.STATE_GAME);
                break;
            }
            case 1: {
                SaveManager.exitState(SaveManager.STATE_REAL_MAP, 0);
                break;
            }
            case 2: {
                try {
                    // Saving in place costs one difficulty point. With none left, the message
                    // screen opens with type 3, and its success adds 20 points in onSendSuccess.
                    // Level 0 shows a bubble instead of saving.
                    if (SaveManager.level > 0) {
                        if (SaveManager.difficulty > 0) {
                            --SaveManager.difficulty;
                            SaveManager.saveSnapshot();
                            SaveManager.saveRecords(false);
                            SaveManager.changeState((byte)1);
                        }
                        else {
                            setDialogType((byte)3);
                            SaveManager.changeState((byte)32);
                        }
                    }
                    else {
                        this.showBubble("教学关无法使用即时存档!");
                        SaveManager.changeState((byte)1);
                    }
                }
                catch (Exception ex) {
                    System.out.println("即时存档出错！" + ex);
                }
                break;
            }
            case 3: {
                SaveManager.changeState(SaveManager.STATE_CG);
                break;
            }
            case 4: {
                SaveManager.changeState((byte)23);
                break;
            }
            case 5: {
                unnamed.Music.toggle();
                SaveManager.changeState(SaveManager.STATE_GAME);
                break;
            }
            case 6: {
                SaveManager.exitState(SaveManager.STATE_DELAY, 0);
                break;
            }
            case 7: {
                SaveManager.exitState(SaveManager.STATE_MENU, 0);
                break;
            }
        }
    }

    /**
     * Counts one sent message and applies its reward by dialogType: a continue for type 1, 20
     * difficulty points for type 3, and for type 4 the next level, which also becomes the highest
     * reached. Then the records are saved.
     */
    public static void onSendSuccess() {
        ++GameScene.progress;
        switch (GameScene.dialogType) {
            case 1: {
                ++SaveManager.continues;
                break;
            }
            case 3: {
                SaveManager.difficulty += 20;
                break;
            }
            case 4: {
                SaveManager.maxLevel = ++SaveManager.level;
                break;
            }
        }
        try {
            SaveManager.saveRecords(false);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void beginSend() {
        GameScene.phase = 2;
    }

    /**
     * Acts only in phase 2, so one answer is taken per prompt.
     */
    public static void resolveSend(final boolean b) {
        if (GameScene.phase == 2) {
            if (b) {
                GameScene.phase = 1;
            }
            else {
                GameScene.phase = 0;
            }
        }
    }

    /**
     * Returns to phase 2 so the prompt can be answered again. The alert's timeout of -2 is
     * Alert.FOREVER, so it stays until dismissed.
     */
    public static void onSendFailed() {
        GameScene.phase = 2;
        final Alert alert = new Alert("短信错误", "短信发送连续三次失败，请重新发送！", null, AlertType.ALARM);
        alert.setTimeout(-2);
        Display.getDisplay(Chanwu.instance).setCurrent(alert);
    }

    /**
     * Type 1 counts the continues already owned toward a total of 2, so a player with one continue
     * needs one more message and sees it numbered 2. Types 2 to 4 need one message. Any other type
     * leaves both counters at 0, which the message screen treats as finished.
     */
    private static void setDialogType(final byte dialogType) {
        GameScene.progress = 0;
        GameScene.progressTotal = 0;
        switch (dialogType) {
            case 1: {
                GameScene.progress = SaveManager.continues;
                GameScene.progressTotal = 2;
                break;
            }
            case 2: {
                GameScene.progress = 0;
                GameScene.progressTotal = 1;
                break;
            }
            case 3: {
                GameScene.progress = 0;
                GameScene.progressTotal = 1;
                break;
            }
            case 4: {
                GameScene.progress = 0;
                GameScene.progressTotal = 1;
                break;
            }
        }
        GameScene.dialogType = dialogType;
    }

    /**
     * Orders the selected unit to attack at the centre of the minimap cursor and starts the ring
     * there.
     */
    public final void moveUnitToCursor() {
        if (Actor.activeTarget != null) {
            this.mapTileX = this.tileX + 4;
            this.mapTileY = this.tileY + 4;
            Actor.activeTarget.attack(this.mapTileX << 4, this.mapTileY << 4, true);
            this.setMapPosition(this.mapTileX, this.mapTileY);
        }
    }

    /**
     * Draws a dot per unit, one minimap pixel per map tile: (posX - viewX * 16) >> 4. Example:
     * posX 800 with viewX 10 gives 40. Ships in state 17 and hidden side-1 ships are skipped, and
     * a radius of 24 or more gives a 4-pixel dot. Positions are tested against the map size, not
     * the window, with 0 excluded; the caller's clip hides the rest.
     */
    private void drawMinimap(final Graphics graphics) {
        int size;
        int mapX;
        int mapY;
        for (int j = 0; j < Actor.ships.length; ++j) {
            final Actor actor = Actor.ships[j];
            if (actor != null && actor.state != 17 && (!actor.hidden || actor.side != 1)) {
                switch (actor.typeCode) {
                    case 8195: {
                        graphics.setColor(255, 200, 0);
                        break;
                    }
                    case 8201: {
                        graphics.setColor(255, 255, 255);
                        break;
                    }
                    case 24579: {
                        graphics.setColor(0, 220, 255);
                        break;
                    }
                    default: {
                        if (actor.side == 0) {
                            graphics.setColor(255, 0, 0);
                            break;
                        }
                        graphics.setColor(0, 0, 255);
                        break;
                    }
                }
                if (actor.radius >= 24) {
                    size = 4;
                }
                else {
                    size = 3;
                }
                mapX = (int) actor.posX - (this.viewX << 4) >> 4;
                mapY = (int) actor.posY - (this.viewY << 4) >> 4;
                if (mapX > 0 && mapX < GameMap.instance.width && mapY > 0 && mapY < GameMap.instance.height) {
                    graphics.drawRect(mapX, mapY, size, size);
                }
            }
        }
        for (int j = 0; j < Actor.planes.length; ++j) {
            final Actor actor = Actor.planes[j];
            if (actor != null && !actor.hidden) {
                if (actor.side == 0) {
                    graphics.setColor(255, 128, 128);
                }
                else {
                    graphics.setColor(128, 128, 255);
                }
                mapX = (int) actor.posX - (this.viewX << 4) >> 4;
                mapY = (int) actor.posY - (this.viewY << 4) >> 4;
                if (mapX > 0 && mapX < GameMap.instance.width && mapY > 0 && mapY < GameMap.instance.height) {
                    graphics.drawRect(mapX, mapY, 3, 3);
                }
            }
        }
        for (int j = 0; j < Actor.lands.length; ++j) {
            final Actor actor = Actor.lands[j];
            if (actor != null) {
                switch (actor.typeCode) {
                    case 28832: {
                        graphics.setColor(128, 0, 255);
                        break;
                    }
                    default: {
                        if (actor.side == 0) {
                            graphics.setColor(255, 255, 0);
                            break;
                        }
                        graphics.setColor(128, 128, 255);
                        break;
                    }
                }
                // Land actors are drawn only for low typeCode bits 0, 1 and 160 (3 by 3) and 3 (6
                // by 3).
                switch (actor.typeCode & 0xFFF) {
                    case 0:
                    case 1:
                    case 160: {
                        mapX = (int) actor.posX - (this.viewX << 4) >> 4;
                        mapY = (int) actor.posY - (this.viewY << 4) >> 4;
                        if (mapX > 0 && mapX < GameMap.instance.width && mapY > 0 && mapY < GameMap.instance.height) {
                            graphics.drawRect(mapX, mapY, 3, 3);
                        }
                        break;
                    }
                    case 3: {
                        mapX = (int) actor.posX - (this.viewX << 4) >> 4;
                        mapY = (int) actor.posY - (this.viewY << 4) >> 4;
                        if (mapX > 0 && mapX < GameMap.instance.width && mapY > 0 && mapY < GameMap.instance.height) {
                            graphics.drawRect(mapX, mapY, 6, 3);
                        }
                        break;
                    }
                }
            }
        }
        // The selected unit is drawn last, on top, blinking with flashFrame.
        final Actor selected;
        if ((selected = Actor.activeTarget) != null) {
            if (GameScene.flashFrame > 2) {
                graphics.setColor(16776960);
            }
            else {
                graphics.setColor(16711680);
            }
            if (selected.radius >= 24) {
                size = 4;
            }
            else {
                size = 3;
            }
            mapX = (int) selected.posX - (this.viewX << 4) >> 4;
            mapY = (int) selected.posY - (this.viewY << 4) >> 4;
            if (mapX > 0 && mapX < GameMap.instance.width && mapY > 0 && mapY < GameMap.instance.height) {
                graphics.drawRect(mapX, mapY, size, size);
            }
        }
    }

    /**
     * Blinking marker shown for 8 of every 16 frames.
     */
    private static void drawBlink(final Graphics graphics) {
        if (GameScene.frameCounter % 16 < 8) {
            graphics.drawRegion(GameScene.completeTextImage, 0, 144, 10, 10, 0, 225, 308, 20);
        }
    }

    /**
     * Builds a box from 14-pixel tiles cut from image, with the inner area rounded up to whole
     * tiles: (inner + 13) / 14. Example: innerWidth 212 gives 16 columns. The fill covers cols + 2
     * by rows + 3 tiles, then the sides, top and bottom edges and corners are drawn, all clipped
     * to innerWidth + 28 by innerHeight + 40.
     */
    private static void drawFrame(final Graphics graphics, final int x, final int y, final int innerWidth, final int innerHeight, final Image image, final boolean withCursor) {
        int i = 0;
        int col = 0;
        final int rows = (innerHeight + 13) / 14;
        final int cols = (innerWidth + 13) / 14;
        graphics.setClip(x, y, innerWidth + 28, innerHeight + 40);
        for (i = 0; i < rows + 3; ++i) {
            for (col = 0; col < cols + 2; ++col) {
                graphics.drawRegion(image, 28, 20, 14, 14, 0, x + col * 14, y + i * 14, 20);
            }
        }
        for (i = 0; i < rows; ++i) {
            graphics.drawRegion(image, 28, 6, 12, 20, 0, x, y + 20 + i * 14, 20);
            graphics.drawRegion(image, 30, 6, 12, 20, 0, x + 16 + innerWidth, y + 20 + i * 14, 20);
        }
        for (i = 0; i < cols; ++i) {
            graphics.drawRegion(image, 28, 0, 14, 4, 0, x + 14 + i * 14, y, 20);
            graphics.drawRegion(image, 28, 2, 14, 4, 0, x + 14 + i * 14, y + innerHeight + 20 + 15, 20);
        }
        graphics.drawRegion(image, 0, 0, 14, 20, 0, x, y, 20);
        graphics.drawRegion(image, 0, 20, 14, 20, 0, x, y + 20 + innerHeight, 20);
        graphics.drawRegion(image, 14, 0, 14, 20, 0, x + 14 + innerWidth, y, 20);
        graphics.drawRegion(image, 14, 20, 14, 20, 0, x + 14 + innerWidth, y + 20 + innerHeight, 20);
        // Resets the clip, leaving out the bottom bar in the battle and minimap states, so a clip
        // a caller set before the call is lost.
        if (SaveManager.state == SaveManager.STATE_GAME || SaveManager.state == SaveManager.STATE_REAL) {
            graphics.setClip(0, 0, Camera.instance.viewWidth, Camera.instance.viewHeight - 32);
        }
        else {
            graphics.setClip(0, 0, Camera.instance.viewWidth, Camera.instance.viewHeight);
        }
        // The continue marker at the box's lower right alternates between two frames every two
        // frames.
        if (withCursor) {
            graphics.drawRegion(GameScene.iconImage, (GameScene.frameCounter % 4 < 2) ? 64 : 80, 16, 16, 16, 0, x + 10 + innerWidth, y + 20 + innerHeight - 5, 20);
        }
    }

    /**
     * Draws the thin HUD strips above the bottom bar and at the top. Does nothing when either
     * image is missing.
     */
    private static void drawTopFace(final Graphics graphics) {
        if (GameScene.faceImage == null || GameScene.faceZsImage == null) {
            System.out.println("中断！ m_face_pic为null");
            return;
        }
        graphics.drawRegion(GameScene.faceImage, 0, 0, 80, 6, 0, 0, Camera.instance.viewHeight - 38, 20);
        graphics.drawRegion(GameScene.faceImage, 80, 1, 71, 5, 0, 80, Camera.instance.viewHeight - 37, 20);
        graphics.drawRegion(GameScene.faceZsImage, 30, 0, 6, 4, 0, 151, Camera.instance.viewHeight - 36, 20);
        graphics.drawRegion(GameScene.faceZsImage, 0, 0, 31, 15, 0, 50, Camera.instance.viewHeight - 38 - 14, 20);
        graphics.drawRegion(GameScene.faceZsImage, 31, 7, 24, 4, 0, 9, 17, 20);
        graphics.drawRegion(GameScene.faceZsImage, 31, 11, 40, 4, 0, 200, 17, 20);
    }

    /**
     * The static background is drawn only when needsRedraw is set or on every 8th frame. The top
     * 148 rows are redrawn one row at a time, shifted by PathFinder.waveFrames for a wave effect.
     * The band below cycles three 73-row frames, with frameCounter % 24 / 8 giving 0, 1, 2. The
     * visible menu label is the slice of titleImage at tileY.
     */
    private void drawMainMenu(final Graphics graphics, final int width, final int height) {
        if (this.tileX < 0) {
            return;
        }
        if (this.needsRedraw || GameScene.frameCounter % 8 == 0) {
            graphics.drawRegion(GameScene.mainTileImage, 0, 0, 240, 194, 0, 0, 0, 20);
            this.needsRedraw = false;
        }
        PathFinder.advanceWave(0.5f);
        for (int i = 0; i < 148; ++i) {
            graphics.drawRegion(GameScene.mainTileImage, 0, i, 240, 1, 0, PathFinder.waveFrames[i % PathFinder.waveFrames.length], i, 20);
        }
        graphics.drawRegion(GameScene.mainTile2Image, 0, 0, 190, 102, 0, 43, 5, 20);
        graphics.drawRegion(GameScene.mainTile2Image, 232, 0, 70, 80, 0, 27, 77, 20);
        graphics.drawRegion(GameScene.mainTileImage, 0, 194 + 73 * (GameScene.frameCounter % 24 / 8), 240, 73, 0, 0, 194, 20);
        graphics.drawRegion(GameScene.mainTileImage, 0, 413, 240, 53, 0, 0, 267, 20);
        graphics.drawRegion(GameScene.titleImage, 0, this.tileY, GameScene.titleImage.getWidth(), GameScene.titleImage.getHeight() / 8, 0, 19, 262, 20);
        // The up and down arrows blink only where scrolling is possible: down below 108, up above
        // 0.
        if (GameScene.frameCounter % 4 < 2) {
            if (this.tileY < 108) {
                graphics.drawRegion(GameScene.iconImage, 8, 20, 8, 4, 0, 45, 290, 20);
            }
            if (this.tileY > 0) {
                graphics.drawRegion(GameScene.iconImage, 8, 16, 8, 4, 0, 45, 245, 20);
            }
        }
        if (Actor.finished) {
            graphics.setColor(16776960);
            graphics.drawString("密码输入成功!", width - 120, height - 35, 20);
        }
    }

    /**
     * Bottom bar. With no selection or typeCode 8200 the full bar is drawn; other units get two
     * halves. Unit names come from unitNameImage: the row is chosen by typeCode and the column is
     * 42 + (groupId % 15) * 28, so groupId 17 gives x 98.
     */
    private void drawBottomBar(final Graphics graphics) {
        final int numberY = Camera.instance.viewHeight - 24;
        if (Actor.activeTarget == null || Actor.activeTarget.typeCode == 8200) {
            graphics.drawRegion(GameScene.faceImage, 0, 6, 240, 32, 0, 0, Camera.instance.viewHeight - 32, 20);
        }
        if (Actor.activeTarget == null) {
            return;
        }
        final int color = graphics.getColor();
        graphics.setColor(65280);
        if (Actor.activeTarget.typeCode != 8200) {
            graphics.setColor(65280);
            graphics.drawRegion(GameScene.faceImage, 0, 6, 126, 32, 0, 0, Camera.instance.viewHeight - 32, 20);
            graphics.drawRegion(GameScene.faceImage, 240, 6, 114, 32, 0, 123, Camera.instance.viewHeight - 32, 20);
        }
        NumberDrawer.draw(graphics, (int) Actor.activeTarget.health, 117, numberY);
        if (Actor.activeTarget != null) {
            int nameRow = 0;
            switch (Actor.activeTarget.typeCode) {
                case 4096: {
                    nameRow = 70;
                    break;
                }
                case 4097: {
                    nameRow = 84;
                    break;
                }
                case 8192: {
                    nameRow = 0;
                    break;
                }
                case 8193: {
                    nameRow = 56;
                    break;
                }
                case 8194: {
                    nameRow = 28;
                    break;
                }
                case 8196: {
                    nameRow = 42;
                    break;
                }
                case 8197: {
                    nameRow = 14;
                    break;
                }
                case 8200: {
                    graphics.drawRegion(GameScene.unitNameImage, 462, 56, 28, 14, 0, 14, 294, 20);
                    break;
                }
            }
            if (Actor.activeTarget.typeCode >> 12 == 2 && Actor.activeTarget.typeCode != 8200) {
                final int nameX = 42 + Actor.activeTarget.groupId % 15 * 28;
                graphics.drawRegion(GameScene.unitNameImage, nameX, nameRow, 28, 14, 0, 14, 294, 20);
            }
            if (Actor.activeTarget.typeCode >> 12 == 1) {
                final int nameX = 42 + Actor.activeTarget.groupId % 15 * 28;
                graphics.drawRegion(GameScene.unitNameImage, nameX, nameRow, 28, 14, 0, 14, 294, 20);
            }
        }
        // A type label is drawn on the right for most unit types. typeCode 8200 shows the four
        // flagship counters instead.
        switch (Actor.activeTarget.typeCode) {
            case 4096: {
                graphics.drawRegion(GameScene.unitNameImage, 0, 70, 42, 14, 0, 155, 295, 20);
                break;
            }
            case 4097: {
                graphics.drawRegion(GameScene.unitNameImage, 0, 84, 42, 14, 0, 155, 295, 20);
                break;
            }
            case 8192: {
                graphics.drawRegion(GameScene.unitNameImage, 0, 0, 42, 14, 0, 155, 295, 20);
                break;
            }
            case 8193: {
                graphics.drawRegion(GameScene.unitNameImage, 0, 56, 42, 14, 0, 155, 295, 20);
                break;
            }
            case 8194: {
                graphics.drawRegion(GameScene.unitNameImage, 0, 28, 42, 14, 0, 155, 295, 20);
                break;
            }
            case 8196: {
                graphics.drawRegion(GameScene.unitNameImage, 0, 42, 42, 14, 0, 155, 295, 20);
                break;
            }
            case 8197: {
                graphics.drawRegion(GameScene.unitNameImage, 0, 14, 42, 14, 0, 155, 295, 20);
                break;
            }
            case 8200: {
                NumberDrawer.draw(graphics, Actor.flagship.strongReady, 162, 296);
                NumberDrawer.draw(graphics, Actor.flagship.strongCount, 176, 296);
                NumberDrawer.draw(graphics, Actor.flagship.weakReady, 222, 296);
                NumberDrawer.draw(graphics, Actor.flagship.weakCount, 236, 296);
                break;
            }
        }
        graphics.setColor(color);
    }

    /**
     * Loads satellite image mapIndex and resets the window to the map's top-left corner, sized to
     * the map but at most 160 each way. On failure it returns false and leaves satMapImage null,
     * and paint then skips that image.
     */
    public final boolean loadSatelliteMap(final int mapIndex) {
        this.satMapImage = null;
        try {
            this.satMapImage = Image.createImage("/sat" + mapIndex + ".png");
        }
        catch (IOException ex) {
            System.out.println("无法读取卫星地图！" + mapIndex);
            this.satMapImage = null;
            return false;
        }
        this.viewX = 0;
        this.viewY = 0;
        if (160 <= GameMap.instance.width) {
            this.viewWidth = 160;
        }
        else {
            this.viewWidth = GameMap.instance.width;
        }
        if (160 <= GameMap.instance.height) {
            this.viewHeight = 160;
        }
        else {
            this.viewHeight = GameMap.instance.height;
        }
        return true;
    }

    /**
     * Closes the building command menu.
     */
    public final void resetSelection() {
        this.menuCursor = -10000;
    }

    /**
     * Kind 1 clamps the minimap cursor the way the minimap state does; kind 2 clamps the
     * battlefield cursor the way the battle state does. Other kinds do nothing.
     */
    public final void clampTile(final byte kind) {
        final int mapWidth = GameMap.instance.width;
        final int mapHeight = GameMap.instance.height;
        switch (kind) {
            case 1: {
                if (this.tileX < 0) {
                    this.tileX = 0;
                }
                if (this.tileX >= mapWidth) {
                    this.tileX = mapWidth - 8;
                }
                if (this.tileY < 0) {
                    this.tileY = 0;
                }
                if (this.tileY >= mapHeight) {
                    this.tileY = mapHeight - 8;
                    break;
                }
                break;
            }
            case 2: {
                if (this.pixelX < 0) {
                    this.pixelX = 0;
                }
                if (this.pixelY < 0) {
                    this.pixelY = 0;
                }
                if (this.pixelX >= mapWidth << 4) {
                    this.pixelX = mapWidth - 1 << 4;
                }
                if (this.pixelY >= mapHeight << 4) {
                    this.pixelY = mapHeight - 1 << 4;
                    break;
                }
                break;
            }
        }
    }
}
