/*
 * Keeps a fixed table of slots and a list of on-screen markers that refer to slots by index, draws
 * both from sprite sheet 0, and writes or reads the used slots. allocate takes the first free slot
 * and sets its frame from the type; countType, save and renderMarkers use the state field to tell
 * used slots from free ones. Markers are keyed by an actor's group slot, so a marker's id is a
 * slot index and its drawn frame comes from that slot. clearMarkers must run before addMarker,
 * because free marker entries are those holding -1 while a new array holds 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Holds 128 slots of four ints each: state (non-zero means used), type, item, and a sprite frame
 * derived from the type. Also holds 81 markers of id, x, y.
 */
public class SlotManager implements ScreenMetrics
{
	public GraphicsHelper painter = null;
	public GameData assets = null;
	public Random random = null;
	
	public int[][] slots = null;
	public int[][] markers = null;
	
	public SlotManager()
	{
		painter = GameCanvas2.drawer;
		assets = GameData.getInstance();
		random = new Random();
		slots = new int[ 128 ][ 4 ];
		markers = new int[ 81 ][ 3 ];
	}
	
	public void release()
	{
		painter = null;
		assets = null;
		random = null;
		slots = null;
		markers = null;
	}
	
	/**
	 * Returns the first free index, or -1 when all 128 are used. Types up to 6 map to frame type +
	 * 4 (2 gives 6) and larger types to type - 7 (9 gives 2); the item starts at -1.
	 */
	public int allocate( int pType )
	{
		int slot = -1;
		int frame = 0;
		
		for( int i = 0; i < 128; i++ )
		{
			if( slots[ i ][ 0 ] == 0 )
			{
				if( pType <= 6 )
				{
					frame = pType + 4;
				}
				else
				{
					frame = pType - 7;
				}
				
				slots[ i ][ 0 ] = 1;
				slots[ i ][ 1 ] = pType;
				slots[ i ][ 2 ] = -1;
				slots[ i ][ 3 ] = frame;
				
				slot = i;
				
				break;
			}
		}
		
		return slot;
	}
	
	/**
	 * Only the state field is cleared; type, item and frame stay until allocate or load overwrite
	 * them.
	 */
	public void clearSlots()
	{
		for( int i = 0; i < 128; i++ )
		{
			slots[ i ][ 0 ] = 0;
		}
	}
	
	public void setSlotState( int pSlotIndex, int pState )
	{
		// A state of 0 frees the slot for allocate and hides it from countType and save.
		slots[ pSlotIndex ][ 0 ] = pState;
	}
	
	public int getSlotType( int pSlotIndex )
	{
		return slots[ pSlotIndex ][ 1 ];
	}
	
	public int getSlotItem( int pSlotIndex )
	{
		return slots[ pSlotIndex ][ 2 ];
	}
	
	public int getSlotFrame( int pSlotIndex )
	{
		return slots[ pSlotIndex ][ 3 ];
	}
	
	public void setSlotItem( int pSlotIndex, int pItem )
	{
		slots[ pSlotIndex ][ 2 ] = pItem;
	}
	
	public int countType( int pTypeToCount )
	{
		int count = 0;
		
		// Free slots are skipped even if their old type matches.
		for( int i = 0; i < 128; i++ )
		{
			if( this.slots[ i ][ 0 ] != 0 )
			{
				if( this.slots[ i ][ 1 ] == pTypeToCount )
				{
					count++;
				}
			}
		}
		
		return count;
	}
	
	public void clearMarkers()
	{
		for( int i = 0; i < markers.length; i++ )
		{
			for( int k = 0; k < markers[ i ].length; k++ )
			{
				markers[ i ][ k ] = -1;
			}
		}
	}
	
	public void addMarker( Actor pActor, int pX, int pY )
	{
		int id = pActor.getGroupSlot();
			
		// A group slot of -1 means the actor has none, so no marker is added.
		if( id == -1 ) return;
		
		// stops at an existing marker for this id, else takes the first free entry
		for( int i = 0; i < markers.length && markers[ i ][ 0 ] != id; i++ )
		{
			// If all 81 entries hold other ids, the marker is dropped.
			if( markers[ i ][ 0 ] == -1 )
			{
				markers[ i ][ 0 ] = id;
				markers[ i ][ 1 ] = pX;
				markers[ i ][ 2 ] = pY;
				
				break;
			}
		}
	}
	
	public void renderMarkers( Graphics pG )
	{
		int slotIndex;
		for( int i = 0; i < markers.length; i++ )
		{
			slotIndex = markers[ i ][ 0 ];
			
			if( slotIndex != -1 )
			{
				// The marker's id is used directly as a slot index to look up the frame.
				GameData.drawSprite( pG, 0, getSlotFrame( slotIndex ), markers[ i ][ 1 ], markers[ i ][ 2 ] );
			}
		}
	}
	
	public void renderSlot( Graphics pG, int pSlotIndex, int pX, int pY )
	{
		GameData.drawSprite( pG, 0, getSlotFrame( pSlotIndex ), pX, pY );
	}
	
	public void save( DataOutputStream pStream )
	{
		try
		{
			for( int i = 0; i < 128; i++ )
			{
				if( slots[ i ][ 0 ] != 0 )
				{
					// Each record is the int index followed by the four fields as shorts, so
					// values outside the short range are truncated.
					pStream.writeInt( i );
					
					for( int k = 0; k < 4; k++ )
					{
						pStream.writeShort( slots[ i ][ k ] );
					}
				}
			}
			
			// The -1 index ends the list for load.
			pStream.writeInt( -1 );
		}
		catch( Exception x )
		{
		}
	}
	
	public void load( DataInputStream pStream )
	{
		try
		{
			int index = 0;
			
			while( true )
			{
				index = pStream.readInt();
				
				// Slots absent from the stream are left as they were, since nothing is cleared
				// first.
				if( index < 0 ) break;
				
				for( int i = 0; i < 4; i++ )
				{
					slots[ index ][ i ] = pStream.readShort();
				}
			}
		}
		catch( Exception x )
		{
		}
	}
}
