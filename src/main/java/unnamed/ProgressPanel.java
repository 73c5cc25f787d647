/*
 * Draws a centered progress panel: a filled box, a colored band holding a title line, a row of ten
 * segments and a caption, with a percentage after the title. The constructor fixes the panel and
 * segment sizes and reads the screen size once from Updatable. setText and setColor change what
 * later draw calls show. draw always uses mode 2, which lights one segment per full ten percent.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressPanel {
   private final Font font;
   private final int[] colors;
   private String text;
   private final String caption;
   private final int panelWidth;
   private final int panelHeight;
   private final int segmentWidth;
   private final int segmentHeight;
   private int screenWidth;
   private int screenHeight;

   public ProgressPanel(int width, int height, String text, String caption) {
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      // Color slots: 0 panel fill, 1 band fill, 2 band border lines, 3 lit segment, 4 unlit
      // segment, 5 text. setColor keeps only the low 24 RGB bits, and its index must be 0..5.
      this.colors = new int[]{0, 160, 16777215, 65535, 128, 16777215};
      this.panelWidth = width;
      this.panelHeight = height;
      this.screenWidth = Updatable.screenWidth;
      this.screenHeight = Updatable.screenHeight;
      // For a 200-pixel panel, segments are 10 wide and 10 * 5 / 3 = 16 tall.
      this.segmentWidth = width / 20;
      this.segmentHeight = this.segmentWidth * 5 / 3;
      this.setText(text);
      this.caption = caption == null ? "" : caption;
   }

   public void setText(String text) {
      this.text = text == null ? "" : text;
   }

   public void setColor(int index, int color) {
      this.colors[index] = color & 16777215;
   }

   public void draw(Graphics g, int percentage) {
      this.drawPanel(g, 2, percentage);
   }

   // mode 1 highlights the single segment at value, mode 2 fills segments up to value percent
   private void drawPanel(Graphics g, int mode, int value) {
      int fontHeight = this.font.getHeight() + 2;
      int startX = (this.screenWidth - this.panelWidth) / 2;
      int startY = (this.screenHeight - this.panelHeight) / 2;
      int centerX = this.panelWidth / 2 + startX;
      int centerY = this.panelHeight / 2 + startY;
      // Each segment takes segmentWidth + 2 pixels, so ten of them span (segmentWidth + 2) * 10.
      // Starting half that span left of center centers the row: 60 pixels for a 200-pixel panel.
      int segStartX = centerX - (this.segmentWidth + 2) * 10 / 2;
      int segY = centerY - this.segmentHeight / 2;
      int titleWidth = this.font.stringWidth(this.text);
      if (mode == 2 && value >= 0) {
         // Width for the widest percentage is reserved, so the title does not shift as the number
         // changes.
         titleWidth += this.font.stringWidth(" 100%");
      }

      int titleX = centerX - titleWidth / 2;
      int titleY = segY - fontHeight - 6;
      int captionWidth = this.font.stringWidth(this.caption);
      int captionX = centerX - captionWidth / 2;
      int captionY = segY + this.segmentHeight + 6;
      g.setFont(this.font);
      g.setColor(this.colors[0]);
      g.fillRect(startX, startY, this.panelWidth, this.panelHeight);
      g.setColor(this.colors[1]);
      // The band runs from 6 pixels above the title to fontHeight + 10 below the caption top, and
      // the bottom border line sits on its last row.
      g.fillRect(startX, titleY - 6, this.panelWidth, captionY - titleY + fontHeight + 4 + 12);
      g.setColor(this.colors[2]);
      g.fillRect(startX, titleY - 6, this.panelWidth, 1);
      g.fillRect(startX, captionY + fontHeight + 5 + 4, this.panelWidth, 1);
      g.setColor(this.colors[5]);
      g.drawString(this.text, titleX, titleY, Graphics.LEFT | Graphics.TOP);
      if (mode == 2 && value >= 0) {
         String percentText = new StringBuffer().append(" ").append(value).append("%").toString();
         titleX += this.font.stringWidth(this.text);
         // Right-aligns shorter percentages inside the reserved " 100%" width; for example, " 5%"
         // is pushed right by the difference in width.
         int adjust = this.font.stringWidth(" 100%") - this.font.stringWidth(percentText);
         if (adjust > 0) {
            titleX += adjust;
         }

         g.drawString(percentText, titleX, titleY, Graphics.LEFT | Graphics.TOP);
      }

      g.setColor(this.colors[5]);
      g.drawString(this.caption, captionX, captionY, Graphics.LEFT | Graphics.TOP);
      int segX = segStartX;

      for(int i = 0; i < 10; ++i) {
         if (mode == 1) {
            if (i == value) {
               g.setColor(this.colors[3]);
            } else {
               g.setColor(this.colors[4]);
            }
         } else if (mode == 2) {
            // A value of 35 lights segments 0 to 2; a negative value lights none and hides the
            // percentage.
            if (value >= (i + 1) * 10) {
               g.setColor(this.colors[3]);
            } else {
               g.setColor(this.colors[4]);
            }
         }

         // Leaves a one-pixel gap on each side of every segment.
         ++segX;
         g.fillRect(segX, segY, this.segmentWidth, this.segmentHeight);
         segX += this.segmentWidth;
         ++segX;
      }

   }
}
