/*
 * Runs an options panel as a state machine that its caller steps once per frame through getFrame
 * with the current key action. State 1 loads the stored settings and starts opening, 2 expands the
 * panel, 3 handles keys, 4 and 5 run the hold timers after a selection, 6 writes the save and
 * starts closing, and 7 shrinks and hides the panel. The levels array holds music volume, sound
 * volume and key layout, which change only by key presses and are written to SaveData as they
 * change. paint draws the background, the title and the inherited panel, then the cursor, arrows,
 * labels and volume pips while the screen is active.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OptionsScreen extends BorderedPanel implements ScreenMetrics, Updatable
{
	/**
	 * Row 0 to 4 with row 1 always skipped; -1 after cancelling, which hides the highlight in
	 * paint.
	 */
	private int cursor;
	/**
	 * Non-zero only while the panel is open for input; paint stops after the panel frame when it
	 * is zero.
	 */
	private int active;
	
	/**
	 * Bit i lets row i be selected; 24 sets only bits 3 and 4, so rows 0 and 2 can still be
	 * adjusted but not selected.
	 */
	private int enabledMask;
	
	/**
	 * Index 0 is music volume, 1 sound volume and 2 key layout; only these three are ever filled.
	 */
	private int[] levels = null;
		
	public OptionsScreen()
	{
		super();
		
		cursor			= 0;
		active			= 0;
		
		enabledMask		= 24;
		
		levels = new int[ 5 ];
		
		for( int i = 0; i < 5; i++ )
		{
			levels[ i ] = 0;
		}
		
	}
	
	public void release()
	{
		super.release();
		
		levels = null;
	}
	
	public int getFrame( int pKey )
	{
		int returnValue = 0;
		
		switch( state )
		{
			// Falls through so expanding starts in the same frame; loadSaveData has already moved
			// state to 2.
			case 1: loadSaveData(); // Load levels etc...
			case 2:
			
				// Open panel
				returnValue = stepExpand();
			
				// stepExpand returns 1 once the panel is fully open, and only then do keys become
				// active.
				if( returnValue == 1 )
				{
					openMode = 0;
					cursor = 0;
					active = 1;

					cursorTick = 0;
					holdTimer = 0;
					holdTimerB = 0;

					state = 3;
				}

				break;
			case 3: handleKey( pKey ); break;
			case 4: tickHoldA( ); break;
			// The caller sees the result of stepExpand, tickHoldB or stepShrink; states 3 and 4
			// return 0.
			case 5: returnValue = tickHoldB( ); break;
			case 6:
				
				active = 0;
				openMode = 1;

				// Closing writes the settings chosen on this screen to the save.
				SaveData.writeAll( Messenger.openOutputStream( 0, 0 ) );
				Messenger.flushAndSave( );
				
				state = 7;
				// falls through to close the panel
			case 7:
				
				// Close panel
				returnValue = stepShrink();
			
				if( returnValue == 1 )
				{
					// With visible at 0, paint returns at once.
					visible = 0;

					openMode = 0;
				}
				break;
		}
		
		return returnValue;
	}
	
	public void paint( Graphics pGraphics )
	{
		if( visible == 0 ) return;
		
		Image background = GameData.getImage( 8 );
		
		GraphicsHelper.setColor( pGraphics, 0x00BBD5 );
		owner.fillRect( pGraphics, 0, 0, ScreenMetrics.width, ScreenMetrics.height );
		owner.drawImage( pGraphics, background, 0, 0, anchor );
		
		owner.drawImageAligned( pGraphics, background
			, 120, 0, 2, anchor );
		
		GraphicsHelper.setColor( pGraphics, 0xA13300 );
		
		Font menuFont = GraphicsHelper.createFont( 1 );
		String menuTitle = GameData.getString( 158 );
		// Centres the title: a width of 240 and a title 100 pixels wide put it at x 70.
		int titleX = ( ScreenMetrics.width - menuFont.stringWidth( menuTitle ) ) / 2;
		owner.drawString( pGraphics, menuTitle, titleX, 6, anchor );
		
		super.paint( pGraphics );
		
		if( active == 0 ) return;
		
		if( cursor >= 0 )
		{
			int ux = 0, uy = 0;
			
			ux = 50;
			// Rows are 23 pixels apart, so cursor 2 puts the highlight at y 114.
			uy = cursor * 23 + 68;
			
			Image curs = GameData.getImage( 13 );
			owner.drawImageSection( pGraphics, curs, ux, uy, 0, 0, 150, 20, anchor );
			
			int px = 32, py = cursor * 23 + 76;
			
			Image pOptionsImage = GameData.getImage( 27 );
			owner.drawImageSection( pGraphics, pOptionsImage, px - 10, py, 32, 0, 12, 16, anchor );
			
			int rightX;
			
			// Only rows 0 to 2 have left and right arrows; the key layout row's left arrow sits
			// further right, at 151.
			if( cursor < 3 )
			{
				if( cursor == 2 )
				{
					px = 107 + 44;
					rightX = 200;
				}
				else
				{
					px = 105;
					rightX = 200;
				}
				
				py = cursor * 23 + 71 + 1;
				
				// The key layout wraps around, so both arrows are always shown for it; sound and music
				// hide the arrow at their limit of 0 or 3.
				if( cursor == 2 || levels[ cursor ] > 0 )
				{
					owner.drawImageSection( pGraphics, pOptionsImage, px, py, 0, 0, 8, 14, anchor );
				}
				
				if( cursor == 2 || levels[ cursor ] < 3 )
				{
					owner.drawImageSection( pGraphics, pOptionsImage, rightX, py, 8, 0, 8, 14, anchor );
				}
			}
		}
		
		Image optionsImage;
		
		for( int i = 0; i < 5; i++ )
		{
			// Row 1 is skipped here as in navigation, so its label is never drawn.
			if( i == 1 ) continue;
			
			// entries not enabled in enabledMask are greyed out
			if( i >= 3 && ( enabledMask & ( 1 << i ) ) == 0 )
				GraphicsHelper.setColor( pGraphics, 0xA1A1A1 );
			else
				GraphicsHelper.setColor( pGraphics, 0xA13300 );
			
			int x = 50;
			int y = i * 23 + 73;
			
			// Are we flashing?
			if( i != cursor || ( holdTimer & 1 ) == 0 )
			{
				String label = GameData.getString( 33 + i );
				owner.drawString( pGraphics, label, x - 10, y, anchor );
			}
		}
		
		// Only row 0 gets pips: levels[0] filled pips, then empty ones up to three, 26 pixels
		// apart; level 2 draws filled pips at x 122 and 148 and an empty one at 174.
		for( int i = 0; i < 2; i++ )
		{
			if( i == 1 ) continue;
			
			int x = 118 + 4;
			int y = i * 23 + 70;
			
			optionsImage = GameData.getImage( 38 );
			
			for( int k = 0; k < levels[ i ]; k++ )
			{
				owner.drawImage( pGraphics, optionsImage, x, y, anchor );
				x += 26;
			}
			
			optionsImage = GameData.getImage( 37 );
			
			for( int k = levels[ i ]; k < 3; k++ )
			{
				owner.drawImage( pGraphics, optionsImage, x, y, anchor );
				x += 26;
			}
		}
		
		// Key layout 0 to 2 selects strings 38 to 40.
		owner.drawString( pGraphics, GameData.getString( 38 + levels[2] ), 164, 119, anchor );
	}
	
	public int getCursor( )
	{
		return cursor;
	}
	
	public void setEnabledMask( int mask )
	{
		enabledMask = mask;
	}

	private void loadSaveData()
	{
	    super.startOpen();
		
		levels[ 0 ] = SaveData.getMusicVolume( );
		levels[ 1 ] = SaveData.getSfxVolume( );
		levels[ 2 ] = SaveData.getKeyLayout( );
		
		state = 2;
	}
	
	private void handleKey( int pKeyAction )
	{
		// raise the level under the cursor
		if( pKeyAction == 14 )
		{
			if( cursor == 2 )
			{
				// The key layout cycles 0, 1, 2, 0; sound and music stop at 0 and 3.
				if( ++levels[ cursor ] >= 3 )
				{
					levels[ cursor ] = 0;
				}
				
				SaveData.setKeyLayout( levels[ cursor ] );

				GameData.playMusic( 9 );
			}
			else if( cursor == 0 || cursor == 1 )
			{
				int oldLevel = levels[ cursor ];
				// At 3 the value stays put, so nothing is saved and no sound plays.
				levels[ cursor ] = Math.min( levels[ cursor ] + 1, 3 );
        
  				if( levels[ cursor ] != oldLevel )
  				{      				
					switch( cursor )
        			{        				
          				case 0: SaveData. setMusicVolume( levels[ cursor ] ); break;
          				case 1: SaveData.setSfxVolume( levels[ cursor ] ); break;
				    }
        
					GameData.playMusic( 9 );
				}
			}
		}
		
		// lower the level under the cursor
		if( pKeyAction == 13 )
		{
  			if( cursor == 2 )
  			{
  				// From 0 the value becomes -1 and wraps to 2.
  				if( --levels[ cursor ] < 0 )
  				{
  					levels[ cursor ] = 2;
  				}
  				
  				SaveData.setKeyLayout( levels[ cursor ] );
				GameData.playMusic( 9 );
  			}
			else if( cursor == 0 || cursor == 1 )
			{
				int oldLevel = levels[ cursor ];
  				// At 0 the value stays put, so nothing is saved and no sound plays.
  				levels[ cursor ] = Math.max( levels[ cursor ] - 1, 0 );
        
  				if( levels[ cursor ] != oldLevel )
				{
        			switch( cursor )
        			{
          				case 0: SaveData. setMusicVolume( levels[ cursor ] ); break;
          				case 1: SaveData.setSfxVolume( levels[ cursor ] ); break;
        			}
  
					GameData.playMusic( 9 );
				}
			}
		}
		
		if( pKeyAction == 15 )
		{
			// Moving down from 0 lands on 2, and from 4 wraps through 5 to 0.
			cursor++;

			if( cursor == 1 ) cursor++;

			if( cursor >= 5 ) cursor = 0;

			GameData.playMusic( 9 );
		}
		
		if( pKeyAction == 12 )
		{
			// Moving up from 2 lands on 0, and from 0 wraps through -1 to 4.
			cursor--;
      
			if( cursor == 1 ) cursor--;
			if( cursor < 0 ) cursor = 4;
			
			GameData.playMusic( 9 );
		}
		
		if( pKeyAction == 16 )
		{
			// Selection needs this row's bit set in enabledMask; otherwise only a sound is played.
			if( ( enabledMask & ( 1 << cursor ) ) != 0 )
			{
				// Primes the hold timers that states 4 and 5 count through before returning
				// control.
				cursorTick = 0;
				holdTimer = 5;
				holdTimerB = 2;
				
				GameData.playMusic( 10 );
				
				state = 4;
			}
			else
			{
				GameData.playMusic( 11 );
			}
		}
		
		if( pKeyAction == 17 )
		{
			// Cancelling hides the cursor and leaves saving to state 6 on the next getFrame call.
			cursor = -1;
			
    		GameData.playMusic( 11 );

			state = 6;
		}
	}
}
