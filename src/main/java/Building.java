/*
 * Models a structure on one side's tile grid. Under construction it charges its price tick by
 * tick, it plays a short explosion before it is removed, and a type-4 structure fires at the
 * nearest enemy. frameTable nibbles give the footprint in tiles, and occupy, vacate, redrawTiles,
 * drawSprite and the size getters all decode them the same way. occupy and vacate keep the side's
 * grid and the map's blockedBits in step. The phase drives both update and paintSprite: 2 while
 * building, 0 once finished, 1 while exploding, and -1 when Level.updateAll should remove it.
 */
import javax.microedition.lcdui.Graphics;

public class Building extends Sprite {
	public Building(Level side, int type) {
		super(side, type);
		// Starts with no shot in flight; fireAtEnemies sets active once it finds a target.
		this.active = false;
		this.movable = 0;
	}

	public void update() {
		byte price;
		int share;
		switch (this.phase) {
		case 1:
			// Phase 1 lasts six ticks, the span of explosion frames that paintSprite picks by
			// phaseTicks, then phase -1 lets Level.updateAll remove the building.
			this.phaseTicks += 1;
			if (this.phaseTicks < 6)
				break;
			setPhase(-1);
			break;
		case 2:
			this.phaseTicks += 1;
			price = priceTable[this.type];
			int ticks = buildTicksTable[this.type];
			// Each tick charges the increase in the cumulative cost, so the ticks sum exactly to
			// priceTable*10. For example, 70 over 3 ticks charges 23, 23, 24. ticks must not be 0.
			share = price * 10 * this.phaseTicks / ticks - price * 10 * (this.phaseTicks - 1) / ticks;
			if (share <= this.side.resources) {
				this.side.resources -= share;
				// Health grows in proportion to the ticks paid for and is set to the full
				// healthTable*10 on the last one.
				this.health = healthTable[this.type] * 10 * this.phaseTicks / buildTicksTable[this.type];
				if (this.phaseTicks < ticks)
					break;
				redrawTiles();
				this.health = (healthTable[this.type] * 10);
				setPhase(0);
				break;
			}
			// Not enough resources: the tick is undone, so construction stalls and the same share
			// is charged again on the next update.
			this.phaseTicks -= 1;
		}

		// Runs after the phase step, whatever the phase.
		switch (this.type) {
		case 4:
			fireAtEnemies();
			break;
		}
	}

	public int getHeight() {
		// The low nibble of frameTable is the height in tiles and the next nibble the width, 16
		// pixels per tile, so 0x23 gives 32 wide by 48 high.
		return (frameTable[this.type] & 0xF) << 4;
	}

	public int getWidth() {
		return (frameTable[this.type] >> 4 & 0xF) << 4;
	}

	public int getCenterX() {
		return this.posX + (getWidth() >> 1);
	}

	public int getCenterY() {
		return this.posY + (getHeight() >> 1);
	}

	public boolean containsPoint(int x, int y, boolean useHitBox) {
		int width = getWidth();
		int height = getHeight();
		int left = this.posX;
		int top = this.posY;
		if (useHitBox) {
			short hitBox = hitBoxTable[this.type];
			// The hitBoxTable nibbles give a smaller hit box in sixteenths: x offset, y offset,
			// width-1, height-1. Width 48 with offset nibble 4 shifts x by 12. A value of 0 or
			// less uses the full footprint.
			if (hitBox > 0) {
				left += (width * (hitBox >> 12 & 0xF) >> 4);
				top += (height * (hitBox >> 8 & 0xF) >> 4);
				width = width * ((hitBox >> 4 & 0xF) + 1) >> 4;
				height = height * ((hitBox & 0xF) + 1) >> 4;
			}
		}
		return MapScreen.rectOverlaps(x, y, left, top, width, height);
	}

	public void paintSprite(Graphics g) {
		if (this.hurtTimer > 0)
			this.hurtTimer -= 1;
		drawShot(g);
		short frame = frameTable[this.type];
		int width = frame >> 4 & 0xF;
		int height = frame & 0xF;
		width <<= 4;
		height <<= 4;
		int screenX = this.side.game.tileMap.toScreenX(this.posX);
		int screenY = this.side.game.tileMap.toScreenY(this.posY);
		switch (this.phase) {
		case 1:
			// Explosion frames lie 22 pixels apart in one strip and are centred on the footprint
			// by subtracting half a frame.
			GameView.drawClippedImage(g, this.side.game.explosionImage, screenX + (width >> 1) - 11,
					screenY + (height >> 1) - 11, this.phaseTicks * 22, 0, 22, 23);
			break;
		case 2:
			// Draws a disc in the side's colour with a 60-degree wedge that moves 30 degrees per
			// construction tick.
			g.setColor(0xaadddd >> (this.side.sideId << 3));
			g.fillArc(screenX, screenY, width, height, 0, 360);
			g.setColor(0xffffff >> (this.side.sideId << 3));
			g.fillArc(screenX, screenY, width, height, this.phaseTicks * 30, 60);
		}

		if (this.selected) {
			g.setColor(0xffffff);
			g.drawRect(screenX - 1, screenY - 1, width + 1, height + 1);
			drawHealthBar(g, screenX, screenY, width);
		} else if (this.hurtTimer > 0) {
			drawHealthBar(g, screenX, screenY, width);
		}
	}

	public void occupy(byte[] bits) {
		int tileX = this.posX >> 4;
		int tileY = this.posY >> 4;
		short frame = frameTable[this.type];
		int width = frame >> 4 & 0xF;
		int height = frame & 0xF;
		TileMap.setRegion(bits, tileX, tileY, width, height);
		TileMap.setRegion(this.side.game.tileMap.blockedBits, tileX, tileY, width, height);
		// Shifting by one byte per sideId picks this side's cell colour from the same constant.
		int color = 0xff0000 >> (this.side.sideId << 3);
		int dx;
		int dy;
		if (this.side.sideId == 0) {
			for (dx = 0; dx < width; dx++) {
				for (dy = 0; dy < height; dy++) {
					this.side.game.setCell(color, (byte) (this.side.sideId + 1), tileX + dx, tileY + dy);
				}
			}
		} else {
			for (dx = 0; dx < width; dx++) {
				for (dy = 0; dy < height; dy++) {
					// On maps other than 0, cells whose fog bit is set get colour 0.
					if (TileMap.isBitClear(this.side.game.tileMap.fogBits, tileX + dx, tileY + dy)) {
						this.side.game.setCell(color, (byte) (this.side.sideId + 1), tileX + dx, tileY + dy);
					} else {
						this.side.game.setCell(0, (byte) (this.side.sideId + 1), tileX + dx, tileY + dy);
					}
				}
			}
		}
	}

	public void vacate(byte[] bits) {
		int tileX = this.posX >> 4;
		int tileY = this.posY >> 4;
		short frame = frameTable[this.type];
		int width = frame >> 4 & 0xF;
		int height = frame & 0xF;
		TileMap.clearRegion(bits, tileX, tileY, width, height);
		TileMap.clearRegion(this.side.game.tileMap.blockedBits, tileX, tileY, width, height);
		// Each freed tile is repainted through both paintCell and drawTile.
		for (int dx = 0; dx < width; dx++)
			for (int dy = 0; dy < height; dy++) {
				this.side.game.paintCell(tileX + dx, tileY + dy, true);
				this.side.game.tileMap.drawTile(tileX + dx, tileY + dy, false);
			}
	}

	public void updateNeighbors() {
		if (this.side.sideId != 0)
			return;
		int tileX = this.posX >> 4;
		int tileY = this.posY >> 4;
		int width = getWidth() >> 4;
		int height = getHeight() >> 4;
		// Walks the footprint plus a one-tile ring around it: every tile is revealed, but only
		// ring tiles are passed to paintCell.
		for (int dx = -1; dx <= width; dx++)
			for (int dy = -1; dy <= height; dy++) {
				this.side.game.tileMap.revealTile(tileX + dx, tileY + dy);
				if (dx == -1) {
					this.side.game.paintCell(tileX + dx, tileY + dy, false);
				} else if (dx == width) {
					this.side.game.paintCell(tileX + dx, tileY + dy, false);
				} else if (dy == -1) {
					this.side.game.paintCell(tileX + dx, tileY + dy, false);
				} else if (dy == height) {
					this.side.game.paintCell(tileX + dx, tileY + dy, false);
				}
			}
	}

	public void drawSprite(Graphics g, int bufferX, int bufferY, int x, int y) {
		short frame = frameTable[this.type];
		int sourceX = frame >> 12 & 0xF;
		int sourceY = frame >> 8 & 0xF;
		int tileX = this.posX >> 4;
		int tileY = this.posY >> 4;
		this.side.game.spriteArchive.showFrameWithPalette(0, this.side.game.buildingPalettes, this.side.sideId);
		// The source tile is the frame's nibble origin plus the offset of tile (x, y) inside the
		// footprint, times 16: origin nibble 2 with x one past tileX reads from pixel 48.
		GameView.drawClippedImage(g, this.side.game.spriteArchive.currentImage, bufferX, bufferY, sourceX + x - tileX << 4, sourceY + y - tileY << 4, 16,
				16);
	}

	/**
	 * Called when construction completes, and redraws each footprint tile with drawTile's flag
	 * true.
	 */
	private void redrawTiles() {
		int tileX = this.posX >> 4;
		int tileY = this.posY >> 4;
		short frame = frameTable[this.type];
		int width = frame >> 4 & 0xF;
		int height = frame & 0xF;
		for (int dx = 0; dx < width; dx++)
			for (int dy = 0; dy < height; dy++)
				this.side.game.tileMap.drawTile(tileX + dx, tileY + dy, true);
	}

	public void sell() {
		// Refunds half of the priceTable*10 paid during construction. Phase -1 then removes it.
		this.side.resources += (priceTable[this.type] * 5);
		this.health = 0;
		setPhase(-1);
	}

	private void fireAtEnemies() {
		int range;
		if (!this.active) {
			// rangeTable is in tiles, so it is turned into pixels and squared to match
			// findNearest's squared limit: range 4 gives 64 pixels and limit 4096.
			range = Sprite.rangeTable[this.type] << 4;
			this.target = this.side.enemy.findNearest(getCenterX(), getCenterY(), range * range);
			if (this.target == null)
				return;
			// The shot starts at this building's centre and aims at the target's centre as it is
			// now; destX and destY are not changed here if the target later moves.
			this.originX = getCenterX();
			this.originY = getCenterY();
			this.shotX = this.originX;
			this.shotY = this.originY;
			this.destX = this.target.getCenterX();
			this.destY = this.target.getCenterY();
			this.active = true;
			this.shotTimer = 0;
			return;
		}
		switch (this.type) {
		case 4:
			// While a shot is active, advanceShot moves it, and a new target is sought only once
			// active is false again.
			advanceShot(4);
		}
	}
}
