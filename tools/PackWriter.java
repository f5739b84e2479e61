/*
 * Builds every data pack the game reads and writes them as files: two image packs, the tiles with
 * their flags, three stages, building and unit images, and a short MIDI tune. pack() joins each
 * pack's frames behind an offset table. Picture is a small indexed-colour canvas that encodes its
 * own PNG, and tables and texts go through DataOutputStream in big-endian order. main fixes which
 * frame lands at which index, and the game finds frames by that index.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the game's data packs l, r, p, m, c and a0 into the folder given as the argument:
 * java tools/PackWriter.java src/main/resources
 * The art is a blank placeholder of flat colour shapes. A pack is an unsigned byte N, N big-endian
 * offsets, then the frame bytes; frame i runs from offsets[i] to offsets[i+1].
 */
public class PackWriter {
    /** One palette for buildings and units; index 1 and 11 are the side's colours. */
    static final int[] PALETTE = { 0x000000, 0, 0x404040, 0xb0b0b0, 0xe0c040, 0x40b040, 0x906030,
            0xffffff, 0x40c0c0, 0xa050c0, 0xf08020, 0 };
    /**
     * Colour pairs for side 0 and side 1, which sidePalette puts into palette indexes 1 and 11.
     */
    static final int[][] SIDE_COLOURS = { { 0x3070ff, 0x183880 }, { 0xe03030, 0x701818 } };
    /** Building sheet colour of types 0-7 and their tile place, footprint in tiles. */
    static final int[][] BUILDINGS = { { 4, 0, 0, 3, 3 }, { 3, 3, 0, 2, 2 }, { 5, 5, 0, 2, 2 },
            { 6, 7, 0, 3, 2 }, { 2, 10, 0, 1, 1 }, { 10, 11, 0, 2, 2 }, { 8, 13, 0, 2, 2 }, { 9, 3, 2, 2, 2 } };
    static final int[] UNIT_COLOURS = { 4, 5, 6, 9 };
    static final int[] UNIT_SIZES = { 14, 10, 14, 12 };

    public static void main(String[] args) throws IOException {
        // Uses the resource folder when no argument is given.
        String dir = args.length > 0 ? args[0] : "src/main/resources";
        write(dir + "/l", pack(splash(), logo()));
        // Frame order inside r is the index the game reads each frame by. The palette table is
        // written twice, as two separate frames.
        write(dir + "/r", pack(title(), overlay(), paletteTable(), paletteTable(), explosions(), impacts(),
                panel(), icons(), tables(), config(HELP)));
        write(dir + "/p", tilePack());
        write(dir + "/m", stagePack());
        write(dir + "/c", spritePack());
        write(dir + "/a0", midi());
    }

    // ---------------------------------------------------------------- containers

    static void write(String path, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
        }
    }

    static byte[] pack(byte[]... frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // N is the frame count plus 1 because the table stores each frame's start and the final
        // end. For frames of 3 and 5 bytes the header is 3, then the offsets 0, 3 and 8.
        out.writeByte(frames.length + 1);
        int offset = 0;
        out.writeInt(0);
        for (byte[] frame : frames) {
            // Offsets run from the end of the header, not from the start of the file.
            offset += frame.length;
            out.writeInt(offset);
        }
        for (byte[] frame : frames)
            out.write(frame);
        return bytes.toByteArray();
    }

    /** ConfigData: an unsigned short count, then each item as a UTF string. */
    static byte[] config(String... items) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeUTF puts a 2-byte length before each item, so a six-character ASCII item takes 8
        // bytes.
        out.writeShort(items.length);
        for (String item : items)
            out.writeUTF(item);
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- PNG

    /** An 8-bit palette image; PLTE follows IHDR at once, so the game can patch it at byte 41. */
    static class Picture {
        final int width, height;
        final byte[] pixels;
        final int[] palette;

        /**
         * Pixels are palette indexes, one byte each, row by row, and all of them start as the
         * background index.
         */
        Picture(int width, int height, int[] palette, int background) {
            this.width = width;
            this.height = height;
            this.palette = palette;
            pixels = new byte[width * height];
            java.util.Arrays.fill(pixels, (byte) background);
        }

        Picture rect(int x, int y, int w, int h, int colour) {
            // Clipped to the picture, so shapes may run past any edge.
            for (int j = Math.max(0, y); j < Math.min(height, y + h); j++)
                for (int i = Math.max(0, x); i < Math.min(width, x + w); i++)
                    pixels[j * width + i] = (byte) colour;
            return this;
        }

        Picture frame(int x, int y, int w, int h, int colour) {
            // Draws a one-pixel outline as four thin rects: top, bottom, left and right.
            return rect(x, y, w, 1, colour).rect(x, y + h - 1, w, 1, colour).rect(x, y, 1, h, colour)
                    .rect(x + w - 1, y, 1, h, colour);
        }

        Picture disc(int cx, int cy, int r, int colour) {
            // Keeps points with i² + j² ≤ r², a filled disc 2r + 1 pixels across.
            for (int j = -r; j <= r; j++)
                for (int i = -r; i <= r; i++)
                    if (i * i + j * j <= r * r)
                        rect(cx + i, cy + j, 1, 1, colour);
            return this;
        }

        byte[] png(boolean transparentZero) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // After the 8-byte signature, the IHDR chunk takes 4 + 4 + 13 + 4 = 25 bytes. PLTE
            // therefore starts at byte 33, and its colour data at byte 41, after its length and
            // type.
            out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            // Bit depth 8, colour type 3 for palette entries, then compression, filter and
            // interlace methods all 0.
            h.write(new byte[] { 8, 3, 0, 0, 0 });
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "PLTE", rgb(palette));
            // A single alpha byte covers entry 0 only, so index 0 is fully transparent and every
            // other entry stays opaque.
            if (transparentZero)
                chunk(out, "tRNS", new byte[] { 0 });
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(data)) {
                for (int y = 0; y < height; y++) {
                    // Each scanline starts with filter type 0, meaning no filter.
                    z.write(0);
                    z.write(pixels, y * width, width);
                }
            }
            // The try block has closed the deflater by now, so the compressed data is complete.
            chunk(out, "IDAT", data.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return bytes.toByteArray();
        }
    }

    static byte[] rgb(int[] palette) {
        byte[] bytes = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            // Keeps the low 24 bits as R, G and B; the byte casts drop everything above.
            bytes[i * 3] = (byte) (palette[i] >> 16);
            bytes[i * 3 + 1] = (byte) (palette[i] >> 8);
            bytes[i * 3 + 2] = (byte) palette[i];
        }
        return bytes;
    }

    static int crc(String type, byte[] data) {
        CRC32 crc = new CRC32();
        // The PNG CRC covers the chunk type and data, but not the length.
        crc.update(type.getBytes());
        crc.update(data);
        return (int) crc.getValue();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        // Writes the PNG chunk layout: length, type, data, then CRC.
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt(crc(type, data));
    }

    static int[] sidePalette(int side) {
        // Cloned so PALETTE keeps its zero entries for the next call.
        int[] palette = PALETTE.clone();
        palette[1] = SIDE_COLOURS[side][0];
        palette[11] = SIDE_COLOURS[side][1];
        return palette;
    }

    /** A byte n, then for each side n*3 palette bytes and the PLTE CRC over them. */
    static byte[] paletteTable() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 12 entries give 36 colour bytes per side plus a 4-byte CRC. That is the same PLTE data
        // and CRC a sprite's PNG carries from byte 41, so either side's block can replace it.
        out.writeByte(PALETTE.length);
        for (int side = 0; side < 2; side++) {
            byte[] plte = rgb(sidePalette(side));
            out.write(plte);
            out.writeInt(crc("PLTE", plte));
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- l and r images

    static final int[] SCREEN = { 0xffffff, 0x102040, 0x3070ff, 0xe0c040, 0x40b040, 0x000000, 0x806040 };

    static byte[] splash() throws IOException {
        // The splash has two coloured blocks split at x 116, a bar across the left one and a disc
        // on the right one.
        return new Picture(177, 77, SCREEN, 0).rect(0, 0, 116, 77, 1).rect(8, 30, 100, 16, 3)
                .rect(116, 0, 61, 77, 2).disc(146, 38, 22, 4).png(false);
    }

    static byte[] logo() throws IOException {
        return new Picture(101, 87, SCREEN, 0).disc(50, 43, 40, 1).disc(50, 43, 26, 3).rect(20, 40, 61, 7, 2)
                .png(false);
    }

    static byte[] title() throws IOException {
        Picture p = new Picture(176, 176, SCREEN, 1).disc(130, 40, 24, 2).rect(0, 140, 176, 36, 6);
        // Forty scattered dots stepped by 67 and 41 with wrap, all above y 130, so none lands on
        // the ground band from 140.
        for (int i = 0; i < 40; i++)
            p.rect((i * 67) % 176, (i * 41) % 130, 1, 1, 0);
        return p.rect(20, 60, 136, 24, 5).frame(20, 60, 136, 24, 3).png(false);
    }

    static byte[] overlay() throws IOException {
        Picture p = new Picture(176, 120, SCREEN, 4);
        // A grid line every 16 pixels, one tile apart, across the whole picture.
        for (int i = 0; i < 176; i += 16)
            p.rect(i, 0, 1, 120, 6);
        for (int j = 0; j < 120; j += 16)
            p.rect(0, j, 176, 1, 6);
        return p.rect(12, 12, 30, 24, 2).rect(130, 80, 30, 24, 5).frame(0, 0, 176, 120, 3).png(false);
    }

    static byte[] explosions() throws IOException {
        int[] palette = { 0, 0xf08020, 0xffe040, 0x603020 };
        Picture p = new Picture(132, 23, palette, 0);
        // Six 22-pixel frames side by side. The outer radius goes 3, 6, 9, 9, 6, 3, and the last
        // two frames use colour 3.
        for (int i = 0; i < 6; i++)
            p.disc(i * 22 + 11, 11, 3 + Math.min(i, 5 - i) * 3, i < 4 ? 1 : 3).disc(i * 22 + 11, 11, 2 + i % 3, 2);
        return p.png(true);
    }

    static byte[] impacts() throws IOException {
        Picture p = new Picture(48, 15, new int[] { 0, 0xffffff, 0xffe040 }, 0);
        // Three 16-pixel frames that grow, with outer radius 2, 4, 6 and inner radius 1, 2, 3.
        for (int i = 0; i < 3; i++)
            p.disc(i * 16 + 7, 7, 2 + i * 2, 2).disc(i * 16 + 7, 7, 1 + i, 1);
        return p.png(true);
    }

    static byte[] panel() throws IOException {
        return new Picture(58, 50, new int[] { 0x102040, 0x5080ff }, 0).frame(0, 0, 58, 50, 1).png(false);
    }

    /** One 23x11 row for each icon code from 4 to 16, each in the colour of what it stands for. */
    static byte[] icons() throws IOException {
        // Icon codes 4 to 16 are rows 0 to 12. Code 7, the sell icon, is row 3 in colour 1, which
        // is set here to the second side's red.
        int[] colours = { 7, 2, 8, 1, 9, 4, 5, 6, 9, 3, 6, 10, 5 };
        int[] palette = sidePalette(0);
        palette[1] = 0xe03030;
        Picture p = new Picture(23, 143, palette, 0);
        for (int i = 0; i < colours.length; i++)
            p.frame(0, i * 11, 23, 11, 7).rect(2, i * 11 + 2, 19, 7, colours[i]);
        return p.png(false);
    }

    // ---------------------------------------------------------------- type tables and menus

    /**
     * Per type: health/10, step, armour, damage, range in tiles, build ticks, population (a value
     * of 0 or less adds room), projectile speed, price/10, menu state. tables() adds frameTable
     * (from BUILDINGS, or the unit's look) and a hitBoxTable of 0, the full footprint.
     */
    static final int[][] TYPES = {
            { 60, 0, 5, 0, 0, 20, -10, 0, 50, 1 },   // 0 core
            { 30, 0, 3, 0, 0, 12, -8, 0, 20, 0 },    // 1 housing
            { 40, 0, 3, 0, 0, 15, 0, 0, 30, 4 },     // 2 barracks
            { 50, 0, 4, 0, 0, 20, 0, 0, 50, 5 },     // 3 factory
            { 30, 0, 4, 10, 4, 12, 0, 4, 25, 0 },    // 4 turret
            { 40, 0, 3, 0, 0, 15, 0, 0, 30, 6 },     // 5 refinery
            { 30, 0, 3, 0, 0, 15, 0, 0, 30, 0 },     // 6 radar
            { 40, 0, 3, 0, 0, 20, 0, 0, 40, 0 },     // 7 tech centre
            { 30, 2, 3, 0, 2, 15, 1, 4, 20, 0 },     // 8 harvester
            { 20, 2, 1, 15, 3, 10, 1, 6, 10, 0 },    // 9 infantry
            { 40, 2, 5, 25, 4, 20, 2, 6, 30, 0 },    // 10 tank
            { 30, 3, 3, 35, 5, 25, 2, 8, 40, 0 } };  // 11 laser car

    /**
     * Menu states: four slots of icon codes (slot 0 right, 1 left, 2 down, 3 up). Icon 4 turns the
     * page to the state in its cost byte; 7 sells; 9-12 train units 8-11; 5, 6, 8, 13-16 place
     * buildings 4, 6, 7, 1, 3, 5, 2.
     */
    static final int[][] MENUS = { { 0, 0, 7, 0 }, { 13, 16, 14, 4 }, { 5, 15, 6, 4 }, { 8, 0, 7, 4 },
            { 10, 0, 7, 0 }, { 11, 12, 7, 0 }, { 9, 0, 7, 0 } };
    /**
     * Where each state's page icon leads: 1 to 2, 2 to 3, and 3 back to 1. States 0 and 4 to 6
     * have no page icon.
     */
    static final int[] PAGE_TARGETS = { 0, 2, 3, 1, 0, 0, 0 };

    static byte[] tables() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header bytes: 17 icon codes, the number of menu states, then 8 and 4. The 17 need bytes
        // follow, one per icon code.
        out.writeByte(17);
        out.writeByte(MENUS.length);
        out.writeByte(8);
        out.writeByte(4);
        // The building type each icon needs: the tech centre needs the radar, the laser car the
        // tech centre; 0 is the core.
        byte[] needs = new byte[17];
        needs[8] = 6;
        needs[12] = 7;
        out.write(needs);
        for (int s = 0; s < MENUS.length; s++) {
            int icons = 0;
            // Slot n's icon goes in byte n counting from the low end. State 1, {13, 16, 14, 4},
            // packs to 0x040E100D.
            for (int slot = 0; slot < 4; slot++)
                icons |= MENUS[s][slot] << (slot << 3);
            out.writeInt(icons);
            // The page target sits in the top byte, which belongs to slot 3, the slot that holds
            // the page icon in states 1 to 3.
            out.writeInt(PAGE_TARGETS[s] << 24);
            out.writeInt(0x10101010);
        }
        for (int t = 0; t < TYPES.length; t++) {
            // Ten bytes per type. Negative population values are stored as bytes, so -10 becomes
            // 0xF6.
            for (int v : TYPES[t])
                out.writeByte(v);
            if (t < 8) {
                int[] b = BUILDINGS[t];
                // Four nibbles: the sheet tile x, tile y, width and height. The core, {4, 0, 0, 3,
                // 3}, gives 0x0033.
                out.writeShort(b[1] << 12 | b[2] << 8 | b[3] << 4 | b[4]);
            } else {
                // Units store their look, 0 to 3, which picks their run of nine frames in pack c.
                out.writeShort(t - 8);
            }
            out.writeShort(0);
        }
        return bytes.toByteArray();
    }

    /**
     * Thirteen lines, which take two pages at nine lines a page.
     */
    static final String[] HELP = { "2/4/6/8：移动光标", "5：选择或确认", "选中建筑：打开菜单", "方向键：选择菜单项",
            "选中部队，移到目标，", "按5移动或攻击", "3/左软键：回到基地", "0：小地图（需雷达）", "右软键：游戏选项",
            "采矿车采矿换钱", "基地和民房加人口", "炮塔自动攻击敌人", "消灭全部敌人获胜" };

    // ---------------------------------------------------------------- tiles

    static byte[] tilePack() throws IOException {
        byte[][] frames = new byte[58][];
        byte[] flags = new byte[57];
        for (int i = 0; i < 57; i++) {
            // Only tiles 0 to 3 differ; tiles 4 to 56 are drawn and flagged like tile 0.
            int kind = i < 4 ? i : 0;
            // Flags are 0 for open, 1 for solid and 2 for mineral. Kind 3 has its own colour but
            // is flagged solid like kind 1.
            flags[i] = (byte) (kind == 3 ? 1 : kind);
            int[] palette = { new int[] { 0x3c7a30, 0x707070, 0x3c7a30, 0x2050a0 }[kind], 0x305f28, 0x505050, 0x40e0e0 };
            Picture p = new Picture(16, 16, palette, 0).rect(3, 4, 1, 1, 1).rect(11, 10, 1, 1, 1);
            if (kind == 1)
                p.rect(0, 0, 16, 16, 2).rect(2, 2, 12, 12, 0);
            if (kind == 2)
                p.disc(5, 6, 2, 3).disc(11, 10, 3, 3);
            frames[i] = p.png(false);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The last frame, 57, is not an image. It holds 16, 16, the count 57 and one flag byte per
        // tile.
        out.writeByte(16);
        out.writeByte(16);
        out.writeByte(57);
        out.write(flags);
        frames[57] = bytes.toByteArray();
        return pack(frames);
    }

    // ---------------------------------------------------------------- stages

    /** Per stage: our buildings, our units, the enemy's buildings, its units; {type, tile x, tile y}. */
    static final int[][][][] STAGES = {
            { { { 0, 3, 3 } }, { { 8, 4, 7 }, { 9, 6, 7 }, { 9, 7, 7 }, { 10, 6, 8 } },
              { { 0, 25, 17 }, { 4, 23, 16 } }, { { 9, 22, 19 }, { 9, 24, 20 } } },
            { { { 0, 3, 3 } }, { { 8, 4, 7 }, { 9, 6, 7 }, { 9, 7, 7 }, { 10, 6, 8 }, { 10, 7, 8 } },
              { { 0, 33, 24 }, { 4, 31, 23 }, { 4, 34, 21 }, { 2, 29, 26 } },
              { { 9, 30, 21 }, { 9, 31, 27 }, { 10, 28, 24 } } },
            { { { 0, 3, 3 } }, { { 8, 4, 7 }, { 9, 6, 7 }, { 9, 7, 7 }, { 10, 6, 8 }, { 10, 7, 8 } },
              { { 0, 41, 24 }, { 4, 39, 23 }, { 4, 42, 21 }, { 4, 38, 27 }, { 3, 36, 25 }, { 1, 43, 27 } },
              { { 9, 38, 21 }, { 9, 39, 28 }, { 10, 36, 23 }, { 10, 40, 26 }, { 11, 37, 28 } } } };
    static final int[][] SIZES = { { 32, 24 }, { 40, 32 }, { 48, 32 } };
    static final String[][] TASKS = {
            { "236040", "指挥官，敌军在东南方", "建立了前哨基地。", "先派采矿车采集矿石，", "再组建部队，",
              "摧毁全部敌方目标！" },
            { "2236848", "敌人加强了防守，", "基地外有炮塔。", "建造雷达可以", "打开小地图。", "工厂生产坦克，",
              "科技中心解锁激光车。", "攻下敌人的基地！" },
            { "236050", "这是最后的决战。", "敌人集结了主力，", "炮塔遍布基地。", "多采矿，多造兵，",
              "全歼敌军！" } };

    static byte[] stagePack() throws IOException {
        List<byte[]> frames = new ArrayList<>();
        for (int s = 0; s < 3; s++) {
            int w = SIZES[s][0], h = SIZES[s][1];
            byte[] tiles = new byte[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int tile = 0;
                    // Border tiles are wall. Inside come a 3 by 3 mineral block at x 9 to 11, y 3
                    // to 5, a patch of tile 3 around (w/2, h/2 - 2), and a short wall in row h/2 +
                    // 4. For stage 1 that wall covers x 12 to 14 in row 16.
                    if (x == 0 || y == 0 || x == w - 1 || y == h - 1)
                        tile = 1;
                    else if (x >= 9 && x <= 11 && y >= 3 && y <= 5)
                        tile = 2;
                    else if ((x - w / 2) * (x - w / 2) + (y - h / 2 + 2) * (y - h / 2 + 2) <= 4 + s * 2)
                        tile = 3;
                    else if (x >= w / 2 - 4 - s && x <= w / 2 - 2 && y == h / 2 + 4)
                        tile = 1;
                    tiles[y * w + x] = (byte) tile;
                }
            ByteArrayOutputStream map = new ByteArrayOutputStream();
            // Height is written before width, each as one byte, so a map is at most 255 tiles each
            // way.
            map.write(h);
            map.write(w);
            map.write(tiles);
            frames.add(map.toByteArray());
            // Each stage has four frames, in the order map, side 0, side 1, task text, so stage s
            // starts at frame 4s.
            for (int side = 0; side < 2; side++)
                frames.add(side(side, STAGES[s][side * 2], STAGES[s][side * 2 + 1]));
            frames.add(config(TASKS[s]));
        }
        return pack(frames.toArray(new byte[0][]));
    }

    /** Level.load: sideId, counts, then type, x, y, health, facing, phase, ticks, index, fuse. */
    static byte[] side(int sideId, int[][] buildings, int[][] units) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(sideId);
        out.writeByte(buildings.length);
        out.writeByte(units.length);
        for (int[][] list : new int[][][] { buildings, units })
            for (int[] e : list) {
                // Buildings are placed by their tile's corner and units at the tile's centre, 8
                // pixels in.
                int centre = e[0] < 8 ? 0 : 8;
                out.writeByte(e[0]);
                out.writeShort((e[1] << 4) + centre);
                out.writeShort((e[2] << 4) + centre);
                // Full health: the table value times ten.
                out.writeShort(TYPES[e[0]][0] * 10);
                // In the 3 by 3 facing layout of the unit frames, 6 points right and 4 points
                // left.
                out.writeByte(sideId == 0 ? 6 : 4);
                out.writeByte(0);
                out.writeByte(0);
                out.writeByte(0);
                out.writeInt(0);
            }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- c: buildings and units

    static byte[] spritePack() throws IOException {
        byte[][] frames = new byte[37][];
        // One sheet of 15 by 4 tiles holds every building look, at the places BUILDINGS gives.
        Picture sheet = new Picture(240, 64, sidePalette(0), 0);
        for (int[] b : BUILDINGS) {
            int x = b[1] << 4, y = b[2] << 4, w = b[3] << 4, h = b[4] << 4;
            // Each building gets an outline in colour 11, a fill in its own colour, and a 6-pixel
            // centre mark in colour 1. Colours 1 and 11 are the two indexes the side palettes
            // change.
            sheet.rect(x, y, w, h, 11).rect(x + 2, y + 2, w - 4, h - 4, b[0]).rect(x + w / 2 - 3, y + h / 2 - 3, 6, 6, 1);
        }
        frames[0] = sheet.png(false);
        // Frames 1 to 36 are look times 9 plus facing, with facings 1 to 9.
        for (int look = 0; look < 4; look++)
            for (int facing = 1; facing <= 9; facing++) {
                int size = UNIT_SIZES[look], c = size / 2;
                Picture p = new Picture(size, size, sidePalette(0), 0).disc(c, c, c - 1, 1).disc(c, c, c - 3, UNIT_COLOURS[look]);
                // Facing 1 gives dx -1, dy -1, up-left; facing 5 gives 0, 0; facing 9 gives 1, 1.
                int dx = (facing - 1) % 3 - 1, dy = (facing - 1) / 3 - 1;
                // A 3 by 3 white mark pushed c - 3 pixels toward the facing. Index 0 is
                // transparent, so the corners outside the disc don't show.
                frames[1 + look * 9 + facing - 1] = p.rect(c - 1 + dx * (c - 3), c - 1 + dy * (c - 3), 3, 3, 7).png(true);
            }
        return pack(frames);
    }

    // ---------------------------------------------------------------- a0: title and play music

    static byte[] midi() throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int[] notes = { 60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65 };
        for (int n : notes) {
            // Each note is delta 0 and a note-on at velocity 80, then delta 0x30, which is 48
            // ticks, and a note-off. At 96 ticks per quarter note, each note lasts an eighth.
            track.write(new byte[] { 0, (byte) 0x90, (byte) n, 80, 0x30, (byte) 0x80, (byte) n, 0 });
        }
        // Delta 0, then the end-of-track meta event.
        track.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        // Format 0, one track, 96 ticks per quarter note.
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        track.writeTo(out);
        return bytes.toByteArray();
    }
}
