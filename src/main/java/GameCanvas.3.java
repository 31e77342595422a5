import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	private static void drawHUD( Graphics g, int soldiers, int rockets )
	{
		drawText( g, soldiers, 0, 298, 20, 16, 0 );

		drawText( g, rockets, 238, 298, 24, 16, 0 );
	}
	
	public static final void setState( byte message, int param )
	{
		// Only a mode at or above the current one is accepted; 0 is always accepted as a reset,
		// and lower nonzero modes are ignored.
		if ( message >= mode || message == 0 )
		{
			if ( message == 0 )
			{
				// State 0 resets the counters.
				
				couters[ 4 ] = 0;
				couters[ 16 ] = -1;
				
				couters[ 5 ] = -1;
				couters[ 21 ] = -1;
				
				couters[ 21 ] = -1;
				
				couters[ 3 ] = 0;
				
				triggerEvent( 7, 0, 0 );
			}

			// Mode 1 keeps couters[12]; every other accepted mode clears it.
			if ( message != 1 )
				couters[ 12 ] = 0;

			mode = message;
			counter = param;
			
			couters[ 7 ] = 1;
			couters[ 8 ] = 1;
		}
	}
	
	// Switches between in-game and out-of-game state; effect sprites that are not kept are released.
	
	private static void setInGame( boolean inGame )
	{
		if ( !inGame )
		{
			couters[ 19 ] = 0;
			paused2 = inGame;
			
			Squad.pursuitTarget = null;
					
			// Setting 0x2000 here makes the effects pass below update these sprites once.
			if ( target != null )
				target.flags |= 0x2000;
			
			if ( enemySprite != null )
				enemySprite.flags |= 0x2000;

			if ( activeEntity != null )
			{
				short[] fp = activeEntity.getBounds();

				// Center the cursor on the entity's bounds.
				Squad.cursor.x = (short)( fp[ 0 ] + ( ( fp[ 2 ] - fp[ 0 ] ) >> 1 ) );
				Squad.cursor.y = (short)( fp[ 1 ] + ( ( fp[ 3 ] - fp[ 1 ] ) >> 1 ) );
				
				updateCamera();
			
				activeEntity = null;
			}

			camera = null;
			
			if ( Squad.head != null )
				Squad.mode = (byte) ( Squad.head.params[ 8 ] );
		}
		else
		{
			if ( target != null )
			{
				playMusic( 4 );
				
				paused2 = inGame;
				
				Squad.pursuitTarget = null;
				
				camera = Squad.cursor;
				Squad.mode = 0;
				
				if ( activeEntity != null )
				{
					final short dir = activeEntity.params[ 7 ];
							
					// Steps the cursor back 40 units against the entity's facing. For example, if
					// stepX[dir] is 1, x drops by 40.
					Squad.cursor.x = (short)( Squad.cursor.x - Sprite.stepX[ dir ] * 40 );
					Squad.cursor.y = (short)( Squad.cursor.y - Sprite.stepY[ dir ] * 40 );
				}
			}
		}

		couters[ 12 ] = 0;
		clipDirty = true;
		gameStarted = true;
		
		for ( int i = 0; i < activeEffects.size() ; ++i )
		{
			Sprite sp;
			
			// Effects flagged 0x8000, or lacking flag 8, are released; the rest get one update if
			// flagged 0x2000, and that flag is then cleared.
			if ( ( ( sp = (Sprite) activeEffects.elementAt( i ) ).flags & 0x8000 ) != 0 || ( sp.flags & 8 ) == 0 )
				sp.release();
			else if ( ( sp.flags & 0x2000 ) != 0 )
			{
				sp.update();
				sp.flags &= ~0x2000;
			}
		}

		// These references are dropped only after the effects pass.
		if ( !inGame )
		{
			target = null;
			enemySprite = null;
		}
	}
	
	private static void clearRect( Graphics g, int x, int y, int width, int height )
	{
		// The clip stays at this rectangle after the call.
		g.setClip( x, y, width, height );
		
		g.setColor( 0 );
		g.fillRect( x, y, width, height );
	}

	/**
	 * Corner values outside 0..3 draw nothing.
	 */
	private static void drawCorner( Graphics g, int x, int y, int w, int corner )
	{
		switch ( corner )
		{
		case 0:
			g.fillRect( x, y, 20, 2 );
			g.fillRect( x, y, 2, 20 );
			break;

		case 1:
			g.fillRect( x, y, 20, 2 );
			g.fillRect( x, y - 20, 2, 22 );
			break;

		case 2:
			g.fillRect( x - 20, y, 20, 2 );
			g.fillRect( x, y, 2, 22 );
			break;

		case 3:
			g.fillRect( x - 20, y, 20, 2 );
			g.fillRect( x, y - 20, 2, 22 );
			break;
		}
	}

	public static Sprite[] objects;
	public static Sprite focusObject, target, enemySprite;
	public static Sprite activeEntity;
	
	public static Sprite bannerSprite;
	public static Sprite camera;
	
	public static int frameCounter = 0;
	
	public static byte mode;
	private static int counter;
	
	public static Sprite[] actors;
	
	public static Sprite activeScreen = null;
	
	private static int[] layerWidths;
	private static short[] tileAttrs;
	public static short[] bounds = new short[ 4 ];
	
	public static Vector activeEffects = new Vector( 20 );
	
	public static Sprite[][] spriteGrid;
	
	public static boolean paused2, clipDirty;
	
	private static boolean gameStarted;
	
	public static int[] couters;
}
