/*
 * Holds one side's state: its resources, a population count kept against a capacity, the building
 * and unit lists, and byte grids marking the tiles they cover. Each add or remove adjusts used or
 * capacity from populationTable and sets or clears grid bits through occupy or vacate, and
 * addBuilding and removeBuilding keep occupiedMask as the set of building types present. updateAll
 * advances every sprite, then removes those in phase -1. The query methods serve hit tests,
 * placement, spawning and targeting, and enemy supplies the opposing side's grids to tileKind.
 * allocateGrid provides the grids that occupy writes into, so it comes before sprites are added.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One side's buildings, units and tile grids. buildingBits holds building footprints and unitBits
 * holds units.
 */
public class Level {
	public int resources;
	/**
	 * used is the population consumed; capacity grows with buildings whose population value is
	 * zero or less.
	 */
	public int used;
	public int capacity;
	public byte[] buildingBits;
	public byte[] unitBits;
	/**
	 * Bit n is set while the side has a building of type n. Bit 0 starts set even with no
	 * buildings, and BuildMenu checks each icon's required type against this mask.
	 */
	public int occupiedMask = 1;
	public Vector units;
	public Vector buildings;
	public int sideId;
	public MapScreen game;
	public Level enemy;

	public Level(MapScreen game, int sideId) {
		this.sideId = sideId;
		this.game = game;
		this.units = new Vector();
		this.buildings = new Vector();
	}

	public void resetResources() {
		this.resources = 1000;
		this.used = 0;
	}

	public void maximizeResources() {
		// Both get the same large value, so hasRoomFor then needs capacity above that value plus
		// count.
		this.resources = 2130706431;
		this.used = 2130706431;
	}

	public boolean hasRoomFor(int count) {
		// True only while used + count < capacity. With used 8, capacity 10 and count 2, it
		// returns false.
		return this.used < this.capacity - count;
	}

	public boolean isEmpty() {
		return (this.units.size() == 0) && (this.buildings.size() == 0);
	}

	public void paintAll(Graphics g) {
		int unitCount = this.units.size();
		int buildingCount = this.buildings.size();
		for (int k = 0; k < buildingCount; k++)
			((Sprite) this.buildings.elementAt(k)).paintSprite(g);
		for (int k = 0; k < unitCount; k++)
			((Sprite) this.units.elementAt(k)).paintSprite(g);
	}

	public void paintShots(Graphics g) {
		int unitCount = this.units.size();
		for (int j = 0; j < unitCount; j++)
			((Creature) this.units.elementAt(j)).drawShot(g);
	}

	public void updateAll() {
		// Counts are read before updating, so sprites added during this pass are first updated on
		// the next one.
		int unitCount = this.units.size();
		int buildingCount = this.buildings.size();
		int k = 0;
		for (k = 0; k < unitCount; k++) {
			((Creature) this.units.elementAt(k)).update();
			// A selected unit that died resets the game state to 0 and hides the build menu before
			// the unit is removed below.
			if (((Sprite) this.units.elementAt(k)).phase == -1) {
				if (((Creature) this.units.elementAt(k)).selected) {
					this.game.setState(0);
					this.game.buildMenu.hide();
				}
			}
		}
		// 从后往前移除, 保证前面的下标不变
		for (k = unitCount - 1; k >= 0; k--) {
			if (((Sprite) this.units.elementAt(k)).phase == -1)
				removeUnit(k);
		}
		for (k = 0; k < buildingCount; k++) {
			((Building) this.buildings.elementAt(k)).update();
		}
		for (k = buildingCount - 1; k >= 0; k--) {
			if (((Building) this.buildings.elementAt(k)).phase == -1)
				removeBuilding(k);
		}
	}

	public Sprite addBuilding(int type, int x, int y) {
		this.occupiedMask |= 1 << type;
		Building building = new Building(this, type);
		// Positions snap down to the 16-pixel tile grid, so x 37 becomes 32.
		building.posX = (x & 0xFFFF0);
		building.posY = (y & 0xFFFF0);
		this.buildings.addElement(building);
		building.occupy(this.buildingBits);
		int population = Sprite.populationTable[building.type];
		// A positive population consumes that much of used. A value of 0 or less raises capacity by
		// its magnitude, so -5 adds 5.
		if (population > 0) {
			this.used += population;
		} else {
			this.capacity -= population;
		}
		building.updateNeighbors();
		return building;
	}

	public void removeBuilding(int index) {
		Sprite building = (Sprite) this.buildings.elementAt(index);
		int type = building.type;
		building.vacate(this.buildingBits);
		int population = Sprite.populationTable[building.type];
		if (population > 0) {
			this.used -= population;
		} else {
			this.capacity += population;
		}
		this.buildings.removeElementAt(index);
		// The element is removed before counting, so the bit is cleared only when no other
		// building of that type remains; precedence makes the mask ~(1 << type).
		if (countOfType(type) == 0)
			this.occupiedMask &= (0xFFFFFFFF ^ 1 << type);
	}

	public void removeUnit(int index) {
		Sprite unit = (Sprite) this.units.elementAt(index);
		unit.vacate(this.unitBits);
		int population = Sprite.populationTable[unit.type];
		if (population > 0) {
			this.used -= population;
		} else {
			this.capacity += population;
		}
		this.units.removeElementAt(index);
	}

	public Sprite addUnit(int type, int x, int y) {
		Creature unit = new Creature(this, type);
		// Unit coordinates are kept as given rather than snapped; buildUnit passes tile centres
		// such as 88.
		unit.posX = x;
		unit.posY = y;
		this.units.addElement(unit);
		unit.occupy(this.unitBits);
		int population = Sprite.populationTable[unit.type];
		if (population > 0) {
			this.used += population;
		} else {
			this.capacity -= population;
		}
		// Only side 0 reveals fog, as in Building.updateNeighbors.
		if (this.sideId == 0)
			this.game.tileMap.revealTile(x >> 4, y >> 4);
		unit.markSurroundings();
		return unit;
	}

	/**
	 * Layout: sideId, building count and unit count as signed bytes. Each record is type byte, x
	 * and y u16, health u16, then facing, phase, phaseTicks and index bytes, then fuse int.
	 * Fields read after add* overwrite its defaults. A read error stops loading with the sprites
	 * added so far kept.
	 */
	public void load(DataInputStream stream) {
		try {
			this.sideId = stream.readByte();
			byte buildingCount = stream.readByte();
			byte unitCount = stream.readByte();
			// The counts are signed bytes, so a stored value above 127 reads as negative and loads
			// nothing.
			for (int k = 0; k < buildingCount; k++) {
				Sprite sprite = addBuilding(stream.readByte(), stream.readUnsignedShort(),
						stream.readUnsignedShort());
				sprite.health = stream.readUnsignedShort();
				sprite.facing = stream.readByte();
				sprite.phase = stream.readByte();
				sprite.phaseTicks = stream.readByte();
				sprite.index = stream.readByte();
				sprite.fuse = stream.readInt();
			}
			for (int k = 0; k < unitCount; k++) {
				Sprite sprite = addUnit(stream.readByte(), stream.readUnsignedShort(), stream.readUnsignedShort());
				sprite.health = stream.readUnsignedShort();
				sprite.facing = stream.readByte();
				sprite.phase = stream.readByte();
				sprite.phaseTicks = stream.readByte();
				sprite.index = stream.readByte();
				sprite.fuse = stream.readInt();
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * A building at the point wins over a unit, and units are always tested with their hit box.
	 */
	public Sprite findEntity(int x, int y, boolean useHitBox) {
		Sprite sprite = findBuildingAt(x, y, useHitBox);
		if (sprite != null) {
			return sprite;
		}
		return findUnitAt(x, y);
	}

	public Sprite findUnitAt(int x, int y) {
		int unitCount = this.units.size();
		for (int j = 0; j < unitCount; j++)
			if (((Sprite) this.units.elementAt(j)).containsPoint(x, y, true)) {
				return (Sprite) this.units.elementAt(j);
			}
		return null;
	}

	public Sprite findBuildingAt(int x, int y, boolean useHitBox) {
		// A fogged tile hides any building on it. Searching from the end returns the most recently
		// added of overlapping buildings.
		if (TileMap.isBitSet(this.game.tileMap.fogBits, x >> 4, y >> 4))
			return null;
		for (int i = this.buildings.size() - 1; i >= 0; i--)
			if (((Sprite) this.buildings.elementAt(i)).containsPoint(x, y, useHitBox)) {
				return (Sprite) this.buildings.elementAt(i);
			}
		return null;
	}

	public boolean canPlaceRect(int x, int y, int width, int height) {
		int tileX = x >> 4;
		int tileY = y >> 4;
		int tileWidth = width >> 4;
		int tileHeight = height >> 4;
		if (!this.game.isFree(tileX, tileY, tileWidth, tileHeight))
			return false;
		// The spot must touch or overlap this side's building bits within a one-tile border, so
		// new structures only go next to existing ones.
		if (!TileMap.anyBitSet(this.buildingBits, tileX - 1, tileY - 1, tileWidth + 2, tileHeight + 2))
			return false;
		return true;
	}

	// 返回 (行 << 8) + 列, 找不到时返回 -1
	public int findSpawnSlot(Sprite building) {
		int tileX = building.posX >> 4;
		int tileY = building.posY >> 4;
		short frame = Sprite.frameTable[building.type];
		int width = frame >> 4 & 0xF;
		int height = frame & 0xF;
		int n = 0;
		// Tries the row above (one tile wider on each side), then the row below, then the left
		// column, then the right one, and returns the first free 16x16 spot. For a building at
		// tile (5,3) with width 2, the first try is (4,2), encoded as 0x0204.
		if (tileY - 1 >= 0)
			for (n = Math.max(0, tileX - 1); n < tileX - 1 + width + 2; n++) {
				if (!canPlaceRect(n << 4, tileY - 1 << 4, 16, 16))
					continue;
				return (tileY - 1 << 8) + n;
			}
		if (tileY + height < this.game.tileMap.height)
			for (n = Math.max(0, tileX - 1); n < tileX - 1 + width + 2; n++) {
				if (!canPlaceRect(n << 4, tileY + height << 4, 16, 16))
					continue;
				return (tileY + height << 8) + n;
			}
		if (tileX - 1 >= 0)
			for (n = tileY; n < tileY + height; n++) {
				if (!canPlaceRect(tileX - 1 << 4, n << 4, 16, 16))
					continue;
				return (n << 8) + (tileX - 1);
			}
		if (tileX + width < this.game.tileMap.width)
			for (n = tileY; n < tileY + height; n++) {
				if (!canPlaceRect(tileX + width << 4, n << 4, 16, 16))
					continue;
				return (n << 8) + (tileX + width);
			}
		return -1;
	}

	public void allocateGrid(int size) {
		this.buildingBits = null;
		this.unitBits = null;
		// Fresh zeroed grids replace the old ones, dropping every occupancy bit; size is in bytes.
		this.buildingBits = new byte[size];
		this.unitBits = new byte[size];
	}

	public int findCorePosition() {
		int buildingCount = this.buildings.size();
		for (int j = 0; j < buildingCount; j++) {
			Sprite building = (Sprite) this.buildings.elementAt(j);
			if (building.type == 0) {
				// Encodes the tile one step right of and below the first type-0 building's origin
				// as (row << 8) + column, so a building at tile (5,3) gives 0x0406.
				return 256 + (building.posX >> 4 | building.posY >> 4 << 8) + 1;
			}
		}
		return -1;
	}

	public int tileKind(int x, int y) {
		// Precedence: fog bit 2, solid -1, own unit -2, enemy unit -3, enemy building -4, own
		// building 1, else 0.
		return TileMap.isBitSet(this.game.tileMap.fogBits, x, y) ? 2 : TileMap.isBitSet(this.game.tileMap.solidBits, x, y) ? -1 : TileMap.isBitSet(this.unitBits, x, y) ? -2 : TileMap.isBitSet(this.enemy.unitBits, x, y) ? -3
				: TileMap.isBitSet(this.enemy.buildingBits, x, y) ? -4 : TileMap.isBitSet(this.buildingBits, x, y) ? 1 : 0;
	}

	/**
	 * Returns the closest sprite strictly within squared distance limit, skipping phase 1.
	 * Buildings are checked first, and ties keep the earlier one. Returns null if none qualifies.
	 */
	public Sprite findNearest(int x, int y, int limit) {
		Sprite nearest = null;
		int unitCount = this.units.size();
		int buildingCount = this.buildings.size();
		int m = 0;
		for (m = 0; m < buildingCount; m++) {
			Sprite building = (Sprite) this.buildings.elementAt(m);
			if (building.phase != 1) {
				int distance = building.distanceSquared(x, y);
				if (distance < limit) {
					nearest = building;
					// Narrowing limit to each new best means a later sprite replaces it only when
					// strictly closer.
					limit = distance;
				}
			}
		}
		for (m = 0; m < unitCount; m++) {
			Sprite unit = (Sprite) this.units.elementAt(m);
			if (unit.phase != 1) {
				int distance = unit.distanceSquared(x, y);
				if (distance < limit) {
					nearest = unit;
					limit = distance;
				}
			}
		}
		return nearest;
	}

	public Sprite findSelected() {
		int unitCount = this.units.size();
		int buildingCount = this.buildings.size();
		// Buildings are searched before units, so a selected building is returned ahead of any
		// selected unit.
		for (int k = 0; k < buildingCount; k++) {
			if (((Sprite) this.buildings.elementAt(k)).selected) {
				return (Sprite) this.buildings.elementAt(k);
			}
		}
		for (int k = 0; k < unitCount; k++) {
			if (((Sprite) this.units.elementAt(k)).selected) {
				return (Sprite) this.units.elementAt(k);
			}
		}
		return null;
	}

	public void selectType(int type) {
		int unitCount = this.units.size();
		for (int j = 0; j < unitCount; j++) {
			Creature unit = (Creature) this.units.elementAt(j);
			// Every unit is reassigned, so units of other types become unselected; buildings keep
			// their flag.
			unit.selected = (unit.type == type);
		}
	}

	public int countOfType(int type) {
		int buildingCount = this.buildings.size();
		int count = 0;
		// Only buildings are counted, which is what removeBuilding needs to decide the
		// occupiedMask bit.
		for (int k = 0; k < buildingCount; k++) {
			if (((Sprite) this.buildings.elementAt(k)).type == type)
				count++;
		}
		return count;
	}

	public void deselectAll() {
		int unitCount = this.units.size();
		int buildingCount = this.buildings.size();
		for (int k = 0; k < buildingCount; k++)
			((Sprite) this.buildings.elementAt(k)).deselect();
		for (int k = 0; k < unitCount; k++)
			((Sprite) this.units.elementAt(k)).deselect();
	}
}
