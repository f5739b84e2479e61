/*
 * Starts each game at the title and plays it through Phone's keys and ticks. Extra buildings and
 * units are put straight into a side's lists, then the tests check positions, resources,
 * population, menu masks and pixels of the drawn screen. Positions are in pixels, 16 per tile, so
 * x << 4 is a tile's left edge and adding 8 gives its centre. The starting sides come from stage 1
 * of the packs. Our core stands at tile (3, 3) with a harvester, two infantry and a tank around
 * (6, 7), and the enemy core stands at (25, 17).
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The jobs of play, each driven with the phone's keys from a game started at the title. */
public class PlayTest {
    /** Built or trained at once, at full health. */
    static Sprite ready(Sprite sprite) {
        // Phase 0 skips building or training. Health is stored at ten times the table value, so
        // type 9 gets 200.
        sprite.setPhase(0);
        sprite.health = Sprite.healthTable[sprite.type] * 10;
        return sprite;
    }

    static int pixel(Phone p, int x, int y) {
        int[] rgb = new int[1];
        p.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB, and the mask drops alpha so tests compare plain 0xRRGGBB colours.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void trainUnitBesideItsBuildingUntilThePopulationLimit() throws Exception {
        Phone p = new Phone().play();
        Level lev = p.map().player;
        // Type 2's menu has training icon 10 in slot 0, so KEY_5 on the building and then RIGHT
        // train a unit of type 9, which costs one population point.
        ready(lev.addBuilding(2, 6 << 4, 3 << 4));
        int units = lev.units.size(), used = lev.used;
        p.cursor(6, 3);
        p.press(Phone.KEY_5, Phone.RIGHT);
        assertEquals(units + 1, lev.units.size());
        Creature trained = (Creature) lev.units.lastElement();
        assertEquals(9, trained.type);
        assertEquals(used + 1, lev.used);
        // The trained unit must stand in the 4 by 4 tile area from (5, 2), which rings the 2 by 2
        // building at (6, 3).
        assertTrue(MapScreen.rectOverlaps(trained.posX, trained.posY, 5 << 4, 2 << 4, 4 << 4, 4 << 4));

        // With used at capacity the same keys open state 6 instead and add no unit. SOFT_RIGHT
        // then returns to play.
        lev.used = lev.capacity;
        p.press(Phone.KEY_5, Phone.RIGHT);
        assertEquals(6, p.view.state);
        assertEquals(units + 1, lev.units.size());
        p.press(Phone.SOFT_RIGHT);
        assertEquals(16, p.view.state);
    }

    @Test
    public void attackFiresUntilTheEnemyDiesWithAnExplosionAndIsRemoved() throws Exception {
        Phone p = new Phone().play();
        MapScreen m = p.map();
        Creature tank = Phone.unit(m.player, 10);
        Sprite foe = ready(m.enemy.addUnit(9, (7 << 4) + 8, (9 << 4) + 8));
        foe.health = 1500;
        p.cursor(tank.posX >> 4, tank.posY >> 4);
        // The tank stands on tile (6, 8), so KEY_8 and KEY_6 move the cursor onto the foe at (7,
        // 9). cursorMode 1 is expected there before KEY_5 sets the target.
        p.press(Phone.KEY_5, Phone.KEY_8, Phone.KEY_6);
        assertEquals(1, m.cursorMode);
        p.press(Phone.KEY_5);
        assertSame(foe, tank.target);
        p.frames(20);
        assertTrue(foe.health < 1500);
        // Frames run until the foe reaches phase 1, the phase with health 0 in which the explosion
        // is drawn. The loop gives up after 1000 frames.
        for (int i = 0; i < 1000 && foe.phase != 1; i++)
            p.frames(1);
        assertEquals(1, foe.phase);
        assertEquals(0, foe.health);

        // The explosion stands on the unit's screen position, also with the view scrolled.
        m.tileMap.scrollTo(2, 3);
        // On a black background, any colour the explosion paints at the foe's scrolled screen
        // position reads as nonzero.
        p.g.setColor(0);
        p.g.fillRect(0, 0, 176, 204);
        foe.paintSprite(p.g);
        assertTrue(pixel(p, m.tileMap.toScreenX(foe.posX), m.tileMap.toScreenY(foe.posY)) != 0);
        // Eight more ticks end the explosion and take the foe out of the enemy's list.
        p.ticks(8);
        assertFalse(m.enemy.units.contains(foe));
    }

    @Test
    public void cursorMovesScrollsTheMapAndFogLiftsAroundOurSide() throws Exception {
        Phone p = new Phone().play();
        TileMap level = p.map().tileMap;
        assertEquals(4, level.cursorTileX);
        assertEquals(4, level.cursorTileY);
        // From (4, 4), KEY_6 and KEY_4 cancel out and KEY_2 moves up to row 3. Ten KEY_8 presses
        // then go down to row 13 and scroll the view.
        p.press(Phone.KEY_6, Phone.KEY_2, Phone.KEY_4);
        assertEquals(4, level.cursorTileX);
        assertEquals(3, level.cursorTileY);
        int top = level.viewTileY;
        for (int i = 0; i < 10; i++)
            p.press(Phone.KEY_8);
        assertEquals(13, level.cursorTileY);
        assertTrue(level.viewTileY > top);
        // Fog is clear near our units at (6, 6) and still set on the enemy core at (25, 17). The
        // start figures are 1000 resources, capacity 10 from the core, and 5 used by the four
        // units: 1 + 1 + 1 + 2.
        assertTrue(TileMap.isBitClear(level.fogBits, 6, 6));
        assertTrue(TileMap.isBitSet(level.fogBits, 25, 17));
        assertEquals(1000, p.map().player.resources);
        assertEquals(10, p.map().player.capacity);
        assertEquals(5, p.map().player.used);
    }

    @Test
    public void buildMenuPagesAndHidesOptionsNeedingABuildingWeLack() throws Exception {
        // KEY_5 on the start cursor (4, 4) opens the core's menu, state 1, with all four slots
        // enabled, one byte per slot.
        Phone p = new Phone().play().press(Phone.KEY_5);
        BuildMenu menu = p.map().buildMenu;
        assertTrue(menu.visible);
        assertEquals(Sprite.menuTable[0], menu.stateIndex);
        assertEquals(0x01010101, menu.actionMask);
        // Each UP takes the page icon in slot 3, so state 1 turns to 2 and then 2 to 3. In state
        // 3, slot 0's icon needs building type 6, so its mask byte is 0.
        p.press(Phone.UP, Phone.UP);
        assertEquals(3, menu.stateIndex);
        assertEquals(0, menu.actionMask & 0xff);
        p.map().player.addBuilding(6, 6 << 4, 3 << 4);
        // With a type 6 building added, three UPs go from state 3 to 1, to 2 and back to 3, and
        // the same slot is now enabled.
        p.press(Phone.UP, Phone.UP, Phone.UP);
        assertEquals(3, menu.stateIndex);
        assertEquals(1, menu.actionMask & 0xff);
    }

    @Test
    public void placeABuildingNextToOursPayingTickByTick() throws Exception {
        Phone p = new Phone().play();
        MapScreen m = p.map();
        // RIGHT picks slot 0 of the core menu, icon 13, building type 1. The cursor then sits at
        // (6, 7), where the building can't go, so the placement cursor is drawn red.
        p.press(Phone.KEY_5, Phone.RIGHT, Phone.KEY_6, Phone.KEY_6, Phone.KEY_8, Phone.KEY_8, Phone.KEY_8);
        assertEquals(3, m.cursorMode);
        assertEquals(1, m.selectedBuild);
        assertFalse(m.canBuild);
        assertEquals(0xff0000, pixel(p, m.tileMap.getCursorScreenX() + 1, m.tileMap.getCursorScreenY() + 1));
        // Four KEY_2 presses bring the cursor to (6, 3), beside the core, and it turns green.
        p.press(Phone.KEY_2, Phone.KEY_2, Phone.KEY_2, Phone.KEY_2);
        assertTrue(m.canBuild);
        assertEquals(0x00ff00, pixel(p, m.tileMap.getCursorScreenX() + 1, m.tileMap.getCursorScreenY() + 1));
        int buildings = m.player.buildings.size();
        p.press(Phone.KEY_5);
        assertEquals(buildings + 1, m.player.buildings.size());
        Sprite house = (Sprite) m.player.buildings.lastElement();
        assertEquals(6 << 4, house.posX);
        assertEquals(3 << 4, house.posY);
        // Placing pays only part of the 200 price at once. After 12 build ticks the phase is 0 and
        // exactly 200 has been paid.
        int price = Sprite.priceTable[1] * 10, ticks = Sprite.buildTicksTable[1], paid = 1000 - m.player.resources;
        assertTrue(paid > 0 && paid < price);
        p.ticks(ticks);
        assertEquals(0, house.phase);
        assertEquals(1000 - price, m.player.resources);
    }

    @Test
    public void sellAskedFirstRefundsAndRemovesOrKeepsTheBuilding() throws Exception {
        Phone p = new Phone().play();
        Level lev = p.map().player;
        Sprite house = ready(lev.addBuilding(1, 6 << 4, 3 << 4));
        p.cursor(6, 3);
        // Housing's menu has sell icon 7 in slot 2, so DOWN asks first in state 6. SOFT_LEFT
        // declines and keeps the building.
        p.press(Phone.KEY_5, Phone.DOWN);
        assertEquals(6, p.view.state);
        p.press(Phone.SOFT_LEFT);
        assertEquals(16, p.view.state);
        assertTrue(lev.buildings.contains(house));
        // SOFT_RIGHT confirms the sale. Half the 200 price, 100, comes back, and the 8 places of
        // room the housing added are gone.
        p.press(Phone.KEY_5, Phone.DOWN, Phone.SOFT_RIGHT);
        assertEquals(16, p.view.state);
        assertFalse(lev.buildings.contains(house));
        assertEquals(1000 + Sprite.priceTable[1] * 5, lev.resources);
        assertEquals(10, lev.capacity);
    }

    @Test
    public void selectedUnitMovesWhereTheCursorSends() throws Exception {
        Phone p = new Phone().play();
        Creature tank = Phone.unit(p.map().player, 10);
        p.cursor(6, 8);
        // The cursor starts on the tank's tile (6, 8). After selecting, three KEY_8 presses move
        // it to (6, 11), where cursorMode 2 is expected, and KEY_5 sends the tank there.
        p.press(Phone.KEY_5, Phone.KEY_8, Phone.KEY_8, Phone.KEY_8);
        assertEquals(2, p.map().cursorMode);
        p.press(Phone.KEY_5);
        p.ticks(40);
        assertEquals(6, tank.posX >> 4);
        assertEquals(11, tank.posY >> 4);

        // Stopped by the wall below, it steps straight left along it.
        java.util.Arrays.fill(p.map().tileMap.fogBits, (byte) 0);
        // Stage 1's wall in row 16 runs from x 12 to 14, so the tank at the bottom of tile (13,
        // 15) can't go down toward (13, 20). It turns to facing 4, left, and moves its step of 2
        // pixels.
        tank.posX = (13 << 4) + 8;
        tank.posY = (15 << 4) + 15;
        tank.setTargetTile(13, 20);
        p.ticks(1);
        assertEquals(4, tank.facing);
        assertEquals((13 << 4) + 6, tank.posX);
        assertEquals((15 << 4) + 15, tank.posY);
    }

    @Test
    public void harvesterMinesTheNearestMineralThenPaysAtTheCore() throws Exception {
        Phone p = new Phone().play();
        MapScreen m = p.map();
        Creature harvester = Phone.unit(m.player, 8);
        boolean mined = false;
        // Ticks until resources move away from 1000, at most 600 times, noting whether the
        // harvester ever stood on a tile whose flag is 2.
        for (int i = 0; i < 600 && m.player.resources == 1000; i++) {
            p.ticks(1);
            mined |= TileMap.tileFlags[m.tileMap.getTileType(harvester.posX >> 4, harvester.posY >> 4)] == 2;
        }
        assertTrue(mined);
        p.ticks(40);
        // The loop ends once resources leave 1000, and 40 more ticks are expected to bring them to
        // exactly 2000.
        assertEquals(2000, m.player.resources);
    }

    @Test
    public void turretAndIdleUnitsFireByThemselves() throws Exception {
        Phone p = new Phone().play();
        MapScreen m = p.map();
        // The unit named far stands about two tiles from the turret at (10, 12) and must become
        // its target. The unit named near is three rows below our infantry, so its damage is
        // expected from our idle units.
        Sprite turret = ready(m.player.addBuilding(4, 10 << 4, 12 << 4));
        Sprite far = ready(m.enemy.addUnit(9, (12 << 4) + 8, (13 << 4) + 8));
        Sprite near = ready(m.enemy.addUnit(9, (6 << 4) + 8, (10 << 4) + 8));
        p.ticks(30);
        assertSame(far, turret.target);
        assertTrue(far.health < 200);
        assertTrue(near.health < 200);
    }

    @Test
    public void minimapUnderFogNeedsARadar() throws Exception {
        // Without a type 6 building KEY_0 leaves the minimap off. With one, KEY_0 turns it on and
        // then off again.
        Phone p = new Phone().play().press(Phone.KEY_0);
        assertFalse(p.map().showMinimap);
        p.map().player.addBuilding(6, 6 << 4, 3 << 4);
        p.press(Phone.KEY_0);
        assertTrue(p.map().showMinimap);
        p.press(Phone.KEY_0);
        assertFalse(p.map().showMinimap);
    }

    @Test
    public void keyThreeAndLeftSoftKeyCloseTheMenuAndCentreOnTheCore() throws Exception {
        // With the menu open, three KEY_6 presses and a KEY_8 still move the cursor to x 7. KEY_3
        // then closes the menu and clears the selection while the cursor stays at x 7, and
        // SOFT_LEFT brings the cursor back to (4, 4).
        Phone p = new Phone().play().press(Phone.KEY_5, Phone.KEY_6, Phone.KEY_6, Phone.KEY_6, Phone.KEY_8);
        MapScreen m = p.map();
        p.press(Phone.KEY_3);
        assertFalse(m.buildMenu.visible);
        assertNull(m.player.findSelected());
        assertEquals(7, m.tileMap.cursorTileX);
        p.press(Phone.SOFT_LEFT);
        assertEquals(4, m.tileMap.cursorTileX);
        assertEquals(4, m.tileMap.cursorTileY);
    }
}
