/*
 * Shows a panel that reacts to a key and paints a dialog box over a tiled background. getFrame
 * sends the key to handleKey in mode 1 or calls advance in mode 2. handleKey returns 1 only for
 * key 16. paint adds the slide amounts to the inherited position, then drawDialog lays out the
 * background strips, an image chosen by level, a framed centred message, three labels and a line
 * made of string 19 plus GameState's required points. setMessage replaces the framed message,
 * which starts as string 19.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogPanel extends ScoreScreen implements Updatable
{
    private String text = null;

    public DialogPanel()
    {
        this.text = GameData.getString(19);
        this.stats = GameState.getInstance();
        this.active = 0;
    }

    public void release()
    {
        super.release();
        this.text = null;
    }

    /**
     * Any mode other than 1 or 2 returns 0 without looking at the key.
     */
    public int getFrame(int key)
    {
        int result = 0;

        switch (this.mode)
        {
        case 1:
            result = this.handleKey(key);
            break;

        case 2:
            result = this.advance();
        }

        return result;
    }

    public void paint(Graphics graphics)
    {
        int x = this.posX + this.slideX;
        int y = this.posY + this.slideY;

        // The position is computed before this check. With visible at 0 nothing is drawn at all,
        // including the background.
        if (this.visible == 0)
        {
            return;
        }

        this.drawDialog(graphics, x, y);
    }

    public int handleKey(int key)
    {
        int result = 0;

        // Any other key leaves result at 0, so the caller sees no change.
        if (key == 16)
        {
            GameData.playMusic(10);
            result = 1;
        }

        return result;
    }

    public void setBounds(int x, int y, int w, int h)
    {
        this.tab = -1;
        super.setBounds(x, y, w, h);
    }

    public void drawDialog(Graphics graphics, int x, int y)
    {
        String value = null;
        Image image = null;
        int imageOffset = 33;
        this.drawBackground(graphics, x, y);
        int level = GameState.getLevel();

        // The image index is 6 plus the offset: levels below 21 use image 39, and level 21 and up
        // use image 36.
        if (level < 21)
        {
            imageOffset = 33;
        }
        else
        {
            imageOffset = 30;
        }

        image = GameData.getImage(6 + imageOffset);
        this.owner.drawImage(graphics, image, x + 96, y + 38, this.anchor);
        this.drawFrame(graphics, 18, x + 29, y + 93, 182, 46);
        Font font = GraphicsHelper.createFont(1);
        GraphicsHelper.setColor(graphics, 39168);
        int textWidth = font.stringWidth(this.text);
        int lineHeight = font.getHeight();
        // The message is centred inside the 182 by 46 frame drawn at (x + 29, y + 93). For
        // example, a text width of 100 gives textX = x + 41 + 29 = x + 70.
        int textX = x + (182 - textWidth) / 2 + 29;
        int textY = y + (46 - lineHeight) / 2 + 93;
        this.owner.drawString(graphics, this.text, textX, textY, this.anchor);
        GraphicsHelper.setColor(graphics, 10564352);
        int lineX = x + 16;
        int lineY = y + 150;

        // The three labels start at y + 150, and each one sits lineHeight + 4 below the one
        // before. The third label is string 118 from level 21 on and string 180 below it.
        for (int line = 0; line < 3; line++)
        {
            String label;

            if (line == 2 && level >= 21)
            {
                label = GameData.getString(118);
            }
            else
            {
                label = GameData.getString(178 + line);
            }

            this.owner.drawString(graphics, label, lineX, lineY, this.anchor);
            lineY += lineHeight + 4;
        }

        GraphicsHelper.setColor(graphics, 16711680);
        StringBuffer buffer = new StringBuffer();
        buffer.append(GameData.getString(19));
        buffer.append(GameState.getRequiredPoints());
        // The value shares the first label's row and starts just past the width of string 178,
        // measured from x + 16.
        int valueX = x + 16 + font.stringWidth(GameData.getString(178));
        int valueY = y + 150;
        value = buffer.toString();
        this.owner.drawString(graphics, value, valueX, valueY, this.anchor);
    }

    public void setMessage(String prefix, String suffix)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(prefix);
        buffer.append(suffix);
        this.text = buffer.toString();
    }

    /**
     * Fills the bounds, then tiles a 16 by 32 strip of image 26 along the top edge with transform
     * 3 and along the bottom edge with transform 0. For example, a width of 200 gives 12 full
     * tiles covering 192 pixels and an 8-pixel piece.
     */
    private void drawBackground(Graphics graphics, int x, int y)
    {
        int tile = 0;
        Image image = GameData.getImage(26);
        GraphicsHelper.setColor(graphics, 16777163);
        this.owner.fillRect(graphics, x, y, this.boundsWidth, this.boundsHeight);
        int tileCount = this.boundsWidth / 16;
        int remainder = this.boundsWidth % 16;

        for (tile = 0; tile < tileCount; tile++)
        {
            int tileX = x + 16 * tile;
            int bottomY = y + this.boundsHeight - 32;
            this.owner.drawImageRegion(graphics, image, 0, 0, 16, 32, 3, tileX, y, this.anchor);
            this.owner.drawImageRegion(graphics, image, 0, 0, 16, 32, 0, tileX, bottomY, this.anchor);
        }

        if (remainder > 0)
        {
            // After the loop, tile equals tileCount, so the narrower piece starts right after the
            // last full tile.
            int tileX = x + 16 * tile;
            int bottomY = y + this.boundsHeight - 32;
            this.owner.drawImageRegion(graphics, image, 0, 0, remainder, 32, 3, tileX, y, this.anchor);
            this.owner.drawImageRegion(graphics, image, 0, 0, remainder, 32, 0, tileX, bottomY, this.anchor);
        }
    }
}
