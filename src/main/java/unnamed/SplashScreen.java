/*
 * Shows the splash logo centered on a white background for about two seconds, or moves on at once
 * if the image cannot be loaded; nextScreen returns null either way.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends BaseCanvas {
   public static Image splashImage;

   public BaseCanvas nextScreen() throws Exception {
      this.setBackgroundColor(16777215);

      try {
         splashImage = ResourceStore.loadImage("splogo");
      } catch (Exception ex) {
         splashImage = null;
      }

      if (splashImage == null) {
         return null;
      } else {
         // Twenty 100 ms ticks give about 2 seconds of display.
         for(int i = 0; i < 20; ++i) {
            BaseCanvas.tick(100L);
         }

         // Drops the image so it can be collected; after this, paint draws nothing.
         splashImage = null;
         System.gc();
         return null;
      }
   }

   public void paint(Graphics g) {
      if (splashImage != null) {
         g.drawImage(splashImage, (BaseCanvas.getScreenWidth() - splashImage.getWidth()) / 2, (BaseCanvas.getScreenHeight() - splashImage.getHeight()) / 2, 0);
      }

   }
}
