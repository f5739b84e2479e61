import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapScreen {

	public TileMap		level;
	public int ag_statis;
	public Image spriteSheet;
	public Image		cursorImage;
	public GameView		canvas;
	private Image		minimap;
	private Graphics	imap;
	public BuildMenu player;
	public Level lev;
	public Level enemy;
	public FrameSet archive;
	public FrameSet mapArchive;
	private byte[] map_tileindex; // per-cell marks shown on the minimap
	public byte[] tileIds; 
	public byte[] tileFlags;
	public boolean showGrid, canBuild;
	private int ag_stat = 0;
	
	public int ag_secret;
	public int stageNumber;
	public int selectedBuild;
	private int hudY = 0;
	public int ulCounter;
	public MapScreen( GameView canvas ) {
		this.canvas = canvas;
		player = new BuildMenu( this );
	}

	public void paint( Graphics g ) {
		level.paintView( g );
		lev.paintAll( g );
		enemy.paintAll( g );
		lev.paintShots( g );
		enemy.paintShots( g );
		drawCursor( g );
		drawFps( g );
		player.paint( g );
		if ( showGrid ) {
			drawMinimap( g );
		}
	}

	public void keyPressed( int i ) {
		switch ( i ) {
			case Canvas.UP:
			case Canvas.LEFT:
			case Canvas.RIGHT:
			case Canvas.DOWN:
				if( player.visible ) {
					player.onSlotPressed( i );
				}
				break;

			case 21:
			case Canvas.KEY_NUM3:
				performAction();
				break;

			case Canvas.KEY_NUM0:
				if ( TileMap.fogEnabled ) {
					if( ( lev.occupiedMask & 0x40 ) > 0 ) {
						showGrid = !showGrid;
					}
				}else {
					showGrid = !showGrid;
				}
				break;
			
			case Canvas.KEY_NUM5:
				performSelect();
				break;

			case 22:
				canvas.setPendingState(20);
				break;

		}
	}
	
	/**
	 * Runs on keys 21 and 3; closes the build menu, clears selections and drops back to state 0.
	 */
	private void performAction() {
		Sprite obj = lev.findSelected();
		
		switch ( ag_statis ) {
			case 0: // FREESTYLE
				if ( !player.visible && ( obj == null ) ) {
					// center cursor on base object
					int pos = lev.findCorePosition();

					if ( pos >= 0 ) {
						// pos packs the tile X in the low 8 bits and Y above them, e.g. 0x0305
						// gives X 5, Y 3; a negative pos means no core was found.
						level.playerTileX = pos & 255;
						level.playerTileY = pos >> 8;
						level.centerOnPlayer();
					}
				}

				player.hide();
				lev.resetAll();

				break;

			case 2: // MOVE
			case 1: // ATTACK
			case 4:
			{
				player.hide();
				lev.resetAll();
				setState( 0 );

				break;
			}

			case 3: // BUILD
				setState( 0 );
				break;

			case 5:
				player.hide();
				lev.resetAll();
				setState( 0 );
				break;
		}
	}

	private void performSelect() {
		Sprite obj = lev.findSelected();

		switch ( ag_statis ) {
			case 0: // FREESTYLE
				player.hide();
				lev.resetAll();

				// Tile to pixel centre: 16-pixel tiles plus 8, so tile 3 becomes 56.
				obj = lev.findEntity( ( level.playerTileX << 4 ) + 8, ( level.playerTileY << 4 ) + 8, true );

				if ( obj != null ) {
					obj.select();

					// movable 0 opens the build menu for this object; movable 1 switches straight
					// to MOVE.
					if ( obj.movable == 0 ) {
						player.select( obj );
					}

					if( obj.movable == 1 ) {
						setState( 2 );
					} else {
						setState( 0 );
					}
				}

				break;

			case 2: // MOVE
				( ( Creature )obj ).setTargetPixel( ( level.playerTileX << 4 ) + 8, ( level.playerTileY << 4 ) + 8 );
				( ( Creature )obj ).firing = false;

				break;

			case 1: // ATTACK
				if ( obj != null ) {
					( ( Creature )obj ).setTarget( enemy.findEntity( ( level.playerTileX << 4 ) + 8, ( level.playerTileY << 4 ) + 8, false ) );
				}

				break;

			case 3: // BUILD
				// canBuild is the value drawCursor worked out during the last paint, not a fresh
				// test.
				if ( canBuild ) {
					lev.addBuilding( selectedBuild, level.playerTileX << 4, level.playerTileY << 4 );
					setState( 0 );
				}

				break;

			case 5:
				Creature cre = ( Creature )obj;
				
				if ( cre.containsPoint( level.playerTileX << 4, level.playerTileY << 4, false ) ) {
					lev.selectType( cre.type );
				}

				break;
		}
	}

	public void updateState() {

		// The stage ends as soon as either side has no entities left, and nothing is updated on
		// that tick.
		if ( enemy.isEmpty() ) {
			canvas.setPendingState( 18 );
		}else {
			if ( lev.isEmpty() ) {
				canvas.setPendingState( 18 );
			}else {
				lev.updateAll();
				enemy.updateAll();
			}
		}
	}
	
	/**
	 * Order matters: the stage stream is read as the tile map, then our side, then the enemy, then
	 * the config block, before archive is closed.
	 */
	public void loadStage( int stageNumber ) {
		TileMap.fogEnabled = true;
		canvas.resources.resetCache();
		this.stageNumber = stageNumber;
		lev = null;
		enemy = null;
		// The old levels are released before the new ones are built, so both sets are never held
		// in memory at once.
		System.gc();
		lev = new Level( this, 0 );
		enemy = new Level( this, 1 );
		lev.enemy = enemy;
		enemy.enemy = lev;
		lev.resetResources();
		enemy.maximizeResources();
		minimap = null;
		System.gc();

		// load stage
		DataInputStream stageStream = this.archive.seek( ( this.stageNumber - 1 ) << 2);

		level = null;
		level = new TileMap( this, stageStream );
		// One unit per 8 columns in each row, e.g. a 64x48 map gives 8 * 48 = 384.
		int cost = ( level.width >> 3 ) * level.height ;
		lev.allocateGrid( cost );
		enemy.allocateGrid( cost );
		// Each tile is 2x2 pixels on the minimap, so a 64x48 map gives a 128x96 image.
		minimap = Image.createImage( level.width << 1, level.height << 1 );
		map_tileindex = new byte[ level.width * level.height];
		imap = minimap.getGraphics();
		imap.setColor( 0 );
		imap.fillRect( 0, 0, level.width << 1, level.height << 1 );
		showGrid = false;
		// Aligns the minimap's bottom with y 204, the lower edge of the bottom HUD bar; height 48
		// gives y 108.
		hudY = 204 - ( level.height << 1 );
		lev.load( stageStream );
		enemy.load( stageStream );

		canvas.config = null;
		canvas.config = new ConfigData( stageStream );
		// Config value 0 is hex: bits 8-15 are the cursor X, bits 0-7 the cursor Y, and the rest
		// is shifted down below.
		canvas.packedDigits = Long.parseLong( canvas.config.getItemText( 0 ), 16 );
		canvas.cursorX = ( int )( ( canvas.packedDigits >> 8 ) & 255 );
		canvas.cursorY = ( int )( canvas.packedDigits & 255 );
		// Maps X from a 128-wide range onto the 176-pixel screen, e.g. 64 becomes 88.
		canvas.cursorX = canvas.cursorX * 176 / 128;

		canvas.packedDigits >>= 16;
		long tmp = canvas.packedDigits; canvas.itemCount = 0;
		// Counts hex digits up to the highest non-zero one, e.g. 0x3A gives 2; zero gives 0.
		while(tmp > 0) {canvas.itemCount++; tmp = tmp >> 4;}

		archive.close();

		// center cursor on start object
		int pos = lev.findCorePosition();

		if ( pos >= 0 ) {
			level.playerTileX = pos & 255;
			level.playerTileY = pos >> 8;
			level.centerOnPlayer();
		}

		setState( 0 );
	}

	public void setState( int state ) {
		this.ag_statis = state;
		ulCounter = 0;
	}
	/**
	 * Besides drawing, this switches the cursor state to match the tile kind under the cursor, so
	 * state changes happen during paint. BUILD is never switched here.
	 */
	private void drawCursor( Graphics g ) {

		ag_secret++;
		ulCounter++;

		int pxX = this.level.getPlayerScreenX();
		int pxY = this.level.getPlayerScreenY();

		switch ( this.ag_statis ) {
			case 0: // default
			{
				// Cycles the colour through eight shifts of 0xFE10, one per frame.
				g.setColor( 0xFE10 << ( ag_secret & 7 ) );
				g.drawLine( pxX + 2 + 7, pxY + 2 + 7, pxX + 15 + 7, pxY + 7 + 7 );
				g.drawLine( pxX + 2 + 7, pxY + 2 + 7, pxX + 7 + 7, pxY + 15 + 7 );
				g.drawLine( pxX + 8 + 7, pxY + 8 + 7, pxX + 15 + 7, pxY + 7 + 7 );
				g.drawLine( pxX + 8 + 7, pxY + 8 + 7, pxX + 7 + 7, pxY + 15 + 7 );
				break;
			}

			case 1: // ATTACK
			{
				g.setColor( 0xFF0000 );
				// i alternates between 0 and 2 every two frames, so the ellipse pulses.
				int i = ag_secret & 2;
				g.drawArc( pxX + i, pxY + 8 + ( i >> 1 ), 0xF - ( i << 1 ), 0x7 - i, 0, 360 );
				g.drawLine( pxX, pxY + 8, pxX + 0xF, pxY + 8 + 0x7 );
				g.drawLine( pxX + 0xF, pxY + 8, pxX, pxY + 8 + 0x7 );

				switch ( lev.tileKind( this.level.playerTileX, this.level.playerTileY) ) {
					case -5:
						setState( 5 );
						break;

					case -2:
					case -1:
					case 1:
						setState( 4 );
						break;

					case 0:
					case 2:
						setState( 2 );
						break;
				}

				break;
			}

			case 2: // MOVE
			{
				g.setColor( 0xFF00 );
				int i = ag_secret & 2;
				g.drawArc( pxX + i, pxY + 8 + ( i >> 1 ), 0xF - ( i << 1 ), 0x7 - i, 0, 360 );
				g.drawLine( pxX + 2, pxY + i, pxX + 2 + 9, pxY + i );
				g.drawLine( pxX + 2, pxY + i, pxX + 2 + 5, pxY + 10 + i );
				g.drawLine( pxX + 2 + 9, pxY + i, pxX + 2 + 5, pxY + 10 + i );

				switch ( lev.tileKind( this.level.playerTileX, this.level.playerTileY ) ) {
					case -5:
						setState( 5 );
						break;

					case -4:
					case -3:
						setState( 1 );
						break;

					case -2:
					case -1:
					case 1:
						setState( 4 );
						break;
				}

				break;
			}

			case 3: // BUILD
			{
				// The low byte of frameTable holds the footprint in tiles: high nibble width, low
				// nibble height. 0x23 gives 32x48 pixels.
				int P_wid = ( Sprite.frameTable[ this.selectedBuild ] >> 4 & 0xF ) << 4;
				int P_hei = ( Sprite.frameTable[ this.selectedBuild ] & 0xF ) << 4;
				canBuild = lev.canPlaceRect(	this.level.playerTileX << 4, this.level.playerTileY << 4, P_wid, P_hei );

				g.setColor( canBuild ? 0xff00 : 0xff0000 );
				g.fillRect( pxX, pxY, P_wid, P_hei );

				break;
			}

			case 4:
			{
				g.setColor( 0xFF00 );
				int i = ag_secret & 2;
				g.drawArc( pxX + i, pxY + 8 + ( i >> 1 ), 0xF - ( i << 1 ), 0x7 - i, 0, 360 );
				g.setColor( 0xFF0000 );
				g.drawLine( pxX, pxY + 8, pxX + 0xF, pxY + 8 + 0x7 );
				g.drawLine( pxX + 0xF, pxY + 8, pxX, pxY + 8 + 0x7 );

				switch ( lev.tileKind( this.level.playerTileX, this.level.playerTileY ) ) {
					case -5:
						setState( 5 );
						break;

					case -4:
					case -3:
						setState( 1 );
						break;

					case 0:
					case 2:
						setState( 2 );
						break;
				}

				break;
			}
			
			case 5:
			{
				g.setColor( 0xFE10 << ( ag_secret & 7 ) );
				g.drawLine( pxX + 2 + 7, pxY + 2 + 7, pxX + 15 + 7, pxY + 7 + 7 );
				g.drawLine( pxX + 2 + 7, pxY + 2 + 7, pxX + 7 + 7, pxY + 15 + 7 );
				g.drawLine( pxX + 8 + 7, pxY + 8 + 7, pxX + 15 + 7, pxY + 7 + 7 );
				g.drawLine( pxX + 8 + 7, pxY + 8 + 7, pxX + 7 + 7, pxY + 15 + 7 );
				g.drawLine( pxX + 8 + 7 + 2, pxY + 8 + 7 + 2, pxX + 15 + 7 + 2, pxY + 7 + 7 + 2 );
				g.drawLine( pxX + 8 + 7 + 2, pxY + 8 + 7 + 2, pxX + 7 + 7 + 2, pxY + 15 + 7 + 2 );

				switch (  lev.tileKind( this.level.playerTileX, this.level.playerTileY ) ) {
					case -2:
					case -1:
					case 1:
						setState( 4 );
						break;

					case 0:
					case 2:
						setState( 2 );
						break;

					case -4:
					case -3:
						setState( 1 );
						break;
				}

				break;
			}
		}
	}

	private void drawFps( Graphics g ) {
		g.setColor( 0 );
		// Black bars at the top (0-22) and bottom (182-204) of the 176-pixel-wide screen, under
		// the text.
		g.fillRect( 0, 0, 176, 22 );
		g.fillRect( 0, 182, 176, 22 );
		g.setColor( 0xFFFFFF );
		g.drawRect( -1, 19, 177, 2 );
		g.drawLine(0, 182, 176, 182);
		g.setColor( 0xFCD742 );
		// Anchor 20 is TOP|LEFT, and 24 below is TOP|RIGHT.
		g.drawChar( '$', 8, 1, 20 );
		g.drawChar( '#', 102, 1, 20 );
		g.setColor( 0xFFFFFF );
		g.drawString( Long.toString( lev.resources ), 65, 1, 24 );
		g.drawString( lev.capacity + "/" + lev.used, 140, 0,24 );
	}

	/**
	 * Returns false if any cell of the rectangle hits a wall bit or a bit in our side's occupancy
	 * mask.
	 */
	public boolean isFree(int x, int y, int w, int h)
	{
		if ( TileMap.anyBitSet(level.solidBitsCopy, x, y, w, h) )
		{//объект заблокирован стеной
			return false;
		}else
		{
			if(TileMap.anyBitSet(lev.tileOwners, x, y, w, h) )
			{
				return false;//Занято
			}
		}
		return true;
	}
	/**
	 * Stores the cell's mark and paints its 2x2 minimap pixel in the given colour.
	 */
	public void setCell( int imap0, byte imap1, int imap2, int imap3 ) {
		int i = imap3 * level.width + imap2;
		this.map_tileindex[i] = imap1;
		this.imap.setColor( imap0 );
		this.imap.fillRect( imap2 << 1, imap3 << 1, 2, 2 );
	}
	private void drawMinimap( Graphics g ) {
		g.drawImage( minimap, ag_stat, hudY, 20 );
		g.setColor( 0xffffff );
		// The white box shows the visible view on the minimap, at 2 pixels per tile.
		g.drawRect(  this.ag_stat + ( level.viewTileX << 1 ), this.hudY + ( level.viewTileY << 1 ), ( TileMap.viewTilesW << 1 ) - 1, ( TileMap.viewTilesH << 1 ) - 1 );
	}
	/**
	 * on__ clears the mark and shows terrain. Otherwise a positive mark selects a colour by byte
	 * shift: 1 is red, 2 green, 3 blue.
	 */
	public void paintCell(int x__, int y__, boolean on__){
		int i = y__ * level.width + x__;
		int p=0;
		if( on__ ) {
			p = TileMap.stepCosts[TileMap.tileFlags[level.getTileType(x__, y__)]];
			map_tileindex[i] = 0;
		}else {
		if(map_tileindex[i] > 0) {
			p =  0xFF000000 >>> (map_tileindex[i] << 3);
		} else {
			p = TileMap.stepCosts[TileMap.tileFlags[level.getTileType(x__, y__)]];
		}
		}
		imap.setColor( p ); //чудная функция, получает интовый цвет, а задаёт по частям. Постфикс >>> типа "сдвиг со вставкой нулей", 
		imap.fillRect( x__ << 1, y__ << 1, 2, 2 );
	}

	/**
	 * Tests that the point lies inside the rectangle with every edge included, so a width aw
	 * covers aw + 1 pixels.
	 */
	public static boolean rectOverlaps( int sx, int sy, int ax, int ay, int aw, int ah ) {
		if ( sx < ax ) { return false; }
		if ( sy < ay ) { return false; }
		if ( sx > ( ax + aw ) ) { return false; }
		if ( sy > ( ay + ah ) ) { return false; }
		return true;
	}
}
