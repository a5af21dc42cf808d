package unnamed;

import game.Camera;
import game.GameMap;
import game.GameScene;
import game.Input;
import game.Path;
import game.PathFinder;
import game.Point;
import game.SaveManager;
import javax.microedition.lcdui.Graphics;

public class CombatUnit extends Actor
{
    private static int[][] spareGunOffsets = { { 8, 0 }, { 8, 0 }, { 10, 7 }, { 16, 8 }, { 16, 9 } };
    private static int[][] spareSecondGunOffsets = { { 8, 16 }, { 8, 16 }, { 7, 14 }, { 0, 8 }, { 0, 9 } };
    private static int[][] heavyGunOffsets = { { 15, 9 }, { 19, 10 }, { 21, 11 }, { 22, 13 }, { 23, 15 }, { 21, 18 },
            { 20, 20 }, { 17, 21 }, { 16, 22 }, { 13, 22 }, { 11, 21 }, { 9, 20 }, { 7, 14 }, { 7, 11 },
            { 10, 11 }, { 11, 9 } };
    private static int[][] heavySecondGunOffsets = { { 15, 22 }, { 13, 22 }, { 11, 20 }, { 8, 20 }, { 7, 15 }, { 8, 11 },
            { 10, 11 }, { 11, 9 }, { 15, 10 }, { 19, 11 }, { 21, 11 }, { 22, 13 }, { 22, 14 }, { 21, 18 },
            { 19, 20 }, { 16, 20 } };

    /* Таймер анимации повреждения */
    private int hurtTimer;

    CombatUnit blockingUnit;
    private Path path;
    private int pathIndex;

    /* Цель, к которой юнит будет перемещаться. */
    int targetX;
    int targetY;

    /* Конечная точка маршрута. После последнего
       шага пути двигаемся к ней. */
    int goalX;
    int goalY;

    private static int[][] gunOffsets = { { 8, 6 }, { 9, 5 }, { 10, 5 }, { 10, 7 }, { 10, 8 } };
    private static int[][] secondGunOffsets = { { 8, 12 }, { 7, 11 }, { 5, 11 }, { 4, 9 }, { 3, 8 } };

    private static int[][] smallGunOffsets = { { 5, 0 }, { 4, 0 }, { 6, 2 }, { 8, 4 }, { 8, 5 } };
    private static int[][] smallSecondGunOffsets = { { 5, 8 }, { 4, 8 }, { 2, 6 }, { 0, 4 }, { 0, 5 } };

    private float wanderAngle;
    float moveCountdown;
    private int stuckCounter;
    private int targetDistance;
    boolean attacking;

    public CombatUnit(short typeId, float tileX, float tileY, float startDirection)
    {
        super(typeId, tileX, tileY, startDirection);
        hurtTimer = 0;
        wanderAngle = -10000.0f;
        moveCountdown = 0.0f;
        targetDistance = 100000;
        attacking = false;
        if (team == 0)
        {
            int slot = spawnCounter;
            spawnCounter = slot + 1;
            spawnSlot = slot;
            if (slot >= 28)
            {
                spawnSlot = 0;
                spawnCounter = 0;
            }
        }

        switch (unitType)
        {
        case 8192:
            selectable = false;
            sheetX = 0;
            sheetY = 32;
            weaponSheetX = 80;
            weaponSheetY = 0;
            weaponCount = 0;
            frameWidth = 32;
            speed = 1.4f;
            maxSpeed = 1.4f;
            size = 32;
            break;
        case 8193:
            selectable = false;
            sheetX = 0;
            sheetY = 64;
            weaponSheetX = 384;
            weaponSheetY = 112;
            weaponCount = 2;
            frameWidth = 32;
            speed = 1.0f;
            maxSpeed = 1.0f;
            turnRate = 0.25f;
            size = 32;
            health = 150.0f;
            break;
        case 8194:
            selectable = false;
            sheetX = 0;
            sheetY = 96;
            weaponCount = 0;
            frameWidth = 16;
            speed = 2.0f;
            maxSpeed = 2.0f;
            size = 16;
            break;
        case 8195:
            selectable = false;
            sheetX = 0;
            sheetY = 192;
            weaponCount = 0;
            frameWidth = 16;
            speed = 1.5f;
            maxSpeed = 1.5f;
            size = 16;
            break;
        case 8196:
            selectable = false;
            sheetX = 256;
            sheetY = 96;
            weaponCount = 0;
            frameWidth = 16;
            speed = 1.5f;
            maxSpeed = 1.5f;
            size = 16;
            health = 256.0f;
            break;
        case 8197:
            selectable = false;
            sheetX = 0;
            sheetY = 112;
            weaponCount = 0;
            frameWidth = 24;
            speed = 1.4f;
            maxSpeed = 1.4f;
            size = 24;
            hidden = true;
            break;
        case 8200:
            selectable = false;
            sheetX = 0;
            sheetY = 0;
            weaponCount = 0;
            frameWidth = 32;
            speed = 0.6f;
            maxSpeed = 0.8f;
            turnRate = 0.25f;
            size = 32;
            break;
        case 8201:
            selectable = false;
            sheetX = 0;
            sheetY = 112;
            weaponCount = 0;
            frameWidth = 16;
            speed = 1.0f;
            maxSpeed = 1.0f;
            turnRate = 0.3f;
            size = 16;
            direction = PathFinder.random.nextInt(16);
            break;
        case 8202:
            selectable = false;
            sheetX = 80;
            sheetY = 208;
            weaponCount = 0;
            frameWidth = 32;
            speed = 0.5f;
            maxSpeed = 0.8f;
            turnRate = 0.25f;
            size = 32;
            break;
        case 24576:
            sheetX = 0;
            sheetY = 32;
            weaponSheetX = 80;
            weaponSheetY = 16;
            weaponCount = 0;
            frameWidth = 32;
            speed = 1.4f;
            maxSpeed = 1.4f;
            size = 32;
            break;
        case 24577:
            selectable = false;
            sheetX = 0;
            sheetY = 64;
            weaponSheetX = 384;
            weaponSheetY = 112;
            weaponCount = 2;
            frameWidth = 32;
            speed = 1.0f;
            maxSpeed = 1.0f;
            turnRate = 0.25f;
            size = 32;
            health = 100.0f;
            break;
        case 24578:
            selectable = false;
            sheetX = 0;
            sheetY = 96;
            frameWidth = 16;
            weaponCount = 0;
            size = 16;
            speed = 2.0f;
            maxSpeed = 2.0f;
            break;
        case 24579:
            selectable = false;
            sheetX = 0;
            sheetY = 192;
            weaponCount = 0;
            frameWidth = 16;
            speed = 1.5f;
            maxSpeed = 1.5f;
            size = 16;
            break;
        case 24581:
            selectable = false;
            sheetX = 0;
            sheetY = 112;
            weaponCount = 0;
            frameWidth = 24;
            speed = 1.4f;
            maxSpeed = 1.4f;
            size = 24;
            hidden = true;
            break;
        case 24584:
            selectable = false;
            sheetX = 0;
            sheetY = 0;
            weaponCount = 0;
            frameWidth = 32;
            speed = 0.5f;
            maxSpeed = 0.8f;
            turnRate = 0.25f;
            size = 32;
            break;
        case 24585:
            selectable = false;
            sheetX = 256;
            sheetY = 96;
            weaponCount = 0;
            frameWidth = 16;
            speed = 1.4f;
            maxSpeed = 1.4f;
            turnRate = 0.3f;
            size = 16;
            health = 50.0f;
            break;
        }
        state = 2;
        updateFrame();
        updateWeapons();
    }

    public final void setDirection(int angle)
    {
        direction = angle;
        updateFrame();
        if (weaponCount > 0)
        {
            weaponAngle = angle;
            secondWeaponAngle = angle;
            updateWeapons();
        }
    }

    public final void setMoveTarget(int tileX, int tileY, float direction, float distance)
    {
        targetX = tileX;
        targetY = tileY;
        desiredDirection = (int) direction;
        this.direction = direction;
        weaponAngle = (int) direction;
        secondWeaponAngle = (int) direction;
        moveCountdown = distance;
        setState((byte) 18);
    }

    /* Шаг движения. Возвращает флаги: 1/2 — упор по X, 4/8 — упор по Y,
       0x10 — мешает другой юнит, 0x20 — разрушен тайл 4 */
    public final byte moveStep()
    {
        int gridX = 0;
        int gridY = 0;
        int flags = 0;
        float nudgeX = velocityX;
        float nudgeY = velocityY;
        byte tile;

        if ((tile = GameMap.getTile((int) (posX + nudgeX) >> 4, (int) posY >> 4)) != 0 && tile != -53)
        {
            if (tile == 4 && team == 0)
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

        if ((tile = GameMap.getTile((int) posX >> 4, (int) (posY + nudgeY) >> 4)) != 0 && tile != -53)
        {
            if (tile == 4 && team == 0)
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

        float checkTileX = posX + nudgeX;
        float checkTileY = posY + nudgeY;
        boolean emitted = false;
        int i = 0;

        while (true)
        {
            if (i < 64)
            {
                Actor other;

                if (!emitted && (unitType & 4095) == 0 && tick % 32 == 0
                        && (other = gunTargets[i]) != null && other.team != team && other.state != 17)
                {
                    if (PathFinder.manhattanDistance((int) (posX - other.posX), (int) (posY - other.posY)) < 240)
                    {
                        float oldZ = secondWeaponAngle;
                        secondWeaponAngle = turnTowards(secondWeaponAngle, (int) (other.posX - posX), -((int) (other.posY - posY)));
                        if (secondWeaponAngle != oldZ && weaponCount > 0)
                        {
                            updateWeapons();
                        }

                        Effects.spawn((short) 4098, secondWeaponAngle, posX, posY, other, team, false);
                        emitted = true;
                    }
                }

                if (!emitted && (unitType & 4095) == 1 && tick % 20 == 0)
                {
                    if ((other = missileTargets[i]) != null && other.team != team
                            && (other.unitType & 4095) != 2 && PathFinder.manhattanDistance((int) (posX - other.posX),
                            (int) (posY - other.posY)) <= 320)
                    {
                        float oldY = weaponAngle;
                        int angle = directionTowards(weaponAngle, (int) (other.posX - posX), -((int) (other.posY - posY)));

                        weaponAngle = angle;
                        secondWeaponAngle = angle;
                        if (angle != oldY)
                        {
                            updateWeapons();
                        }

                        Effects.spawn((short) 4102, weaponAngle, posX + weaponOffsetX, posY + weaponOffsetY, other, team, false);
                        Effects.spawn((short) 4102, secondWeaponAngle, posX + secondWeaponOffsetX, posY + secondWeaponOffsetY, other, team, false);
                        emitted = true;
                    }

                    if (emitted && path != null)
                    {
                        moveDelay = 23;
                    }
                }

                if ((other = units[i]) != null && other != this && other.state != 17)
                {
                    final float MIN_SEP = 16.0f;

                    if (Math.abs(checkTileX - other.posX) < MIN_SEP && Math.abs(checkTileY - other.posY) < MIN_SEP)
                    {
                        flags |= 0x10;
                        blockingUnit = (CombatUnit) other;
                        nudgeX = 0.0f;
                        nudgeY = 0.0f;
                        break;
                    }

                    if (tick % 16 == 0 && ((unitType & 4095) == 0 || (unitType & 4095) == 2 || (unitType & 4095) == 5 || unitType == 24585)
                            && other.team != team && other.unitType != 8201)
                    {
                        int dist = PathFinder.manhattanDistance((int) (posX - other.posX), (int) (posY - other.posY));

                        if (!other.hidden || (unitType & 4095) == 0 && dist < 120)
                        {
                            if (target == null && dist < 320)
                            {
                                target = other;
                                targetRange = dist;
                                if ((other.unitType & 4095) == 5)
                                {
                                    other.setHidden(false);
                                }
                            }

                            if (target != null && target != other && dist < targetRange)
                            {
                                target = other;
                                targetRange = dist;
                                if ((other.unitType & 4095) == 5)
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

        if (moveDelay-- <= 0)
        {
            moveDelay = 0;
            posX += nudgeX;
            posY += nudgeY;
        }
        return (byte) flags;
    }

    public final boolean onPointerPressed(int x, int y)
    {
        super.onPointerPressed(x, y);
        updateFrame();
        return true;
    }

    /* =========================================================================
     * кадр корпуса по направлению и смещения отрисовки
     * ========================================================================= */
    final boolean updateFrame()
    {
        drawOffsetY = 0;
        drawOffsetX = 0;
        boundsOffsetX = 0;
        boundsOffsetY = 0;

        frameCell.x = (int) direction;
        frameX = sheetX + frameCell.x * frameWidth;
        frameY = sheetY;

        if ((unitType & 4095) == 5)
        {
            setHidden(hidden);
        }

        frameTransform = 0;
        drawOffsetY -= size >> 1;
        drawOffsetX -= size >> 1;
        boundsOffsetX -= size >> 1;
        boundsOffsetY -= size >> 1;
        return true;
    }

    /* =========================================================================
     * расчёт кадров и смещений оружия
     * ========================================================================= */
    final boolean updateWeapons()
    {
        if (weaponCount == 0)
        {
            return true;
        }

        switch (unitType & 4095)
        {
        case 0:
            frameCell.x = (int) direction;
            weaponOffsetX = gunOffsets[frameCell.x][0];
            weaponOffsetY = gunOffsets[frameCell.x][1];
            weaponFrameCell.x = weaponAngle >> 1;
            weaponFrameX = weaponSheetX + (weaponFrameCell.x << 3);
            weaponFrameY = weaponSheetY;
            weaponTransform = 0;

            if (weaponCount == 2)
            {
                weaponFrameCell.x = secondWeaponAngle >> 1;
                secondWeaponFrameX = weaponSheetX + (weaponFrameCell.x << 3);
                secondWeaponFrameY = weaponSheetY + 8;
                secondWeaponTransform = 0;
                secondWeaponOffsetX = secondGunOffsets[frameCell.x][0];
                secondWeaponOffsetY = secondGunOffsets[frameCell.x][1];
            }
            break;
        case 1:
            frameCell.x = (int) direction;
            weaponOffsetX = heavyGunOffsets[frameCell.x][0];
            weaponOffsetY = heavyGunOffsets[frameCell.x][1];
            weaponFrameCell.x = weaponAngle >> 1;
            weaponFrameX = weaponSheetX + (weaponFrameCell.x << 3);
            weaponFrameY = weaponSheetY;
            weaponTransform = 0;
            if (weaponCount == 2)
            {
                secondWeaponFrameX = weaponFrameX;
                secondWeaponFrameY = weaponFrameY;
                secondWeaponOffsetX = heavySecondGunOffsets[frameCell.x][0];
                secondWeaponOffsetY = heavySecondGunOffsets[frameCell.x][1];
            }
            break;
        }

        weaponOffsetX -= 4 + (size >> 1);
        weaponOffsetY -= 4 + (size >> 1);
        secondWeaponOffsetX -= 4 + (size >> 1);
        secondWeaponOffsetY -= 4 + (size >> 1);
        return true;
    }

    public void paint(Graphics graphics)
    {
        int cameraX = Camera.instance.originX;
        int cameraY = Camera.instance.originY;

        if (team == 1 && hidden)
        {
            return;
        }
        super.paint(graphics);

        if (hurtTimer > 0)
        {
            --hurtTimer;
            graphics.drawRegion(Effects.sheet, 104 + (tick % 4 << 3), 96, 8, 8, 0,
                    (int) posX - cameraX - 4,
                    (int) posY - cameraY - 6, 20);
        }

        if (attacking && tick % 6 < 3)
        {
            graphics.drawRegion(GameMap.instance.tileImage, 96, 288, 8, 8, 0,
                    (int) posX + drawOffsetX - cameraX - 8,
                    (int) posY + drawOffsetY - cameraY, 20);
        }

        int healthIndex = size == 16 ? 4 : 5;
        if (Actor.selected == this && (state != 16 || tick % 8 < 4))
        {
            graphics.drawImage(Actor.icons[healthIndex],
                    (int) posX - Camera.instance.originX - ((healthIndex == 4) ? 8 : 16),
                    (int) posY - Camera.instance.originY - ((healthIndex == 4) ? 8 : 16),
                    20);
        }
    }

    public void update()
    {
        if (health < 16.0f && tick % 16 == 0)
        {
            hurtTimer = 100;
            takeHit(0.1f, (short) 0);
        }
        if (hurtTimer > 0)
        {
            --hurtTimer;
            if (tick % 8 == 0)
            {
                Effects.spawn((short) -32763, 0.0f, posX - 4.0f, posY - 4.0f, null, (byte) 0, false);
            }
        }
        if (hurtTimer <= 0 && (unitType & 4095) == 5 && tick % 80 == 0)
        {
            setHidden(true);
        }

        if (target != null)
        {
            if (tick % 16 == 0)
            {
                targetRange = PathFinder.manhattanDistance((int) (posX - target.posX), (int) (posY - target.posY));
            }

            if (targetRange > 320 || (target.hidden && (unitType & 4095) != 0) || target.state == 5)
            {
                target = null;
                targetRange = 10000;
            }
        }

        switch (state)
        {
        case 2:
            scanForTargets();
            break;
        case 8:
            if (tick > 16)
            {
                setState(pendingState);
            }
            break;
        case 6:
        case 7:
            chaseTarget();
            break;
        case 16:
            updateIdle();
            break;
        case 19:
        case 1:
            CombatUnit _this = this;
            int _p = 0;
            float _wanderAngle = 0.0f;

            if (_this.moveCountdown <= 0.0f)
            {
                float sameRoomForMonster = (float) (_this.targetX - _this.posX);
                float remainTime = (float) (_this.targetY - _this.posY);
                _this.desiredDirection = directionTowards((int) _this.direction, (int) (sameRoomForMonster), -((int) remainTime));
                _this.velocityX = _this.speed * cosTable[_this.desiredDirection];
                _this.velocityY = _this.speed * sinTable[_this.desiredDirection];
                _this.moveCountdown = 64.0f;
            }
            if (_this.direction != (float) _this.desiredDirection)
            {
                float _dir = (float) turnStep((int) _this.direction, _this.desiredDirection, _this.turnRate);
                _p = (int) _this.direction;
                _this.direction += _dir;
                if (_this.direction > 15.99)
                {
                    _this.direction = 0.0f;
                }
                if (_this.direction < 0.0f)
                {
                    _this.direction = 15.99f;
                }
                if (_this.tick % 48 == 0)
                {
                    _this.weaponAngle = (int) _this.direction;
                    _this.secondWeaponAngle = (int) _this.direction;
                }
                if (_p != (int) _this.direction)
                {
                    _this.updateFrame();
                    if (_this.weaponCount > 0)
                    {
                        _this.updateWeapons();
                    }
                }
            }
            _this.blockingUnit = null;
            int oldX = (int) _this.posX;
            int oldY = (int) _this.posY;
            byte flags = _this.moveStep();

            if (_this.moveCountdown > 0.0f)
            {
                _this.moveCountdown -= _this.speed;
                if (_this.moveCountdown < 0.0f)
                {
                    _this.moveCountdown = 0.0f;
                }
            }
            if (flags != 0 && oldX == (int) _this.posX && oldY == (int) _this.posY)
            {
                if ((flags & 32) == 32)
                {
                    _this.takeHit(74.0f, (short) 0);
                    break;
                }
                ++_this.stuckCounter;
            }
            else
            {
                _this.stuckCounter = 0;
            }
            if (_this.stuckCounter > 4)
            {
                _this.stopMoving();
            }
            if ((flags & 16) == 16)
            {
                if (_this.wanderAngle == -10000.0f)
                {
                    _this.wanderAngle = (float) (_this.desiredDirection + 2);
                }
                else
                {
                    _this.wanderAngle += 2.0f;
                }
                if (_this.wanderAngle > 15.99)
                {
                    _this.wanderAngle = 0.0f;
                }
                _this.velocityX = _this.speed * cosTable[(int) _this.wanderAngle];
                _this.velocityY = _this.speed * sinTable[(int) _this.wanderAngle];
                _this.desiredDirection = (int) _this.wanderAngle;
                _this.moveCountdown = 32.0f;
                _this.stuckCounter = 0;
            }

            if ((flags & 16) == 16 && _this.blockingUnit.path == null
                    && _this.blockingUnit.targetX == _this.targetX
                    && _this.blockingUnit.targetY == _this.targetY
                    && (_this.unitType & 4095) != 3)
            {
                _this.stopMoving();

                if (_this.patrolling)
                {
                    if (_this.targetX == _this.patrolPointA.x && _this.targetY == _this.patrolPointA.y)
                    {
                        _this.moveToTile(
                                _this.patrolPointB.x,
                                _this.patrolPointB.y,
                                false);
                    }
                    else
                    {
                        _this.moveToTile(
                                _this.patrolPointA.x,
                                _this.patrolPointA.y,
                                false);
                    }

                }
            }
            if (_this.goingToRepair && repairStation != null)
            {
                _this.targetDistance = PathFinder.manhattanDistance(
                        (int) (_this.posX - repairStation.posX),
                        (int) (_this.posY - repairStation.posY));
                if (_this.targetDistance < 80)
                {
                    _this.stopMoving();
                    break;
                }
            }
            if (_this.path != null
                    && Math.abs(_this.posX - (float) _this.targetX) < 40.0f
                    && Math.abs(_this.posY - (float) _this.targetY) < 40.0f)
            {
                _this.wanderAngle = -10000.0f;
                _this.moveCountdown = 0.0f;
                if (_this.pathIndex < _this.path.length)
                {
                    ++_this.pathIndex;
                    _this.targetX = (_this.path.steps[_this.pathIndex].x << 7) + 64;
                    _this.targetY = (_this.path.steps[_this.pathIndex].y << 7) + 64;
                }
                if (_this.pathIndex == _this.path.length)
                {
                    ++_this.pathIndex;
                    _this.targetX = _this.goalX;
                    _this.targetY = _this.goalY;
                }
                else if (_this.pathIndex == _this.path.length + 1)
                {
                    _this.stopMoving();
                    reportEvent((short) 1, _this);

                    if (_this.patrolling)
                    {
                        if (_this.targetX == _this.patrolPointA.x && _this.targetY == _this.patrolPointA.y)
                        {
                            _this.moveToTile(_this.patrolPointB.x, _this.patrolPointB.y, false);
                        }
                        else
                        {
                            _this.moveToTile(_this.patrolPointA.x, _this.patrolPointA.y, false);
                        }
                    }
                    break;
                }
            }
            if (_this.target != null && _this.targetRange < 160
                    && _this.state != 19)
            {
                _this.setState((byte) 6);
            }
            break;
        case 18:
            CombatUnit _this2 = this;
            _this2.posX += _this2.velocityX;
            _this2.posY += _this2.velocityY;
            _this2.moveCountdown -= _this2.speed;
            if (_this2.moveCountdown <= 0.0f)
            {
                _this2.setState((byte) 2);
            }
            break;
        }
        super.update();
    }

    void chaseTarget()
    {
        float oldY;
        float _oldY;

        float oldDir = 0.0f;
        float _oldDir = 0.0f;

        if ((unitType & 4095) == 0 && target != null && target.hidden)
        {
            target.setHidden(false);
        }
        if (target == null || target.state == 5 || targetRange > 160)
        {
            if (target != null && (target.unitType & 4095) == 3)
            {
                moveToTile((int) target.posX, (int) target.posY, false);
            }
            else
            {
                setState((byte) 2);
            }
        }
        else
        {
            float sameRoomForMonster;
            float remainTime;

            if (moveCountdown <= 0.0f || state == 7)
            {
                if (state == 7)
                {
                    targetX = (int) target.posX;
                    targetY = (int) target.posY;
                }
                sameRoomForMonster = (float) (targetX - posX);
                remainTime = (float) (targetY - posY);

                desiredDirection = directionTowards((int) direction,
                        (int) (sameRoomForMonster),
                        -((int) remainTime));
                velocityX = speed * cosTable[desiredDirection];
                velocityY = speed * sinTable[desiredDirection];

                moveCountdown = 48.0f;
            }
            if (direction != (float) desiredDirection)
            {
                oldDir = (float) turnStep((int) direction, desiredDirection, turnRate);
                _oldDir = (float) (int) direction;
                direction += oldDir;

                if (direction > 15.99)
                {
                    direction = 0.0f;
                }
                if (direction < 0.0f)
                {
                    direction = 15.99f;
                }
                if (_oldDir != (float) (int) direction)
                {
                    updateFrame();
                    if (weaponCount > 0)
                    {
                        updateWeapons();
                    }
                }
            }
            if (weaponCount > 0)
            {
                int _temp;
                oldY = weaponAngle;
                _temp = turnTowards(weaponAngle, (int) (target.posX - posX), -((int) (target.posY - posY)));
                weaponAngle = _temp;
                if (oldY != (float) _temp && weaponCount > 0)
                {
                    updateWeapons();
                }
            }
            if (state == 7)
            {
                if (desiredDirection == (int) direction)
                {
                    fireAt(2, false);
                    tick = 0;
                    pendingState = 6;
                    setState((byte) 8);
                }
                else
                {
                    targetX = (int) target.posX;
                    targetY = (int) target.posY;
                }
            }
            else
            {
                blockingUnit = null;
                byte flags = moveStep();

                if (moveCountdown > 0.0f)
                {
                    moveCountdown -= speed;
                    if (moveCountdown < 0.0f)
                    {
                        moveCountdown = 0.0f;
                    }
                }
                if (flags != 0)
                {
                    if ((flags & 32) == 32)
                    {
                        takeHit(93.0f, (short) 0);
                        return;
                    }
                    if (PathFinder.random.nextInt(100) < 10 && ((unitType & 4095) == 2 || (unitType & 4095) == 0 || (unitType & 4095) == 5))
                    {
                        setState((byte) 7);
                    }
                    pickPointNear(target);
                    moveCountdown = 0.0f;
                }
                if (Math.abs(posX - (float) targetX) < 40.0f && Math.abs(posY - (float) targetY) < 40.0f)
                {
                    if ((unitType & 4095) == 2 || (unitType & 4095) == 5 || PathFinder.random.nextInt(100) < 30)
                    {
                        setState((byte) 7);
                    }
                    pickPointNear(target);
                }
                if (((unitType & 4095) == 0 || (unitType & 4095) == 1) && tick % 8 == 0)
                {
                    fireAt(0, false);
                }
            }
        }
    }

    void scanForTargets()
    {
        boolean found = false;
        attacking = false;
        if (team == 1 && tick % 80 == 0 && homeX != -10000.0f)
        {
            if (patrolling)
            {
                if (goalX > 0 && goalY > 0)
                {
                    moveToTile(goalX,
                            goalY,
                            false);
                }
                else
                {
                    moveToTile(patrolPointA.x,
                            patrolPointA.y,
                            false);
                }

            }
            else if (PathFinder.manhattanDistance((int) (posX - homeX),
                    (int) (posY - homeY)) > 160)
            {
                moveToTile((int) homeX,
                        (int) homeY,
                        false);
            }

        }

        for (int i = 0; tick % 16 == 0 && unitType != 8200 && i < units.length; ++i)
        {
            Actor other;
            if (!found && (unitType & 4095) == 0
                    && (other = gunTargets[i]) != null
                    && other.team != team && other.state != 17)
            {
                if (PathFinder.manhattanDistance((int) (posX - other.posX), (int) (posY - other.posY)) < 240)
                {
                    float oldZ = secondWeaponAngle;
                    secondWeaponAngle = turnTowards(secondWeaponAngle, (int) (other.posX - posX), -((int) (other.posY - posY)));
                    if (secondWeaponAngle != oldZ && weaponCount > 0)
                    {
                        updateWeapons();
                    }
                    found = true;
                    Effects.spawn((short) 4098, secondWeaponAngle, posX, posY, other, team, false);
                }
            }
            if (!found && (unitType & 4095) == 1 && (other = missileTargets[i]) != null && other.team != team && (other.unitType & 4095) != 2 && PathFinder.manhattanDistance((int) (posX - other.posX), (int) (posY - other.posY)) <= 320)
            {
                float oldY = weaponAngle;
                int angle = directionTowards(weaponAngle, (int) (other.posX - posX), -((int) (other.posY - posY)));
                weaponAngle = angle;
                secondWeaponAngle = angle;
                if (weaponAngle != oldY && weaponCount > 0)
                {
                    updateWeapons();
                }
                found = true;
                Effects.spawn((short) 4102, weaponAngle, posX + weaponOffsetX, posY + weaponOffsetY, other, team, false);
                Effects.spawn((short) 4102, secondWeaponAngle, posX + secondWeaponOffsetX, posY + secondWeaponOffsetY, other, team, false);
            }
            if ((other = units[i]) == null || other == this
                    || other.state == 17
                    || ((unitType & 4095) != 0
                    && (unitType & 4095) != 2
                    && (unitType & 4095) != 5)
                    || other.team == team
                    || other.unitType == 0x2009)
            {
                continue;
            }

            int distance = PathFinder.manhattanDistance((int) (posX - other.posX), (int) (posY - other.posY));
            if (!other.hidden || (unitType & 4095) == 0
                    && distance < 120)
            {

                if (target == null && distance < 320)
                {
                    target = other;
                    targetRange = distance;
                    if ((other.unitType & 4095) == 5)
                    {
                        other.setHidden(false);
                    }
                }
                if (target != null && distance < targetRange
                        && target != other)
                {
                    target = other;
                    targetRange = distance;
                    if ((other.unitType & 4095) == 5)
                    {
                        other.setHidden(false);
                    }
                }
            }
        }
        if (target != null && targetRange < 160)
        {
            alertAllies();
            setState((byte) 6);
        }
        if (team == 0 && repairStation != null && repairStation != this)
        {
            if (targetDistance == 100000 || tick % 32 == 0)
            {
                targetDistance = PathFinder.manhattanDistance(
                        (int) (posX - repairStation.posX),
                        (int) (posY - repairStation.posY));
            }
            if (targetDistance < 128 && health < 100.0f)
            {
                raiseAlert();
                attacking = true;
            }
        }
    }

    /* Расчёт пути и движение к этой точке.
     Устанавливает состояние юнита в 1,
     либо в 19, если задан флаг. */
    public final boolean moveToTile(int goalX, int goalY, boolean scriptFlag)
    {
        Point pStart = new Point();
        Point pGoal = new Point();

        stopMoving();

        pStart.x = (int) posX / 128;
        pStart.y = (int) posY / 128;

        pGoal.x = goalX / 128;
        pGoal.y = goalY / 128;

        path = null;
        goingToRepair = false;
        path = GameMap.findPath(pStart, pGoal);
        if (path != null)
        {
            this.goalX = goalX;
            this.goalY = goalY;
            pathIndex = 1;
            if (path.length != 0)
            {
                targetX = (path.steps[pathIndex].x << 7) + 64;
                targetY = (path.steps[pathIndex].y << 7) + 64;
            }
            else
            {
                targetX = goalX;
                targetY = goalY;
            }
            stuckCounter = 0;

            if (scriptFlag)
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

    private void stopMoving()
    {
        pathIndex = 0;
        path = null;
        state = 2;
        moveCountdown = 0.0f;
        wanderAngle = -10000.0f;
        velocityX = 0.0f;
        velocityY = 0.0f;
        goingToRepair = false;
        if (unitType == 0x2003 || unitType == 0x6003)
        {
            int dist = PathFinder.manhattanDistance((int) (posX - homeX), (int) (posY - homeY));
            if (dist < 80)
            {
                if (unitType == 0x2003)
                {
                    ++playerArrivals;
                }
                else
                {
                    ++enemyArrivals;
                }
                setState((byte) 5);
            }
        }
    }

    public void raiseAlert()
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

        if (Actor.selected == this && tick % 20 == 0)
        {
            GameScene.instance.markRedraw();
        }
    }

    /* Когда изменяем состояние, могли бы также инициализировать параметры */
    public boolean setState(byte newState)
    {
        attacking = false;
        switch (newState)
        {
        case 1:
        case 19:
            speed = maxSpeed;
            break;
        case 2:
            goingToRepair = false;
            speed = maxSpeed;
            velocityX = 0.0f;
            velocityY = 0.0f;
            targetDistance = 100000;
            break;
        case 6:
            pickPointNear(target);
            moveCountdown = 0.0f;
            reportEvent((short) 3, this);
            break;
        case 7:
            targetX = (int) target.posX;
            targetY = (int) target.posY;
            break;
        case 16:
            CombatUnit _this = this;
            _this.pathIndex = 0;
            _this.path = null;
            _this.moveCountdown = 0.0f;
            _this.wanderAngle = -10000.0f;
            _this.velocityX = 0.0f;
            _this.velocityY = 0.0f;
            _this.goingToRepair = false;
            targetX = -1;
            targetY = -1;
            speed = 0.0f;
            break;
        case 18:
            velocityX = speed * cosTable[desiredDirection];
            velocityY = speed * sinTable[desiredDirection];
            posX = targetX - moveCountdown * cosTable[desiredDirection];
            posY = targetY - moveCountdown * sinTable[desiredDirection];
            updateFrame();
            updateWeapons();
            break;
        }

        return super.setState(newState);
    }

    private void pickPointNear(Actor unit)
    {
        if (unit != null)
        {
            targetX = (int) unit.posX + PathFinder.random.nextInt() % 90;
            targetY = (int) unit.posY + PathFinder.random.nextInt() % 90;
        }
    }

    private void fireAt(int weaponType, boolean fromPlayer)
    {
        int defX = 0;
        int defY = 0;
        short effectID;
        if (!fromPlayer && target == null)
        {
            return;
        }

        switch (weaponType)
        {
        case 0:
            effectID = 4101;
            defX = (int) posX + weaponOffsetX;
            defY = (int) posY + weaponOffsetY;
            break;
        case 2:
            effectID = (short) (unitType + 1);
            defX = (int) posX;
            defY = (int) posY;
            break;
        default:
            return;
        }
        Effects.spawn(effectID, direction, defX, defY, target, team, fromPlayer);
    }

    void updateIdle()
    {
        int _oldDir = (int) direction;
        float oldSpeed = speed;
        int flags = 0;

        if (Actor.selected != this)
        {
            setState((byte) 2);
        }
        if ((unitType & 4095) == 0 && target != null && target.hidden)
        {
            target.setHidden(false);
        }
        if (SaveManager.state != 5)
        {
            if ((Input.keys & 2) != 0)
            {
                speed += 0.2f;
                if (speed > maxSpeed)
                {
                    speed = maxSpeed;
                }
            }
            if ((Input.keys & 64) != 0)
            {
                speed -= 0.2f;
                if (speed < 0.0f)
                {
                    speed = 0.0f;
                }
            }
            if ((Input.keys & 4) != 0)
            {
                direction -= turnRate;
            }
            if ((Input.keys & 32) != 0)
            {
                direction += turnRate;
            }

            if (direction > 15.99)
            {
                direction = 0.0f;
            }
            if (direction < 0.0f)
            {
                direction = 15.99f;
            }

            //# оружие стрельбы
            if ((Input.keys & 256) != 0 && fireCooldown == 0)
            {
                if (unitType == 8192
                        || unitType == 8194
                        || unitType == 8197)
                {
                    fireAt(2, true);
                    fireCooldown = 20;
                }
            }

        }

        if (_oldDir != (int) direction
                || oldSpeed != speed)
        {
            weaponAngle = (int) direction;
            secondWeaponAngle = (int) direction;
            updateFrame();
            if (weaponCount > 0)
            {
                updateWeapons();
            }

            velocityX = speed * cosTable[(int) direction];
            velocityY = speed * sinTable[(int) direction];
        }

        blockingUnit = null;
        flags = moveStep();

        if ((flags & 32) == 32)
        {
            takeHit(93.0f, (short) 0);
            return;
        }
        if (target != null && unitType == 8192
                && tick % 8 == 0)
        {
            int oldY = weaponAngle;
            weaponAngle = turnTowards(weaponAngle, (int) (target.posX - posX), -((int) (target.posY - posY)));
            if (oldY != weaponAngle && weaponCount > 0)
            {
                updateWeapons();
            }

            if (targetRange < 160)
            {
                fireAt(0, false);
            }
        }
    }

    public final void takeHit(float damage, short damageSourceType)
    {
        super.takeHit(damage, damageSourceType);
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
            if (fireCooldown == 0)
            {
                alertAllies();
            }
            fireCooldown = 32;
        }
    }

    private void alertAllies()
    {
        for (int i = 0; i < units.length; ++i)
        {
            Actor other;
            if ((other = units[i]) != null
                    && other != this
                    && ((other.unitType & 4095) == 0
                    || (other.unitType & 4095) == 2
                    || (other.unitType & 4095) == 5)
                    && other.team == team
                    && (other.state == 2 || other.patrolling))
            {

                int distance = PathFinder.manhattanDistance((int) (posX - other.posX), (int) (posY - other.posY));
                if (distance < 320)
                {
                    if (target != null)
                    {
                        other.moveToTile((int) target.posX, (int) target.posY, false);
                    }
                    else
                    {
                        other.moveToTile((int) posX + PathFinder.random.nextInt() % 50,
                                (int) posY + PathFinder.random.nextInt() % 50,
                                false);
                    }
                }
            }
        }
    }
}
