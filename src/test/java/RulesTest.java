/*
 * Checks the helpers that play and menus rest on: angle and direction lookup, wrapping steps, pack
 * frames with their image cache and side palettes, bit grids, and the scrolling map view. It also
 * covers a side's population, placement and tile kinds, payment and damage, the save store and
 * ConfigData. Most cases run on a game started by Phone, so the data come from the packs, such as
 * stage 1's 32 by 24 map.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on, with the real data packs. */
public class RulesTest {
    @Test
    public void angleTableGivesSinCosAngleAndKeypadDirection() {
        // Sine and cosine are scaled by 1024, so cos 300 is 512. angleOf takes x and y and answers
        // whole degrees, 90 for any point straight below.
        assertEquals(1024, AngleTable.cos(0));
        assertEquals(-1024, AngleTable.cos(180));
        assertEquals(512, AngleTable.cos(300));
        assertEquals(1024, AngleTable.sin(90));
        assertEquals(-1024, AngleTable.sin(270));
        assertEquals(0, AngleTable.angleOf(10, 0));
        assertEquals(90, AngleTable.angleOf(0, 5));
        assertEquals(225, AngleTable.angleOf(-10, -10));
        assertEquals(315, AngleTable.angleOf(10, -10));
        assertEquals(90, AngleTable.angleOf(1, 1000));
        // Directions follow a 3 by 3 keypad grid. 350 gives 6, right. 90 gives 8, below, as y
        // grows downward. 225 gives 1, up-left, 270 gives 2, up, and 360 gives 5.
        assertEquals(6, AngleTable.angleToDirection(350));
        assertEquals(8, AngleTable.angleToDirection(90));
        assertEquals(1, AngleTable.angleToDirection(225));
        assertEquals(2, AngleTable.angleToDirection(270));
        assertEquals(5, AngleTable.angleToDirection(360));
    }

    @Test
    public void wrapStepsStayInsideTheBound() {
        // With bound 5, index 4 steps to 0 only when wrapping and otherwise stays at 4. Likewise 0
        // stays 0 without wrap.
        assertEquals(0, GameView.wrapIncrement(4, 5, true));
        assertEquals(4, GameView.wrapIncrement(4, 5, false));
        assertEquals(4, GameView.wrapDecrement(0, 5, true));
        assertEquals(0, GameView.wrapDecrement(0, 5, false));
        assertEquals(2, GameView.wrapDecrement(3, 5, true));
    }

    @Test
    public void frameSetSeeksFramesCachesImagesAndPatchesTheSidePalette() throws Exception {
        Phone p = new Phone();
        // Pack m holds 12 frames, four per stage, and its first byte is one more than that, 13.
        FrameSet stages = new FrameSet('m', 0, 0);
        assertEquals(13, stages.frameCount);
        // Frame 4 starts stage 2, whose map begins with its height 32 and width 40.
        DataInputStream stage2 = stages.seek(4);
        assertEquals(32, stage2.readUnsignedByte());
        assertEquals(40, stage2.readUnsignedByte());
        stages.close();

        FrameSet sprites = new FrameSet('c', 37, 4);
        // Frame 1 is unit look 0 facing 1, which is 14 pixels wide. Frame 37 is past the last
        // frame, 36, and gives width 0.
        assertEquals(14, sprites.getFrameWidth(1));
        assertEquals(0, sprites.getFrameWidth(37));
        Image[] shown = new Image[6];
        // The cache holds four images. Frame 1 is shown three times, then frames 2 to 5.
        // Afterwards frame 1 is still the cached image, while frame 2 has been rebuilt.
        for (int i = 1; i <= 5; i++) {
            sprites.showFrame(i);
            shown[i] = sprites.currentImage;
            if (i == 1) {
                sprites.showFrame(1);
                sprites.showFrame(1);
            }
        }
        sprites.showFrame(1);
        assertSame(shown[1], sprites.currentImage);
        sprites.showFrame(2);
        assertNotSame(shown[2], sprites.currentImage);

        int[] ours = new int[1], theirs = new int[1];
        sprites.showFrameWithPalette(1, p.map().unitPalettes, 0);
        // Pixel (7, 1) of the 14-pixel unit lies 6 from the centre (7, 7). That puts it inside the
        // outer disc of palette index 1 but outside the inner disc, so it takes each side's first
        // colour.
        sprites.currentImage.getRGB(ours, 0, 1, 7, 1, 1, 1);
        sprites.showFrameWithPalette(1, p.map().unitPalettes, 1);
        sprites.currentImage.getRGB(theirs, 0, 1, 7, 1, 1, 1);
        assertEquals(0x3070ff, ours[0] & 0xffffff);
        assertEquals(0xe03030, theirs[0] & 0xffffff);
    }

    static int[] view(Phone p, TileMap level) {
        // The map view is 176 by 160 pixels, painted from y 22 down, so the pixels are read from
        // that band.
        int[] rgb = new int[176 * 160];
        level.paintView(p.g);
        p.screen.getRGB(rgb, 0, 176, 0, 22, 176, 160);
        return rgb;
    }

    @Test
    public void tileMapBitGridsClipRingBufferScrollsAndFindsTheNearestMineral() throws Exception {
        Phone p = new Phone().play();
        TileMap level = p.map().tileMap;
        byte[] bits = new byte[(32 >> 3) * 24];
        // Rows are 32 bits, four bytes. x -1 is clipped, so the region covers x 0 to 1 on rows 2
        // and 3.
        TileMap.setRegion(bits, -1, 2, 3, 2);
        assertTrue(TileMap.isBitSet(bits, 0, 2) && TileMap.isBitSet(bits, 1, 3));
        assertFalse(TileMap.isBitSet(bits, 2, 2));
        // A region from x 31 to 34 is clipped at 31, and nothing spills into bit 0 of the next
        // row.
        TileMap.setRegion(bits, 31, 5, 4, 1);
        assertTrue(TileMap.isBitSet(bits, 31, 5));
        assertFalse(TileMap.isBitSet(bits, 0, 6));
        // Clearing column 0 of rows 2 and 3 leaves (1, 3) set. The wide query over x 2 to 30, rows
        // 0 to 4, finds no set bit.
        TileMap.clearRegion(bits, 0, 2, 1, 2);
        assertTrue(TileMap.isBitClear(bits, 0, 3));
        assertTrue(TileMap.anyBitSet(bits, 1, 3, 1, 1));
        assertFalse(TileMap.anyBitSet(bits, 2, 0, 29, 5));

        // Scrolled in steps, the ring buffer shows what a full redraw at that place shows.
        java.util.Arrays.fill(level.fogBits, (byte) 0);
        // With the fog cleared, the compared pixels depend only on tiles.
        level.scrollTo(0, 0);
        // From (0, 0), scrolling 3 rows moves 48 pixels and 2 columns move 32.
        assertEquals(48, level.scrollRows(3));
        assertEquals(32, level.scrollColumns(2));
        assertEquals(3, TileMap.subTileY);
        int[] stepped = view(p, level), redrawn;
        level.scrollTo(2, 3);
        redrawn = view(p, level);
        // Scrolling in steps and a full redraw at tile (2, 3) must give the same view.
        assertArrayEquals(redrawn, stepped);
        // Asking for 5 rows back from row 3 stops at row 0, a scroll of 48 pixels.
        assertEquals(-48, level.scrollRows(-5));
        assertEquals(0, level.viewTileY);
        // The view is 11 by 10 tiles, so on the 32 by 24 map it stops at (21, 14) and can't scroll
        // further right.
        level.scrollTo(100, 100);
        assertEquals(32 - 11, level.viewTileX);
        assertEquals(24 - 10, level.viewTileY);
        assertEquals(0, level.scrollColumns(1));
        // Five tiles right of the view's left edge is x 80. Two rows down is 22 + 32, the band's
        // top plus two tiles.
        assertEquals(80, level.toScreenX((level.viewTileX + 5) << 4));
        assertEquals(22 + 32, level.toScreenY((level.viewTileY + 2) << 4));

        // The answer packs the row above the column, y << 8 | x. From (4, 7) the nearest mineral
        // is (9, 5), a corner of the block at x 9 to 11, y 3 to 5.
        assertEquals((5 << 8) + 9, level.findNearestMineral(4, 7));

        // Tile ids above 127: 200 is a mineral, 201 solid. The next Phone loads the real flags.
        byte[] tiles = new byte[2 + 16 * 16];
        // A map frame holds its height, its width, then one byte per tile, row by row. Index 2 +
        // 16 * 5 + 9 is row 5, column 9.
        tiles[0] = tiles[1] = 16;
        tiles[2 + 16 * 5 + 9] = (byte) 200;
        tiles[2 + 16 * 5 + 10] = (byte) 201;
        TileMap.tileFlags = new byte[256];
        TileMap.tileFlags[200] = 2;
        TileMap.tileFlags[201] = 1;
        TileMap big = new TileMap(p.map(), new DataInputStream(new ByteArrayInputStream(tiles)));
        assertTrue(TileMap.isBitSet(big.solidBits, 10, 5));
        assertEquals((5 << 8) + 9, big.findNearestMineral(2, 2));
        assertEquals(200, big.getTileType(9, 5));
    }

    @Test
    public void levelCountsPopulationPlacesNextToOurBuildingsAndTellsTileKinds() throws Exception {
        MapScreen m = new Phone().play().map();
        Level lev = m.player;
        // Capacity is 10 with 5 used, so 4 more fit and 5 don't.
        assertTrue(lev.hasRoomFor(4));
        assertFalse(lev.hasRoomFor(5));
        // Housing adds 8 room, raising capacity to 18, and sets bit 1 << type in occupiedMask.
        // Removing the housing takes both back.
        Sprite house = lev.addBuilding(1, 6 << 4, 3 << 4);
        assertEquals(18, lev.capacity);
        assertTrue((lev.occupiedMask & 2) != 0);
        lev.removeBuilding(lev.buildings.indexOf(house));
        assertEquals(10, lev.capacity);
        assertEquals(0, lev.occupiedMask & 2);

        // (6, 3) lies right beside the core at 3 to 5 and may be used. (7, 3) leaves a gap, (5, 3)
        // overlaps the core, and (1, 0) is on the border wall, so none of those may.
        assertTrue(lev.canPlaceRect(6 << 4, 3 << 4, 32, 32));
        assertFalse(lev.canPlaceRect(7 << 4, 3 << 4, 32, 32));
        assertFalse(lev.canPlaceRect(5 << 4, 3 << 4, 32, 32));
        assertFalse(lev.canPlaceRect(1 << 4, 0, 32, 32));
        // The slot (2, 2) is just above and left of the core's corner tile (3, 3).
        assertEquals((2 << 8) + 2, lev.findSpawnSlot((Sprite) lev.buildings.elementAt(0)));

        // The tiles checked below are a revealed border wall, our infantry, the enemy unit and
        // building just added, our core, open ground, and the enemy core under fog.
        m.enemy.addUnit(9, (7 << 4) + 8, (9 << 4) + 8);
        m.enemy.addBuilding(4, 6 << 4, 2 << 4);
        m.tileMap.revealTile(0, 4);
        assertEquals(-1, lev.tileKind(0, 4));
        assertEquals(-2, lev.tileKind(6, 7));
        assertEquals(-3, lev.tileKind(7, 9));
        assertEquals(-4, lev.tileKind(6, 2));
        assertEquals(1, lev.tileKind(4, 4));
        assertEquals(0, lev.tileKind(5, 6));
        assertEquals(2, lev.tileKind(25, 17));

        // Units start as harvester, infantry, infantry, tank. Phase -1 on the first and third
        // removes them with the order kept and frees 1 + 1 of the 5 used.
        Object second = lev.units.elementAt(1), fourth = lev.units.elementAt(3);
        ((Sprite) lev.units.elementAt(0)).setPhase(-1);
        ((Sprite) lev.units.elementAt(2)).setPhase(-1);
        lev.updateAll();
        assertEquals(2, lev.units.size());
        assertSame(second, lev.units.elementAt(0));
        assertSame(fourth, lev.units.elementAt(1));
        assertEquals(3, lev.used);
    }

    @Test
    public void buildingsAndUnitsPayTickByTickTakeDamageDieAndKeepOffSolidTiles() throws Exception {
        Phone p = new Phone().play();
        Level lev = p.map().player;
        // Only 50 of the housing's 200 price is available. After 20 ticks, more than its 12 build
        // ticks, it sits in phase 2 with resources spent down to 0.
        lev.resources = 50;
        Sprite house = lev.addBuilding(1, 6 << 4, 3 << 4);
        p.ticks(20);
        assertEquals(2, house.phase);
        assertEquals(0, lev.resources);
        int paid = 50 - lev.resources;
        // With money back, it finishes and charges the remaining 150, leaving 1000 - 150 = 850.
        lev.resources = 1000;
        p.ticks(20);
        assertEquals(0, house.phase);
        assertEquals(1000 - (200 - paid), lev.resources);

        Creature soldier = Phone.unit(lev, 9);
        // From 200 health with armour 1, a hit of 15 leaves 200 - 29 = 171.
        assertEquals(200 - (15 + 15 - Sprite.armorTable[9]), soldier.takeDamage(15));
        // At 1 health any hit, even 0, kills. The unit goes to phase 1, then to phase -1 after six
        // updates.
        soldier.health = 1;
        assertEquals(0, soldier.takeDamage(0));
        assertEquals(1, soldier.phase);
        for (int i = 0; i < 6; i++)
            soldier.update();
        assertEquals(-1, soldier.phase);

        Creature tank = Phone.unit(lev, 10);
        // Driving left toward x 8 runs into column 0, the border wall. No update may leave the
        // tank on a solid tile.
        tank.setTargetPixel(8, tank.posY);
        for (int i = 0; i < 200; i++) {
            tank.update();
            assertTrue(TileMap.isBitClear(p.map().tileMap.solidBits, tank.posX >> 4, tank.posY >> 4));
        }
    }

    @Test
    public void saveDataStartsEmptyAndKeepsTheUnlock() throws Exception {
        // A fresh emulator gives an empty store, so firstRun is set and byte 0 reads 0.
        Phone.emulator();
        SaveData first = new SaveData();
        assertTrue(first.firstRun);
        assertEquals(0, first.getByte(0));
        first.setByte((byte) 3, 0);
        first.setByte((byte) 5, 1);
        first.save();
        SaveData again = new SaveData();
        assertFalse(again.firstRun);
        assertEquals(3, again.getByte(0));
        // After the reload only byte 0 comes back, and byte 1 reads 0 again.
        assertEquals(0, again.getByte(1));
    }

    @Test
    public void configDataReadsOnlyItsOwnItems() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two UTF items are followed by an int that belongs to whatever data comes next.
        out.writeShort(2);
        out.writeUTF("236040");
        out.writeUTF("\u6307\u6325\u5b98");
        out.writeInt(7);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        ConfigData config = new ConfigData(in);
        assertEquals(2, config.count);
        assertEquals("236040", config.getItemText(0));
        assertEquals("\u6307\u6325\u5b98", config.getItemText(1));
        // The int is still next in the stream, so the constructor read exactly its own bytes.
        assertEquals(7, in.readInt());

        // Ten bytes hold the count and the first item, 2 + 2 + 6 bytes. The second read fails, so
        // count stays 1.
        ConfigData cut = new ConfigData(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray(), 0, 10)));
        assertEquals(1, cut.count);
    }
}
