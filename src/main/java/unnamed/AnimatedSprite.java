/*
 * Loads a table of part sets and a table of frame sequences from binary streams, then plays a
 * sequence frame by frame and draws the current frame's parts as image regions. readParts fills
 * animParts, readSequences fills sequences, and setFrames supplies the source images that parts
 * index. A sequence starts with selectSequence or playSequence, advances by one tick per
 * advanceFrame call, and is rendered by draw. loadFrame is the shared step that copies a frame's
 * part set index, duration and shift into fields that draw later reads, so both tables must be
 * loaded before any sequence is played or drawn.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AnimatedSprite implements ScreenMetrics
{
	public Image[] frames;
	
	/**
	 * Indexed [part set][part][8]: field 0 picks the image in frames, 1 is a mirror bit, 2 to 5
	 * are the source region x, y, width, height, and 6 and 7 are the x and y offsets from the
	 * origin.
	 */
	public int[][][] animParts;
	/**
	 * Indexed [sequence][frame][5]: field 0 is the part set index, 1 the frame's duration in
	 * ticks, and 3 and 4 an extra x and y shift added to the origin.
	 */
	public int[][][] sequences;
	
	public int type = 0;
	public int partSetCount = 0;
	public int sequenceCount = 0;
	
	public int partSetIndex = 0;
	/**
	 * -1 means no sequence yet, so the first selectSequence call always starts one.
	 */
	public int sequence = -1;
	/**
	 * XORed with each part's mirror bit in drawPart, so it is meant to hold 0 or 1.
	 */
	public int flipped = 0;
	public int frameNo = 0;
	public int ticks = 0;
	
	/**
	 * Chooses what advanceFrame does past the last frame; see the switch there.
	 */
	public int loopMode = 0;
	public int jumpTarget = 0;
	
	/**
	 * Set to 1 when loopMode 1 holds the last frame and cleared whenever a sequence starts.
	 */
	public int paused = 0;
	
	public int originX = 0;
	public int originY = 0;
	
	public int shiftX = 0;
	public int shiftY = 0;

	public static int globalTick = 0;
	
	public void readParts( DataInputStream pStream )
	{
		try
		{	
			// Stream layout: an int, a short part set count, a type byte, an int, one int per part
			// set, then the part sets themselves.
			pStream.readInt();
	
			partSetCount = pStream.readShort();
			type = pStream.readByte();
			pStream.readInt();
	
			// skip one int per part set
			for( int i = 0; i < partSetCount; i++ )
			{
				pStream.readInt();
			}
	
			animParts = new int[ partSetCount ][][];
			
			for( int i = 0; i < partSetCount; i++ )
			{	
				animParts[ i ] = readPartSet( pStream );
			}
		}
		catch( Exception x )
		{
			
		}
	}
	
	public void readSequences( DataInputStream pStream )
	{
		try
		{
			pStream.readInt();
			
			sequenceCount = pStream.readShort();
			pStream.readInt();
	
			// skip one int per sequence
			for( int i = 0; i < sequenceCount; i++ )
			{
				pStream.readInt();
			}
	
			sequences = new int[ sequenceCount ][][];
			
			for( int i = 0; i < sequenceCount; i++ )
			{	
				sequences[ i ] = readFrameSet( pStream );
			}
		}
		catch( Exception x )
		{
			
		}
	}
	
	public int[][] readPartSet( DataInputStream pStream ) throws Exception
	{
		// The count is a signed byte, so a count byte of 128 or more reads as negative and the
		// array allocation throws, which readParts catches.
		byte partCount = pStream.readByte();
		int[][] partSet = new int[ partCount ][ 8 ];
		for( int i = 0; i < partCount; i++ )
		{
			partSet[ i ][ 0 ] = pStream.readUnsignedByte();
			partSet[ i ][ 1 ] = pStream.readUnsignedByte();
			partSet[ i ][ 2 ] = pStream.readShort();
			partSet[ i ][ 3 ] = pStream.readShort();
			partSet[ i ][ 4 ] = pStream.readShort();
			partSet[ i ][ 5 ] = pStream.readShort();
			partSet[ i ][ 6 ] = pStream.readShort();
			partSet[ i ][ 7 ] = pStream.readShort();
		}
		
		return partSet;
	}

	public int[][] readFrameSet( DataInputStream pStream ) throws Exception
	{
		// Same signed count as readPartSet; each frame is three unsigned bytes followed by two
		// signed shorts.
		byte frameCount = pStream.readByte();
		int[][] frameSet = new int[ frameCount ][ 5 ];
		
		for( int i = 0; i < frameCount; i++ )
		{
			frameSet[ i ][ 0 ] = pStream.readUnsignedByte();
			frameSet[ i ][ 1 ] = pStream.readUnsignedByte();
			frameSet[ i ][ 2 ] = pStream.readUnsignedByte();
			frameSet[ i ][ 3 ] = pStream.readShort();
			frameSet[ i ][ 4 ] = pStream.readShort();
		}
		
		return frameSet;
	}
	
	public int getType( )
	{
		return type;
	}
	
	public void setFrames( Image[] pFrames )
	{
		int framesCount = pFrames.length;
		frames = new Image[ framesCount ];
		for( int i = 0; i < framesCount; i++ )
		{
			frames[ i ] = pFrames[ i ];
		}
	}
	
	public void setFlipped( int pFlip )
	{
		flipped = pFlip;
	}
	
	public void setOrigin( int pOriginX, int pOriginY )
	{
		originX = pOriginX;
		originY = pOriginY;
	}

	public void setOriginX( int pOriginX )
	{
		originX = pOriginX;
	}

	public void setOriginY( int pOriginY )
	{
		originY = pOriginY;
	}
	
	public void selectSequence( int pSeq )
	{
		// Restarts only on a change, so calling this every tick with the same sequence keeps it
		// running; playSequence restarts unconditionally.
		if( sequence != pSeq )
		{
			sequence = pSeq;
			frameNo = 0;
			paused = 0;
			loadFrame( sequence, frameNo );
		}
	}
	
	public void playSequence( int pSeq )
	{
		sequence = pSeq;
		frameNo = 0;
		paused = 0;
		loadFrame( sequence, frameNo );
	}
	
	// SEQUENCE 0:FRAMENR 1:SPEED
	public boolean loadFrame( int pSeq, int pFrameNo )
	{
		// Returns false and leaves every field unchanged when pFrameNo is past the sequence's end;
		// advanceFrame relies on that to detect the end.
		boolean retval = false;
		if( pFrameNo < sequences[ pSeq ].length )
		{
			partSetIndex = sequences[ pSeq ][ pFrameNo ][ 0 ];
			ticks = sequences[ pSeq ][ pFrameNo ][ 1 ];
			
			shiftX = sequences[ pSeq ][ pFrameNo ][ 3 ];
			shiftY = sequences[ pSeq ][ pFrameNo ][ 4 ];
			
			retval = true;
		}
		
		return retval;
	}
	
	public int getSequence( )
	{
		return sequence;
	}
	
	public void advanceFrame( )
	{
		// A frame loaded with 3 ticks is left on the third call; a duration of 0 or 1 lasts a
		// single call.
		ticks--;
		if( ticks <= 0 )
		{	
			frameNo++;
			if( !loadFrame( sequence, frameNo ) )
			{
				// end of sequence: 0 loops, 1 holds the last frame, 2 jumps to another sequence
				switch( loopMode )
				{
					case 0: frameNo = 0; break;
					case 1: frameNo--; paused = 1; break;
					case 2: sequence = jumpTarget; frameNo = 0; break;
				}
				
				// Reloads after the switch: mode 1 reloads the last frame, restoring its duration
				// so the hold repeats, and mode 2 loads frame 0 of jumpTarget.
				loadFrame( sequence, frameNo );
			}
		}
	}
	
	public void draw( Graphics g, GraphicsHelper pDrawer )
	{
		// Row 0 is the sprite's origin and row 1 the current frame's shift; drawPart adds the two.
		int[][] origin = new int[ 2 ][ 2 ];
		int[][] partSet = animParts[ partSetIndex ];
		int partCount = partSet.length;
		
		origin[ 0 ][ 0 ] = originX;
		origin[ 0 ][ 1 ] = originY;
		
		origin[ 1 ][ 0 ] = shiftX;
		origin[ 1 ][ 1 ] = shiftY;
		
		for( int i = 0; i < partCount; i++ )
		{
			drawPart( g, pDrawer, partSet[ i ], origin );
		}
	}
	
	public void drawPart( Graphics pGraphics, GraphicsHelper pDrawer, int[] pPart, int[][] pOffsets )
	{
		int ax = pOffsets[ 0 ][ 0 ] + pOffsets[ 1 ][ 0 ];
		int ay = pOffsets[ 0 ][ 1 ] + pOffsets[ 1 ][ 1 ];
		
		int au = pPart[ 2 ];
		int av = pPart[ 3 ];
		int aw = pPart[ 4 ];
		int ah = pPart[ 5 ];
		// A flipped sprite inverts each part's own mirror bit, and any non-zero result becomes
		// TRANS_MIRROR.
		int transform = pPart[ 1 ] ^ flipped;
		
		Image sourceImage = frames[ pPart[ 0 ] ];
		
		if( transform == 0 )
			transform = Sprite.TRANS_NONE;
		else transform = Sprite.TRANS_MIRROR;
		
		// Flipping mirrors the part about the origin: with origin x 100, offset 10 and width 20,
		// the part covers 110 to 130 unflipped and 70 to 90 flipped.
		if( flipped == 0 )
		{
			ax += pPart[ 6 ];
		}
		else
		{
			ax -= pPart[ 6 ] + aw;
		}
		
		pDrawer.drawImageRegion( pGraphics, sourceImage, au, av, aw, ah, transform, ax, ay + pPart[ 7 ], Graphics.TOP | Graphics.LEFT );
	}
	
	public void release()
	{
		if( frames != null )
		{
			// Drops every image reference before the array itself.
			for( int i = 0; i < frames.length; i++ )
			{
				frames[ i ] = null;
			}
			
			frames = null;
		}
		
		animParts = null;
		sequences = null;
	}
}
