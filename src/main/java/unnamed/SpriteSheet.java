/*
 * Holds one image plus per-frame source rectangles and anchor points, and draws each frame so that
 * its anchor lands on the given point. load reads the image through ResourceStore, and loadInto
 * fills the frame arrays from short rows and then notifies the listener. Transform codes are the
 * MIDP Sprite TRANS_* values passed to Graphics.drawRegion, and the width, height and anchor
 * getters return each frame's values after that transform.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
   public Image image;
   public int[] srcX;
   public int[] srcY;
   public int[] srcW;
   public int[] srcH;
   public short[] anchorX;
   public short[] anchorY;
   /**
    * Default transform for the four-argument paintFrame; 0 draws the frame untransformed.
    */
   public int transform = 0;

   public int getWidth(int frameIndex) {
      return this.getWidth(frameIndex, 0);
   }

   // Transforms 4..7 rotate the frame, swapping width and height
   public int getWidth(int frameIndex, int transform) {
      int size;
      switch (transform) {
         case 4:
         case 5:
         case 6:
         case 7:
            size = this.srcH[frameIndex];
            break;
         default:
            size = this.srcW[frameIndex];
            break;
      }

      return size;
   }

   public int getHeight(int frameIndex) {
      return this.getHeight(frameIndex, 0);
   }

   public int getHeight(int frameIndex, int transform) {
      int size;
      switch (transform) {
         case 4:
         case 5:
         case 6:
         case 7:
            size = this.srcW[frameIndex];
            break;
         default:
            size = this.srcH[frameIndex];
            break;
      }

      return size;
   }

   /**
    * Maps the anchor into the transformed frame: mirrors flip it across the width, or across the
    * height once rotated, and quarter turns swap the axes. For example, with width 20 and anchorX
    * 8, transform 2 (mirror) gives 20 - 8 = 12. Unknown codes give 0.
    */
   public int getAnchorX(int index, int transform) {
      int x;
      switch (transform) {
         case 0:
            x = this.anchorX[index];
            break;
         case 1:
            x = this.anchorX[index];
            break;
         case 2:
            x = this.srcW[index] - this.anchorX[index];
            break;
         case 3:
            x = this.srcW[index] - this.anchorX[index];
            break;
         case 4:
            x = this.anchorY[index];
            break;
         case 5:
            x = this.srcH[index] - this.anchorY[index];
            break;
         case 6:
            x = this.anchorY[index];
            break;
         case 7:
            x = this.srcH[index] - this.anchorY[index];
            break;
         default:
            x = 0;
      }

      return x;
   }

   /**
    * Same mapping for the vertical coordinate: transform 5 (90-degree rotation) takes the old
    * anchorX, and 6 takes the width minus anchorX.
    */
   public int getAnchorY(int index, int transform) {
      int y;
      switch (transform) {
         case 0:
            y = this.anchorY[index];
            break;
         case 1:
            y = this.srcH[index] - this.anchorY[index];
            break;
         case 2:
            y = this.anchorY[index];
            break;
         case 3:
            y = this.srcH[index] - this.anchorY[index];
            break;
         case 4:
            y = this.anchorX[index];
            break;
         case 5:
            y = this.anchorX[index];
            break;
         case 6:
            y = this.srcW[index] - this.anchorX[index];
            break;
         case 7:
            y = this.srcW[index] - this.anchorX[index];
            break;
         default:
            y = 0;
      }

      return y;
   }

   public void paintFrame(Graphics g, int frameIndex, int x, int y) {
      if (this.transform != 0) {
         this.paintFrame(g, frameIndex, x, y, this.transform);
      } else {
         // An anchor of (8, 16) drawn at (100, 100) puts the region's top-left at (92, 84); 20 is
         // TOP | LEFT.
         x -= this.anchorX[frameIndex];
         y -= this.anchorY[frameIndex];
         g.drawRegion(this.image, this.srcX[frameIndex], this.srcY[frameIndex], this.srcW[frameIndex], this.srcH[frameIndex], 0, x, y, 20);
      }

   }

   public void paintFrame(Graphics g, int frameIndex, int x, int y, int transform) {
      // Uses the transformed anchor, because drawRegion places the already transformed region by
      // its top-left corner.
      x -= this.getAnchorX(frameIndex, transform);
      y -= this.getAnchorY(frameIndex, transform);
      g.drawRegion(this.image, this.srcX[frameIndex], this.srcY[frameIndex], this.srcW[frameIndex], this.srcH[frameIndex], transform, x, y, 20);
   }

   public static SpriteSheet load(String fileName, short[][] frameData, SpriteLoadListener listener) throws IOException {
      SpriteSheet sheet = new SpriteSheet();
      sheet.image = ResourceStore.loadImage(fileName);
      return loadInto(sheet, frameData, fileName, listener);
   }

   // Each frame row: width, height, srcX, srcY[, anchorX, anchorY]
   public static SpriteSheet loadInto(SpriteSheet sheet, short[][] frameData, String fileName, SpriteLoadListener listener) throws IOException {
      // Each load replaces the arrays, so frames from an earlier load are discarded.
      sheet.srcX = new int[frameData.length];
      sheet.srcY = new int[frameData.length];
      sheet.srcW = new int[frameData.length];
      sheet.srcH = new int[frameData.length];
      sheet.anchorX = new short[frameData.length];
      sheet.anchorY = new short[frameData.length];
      int i = 0;

      for(int n = frameData.length; i < n; ++i) {
         sheet.srcX[i] = frameData[i][2];
         sheet.srcY[i] = frameData[i][3];
         sheet.srcW[i] = frameData[i][0];
         sheet.srcH[i] = frameData[i][1];
         // Rows with fewer than six entries keep anchor (0, 0), the arrays' default; every row
         // needs at least four entries.
         if (frameData[i].length >= 6) {
            sheet.anchorX[i] = frameData[i][4];
            sheet.anchorY[i] = frameData[i][5];
         }
      }

      // The listener sees the sheet only after every frame has been filled.
      if (listener != null) {
         listener.onSpriteLoaded(sheet);
      }

      return sheet;
   }
}
