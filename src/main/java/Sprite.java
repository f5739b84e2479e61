import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Generic sprite class. Basic functions are defiened here.
 */
public abstract class Sprite 
{
	/// <summary> Test the point (pxX, pxY) against this sprite.</summary>
	public abstract boolean containsPoint( int pxX, int pxY, boolean useHitBox );
	/// <summary> Draw the sprite to the screen.</summary>
	public abstract void paintSprite( Graphics g );
	/// <summary> Clear the sprite's cells from the grid.</summary>
	public abstract void vacate(byte[] bits);
	/// <summary> The sprite's centre in pixels.</summary>
	public abstract int getCenterX();
	public abstract int getCenterY();
	

	/// <summary> Draw health bar over the damaged units. </summary>
	public void drawHealthBar( Graphics g, int x, int y, int width ) {
		g.setColor( 0 );
		g.fillRect( x - ( 1 ), y - ( 2 ), width + ( 2 ), 3 );
		g.setColor( 0x00ff00 );
		g.drawLine( x, y - 1, x + health * width / ( healthTable[ type ] * 10), y - 1 );
	}

	/**
	 * base constructor
	 * @param side the side it belongs to
	 * @param type sprite type
	 */
	public Sprite( Level side, int type ) 
	{
		this.type = type;
		this.side = side;
		selected = false;
		fuse = 0;
		// Every new sprite starts in phase 2.
		setPhase( 2 );
	}

	
	public void deselect() {
		selected = false;
	}

	public void select() {
		selected = true;
	}

	/**
	 * Squared distance in pixels, which avoids a square root when comparing.
	 */
	public int distanceSquared( int x, int y ) {
		int centerX = getCenterX();
		int centerY = getCenterY();

		int dX = x - centerX;
		int dY = y - centerY;

		return ( dX * dX + dY * dY );
	}

	/** Moves the shot on. */
	public boolean advanceShot( int shotSpeed ) {
		if( active ) {
			if( shotTimer >= 0 ) {
				++shotTimer;

				// Distance grows by shotSpeed pixels each step. With shotSpeed 0 or less, the
				// previous shot point is reused.
				int distance = shotSpeed * shotTimer;

				// follow straight line
				if( shotSpeed > 0 ) {
					final int angle = AngleTable.angleOf(
							this.destX - this.originX,
							this.destY - this.originY );
					// sin and cos are scaled by 1024, hence the shift by 10.
					shotX = originX + ( ( distance * AngleTable.cos( angle ) ) >> 10 );
					shotY = originY + ( ( distance * AngleTable.sin( angle ) ) >> 10 );
				}

				if ( target.containsPoint( shotX, shotY, false ) ) {
					shotTimer = -3;

					if ( target.takeDamage( attackTable[ type ] ) <= 0 ) {
						target = null;
						this.firing = false;
						return true;
					}
				} else if ( distance > ( rangeTable[ type ] << 4 ) ) {
					// out of range: the shot ends
					shotTimer = -3;
				}
			} else {
				++shotTimer;
				if( shotTimer == 0 ) {
					active = false;
				}
			}
		}

		return false;
	}

	public int				shotX, shotY;
	public boolean			selected;
	public int				shotTimer;
	public int				health;
	public int				index;
	public int				fuse;
	public int				type;
	public int				posX;
	public int				posY;
	public int				facing;
	public int				movable;
	public int				counter;
	public int				status;

	// render the shot
	public void drawShot( Graphics g ) {
		if( !active ) { return; }

		final int dX = side.game.tileMap.toScreenX( shotX );
		final int dY = side.game.tileMap.toScreenY( shotY );
		final int oX = side.game.tileMap.toScreenX( originX );
		final int oY = side.game.tileMap.toScreenY( originY );

		if( shotTimer >= 0 ) {
			switch( type ) {
				case 4:
					g.setColor( 0x222222 );
					g.fillRect( dX - 1, dY - 1, 3, 3 );
					break;
				case 9:
					g.setColor( 0xDEFFFB );
					g.fillRect( dX - 1, dY - 1, 3, 3 );
					break;
				case 10:
					g.setColor( 0xFF0000 );
					g.fillRoundRect( dX - 2, dY - 2, 5, 5, 3, 3 );
					break;
				case 11:
					g.setColor( 0xFFFFFF );
					g.drawLine( oX, oY, dX, dY );
					break;				
			}
		} else {
			// shotTimer -3..-1 selects frames 0..2 of the impact strip, each 16 pixels wide.
			GameView.drawClippedImage( g, side.game.impactImage, dX - 7, dY - 7, ( shotTimer + 3 ) << 4, 0, 16, 15 );
		}
	}

	/**
	 * Subtract life points.
	 * @param points sub
	 * @return remaining points
	 */
	public int takeDamage( int points ) {
		hurtTimer = 20;
		// compute and return
		health -= ( ( 15 + points ) - armorTable[type] );
		if( health <= 0 ) {
			health = 0;
			setPhase( 1 );
		}
		return health;
	}

	public void setPhase( int phase ) {
		this.phase = phase;
		phaseTicks = 0;
	}

	public boolean active;
	public int originX;
	public int originY;
	public int destY;
	public int destX;
	
	public Sprite target;
	//===================================================================================
	//                            Object Definitions                                      
	//===================================================================================
	public static byte[] healthTable;
    public static byte[] stepTable;
    public static byte[] armorTable;
    public static byte[] attackTable;
    public static byte[] rangeTable;
    public static byte[] buildTicksTable;
    public static byte[] populationTable;
    public static byte[] shotSpeedTable;
    public static byte[] priceTable;
    public static byte[] menuTable;
    public static short[] frameTable;
    public static short[] hitBoxTable;
    /**
     * Layout: BuildMenu's icon and menu state counts, the building and unit type counts, whose sum
     * is the entry count, the BuildMenu block, then 14 bytes per entry. If a read fails, the
     * entries after it stay zero.
     */
    public static void loadTables( DataInputStream stream ) {
        try {
            int iconCount				= stream.readUnsignedByte();
            int menuStateCount			= stream.readUnsignedByte();

            buildingTypeCount			= stream.readUnsignedByte();
            unitTypeCount				= stream.readUnsignedByte();
            typeCount = buildingTypeCount + unitTypeCount;

            healthTable					= new byte[ typeCount ];
            stepTable					= new byte[ typeCount ];
            armorTable					= new byte[ typeCount ];
            attackTable					= new byte[ typeCount ];
            rangeTable					= new byte[ typeCount ];
            buildTicksTable				= new byte[ typeCount ];
            populationTable				= new byte[ typeCount ];
            shotSpeedTable				= new byte[ typeCount ];
            priceTable					= new byte[ typeCount ];
            menuTable					= new byte[ typeCount ];
            frameTable					= new short[ typeCount ];
            hitBoxTable					= new short[ typeCount ];

            BuildMenu.loadData( menuStateCount, iconCount, stream );

            for ( int i = 0; i < typeCount; ++i ) {
                healthTable[ i ]		= stream.readByte();
                stepTable[ i ]			= stream.readByte();
                armorTable[ i ]			= stream.readByte();
                attackTable[ i ]		= stream.readByte();
                rangeTable[ i ]			= stream.readByte();
                buildTicksTable[ i ]	= stream.readByte();
                populationTable[ i ]	= stream.readByte();
                shotSpeedTable[ i ]		= stream.readByte();
                priceTable[ i ]			= stream.readByte();
                menuTable[ i ]			= stream.readByte();
                frameTable[ i ]			= stream.readShort();
                hitBoxTable[ i ]		= stream.readShort();
            }
        } catch ( Exception e ) { }
    }

    private static int buildingTypeCount;
    private static int unitTypeCount;
    private static int typeCount;

    public Level	side;

    public int	phase;                          // animation phase; set to 1 on death
	public int	phaseTicks;
	public int	hurtTimer;
	public boolean firing;
	public int targetDistanceSquared;
}
