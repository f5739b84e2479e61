import javax.microedition.lcdui.Graphics;

/**
 * frameTable packs nibbles: bits 12-15 and 8-11 are the source tile offset, bits 4-7 the width in
 * tiles, bits 0-3 the height.
 */
public class Building extends Sprite {
	public Building(Level paramMapScreen, int paramInt) {
		super(paramMapScreen, paramInt);
		this.active = false;
		this.movable = 0;
	}

	public void update() {
		byte i;
		int j;
		switch (this.phase) {
		case 1:
			this.phaseTicks += 1;
			if (this.phaseTicks < 6)
				break;
			setPhase(-1);
			break;
		case 2:
			this.phaseTicks += 1;
			i = priceTable[this.type];
			int k = buildTicksTable[this.type];
			// Each tick charges the increase in the cumulative cost, so k ticks sum exactly to
			// priceTable*10. For example, 70 over 3 ticks charges 23, 23, 24. k must not be 0.
			j = i * 10 * this.phaseTicks / k - i * 10 * (this.phaseTicks - 1) / k;
			if (j <= this.side.resources) {
				this.side.resources -= j;
				this.health = healthTable[this.type] * 10 * this.phaseTicks / buildTicksTable[this.type];
				if (this.phaseTicks < k)
					break;
				clearTiles();
				this.health = (healthTable[this.type] * 10);
				setPhase(0);
				break;
			}
			// Not enough resources: the tick is undone, so construction stalls until resources are
			// available.
			this.phaseTicks -= 1;
		}

		switch (this.type) {
		case 4:
			loadIcon();
			break;
		}
	}

	public int getHeight() {
		int i = 0;
		// Footprint in pixels. 0x0032 gives a width of 48 and a height of 32.
		return (frameTable[this.type] & 0xF) << 4;
	}

	public int getWidth() {
		int i = 0;
		return (frameTable[this.type] >> 4 & 0xF) << 4;
	}

	public int getCenterX() {
		return this.posX + (getWidth() >> 1);
	}

	public int getCenterY() {
		return this.posY + (getHeight() >> 1);
	}

	public boolean containsPoint(int paramInt1, int paramInt2, boolean paramBoolean) {
		int i = getWidth();
		int j = getHeight();
		int k = this.posX;
		int m = this.posY;
		if (paramBoolean) {
			short localShort = hitBoxTable[this.type];
			// The hitBoxTable nibbles give a smaller hit box in sixteenths: x offset, y offset,
			// width-1, height-1. Width 48 with offset nibble 4 shifts x by 12. A value of 0 or
			// less uses the full footprint.
			if (localShort > 0) {
				k += (i * (localShort >> 12 & 0xF) >> 4);
				m += (j * (localShort >> 8 & 0xF) >> 4);
				i = i * ((localShort >> 4 & 0xF) + 1) >> 4;
				j = j * ((localShort & 0xF) + 1) >> 4;
			}
		}
		return MapScreen.rectOverlaps(paramInt1, paramInt2, k, m, i, j);
	}

	public void paintSprite(Graphics paramGraphics) {
		if (this.hurtTimer > 0)
			this.hurtTimer -= 1;
		drawShot(paramGraphics);
		short localShort = frameTable[this.type];
		int i = localShort >> 4 & 0xF;
		int j = localShort & 0xF;
		i <<= 4;
		j <<= 4;
		int k = (localShort >> 12 & 0xF) << 4;
		int m = (localShort >> 8 & 0xF) << 4;
		int n = this.side.game.tileMap.toScreenX(this.posX);
		int i1 = this.side.game.tileMap.toScreenY(this.posY);
		switch (this.phase) {
		case 1:
			GameView.drawClippedImage(paramGraphics, this.side.game.explosionImage, n + (i >> 1) - 11,
					i1 + (j >> 1) - 11, this.phaseTicks * 22, 0, 22, 23);
			break;
		case 2:
			paramGraphics.setColor(11197917 >> (this.side.sideId << 3));
			paramGraphics.fillArc(n, i1, i, j, 0, 360);
			paramGraphics.setColor(16777215 >> (this.side.sideId << 3));
			// Progress wedge. It rotates 30 degrees per build tick.
			paramGraphics.fillArc(n, i1, i, j, this.phaseTicks * 30, 60);
		}

		if (this.selected) {
			paramGraphics.setColor(16777215);
			paramGraphics.drawRect(n - 1, i1 - 1, i + 1, j + 1);
			drawHealthBar(paramGraphics, n, i1, i);
		} else if (this.hurtTimer > 0) {
			drawHealthBar(paramGraphics, n, i1, i);
		}
	}

	public void occupy(byte[] paramArrayOfByte) {
		int i = this.posX >> 4;
		int j = this.posY >> 4;
		short localShort = frameTable[this.type];
		int k = localShort >> 4 & 0xF;
		int m = localShort & 0xF;
		TileMap.setRegion(paramArrayOfByte, i, j, k, m);
		TileMap.setRegion(this.side.game.tileMap.solidBitsCopy, i, j, k, m);
		int n = 16711680 >> (this.side.sideId << 3);
		int i1;
		int i2;
		if (this.side.sideId == 0) {
			for (i1 = 0; i1 < k; i1++) {
				for (i2 = 0; i2 < m; i2++) {
					this.side.game.setCell(n, (byte) (this.side.sideId + 1), i + i1, j + i2);
				}
			}
		} else {
			for (i1 = 0; i1 < k; i1++) {
				for (i2 = 0; i2 < m; i2++) {
					// On maps other than 0, cells whose revealed bit is set get colour 0.
					if (TileMap.isBitClear(this.side.game.tileMap.revealed, i + i1, j + i2)) {
						this.side.game.setCell(n, (byte) (this.side.sideId + 1), i + i1, j + i2);
					} else {
						this.side.game.setCell(0, (byte) (this.side.sideId + 1), i + i1, j + i2);
					}
				}
			}
		}
	}

	public void vacate(byte[] paramArrayOfByte) {
		int i = this.posX >> 4;
		int j = this.posY >> 4;
		short localShort = frameTable[this.type];
		int k = localShort >> 4 & 0xF;
		int m = localShort & 0xF;
		// Inverse of occupy. Both grids must be cleared before the cells are repainted.
		TileMap.clearRegion(paramArrayOfByte, i, j, k, m);
		TileMap.clearRegion(this.side.game.tileMap.solidBitsCopy, i, j, k, m);
		for (int n = 0; n < k; n++)
			for (int i1 = 0; i1 < m; i1++) {
				this.side.game.paintCell(i + n, j + i1, true);
				this.side.game.tileMap.drawTile(i + n, j + i1, false);
			}
	}

	public void updateNeighbors() {
		if (this.side.sideId != 0)
			return;
		int i = this.posX >> 4;
		int j = this.posY >> 4;
		int k = getWidth() >> 4;
		int m = getHeight() >> 4;
		// Reveals the footprint plus a one-tile ring, but repaints only the ring cells.
		for (int n = -1; n <= k; n++)
			for (int i1 = -1; i1 <= m; i1++) {
				this.side.game.tileMap.revealTile(i + n, j + i1);
				if (n == -1) {
					this.side.game.paintCell(i + n, j + i1, false);
				} else if (n == k) {
					this.side.game.paintCell(i + n, j + i1, false);
				} else if (i1 == -1) {
					this.side.game.paintCell(i + n, j + i1, false);
				} else if (i1 == m) {
					this.side.game.paintCell(i + n, j + i1, false);
				}
			}
	}

	public void drawSprite(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
		short localShort = frameTable[this.type];
		int i = localShort >> 12 & 0xF;
		int j = localShort >> 8 & 0xF;
		int k = this.posX >> 4;
		int m = this.posY >> 4;
		this.side.game.spriteArchive.showFrameWithPalette(0, this.side.game.buildingPalettes, this.side.sideId);
		GameView.drawClippedImage(paramGraphics, this.side.game.spriteArchive.currentImage, paramInt1, paramInt2, i + paramInt3 - k << 4, j + paramInt4 - m << 4, 16,
				16);
	}

	private void clearTiles() {
		int i = this.posX >> 4;
		int j = this.posY >> 4;
		short localShort = frameTable[this.type];
		int k = localShort >> 4 & 0xF;
		int m = localShort & 0xF;
		for (int n = 0; n < k; n++)
			for (int i1 = 0; i1 < m; i1++)
				this.side.game.tileMap.drawTile(i + n, j + i1, true);
	}

	public void collect() {
		// Refunds half of the priceTable*10 paid during construction. Phase -1 then removes it.
		this.side.resources += (priceTable[this.type] * 5);
		this.health = 0;
		setPhase(-1);
	}

	private void loadIcon() {
		int i;
		if (!this.active) {
			// Squared radius, because findNearest compares distanceSquared. Range 5 gives 80
			// pixels, so 6400.
			i = Sprite.rangeTable[this.type] << 4;
			this.target = this.side.enemy.findNearest(getCenterX(), getCenterY(), i * i);
			if (this.target == null)
				return;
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
			advanceShot(4);
		}
	}
}
