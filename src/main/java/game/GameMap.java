/*
 * Keeps one shared tile map and the coarse grid used for path searches. loadMap decodes a map
 * resource into tiles, spawns actors from its marker and object records, then reads the grid. The
 * static helpers all act on instance, so a map must be loaded before getTile, setTile or
 * removeTile touch tiles. render draws the visible part through drawTiles only while state is 0,
 * using the Camera offsets. tick advances the timer that decides when drawTiles reshuffles the
 * animated tile variants, and reset clears the map but keeps the tile image.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Actor;
import unnamed.Effects;
import unnamed.Hunter;
import unnamed.Spawner;

public final class GameMap
{
    public static GameMap instance;
    public byte state;
    public int width;
    public int height;
    /**
     * One byte per tile, row-major (index y * width + x); loadMap writes -1 under objects, which
     * reads as frame 255 and is never drawn.
     */
    byte[] tiles;
    /**
     * One byte per 8x8 block of tiles, (width / 8) * (height / 8) cells, passed to PathFinder as
     * its search grid.
     */
    private byte[] grid;
    /**
     * 300 slots indexed by the extra value of each waypoint record (type 4104); slots no record
     * names stay null.
     */
    public Point[] markers;
    public Image tileImage;
    /**
     * 256 frame offsets added to animated tiles, shared by every map and refilled when timer is a
     * multiple of 12.
     */
    private static int[] tileVariant;
    /**
     * Wraps back to 0 instead of going negative, so timer % 12 never turns negative.
     */
    private int timer;
    /**
     * Shifts which tileVariant slot each tile reads, so the pattern moves at each reshuffle.
     */
    private int animTick;
    private int variantIndex;
    /**
     * Inclusive tile range last drawn by drawTiles, clamped to the map.
     */
    private int viewStartX;
    private int viewStartY;
    private int viewEndX;
    private int viewEndY;
    
    public static void reset() {
        GameMap.instance.clear();
    }
    
    public static void tick() {
        final GameMap instance = GameMap.instance;
        if (++instance.timer < 0) {
            instance.timer = 0;
        }
    }
    
    public static void render(final Graphics graphics) {
        // The constructor and clear set state to 1; only 0 draws.
        if (GameMap.instance.state == 0) {
            drawTiles(GameMap.instance, graphics);
        }
    }
    
    public static Path findPath(final Point start, final Point goal) {
        Path path = null;
        if (GameMap.instance.tiles != null) {
            // Coordinates are grid cells, not tiles or pixels: one cell covers 8 tiles each way,
            // so a 64x48 map gives an 8x6 search area, and PathFinder rejects points outside it.
            path = PathFinder.findPath(GameMap.instance.grid, GameMap.instance.width / 8, GameMap.instance.height / 8, start, goal, 256);
        }
        return path;
    }
    
    public final boolean isEmpty() {
        return this.tiles == null;
    }
    
    public static byte getTile(final int x, final int y) {
        // Out-of-range cells answer -1, the same value loadMap stores under objects.
        if (x < 0 || y < 0 || x >= GameMap.instance.width || y >= GameMap.instance.height) {
            return -1;
        }
        return GameMap.instance.tiles[y * GameMap.instance.width + x];
    }
    
    public static byte setTile(final int x, final int y, final byte value) {
        if (x < 0 || y < 0 || x >= GameMap.instance.width || y >= GameMap.instance.height) {
            return -1;
        }
        GameMap.instance.tiles[y * GameMap.instance.width + x] = value;
        return value;
    }
    
    public static void removeTile(final int x, final int y) {
        if (x < 0 || x >= GameMap.instance.width || y < 0 || y >= GameMap.instance.height) {
            return;
        }
        GameMap.instance.tiles[y * GameMap.instance.width + x] = 0;
        // Effects appear at the tile's pixel position plus 4, since tiles are 16 pixels wide: tile
        // (3, 2) gives (52, 36).
        Effects.spawn((short)(-28672), 0.0f, x * 16 + 4, y * 16 + 4, null, (byte)1, false);
        Effects.spawn((short)(-32766), 0.0f, x * 16 + 4, y * 16 + 4, null, (byte)1, false);
    }
    
    public GameMap() {
        this.state = 1;
        this.width = 0;
        this.height = 0;
        this.tiles = null;
        this.markers = null;
        this.tileImage = null;
        this.viewStartX = 0;
        this.viewStartY = 0;
        this.viewEndX = 0;
        this.viewEndY = 0;
        // Always 300 slots, matching the bound checked when waypoints load.
        this.markers = new Point[300];
    }
    
    public final boolean loadMap(final int index) {
        int offset = 0;
        final byte[] header = new byte[8];
        // Index 3, for example, reads the resource /map3.jma.
        final String fileName = "/map" + index + ".jma";
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(fileName);
        if (resourceAsStream == null) {
            return false;
        }
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            dataInputStream.readFully(header);
            // new String uses the platform default encoding; the first 8 bytes must spell
            // J2ME_MAP.
            if (!new String(header).equals("J2ME_MAP")) {
                resourceAsStream.close();
                dataInputStream.close();
                return false;
            }
            // unused header byte
            dataInputStream.readByte();
            this.width = dataInputStream.readInt();
            this.height = dataInputStream.readInt();
            // dataLength counts the compressed tile bytes that follow; it is checked against the
            // bytes consumed after decoding.
            final int dataLength = dataInputStream.readInt();
            final byte[] data = new byte[dataLength];
            dataInputStream.readFully(data);
            this.tiles = new byte[this.width * this.height];
            // run-length encoded rows, stored bottom-up
            for (int row = 0; row < this.height; ++row) {
                // Stream row 0 fills the last map row, so stream row r lands at map row height - r
                // - 1.
                int target = (this.height - row - 1) * this.width;
                int run;
                for (int column = 0; column < this.width; column += run) {
                    final byte code = data[offset];
                    ++offset;
                    // A non-negative code copies the next code + 1 bytes as they are: code 2
                    // copies 3 literal bytes.
                    if (code >= 0) {
                        run = code + 1;
                        System.arraycopy(data, offset, this.tiles, target, run);
                        target += run;
                        offset += run;
                    }
                    else {
                        // A negative code repeats the single next byte code + 129 times: code -126
                        // gives a run of 3.
                        run = code + 128 + 1;
                        final byte value = data[offset];
                        for (int k = 0; k < run; ++k) {
                            this.tiles[target++] = value;
                        }
                        ++offset;
                    }
                }
            }
            // A mismatch means the run-length data did not cover width * height exactly, so the
            // map is discarded.
            if (offset != dataLength) {
                this.tiles = null;
                return false;
            }
            // Counts are signed bytes, so at most 127 records of each kind are read; marker
            // coordinates go to spawn unshifted.
            final byte markerCount = dataInputStream.readByte();
            for (int i = 0; i < markerCount; ++i) {
                final int x = dataInputStream.readInt();
                final int y = dataInputStream.readInt();
                final short type = dataInputStream.readShort();
                final int extra = dataInputStream.readInt();
                // Type 4104 records are waypoints, not actors; their extra value is the slot in
                // markers.
                if (type == 4104) {
                    if (extra >= 300) {
                        return false;
                    }
                    this.markers[extra] = new Point();
                    this.markers[extra].x = x;
                    this.markers[extra].y = y;
                }
                else {
                    final Actor actor = Actor.spawn(type, x, y, 0.0f);
                    if (actor == null) continue;
                    actor.score = extra;
                    // A top byte of 0x01 in extra puts the actor in state 17; extra is also kept
                    // as its score.
                    if ((extra & 0xFF000000) == 0x1000000) {
                        actor.setState((byte)17);
                    }
                    // The actor with type code 8200 becomes Actor.flagship and gets fillSlots(5,
                    // 5).
                    if (actor != null && actor.typeCode == 8200) {
                        Actor.flagship = (Spawner)actor;
                        Actor.flagship.fillSlots(5, 5);
                    }
                }
            }
            final byte objectCount = dataInputStream.readByte();
            for (int i = 0; i < objectCount; ++i) {
                final int x = dataInputStream.readInt();
                final int y = dataInputStream.readInt();
                final short type = dataInputStream.readShort();
                final int extra = dataInputStream.readInt();
                // Object coordinates are in tiles; the tiles they cover are set to -1 so drawTiles
                // skips them.
                if ((type & 0xFFF) < 2 || type == 28832) {
                    this.tiles[y * this.width + x] = -1;
                }
                // Low 12 bits equal to 3 cover a 3-wide, 2-high area starting at (x, y).
                if ((type & 0xFFF) == 0x3) {
                    this.tiles[y * this.width + x] = -1;
                    this.tiles[y * this.width + x + 1] = -1;
                    this.tiles[y * this.width + x + 2] = -1;
                    this.tiles[(y + 1) * this.width + x] = -1;
                    this.tiles[(y + 1) * this.width + x + 1] = -1;
                    this.tiles[(y + 1) * this.width + x + 2] = -1;
                }
                // Shifting by 4 turns tile coordinates into pixels, so tile (5, 2) spawns at (80,
                // 32); each object actor is then treated as a Hunter and centred in its tile.
                final Actor actor = Actor.spawn(type, x << 4, y << 4, 0.0f);
                if (actor == null) continue;
                actor.score = extra;
                if (actor != null) {
                    ((Hunter)actor).centerInTile();
                }
            }
            // Reuses the 8-byte header buffer for the second section marker.
            dataInputStream.readFully(header);
            if (!new String(header).equals("MAP_GRID")) {
                return false;
            }
            this.grid = null;
            // Integer division drops partial blocks: a 70x50 map gives 8 * 6 = 48 grid bytes.
            this.grid = new byte[this.width / 8 * (this.height / 8)];
            dataInputStream.readFully(this.grid);
            // Runs only after every section has been read without error.
            GameScene.instance.loadSatelliteMap(index);
        }
        catch (IOException ex) {
            final Alert alert = new Alert("警告", "出错了:load_map" + ex.toString(), null, AlertType.WARNING);
            Display.getDisplay(Chanwu.instance).setCurrent(alert);
            return false;
        }
        finally {
            try {
                resourceAsStream.close();
            }
            catch (IOException ex) {
                final Alert alert = new Alert("警告", "出错了:load_map is.close" + ex.toString(), null, AlertType.WARNING);
                Display.getDisplay(Chanwu.instance).setCurrent(alert);
                return false;
            }
        }
        System.out.println(fileName + "读取成功!");
        return true;
    }
    
    public final void clear() {
        // markers gets a fresh 300-slot array; tileImage is left as it is.
        this.tiles = null;
        this.grid = null;
        this.state = 1;
        this.width = 0;
        this.height = 0;
        this.markers = null;
        this.markers = new Point[300];
    }
    
    public final void loadTileImage(final String path) {
        this.tileImage = null;
        try {
            // Any failure leaves tileImage null, and drawTiles then draws nothing.
            this.tileImage = Image.createImage(path);
        }
        catch (Exception ex) {
            this.tileImage = null;
        }
    }
    
    public final void releaseTileImage() {
        this.tileImage = null;
    }
    
    private static void drawTiles(final GameMap gameMap, final Graphics graphics) {
        final int offsetX = Camera.instance.offsetX;
        final int offsetY = Camera.instance.offsetY;
        final int viewWidth = Camera.instance.viewWidth;
        final int viewHeight = Camera.instance.viewHeight;
        if (gameMap.tileImage == null) {
            return;
        }
        // Tiles are 16 pixels, so shifting the camera offset right by 4 gives the first visible
        // tile: offsetX 40 gives column 2.
        if (offsetX < 0) {
            gameMap.viewStartX = 0;
        }
        else {
            gameMap.viewStartX = Camera.instance.offsetX >> 4;
            if (gameMap.viewStartX >= gameMap.width) {
                gameMap.viewStartX = gameMap.width - 1;
            }
        }
        if (offsetY >> 4 < 0) {
            gameMap.viewStartY = 0;
        }
        else {
            gameMap.viewStartY = offsetY >> 4;
            if (gameMap.viewStartY >= gameMap.height) {
                gameMap.viewStartY = gameMap.height - 1;
            }
        }
        // + binds before >>, so this is (offsetX + viewWidth) >> 4: offsetX 40 and viewWidth 176
        // give column 13.
        gameMap.viewEndX = offsetX + viewWidth >> 4;
        if (gameMap.viewEndX < 0) {
            gameMap.viewEndX = 0;
        }
        if (gameMap.viewEndX >= gameMap.width) {
            gameMap.viewEndX = gameMap.width - 1;
        }
        gameMap.viewEndY = offsetY + viewHeight >> 4;
        if (gameMap.viewEndY < 0) {
            gameMap.viewEndY = 0;
        }
        if (gameMap.viewEndY >= gameMap.height) {
            gameMap.viewEndY = gameMap.height - 1;
        }
        // During play the bottom two rows are dropped here and the top row is skipped in the draw
        // loop below.
        if (SaveManager.state == SaveManager.STATE_GAME) {
            gameMap.viewEndY -= 2;
        }
        // timer is only read here; it moves in tick.
        if (gameMap.timer % 12 == 0) {
            // odd slots get 0..1, even slots 2..3
            int i = 0;
            // i is incremented before each write, so slots 1 to 254 are filled and slots 0 and 255
            // keep 0.
            while (i < 254) {
                ++i;
                GameMap.tileVariant[i] = PathFinder.random.nextInt(2);
                ++i;
                GameMap.tileVariant[i] = PathFinder.random.nextInt(2) + 2;
            }
            if (++gameMap.animTick < 0) {
                gameMap.animTick = 0;
            }
        }
        int column = gameMap.viewStartX;
        int row = gameMap.viewStartY;
        int index = row * gameMap.width + gameMap.viewStartX;
        // The variant slot follows the tile index plus animTick, so neighbouring tiles read
        // different slots.
        gameMap.variantIndex = (index + gameMap.animTick) % 255;
        while (row <= gameMap.viewEndY) {
            int tile = gameMap.tiles[index];
            // Bytes are signed; adding 256 maps -1 to 255 and other negatives into 128..255.
            if (tile < 0) {
                tile += 256;
            }
            // Only tiles 0 and 203 animate: tile 0 shows frame 0 to 3 and tile 203 frame 203 to
            // 206, chosen by the variant slot.
            final int frame = (tile != 0 && tile != 203) ? tile : tile + GameMap.tileVariant[gameMap.variantIndex];
            if ((SaveManager.state != SaveManager.STATE_GAME || row != gameMap.viewStartY) && frame != 255 && gameMap.tileImage != null) {
                // The image is 8 frames wide: frame 203 is column 3, row 25, so its source is (48,
                // 400); anchor 20 is TOP | LEFT.
                graphics.drawRegion(gameMap.tileImage, frame - (frame >> 3 << 3) << 4, frame >> 3 << 4, 16, 16, 0, (column << 4) - offsetX, (row << 4) - offsetY, 20);
            }
            ++index;
            ++gameMap.variantIndex;
            // Wraps after slot 255, while each row start is taken modulo 255.
            if (gameMap.variantIndex > 255) {
                gameMap.variantIndex = 0;
            }
            ++column;
            // The walk is row-major: past viewEndX the next row restarts at viewStartX with its
            // own variant slot.
            if (column > gameMap.viewEndX) {
                column = gameMap.viewStartX;
                ++row;
                index = row * gameMap.width + gameMap.viewStartX;
                gameMap.variantIndex = (index + gameMap.animTick) % 255;
            }
        }
    }
    
    static {
        // instance is created when the class loads, before any static helper runs.
        GameMap.instance = new GameMap();
        GameMap.tileVariant = new int[256];
    }
}
