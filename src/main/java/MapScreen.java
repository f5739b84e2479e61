/*
 * Runs one battle stage. loadStage reads the stage archive into a TileMap, two Level sides wired
 * as each other's enemy, a minimap image and the config-derived cursor and task values, in stream
 * order. updateState advances both sides each tick and paint draws the map, the sprites, the
 * shots, the cursor, the HUD, the build menu and the optional minimap. Keys go through keyPressed
 * to performBack and performSelect, which act by cursorMode. drawCursor, called from paint, also
 * moves cursorMode between the attack, move, 4 and 5 modes from player.tileKind under the cursor.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapScreen {

	public TileMap		tileMap;
	/**
	 * Current cursor mode: 0 free, 1 attack, 2 move, 3 build, plus modes 4 and 5; this class
	 * changes it only through setState, which also resets modeTicks.
	 */
	public int cursorMode;
	public Image explosionImage;
	public Image		impactImage;
	public GameView		view;
	private Image		minimap;
	private Graphics	minimapGraphics;
	public BuildMenu buildMenu;
	public Level player;
	public Level enemy;
	public FrameSet stageArchive;
	public FrameSet spriteArchive;
	private byte[] minimapMarks; // per-cell marks shown on the minimap
	public byte[] buildingPalettes; 
	public byte[] unitPalettes;
	public boolean showMinimap, canBuild;
	/**
	 * Left edge of the minimap on screen; nothing here moves it from 0.
	 */
	private int minimapX = 0;
	
	/**
	 * Incremented once per drawCursor call; its low bits animate the cursor colour and pulse.
	 */
	public int frameCounter;
	public int stageNumber;
	public int selectedBuild;
	/**
	 * Set in loadStage to 204 minus twice the map height, so the minimap's bottom edge sits at y
	 * 204.
	 */
	private int minimapY = 0;
	/**
	 * Frames spent in the current cursor mode: reset by setState, incremented in drawCursor.
	 */
	public int modeTicks;
	public MapScreen( GameView view ) {
		this.view = view;
		buildMenu = new BuildMenu( this );
	}

	public void paint( Graphics g ) {
		tileMap.paintView( g );
		player.paintAll( g );
		enemy.paintAll( g );
		player.paintShots( g );
		enemy.paintShots( g );
		drawCursor( g );
		drawHud( g );
		buildMenu.paint( g );
		if ( showMinimap ) {
			drawMinimap( g );
		}
	}

	/**
	 * Arrow keys act only while the build menu is visible; 21 and KEY_NUM3 both go back, and 22
	 * asks the view for pending state 20.
	 */
	public void keyPressed( int key ) {
		switch ( key ) {
			case Canvas.UP:
			case Canvas.LEFT:
			case Canvas.RIGHT:
			case Canvas.DOWN:
				if( buildMenu.visible ) {
					buildMenu.onSlotPressed( key );
				}
				break;

			case 21:
			case Canvas.KEY_NUM3:
				performBack();
				break;

			case Canvas.KEY_NUM0:
				if ( TileMap.fogEnabled ) {
					// Under fog the minimap toggles only while bit 0x40 of the player's
					// occupiedMask is set.
					if( ( player.occupiedMask & 0x40 ) > 0 ) {
						showMinimap = !showMinimap;
					}
				}else {
					showMinimap = !showMinimap;
				}
				break;
			
			case Canvas.KEY_NUM5:
				performSelect();
				break;

			case 22:
				view.setPendingState(20);
				break;

		}
	}
	
	/**
	 * In mode 0 with no selection and the menu hidden, recentres on the player's core; every mode
	 * except 3 also hides the menu and clears the selection, and every mode except 0 returns to
	 * mode 0.
	 */
	private void performBack() {
		Sprite obj = player.findSelected();
		
		switch ( cursorMode ) {
			case 0: // FREESTYLE
				if ( !buildMenu.visible && ( obj == null ) ) {
					// center cursor on base object
					int pos = player.findCorePosition();

					if ( pos >= 0 ) {
						// findCorePosition packs tile X in the low 8 bits and Y above them, so
						// 0x0A05 gives X 5, Y 10; a negative result skips the move.
						tileMap.cursorTileX = pos & 255;
						tileMap.cursorTileY = pos >> 8;
						tileMap.centerOnCursor();
					}
				}

				buildMenu.hide();
				player.deselectAll();

				break;

			case 2: // MOVE
			case 1: // ATTACK
			case 4:
			{
				buildMenu.hide();
				player.deselectAll();
				setState( 0 );

				break;
			}

			case 3: // BUILD
				setState( 0 );
				break;

			case 5:
				buildMenu.hide();
				player.deselectAll();
				setState( 0 );
				break;
		}
	}

	/**
	 * Targets the centre pixel of the cursor tile, (tile << 4) + 8, so tile 3 maps to pixel 56.
	 */
	private void performSelect() {
		Sprite obj = player.findSelected();

		switch ( cursorMode ) {
			case 0: // FREESTYLE
				buildMenu.hide();
				player.deselectAll();

				obj = player.findEntity( ( tileMap.cursorTileX << 4 ) + 8, ( tileMap.cursorTileY << 4 ) + 8, true );

				if ( obj != null ) {
					obj.select();

					// movable 0 opens the build menu for this object; movable 1 switches straight
					// to MOVE.
					if ( obj.movable == 0 ) {
						buildMenu.select( obj );
					}

					// A selectable object with movable 1 enters MOVE; any other value falls back
					// to mode 0.
					if( obj.movable == 1 ) {
						setState( 2 );
					} else {
						setState( 0 );
					}
				}

				break;

			// Sends the selected unit to the cursor tile's centre and clears firing so it stops
			// shooting while moving.
			case 2: // MOVE
				( ( Creature )obj ).setTargetPixel( ( tileMap.cursorTileX << 4 ) + 8, ( tileMap.cursorTileY << 4 ) + 8 );
				( ( Creature )obj ).firing = false;

				break;

			case 1: // ATTACK
				if ( obj != null ) {
					( ( Creature )obj ).setTarget( enemy.findEntity( ( tileMap.cursorTileX << 4 ) + 8, ( tileMap.cursorTileY << 4 ) + 8, false ) );
				}

				break;

			case 3: // BUILD
				if ( canBuild ) {
					// canBuild is the value drawCursor computed on the last paint; the building is
					// placed at the tile's top-left pixel, not its centre.
					player.addBuilding( selectedBuild, tileMap.cursorTileX << 4, tileMap.cursorTileY << 4 );
					setState( 0 );
				}

				break;

			case 5:
				Creature creature = ( Creature )obj;
				
				// When the cursor falls inside the selected creature, all selection is handed to
				// player.selectType with that creature's type.
				if ( creature.containsPoint( tileMap.cursorTileX << 4, tileMap.cursorTileY << 4, false ) ) {
					player.selectType( creature.type );
				}

				break;
		}
	}

	/**
	 * When either side has no entities left, pending state 18 is set and neither side updates that
	 * tick; the enemy is checked first.
	 */
	public void updateState() {

		if ( enemy.isEmpty() ) {
			view.setPendingState( 18 );
		}else {
			if ( player.isEmpty() ) {
				view.setPendingState( 18 );
			}else {
				player.updateAll();
				enemy.updateAll();
			}
		}
	}
	
	/**
	 * Order matters: the stage stream is read as the tile map, then our side, then the enemy, then
	 * the config block, before stageArchive is closed.
	 */
	public void loadStage( int stageNumber ) {
		TileMap.fogEnabled = true;
		view.resources.resetCache();
		this.stageNumber = stageNumber;
		player = null;
		enemy = null;
		System.gc();
		player = new Level( this, 0 );
		enemy = new Level( this, 1 );
		player.enemy = enemy;
		enemy.enemy = player;
		player.resetResources();
		enemy.maximizeResources();
		minimap = null;
		System.gc();

		// load stage
		DataInputStream stageStream = this.stageArchive.seek( ( this.stageNumber - 1 ) << 2);

		tileMap = null;
		tileMap = new TileMap( this, stageStream );
		// Grid size is (width >> 3) * height; a 64 by 48 map gives 8 * 48 = 384.
		int gridSize = ( tileMap.width >> 3 ) * tileMap.height ;
		player.allocateGrid( gridSize );
		enemy.allocateGrid( gridSize );
		// The minimap uses 2 by 2 pixels per tile and starts all black.
		minimap = Image.createImage( tileMap.width << 1, tileMap.height << 1 );
		minimapMarks = new byte[ tileMap.width * tileMap.height];
		minimapGraphics = minimap.getGraphics();
		minimapGraphics.setColor( 0 );
		minimapGraphics.fillRect( 0, 0, tileMap.width << 1, tileMap.height << 1 );
		showMinimap = false;
		minimapY = 204 - ( tileMap.height << 1 );
		player.load( stageStream );
		enemy.load( stageStream );

		view.config = null;
		view.config = new ConfigData( stageStream );
		// Config item 0 is hex: bits 8 to 15 give cursorX, bits 0 to 7 cursorY, and cursorX is
		// scaled from 128 to 176 wide, so 64 becomes 88.
		view.pageLineCounts = Long.parseLong( view.config.getItemText( 0 ), 16 );
		view.cursorX = ( int )( ( view.pageLineCounts >> 8 ) & 255 );
		view.cursorY = ( int )( view.pageLineCounts & 255 );
		view.cursorX = view.cursorX * 176 / 128;

		view.pageLineCounts >>= 16;
		long tmp = view.pageLineCounts; view.taskPageCount = 0;
		// Counts hex digits up to the highest nonzero one, so 0x321 gives taskPageCount 3 and 0
		// gives 0.
		while(tmp > 0) {view.taskPageCount++; tmp = tmp >> 4;}

		// Closed only after the tile map, both sides and the config have all been read from
		// stageStream.
		stageArchive.close();

		// center cursor on start object
		int pos = player.findCorePosition();

		if ( pos >= 0 ) {
			tileMap.cursorTileX = pos & 255;
			tileMap.cursorTileY = pos >> 8;
			tileMap.centerOnCursor();
		}

		setState( 0 );
	}

	public void setState( int state ) {
		this.cursorMode = state;
		modeTicks = 0;
	}
	/**
	 * Draws and changes state together: paint must run for a mode switch or canBuild to update,
	 * and the switch applies from the next frame.
	 */
	private void drawCursor( Graphics g ) {

		frameCounter++;
		modeTicks++;

		int pxX = this.tileMap.getCursorScreenX();
		int pxY = this.tileMap.getCursorScreenY();

		switch ( this.cursorMode ) {
			case 0: // default
			{
				// Shifting 0xFE10 by 0 to 7 bits cycles the colour over eight frames, for example
				// shift 8 is not reached and shift 4 gives 0xFE100.
				g.setColor( 0xFE10 << ( frameCounter & 7 ) );
				g.drawLine( pxX + 2 + 7, pxY + 2 + 7, pxX + 15 + 7, pxY + 7 + 7 );
				g.drawLine( pxX + 2 + 7, pxY + 2 + 7, pxX + 7 + 7, pxY + 15 + 7 );
				g.drawLine( pxX + 8 + 7, pxY + 8 + 7, pxX + 15 + 7, pxY + 7 + 7 );
				g.drawLine( pxX + 8 + 7, pxY + 8 + 7, pxX + 7 + 7, pxY + 15 + 7 );
				break;
			}

			case 1: // ATTACK
			{
				g.setColor( 0xFF0000 );
				// i alternates between 0 and 2 every two frames, shrinking the ellipse by 4 pixels
				// wide and 2 high so it pulses.
				int i = frameCounter & 2;
				g.drawArc( pxX + i, pxY + 8 + ( i >> 1 ), 0xF - ( i << 1 ), 0x7 - i, 0, 360 );
				g.drawLine( pxX, pxY + 8, pxX + 0xF, pxY + 8 + 0x7 );
				g.drawLine( pxX + 0xF, pxY + 8, pxX, pxY + 8 + 0x7 );

				// tileKind -5 goes to mode 5, -2, -1 and 1 to mode 4, 0 and 2 to MOVE; other
				// values keep ATTACK.
				switch ( player.tileKind( this.tileMap.cursorTileX, this.tileMap.cursorTileY) ) {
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
				int i = frameCounter & 2;
				g.drawArc( pxX + i, pxY + 8 + ( i >> 1 ), 0xF - ( i << 1 ), 0x7 - i, 0, 360 );
				g.drawLine( pxX + 2, pxY + i, pxX + 2 + 9, pxY + i );
				g.drawLine( pxX + 2, pxY + i, pxX + 2 + 5, pxY + 10 + i );
				g.drawLine( pxX + 2 + 9, pxY + i, pxX + 2 + 5, pxY + 10 + i );

				switch ( player.tileKind( this.tileMap.cursorTileX, this.tileMap.cursorTileY ) ) {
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
				// frameTable bits 4 to 7 give the footprint width and bits 0 to 3 the height in
				// tiles, times 16 pixels; 0x23 gives 32 by 48.
				int width = ( Sprite.frameTable[ this.selectedBuild ] >> 4 & 0xF ) << 4;
				int height = ( Sprite.frameTable[ this.selectedBuild ] & 0xF ) << 4;
				canBuild = player.canPlaceRect(	this.tileMap.cursorTileX << 4, this.tileMap.cursorTileY << 4, width, height );

				g.setColor( canBuild ? 0xff00 : 0xff0000 );
				g.fillRect( pxX, pxY, width, height );

				break;
			}

			case 4:
			{
				g.setColor( 0xFF00 );
				int i = frameCounter & 2;
				g.drawArc( pxX + i, pxY + 8 + ( i >> 1 ), 0xF - ( i << 1 ), 0x7 - i, 0, 360 );
				g.setColor( 0xFF0000 );
				g.drawLine( pxX, pxY + 8, pxX + 0xF, pxY + 8 + 0x7 );
				g.drawLine( pxX + 0xF, pxY + 8, pxX, pxY + 8 + 0x7 );

				switch ( player.tileKind( this.tileMap.cursorTileX, this.tileMap.cursorTileY ) ) {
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
				g.setColor( 0xFE10 << ( frameCounter & 7 ) );
				g.drawLine( pxX + 2 + 7, pxY + 2 + 7, pxX + 15 + 7, pxY + 7 + 7 );
				g.drawLine( pxX + 2 + 7, pxY + 2 + 7, pxX + 7 + 7, pxY + 15 + 7 );
				g.drawLine( pxX + 8 + 7, pxY + 8 + 7, pxX + 15 + 7, pxY + 7 + 7 );
				g.drawLine( pxX + 8 + 7, pxY + 8 + 7, pxX + 7 + 7, pxY + 15 + 7 );
				g.drawLine( pxX + 8 + 7 + 2, pxY + 8 + 7 + 2, pxX + 15 + 7 + 2, pxY + 7 + 7 + 2 );
				g.drawLine( pxX + 8 + 7 + 2, pxY + 8 + 7 + 2, pxX + 7 + 7 + 2, pxY + 15 + 7 + 2 );

				switch (  player.tileKind( this.tileMap.cursorTileX, this.tileMap.cursorTileY ) ) {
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

	/**
	 * Black bars cover rows 0 to 21 and 182 to 203; anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so
	 * the resources and capacity text end at x 65 and 140.
	 */
	private void drawHud( Graphics g ) {
		g.setColor( 0 );
		g.fillRect( 0, 0, 176, 22 );
		g.fillRect( 0, 182, 176, 22 );
		g.setColor( 0xFFFFFF );
		g.drawRect( -1, 19, 177, 2 );
		g.drawLine(0, 182, 176, 182);
		g.setColor( 0xFCD742 );
		g.drawChar( '$', 8, 1, 20 );
		g.drawChar( '#', 102, 1, 20 );
		g.setColor( 0xFFFFFF );
		g.drawString( Long.toString( player.resources ), 65, 1, 24 );
		g.drawString( player.capacity + "/" + player.used, 140, 0,24 );
	}

	/**
	 * A rectangle is free only when no wall bit and no player unit bit is set in it; the enemy's
	 * unitBits are not consulted.
	 */
	public boolean isFree(int x, int y, int w, int h)
	{
		if ( TileMap.anyBitSet(tileMap.blockedBits, x, y, w, h) )
		{//объект заблокирован стеной
			return false;
		}else
		{
			if(TileMap.anyBitSet(player.unitBits, x, y, w, h) )
			{
				return false;//Занято
			}
		}
		return true;
	}
	/**
	 * Records the mark for the tile and paints its 2 by 2 minimap block in the given colour.
	 */
	public void setCell( int color, byte mark, int x, int y ) {
		int i = y * tileMap.width + x;
		this.minimapMarks[i] = mark;
		this.minimapGraphics.setColor( color );
		this.minimapGraphics.fillRect( x << 1, y << 1, 2, 2 );
	}
	private void drawMinimap( Graphics g ) {
		g.drawImage( minimap, minimapX, minimapY, 20 );
		g.setColor( 0xffffff );
		// Outlines the visible viewport in minimap coordinates, two pixels per tile.
		g.drawRect(  this.minimapX + ( tileMap.viewTileX << 1 ), this.minimapY + ( tileMap.viewTileY << 1 ), ( TileMap.viewTilesW << 1 ) - 1, ( TileMap.viewTilesH << 1 ) - 1 );
	}
	/**
	 * clear drops the mark and shows terrain. Otherwise a positive mark selects a colour by byte
	 * shift: 1 is red, 2 green, 3 blue.
	 */
	public void paintCell(int x, int y, boolean clear){
		int i = y * tileMap.width + x;
		int color=0;
		if( clear ) {
			color = TileMap.minimapColors[TileMap.tileFlags[tileMap.getTileType(x, y)]];
			minimapMarks[i] = 0;
		}else {
		if(minimapMarks[i] > 0) {
			// Java masks the shift count to 5 bits, so mark 4 shifts by 32, which is 0, and gives
			// 0xFF000000, drawn as black.
			color =  0xFF000000 >>> (minimapMarks[i] << 3);
		} else {
			color = TileMap.minimapColors[TileMap.tileFlags[tileMap.getTileType(x, y)]];
		}
		}
		minimapGraphics.setColor( color ); //чудная функция, получает интовый цвет, а задаёт по частям. Постфикс >>> типа "сдвиг со вставкой нулей", 
		minimapGraphics.fillRect( x << 1, y << 1, 2, 2 );
	}

	/**
	 * Tests whether point (sx, sy) lies in the rectangle, inclusive on every edge, so sx equal to
	 * ax + aw still counts.
	 */
	public static boolean rectOverlaps( int sx, int sy, int ax, int ay, int aw, int ah ) {
		if ( sx < ax ) { return false; }
		if ( sy < ay ) { return false; }
		if ( sx > ( ax + aw ) ) { return false; }
		if ( sy > ( ay + ah ) ) { return false; }
		return true;
	}
}
