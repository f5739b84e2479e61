/*
 * Holds one map's tile ids and three packed bit layers (fog, solid, blocked), and renders the
 * visible window into a shared off-screen buffer that wraps around: tile x, y lands in buffer cell
 * x mod viewTilesW, y mod viewTilesH. Because of the wrap, scrolling redraws only newly exposed
 * rows or columns, and paintView stitches the buffer's four quadrants back into place.
 * loadTileData has to run before setViewSize and the constructor, which use tileWidth, tileHeight
 * and tileFlags. The static bit helpers index with mapWidth, which each constructor overwrites,
 * and number-key input moves the cursor and drags the view with it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
	public static final int minimapColors[] = { 0x00048a, 0x000224, 0x000fd0 };

	/**
	 * Number of tile ids, read from the tile data, and the length of tileFlags.
	 */
	public static int tileTypeCount;

    /**
     * One flag byte per tile id. Bit 0 makes the tile solid in the constructor, and a value of
     * exactly 2 is what findNearestMineral searches for.
     */
    public static byte[] tileFlags;

    private static int tileWidth;

    private static int tileHeight;

    /**
     * View size in tiles. It is also the wrap period of buffer, so changing it requires
     * setViewSize and a full redraw.
     */
    public static int viewTilesW = 8;

    public static int viewTilesH = 8;

    public static int pixelH = 128;

    public static int pixelW = 128;

    private static Image buffer;

    private static Graphics bufferGraphics;

    private static FrameSet tileImages;

    /**
     * viewTileX mod viewTilesW: the buffer column where the view's left edge lies, where paintView
     * splits the image.
     */
    public static int subTileX = 0;

    public static int subTileY = 0;

    /**
     * Tiles kept between the cursor and a view edge before handleKey scrolls.
     */
    public static int scrollMarginX = 2;

    public static int scrollMarginY = 2;

    public int width;

    public int height;

    /**
     * Row-major tile ids, width*height bytes, read as unsigned.
     */
    public byte[] tiles;

    public int viewTileX;

    public int viewTileY;

    /**
     * Pixel offsets added to every map-to-screen conversion.
     */
    public int originX;

    public int originY;

    private MapScreen owner;

    public int cursorTileX;

    public int cursorTileY;

    /**
     * A set bit means hidden; drawTile paints such tiles black.
     */
    public byte[] fogBits;

    public byte[] solidBits;

    /**
     * Starts as a copy of solidBits once the map is built.
     */
    public byte[] blockedBits;

    public static boolean fogEnabled = true;

    /**
     * Width of the last constructed map, shared by the static bit helpers to compute the row
     * stride.
     */
    private static int mapWidth;

    /**
     * Reads tile width and height as signed bytes, the tile count as unsigned, then one flag per
     * tile type. Read errors are caught, so fields keep whatever was read before.
     */
    public static void loadTileData( )
    {
        tileImages = new FrameSet( 'p', 57, 30 );
        DataInputStream dataInputStream = tileImages.advance( );
        try {
            tileWidth = dataInputStream.readByte( );
            tileHeight = dataInputStream.readByte( );
            tileTypeCount = dataInputStream.readUnsignedByte( );
            System.out.println( "NC" + tileTypeCount );
            tileFlags = new byte[tileTypeCount];
            dataInputStream.readFully( tileFlags );
        } catch (Exception exception) { }
        tileImages.close( );
    }

    /**
     * Sizes the wrap buffer to the view: 11 by 11 tiles of 16 pixels gives 176 by 176.
     */
    public static void setViewSize( int columns, int rows )
    {
        viewTilesW = columns;
        viewTilesH = rows;
        pixelW = viewTilesW * tileWidth;
        pixelH = viewTilesH * tileHeight;
        buffer = Image.createImage( pixelW, pixelH );
        bufferGraphics = buffer.getGraphics( );
    }

    /**
     * Height is read before width, then width*height tile ids.
     */
    public TileMap( MapScreen mapScreen, DataInputStream dataInputStream )
    {
        owner = mapScreen;
        try {
            height = dataInputStream.readUnsignedByte( );
            width = dataInputStream.readUnsignedByte( );
            mapWidth = width;
            tiles = new byte[width * height];
            dataInputStream.readFully( tiles );
            int size = ( width >> 3 ) * height;
            fogBits = new byte[size];
            solidBits = new byte[size];
            blockedBits = new byte[size];
            int index = 0;
            // Each row takes width>>3 bytes: with width 32, tile 10 of row 2 is byte 9, bit 2.
            int stride = width >> 3;
            for( int row = 0; row < height; row++ ) {
                int rowOffset = row * stride;
                for( int col = 0; col < width; col++ ) {
                    solidBits[rowOffset + (col >> 3)] |= (tileFlags[tiles[index] & 0xff] & 1) << (col & 7);
                    index++;
                }
            }
            if( fogEnabled ) {
                // A set bit in fogBits means the tile is still hidden; with fog on, every tile
                // starts hidden.
                for( int bit = 0; bit < size; bit++ )
                    fogBits[bit] = -1;
            } else {
                for( int bit = 0; bit < size; bit++ )
                    fogBits[bit] = 0;
            }
            System.arraycopy( solidBits, 0, blockedBits, 0, solidBits.length );
        } catch (Exception exception) { }
        // Fills the whole buffer with the view at the map corner.
        scrollTo( 0, 0 );
    }

    /**
     * Returns -1 outside the map, else the tile id from 0 to 255.
     */
    public int getTileType( int x, int y )
    {
        if( x < 0 )
            return -1;
        if( y < 0 )
            return -1;
        if( x >= width )
            return -1;
        if( y >= height )
            return -1;
        else
            return tiles[( x + ( y * width ) )] & 0xff;
    }

    /**
     * Shifts the view by count rows (viewTileY) and returns the shift in pixels, 16 per tile.
     */
    public int scrollRows( int count )
    {
        if( count == 0 )
            return 0;
        int start = 0;
        int end = 0;
        int drawnRows = 0;
        if( count > 0 ) {
            start = viewTileY + viewTilesH;
            end = ( viewTileY + count ) + viewTilesH;
            if( end > height )
                end = height;
        }
        if( count < 0 ) {
            end = viewTileY;
            start = viewTileY + count;
            if( start < 0 )
                start = 0;
        }
        // With viewTileY 0, viewTilesH 8, height 20 and count 3, rows 8 to 10 are drawn,
        // viewTileY becomes 3, and 48 is returned. The map edge can shorten or cancel the shift.
        drawnRows = end - start;
        if( drawnRows == 0 )
            return 0;
        if( count > 0 )
            viewTileY += drawnRows;
        if( count < 0 )
            viewTileY -= drawnRows;
        subTileY = viewTileY % viewTilesH;
        int row = start;
        // Rows are drawn after viewTileY changes, so isInView accepts them and each overwrites the
        // buffer row that just left the view.
        for( int r = 0; r < drawnRows; row++ ) {
            int col = viewTileX;
            for( int c = 0; c < viewTilesW; c++, col++ )
                drawTile( col, row, true );
            r++;
        }
        if( count > 0 )
            return drawnRows * 16;
        else
            return -drawnRows * 16;
    }

    /**
     * Shifts the view by count columns (viewTileX), drawing only the newly exposed columns.
     */
    public int scrollColumns( int count )
    {
        if( count == 0 )
            return 0;
        int start = 0;
        int end = 0;
        int drawnCols = 0;
        if( count > 0 ) {
            start = viewTileX + viewTilesW;
            end = ( viewTileX + count ) + viewTilesW;
            if( end > width )
                end = width;
        }
        if( count < 0 ) {
            end = viewTileX;
            start = viewTileX + count;
            if( start < 0 )
                start = 0;
        }
        drawnCols = end - start;
        if( drawnCols == 0 )
            return 0;
        if( count > 0 )
            viewTileX += drawnCols;
        if( count < 0 )
            viewTileX -= drawnCols;
        subTileX = viewTileX % viewTilesW;
        int row = viewTileY;
        for( int r = 0; r < viewTilesH; row++ ) {
            int col = start;
            for( int c = 0; c < drawnCols; c++, col++ )
                drawTile( col, row, true );
            r++;
        }
        if( count > 0 )
            return drawnCols * 16;
        else
            return -drawnCols * 16;
    }

    /**
     * Clamps so the view stays inside the map; a map narrower than the view ends at x 0. Redraws
     * every view tile.
     */
    public void scrollTo( int x, int y )
    {
        if( x > width - viewTilesW )
            x = width - viewTilesW;
        if( x < 0 )
            x = 0;
        viewTileX = x;
        if( y > height - viewTilesH )
            y = height - viewTilesH;
        if( y < 0 )
            y = 0;
        viewTileY = y;
        subTileX = viewTileX % viewTilesW;
        subTileY = viewTileY % viewTilesH;
        int row = viewTileY;
        for( int r = 0; r < viewTilesH; r++, row++ ) {
            int col = viewTileX;
            for( int c = 0; c < viewTilesW; c++, col++ )
                drawTile( col, row, true );
        }
    }

    public void centerOnCursor( )
    {
        // Puts the cursor 4 columns right and 3 rows down from the view corner, unless clamped.
        scrollTo( cursorTileX - 4, cursorTileY - 3 );
    }

    /**
     * Half-open window: column viewTileX+viewTilesW is already outside.
     */
    public boolean isInView( int x, int y )
    {
        if( x < viewTileX )
            return false;
        if( y < viewTileY )
            return false;
        if( x >= viewTileX + viewTilesW )
            return false;
        return y < viewTileY + viewTilesH;
    }

    public int toScreenX( int x )
    {
        // With viewTileX 2, pixel x 40 maps to 8 plus originX.
        return( ( x - ( viewTileX << 4 ) ) + 0 ) + originX;
    }

    /**
     * Screen y is offset by 22 pixels, the same offset paintView and getCursorScreenY use.
     */
    public int toScreenY( int y )
    {
        return( ( y - ( viewTileY << 4 ) ) + 22 ) + originY;
    }

    /**
     * Undoes the wrap in four draws, each dest x, dest y, source x, source y, width, height. The
     * buffer part right of and below the split goes to the screen's top-left, the part before it
     * to the bottom-right, and the other two parts fill the corners. With subTileX 3 and pixelW
     * 128, the split is at 48 and the first piece is 80 wide.
     */
    public void paintView( Graphics g )
    {
        int stripW = subTileX << 4;
        int x1 = pixelW - stripW;
        int stripH = subTileY << 4;
        int y1 = pixelH - stripH;
        int cropX = 0 + originX;
        int cropY = 22 + originY;

        GameView.drawClippedImage( g, buffer, cropX, cropY, stripW, stripH, x1, y1 );

        GameView.drawClippedImage( g, buffer, cropX + x1, cropY + y1, 0, 0, stripW, stripH );

        GameView.drawClippedImage( g, buffer, cropX + x1, cropY, 0, stripH, stripW, y1 );

        GameView.drawClippedImage( g, buffer, cropX, cropY + y1, stripW, 0, x1, stripH );

        g.setClip( 0, 0, 176, 204 );
    }

    public int getCursorScreenX( )
    {
        return( ( cursorTileX - viewTileX ) << 4 ) + 0 + originX;
    }

    public int getCursorScreenY( )
    {
        return( ( cursorTileY - viewTileY ) << 4 ) + 22 + originY;
    }

    /**
     * The cursor moves one tile and is clamped to the map. The view then scrolls one step at a
     * time until the cursor is outside the margin. The map-edge checks before each loop keep it
     * from spinning when the view can no longer scroll.
     */
    public void handleKey( int key )
    {
        switch( key ) {
            case Canvas.KEY_NUM2:
                cursorTileY--;
                if( cursorTileY < 0 )
                    cursorTileY = 0;
                if( cursorTileY >= scrollMarginY )
                    while( ( cursorTileY - viewTileY ) < scrollMarginY )
                        scrollRows( -1 );
                break;

            case Canvas.KEY_NUM4:
                cursorTileX--;
                if( cursorTileX < 0 )
                    cursorTileX = 0;
                if( cursorTileX >= scrollMarginX )
                    while( ( cursorTileX - viewTileX ) < scrollMarginX )
                        scrollColumns( -1 );
                break;

            case Canvas.KEY_NUM6:
                cursorTileX++;
                if( cursorTileX > width - 1 )
                    cursorTileX = width - 1;
                if( ( width - cursorTileX ) > scrollMarginX )
                    while( ( cursorTileX - viewTileX ) >= ( viewTilesW - scrollMarginX ) )
                        scrollColumns( 1 );
                break;

            case Canvas.KEY_NUM8:
                cursorTileY++;
                if( cursorTileY > height - 1 )
                    cursorTileY = height - 1;
                if( ( height - cursorTileY ) > scrollMarginY )
                    while( ( cursorTileY - viewTileY ) >= ( viewTilesH - scrollMarginY ) )
                        scrollRows( 1 );
                break;
        }
    }

    /**
     * Draws only tiles inside the view, into their wrapped buffer cell. Anchor 20 is
     * Graphics.TOP|LEFT.
     */
    public void drawTile( int x, int y, boolean withBuildings )
    {
        if( !isInView( x, y ) )
            return;
        int bufferRow = y % viewTilesH;
        int bufferCol = x % viewTilesW;
        if( isBitSet( fogBits, x, y ) ) {
            bufferGraphics.setColor( 0 );
            bufferGraphics.fillRect( bufferCol << 4, bufferRow << 4, 16, 16 );
            return;
        } else {
            int tile = tiles[x + ( y * width )] & 0xff;
            tileImages.showFrame( tile );
            bufferGraphics.drawImage( tileImages.currentImage, bufferCol << 4, bufferRow << 4, 20 );
            if( withBuildings ) {
                // Buildings are hit-tested at the tile centre; the enemy's are checked only when
                // ours has none.
                Building building = (Building)owner.player.findBuildingAt( ( x << 4 ) + 8, ( y << 4 ) + 8, false );
                if( building != null )
                    building.drawSprite( bufferGraphics, bufferCol << 4, bufferRow << 4, x, y );
                else {
                    Building enemyBuilding = (Building)owner.enemy.findBuildingAt( ( x << 4 ) + 8, ( y << 4 ) + 8, false );
                    if( enemyBuilding != null )
                        enemyBuilding.drawSprite( bufferGraphics, bufferCol << 4, bufferRow << 4, x, y );
                }
            }
        }
    }

    /**
     * Redraws only when the fog bit actually changes, so repeated reveals of a clear tile cost
     * nothing.
     */
    public void revealTile( int x, int y )
    {
        if( isBitSet( fogBits, x, y ) ) {
            clearBit( fogBits, x, y );
            drawTile( x, y, true );
        }
    }

    /**
     * A negative start shrinks the region: startX -2 with width 5 covers columns 0 to 2. Columns
     * stop at mapWidth.
     */
    public static void setRegion( byte[] bits, int startX, int startY, int width, int height )
    {
        if( startX < 0 ) {
            width += startX;
            startX = 0;
        }
        if( startY < 0 ) {
            height += startY;
            startY = 0;
        }
        int stride = mapWidth >> 3;
        for( int row = 0; row < height; row++ ) {
            int rowOffset = stride * ( startY + row );
            for( int col = 0; col < width && startX + col < mapWidth; col++ )
                bits[rowOffset + ( ( startX + col ) >> 3 )] |= 1 << ( ( startX + col ) & 7 );
        }
    }

    /**
     * With mapWidth 32, tile 10, 3 is byte 13, bit 2.
     */
    public static void setBit( byte[] bits, int x, int y )
    {
        bits[( ( mapWidth >> 3 ) * y ) + ( x >> 3 )] |= 1 << ( x & 7 );
    }

    public static void clearRegion( byte[] bits, int startX, int startY, int width, int height )
    {
        if( startX < 0 ) {
            width += startX;
            startX = 0;
        }
        if( startY < 0 ) {
            height += startY;
            startY = 0;
        }
        int stride = mapWidth >> 3;
        for( int row = 0; row < height; row++ ) {
            int rowOffset = stride * ( startY + row );
            for( int col = 0; col < width && startX + col < mapWidth; col++ )
                bits[rowOffset + ( ( startX + col ) >> 3 )] &= ~( 1 << ( ( startX + col ) & 7 ) );
        }
    }

    public static void clearBit( byte[] bits, int x, int y )
    {
        bits[( ( mapWidth >> 3 ) * y ) + ( x >> 3 )] &= ~( 1 << ( x & 7 ) );
    }

    public static boolean isBitClear( byte[] bits, int x, int y )
    {
        return 0 == ( bits[( ( mapWidth >> 3 ) * y ) + ( x >> 3 )] & 1 << ( x & 7 ) );
    }

    public static boolean isBitSet( byte[] bits, int x, int y )
    {
        return 0 != ( bits[( ( mapWidth >> 3 ) * y ) + ( x >> 3 )] & 1 << ( x & 7 ) );
    }

    /**
     * Clips like setRegion and returns at the first set bit found.
     */
    public static boolean anyBitSet( byte[] bits, int startX, int startY, int width, int height )
    {
        if( startX < 0 ) {
            width += startX;
            startX = 0;
        }
        if( startY < 0 ) {
            height += startY;
            startY = 0;
        }
        int stride = mapWidth >> 3;
        for( int row = 0; row < height; row++ ) {
            int rowOffset = stride * ( startY + row );
            for( int col = 0; col < width && startX + col < mapWidth; col++ )
                if( 0 != ( bits[rowOffset + ( ( startX + col ) >> 3 )] & 1 << ( ( startX + col ) & 7 ) ) )
                    return true;
        }
        return false;
    }

    /**
     * Uses Manhattan distance and scans row by row, keeping the first tile on ties. A tile at dx
     * and dy both 1 returns at once. The result is packed row<<8 plus column; with no flagged tile
     * it is 0.
     */
    public int findNearestMineral( int x, int y )
    {
        int best = 0xffffff;
        int bestX = 0;
        int bestY = 0;
        for( int row = 0; row < height; row++ ) {
            for( int col = 0; col < width; col++ )
                if( tileFlags[tiles[col + ( row * width )] & 0xff] == 2 ) {
                    int dx = Math.abs( col - x );
                    int dy = Math.abs( row - y );
                    if( dx == 1 && dy == 1 )
                        return( row << 8 ) + col;
                    if( best > ( dx + dy ) ) {
                        best = dx + dy;
                        bestX = col;
                        bestY = row;
                    }
                }
        }
        return( bestY << 8 ) + bestX;
    }

}
