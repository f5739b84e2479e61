import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads frames from a bundled resource named by one character, laid out as a count byte, that many
 * int offsets, and then the frame bytes, with frame i spanning offsets[i] to offsets[i + 1]. The
 * constructor reads the header and keeps the first frameIndexLimit frames in memory. showFrame and
 * showFrameWithPalette decode those in-memory frames through a small cache into currentImage.
 * Frames past that limit stay in the stream and are read one at a time by readImage. readImage
 * needs the stream positioned at the frame that currentIndex names, as the constructor or seek
 * leaves it.
 */
public class FrameSet {
    private char resourceId;
    public int frameCount;
    private int frameIndexLimit;
    private byte data[];
    private int offsets[];
    public Image currentImage;
    private DataInputStream stream;
    private int currentIndex;
    private int cacheSize;
    private Image cache[];
    private short cacheKeys[];
    private byte cacheHits[];
    private byte cachePalettes[];
    private int cacheCursor;

    public FrameSet(char resourceId, int frameLimit, int cacheCount) {
        frameCount = 0;
        frameIndexLimit = 0;
        cacheSize = 128;
        cacheCursor = 0;
        this.resourceId = resourceId;
        frameIndexLimit = frameLimit;
        currentIndex = 0;
        try {
            // Resources are looked up at the root, with the character itself as the file name. Any
            // read failure is swallowed, leaving frameCount and offsets as far as they got.
            stream = new DataInputStream("".getClass().getResourceAsStream("/" + resourceId));
            frameCount = stream.readUnsignedByte();
            offsets = new int[frameCount];
            for (int i = 0; i < frameCount; i++)
                offsets[i] = stream.readInt();

        } catch (Exception exception) {
        }
        cacheSize = cacheCount;
        loadData();
        // Setting currentIndex to the limit matches the stream position after loadData, so the
        // next readImage returns the first frame not held in memory.
        currentIndex = frameIndexLimit;
    }

    private void loadData() {
        if (frameIndexLimit <= 0)
            return;
        try {
            // Offsets count from the end of the header, so offsets[frameIndexLimit] is the byte
            // length of all preloaded frames.
            data = new byte[offsets[frameIndexLimit]];
            stream.readFully(data);
        } catch (Exception exception) {
        }
        if (cacheSize > 0) {
            cache = new Image[cacheSize];
            cacheKeys = new short[cacheSize];
            cacheHits = new byte[cacheSize];
            cachePalettes = new byte[cacheSize];
            resetCache();
        }
    }

    public DataInputStream seek(int index) {
        closeStream(stream);
        try {
            stream = new DataInputStream("".getClass().getResourceAsStream("/" + resourceId));
            // The header is one count byte plus four bytes per offset, so with 10 frames, frame 3
            // starts 41 + offsets[3] bytes into the resource.
            stream.skipBytes((frameCount << 2) + 1 + offsets[index]);
        } catch (Exception exception) {
            closeStream(stream);
        }
        currentIndex = index;
        return stream;
    }

    public void close() {
        closeStream(stream);
        stream = null;
    }

    public static void closeStream(DataInputStream stream) {
        if (stream != null)
            try {
                stream.close();
            } catch (Exception exception) {
            }
        stream = null;
    }

    public DataInputStream advance() {
        currentIndex++;
        return stream;
    }

    public Image readImage() {
        Image image = null;
        try {
            // Each call consumes exactly one frame and advances currentIndex, so calls in a row
            // walk the stream in frame order.
            byte bytes[] = new byte[offsets[currentIndex + 1] - offsets[currentIndex]];
            stream.readFully(bytes);
            image = Image.createImage(bytes, 0, bytes.length);
            bytes = null;
        } catch (Exception exception) {
        }
        currentIndex++;
        return image;
    }

    public int frameSize() {
        return offsets[currentIndex + 1] - offsets[currentIndex];
    }

    /**
     * The key is the frame index. With palettes given, an entry also has to match paletteIndex,
     * because patched frames differ per palette. Otherwise the scan starts at cacheCursor and takes
     * the first empty slot or the slot with the fewest hits.
     */
    private Image getCached(int key, byte palettes[], int paletteIndex) {
        if (cacheSize > 0) {
            // The first pass looks for a hit. A hit bumps that slot's count, which makes the slot
            // less likely to be replaced.
            for (int ch = 0; ch < cacheSize; ch++)
                if (cacheKeys[ch] == key && (palettes == null || cachePalettes[ch] == paletteIndex)) {
                    cacheHits[ch]++;
                    return cache[ch];
                }

            int leastHits = 99999;
            int leastIndex = 0;
            int attempts = 0;
            int slot = cacheCursor;
            for (; attempts < cacheSize; attempts++) {
                if (slot >= cacheSize)
                    slot = 0;
                if (cacheKeys[slot] == -1) {
                    leastIndex = slot;
                    break;
                }
                // The comparison is strict, so among slots with equal counts the first one met
                // from cacheCursor is replaced.
                if (cacheHits[slot] < leastHits) {
                    leastHits = cacheHits[slot];
                    leastIndex = slot;
                }
                slot++;
            }

            // The new entry starts at one hit. A null from createFrame is stored as well, so a
            // frame that failed to decode stays cached as null.
            cache[leastIndex] = createFrame(key, palettes, paletteIndex);
            cacheHits[leastIndex] = 1;
            cacheKeys[leastIndex] = (short) key;
            cachePalettes[leastIndex] = (byte) paletteIndex;
            return cache[leastIndex];
        } else {
            return createFrame(key, palettes, paletteIndex);
        }
    }

    public void resetCache() {
        currentImage = null;
        for (int i = 0; i < cacheSize; i++) {
            // A key of -1 marks a free slot, and getCached takes such a slot before evicting
            // anything.
            cacheKeys[i] = -1;
            cacheHits[i] = 0;
            cache[i] = null;
            cachePalettes[i] = -1;
        }
    }

    public void showFrame(int index) {
        currentImage = null;
        currentImage = getCached(index, null, -1);
    }

    public void showFrameWithPalette(int index, byte palettes[], int paletteIndex) {
        currentImage = null;
        currentImage = getCached(index, palettes, paletteIndex);
    }

    public Image createFrame(int index, byte palettes[], int paletteIndex) {
        Image image = null;
        try {
            int offset = offsets[index];
            int length = offsets[index + 1] - offsets[index];
            // An empty frame yields null rather than a decode error.
            if (length == 0)
                return null;
            if (palettes != null) {
                // palettes[0] gives n, and each record is n*3+4 bytes starting at palettes[1]. For
                // example, n=16 gives a stride of 52, and record 2 starts at 105. The patch writes
                // into the shared data, so it stays in place for later draws of that frame.
                int paletteStride = palettes[0] * 3 + 4;
                System.arraycopy(palettes, paletteIndex * paletteStride + 1, data, offset + 41, paletteStride);
            }
            image = Image.createImage(data, offset, length);
        } catch (Exception exception) {
        }
        return image;
    }

    public int getFrameHeight(int index) {
        // Only frames held in data have sizes, and all others report 0.
        if (index >= frameIndexLimit)
            return 0;
        int offset = offsets[index];
        // The byte at this fixed position in the frame is read as unsigned, giving a value from 0
        // to 255.
        return 255 & data[offset + 23];
    }

    public int getFrameWidth(int index) {
        if (index >= frameIndexLimit)
            return 0;
        int offset = offsets[index];
        return 255 & data[offset + 19];
    }
}
