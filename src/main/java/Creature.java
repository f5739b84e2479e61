import javax.microedition.lcdui.Graphics;

public class Creature extends Sprite {
    public int targetX2;
    public int targetY2;
    public int state;
    public int stateTimer;
    public int stepsTaken;
    private boolean blocked;
    private boolean chasing = false;
    private boolean reversed = false;
    private int targetDir;

    public Creature(Level level, int id) {
        super(level, id);
        movable = 1;
        active = false;
        firing = false;
    }

    public void update() {
        switch (super.phase) {
            case 0:
                updateBehaviour();
                break;
            case 1:
                phaseTicks++;
                // Phase 1 lasts 6 ticks; paintSprite uses phaseTicks as the sprite-sheet column.
                if (phaseTicks >= 6) {
                    setPhase(-1);
                }
                break;
            case 2:
                {
                    phaseTicks++;
                    byte i = Sprite.priceTable[type];
                    byte j = Sprite.buildTicksTable[type];
                    // Charges this tick's share of the build cost. The truncated shares add up to
                    // exactly i*10 over j ticks: with i=3 and j=4 the ticks cost 7, 8, 7, 8,
                    // totalling 30.
                    int k = i * 10 * phaseTicks / j - i * 10 * (phaseTicks - 1) / j;
                    if (k <= side.resources) {
                        side.resources -= k;
                        health = Sprite.healthTable[type] * 10 * phaseTicks / Sprite.buildTicksTable[type];
                        if (phaseTicks >= j) {
                            health = Sprite.healthTable[type] * 10;
                            setPhase(0);
                        }
                        break;
                    }
                    // Resources must cover the share. Otherwise the tick is undone, and building
                    // stays at the same progress until resources arrive.
                    phaseTicks--;
                    break;
                }
            default:
                break;
        }
        updateShot();
    }

    public int getHeight() {
        int i = 0;
        int j = getFrameIndex();
        int k;
        // Width and height swap only for odd frame indexes when bit 4 of facing is set; getWidth
        // mirrors this.
        if ((j & 1) == 0) {
            k = side.game.spriteArchive.getFrameHeight(j);
        } else if ((facing & 4) == 0) {
            k = side.game.spriteArchive.getFrameHeight(j);
        } else {
            k = side.game.spriteArchive.getFrameWidth(j);
        }
        return k;
    }

    public int getWidth() {
        int i = 0;
        int j = getFrameIndex();
        int k;
        if ((j & 1) == 0) {
            k = side.game.spriteArchive.getFrameWidth(j);
        } else if ((facing & 4) == 0) {
            k = side.game.spriteArchive.getFrameWidth(j);
        } else {
            k = side.game.spriteArchive.getFrameHeight(j);
        }
        return k;
    }

    public int getCenterX() {
        return posX;
    }

    public int getCenterY() {
        return posY;
    }

    public boolean containsPoint(int i, int j, boolean flag) {
        int k = getWidth();
        int l = getHeight();
        return MapScreen.rectOverlaps(i, j, posX - (k >> 1), posY - (l >> 1), k, l);
    }

    public void paintSprite(Graphics g) {
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        drawShot(g);
        int i = side.game.tileMap.toScreenX(posX);
        int j = side.game.tileMap.toScreenY(posY);
        switch (super.phase) {
            case 0:
                // Drawn only while the cell is in view and its fog bit is clear.
                if (side.game.tileMap.isInView(posX >> 4, posY >> 4) && TileMap.isBitClear(side.game.tileMap.revealed, posX >> 4, posY >> 4)) {
                    if (state != 8) {
                        if (!blocked) {
                            side.game.spriteArchive.showFrameWithPalette(getFrameIndex(), side.game.unitPalettes, side.sideId);
                            g.drawImage(side.game.spriteArchive.currentImage, i + 1, j + 1, 3);
                        }
                        break;
                    }
                    // State 8 shows the direction-4 frame at the target point, not at the
                    // creature.
                    side.game.spriteArchive.showFrameWithPalette(1 + Sprite.frameTable[type] * 9 + 4 - 1, side.game.unitPalettes, side.sideId);
                    g.drawImage(side.game.spriteArchive.currentImage, side.game.tileMap.toScreenX(targetX2 + 1), side.game.tileMap.toScreenY(targetY2 + 1), 3);
                }
                break;
            case 1:
                GameView.drawClippedImage(g, side.game.explosionImage, i - 11, j - 11, phaseTicks * 22, 0, 22, 23);
                break;
            default:
                break;
        }
        // The health bar shows while selected or while hurtTimer, which counts down once per
        // paint, is positive.
        if (selected) {
            int k = getSpriteSize();
            drawHealthBar(g, i + 1 - (k >> 1), j - (k >> 1), k);
        } else if (hurtTimer > 0) {
            int l = getSpriteSize();
            drawHealthBar(g, i + 1 - (l >> 1), j - (l >> 1), l);
        }
    }

    public void revealArea(byte abyte0[]) {
        int i = posX >> 4;
        int j = posY >> 4;
        TileMap.setBit(abyte0, i, j);
        if (side.sideId != 0) {
            if (TileMap.isBitClear(side.game.tileMap.revealed, i, j)) {
                // sideId shifts the colour by a byte: 0 gives 0xff0000, 1 gives 0x00ff00, 2 gives
                // 0x0000ff. For sideId other than 0, a fogged cell gets 0 instead.
                side.game.setCell(0xff0000 >> (side.sideId << 3), (byte)(side.sideId + 1), i, j);
            } else {
                side.game.setCell(0, (byte)(side.sideId + 1), i, j);
            }
        } else {
            side.game.setCell(0xff0000 >> (side.sideId << 3), (byte)(side.sideId + 1), i, j);
        }
    }

    public void vacate(byte abyte0[]) {
        TileMap.clearBit(abyte0, posX >> 4, posY >> 4);
        if (!blocked) {
            side.game.paintCell(posX >> 4, posY >> 4, true);
        }
    }

    public void markSurroundings() {
        // Only sideId 0 lifts fog; the centre cell is revealed here but not repainted.
        if (side.sideId != 0) {
            return;
        }
        int i = posX >> 4;
        int j = posY >> 4;
        for (int k = -1; k <= 1; k++) {
            for (int l = -1; l <= 1; l++) {
                side.game.tileMap.revealTile(i + k, j + l);
                if (k != 0 || l != 0) {
                    side.game.paintCell(i + k, j + l, false);
                }
            }
        }
    }

    public void setState(int i) {
        state = i;
        stateTimer = 0;
    }

    private void updateBehaviour() {
        stateTimer++;
        switch (state) {
            case 0:
                if (type == 8) {
                    int j = side.game.tileMap.findNearestTarget(posX >> 4, posY >> 4);
                    // Tile positions come packed as (y << 8) + x. x fits the low byte because map
                    // width is read as an unsigned byte.
                    setTargetTile(j & 0xff, j >> 8);
                    setState(5);
                } else {
                    // Range is in tiles; << 4 turns it into pixels, and the search radius is
                    // passed squared.
                    int k = Sprite.rangeTable[type] << 4;
                    setTarget(side.enemy.findNearest(getCenterX(), getCenterY(), k * k));
                }
                break;
            case 1:
                followTarget();
                break;
            case 2:
                followTarget();
                // range*range << 8 equals (range*16)^2, the squared range in pixels.
                if ((posX - targetX2) * (posX - targetX2) + (posY - targetY2) * (posY - targetY2) < Sprite.rangeTable[type] * Sprite.rangeTable[type] << 8) {
                    onBlocked();
                }
                break;
            case 5:
                followTarget();
                break;
            case 6:
                // Waits 10 ticks per stop; after the tenth stop the creature heads for the core.
                if (stateTimer >= 10) {
                    stepsTaken++;
                    if (stepsTaken < 10) {
                        setState(0);
                    } else {
                        int i = side.findCorePosition();
                        setTargetTile(i & 0xff, i >> 8);
                        setState(7);
                    }
                }
                break;
            case 7:
                followTarget();
                // The arrival box is 64x64 and reaches from 48 pixels above to 16 below the target
                // point.
                if (MapScreen.rectOverlaps(posX, posY, targetX2 - 32, targetY2 - 48, 64, 64)) {
                    setState(8);
                }
                break;
            case 8:
                // Pays stepsTaken*100 spread over 40 ticks. The differences of the truncated
                // quotients add up to the exact total, so stepsTaken 10 yields 1000, 25 per tick.
                side.resources += stepsTaken * 100 * stateTimer / 40 - stepsTaken * 100 * (stateTimer - 1) / 40;
                if (stateTimer >= 40) {
                    stepsTaken = 0;
                    setState(0);
                }
                break;
            default:
                break;
        }
    }

    public void onBlocked() {
        switch (state) {
            case 1:
                setState(0);
                break;
            case 2:
                setState(9);
                firing = true;
                break;
            case 5:
                setState(6);
                break;
            default:
                break;
        }
    }

    public void followTarget() {
        if (chasing) {
            if (hasNextDirection()) {
                // Edge-following ends once the creature faces the heading that was stopped when it
                // began.
                if (targetDir == facing) {
                    chasing = false;
                }
            } else {
                chooseDirection();
            }
        } else {
            moveToward(targetX2, targetY2);
        }
    }

    public void setTargetPixel(int i, int j) {
        setState(1);
        targetX2 = i;
        targetY2 = j;
        chasing = false;
    }

    public void setTargetTile(int i, int j) {
        setState(1);
        // Converts to the tile centre in pixels: tile 3 becomes 56.
        targetX2 = (i << 4) + 8;
        targetY2 = (j << 4) + 8;
        chasing = false;
    }

    private boolean tryMove(int i, int j, int k) {
        // Clears the old tile's bit first. revealArea sets it again for the tile the creature ends
        // up on, so only the current tile stays marked.
        vacate(side.unitBits);
        int l = side.tileKind(posX + i >> 4, posY + j >> 4);
        blocked = false;
        switch (l) {
            case 0:
            case 2:
                break;
            case 1:
                // Kind 1 lets the move through but sets blocked, which hides the creature in
                // paintSprite and skips its cell repaint in vacate.
                blocked = true;
                break;
            // Any other kind stops the move. The first such hit starts edge-following, with
            // targetDir recording the heading that was stopped.
            default:
                revealArea(side.unitBits);
                if (!chasing) {
                    // chasing is set before chooseDirection, whose tryMove calls can land here
                    // again. Because chasing is already true, those calls return without recursing
                    // further.
                    chasing = true;
                    reversed = true;
                    targetDir = k;
                    facing = k;
                    chooseDirection();
                }
                return false;
        }
        posX += i;
        posY += j;
        facing = k;
        revealArea(side.unitBits);
        markSurroundings();
        return true;
    }

    private void chooseDirection() {
        // each 4-bit group holds the next direction to try after the one at that position
        long l = reversed ? 581050655525L : 453175091525L;
        // Follows the successor chain from the current direction. It stops at the first direction
        // that moves or when the chain returns to the current one, so a boxed-in creature stays
        // put.
        for (int i = (int)((l >> (facing << 2)) & 15L); i != facing && !tryDirection(i); i = (int)((l >> (i << 2)) & 15L)) {
            ;
        }
    }

    private boolean hasNextDirection() {
        long l = reversed ? 453175091525L : 581050655525L;
        return tryDirection((int)((l >> (facing << 2)) & 15L));
    }

    private boolean tryDirection(int i) {
        int j = Sprite.stepTable[type];
        int k = 0;
        int l = 0;
        // diagonal steps are scaled by about 1/sqrt(2)
        if ((i & 1) == 1) {
            j = (j * 181) >> 8;
        }
        return tryMove(j * ((599185 >> (i << 1) & 3) - 1), j * ((693505 >> (i << 1) & 3) - 1), i);
    }

    private void moveToward(int i, int j) {
        int k = i - posX;
        int l = j - posY;
        byte byte0 = Sprite.stepTable[type];
        int i1 = 0;
        int j1 = 0;
        int k1 = 5;
        // Within one step the creature snaps onto the target, and onBlocked treats this as
        // arrival.
        if (k * k + l * l <= byte0 * byte0) {
            posX = i;
            posY = j;
            onBlocked();
            return;
        }
        int l1;
        // Direction codes form a 3x3 grid from 1 to 9 around 5: 2 and 8 move along y, 4 and 6
        // along x, and odd codes are diagonal. A diagonal is picked when |dx| and |dy| differ by
        // less than one step. A step of 8 gives 5 per axis (8*181>>8).
        if (Math.abs(Math.abs(k) - Math.abs(l)) < byte0) {
            int i2 = (byte0 * 181) >> 8;
            if (k > 0) {
                i1 = i2;
                l1 = 3;
            } else {
                i1 = -i2;
                l1 = 1;
            }
            if (l > 0) {
                j1 = i2;
                l1 += 6;
            } else {
                j1 = -i2;
            }
        } else if (Math.abs(k) > Math.abs(l)) {
            if (k > 0) {
                i1 = byte0;
                l1 = 6;
            } else {
                i1 = -byte0;
                l1 = 4;
            }
        } else if (l > 0) {
            j1 = byte0;
            l1 = 8;
        } else {
            j1 = -byte0;
            l1 = 2;
        }
        tryMove(i1, j1, l1);
    }

    private int getFrameIndex() {
        // Priority 0 is turned into 1 and stored, so the index stays within this type's 9-frame
        // block. frameTable 2 with facing 6 gives frame 24.
        if (facing == 0) {
            facing = 1;
        }
        return 1 + Sprite.frameTable[type] * 9 + facing - 1;
    }

    private void updateShot() {
        // Sets up a straight shot toward target once; targetDistanceSquared holds the squared
        // distance. State 2 is entered through setTarget, which assigns target first.
        if (firing && !active) {
            originX = posX;
            originY = posY;
            shotX = posX;
            shotY = posY;
            destX = target.getCenterX();
            destY = target.getCenterY();
            targetDistanceSquared = (destX - posX) * (destX - posX) + (destY - posY) * (destY - posY);
            facing = AngleTable.angleToDirection(AngleTable.angleOf(destX - posX, destY - posY));
            active = true;
            shotTimer = 0;
        } else if (advanceShot(Sprite.shotSpeedTable[type])) {
            setState(0);
        }
    }

    public void setTarget(Sprite sprite) {
        // A null result leaves state and target unchanged, so an idle creature searches again next
        // tick.
        if (sprite == null) {
            return;
        } else {
            target = sprite;
            // setTargetPixel leaves state 1, which is then replaced by 2.
            setTargetPixel(target.getCenterX(), target.getCenterY());
            firing = false;
            setState(2);
            return;
        }
    }

    private int getSpriteSize() {
        // The largest side of the two frames, used as the health-bar width.
        int i = 1 + Sprite.frameTable[type] * 9;
        int j = side.game.spriteArchive.getFrameWidth(i);
        int k = side.game.spriteArchive.getFrameWidth(i + 1);
        int l = side.game.spriteArchive.getFrameHeight(i);
        int i1 = side.game.spriteArchive.getFrameHeight(i + 1);
        return Math.max(Math.max(j, k), Math.max(l, i1));
    }
}
