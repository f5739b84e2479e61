import static org.junit.Assert.*;

import org.junit.Test;

/** The jobs of play, each driven with the phone's keys from a game started at the title. */
public class PlayTest {
    static Creature unit(Level side, int type) {
        for (int i = 0; i < side.units.size(); i++)
            if (((Sprite) side.units.elementAt(i)).type == type)
                return (Creature) side.units.elementAt(i);
        return null;
    }

    static int pixel(Phone p, int x, int y) {
        int[] rgb = new int[1];
        p.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void trainUnitBesideItsBuildingUntilThePopulationLimit() throws Exception {
        Phone p = new Phone().play();
        Level lev = p.map().lev;
        Sprite barracks = lev.addBuilding(2, 6 << 4, 3 << 4);
        barracks.setPhase(0);
        int units = lev.units.size(), used = lev.used;
        p.cursor(6, 3);
        p.press(Phone.KEY_5, Phone.RIGHT);
        assertEquals(units + 1, lev.units.size());
        Creature trained = (Creature) lev.units.lastElement();
        assertEquals(9, trained.type);
        assertEquals(used + 1, lev.used);
        assertTrue(MapScreen.rectOverlaps(trained.speedLevel, trained.tileY, 5 << 4, 2 << 4, 4 << 4, 4 << 4));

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
        Creature tank = unit(m.lev, 10);
        Sprite foe = m.enemy.addUnit(9, (7 << 4) + 8, (9 << 4) + 8);
        foe.setPhase(0);
        foe.health = 1500;
        p.cursor(tank.speedLevel >> 4, tank.tileY >> 4);
        p.press(Phone.KEY_5, Phone.KEY_8, Phone.KEY_6);
        assertEquals(1, m.ag_statis);
        p.press(Phone.KEY_5);
        assertSame(foe, tank.target);
        p.frames(20);
        assertTrue(foe.health < 1500);
        for (int i = 0; i < 1000 && foe.phase != 1; i++)
            p.frames(1);
        assertEquals(1, foe.phase);
        assertEquals(0, foe.health);

        // The explosion stands on the unit's screen position, also with the view scrolled.
        m.level.scrollTo(2, 3);
        p.g.setColor(0);
        p.g.fillRect(0, 0, 176, 204);
        foe.paintSprite(p.g);
        assertTrue(pixel(p, m.level.toScreenX(foe.speedLevel), m.level.toScreenY(foe.tileY)) != 0);
        p.ticks(8);
        assertFalse(m.enemy.units.contains(foe));
    }
}
