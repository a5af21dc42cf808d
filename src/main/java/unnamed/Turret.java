package unnamed;

import javax.microedition.lcdui.Graphics;

import game.Camera;
import game.GameMap;
import game.GameScene;
import game.GameState;
import game.Input;
import game.PathFinder;

public class Turret extends Actor {

    //移动目标 X 坐标与 Y 坐标。
    int moveX;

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

    boolean hasTarget;

    //副武器的弹药类型。
    private short secondaryShot;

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

    public Turret(short type, float x, float y, float direction) {
        super(type, x, y, direction);
        this.moveX = (int) x;
        this.moveY = (int) y;
        //0 号阵营的单位分配循环使用的槽位
        if (this.team == 0) {
            this.slot = nextSlot++;
            if (this.slot >= 28) {
                this.slot = 0;
                nextSlot = 0;
            }
        }
        //按单位类型初始化参数。
        switch (type) {
            case 4096:
                this.isGhost = false;
                this.srcX = 0;
                this.srcY = 0;
                this.frameW = this.frameH = 16;
                this.maxSpeed = 8.0F;
                this.minSpeed = 5.0F;
                this.accel = 0.5F;
                this.turnRate = 0.25F;
                this.aimAngle = this.angle;
                this.secondaryShot = 4097;
                this.primaryShot = 4096;
                break;
            case 4097:
                this.isGhost = false;
                this.srcX = 0;
                this.srcY = 16;
                this.frameW = this.frameH = 16;
                this.maxSpeed = 6.0F;
                this.minSpeed = 4.0F;
                this.accel = 0.5F;
                this.turnRate = 0.3F;
                this.aimAngle = this.angle;
                this.primaryShot = 4099;
                break;
            case 4098:
                this.isGhost = false;
                this.srcX = 0;
                this.srcY = 320;
                this.frameW = this.frameH = 32;
                this.maxSpeed = 4.0F;
                this.minSpeed = 2.0F;
                this.accel = 0.5F;
                this.turnRate = 0.3F;
                this.aimAngle = this.angle;
                this.primaryShot = 0;
                break;
            case 20480:
                this.isGhost = false;
                this.srcX = 0;
                this.srcY = 64;
                this.frameW = this.frameH = 16;
                this.maxSpeed = 8.0F;
                this.minSpeed = 5.0F;
                this.accel = 0.5F;
                this.turnRate = 0.25F;
                this.aimAngle = this.angle;
                this.secondaryShot = 4100;
                this.primaryShot = 4096;
                break;
            case 20481:
                this.isGhost = false;
                this.srcX = 0;
                this.srcY = 96;
                this.frameW = this.frameH = 16;
                this.maxSpeed = 6.0F;
                this.minSpeed = 4.0F;
                this.accel = 0.5F;
                this.turnRate = 0.3F;
                this.aimAngle = this.angle;
                this.primaryShot = 4099;
                break;
            case 20483:
                this.isGhost = false;
                this.srcX = 0;
                this.srcY = 80;
                this.frameW = this.frameH = 16;
                this.maxSpeed = 6.0F;
                this.minSpeed = 5.0F;
                this.accel = 0.5F;
                this.turnRate = 0.3F;
                this.aimAngle = this.angle;
                this.secondaryShot = 4101;
                break;
            case 20484:
                this.isGhost = false;
                this.srcX = 0;
                this.srcY = 80;
                this.frameW = this.frameH = 16;
                this.maxSpeed = 6.0F;
                this.minSpeed = 4.0F;
                this.accel = 0.5F;
                this.turnRate = 0.3F;
                this.aimAngle = this.angle;
                this.secondaryShot = this.primaryShot = 3;
                this.hp = 50.0F;
                break;
            case 20485:
                this.isDisguised = true;
                this.unitType = 20480;
                this.isGhost = false;
                this.srcX = 0;
                this.srcY = 32;
                this.frameW = this.frameH = 16;
                this.maxSpeed = 8.0F;
                this.minSpeed = 5.0F;
                this.accel = 0.5F;
                this.turnRate = 0.25F;
                this.aimAngle = this.angle;
                this.secondaryShot = 4100;
                this.primaryShot = 4096;
                break;
            case 20486:
                this.isDisguised = true;
                this.unitType = 20481;
                this.isGhost = false;
                this.srcX = 0;
                this.srcY = 48;
                this.frameW = this.frameH = 16;
                this.maxSpeed = 6.0F;
                this.minSpeed = 4.0F;
                this.accel = 0.5F;
                this.turnRate = 0.3F;
                this.aimAngle = this.angle;
                this.primaryShot = 4099;
        }

        this.resetHitbox();
    }

    //按当前朝向重置绘制区域与命中盒
    private boolean resetHitbox() {
        // 四个命中盒边界置零
        this.boundLeft = 0;
        this.boundTop = 0;
        this.boundRight = 0;
        this.boundBottom = 0;

        // 更新当前朝向索引
        this.frame.x = (int) this.angle;

        // 根据朝向索引选取贴图中对应的帧，x方向切割，y方向不变。
        this.drawX = this.srcX + this.frame.x * this.frameW;
        this.drawY = this.srcY;
        this.drawYOffset = 0;

        // 四个边界各减去半个帧高
        this.boundLeft -= this.frameH >> 1;
        this.boundTop -= this.frameH >> 1;
        this.boundRight -= this.frameH >> 1;
        this.boundBottom -= this.frameH >> 1;

        return true;
    }

    /**
      Turret 每帧更新
    */
    public void update() {
        float prevAngle;
        if (frameCount % 8 == 0 && target != null) {
            targetDist = PathFinder.manhattanDistance((int) (this.posX - target.posX), (int) (this.posY - target.posY));
            if (targetDist > 640 || target.isDisguised && (target.unitType & 0xfff) == 5 || target.state == 5) {
                target = null;
                hasTarget = false;
                targetDist = 10000;
                if (this.state != 16) {
                    this.setState((byte) 2);
                }

                if (parent != null && parent.state != 5 && parent.unitType == 24584) {
                    this.setState((byte) 3);
                    return;
                }
            }
        }

        switch (state) {
            case 1:
            case 2:
            case 3:
            case 19:
                if (frameCount % 480 == 0 && team == 1 && escort != null && escort.state != 5) {
                    this.moveTo((int) escort.posX, (int) escort.posY, false);
                }

                if (state == 3) {
                    if (parent != null && parent.state != 5) {
                        if (escortPhase == 0) {
                            moveX = (int) (parent.posX + 190.0F * cosTable[(int) parent.angle]);
                            moveY = (int) (parent.posY + 190.0F * sinTable[(int) parent.angle]);
                        } else {
                            moveX = (int) parent.posX;
                            moveY = (int) parent.posY;
                        }

                        int distX = Math.abs(moveX - (int) posX);
                        int distY = Math.abs(moveY - (int) posY);
                        if (escortPhase == 0 && distX < 64 && distY < 64) {
                            escortPhase = 1;
                            moveX = (int) parent.posX;
                            moveY = (int) parent.posY;
                        }

                        if (escortPhase == 1) {
                            accel += 0.1F;
                            if (accel > 3.0F) {
                                accel = 3.0F;
                            }

                            if (distX < 16 && distY < 16) {

                                //回收到所属建筑，建筑重新进入冷却。
                                if (parent.unitType != 8200 && parent.unitType != 24584) {
                                    Barracks barracks = (Barracks) parent;
                                    barracks.currentUnit = null;
                                    barracks.cooldown = barracks.productionDelay;
                                } else {
                                    ((Spawner) parent).addUnit(this);
                                }

                                this.isDying = true;
                                this.setState((byte) 5);
                                break;
                            }
                        }

                        if (escortPhase == 1 && frameCount % 300 == 0) {
                            escortPhase = 0;
                        }
                    } else {
                        this.setState((byte) 2);
                    }
                }

                if (state == 19 && Math.abs(moveX - posX) < 64.0F && Math.abs(moveY - posY) < 64.0F) {
                    this.setState((byte) 2);
                } else {
                    if (frameCount % 32 == 0 && state == 2) {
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
                            this.moveTo(clampedX, clampedY, true);
                        }
                    }
                    //基础转向
                    float dx = moveX - posX;
                    float dy = moveY - posY;
                    float step = turnStep((int) angle, turnToward((int) angle, (int) dx, -((int) dy)), turnRate);
                    //逐步转向目标方向
                    if (PathFinder.clampedDistance(16, aimAngle, angle) < 3.0F) {
                        aimAngle += step;
                    }
                    if (aimAngle > 15.99) {
                        aimAngle = 0.0F;
                    }
                    if (aimAngle < 0.0F) {
                        aimAngle = 15.99F;
                    }
                    //一帧内的移动处理。
                    velX += accel * cosTable[(int) aimAngle];
                    velY += accel * sinTable[(int) aimAngle];
                    prevAngle = angle;
                    angle = turnToward((int) angle, (int) velX, -((int) velY));
                    // 朝向未变时重置命中盒
                    if (angle == prevAngle) {
                        resetHitbox();
                    }
                    // 限制最大速度：超过maxSpeed则衰减
                    speed = PathFinder.manhattanDistance((int) velX, (int) velY);
                    if (speed > this.maxSpeed) {
                        velX *= 0.75F;
                        velY *= 0.75F;
                    }

                    posX += velX;
                    posY += velY;
                    if (target != null) {
                        this.setState((byte) 6);
                    }
                }
                break;

            case 6:
            case 9:
                //有目标时追击目标并开火。
                if (target != null && state == 6) {

                    float dx = target.posX - posX;
                    float dy = target.posY - posY;
                    int desiredAngle = turnToward((int) angle, (int) dx, -((int) dy));
                    float step = turnStep((int) angle, desiredAngle, turnRate);

                    if (PathFinder.clampedDistance(16, aimAngle, angle) < 3.0F) {
                        aimAngle += step;
                    }
                    if (aimAngle > 15.99) {
                        aimAngle = 0.0F;
                    }
                    if (aimAngle < 0.0F) {
                        aimAngle = 15.99F;
                    }
                    //一帧内的移动处理。
                    velX += accel * cosTable[(int) aimAngle];
                    velY += accel * sinTable[(int) aimAngle];
                    prevAngle = angle;
                    angle = turnToward((int) angle, (int) velX, -((int) velY));

                    if (angle == prevAngle) {
                        resetHitbox();
                    }

                    speed = PathFinder.manhattanDistance((int) velX, (int) velY);
                    if (speed > this.maxSpeed * 0.75F) {
                        velX *= 0.75F;
                        velY *= 0.75F;
                    }

                    if (target.unitType >> 12 != 1 && target.unitType >> 12 != 5) {
                        if ((unitType & 0xfff) == 0) {
                            if (desiredAngle == angle && cooldown == 0 && targetDist < 240) {
                                this.fire(primaryShot, false);
                                cooldown = 16;
                            }
                        } else if ((unitType & 0xfff) == 1 && cooldown == 0 && targetDist < 60) {
                            this.fire(primaryShot, false);
                            cooldown = 3;
                        }
                    } else if (cooldown == 0 && targetDist < 240 && PathFinder.clampedDistance(16, desiredAngle, angle) < PathFinder.random.nextInt(3)) {
                        this.fire(secondaryShot, false);
                        cooldown = 20;
                    }
                } else if (targetDist > 90 + PathFinder.random.nextInt(90)) {
                    this.setState((byte) 6);
                }

                posX += velX;
                posY += velY;
                if (targetDist < 64) {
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
                prevAngle = angle;
                float prevSpeed = speed;
                float clampedX = posX;
                float clampedY = posY;
                if (selectedUnit != this) {
                    this.setState((byte) 2);
                }

                if (frameCount % 8 == 0) {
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
                        this.moveTo((int) clampedX, (int) clampedY, true);
                        GameScene.instance.showBubble("松开按键，自动返回!");
                        break;
                    }
                }

                if (GameState.mode != 5) {
                    if ((Input.keys & 2) != 0) {
                        speed += 0.2F;
                        if (speed > this.maxSpeed) {
                            speed = this.maxSpeed;
                        }
                    }

                    if ((Input.keys & 64) != 0) {
                        speed -= 0.2F;
                        if (speed < this.minSpeed) {
                            speed = this.minSpeed;
                        }
                    }

                    if ((Input.keys & 4) != 0) {
                        angle -= turnRate;
                    }

                    if ((Input.keys & 32) != 0) {
                        angle += turnRate;
                    }

                    if (angle > 15.99) {
                        angle = 0.0F;
                    }

                    if (angle < 0.0F) {
                        angle = 15.99F;
                    }
                    //移动方向跟随朝向。
                    aimAngle = angle;
                    if ((Input.keys & 256) != 0 && (unitType & 0xfff) == 0) {
                        if (target != null) {
                            float dx = target.posX - posX;
                            float dy = target.posY - posY;
                            int desiredAngle = turnToward((int) angle, (int) dx, -((int) dy));
                            if (cooldown == 0) {
                                if (target.unitType >> 12 != 1 && target.unitType >> 12 != 5) {
                                    if (desiredAngle == (int) angle) {
                                        this.fire(primaryShot, false);
                                    } else {
                                        this.fire(primaryShot, true);
                                    }
                                } else if (PathFinder.clampedDistance(16, desiredAngle, angle) <= 4.0F) {
                                    this.fire(secondaryShot, false);
                                } else {
                                    GameScene.instance.showBubble("目标未瞄准！");
                                }

                                cooldown = 16;
                            }
                        } else {
                            GameScene.instance.showBubble("目标未锁定！");
                        }
                    }

                    if ((Input.keys & 256) != 0 && (unitType & 0xfff) == 1 && cooldown == 0) {
                        this.fire(primaryShot, true);
                        cooldown = 3;
                    }
                }

                frameIndex = (int) angle;
                drawFrame = (int) angle;
                if (prevAngle != (int) angle || prevSpeed != speed) {
                    resetHitbox();
                    velX = speed * cosTable[(int) angle];
                    velY = speed * sinTable[(int) angle];
                }

                posX += velX;
                posY += velY;
                break;
        }
        // 自动索敌
        if (state != 19 && state != 3 && state != 5 && unitType != 4098 && (target == null || !hasTarget && state != 16 && frameCount % 48 == 0) && this.findTarget() != null && state != 16) {
            this.setState((byte) 6);
        }
        //血量低时在尾部生成特效
        if (hp < 35.0F && frameCount % 8 == 0) {
            Effects.spawn((short) -32765, 0.0F, posX - 4.0F * cosTable[(int) angle], posY - 4.0F * sinTable[(int) angle], null, (byte) 0, false);
        }

        super.update();
    }

    /**
      Turret索敌
    */
    public final Actor findTarget() {
        boolean firstNeutral = true;
        Actor previousTarget = this.target;

        for (int group = 0; group < 3; group++) {
            Actor[] search;
            switch (group) {
                case 0:
                    search = friendlies;
                    break;
                case 1:
                    search = hostiles;
                    break;
                case 2:
                    search = neutrals;
                    break;
                default:
                    search = neutrals;
            }

            if (group != 2 || (unitType & 0xfff) != 1 && unitType != 20484) {
                for (int index = 0; index < search.length; index++) {
                    Actor candidate;
                    if ((candidate = search[index]) != null && candidate.team != this.team && (group == 0 || candidate.state != 17)
                            && candidate.unitType != 28674 && candidate.unitType != 12290 && candidate.unitType != 8201 && ((candidate.unitType & 0xfff) != 5 || !candidate.isDisguised)) {
                        int dist = PathFinder.manhattanDistance((int) (candidate.posX - this.posX), (int) (candidate.posY - this.posY));
                        if (firstNeutral && group == 2 && dist < 640) {
                            this.target = candidate;
                            this.targetDist = dist;
                            firstNeutral = false;
                            this.hasTarget = true;
                        }

                        if (this.target == null && dist < 640) {
                            this.target = candidate;
                            this.targetDist = dist;
                        }
                        //已有目标时改选距离更近的单位
                        if (this.target != null && this.target != candidate && dist < this.targetDist) {
                            this.target = candidate;
                            this.targetDist = dist;
                            if (group == 2 && firstNeutral) {
                                firstNeutral = false;
                            }
                        }
                    }
                }
            }
        }

        if (this.state != 16 && previousTarget != null) {
            if (!this.hasTarget) {
                this.target = previousTarget;
            }
        }

        return this.target;
    }

    /**
      Turret绘制方法
    */
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        int viewWidth = Camera.instance.viewWidth;
        int viewHeight = Camera.instance.viewHeight;
        if (selectedUnit == this && target != null) {
            int color = graphics.getColor();
            graphics.setColor(255, 255, 255);

            int markX = (int) target.posX - Camera.instance.offsetX - 8;
            int markY = (int) target.posY - Camera.instance.offsetY - 8;
            //把 16*16 的目标标记限制在画面内。
            if (markX < 0) {
                markX = 0;
            }

            if (markY < 32) {
                markY = 32;
            }

            if (markX + 16 > viewWidth) {
                markX = viewWidth - 16;
            }

            if (markY + 16 > viewHeight - 32) {
                markY = viewHeight - 32 - 16;
            }

            graphics.drawImage(this.frames[1], markX, markY, 20);
            graphics.setColor(color);
        }

        if (selectedUnit == this && (this.state != 16 || this.frameCount % 8 < 4)) {
            graphics.drawImage(this.frames[4], (int) this.posX - Camera.instance.offsetX - 8, (int) this.posY - Camera.instance.offsetY - 8, 20);
        }
    }

    //Turret 更改目标坐标
    public final boolean moveTo(int x, int y, boolean setModeFlag) {
        this.moveX = x;
        this.moveY = y;
        if (setModeFlag) {
            // setModeFlag=true: 进入状态 19。
            this.setState((byte) 19);
        } else {
            // setModeFlag=false: 进入状态 1。
            this.setState((byte) 1);
        }

        return true;
    }

    //Turret 发射武器
    private void fire(short shotType, boolean autoAim) {
        if (this.target == null && (this.unitType & 0xfff) == 0) {
            return;
        }

        int startX = (int) this.posX;
        int startY = (int) this.posY;
        Effects.spawn(shotType, this.angle, startX, startY, this.target, this.team, autoAim);
    }

    //切换状态
    public final boolean setState(byte newState) {
        switch (unitType) {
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
                target = null;
                escortPhase = 0;
                if (parent == null) {
                    moveX = homeX;
                    moveY = homeY;
                }
                break;
            case 6:
                accel = 0.7F;
                if ((unitType & 0xfff) == 0) {
                    turnRate = 0.5F;
                } else {
                    turnRate = 0.3F;
                }
                break;
            case 16:
                turnRate = 0.4F;
                break;
            case 18:
                velX = speed * cosTable[angleIndex];
                velY = speed * sinTable[angleIndex];
                posX = moveX - offsetDist * cosTable[angleIndex];
                posY = moveY - offsetDist * sinTable[angleIndex];
                break;
            case 19:
                accel = 0.5F;
                turnRate = 0.25F;
                target = null;
        }
        return super.setState(newState);
    }

    //Turret 设置朝向
    public final void setAngle(float newAngle) {
        this.angle = newAngle;
        this.aimAngle = newAngle;
        this.resetHitbox();
    }

    //Turret 应用伤害
    public final void applyDamage(float damage, short source) {
        super.applyDamage(damage, source);
        if (parent != null && parent.unitType == 24584 && parent.state != 5 && state != 5 && team == 1 && hp < 35.0F) {
            this.setState((byte) 3);
        }
    }
}
