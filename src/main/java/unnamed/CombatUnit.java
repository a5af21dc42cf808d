/*
 * Runs a combat unit each tick through a small state machine: idle scanning (2), route travel (1,
 * or 19, which ignores enemies), circling (6) and charging (7) a linked enemy, a pause after a
 * shot (8), keyboard control (16) and a scripted slide (18). tick dispatches on state, and states
 * 1, 19, 6 and 16 all move through moveStep, which handles tile collisions, blocking by other
 * units and opportunistic fire at planes and land units. Target choice is shared state:
 * linkedActor holds the enemy and spawnLimit its last measured distance, refreshed every 16 ticks
 * in tick and replaced by scanForTargets or moveStep when a closer enemy appears. attack builds a
 * route over 128-pixel cells whose waypoints are cell centres. updateFrame and updateWeapons must
 * be rerun whenever the facing or turret directions change so sprite frames and gun positions stay
 * in step.
 */
package unnamed;

import game.Camera;
import game.GameMap;
import game.GameScene;
import game.Path;
import game.PathFinder;
import game.Point;
import game.SaveManager;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class CombatUnit extends Actor
{
    private static int[][] spareGunOffsets = { { 8, 0 }, { 8, 0 }, { 10, 7 }, { 16, 8 }, { 16, 9 } };
    private static int[][] spareSecondGunOffsets = { { 8, 16 }, { 8, 16 }, { 7, 14 }, { 0, 8 }, { 0, 9 } };
    /**
     * Per-facing pixel position of the first gun on subtype 1 hulls, one pair for each of the 16
     * hull facings; updateWeapons then shifts it by 4 + radius/2 to make it centre-relative.
     */
    private static int[][] heavyGunOffsets = { { 15, 9 }, { 19, 10 }, { 21, 11 }, { 22, 13 }, { 23, 15 }, { 21, 18 },
            { 20, 20 }, { 17, 21 }, { 16, 22 }, { 13, 22 }, { 11, 21 }, { 9, 20 }, { 7, 14 }, { 7, 11 },
            { 10, 11 }, { 11, 9 } };
    /**
     * Second-gun positions for subtype 1 hulls, indexed by hull facing in the same way as
     * heavyGunOffsets.
     */
    private static int[][] heavySecondGunOffsets = { { 15, 22 }, { 13, 22 }, { 11, 20 }, { 8, 20 }, { 7, 15 }, { 8, 11 },
            { 10, 11 }, { 11, 9 }, { 15, 10 }, { 19, 11 }, { 21, 11 }, { 22, 13 }, { 22, 14 }, { 21, 18 },
            { 19, 20 }, { 16, 20 } };

    /* Таймер анимации повреждения */
    private int hurtTimer;

    /**
     * The unit found overlapping this one's next position by the last moveStep; it is cleared
     * before each moveStep call in the moving states and is only meaningful when the returned
     * flags contain 0x10.
     */
    CombatUnit blockingUnit;
    /**
     * Route from GameMap.findPath, or null when no route is being followed. pathIndex is the step
     * currently targeted: it starts at 1 and runs past path.length to mark the final leg to
     * goalX/goalY and then arrival.
     */
    private Path path;
    private int pathIndex;

    /* Цель, к которой юнит будет перемещаться. */
    int wayX;
    /**
     * Both are pixel coordinates; route waypoints are cell centres, (step << 7) + 64, so cell 3
     * becomes 448.
     */
    int wayY;

    /* Конечная точка маршрута. После последнего
       шага пути двигаемся к ней. */
    int goalX;
    /**
     * Set by attack; scanForTargets treats a goal with both coordinates positive as a patrol
     * destination to resume.
     */
    int goalY;

    /**
     * Per-facing first-gun positions for subtype 0 hulls, relative to the hull frame's top-left
     * corner before updateWeapons subtracts 4 + radius/2.
     */
    private static int[][] gunOffsets = { { 8, 6 }, { 9, 5 }, { 10, 5 }, { 10, 7 }, { 10, 8 } };
    /**
     * Second-gun positions for subtype 0 hulls, used when fxCount is 2.
     */
    private static int[][] secondGunOffsets = { { 8, 12 }, { 7, 11 }, { 5, 11 }, { 4, 9 }, { 3, 8 } };

    private static int[][] smallGunOffsets = { { 5, 0 }, { 4, 0 }, { 6, 2 }, { 8, 4 }, { 8, 5 } };
    private static int[][] smallSecondGunOffsets = { { 5, 8 }, { 4, 8 }, { 2, 6 }, { 0, 4 }, { 0, 5 } };

    /**
     * Heading index used to sidestep around a blocking unit; -10000 is the sentinel for no
     * sidestep in progress and is restored by stopMoving and at each waypoint reached.
     */
    private float wanderAngle;
    /**
     * Distance left before the heading is recomputed. The moving states subtract moveSpeed per
     * tick and re-aim when it reaches 0; in state 18 it is the distance left in the slide.
     */
    float moveCountdown;
    /**
     * Consecutive moveStep calls that were blocked without changing the integer position; once it
     * exceeds 4 the route is abandoned.
     */
    private int stuckCounter;
    /**
     * Cached distance to the flagship; 100000 means not yet measured and forces a fresh
     * measurement in scanForTargets.
     */
    private int flagshipDistance;
    /**
     * True only on ticks where scanForTargets healed the unit; draw uses it to blink a marker, and
     * setState and scanForTargets clear it.
     */
    boolean regenerating;
    /**
     * Calls remaining during which moveStep skips applying movement; subtype 1 sets it to 23 when
     * it fires while on a route, so the unit halts to shoot.
     */
    int moveDelay;
    /**
     * Top-left corner of this type's turret frames in the weapon sheet; updateWeapons adds 8
     * pixels per turret frame.
     */
    int weaponSheetX, weaponSheetY;

    /**
     * Sets the per-type sprite-sheet origin, speeds, radius and weapon count from typeCode, then
     * enters idle state 2 and builds the initial hull and turret frames. Type codes not listed
     * keep the values the superclass constructor left.
     */
    public CombatUnit(short typeId, float startX, float startY, float direction)
    {
        super(typeId, startX, startY, direction);
        hurtTimer = 0;
        wanderAngle = -10000.0f;
        moveCountdown = 0.0f;
        flagshipDistance = 100000;
        regenerating = false;
        // Side 0 units take group ids round-robin from the shared randomOffset counter. A counter
        // of 28 gives group 0 and resets the counter to 1, so ids cycle through 1 to 27 and then
        // 0.
        if (side == 0)
        {
            int slot = randomOffset;
            randomOffset = slot + 1;
            groupId = slot;
            if (slot >= 28)
            {
                groupId = 0;
                randomOffset = 1;
            }
        }

        // x and y are the top-left corner of the hull frames in the sheet, with frames laid side
        // by side frameSize apart. fxCount 2 and a turret sheet position are set only for 8193 and
        // 24577; 8192 and 24576 set a turret sheet position but keep fxCount 0.
        switch (typeCode)
        {
        case 8192:
            isDirty = false;
            x = 0;
            y = 32;
            weaponSheetX = 80;
            weaponSheetY = 0;
            fxCount = 0;
            frameSize = 32;
            moveSpeed = 1.4f;
            maxSpeed = 1.4f;
            radius = 32;
            break;
        case 8193:
            isDirty = false;
            x = 0;
            y = 64;
            weaponSheetX = 384;
            weaponSheetY = 112;
            fxCount = 2;
            frameSize = 32;
            moveSpeed = 1.0f;
            maxSpeed = 1.0f;
            turnRate = 0.25f;
            radius = 32;
            health = 150.0f;
            break;
        case 8194:
            isDirty = false;
            x = 0;
            y = 96;
            fxCount = 0;
            frameSize = 16;
            moveSpeed = 2.0f;
            maxSpeed = 2.0f;
            radius = 16;
            break;
        case 8195:
            isDirty = false;
            x = 0;
            y = 192;
            fxCount = 0;
            frameSize = 16;
            moveSpeed = 1.5f;
            maxSpeed = 1.5f;
            radius = 16;
            break;
        case 8196:
            isDirty = false;
            x = 256;
            y = 96;
            fxCount = 0;
            frameSize = 16;
            moveSpeed = 1.5f;
            maxSpeed = 1.5f;
            radius = 16;
            health = 256.0f;
            break;
        case 8197:
            isDirty = false;
            x = 0;
            y = 112;
            fxCount = 0;
            frameSize = 24;
            moveSpeed = 1.4f;
            maxSpeed = 1.4f;
            radius = 24;
            hidden = true;
            break;
        // 8200, 8202 and 24584 start with moveSpeed below maxSpeed; setState raises it to maxSpeed
        // on entering states 1, 19 or 2.
        case 8200:
            isDirty = false;
            x = 0;
            y = 0;
            fxCount = 0;
            frameSize = 32;
            moveSpeed = 0.6f;
            maxSpeed = 0.8f;
            turnRate = 0.25f;
            radius = 32;
            break;
        case 8201:
            isDirty = false;
            x = 0;
            y = 112;
            fxCount = 0;
            frameSize = 16;
            moveSpeed = 1.0f;
            maxSpeed = 1.0f;
            turnRate = 0.3f;
            radius = 16;
            // Type 8201 starts facing a random one of the 16 directions.
            facing = PathFinder.random.nextInt(16);
            break;
        case 8202:
            isDirty = false;
            x = 80;
            y = 208;
            fxCount = 0;
            frameSize = 32;
            moveSpeed = 0.5f;
            maxSpeed = 0.8f;
            turnRate = 0.25f;
            radius = 32;
            break;
        case 24576:
            x = 0;
            y = 32;
            weaponSheetX = 80;
            weaponSheetY = 16;
            fxCount = 0;
            frameSize = 32;
            moveSpeed = 1.4f;
            maxSpeed = 1.4f;
            radius = 32;
            break;
        case 24577:
            isDirty = false;
            x = 0;
            y = 64;
            weaponSheetX = 384;
            weaponSheetY = 112;
            fxCount = 2;
            frameSize = 32;
            moveSpeed = 1.0f;
            maxSpeed = 1.0f;
            turnRate = 0.25f;
            radius = 32;
            health = 100.0f;
            break;
        case 24578:
            isDirty = false;
            x = 0;
            y = 96;
            frameSize = 16;
            fxCount = 0;
            radius = 16;
            moveSpeed = 2.0f;
            maxSpeed = 2.0f;
            break;
        case 24579:
            isDirty = false;
            x = 0;
            y = 192;
            fxCount = 0;
            frameSize = 16;
            moveSpeed = 1.5f;
            maxSpeed = 1.5f;
            radius = 16;
            break;
        case 24581:
            isDirty = false;
            x = 0;
            y = 112;
            fxCount = 0;
            frameSize = 24;
            moveSpeed = 1.4f;
            maxSpeed = 1.4f;
            radius = 24;
            hidden = true;
            break;
        case 24584:
            isDirty = false;
            x = 0;
            y = 0;
            fxCount = 0;
            frameSize = 32;
            moveSpeed = 0.5f;
            maxSpeed = 0.8f;
            turnRate = 0.25f;
            radius = 32;
            break;
        case 24585:
            isDirty = false;
            x = 256;
            y = 96;
            fxCount = 0;
            frameSize = 16;
            moveSpeed = 1.4f;
            maxSpeed = 1.4f;
            turnRate = 0.3f;
            radius = 16;
            health = 50.0f;
            break;
        }
        // This writes the field rather than calling setState, so none of setState's per-state
        // preparation runs during construction.
        state = 2;
        updateFrame();
        updateWeapons();
    }

    /**
     * Turns the hull instantly; units with turrets also snap both turret directions to the hull so
     * gun frames and offsets match.
     */
    public final void setDirection(int angle)
    {
        facing = angle;
        updateFrame();
        if (fxCount > 0)
        {
            dirY = angle;
            dirZ = angle;
            updateWeapons();
        }
    }

    /**
     * Starts a scripted slide that ends on (x, y). setState(18) places the unit distance pixels
     * back along the direction, and each tick in state 18 adds one velocity step while subtracting
     * moveSpeed. With distance 64 and moveSpeed 2, the unit reaches (x, y) after 32 ticks and
     * returns to idle.
     */
    public final void setMoveTarget(int x, int y, float direction, float distance)
    {
        wayX = x;
        wayY = y;
        dirX = (int) direction;
        this.facing = direction;
        dirY = (int) direction;
        dirZ = (int) direction;
        moveCountdown = distance;
        setState((byte) 18);
    }

    /* Шаг движения. Возвращает флаги: 1/2 — упор по X, 4/8 — упор по Y,
       0x10 — мешает другой юнит, 0x20 — разрушен тайл 4 */
    public final byte moveStep()
    {
        // flags accumulates the blocking bits; nudgeX and nudgeY start as this tick's velocity and
        // are zeroed for each blocked axis.
        int flags = 0;
        float nudgeX = velocityX;
        float nudgeY = velocityY;
        byte tile;

        // X and Y are tested separately against the 16-pixel tile grid, so a unit meeting a wall
        // at an angle still slides along the free axis. Tiles 0 and -53 are passable.
        if ((tile = GameMap.getTile((int) (posX + nudgeX) >> 4, (int) posY >> 4)) != 0 && tile != -53)
        {
            // A side 0 unit running into tile 4 removes the tile and returns 0x20 at once without
            // moving; tick, chaseTarget and updateManualControl each respond to that flag with
            // damage.
            if (tile == 4 && side == 0)
            {
                GameMap.removeTile((int) (posX + nudgeX) >> 4, (int) posY >> 4);
                return 32;
            }
            if (velocityX < 0.0f)
            {
                flags = 2;
            }
            else
            {
                flags = 1;
            }
            nudgeX = 0.0f;
        }

        // The Y test uses the original posX, not the X-adjusted one. In this case 0x20 is OR-ed
        // with any X bits already set.
        if ((tile = GameMap.getTile((int) posX >> 4, (int) (posY + nudgeY) >> 4)) != 0 && tile != -53)
        {
            if (tile == 4 && side == 0)
            {
                flags |= 0x20;
                GameMap.removeTile((int) posX >> 4, (int) (posY + nudgeY) >> 4);
                return (byte) flags;
            }
            if (velocityY < 0.0f)
            {
                flags |= 8;
            }
            else
            {
                flags |= 4;
            }
            nudgeY = 0.0f;
        }

        // Next position after wall handling; the unit-overlap test below checks against this
        // point.
        float nextX = posX + nudgeX;
        float nextY = posY + nudgeY;
        boolean emitted = false;
        int i = 0;

        // Walks the first 64 slots of planes, lands and ships together. The loop ends early when
        // an overlapping unit is found, so later slots are not considered for targeting this tick.
        while (true)
        {
            if (i < 64)
            {
                Actor other;

                // Subtype 0 fires at most once per call, on ticks divisible by 32, at the first
                // enemy plane within 240 that is not in state 17. It turns its second turret
                // (dirZ) to face that plane.
                if (!emitted && (typeCode & 4095) == 0 && tickCount % 32 == 0
                        && (other = planes[i]) != null && other.side != side && other.state != 17)
                {
                    if (PathFinder.approxDistance((int) (posX - other.posX), (int) (posY - other.posY)) < 240)
                    {
                        float oldZ = dirZ;
                        dirZ = quantizeDirection8(dirZ, (int) (other.posX - posX), -((int) (other.posY - posY)));
                        if (dirZ != oldZ && fxCount > 0)
                        {
                            updateWeapons();
                        }

                        Effects.spawn((short) 4098, dirZ, posX, posY, other, side, false);
                        emitted = true;
                    }
                }

                // Subtype 1 fires both guns every 20 ticks at the first enemy land unit within 320
                // that is not subtype 2. Shots leave from the current gun positions, so
                // updateWeapons runs first when the aim changed.
                if (!emitted && (typeCode & 4095) == 1 && tickCount % 20 == 0)
                {
                    if ((other = lands[i]) != null && other.side != side
                            && (other.typeCode & 4095) != 2 && PathFinder.approxDistance((int) (posX - other.posX),
                            (int) (posY - other.posY)) <= 320)
                    {
                        float oldY = dirY;
                        int angle = quantizeDirection16(dirY, (int) (other.posX - posX), -((int) (other.posY - posY)));

                        dirY = angle;
                        dirZ = angle;
                        if (angle != oldY)
                        {
                            updateWeapons();
                        }

                        Effects.spawn((short) 4102, dirY, posX + fxOffsetX, posY + fxOffsetY, other, side, false);
                        Effects.spawn((short) 4102, dirZ, posX + fx2OffsetX, posY + fx2OffsetY, other, side, false);
                        emitted = true;
                    }

                    // A subtype 1 unit that fires while on a route holds position through
                    // moveDelay.
                    if (emitted && path != null)
                    {
                        moveDelay = 23;
                    }
                }

                if ((other = ships[i]) != null && other != this && other.state != 17)
                {
                    // Two units block each other when their centres are closer than 16 on both
                    // axes; movement is cancelled for this tick and the blocker is recorded.
                    final float MIN_SEP = 16.0f;

                    if (Math.abs(nextX - other.posX) < MIN_SEP && Math.abs(nextY - other.posY) < MIN_SEP)
                    {
                        flags |= 0x10;
                        blockingUnit = (CombatUnit) other;
                        nudgeX = 0.0f;
                        nudgeY = 0.0f;
                        break;
                    }

                    // Every 16 ticks, subtypes 0, 2 and 5 and type 24585 look for the nearest
                    // visible enemy ship, skipping type 8201. Hidden enemies are seen only by
                    // subtype 0, and only within 120.
                    if (tickCount % 16 == 0 && ((typeCode & 4095) == 0 || (typeCode & 4095) == 2 || (typeCode & 4095) == 5 || typeCode == 24585)
                            && other.side != side && other.typeCode != 8201)
                    {
                        int dist = PathFinder.approxDistance((int) (posX - other.posX), (int) (posY - other.posY));

                        if (!other.hidden || (typeCode & 4095) == 0 && dist < 120)
                        {
                            // The first pick takes any enemy within 320. A later enemy replaces it
                            // only when strictly closer than spawnLimit, the stored distance.
                            // Picking a subtype 5 unit reveals it.
                            if (linkedActor == null && dist < 320)
                            {
                                linkedActor = other;
                                spawnLimit = dist;
                                if ((other.typeCode & 4095) == 5)
                                {
                                    other.setHidden(false);
                                }
                            }

                            if (linkedActor != null && linkedActor != other && dist < spawnLimit)
                            {
                                linkedActor = other;
                                spawnLimit = dist;
                                if ((other.typeCode & 4095) == 5)
                                {
                                    other.setHidden(false);
                                }
                            }
                        }
                    }
                }

                ++i;
                continue;
            }

            break;
        }

        // moveDelay is decremented on every call: starting from 23, the next 23 calls skip
        // movement, and the one after moves and leaves it at 0.
        if (moveDelay-- <= 0)
        {
            moveDelay = 0;
            posX += nudgeX;
            posY += nudgeY;
        }
        return (byte) flags;
    }

    /**
     * Rebuilds the hull frame after the superclass applies the offset.
     */
    public final boolean setOffset(int x, int y)
    {
        super.setOffset(x, y);
        updateFrame();
        return true;
    }

    /* =========================================================================
     * кадр корпуса по направлению и смещения отрисовки
     * ========================================================================= */
    final boolean updateFrame()
    {
        // Picks the hull frame from the integer facing, frameX = x + facing * frameSize, so facing
        // 5 with 32-pixel frames and x 0 gives 160. All draw and bounds offsets are then set to
        // -radius/2 to centre the sprite on posX/posY; radius 32 gives -16.
        drawOffsetY = 0;
        drawOffsetX = 0;
        boundsOffsetX = 0;
        boundsOffsetY = 0;

        scratchA.x = (int) facing;
        frameX = x + scratchA.x * frameSize;
        frameY = y;

        // Subtype 5 reapplies its current hidden flag on every frame rebuild.
        if ((typeCode & 4095) == 5)
        {
            setHidden(hidden);
        }

        transform = 0;
        drawOffsetY -= radius >> 1;
        drawOffsetX -= radius >> 1;
        boundsOffsetX -= radius >> 1;
        boundsOffsetY -= radius >> 1;
        return true;
    }

    /* =========================================================================
     * расчёт кадров и смещений оружия
     * ========================================================================= */
    final boolean updateWeapons()
    {
        // Units without turrets have nothing to place.
        if (fxCount == 0)
        {
            return true;
        }

        // Gun positions come from the integer hull facing, while the turret frame comes from the
        // turret direction. dirY >> 1 selects an 8-pixel column, so dirY 6 uses column 3 at
        // weaponSheetX + 24. Subtype 0's second turret uses dirZ and the row 8 pixels lower.
        switch (typeCode & 4095)
        {
        case 0:
            scratchA.x = (int) facing;
            fxOffsetX = gunOffsets[scratchA.x][0];
            fxOffsetY = gunOffsets[scratchA.x][1];
            scratchB.x = dirY >> 1;
            fxSrcX = weaponSheetX + (scratchB.x << 3);
            fxSrcY = weaponSheetY;
            fxFrame = 0;

            if (fxCount == 2)
            {
                scratchB.x = dirZ >> 1;
                fx2SrcX = weaponSheetX + (scratchB.x << 3);
                fx2SrcY = weaponSheetY + 8;
                fx2Frame = 0;
                fx2OffsetX = secondGunOffsets[scratchA.x][0];
                fx2OffsetY = secondGunOffsets[scratchA.x][1];
            }
            break;
        // Subtype 1 draws both guns with the first gun's frame; only their positions differ, taken
        // from the 16-entry heavy tables.
        case 1:
            scratchA.x = (int) facing;
            fxOffsetX = heavyGunOffsets[scratchA.x][0];
            fxOffsetY = heavyGunOffsets[scratchA.x][1];
            scratchB.x = dirY >> 1;
            fxSrcX = weaponSheetX + (scratchB.x << 3);
            fxSrcY = weaponSheetY;
            fxFrame = 0;
            if (fxCount == 2)
            {
                fx2SrcX = fxSrcX;
                fx2SrcY = fxSrcY;
                fx2OffsetX = heavySecondGunOffsets[scratchA.x][0];
                fx2OffsetY = heavySecondGunOffsets[scratchA.x][1];
            }
            break;
        }

        // Converts the table positions from frame-relative to centre-relative and centres the
        // 8-pixel gun sprite. With radius 32 each value drops by 20, so heavy offset (15, 9)
        // becomes (-5, -11).
        fxOffsetX -= 4 + (radius >> 1);
        fxOffsetY -= 4 + (radius >> 1);
        fx2OffsetX -= 4 + (radius >> 1);
        fx2OffsetY -= 4 + (radius >> 1);
        return true;
    }

    public void draw(Graphics graphics)
    {
        int cameraX = Camera.instance.offsetX;
        int cameraY = Camera.instance.offsetY;

        // Hidden units of side 1 are not drawn at all.
        if (side == 1 && hidden)
        {
            return;
        }
        super.draw(graphics);

        // The damage overlay cycles through 4 frames 8 pixels apart using tickCount. hurtTimer
        // also counts down here, so it falls once per draw as well as once per tick. Anchor 20 is
        // Graphics.TOP | Graphics.LEFT.
        if (hurtTimer > 0)
        {
            --hurtTimer;
            graphics.drawRegion(Effects.bulletImage, 104 + (tickCount % 4 << 3), 96, 8, 8, 0,
                    (int) posX - cameraX - 4,
                    (int) posY - cameraY - 6, 20);
        }

        // The regeneration marker is visible 3 ticks out of every 6.
        if (regenerating && tickCount % 6 < 3)
        {
            graphics.drawRegion(GameMap.instance.tileImage, 96, 288, 8, 8, 0,
                    (int) posX + drawOffsetX - cameraX - 8,
                    (int) posY + drawOffsetY - cameraY, 20);
        }

        // Selection cursor: image 4 with an 8-pixel half-size for radius-16 units, image 5 with 16
        // for larger ones. Under keyboard control it blinks, shown 4 ticks out of 8.
        int cursorIndex = radius == 16 ? 4 : 5;
        if (Actor.activeTarget == this && (state != 16 || tickCount % 8 < 4))
        {
            graphics.drawImage(Actor.cursorImages[cursorIndex],
                    (int) posX - Camera.instance.offsetX - ((cursorIndex == 4) ? 8 : 16),
                    (int) posY - Camera.instance.offsetY - ((cursorIndex == 4) ? 8 : 16),
                    20);
        }
    }

    public void tick()
    {
        // Below 16 health the unit loses 0.1 every 16 ticks. damage then raises hurtTimer from the
        // 100 set here to 300, because health is under 20.
        if (health < 16.0f && tickCount % 16 == 0)
        {
            hurtTimer = 100;
            damage(0.1f, (short) 0);
        }
        if (hurtTimer > 0)
        {
            --hurtTimer;
            if (tickCount % 8 == 0)
            {
                Effects.spawn((short) -32763, 0.0f, posX - 4.0f, posY - 4.0f, null, (byte) 0, false);
            }
        }
        // Subtype 5 hides itself again every 80 ticks once it is no longer hurt.
        if (hurtTimer <= 0 && (typeCode & 4095) == 5 && tickCount % 80 == 0)
        {
            setHidden(true);
        }

        // The target is dropped when it is beyond 320, in state 5, or hidden while this unit is
        // not subtype 0. Resetting spawnLimit to 10000 keeps the under-160 chase checks from
        // firing.
        if (linkedActor != null)
        {
            if (tickCount % 16 == 0)
            {
                spawnLimit = PathFinder.approxDistance((int) (posX - linkedActor.posX), (int) (posY - linkedActor.posY));
            }

            if (spawnLimit > 320 || (linkedActor.hidden && (typeCode & 4095) != 0) || linkedActor.state == 5)
            {
                linkedActor = null;
                spawnLimit = 10000;
            }
        }

        switch (state)
        {
        case 2:
            scanForTargets();
            break;
        // State 8 is the pause after a charge shot. chaseTarget zeroes tickCount before entering
        // it, and the unit returns to prevState once tickCount passes 16.
        case 8:
            if (tickCount > 16)
            {
                setState(prevState);
            }
            break;
        case 6:
        case 7:
            chaseTarget();
            break;
        case 16:
            updateManualControl();
            break;
        case 19:
        // Route following. Each time moveCountdown runs out, the heading is re-aimed straight at
        // the current waypoint and held for 64 pixels of travel, about 46 ticks at speed 1.4. The
        // Y offset is negated before quantizing.
        case 1:
            int oldDirection = 0;

            if (this.moveCountdown <= 0.0f)
            {
                float dx = this.wayX - this.posX;
                float dy = this.wayY - this.posY;
                this.dirX = quantizeDirection16((int) this.facing, (int) (dx), -((int) dy));
                this.velocityX = this.moveSpeed * sinTable[this.dirX];
                this.velocityY = this.moveSpeed * negCosTable[this.dirX];
                this.moveCountdown = 64.0f;
            }
            // The hull turns toward dirX by turnStep each tick, wrapping within 0 to 15.99; frames
            // are rebuilt only when the integer facing changes. Every 48 ticks the turrets snap to
            // the hull direction.
            if (this.facing != this.dirX)
            {
                float turnDelta = turnStep((int) this.facing, this.dirX, this.turnRate);
                oldDirection = (int) this.facing;
                this.facing += turnDelta;
                if (this.facing > 15.99)
                {
                    this.facing = 0.0f;
                }
                if (this.facing < 0.0f)
                {
                    this.facing = 15.99f;
                }
                if (this.tickCount % 48 == 0)
                {
                    this.dirY = (int) this.facing;
                    this.dirZ = (int) this.facing;
                }
                if (oldDirection != (int) this.facing)
                {
                    this.updateFrame();
                    if (this.fxCount > 0)
                    {
                        this.updateWeapons();
                    }
                }
            }
            this.blockingUnit = null;
            int oldX = (int) this.posX;
            int oldY = (int) this.posY;
            byte flags = this.moveStep();

            if (this.moveCountdown > 0.0f)
            {
                this.moveCountdown -= this.moveSpeed;
                if (this.moveCountdown < 0.0f)
                {
                    this.moveCountdown = 0.0f;
                }
            }
            // Only a blocked step that left the integer position unchanged counts as stuck; the
            // fifth such step in a row abandons the route. A tile-4 crash costs 74 health and
            // skips the rest of this state.
            if (flags != 0 && oldX == (int) this.posX && oldY == (int) this.posY)
            {
                if ((flags & 32) == 32)
                {
                    this.damage(74.0f, (short) 0);
                    break;
                }
                ++this.stuckCounter;
            }
            else
            {
                this.stuckCounter = 0;
            }
            if (this.stuckCounter > 4)
            {
                this.stopMoving();
            }
            // Sidestep around a blocking unit: the heading rotates two steps per hit, starting
            // from dirX + 2 and wrapping past 15.99 to 0, so dirX 15 gives 17 and then 0. The new
            // heading is held for 32 pixels.
            if ((flags & 16) == 16)
            {
                if (this.wanderAngle == -10000.0f)
                {
                    this.wanderAngle = this.dirX + 2;
                }
                else
                {
                    this.wanderAngle += 2.0f;
                }
                if (this.wanderAngle > 15.99)
                {
                    this.wanderAngle = 0.0f;
                }
                this.velocityX = this.moveSpeed * sinTable[(int) this.wanderAngle];
                this.velocityY = this.moveSpeed * negCosTable[(int) this.wanderAngle];
                this.dirX = (int) this.wanderAngle;
                this.moveCountdown = 32.0f;
                this.stuckCounter = 0;
            }

            // If the blocker is parked with no route on the same waypoint, this unit stops instead
            // of competing for it, except for subtype 3. Units with a rect then head for the
            // opposite corner.
            if ((flags & 16) == 16 && this.blockingUnit.path == null
                    && this.blockingUnit.wayX == this.wayX
                    && this.blockingUnit.wayY == this.wayY
                    && (this.typeCode & 4095) != 3)
            {
                this.stopMoving();

                if (this.hasRect)
                {
                    if (this.wayX == this.rectA.x && this.wayY == this.rectA.y)
                    {
                        this.attack(
                                this.rectB.x,
                                this.rectB.y,
                                false);
                    }
                    else
                    {
                        this.attack(
                                this.rectA.x,
                                this.rectA.y,
                                false);
                    }

                }
            }
            // A retreating unit stops once it is within 80 of the flagship.
            if (this.retreating && flagship != null)
            {
                this.flagshipDistance = PathFinder.approxDistance(
                        (int) (this.posX - flagship.posX),
                        (int) (this.posY - flagship.posY));
                if (this.flagshipDistance < 80)
                {
                    this.stopMoving();
                    break;
                }
            }
            // A waypoint counts as reached within 40 pixels on both axes. With path.length 3 the
            // index goes 1 to 2 to 3, and at 3 it moves straight on to 4 with goalX/goalY as the
            // waypoint; reaching that at length + 1 ends the route. A zero-length route ends on
            // its first arrival.
            if (this.path != null
                    && Math.abs(this.posX - this.wayX) < 40.0f
                    && Math.abs(this.posY - this.wayY) < 40.0f)
            {
                this.wanderAngle = -10000.0f;
                this.moveCountdown = 0.0f;
                if (this.pathIndex < this.path.length)
                {
                    ++this.pathIndex;
                    this.wayX = (this.path.steps[this.pathIndex].x << 7) + 64;
                    this.wayY = (this.path.steps[this.pathIndex].y << 7) + 64;
                }
                if (this.pathIndex == this.path.length)
                {
                    ++this.pathIndex;
                    this.wayX = this.goalX;
                    this.wayY = this.goalY;
                }
                else if (this.pathIndex == this.path.length + 1)
                {
                    // Arrival: the unit stops, reports event 1, and units with a rect start the
                    // leg to the other corner; wayX still holds the goal here.
                    this.stopMoving();
                    sendEvent((short) 1, this);

                    if (this.hasRect)
                    {
                        if (this.wayX == this.rectA.x && this.wayY == this.rectA.y)
                        {
                            this.attack(this.rectB.x, this.rectB.y, false);
                        }
                        else
                        {
                            this.attack(this.rectA.x, this.rectA.y, false);
                        }
                    }
                    break;
                }
            }
            // An enemy within 160 interrupts travel and starts a chase, except in route-only state
            // 19.
            if (this.linkedActor != null && this.spawnLimit < 160
                    && this.state != 19)
            {
                this.setState((byte) 6);
            }
            break;
        // Scripted slide from setMoveTarget: no collision checks, just velocity until the distance
        // is used up.
        case 18:
            this.posX += this.velocityX;
            this.posY += this.velocityY;
            this.moveCountdown -= this.moveSpeed;
            if (this.moveCountdown <= 0.0f)
            {
                this.setState((byte) 2);
            }
            break;
        }
        super.tick();
    }

    /**
     * State 6 circles a linked enemy by heading for random points within 89 pixels of it. State 7
     * charges: the hull turns until it faces the enemy, then fires the type's main shot and pauses
     * in state 8. Losing the target, or the target getting beyond 160, ends the chase, except that
     * a subtype 3 target is pursued by pathfinding to where it is.
     */
    void chaseTarget()
    {
        float oldY;

        float turnDelta = 0.0f;
        float oldDirection = 0.0f;

        // Subtype 0 reveals a hidden target it is chasing.
        if ((typeCode & 4095) == 0 && linkedActor != null && linkedActor.hidden)
        {
            linkedActor.setHidden(false);
        }
        if (linkedActor == null || linkedActor.state == 5 || spawnLimit > 160)
        {
            if (linkedActor != null && (linkedActor.typeCode & 4095) == 3)
            {
                attack((int) linkedActor.posX, (int) linkedActor.posY, false);
            }
            else
            {
                setState((byte) 2);
            }
        }
        else
        {
            float dx;
            float dy;

            // The heading is recomputed when the 48-pixel leg is used up, or every tick during a
            // charge, against the target's live position.
            if (moveCountdown <= 0.0f || state == 7)
            {
                if (state == 7)
                {
                    wayX = (int) linkedActor.posX;
                    wayY = (int) linkedActor.posY;
                }
                dx = wayX - posX;
                dy = wayY - posY;

                dirX = quantizeDirection16((int) facing,
                        (int) (dx),
                        -((int) dy));
                velocityX = moveSpeed * sinTable[dirX];
                velocityY = moveSpeed * negCosTable[dirX];

                moveCountdown = 48.0f;
            }
            if (facing != dirX)
            {
                turnDelta = turnStep((int) facing, dirX, turnRate);
                oldDirection = (int) facing;
                facing += turnDelta;

                if (facing > 15.99)
                {
                    facing = 0.0f;
                }
                if (facing < 0.0f)
                {
                    facing = 15.99f;
                }
                if (oldDirection != (int) facing)
                {
                    updateFrame();
                    if (fxCount > 0)
                    {
                        updateWeapons();
                    }
                }
            }
            // The first turret tracks the target every tick, independently of the hull.
            if (fxCount > 0)
            {
                oldY = dirY;
                dirY = quantizeDirection8(dirY, (int) (linkedActor.posX - posX), -((int) (linkedActor.posY - posY)));
                if (oldY != dirY && fxCount > 0)
                {
                    updateWeapons();
                }
            }
            // The charge shot fires only when dirX equals the integer hull facing, that is, once
            // the turn is complete.
            if (state == 7)
            {
                if (dirX == (int) facing)
                {
                    fireAt(2, false);
                    tickCount = 0;
                    prevState = 6;
                    setState((byte) 8);
                }
                else
                {
                    wayX = (int) linkedActor.posX;
                    wayY = (int) linkedActor.posY;
                }
            }
            else
            {
                blockingUnit = null;
                byte flags = moveStep();

                if (moveCountdown > 0.0f)
                {
                    moveCountdown -= moveSpeed;
                    if (moveCountdown < 0.0f)
                    {
                        moveCountdown = 0.0f;
                    }
                }
                // Any blocking flag abandons the current point: subtypes 0, 2 and 5 have a 10%
                // chance to switch to a charge, then a new random point is picked and re-aimed at
                // immediately. A tile-4 crash costs 93 health.
                if (flags != 0)
                {
                    if ((flags & 32) == 32)
                    {
                        damage(93.0f, (short) 0);
                        return;
                    }
                    if (PathFinder.random.nextInt(100) < 10 && ((typeCode & 4095) == 2 || (typeCode & 4095) == 0 || (typeCode & 4095) == 5))
                    {
                        setState((byte) 7);
                    }
                    pickPointNear(linkedActor);
                    moveCountdown = 0.0f;
                }
                // At the point, subtypes 2 and 5 always switch to a charge and other subtypes do
                // so with a 30% chance; a new point is picked either way.
                if (Math.abs(posX - wayX) < 40.0f && Math.abs(posY - wayY) < 40.0f)
                {
                    if ((typeCode & 4095) == 2 || (typeCode & 4095) == 5 || PathFinder.random.nextInt(100) < 30)
                    {
                        setState((byte) 7);
                    }
                    pickPointNear(linkedActor);
                }
                // Subtypes 0 and 1 fire their gun every 8 ticks while circling.
                if (((typeCode & 4095) == 0 || (typeCode & 4095) == 1) && tickCount % 8 == 0)
                {
                    fireAt(0, false);
                }
            }
        }
    }

    /**
     * Idle behaviour: side 1 units periodically resume their mission. Every 16 ticks, nearby
     * enemies are fired at and the nearest visible enemy ship becomes linkedActor; one within 160
     * raises allies and starts a chase. Side 0 units near the flagship heal.
     */
    void scanForTargets()
    {
        boolean found = false;
        regenerating = false;
        // Every 80 ticks a side 1 unit with a target point (-10000 means none) paths back. With a
        // rect it goes to goalX/goalY when both are positive, otherwise to rectA. Without a rect
        // it goes to the target point once that is more than 160 away.
        if (side == 1 && tickCount % 80 == 0 && targetX != -10000.0f)
        {
            if (hasRect)
            {
                if (goalX > 0 && goalY > 0)
                {
                    attack(goalX,
                            goalY,
                            false);
                }
                else
                {
                    attack(rectA.x,
                            rectA.y,
                            false);
                }

            }
            else if (PathFinder.approxDistance((int) (posX - targetX),
                    (int) (posY - targetY)) > 160)
            {
                attack((int) targetX,
                        (int) targetY,
                        false);
            }

        }

        // Runs only on ticks divisible by 16, and never for type 8200. It applies firing and
        // target rules like moveStep's, but over all ships.length slots and without stopping at a
        // blocker; type 24585 does not pick targets here.
        for (int i = 0; tickCount % 16 == 0 && typeCode != 8200 && i < ships.length; ++i)
        {
            Actor other;
            if (!found && (typeCode & 4095) == 0
                    && (other = planes[i]) != null
                    && other.side != side && other.state != 17)
            {
                if (PathFinder.approxDistance((int) (posX - other.posX), (int) (posY - other.posY)) < 240)
                {
                    float oldZ = dirZ;
                    dirZ = quantizeDirection8(dirZ, (int) (other.posX - posX), -((int) (other.posY - posY)));
                    if (dirZ != oldZ && fxCount > 0)
                    {
                        updateWeapons();
                    }
                    found = true;
                    Effects.spawn((short) 4098, dirZ, posX, posY, other, side, false);
                }
            }
            if (!found && (typeCode & 4095) == 1 && (other = lands[i]) != null && other.side != side && (other.typeCode & 4095) != 2 && PathFinder.approxDistance((int) (posX - other.posX), (int) (posY - other.posY)) <= 320)
            {
                float oldY = dirY;
                int angle = quantizeDirection16(dirY, (int) (other.posX - posX), -((int) (other.posY - posY)));
                dirY = angle;
                dirZ = angle;
                if (dirY != oldY && fxCount > 0)
                {
                    updateWeapons();
                }
                found = true;
                Effects.spawn((short) 4102, dirY, posX + fxOffsetX, posY + fxOffsetY, other, side, false);
                Effects.spawn((short) 4102, dirZ, posX + fx2OffsetX, posY + fx2OffsetY, other, side, false);
            }
            if ((other = ships[i]) == null || other == this
                    || other.state == 17
                    || ((typeCode & 4095) != 0
                    && (typeCode & 4095) != 2
                    && (typeCode & 4095) != 5)
                    || other.side == side
                    || other.typeCode == 0x2009)
            {
                continue;
            }

            int distance = PathFinder.approxDistance((int) (posX - other.posX), (int) (posY - other.posY));
            if (!other.hidden || (typeCode & 4095) == 0
                    && distance < 120)
            {

                if (linkedActor == null && distance < 320)
                {
                    linkedActor = other;
                    spawnLimit = distance;
                    if ((other.typeCode & 4095) == 5)
                    {
                        other.setHidden(false);
                    }
                }
                if (linkedActor != null && distance < spawnLimit
                        && linkedActor != other)
                {
                    linkedActor = other;
                    spawnLimit = distance;
                    if ((other.typeCode & 4095) == 5)
                    {
                        other.setHidden(false);
                    }
                }
            }
        }
        // A target within 160 makes nearby allies converge and starts the chase.
        if (linkedActor != null && spawnLimit < 160)
        {
            alertAllies();
            setState((byte) 6);
        }
        // A damaged side 0 unit within 128 of the flagship heals 0.15 per call. The distance is
        // measured again every 32 ticks, or while it still holds the 100000 sentinel.
        if (side == 0 && flagship != null && flagship != this)
        {
            if (flagshipDistance == 100000 || tickCount % 32 == 0)
            {
                flagshipDistance = PathFinder.approxDistance(
                        (int) (posX - flagship.posX),
                        (int) (posY - flagship.posY));
            }
            if (flagshipDistance < 128 && health < 100.0f)
            {
                regenerate();
                regenerating = true;
            }
        }
    }

    /* Расчёт пути и движение к этой точке.
     Устанавливает состояние юнита в 1,
     либо в 19, если задан флаг. */
    public final boolean attack(int goalX, int goalY, boolean routeOnly)
    {
        // Positions are divided by 128 into route cells, so x 300 becomes cell 2. stopMoving runs
        // first, so a failed search returns false with the old route already discarded.
        Point pStart = new Point();
        Point pGoal = new Point();

        stopMoving();

        pStart.x = (int) posX / 128;
        pStart.y = (int) posY / 128;

        pGoal.x = goalX / 128;
        pGoal.y = goalY / 128;

        path = null;
        retreating = false;
        path = GameMap.findPath(pStart, pGoal);
        if (path != null)
        {
            this.goalX = goalX;
            this.goalY = goalY;
            // Steps are used from index 1. A zero-length route heads straight for the goal, and
            // tick ends it on arrival because pathIndex 1 equals length + 1.
            pathIndex = 1;
            if (path.length != 0)
            {
                wayX = (path.steps[pathIndex].x << 7) + 64;
                wayY = (path.steps[pathIndex].y << 7) + 64;
            }
            else
            {
                wayX = goalX;
                wayY = goalY;
            }
            stuckCounter = 0;

            // State 19 follows the route without breaking off to chase enemies.
            if (routeOnly)
            {
                setState((byte) 19);
            }
            else
            {
                setState((byte) 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Resets all route and motion fields and writes state 2 directly, so neither setState's
     * preparation nor the superclass setState runs. Types 0x2003 and 0x6003 that stop within 80 of
     * targetX/targetY increment spawnCountN or spawnCountO and enter state 5.
     */
    private void stopMoving()
    {
        pathIndex = 0;
        path = null;
        state = 2;
        moveCountdown = 0.0f;
        wanderAngle = -10000.0f;
        velocityX = 0.0f;
        velocityY = 0.0f;
        retreating = false;
        if (typeCode == 0x2003 || typeCode == 0x6003)
        {
            int dist = PathFinder.approxDistance((int) (posX - targetX), (int) (posY - targetY));
            if (dist < 80)
            {
                if (typeCode == 0x2003)
                {
                    ++spawnCountN;
                }
                else
                {
                    ++spawnCountO;
                }
                setState((byte) 5);
            }
        }
    }

    /**
     * Adds 0.15 health per call, capped at 100. Passing 30 clears the damage timer, so starting
     * from 28 it takes 14 calls. While the unit is selected, a scene redraw is requested every 20
     * ticks.
     */
    public void regenerate()
    {
        health += 0.15f;
        if (health > 30.0f)
        {
            hurtTimer = 0;
        }
        if (health > 100.0f)
        {
            health = 100.0f;
        }

        if (Actor.activeTarget == this && tickCount % 20 == 0)
        {
            GameScene.instance.markRedraw();
        }
    }

    /* Когда изменяем состояние, могли бы также инициализировать параметры */
    public boolean setState(byte newState)
    {
        // Any state change clears the regeneration marker. Each case prepares the fields the new
        // state's tick code reads, then the call is passed to the superclass.
        regenerating = false;
        switch (newState)
        {
        case 1:
        case 19:
            moveSpeed = maxSpeed;
            break;
        case 2:
            retreating = false;
            moveSpeed = maxSpeed;
            velocityX = 0.0f;
            velocityY = 0.0f;
            flagshipDistance = 100000;
            break;
        // Entering a chase picks a first point near the target, forces an immediate re-aim and
        // sends event 3.
        case 6:
            pickPointNear(linkedActor);
            moveCountdown = 0.0f;
            sendEvent((short) 3, this);
            break;
        // Requires a non-null linkedActor.
        case 7:
            wayX = (int) linkedActor.posX;
            wayY = (int) linkedActor.posY;
            break;
        // Keyboard control clears the route; speed starts at 0 and is raised by the up key.
        case 16:
            this.pathIndex = 0;
            this.path = null;
            this.moveCountdown = 0.0f;
            this.wanderAngle = -10000.0f;
            this.velocityX = 0.0f;
            this.velocityY = 0.0f;
            this.retreating = false;
            wayX = -1;
            wayY = -1;
            moveSpeed = 0.0f;
            break;
        // Places the start point moveCountdown pixels behind (wayX, wayY) along dirX, so the slide
        // ends on that point.
        case 18:
            velocityX = moveSpeed * sinTable[dirX];
            velocityY = moveSpeed * negCosTable[dirX];
            posX = wayX - moveCountdown * sinTable[dirX];
            posY = wayY - moveCountdown * negCosTable[dirX];
            updateFrame();
            updateWeapons();
            break;
        }

        return super.setState(newState);
    }

    /**
     * nextInt() can be negative, and Java's % keeps the dividend's sign, so each offset lies in
     * -89 to 89.
     */
    private void pickPointNear(Actor unit)
    {
        if (unit != null)
        {
            wayX = (int) unit.posX + PathFinder.random.nextInt() % 90;
            wayY = (int) unit.posY + PathFinder.random.nextInt() % 90;
        }
    }

    /**
     * Weapon 0 fires effect 4101 from the first gun position; weapon 2 fires effect typeCode + 1
     * from the centre, so 8192 fires 8193. Other values do nothing, and shots not from the player
     * need a linked target.
     */
    private void fireAt(int weaponType, boolean fromPlayer)
    {
        int originX = 0;
        int originY = 0;
        short effectID;
        if (!fromPlayer && linkedActor == null)
        {
            return;
        }

        switch (weaponType)
        {
        case 0:
            effectID = 4101;
            originX = (int) posX + fxOffsetX;
            originY = (int) posY + fxOffsetY;
            break;
        case 2:
            effectID = (short) (typeCode + 1);
            originX = (int) posX;
            originY = (int) posY;
            break;
        default:
            return;
        }
        Effects.spawn(effectID, facing, originX, originY, linkedActor, side, fromPlayer);
    }

    /**
     * Keyboard steering for the selected unit. If the unit is no longer selected it returns to
     * idle, but the rest of this call still runs.
     */
    void updateManualControl()
    {
        int oldDirection = (int) facing;
        float oldSpeed = moveSpeed;
        int flags = 0;

        if (Actor.activeTarget != this)
        {
            setState((byte) 2);
        }
        if ((typeCode & 4095) == 0 && linkedActor != null && linkedActor.hidden)
        {
            linkedActor.setHidden(false);
        }
        // Input is ignored while SaveManager.state is 5. Up and down change speed by 0.2 within 0
        // to maxSpeed; left and right turn by turnRate.
        if (SaveManager.state != 5 && Actor.activeTarget == this)
        {
            if ((game.Effects.keys & GameCanvas.UP_PRESSED) != 0)
            {
                moveSpeed += 0.2f;
                if (moveSpeed > maxSpeed)
                {
                    moveSpeed = maxSpeed;
                }
            }
            if ((game.Effects.keys & GameCanvas.DOWN_PRESSED) != 0)
            {
                moveSpeed -= 0.2f;
                if (moveSpeed < 0.0f)
                {
                    moveSpeed = 0.0f;
                }
            }
            if ((game.Effects.keys & GameCanvas.LEFT_PRESSED) != 0)
            {
                facing -= turnRate;
            }
            if ((game.Effects.keys & GameCanvas.RIGHT_PRESSED) != 0)
            {
                facing += turnRate;
            }

            if (facing > 15.99)
            {
                facing = 0.0f;
            }
            if (facing < 0.0f)
            {
                facing = 15.99f;
            }

            //# оружие стрельбы
            if ((game.Effects.keys & GameCanvas.FIRE_PRESSED) != 0 && lifeTimer == 0)
            {
                // Only types 8192, 8194 and 8197 have a manual shot. lifeTimer 20 blocks the next
                // shot until it is back at 0, and damage reuses the same field for its alert
                // window.
                if (typeCode == 8192
                        || typeCode == 8194
                        || typeCode == 8197)
                {
                    fireAt(2, true);
                    lifeTimer = 20;
                }
            }

        }

        // Velocity is rebuilt only when the integer facing or the speed changed, and the turrets
        // snap to the hull.
        if (oldDirection != (int) facing
                || oldSpeed != moveSpeed)
        {
            dirY = (int) facing;
            dirZ = (int) facing;
            updateFrame();
            if (fxCount > 0)
            {
                updateWeapons();
            }

            velocityX = moveSpeed * sinTable[(int) facing];
            velocityY = moveSpeed * negCosTable[(int) facing];
        }

        blockingUnit = null;
        flags = moveStep();

        if ((flags & 32) == 32)
        {
            damage(93.0f, (short) 0);
            return;
        }
        // Type 8192 keeps its turret on the linked target every 8 ticks and fires its gun when the
        // target is within 160.
        if (linkedActor != null && typeCode == 8192
                && tickCount % 8 == 0)
        {
            int oldY = dirY;
            dirY = quantizeDirection8(dirY, (int) (linkedActor.posX - posX), -((int) (linkedActor.posY - posY)));
            if (oldY != dirY && fxCount > 0)
            {
                updateWeapons();
            }

            if (spawnLimit < 160)
            {
                fireAt(0, false);
            }
        }
    }

    /**
     * After the superclass applies the hit, low health sets the damage timer: 200 below 30, 300
     * below 20. Hits from effect types 24582 or 8198 on an idle or travelling unit alert allies
     * only when lifeTimer is 0, then set it to 32, so hits while it is nonzero do not alert again.
     */
    public final void damage(float damage, short damageSourceType)
    {
        super.damage(damage, damageSourceType);
        if (health < 30.0f)
        {
            hurtTimer = 200;
        }
        if (health < 20.0f)
        {
            hurtTimer = 300;
        }
        if ((damageSourceType == 24582 || damageSourceType == 8198) && (state == 2 || state == 1 || state == 19))
        {
            if (lifeTimer == 0)
            {
                alertAllies();
            }
            lifeTimer = 32;
        }
    }

    /**
     * Sends same-side ships of subtypes 0, 2 and 5 within 320 that are idle or have a rect, by
     * pathfinding, to this unit's target, or to a random point within 49 pixels of this unit when
     * it has none.
     */
    private void alertAllies()
    {
        for (int i = 0; i < ships.length; ++i)
        {
            Actor other;
            if ((other = ships[i]) != null
                    && other != this
                    && ((other.typeCode & 4095) == 0
                    || (other.typeCode & 4095) == 2
                    || (other.typeCode & 4095) == 5)
                    && other.side == side
                    && (other.state == 2 || other.hasRect))
            {

                int distance = PathFinder.approxDistance((int) (posX - other.posX), (int) (posY - other.posY));
                if (distance < 320)
                {
                    if (linkedActor != null)
                    {
                        other.attack((int) linkedActor.posX, (int) linkedActor.posY, false);
                    }
                    else
                    {
                        other.attack((int) posX + PathFinder.random.nextInt() % 50,
                                (int) posY + PathFinder.random.nextInt() % 50,
                                false);
                    }
                }
            }
        }
    }
}
