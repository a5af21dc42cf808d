/*
 * Runs a movable combat unit as a state machine that is stepped once per tick. The constructor
 * sets each type's sprite row, speed, turning and weapons. tick() steers toward moveX/moveY or
 * toward linkedActor by adding thrust along aimAngle into velocity, and it fires when cooldown,
 * range and aim allow. findTarget() writes linkedActor, spawnLimit (the last measured distance to
 * the target) and hasTarget, and tick() reads them to decide whether to chase, fire or give up.
 * attack() sets new destinations, state 3 walks the unit back to parent to be handed in, and
 * setState() resets accel, turnRate and maxSpeed before delegating to Actor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import game.Camera;
import game.GameMap;
import game.GameScene;
import game.SaveManager;
import game.PathFinder;

/**
 * Reuses Actor's posX/posY, velocity, facing and lifeTimer fields. Here lifeTimer is the weapon
 * cooldown: it is set to 16, 3 or 20 after a shot, and firing waits for it to reach 0.
 */
public class Turret extends Actor {

    //移动目标 X 坐标与 Y 坐标。
    int moveX;

    /**
     * Both are written by attack(), by the state 3 escort logic and, when there is no parent, by
     * setState(3) from homeX/homeY.
     */
    int moveY;

    //当前加速度。
    float accel = 0.0F;

    //速度上限。
    private float maxSpeed = 8.0F;

    //手动操控时的最低速度。
    private float minSpeed = 5.0F;

    //移动方向（0~16），用于计算速度分量。
    float aimAngle = 0.0F;

    //靠近目标时的计时，超过 30 后切换到状态 9。
    int idleTicks = 0;

    /**
     * Set to true by findTarget() only when it takes a plane within 640 as its first air pick.
     * While it is true, tick() skips the periodic rescan. While it is false, findTarget() puts the
     * previous target back outside state 16. It is cleared when the target is dropped.
     */
    boolean hasTarget;

    //副武器的弹药类型。
    private short secondaryShot;

    /**
     * Shot type for targets whose typeCode >> 12 is neither 1 nor 5; secondaryShot is used against
     * those two classes.
     */
    private short primaryShot;

    //状态 18 时沿朝向反推位置所用的距离。
    float offsetDist = 0.0F;

    //护卫目标
    public Actor parent = null;

    public int groupIndex = -1;

    //没有 parent 时的返回坐标
    public int homeX;

    public int homeY;

    //定期前往其位置的单位。
    Actor escort = null;

    /**
     * 0 while heading for the point 190 units ahead of parent along its facing, 1 while closing on
     * parent itself. It is reset to 0 on entering state 3 and every 300 ticks during phase 1.
     */
    int escortPhase;

    public Turret(short type, float x, float y, float direction) {
        super(type, x, y, direction);
        // The spawn point becomes both the first move target and the home position used by state 3
        // when there is no parent.
        this.moveX = this.homeX = (int) x;
        this.moveY = this.homeY = (int) y;
        //0 号阵营的单位分配循环使用的槽位
        if (this.side == 0) {
            // randomOffset is a shared counter: each side-0 unit takes its value and advances it.
            // For example, counter 27 gives id 27 and counter 28; the next unit gets 28, which is
            // replaced by 0, and the counter restarts at 1. Ids therefore stay within 0..27.
            this.groupId = randomOffset++;
            if (this.groupId >= 28) {
                this.groupId = 0;
                randomOffset = 1;
            }
        }
        //按单位类型初始化参数。
        switch (type) {
            // In every case this.x/this.y are the sprite-sheet origin of the unit's frame row, not
            // its world position, and frameSize and radius are set together. Types without a case
            // keep the field defaults, including accel 0.
            case 4096:
                this.isDirty = false;
                this.x = 0;
                this.y = 0;
                this.frameSize = this.radius = 16;
                this.maxSpeed = 8.0F;
                this.minSpeed = 5.0F;
                this.accel = 0.5F;
                this.turnRate = 0.25F;
                this.aimAngle = this.facing;
                this.secondaryShot = 4097;
                this.primaryShot = 4096;
                break;
            case 4097:
                this.isDirty = false;
                this.x = 0;
                this.y = 16;
                this.frameSize = this.radius = 16;
                this.maxSpeed = 6.0F;
                this.minSpeed = 4.0F;
                this.accel = 0.5F;
                this.turnRate = 0.3F;
                this.aimAngle = this.facing;
                this.primaryShot = 4099;
                break;
            case 4098:
                this.isDirty = false;
                this.x = 0;
                this.y = 320;
                this.frameSize = this.radius = 32;
                this.maxSpeed = 4.0F;
                this.minSpeed = 2.0F;
                this.accel = 0.5F;
                this.turnRate = 0.3F;
                this.aimAngle = this.facing;
                this.primaryShot = 0;
                break;
            case 20480:
                this.isDirty = false;
                this.x = 0;
                this.y = 64;
                this.frameSize = this.radius = 16;
                this.maxSpeed = 8.0F;
                this.minSpeed = 5.0F;
                this.accel = 0.5F;
                this.turnRate = 0.25F;
                this.aimAngle = this.facing;
                this.secondaryShot = 4100;
                this.primaryShot = 4096;
                break;
            case 20481:
                this.isDirty = false;
                this.x = 0;
                this.y = 96;
                this.frameSize = this.radius = 16;
                this.maxSpeed = 6.0F;
                this.minSpeed = 4.0F;
                this.accel = 0.5F;
                this.turnRate = 0.3F;
                this.aimAngle = this.facing;
                this.primaryShot = 4099;
                break;
            case 20483:
                this.isDirty = false;
                this.x = 0;
                this.y = 80;
                this.frameSize = this.radius = 16;
                this.maxSpeed = 6.0F;
                this.minSpeed = 5.0F;
                this.accel = 0.5F;
                this.turnRate = 0.3F;
                this.aimAngle = this.facing;
                this.secondaryShot = 4101;
                break;
            case 20484:
                this.isDirty = false;
                this.x = 0;
                this.y = 80;
                this.frameSize = this.radius = 16;
                this.maxSpeed = 6.0F;
                this.minSpeed = 4.0F;
                this.accel = 0.5F;
                this.turnRate = 0.3F;
                this.aimAngle = this.facing;
                this.secondaryShot = this.primaryShot = 3;
                // This type starts 15 above the 35-health threshold, below which it trails effects
                // and damage() may send it back to its parent.
                this.health = 50.0F;
                break;
            case 20485:
                this.hidden = true;
                // After this remap, later typeCode checks in setState, fire and tick treat the
                // unit as 20480, while its sprite row stays at y=32.
                this.typeCode = 20480;
                this.isDirty = false;
                this.x = 0;
                this.y = 32;
                this.frameSize = this.radius = 16;
                this.maxSpeed = 8.0F;
                this.minSpeed = 5.0F;
                this.accel = 0.5F;
                this.turnRate = 0.25F;
                this.aimAngle = this.facing;
                this.secondaryShot = 4100;
                this.primaryShot = 4096;
                break;
            case 20486:
                this.hidden = true;
                this.typeCode = 20481;
                this.isDirty = false;
                this.x = 0;
                this.y = 48;
                this.frameSize = this.radius = 16;
                this.maxSpeed = 6.0F;
                this.minSpeed = 4.0F;
                this.accel = 0.5F;
                this.turnRate = 0.3F;
                this.aimAngle = this.facing;
                this.primaryShot = 4099;
        }

        // Must run after the switch so the first frame uses the per-type sprite origin and
        // frameSize.
        this.resetHitbox();
    }

    //按当前朝向重置绘制区域与命中盒
    private boolean resetHitbox() {
        // 四个命中盒边界置零
        this.drawOffsetX = 0;
        this.drawOffsetY = 0;
        this.boundsOffsetX = 0;
        this.boundsOffsetY = 0;

        // 更新当前朝向索引
        this.scratchA.x = (int) this.facing;

        // 根据朝向索引选取贴图中对应的帧，x方向切割，y方向不变。
        this.frameX = this.x + this.scratchA.x * this.frameSize;
        // Example: type 4097 with facing 5.7 uses index 5, so frameX = 0 + 5*16 = 80 and frameY =
        // 16.
        this.frameY = this.y;
        this.transform = 0;

        // 四个边界各减去半个帧高
        this.drawOffsetX -= this.radius >> 1;
        // Because all four were zeroed above, each ends at minus half the radius no matter what
        // earlier calls left: -8 for radius 16, -16 for radius 32.
        this.drawOffsetY -= this.radius >> 1;
        this.boundsOffsetX -= this.radius >> 1;
        this.boundsOffsetY -= this.radius >> 1;

        // Always returns true; the callers here ignore the result.
        return true;
    }

    /**
      Turret 每帧更新
    */
    public void tick() {
        // Holds facing from before an update so the code can tell whether the direction changed.
        float prevAngle;
        // Every 8 ticks the distance to the current target is measured again into spawnLimit. The
        // target is dropped if it is beyond 640, is a hidden type-5 unit, or is in state 5.
        if (tickCount % 8 == 0 && linkedActor != null) {
            spawnLimit = PathFinder.approxDistance((int) (this.posX - linkedActor.posX), (int) (this.posY - linkedActor.posY));
            if (spawnLimit > 640 || linkedActor.hidden && (linkedActor.typeCode & 0xfff) == 5 || linkedActor.state == 5) {
                linkedActor = null;
                hasTarget = false;
                spawnLimit = 10000;
                // A manually driven unit (state 16) keeps its state; any other falls back to state
                // 2.
                if (this.state != 16) {
                    this.setState((byte) 2);
                }

                // If the parent is a live 24584 unit, the unit instead heads back to it through
                // state 3. The return skips the rest of this tick, including super.tick().
                if (parent != null && parent.state != 5 && parent.typeCode == 24584) {
                    this.setState((byte) 3);
                    return;
                }
            }
        }

        // States 1, 2, 3 and 19 share the move-to-point logic, 6 and 9 share the chase logic, and
        // 16 is manual control. Other states only get the shared checks after the switch.
        switch (state) {
            case 1:
            case 2:
            case 3:
            case 19:
                // Every 480 ticks, a side-1 unit with a live escort is sent to the escort's
                // current position with attack(..., false), which puts it in state 1.
                if (tickCount % 480 == 0 && side == 1 && escort != null && escort.state != 5) {
                    this.attack((int) escort.posX, (int) escort.posY, false);
                }

                if (state == 3) {
                    if (parent != null && parent.state != 5) {
                        if (escortPhase == 0) {
                            // The lead point uses sinTable/negCosTable at parent's facing index,
                            // the same tables that drive this unit's thrust.
                            moveX = (int) (parent.posX + 190.0F * sinTable[(int) parent.facing]);
                            moveY = (int) (parent.posY + 190.0F * negCosTable[(int) parent.facing]);
                        } else {
                            moveX = (int) parent.posX;
                            moveY = (int) parent.posY;
                        }

                        // Distances are measured per axis, so the 64 and 16 thresholds below test
                        // squares, not circles.
                        int distX = Math.abs(moveX - (int) posX);
                        int distY = Math.abs(moveY - (int) posY);
                        // Once within 64 of the lead point on both axes, phase 1 starts and the
                        // unit heads straight at parent in this same tick.
                        if (escortPhase == 0 && distX < 64 && distY < 64) {
                            escortPhase = 1;
                            moveX = (int) parent.posX;
                            moveY = (int) parent.posY;
                        }

                        if (escortPhase == 1) {
                            // Thrust ramps by 0.1 per tick up to 3.0. Starting from 0.5, it hits
                            // the cap after 25 ticks.
                            accel += 0.1F;
                            if (accel > 3.0F) {
                                accel = 3.0F;
                            }

                            if (distX < 16 && distY < 16) {

                                //回收到所属建筑，建筑重新进入冷却。
                                if (parent.typeCode != 8200 && parent.typeCode != 24584) {
                                    // Parents other than 8200 and 24584 are treated as Barracks:
                                    // their rally target is cleared and lifeTimer is restarted
                                    // from productionDelay. The two Spawner types instead take the
                                    // unit back through addUnit().
                                    Barracks barracks = (Barracks) parent;
                                    barracks.rallyTarget = null;
                                    barracks.lifeTimer = barracks.productionDelay;
                                } else {
                                    ((Spawner) parent).addUnit(this);
                                }

                                // After hand-in the unit is flagged retreating and set to state 5.
                                // The break leaves the switch, and the auto-search below skips
                                // state 5.
                                this.retreating = true;
                                this.setState((byte) 5);
                                break;
                            }
                        }

                        // Every 300 ticks, phase 1 drops back to phase 0 and the unit approaches
                        // again through the lead point.
                        if (escortPhase == 1 && tickCount % 300 == 0) {
                            escortPhase = 0;
                        }
                    } else {
                        // With no parent, or a parent in state 5, escorting ends in state 2.
                        this.setState((byte) 2);
                    }
                }

                // State 19, set by attack() with routeOnly true, ends in state 2 once within 64 of
                // moveX/moveY on both axes. Until then, and for states 1, 2 and 3, the steering
                // below runs.
                if (state == 19 && Math.abs(moveX - posX) < 64.0F && Math.abs(moveY - posY) < 64.0F) {
                    this.setState((byte) 2);
                } else {
                    // Every 32 ticks in state 2, a unit outside the map is rerouted 256 units
                    // inside the crossed edge through state 19. The map size is width or height
                    // times 16; for example, width 100 and posX 1700 give clampedX 1344.
                    if (tickCount % 32 == 0 && state == 2) {
                        int clampedX = moveX;
                        int clampedY = moveY;
                        if (posX < 0.0F) {
                            clampedX = 256;
                        }

                        if (posY < 0.0F) {
                            clampedY = 256;
                        }

                        if (posX > GameMap.instance.width << 4) {
                            clampedX = (GameMap.instance.width << 4) - 256;
                        }

                        if (posY > GameMap.instance.height << 4) {
                            clampedY = (GameMap.instance.height << 4) - 256;
                        }

                        if (clampedX != moveX || clampedY != moveY) {
                            this.attack(clampedX, clampedY, true);
                        }
                    }
                    //基础转向
                    float dx = moveX - posX;
                    float dy = moveY - posY;
                    // dy is negated before quantizing, so the direction index is computed with y
                    // pointing up while positions use screen y pointing down.
                    float step = turnStep((int) facing, quantizeDirection16((int) facing, (int) dx, -((int) dy)), turnRate);
                    //逐步转向目标方向
                    if (PathFinder.turnDistance(16, aimAngle, facing) < 3.0F) {
                        aimAngle += step;
                    }
                    // Wraps aimAngle into 0..15.99 so (int) aimAngle stays a valid table index
                    // 0..15. Wrapping snaps to the edge value rather than adding or subtracting
                    // 16.
                    if (aimAngle > 15.99) {
                        aimAngle = 0.0F;
                    }
                    if (aimAngle < 0.0F) {
                        aimAngle = 15.99F;
                    }
                    //一帧内的移动处理。
                    velocityX += accel * sinTable[(int) aimAngle];
                    velocityY += accel * negCosTable[(int) aimAngle];
                    prevAngle = facing;
                    facing = quantizeDirection16((int) facing, (int) velocityX, -((int) velocityY));
                    // 朝向未变时重置命中盒
                    if (facing == prevAngle) {
                        resetHitbox();
                    }
                    // 限制最大速度：超过maxSpeed则衰减
                    moveSpeed = PathFinder.approxDistance((int) velocityX, (int) velocityY);
                    // Above maxSpeed the velocity is scaled by 0.75 once per tick instead of
                    // clamped; for example, speed 10 with cap 8 drops to about 7.5.
                    if (moveSpeed > this.maxSpeed) {
                        velocityX *= 0.75F;
                        velocityY *= 0.75F;
                    }

                    posX += velocityX;
                    posY += velocityY;
                    // Having a target ends plain movement; the next tick runs the chase logic of
                    // state 6.
                    if (linkedActor != null) {
                        this.setState((byte) 6);
                    }
                }
                break;

            case 6:
            case 9:
                //有目标时追击目标并开火。
                if (linkedActor != null && state == 6) {

                    float dx = linkedActor.posX - posX;
                    float dy = linkedActor.posY - posY;
                    // desiredAngle is kept in a variable because the firing checks below compare
                    // it with facing.
                    int desiredAngle = quantizeDirection16((int) facing, (int) dx, -((int) dy));
                    float step = turnStep((int) facing, desiredAngle, turnRate);

                    if (PathFinder.turnDistance(16, aimAngle, facing) < 3.0F) {
                        aimAngle += step;
                    }
                    if (aimAngle > 15.99) {
                        aimAngle = 0.0F;
                    }
                    if (aimAngle < 0.0F) {
                        aimAngle = 15.99F;
                    }
                    //一帧内的移动处理。
                    velocityX += accel * sinTable[(int) aimAngle];
                    velocityY += accel * negCosTable[(int) aimAngle];
                    prevAngle = facing;
                    facing = quantizeDirection16((int) facing, (int) velocityX, -((int) velocityY));

                    if (facing == prevAngle) {
                        resetHitbox();
                    }

                    moveSpeed = PathFinder.approxDistance((int) velocityX, (int) velocityY);
                    // While chasing, the speed cap is 75% of maxSpeed, for example 6 for maxSpeed
                    // 8.
                    if (moveSpeed > this.maxSpeed * 0.75F) {
                        velocityX *= 0.75F;
                        velocityY *= 0.75F;
                    }

                    // Targets whose class is neither 1 nor 5 get the primary weapon. Type-0 units
                    // (low 12 bits) need facing equal to desiredAngle, zero cooldown and range
                    // under 240, then wait 16 ticks. Type-1 units fire every 3 ticks within 60,
                    // with no aim check.
                    if (linkedActor.typeCode >> 12 != 1 && linkedActor.typeCode >> 12 != 5) {
                        if ((typeCode & 0xfff) == 0) {
                            if (desiredAngle == facing && lifeTimer == 0 && spawnLimit < 240) {
                                this.fire(primaryShot, false);
                                lifeTimer = 16;
                            }
                        } else if ((typeCode & 0xfff) == 1 && lifeTimer == 0 && spawnLimit < 60) {
                            this.fire(primaryShot, false);
                            lifeTimer = 3;
                        }
                    } else if (lifeTimer == 0 && spawnLimit < 240 && PathFinder.turnDistance(16, desiredAngle, facing) < PathFinder.random.nextInt(3)) {
                        this.fire(secondaryShot, false);
                        lifeTimer = 20;
                    }
                } else if (spawnLimit > 90 + PathFinder.random.nextInt(90)) {
                    this.setState((byte) 6);
                }

                // Position keeps integrating velocity even when no thrust was added, so in state 9
                // the unit coasts on its last velocity.
                posX += velocityX;
                posY += velocityY;
                // If the unit stays within 64 of the target, state 9 starts on the 32nd
                // consecutive tick, because the post-increment compares the old count with 30.
                // Leaving the 64 range after any close tick also starts state 9.
                if (spawnLimit < 64) {
                    if (idleTicks++ > 30) {
                        idleTicks = 0;
                        this.setState((byte) 9);
                    }
                } else if (idleTicks > 0) {
                    idleTicks = 0;
                    this.setState((byte) 9);
                }
                break;

            case 16:
                //玩家手动操控
                prevAngle = facing;
                // Speed and angle are saved so the velocity is rebuilt below only when one of them
                // changed.
                float prevSpeed = moveSpeed;
                float clampedX = posX;
                float clampedY = posY;
                // Losing selection switches to state 2, but the rest of this tick still runs the
                // manual code.
                if (activeTarget != this) {
                    this.setState((byte) 2);
                }

                // Every 8 ticks, a unit off the map is sent through state 19 to 256 units inside
                // the edge, and the player is told to release the keys.
                if (tickCount % 8 == 0) {
                    if (posX < 0.0F) {
                        clampedX = 256.0F;
                    }

                    if (posY < 0.0F) {
                        clampedY = 256.0F;
                    }

                    if (posX > GameMap.instance.width << 4) {
                        clampedX = (GameMap.instance.width << 4) - 256;
                    }

                    if (posY > GameMap.instance.height << 4) {
                        clampedY = (GameMap.instance.height << 4) - 256;
                    }

                    if (clampedX != posX || clampedY != posY) {
                        this.attack((int) clampedX, (int) clampedY, true);
                        GameScene.instance.showBubble("松开按键，自动返回!");
                        break;
                    }
                }

                if (SaveManager.state != 5) {
                    if ((game.Effects.keys & GameCanvas.UP_PRESSED) != 0) {
                        // UP and DOWN change moveSpeed by 0.2 per tick within minSpeed..maxSpeed;
                        // holding UP from 5.0 reaches 8.0 in 15 ticks.
                        moveSpeed += 0.2F;
                        if (moveSpeed > this.maxSpeed) {
                            moveSpeed = this.maxSpeed;
                        }
                    }

                    if ((game.Effects.keys & GameCanvas.DOWN_PRESSED) != 0) {
                        moveSpeed -= 0.2F;
                        if (moveSpeed < this.minSpeed) {
                            moveSpeed = this.minSpeed;
                        }
                    }

                    if ((game.Effects.keys & GameCanvas.LEFT_PRESSED) != 0) {
                        // LEFT and RIGHT turn by turnRate, which is 0.4 in state 16, each tick;
                        // the wrap below keeps facing in 0..15.99.
                        facing -= turnRate;
                    }

                    if ((game.Effects.keys & GameCanvas.RIGHT_PRESSED) != 0) {
                        facing += turnRate;
                    }

                    if (facing > 15.99) {
                        facing = 0.0F;
                    }

                    if (facing < 0.0F) {
                        facing = 15.99F;
                    }
                    //移动方向跟随朝向。
                    aimAngle = facing;
                    // Type-0 units need a locked target. Against classes other than 1 and 5, the
                    // primary fires aimed when desiredAngle equals facing and with the unaimed
                    // flag otherwise. Against 1 and 5, the secondary needs facing within 4
                    // directions. The 16-tick cooldown is applied even when only the not-aimed
                    // message is shown.
                    if ((game.Effects.keys & GameCanvas.FIRE_PRESSED) != 0 && (typeCode & 0xfff) == 0) {
                        if (linkedActor != null) {
                            float dx = linkedActor.posX - posX;
                            float dy = linkedActor.posY - posY;
                            int desiredAngle = quantizeDirection16((int) facing, (int) dx, -((int) dy));
                            if (lifeTimer == 0) {
                                if (linkedActor.typeCode >> 12 != 1 && linkedActor.typeCode >> 12 != 5) {
                                    if (desiredAngle == (int) facing) {
                                        this.fire(primaryShot, false);
                                    } else {
                                        this.fire(primaryShot, true);
                                    }
                                } else if (PathFinder.turnDistance(16, desiredAngle, facing) <= 4.0F) {
                                    this.fire(secondaryShot, false);
                                } else {
                                    GameScene.instance.showBubble("目标未瞄准！");
                                }

                                lifeTimer = 16;
                            }
                        } else {
                            GameScene.instance.showBubble("目标未锁定！");
                        }
                    }

                    // Type-1 units fire the primary unaimed every 3 ticks, with or without a
                    // target, because fire() returns early only for type 0.
                    if ((game.Effects.keys & GameCanvas.FIRE_PRESSED) != 0 && (typeCode & 0xfff) == 1 && lifeTimer == 0) {
                        this.fire(primaryShot, true);
                        lifeTimer = 3;
                    }
                }

                dirY = (int) facing;
                dirZ = (int) facing;
                // Velocity is rebuilt from moveSpeed and the integer facing when speed changed or
                // prevAngle differs from the truncated new facing. For example, turning from 3.0
                // to 3.4 at the same speed keeps the old velocity.
                if (prevAngle != (int) facing || prevSpeed != moveSpeed) {
                    resetHitbox();
                    velocityX = moveSpeed * sinTable[(int) facing];
                    velocityY = moveSpeed * negCosTable[(int) facing];
                }

                posX += velocityX;
                posY += velocityY;
                break;
        }
        // 自动索敌
        if (state != 19 && state != 3 && state != 5 && typeCode != 4098 && (linkedActor == null || !hasTarget && state != 16 && tickCount % 48 == 0) && this.findTarget() != null && state != 16) {
            this.setState((byte) 6);
        }
        //血量低时在尾部生成特效
        if (health < 35.0F && tickCount % 8 == 0) {
            Effects.spawn((short) -32765, 0.0F, posX - 4.0F * sinTable[(int) facing], posY - 4.0F * negCosTable[(int) facing], null, (byte) 0, false);
        }

        // Runs after all Turret logic; only the early return in the target check skips it.
        super.tick();
    }

    /**
      Turret索敌
    */
    public final Actor findTarget() {
        // The first plane found in range overrides any earlier pick and sets hasTarget. Planes are
        // scanned last, so an air target takes priority over land or ship targets found before it.
        boolean firstPlane = true;
        // Saved so the old target can be put back at the end when no plane was locked.
        Actor previousTarget = this.linkedActor;

        // Groups are scanned in the order lands, ships, planes.
        for (int group = 0; group < 3; group++) {
            Actor[] search;
            switch (group) {
                case 0:
                    search = lands;
                    break;
                case 1:
                    search = ships;
                    break;
                case 2:
                    search = planes;
                    break;
                default:
                    search = planes;
            }

            // Type-1 units and type 20484 skip the plane group entirely.
            if (group != 2 || (typeCode & 0xfff) != 1 && typeCode != 20484) {
                for (int index = 0; index < search.length; index++) {
                    Actor candidate;
                    // A candidate must be non-null and on another side. It must not be in state 17
                    // unless it is a land unit, must not have one of the three excluded typeCodes,
                    // and must not be a hidden type-5 unit.
                    if ((candidate = search[index]) != null && candidate.side != this.side && (group == 0 || candidate.state != 17)
                            && candidate.typeCode != 28674 && candidate.typeCode != 12290 && candidate.typeCode != 8201 && ((candidate.typeCode & 0xfff) != 5 || !candidate.hidden)) {
                        int dist = PathFinder.approxDistance((int) (candidate.posX - this.posX), (int) (candidate.posY - this.posY));
                        if (firstPlane && group == 2 && dist < 640) {
                            this.linkedActor = candidate;
                            this.spawnLimit = dist;
                            firstPlane = false;
                            this.hasTarget = true;
                        }

                        // With no target yet, the first candidate under 640 is taken.
                        if (this.linkedActor == null && dist < 640) {
                            this.linkedActor = candidate;
                            this.spawnLimit = dist;
                        }
                        //已有目标时改选距离更近的单位
                        if (this.linkedActor != null && this.linkedActor != candidate && dist < this.spawnLimit) {
                            // spawnLimit holds the current pick's distance (10000 after a drop),
                            // so a candidate wins only by being nearer.
                            this.linkedActor = candidate;
                            this.spawnLimit = dist;
                            // A nearer pick among planes also uses up firstPlane, so later planes
                            // can replace it only by being nearer still.
                            if (group == 2 && firstPlane) {
                                firstPlane = false;
                            }
                        }
                    }
                }
            }
        }

        // Outside state 16, while hasTarget is false an existing target is put back, so without an
        // air lock the scan only assigns a target when there was none. In state 16 the nearest
        // pick is kept.
        if (this.state != 16 && previousTarget != null) {
            if (!this.hasTarget) {
                this.linkedActor = previousTarget;
            }
        }

        return this.linkedActor;
    }

    /**
      Turret绘制方法
    */
    public final void draw(Graphics graphics) {
        // The Actor sprite is drawn first so the markers overlay it.
        super.draw(graphics);
        int viewWidth = Camera.instance.viewWidth;
        int viewHeight = Camera.instance.viewHeight;
        // Only the selected unit with a target shows the lock marker, at the target's world
        // position minus the camera offset and minus 8 to center the 16-pixel image.
        if (activeTarget == this && linkedActor != null) {
            // The current color is saved and restored around the marker so later drawing is
            // unaffected.
            int color = graphics.getColor();
            graphics.setColor(255, 255, 255);

            int markX = (int) linkedActor.posX - Camera.instance.offsetX - 8;
            int markY = (int) linkedActor.posY - Camera.instance.offsetY - 8;
            //把 16*16 的目标标记限制在画面内。
            if (markX < 0) {
                markX = 0;
            }

            // The 32-pixel bands at the top and bottom of the view stay clear; with viewHeight 320
            // the marker's y is limited to 32..272.
            if (markY < 32) {
                markY = 32;
            }

            if (markX + 16 > viewWidth) {
                markX = viewWidth - 16;
            }

            if (markY + 16 > viewHeight - 32) {
                markY = viewHeight - 32 - 16;
            }

            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawImage(this.cursorImages[1], markX, markY, 20);
            graphics.setColor(color);
        }

        // The selection marker on the unit blinks in state 16, shown 4 ticks out of every 8, and
        // is steady otherwise.
        if (activeTarget == this && (this.state != 16 || this.tickCount % 8 < 4)) {
            graphics.drawImage(this.cursorImages[4], (int) this.posX - Camera.instance.offsetX - 8, (int) this.posY - Camera.instance.offsetY - 8, 20);
        }
    }

    //Turret 更改目标坐标
    public final boolean attack(int x, int y, boolean routeOnly) {
        // Only stores the destination and picks the state; always returns true. Through setState,
        // both states reset accel to 0.5 and turnRate to 0.25, and state 19 also clears
        // linkedActor.
        this.moveX = x;
        this.moveY = y;
        if (routeOnly) {
            // routeOnly=true: 进入状态 19。
            this.setState((byte) 19);
        } else {
            // routeOnly=false: 进入状态 1。
            this.setState((byte) 1);
        }

        return true;
    }

    //Turret 发射武器
    private void fire(short shotType, boolean unaimed) {
        // Type-0 units never fire without a target; other types spawn the shot along facing with a
        // null target.
        if (this.linkedActor == null && (this.typeCode & 0xfff) == 0) {
            return;
        }

        // Position is truncated to int, and the target, side and unaimed flag are passed on to
        // Effects.spawn.
        Effects.spawn(shotType, this.facing, (int) this.posX, (int) this.posY, this.linkedActor, this.side, unaimed);
    }

    //切换状态
    public final boolean setState(byte newState) {
        // Restores maxSpeed from typeCode on every state change, using the same values the
        // constructor sets; types without a case keep their current maxSpeed.
        switch (typeCode) {
            case 4096:
                maxSpeed = 8.0F;
                break;
            case 4097:
                maxSpeed = 6.0F;
                break;
            case 4098:
                maxSpeed = 4.0F;
                break;
            case 20480:
                maxSpeed = 8.0F;
                break;
            case 20481:
                maxSpeed = 6.0F;
                break;
            case 20483:
                maxSpeed = 6.0F;
                break;
            case 20484:
                maxSpeed = 6.0F;
                break;
            case 20485:
                maxSpeed = 8.0F;
                break;
            case 20486:
                maxSpeed = 6.0F;
        }
        // States without a case keep accel and turnRate from before.
        switch (newState) {
            case 1:
                accel = 0.5F;
                turnRate = 0.25F;
                break;
            case 2:
                accel = 0.5F;
                turnRate = 0.25F;
                break;
            case 3:
                // Entering state 3 drops the target and restarts the escort at phase 0; with no
                // parent, the destination becomes the home point. accel is not reset here.
                linkedActor = null;
                escortPhase = 0;
                if (parent == null) {
                    moveX = homeX;
                    moveY = homeY;
                }
                break;
            case 6:
                // Chasing uses more thrust (0.7), and type-0 units turn faster (0.5 versus 0.3).
                accel = 0.7F;
                if ((typeCode & 0xfff) == 0) {
                    turnRate = 0.5F;
                } else {
                    turnRate = 0.3F;
                }
                break;
            case 16:
                turnRate = 0.4F;
                break;
            case 18:
                // State 18 places the unit offsetDist back from moveX/moveY along direction dirX
                // and gives it velocity moveSpeed in that direction. For example, offsetDist 100
                // starts it 100 units short of that point.
                velocityX = moveSpeed * sinTable[dirX];
                velocityY = moveSpeed * negCosTable[dirX];
                posX = moveX - offsetDist * sinTable[dirX];
                posY = moveY - offsetDist * negCosTable[dirX];
                break;
            case 19:
                accel = 0.5F;
                turnRate = 0.25F;
                // Clearing the target lets the route be followed without chasing; the auto-search
                // also skips state 19.
                linkedActor = null;
        }
        // The result comes from Actor.setState.
        return super.setState(newState);
    }

    //Turret 设置朝向
    public final void setAngle(float newAngle) {
        // Sets both body facing and thrust direction so steering is not pulled back toward an old
        // aimAngle, then refreshes the sprite frame.
        this.facing = newAngle;
        this.aimAngle = newAngle;
        this.resetHitbox();
    }

    //Turret 应用伤害
    public final void damage(float damage, short source) {
        // Base damage is applied first so health reflects this hit. A side-1 unit below 35 health,
        // not in state 5 and with a live 24584 parent, then heads back to it through state 3.
        super.damage(damage, source);
        if (parent != null && parent.typeCode == 24584 && parent.state != 5 && state != 5 && side == 1 && health < 35.0F) {
            this.setState((byte) 3);
        }
    }
}
