/*
 * Draws up to five HUD slots, each with an optional label, through the owner's drawing helpers.
 * setLabelText or setLabelId makes a slot visible, clearItems hides all of them, and paint draws
 * only the visible slots. Per-slot geometry comes from GameData table 113; row i holds region x,
 * region y, source x, source y, label x and label y. Slot 0 is a bar tiled across the screen, slot
 * 4 is a framed box from drawFrame, and the rest are 24-by-24 cuts from image 7.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemPanel extends Sprite implements ScreenMetrics, Updatable
{
	private int anchor;

	private Font font = null;
	
	private String[] labels = null;
	private int[] visible = null;
	
	private int[][] layout = null;
	
	public ItemPanel()
	{
		// 20 is Graphics.TOP | Graphics.LEFT.
		this.anchor=20;
		
		this.font = GraphicsHelper.createFont(1);
		
		this.labels = new String[5];
		this.visible = new int[5];
		for(int i=0; i<5; ++i)
		{
			this.visible[i] = 0;
			this.labels[i] = null;
		}
		
		this.layout = GameData.readIntTable(113);
	}
	
	public void release()
	{
		super.release();

		this.visible = null;
		this.labels = null;
	}
	
	public int getFrame(int i)
	{
		return 0;
	}
	
	public void paint(Graphics graphics)
	{
		int x;
		int regionX;
		int regionY;
		int sourceX;
		int sourceY;
		int tileCount;
		
		Image barImage = GameData.getImage(7);
		for(int i=0; i<5; ++i)
		{
			if (this.visible[i] != 0)
			{
				regionX = layout[i][0];
				regionY = layout[i][1];
				sourceX = layout[i][2];
				sourceY = layout[i][3];
				
				if (i == 0)
				{
					// tile the bar across the screen width
					tileCount = ScreenMetrics.width / 12;
					// A 176-pixel-wide screen, for example, gives 14 tiles covering 168 pixels.
					// Each tile is drawn three times: on the row, at fixed y 211, and 5 pixels
					// above the row.
					for (x=0; x < tileCount; ++x)
					{
						owner.drawImageSection(graphics, barImage, regionX + x * 12, regionY, 24, 2, 12, 19, anchor);

						owner.drawImageSection(graphics, barImage, x*12, 211, 24, 2, 12, 14, anchor);
						
						owner.drawImageSection(graphics, barImage, regionX + x * 12, regionY - 5, 24, 2, 12, 14, anchor);
					}
				} else if (i == 4) {
					drawFrame(graphics, regionX, regionY);
				} else {
					owner.drawImageSection(graphics, barImage, regionX, regionY - 2, sourceX, sourceY, 24, 24, anchor);
				}
	
				if(labels[i] != null)
				{
					if(i == 0)
					{
						x = font.stringWidth(labels[i]);
						// Slot 0 labels are centered across the screen; the other slots use the
						// label x from the table.
						regionX = (ScreenMetrics.width - x) / 2;
					}
					else
					{
						regionX = layout[i][4];
					}
					// Centers the text in a 24-pixel row: with a 16-pixel font this gives 4 plus
					// the label y from the table.
					regionY = (24-font.getHeight()) / 2 + layout[i][5];
					
					GraphicsHelper.setColor(graphics, 0xA13300);
					if (i == 4)	owner.drawString(graphics, labels[i], regionX, regionY+1, anchor);
					else {
						// When DeviceInfo.fontSize is 1 the label is drawn at that y; otherwise it
						// is drawn 3 pixels higher.
						switch (DeviceInfo.fontSize)
						{
						case 1:
							owner.drawString(graphics, labels[i], regionX, regionY+0, anchor);
							break;
						default:
							owner.drawString(graphics, labels[i], regionX, regionY-3, anchor);
							break;
						}
					}
				}
			}
		}
	}
	
        /**
         * Builds a 148-by-27 box from image 25: a 16-pixel left cap, nine 12-pixel middle tiles,
         * an 8-pixel partial tile and a 16-pixel right cap, each drawn in a 14-pixel top row and a
         * 13-pixel bottom row.
         */
        public void drawFrame( Graphics graphics, int x, int y ) {
            Image image = GameData.getImage(25);
            int cols = 9;
            int startX = x;
            int startY = y;
            int subDiv = 8;

            owner.drawImageSection( graphics, image, startX, startY, 0, 0, 16, 14, anchor);
            owner.drawImageSection( graphics, image, startX, startY + 14, 0, 19, 16, 13, anchor);
            startX += 16;


            for (int i=0;i<cols;i++) {
                owner.drawImageSection( graphics, image,  startX, startY, 10, 0, 12, 14, anchor);
                owner.drawImageSection( graphics, image,  startX, startY + 14, 10, 19, 12, 13, anchor);
                startX += 12;
            }

            if (subDiv > 0) {
                owner.drawImageSection( graphics, image, startX, startY, 10, 0, subDiv, 14, anchor);
                owner.drawImageSection( graphics, image, startX, startY + 14, 10, 19, subDiv, 13, anchor);
                startX += subDiv;
            }
            owner.drawImageSection( graphics, image,  startX, startY, 16, 0, 16, 14, anchor);
            owner.drawImageSection( graphics, image,  startX, startY + 14, 16, 19, 16, 13, anchor);                
            
    }

	
	public void setLabelId(int index, int stringId)
	{
		this.setLabelText(index, GameData.getString(stringId));	
	}
	
	public void setLabelText(int index, String text)
	{
		// index must be 0 to 4, and the panel must not have been released, because release nulls
		// these arrays.
		this.visible[index] = 1;
		this.labels[index] = text;
	}
	
	public void clearItems()
	{
		for(int i=0; i<5; ++i)
		{
			this.visible[i] = 0;
			this.labels[i] = null;
		}
	}
}
