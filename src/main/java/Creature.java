/*
 * Runs one unit of a side: update dispatches on phase (0 runs the behaviour states, 1 counts down
 * a 6-tick explosion, 2 pays build cost per tick) and then always advances the shot. In phase 0
 * the states chain: state 0 picks a goal via setTargetTile or setTarget, states 1, 2, 5 and 7 walk
 * with followTarget, and onArrived or a distance check moves on to the next state. Every step goes
 * through tryMove, which keeps the unit's bit in side.unitBits on its current tile and lifts fog
 * nearby. When a move is blocked, chooseDirection and hasNextDirection walk around the obstacle
 * until the original heading is free again.
 */
import javax.microedition.lcdui.Graphics;

public class Creature extends Sprite {
    /**
     * Pixel point being walked to. setTargetTile puts it at a tile centre, and in state 8
     * paintSprite draws the unloading frame here instead of at posX, posY.
     */
    public int goalX;
    public int goalY;
    /**
     * Read by updateBehaviour and onArrived; change it through setState so that stateTimer
     * restarts.
     */
    public int state;
    /**
     * Ticks spent in the current state. updateBehaviour raises it before acting, so the first tick
     * after setState sees 1.
     */
    public int stateTimer;
    /**
     * Loads gathered in state 6; state 8 pays them into side.resources and clears them.
     */
    public int loads;
    /**
     * Set by tryMove when the new tile is of kind 1; hides the sprite and stops vacate from
     * repainting the cell.
     */
    private boolean insideBuilding;
    /**
     * True while walking around an obstacle with the successor words instead of heading straight
     * at the goal.
     */
    private boolean followingEdge = false;
    /**
     * Chooses which successor word chooseDirection and hasNextDirection use; the two methods use
     * the words in opposite roles.
     */
    private boolean reversed = false;
    /**
     * Heading of the move that was blocked. followTarget ends edge following once a probed step
     * succeeds with facing back on this heading.
     */
    private int targetDir;

    public Creature(Level side, int type) {
        super(side, type);
        movable = 1;
        active = false;
        firing = false;
    }

    /**
     * Phase 1 ends by calling setPhase(-1) on its sixth tick. Phase 2 raises phaseTicks only when
     * the tick's share is paid.
     */
    public void update() {
        switch (super.phase) {
            case 0:
                updateBehaviour();
                break;
            case 1:
                phaseTicks++;
                if (phaseTicks >= 6) {
                    setPhase(-1);
                }
                break;
            case 2:
                {
                    phaseTicks++;
                    byte price = Sprite.priceTable[type];
                    byte ticks = Sprite.buildTicksTable[type];
                    // Charges this tick's share of the build cost. The truncated shares add up to
                    // exactly price*10 over the ticks: with price=3 and ticks=4 the ticks cost 7,
                    // 8, 7, 8, totalling 30.
                    int share = price * 10 * phaseTicks / ticks - price * 10 * (phaseTicks - 1) / ticks;
                    if (share <= side.resources) {
                        side.resources -= share;
                        // Health grows in proportion to progress: healthTable 5 with 4 ticks gives
                        // 12, 25, 37 and then exactly 50 from the line below, which removes the
                        // truncation.
                        health = Sprite.healthTable[type] * 10 * phaseTicks / Sprite.buildTicksTable[type];
                        if (phaseTicks >= ticks) {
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
        int frame = getFrameIndex();
        int height;
        // Width and height swap only for odd frame indexes when bit 4 of facing is set; getWidth
        // mirrors this.
        if ((frame & 1) == 0) {
            height = side.game.spriteArchive.getFrameHeight(frame);
        } else if ((facing & 4) == 0) {
            height = side.game.spriteArchive.getFrameHeight(frame);
        } else {
            height = side.game.spriteArchive.getFrameWidth(frame);
        }
        return height;
    }

    public int getWidth() {
        int frame = getFrameIndex();
        int width;
        if ((frame & 1) == 0) {
            width = side.game.spriteArchive.getFrameWidth(frame);
        } else if ((facing & 4) == 0) {
            width = side.game.spriteArchive.getFrameWidth(frame);
        } else {
            width = side.game.spriteArchive.getFrameHeight(frame);
        }
        return width;
    }

    public int getCenterX() {
        return posX;
    }

    public int getCenterY() {
        return posY;
    }

    /**
     * Hands MapScreen.rectOverlaps the current frame's box centred on posX, posY; the halves round
     * down, so a width of 9 starts 4 pixels left.
     */
    public boolean containsPoint(int x, int y, boolean useHitBox) {
        int width = getWidth();
        int height = getHeight();
        return MapScreen.rectOverlaps(x, y, posX - (width >> 1), posY - (height >> 1), width, height);
    }

    /**
     * hurtTimer counts down once per paint, so an unselected creature shows its health bar only
     * for that many frames after being hurt.
     */
    public void paintSprite(Graphics g) {
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        drawShot(g);
        int screenX = side.game.tileMap.toScreenX(posX);
        int screenY = side.game.tileMap.toScreenY(posY);
        switch (super.phase) {
            case 0:
                // Phase 0 draws only when the tile is inside the view and its fog bit is clear.
                if (side.game.tileMap.isInView(posX >> 4, posY >> 4) && TileMap.isBitClear(side.game.tileMap.fogBits, posX >> 4, posY >> 4)) {
                    if (state != 8) {
                        if (!insideBuilding) {
                            side.game.spriteArchive.showFrameWithPalette(getFrameIndex(), side.game.unitPalettes, side.sideId);
                            g.drawImage(side.game.spriteArchive.currentImage, screenX + 1, screenY + 1, 3);
                        }
                        break;
                    }
                    // The unloading pose is this type's fixed frame with facing 4, whatever the
                    // current facing is.
                    side.game.spriteArchive.showFrameWithPalette(1 + Sprite.frameTable[type] * 9 + 4 - 1, side.game.unitPalettes, side.sideId);
                    g.drawImage(side.game.spriteArchive.currentImage, side.game.tileMap.toScreenX(goalX + 1), side.game.tileMap.toScreenY(goalY + 1), 3);
                }
                break;
            case 1:
                // The explosion strip is read at x phaseTicks*22, so tick 3 shows the 22 by 23
                // cell at x 66.
                GameView.drawClippedImage(g, side.game.explosionImage, screenX - 11, screenY - 11, phaseTicks * 22, 0, 22, 23);
                break;
            default:
                break;
        }
        if (selected) {
            int size = getSpriteSize();
            // The bar sits at the top-left of a square of getSpriteSize centred on the creature.
            drawHealthBar(g, screenX + 1 - (size >> 1), screenY - (size >> 1), size);
        } else if (hurtTimer > 0) {
            int size = getSpriteSize();
            drawHealthBar(g, screenX + 1 - (size >> 1), screenY - (size >> 1), size);
        }
    }

    /**
     * Marks the tile under posX, posY in bits and passes setCell a colour picked by sideId and the
     * value sideId+1.
     */
    public void occupy(byte bits[]) {
        int tileX = posX >> 4;
        int tileY = posY >> 4;
        TileMap.setBit(bits, tileX, tileY);
        if (side.sideId != 0) {
            if (TileMap.isBitClear(side.game.tileMap.fogBits, tileX, tileY)) {
                // sideId shifts the colour by a byte: 0 gives 0xff0000, 1 gives 0x00ff00, 2 gives
                // 0x0000ff. For sideId other than 0, a fogged cell gets 0 instead.
                side.game.setCell(0xff0000 >> (side.sideId << 3), (byte)(side.sideId + 1), tileX, tileY);
            } else {
                side.game.setCell(0, (byte)(side.sideId + 1), tileX, tileY);
            }
        } else {
            side.game.setCell(0xff0000 >> (side.sideId << 3), (byte)(side.sideId + 1), tileX, tileY);
        }
    }

    /**
     * Clears the bit for the current tile. It must run before posX, posY change, or the wrong tile
     * would be cleared.
     */
    public void vacate(byte bits[]) {
        TileMap.clearBit(bits, posX >> 4, posY >> 4);
        if (!insideBuilding) {
            side.game.paintCell(posX >> 4, posY >> 4, true);
        }
    }

    public void markSurroundings() {
        // Only sideId 0 lifts fog; the centre cell is revealed here but not repainted.
        if (side.sideId != 0) {
            return;
        }
        int tileX = posX >> 4;
        int tileY = posY >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                side.game.tileMap.revealTile(tileX + dx, tileY + dy);
                if (dx != 0 || dy != 0) {
                    side.game.paintCell(tileX + dx, tileY + dy, false);
                }
            }
        }
    }

    public void setState(int state) {
        this.state = state;
        stateTimer = 0;
    }

    /**
     * Runs once per phase-0 tick. States 3 and 4 do nothing here, and state 9 waits for updateShot
     * to reset it.
     */
    private void updateBehaviour() {
        stateTimer++;
        switch (state) {
            case 0:
                if (type == 8) {
                    // findNearestMineral packs row<<8 plus column, so the low byte is the column
                    // and the next bits are the row.
                    int mineral = side.game.tileMap.findNearestMineral(posX >> 4, posY >> 4);
                    setTargetTile(mineral & 0xff, mineral >> 8);
                    setState(5);
                } else {
                    // rangeTable counts tiles. Range 3 becomes 48 pixels, and findNearest gets
                    // 2304, a squared distance.
                    int range = Sprite.rangeTable[type] << 4;
                    setTarget(side.enemy.findNearest(getCenterX(), getCenterY(), range * range));
                }
                break;
            case 1:
                followTarget();
                break;
            case 2:
                followTarget();
                // Multiplication binds before the shift, so this is r*r*256, the squared range in
                // pixels: range 3 means closer than 2304.
                if ((posX - goalX) * (posX - goalX) + (posY - goalY) * (posY - goalY) < Sprite.rangeTable[type] * Sprite.rangeTable[type] << 8) {
                    onArrived();
                }
                break;
            case 5:
                followTarget();
                break;
            case 6:
                // Each load takes 10 ticks. Below 10 loads, state 0 looks for a mineral again; the
                // tenth load sends the creature to the core, whose position is decoded the same
                // way.
                if (stateTimer >= 10) {
                    loads++;
                    if (loads < 10) {
                        setState(0);
                    } else {
                        int core = side.findCorePosition();
                        setTargetTile(core & 0xff, core >> 8);
                        setState(7);
                    }
                }
                break;
            case 7:
                followTarget();
                // Arrival at the core is a box test: posX, posY against a 64 by 64 box whose
                // corner is 32 left of and 48 above the goal.
                if (MapScreen.rectOverlaps(posX, posY, goalX - 32, goalY - 48, 64, 64)) {
                    setState(8);
                }
                break;
            case 8:
                // Pays loads*100 spread over 40 ticks. The differences of the truncated
                // quotients add up to the exact total, so loads 10 yields 1000, 25 per tick.
                side.resources += loads * 100 * stateTimer / 40 - loads * 100 * (stateTimer - 1) / 40;
                if (stateTimer >= 40) {
                    loads = 0;
                    setState(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called by moveToward when it snaps onto the goal, and by state 2 once in range. Any other
     * state keeps its value.
     */
    public void onArrived() {
        switch (state) {
            case 1:
                setState(0);
                break;
            case 2:
                // Setting firing makes the next updateShot launch a shot at target.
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

    /**
     * While edge following, hasNextDirection probes one step. If it fails, chooseDirection
     * searches the other way round; if it succeeds on targetDir, straight walking resumes.
     */
    public void followTarget() {
        if (followingEdge) {
            if (hasNextDirection()) {
                if (targetDir == facing) {
                    followingEdge = false;
                }
            } else {
                chooseDirection();
            }
        } else {
            moveToward(goalX, goalY);
        }
    }

    public void setTargetPixel(int x, int y) {
        setState(1);
        goalX = x;
        goalY = y;
        followingEdge = false;
    }

    /**
     * Goal is the tile centre: tile 3 gives pixel 56. State becomes 1, and callers such as
     * updateBehaviour override it right after.
     */
    public void setTargetTile(int tileX, int tileY) {
        setState(1);
        goalX = (tileX << 4) + 8;
        goalY = (tileY << 4) + 8;
        followingEdge = false;
    }

    /**
     * Returns true only when the creature moved. Kinds 0, 1 and 2 are passable; every other kind
     * blocks and starts edge following if it is not already on.
     */
    private boolean tryMove(int dx, int dy, int direction) {
        // Clears the old tile's bit first. occupy sets it again for the tile the creature ends
        // up on, so only the current tile stays marked.
        vacate(side.unitBits);
        // The target tile is computed from the position after the step: posX 40 with dx 8 lands on
        // tile 3.
        int kind = side.tileKind(posX + dx >> 4, posY + dy >> 4);
        insideBuilding = false;
        switch (kind) {
            case 0:
            case 2:
                break;
            case 1:
                // Kind 1 lets the move through but sets insideBuilding, which hides the creature
                // in paintSprite and skips its cell repaint in vacate.
                insideBuilding = true;
                break;
            default:
                occupy(side.unitBits);
                if (!followingEdge) {
                    // followingEdge is set before chooseDirection, whose tryMove calls can land
                    // here again. Because followingEdge is already true, those calls return without
                    // recursing further.
                    followingEdge = true;
                    reversed = true;
                    targetDir = direction;
                    facing = direction;
                    chooseDirection();
                }
                return false;
        }
        // Position and facing change only on a passable tile, then the new tile is marked and the
        // 3 by 3 area around it is revealed.
        posX += dx;
        posY += dy;
        facing = direction;
        occupy(side.unitBits);
        markSurroundings();
        return true;
    }

    private void chooseDirection() {
        // each 4-bit group holds the next direction to try after the one at that position
        long successors = reversed ? 581050655525L : 453175091525L;
        // Walks the successor chain from facing. It stops at the first direction whose
        // tryDirection moves, or when the chain returns to facing with every direction blocked.
        for (int direction = (int)((successors >> (facing << 2)) & 15L); direction != facing && !tryDirection(direction); direction = (int)((successors >> (direction << 2)) & 15L)) {
            ;
        }
    }

    /**
     * Probes only the single successor of facing from the other word, which both tests that
     * direction and moves there if it is free.
     */
    private boolean hasNextDirection() {
        long successors = reversed ? 453175091525L : 581050655525L;
        return tryDirection((int)((successors >> (facing << 2)) & 15L));
    }

    private boolean tryDirection(int direction) {
        int step = Sprite.stepTable[type];
        // diagonal steps are scaled by about 1/sqrt(2)
        if ((direction & 1) == 1) {
            // A straight step of 8 becomes 8*181>>8 = 5 on a diagonal.
            step = (step * 181) >> 8;
        }
        // Each constant holds a 2-bit field per direction. Field minus 1 gives -1, 0 or 1 on that
        // axis, which scales the step.
        return tryMove(step * ((599185 >> (direction << 1) & 3) - 1), step * ((693505 >> (direction << 1) & 3) - 1), direction);
    }

    /**
     * Picks one of eight headings from the sign of dx, dy. Diagonals use 1, 3, 7 and 9, +x is 6,
     * -x is 4, +y is 8 and -y is 2.
     */
    private void moveToward(int x, int y) {
        int dx = x - posX;
        int dy = y - posY;
        byte step = Sprite.stepTable[type];
        int stepX = 0;
        int stepY = 0;
        // Within one step the creature snaps onto the target, and onArrived treats this as
        // arrival.
        if (dx * dx + dy * dy <= step * step) {
            posX = x;
            posY = y;
            onArrived();
            return;
        }
        int direction;
        // When |dx| and |dy| differ by less than a step it moves diagonally: with dx 20, dy 18 and
        // step 4 the difference is 2, so it goes 2,2 with heading 9.
        if (Math.abs(Math.abs(dx) - Math.abs(dy)) < step) {
            int diagonalStep = (step * 181) >> 8;
            if (dx > 0) {
                stepX = diagonalStep;
                direction = 3;
            } else {
                stepX = -diagonalStep;
                direction = 1;
            }
            if (dy > 0) {
                stepY = diagonalStep;
                direction += 6;
            } else {
                stepY = -diagonalStep;
            }
        } else if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) {
                stepX = step;
                direction = 6;
            } else {
                stepX = -step;
                direction = 4;
            }
        } else if (dy > 0) {
            stepY = step;
            direction = 8;
        } else {
            stepY = -step;
            direction = 2;
        }
        tryMove(stepX, stepY, direction);
    }

    private int getFrameIndex() {
        // Facing 0 is turned into 1 and stored, so the index stays within this type's 9-frame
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
            // Facing is turned toward the target when the shot is fired, so the sprite faces where
            // it shoots.
            facing = AngleTable.angleToDirection(AngleTable.angleOf(destX - posX, destY - posY));
            active = true;
            shotTimer = 0;
        } else if (advanceShot(Sprite.shotSpeedTable[type])) {
            setState(0);
        }
    }

    /**
     * A null sprite leaves the state unchanged, so state 0 searches again on the next tick.
     * Otherwise setTargetPixel first sets state 1 and clears edge following, then state 2 replaces
     * it.
     */
    public void setTarget(Sprite sprite) {
        if (sprite == null) {
            return;
        } else {
            target = sprite;
            setTargetPixel(target.getCenterX(), target.getCenterY());
            firing = false;
            setState(2);
            return;
        }
    }

    private int getSpriteSize() {
        // The largest side of the two frames, used as the health-bar width.
        int frame = 1 + Sprite.frameTable[type] * 9;
        int width = side.game.spriteArchive.getFrameWidth(frame);
        int nextWidth = side.game.spriteArchive.getFrameWidth(frame + 1);
        int height = side.game.spriteArchive.getFrameHeight(frame);
        int nextHeight = side.game.spriteArchive.getFrameHeight(frame + 1);
        return Math.max(Math.max(width, nextWidth), Math.max(height, nextHeight));
    }
}
