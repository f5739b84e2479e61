import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One side's buildings, units and tile grids. tileFlags holds building footprints and tileOwners
 * holds units.
 */
public class Level {
	public int resources;
	public int used;
	public int capacity;
	public byte[] tileFlags;
	public byte[] tileOwners;
	public int occupiedMask = 1;
	public Vector units;
	public Vector buildings;
	public int mapId;
	public MapScreen game;
	public Level enemy;

	public Level(MapScreen paramMapScreen, int paramInt) {
		this.mapId = paramInt;
		this.game = paramMapScreen;
		this.units = new Vector();
		this.buildings = new Vector();
	}

	public void resetResources() {
		this.resources = 1000;
		this.used = 0;
	}

	public void maximizeResources() {
		this.resources = 2130706431;
		this.used = 2130706431;
	}

	public boolean hasRoomFor(int paramInt) {
		// True only while used + paramInt < capacity. With used 8, capacity 10 and paramInt 2, it
		// returns false.
		return this.used < this.capacity - paramInt;
	}

	public boolean isEmpty() {
		return (this.units.size() == 0) && (this.buildings.size() == 0);
	}

	public void paintAll(Graphics paramGraphics) {
		int i = this.units.size();
		int j = this.buildings.size();
		for (int k = 0; k < j; k++)
			((Sprite) this.buildings.elementAt(k)).paintSprite(paramGraphics);
		for (int k = 0; k < i; k++)
			((Sprite) this.units.elementAt(k)).paintSprite(paramGraphics);
	}

	public void paintShots(Graphics paramGraphics) {
		int i = this.units.size();
		for (int j = 0; j < i; j++)
			((Creature) this.units.elementAt(j)).drawShot(paramGraphics);
	}

	public void updateAll() {
		int i = this.units.size();
		int j = this.buildings.size();
		int k = 0;
		for (k = 0; k < i; k++) {
			((Creature) this.units.elementAt(k)).update();
			if (((Sprite) this.units.elementAt(k)).phase == -1) {
				if (((Creature) this.units.elementAt(k)).selected) {
					this.game.setState(0);
					this.game.buildMenu.hide();
				}
			}
		}
		// 从后往前移除, 保证前面的下标不变
		for (k = i - 1; k >= 0; k--) {
			if (((Sprite) this.units.elementAt(k)).phase == -1)
				removeUnit(k);
		}
		for (k = 0; k < j; k++) {
			((Building) this.buildings.elementAt(k)).update();
		}
		for (k = j - 1; k >= 0; k--) {
			if (((Building) this.buildings.elementAt(k)).phase == -1)
				removeBuilding(k);
		}
	}

	public Sprite addBuilding(int paramInt1, int paramInt2, int paramInt3) {
		// One bit per building type present. BuildMenu reads it to decide which slots to offer.
		this.occupiedMask |= 1 << paramInt1;
		Building localBuilding = new Building(this, paramInt1);
		// Snaps the position to the 16-pixel grid.
		localBuilding.posX = (paramInt2 & 0xFFFF0);
		localBuilding.posY = (paramInt3 & 0xFFFF0);
		this.buildings.addElement(localBuilding);
		localBuilding.occupy(this.tileFlags);
		int i = Sprite.populationTable[localBuilding.type];
		// A positive flag consumes that much of used. A value of 0 or less raises capacity by its
		// magnitude, so -5 adds 5.
		if (i > 0) {
			this.used += i;
		} else {
			this.capacity -= i;
		}
		localBuilding.updateNeighbors();
		return localBuilding;
	}

	public void removeBuilding(int paramInt) {
		Sprite localSprite = (Sprite) this.buildings.elementAt(paramInt);
		int i = localSprite.type;
		localSprite.vacate(this.tileFlags);
		int j = Sprite.populationTable[localSprite.type];
		if (j > 0) {
			this.used -= j;
		} else {
			this.capacity += j;
		}
		this.buildings.removeElementAt(paramInt);
		if (countOfType(i) == 0)
			this.occupiedMask &= (0xFFFFFFFF ^ 1 << i);
	}

	public void removeUnit(int paramInt) {
		Sprite localSprite = (Sprite) this.units.elementAt(paramInt);
		localSprite.vacate(this.tileOwners);
		int i = Sprite.populationTable[localSprite.type];
		if (i > 0) {
			this.used -= i;
		} else {
			this.capacity += i;
		}
		this.units.removeElementAt(paramInt);
	}

	public Sprite addUnit(int paramInt1, int paramInt2, int paramInt3) {
		Creature localCreature = new Creature(this, paramInt1);
		localCreature.posX = paramInt2;
		localCreature.posY = paramInt3;
		this.units.addElement(localCreature);
		localCreature.revealArea(this.tileOwners);
		int i = Sprite.populationTable[localCreature.type];
		if (i > 0) {
			this.used += i;
		} else {
			this.capacity -= i;
		}
		if (this.mapId == 0)
			this.game.tileMap.revealTile(paramInt2 >> 4, paramInt3 >> 4);
		localCreature.markSurroundings();
		return localCreature;
	}

	/**
	 * Layout: mapId, building count and unit count as signed bytes. Each record is type byte, x
	 * and y u16, health u16, then facing, phase, phaseTicks and index bytes, then fuse int.
	 * Fields read after add* overwrite its defaults. A read error stops loading with the sprites
	 * added so far kept.
	 */
	public void load(DataInputStream paramDataInputStream) {
		try {
			this.mapId = paramDataInputStream.readByte();
			byte i = paramDataInputStream.readByte();
			byte j = paramDataInputStream.readByte();
			for (int k = 0; k < i; k++) {
				Sprite localSprite = addBuilding(paramDataInputStream.readByte(), paramDataInputStream.readUnsignedShort(),
						paramDataInputStream.readUnsignedShort());
				localSprite.health = paramDataInputStream.readUnsignedShort();
				localSprite.facing = paramDataInputStream.readByte();
				localSprite.phase = paramDataInputStream.readByte();
				localSprite.phaseTicks = paramDataInputStream.readByte();
				localSprite.index = paramDataInputStream.readByte();
				localSprite.fuse = paramDataInputStream.readInt();
			}
			for (int k = 0; k < j; k++) {
				Sprite localSprite = addUnit(paramDataInputStream.readByte(), paramDataInputStream.readUnsignedShort(), paramDataInputStream.readUnsignedShort());
				localSprite.health = paramDataInputStream.readUnsignedShort();
				localSprite.facing = paramDataInputStream.readByte();
				localSprite.phase = paramDataInputStream.readByte();
				localSprite.phaseTicks = paramDataInputStream.readByte();
				localSprite.index = paramDataInputStream.readByte();
				localSprite.fuse = paramDataInputStream.readInt();
			}
		} catch (Exception localException) {
		}
	}

	public Sprite findEntity(int paramInt1, int paramInt2, boolean paramBoolean) {
		// A building under the point wins over a unit.
		Sprite localSprite = findBuildingAt(paramInt1, paramInt2, paramBoolean);
		if (localSprite != null) {
			return localSprite;
		}
		localSprite = findUnitAt(paramInt1, paramInt2);
		return localSprite;
	}

	public Sprite findUnitAt(int paramInt1, int paramInt2) {
		int i = this.units.size();
		for (int j = 0; j < i; j++)
			if (((Sprite) this.units.elementAt(j)).containsPoint(paramInt1, paramInt2, true)) {
				return (Sprite) this.units.elementAt(j);
			}
		return null;
	}

	public Sprite findBuildingAt(int paramInt1, int paramInt2, boolean paramBoolean) {
		if (TileMap.isBitSet(this.game.tileMap.revealed, paramInt1 >> 4, paramInt2 >> 4))
			return null;
		// Searched from the newest building backwards.
		for (int i = this.buildings.size() - 1; i >= 0; i--)
			if (((Sprite) this.buildings.elementAt(i)).containsPoint(paramInt1, paramInt2, paramBoolean)) {
				return (Sprite) this.buildings.elementAt(i);
			}
		return null;
	}

	public boolean canPlaceRect(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
		int i = paramInt1 >> 4;
		int j = paramInt2 >> 4;
		int k = paramInt3 >> 4;
		int m = paramInt4 >> 4;
		if (!this.game.isFree(i, j, k, m))
			return false;
		// The rect grown by one tile on every side must touch one of this side's buildings.
		if (!TileMap.anyBitSet(this.tileFlags, i - 1, j - 1, k + 2, m + 2))
			return false;
		return true;
	}

	// 返回 (行 << 8) + 列, 找不到时返回 -1
	public int findSpawnSlot(Sprite paramSprite) {
		int i = paramSprite.posX >> 4;
		int j = paramSprite.posY >> 4;
		short localShort = Sprite.frameTable[paramSprite.type];
		int k = localShort >> 4 & 0xF;
		int m = localShort & 0xF;
		int n = 0;
		if (j - 1 >= 0)
			for (n = Math.max(0, i - 1); n < i - 1 + k + 2; n++) {
				if (!canPlaceRect(n << 4, j - 1 << 4, 16, 16))
					continue;
				return (j - 1 << 8) + n;
			}
		if (j + m < this.game.tileMap.height)
			for (n = Math.max(0, i - 1); n < i - 1 + k + 2; n++) {
				if (!canPlaceRect(n << 4, j + m << 4, 16, 16))
					continue;
				return (j + m << 8) + n;
			}
		if (i - 1 >= 0)
			for (n = j; n < j + m; n++) {
				if (!canPlaceRect(i - 1 << 4, n << 4, 16, 16))
					continue;
				return (n << 8) + (i - 1);
			}
		if (i + k < this.game.tileMap.width)
			for (n = j; n < j + m; n++) {
				if (!canPlaceRect(i + k << 4, n << 4, 16, 16))
					continue;
				return (n << 8) + (i + k);
			}
		return -1;
	}

	public void allocateGrid(int paramInt) {
		this.tileFlags = null;
		this.tileOwners = null;
		this.tileFlags = new byte[paramInt];
		this.tileOwners = new byte[paramInt];
	}

	public int findCorePosition() {
		int i = this.buildings.size();
		for (int j = 0; j < i; j++) {
			Sprite localSprite = (Sprite) this.buildings.elementAt(j);
			if (localSprite.type == 0) {
				// Tile position packed as x | y << 8, plus 257, which is one tile right and one
				// tile down. Tile (5,3) gives 1030.
				return 256 + (localSprite.posX >> 4 | localSprite.posY >> 4 << 8) + 1;
			}
		}
		return -1;
	}

	public int tileKind(int paramInt1, int paramInt2) {
		// Precedence: revealed bit 2, solid -1, own unit -2, enemy unit -3, enemy building -4, own
		// building 1, else 0.
		return TileMap.isBitSet(this.game.tileMap.revealed, paramInt1, paramInt2) ? 2 : TileMap.isBitSet(this.game.tileMap.solidBits, paramInt1, paramInt2) ? -1 : TileMap.isBitSet(this.tileOwners, paramInt1, paramInt2) ? -2 : TileMap.isBitSet(this.enemy.tileOwners, paramInt1, paramInt2) ? -3
				: TileMap.isBitSet(this.enemy.tileFlags, paramInt1, paramInt2) ? -4 : TileMap.isBitSet(this.tileFlags, paramInt1, paramInt2) ? 1 : 0;
	}

	/**
	 * Returns the closest sprite strictly within squared distance paramInt3, skipping phase 1.
	 * Buildings are checked first, and ties keep the earlier one. Returns null if none qualifies.
	 */
	public Sprite findNearest(int paramInt1, int paramInt2, int paramInt3) {
		Sprite localSprite1 = null;
		Sprite localObject = null;
		int j = this.units.size();
		int k = this.buildings.size();
		int m = 0;
		for (m = 0; m < k; m++) {
			Sprite localObject3 = (Sprite) this.buildings.elementAt(m);
			if (localObject3.phase != 1) {
				int i = localObject3.distanceSquared(paramInt1, paramInt2);
				if (i < paramInt3) {
					localSprite1 = localObject3;
					paramInt3 = i;
				}
			}
		}
		for (m = 0; m < j; m++) {
			Sprite localObject4 = (Sprite) this.units.elementAt(m);
			if (localObject4.phase != 1) {
				int i = localObject4.distanceSquared(paramInt1, paramInt2);
				if (i < paramInt3) {
					localSprite1 = localObject4;
					paramInt3 = i;
				}
			}
		}
		return localSprite1;
	}

	public Sprite findSelected() {
		Sprite localObject;
		int i = this.units.size();
		int j = this.buildings.size();
		for (int k = 0; k < j; k++) {
			if (((Sprite) this.buildings.elementAt(k)).selected) {
				localObject = (Sprite) this.buildings.elementAt(k);
				return localObject;
			}
		}
		for (int k = 0; k < i; k++) {
			if (((Sprite) this.units.elementAt(k)).selected) {
				localObject = (Sprite) this.units.elementAt(k);
				return localObject;
			}
		}
		return null;
	}

	public void selectType(int paramInt) {
		// Selects every unit of that type and deselects all other units.
		int i = this.units.size();
		for (int j = 0; j < i; j++) {
			Creature localObject = (Creature) this.units.elementAt(j);
			((Sprite) localObject).selected = (((Sprite) localObject).type == paramInt);
		}
	}

	public int countOfType(int paramInt) {
		int i = this.buildings.size();
		int j = 0;
		for (int k = 0; k < i; k++) {
			if (((Sprite) this.buildings.elementAt(k)).type == paramInt)
				j++;
		}
		return j;
	}

	public void resetAll() {
		int i = this.units.size();
		int j = this.buildings.size();
		for (int k = 0; k < j; k++)
			((Sprite) this.buildings.elementAt(k)).deselect();
		for (int k = 0; k < i; k++)
			((Sprite) this.units.elementAt(k)).deselect();
	}
}
