/*
 * Runs a blocking menu loop. nextScreen sets the soft-key labels, then calls handleKey on every
 * 100 ms tick and resets BaseCanvas.actionArg to -1000, so each action is handled once. Action -6
 * attempts the purchase for the highlighted entry through GameCanvas3.effects, -7 leaves, and -1
 * and -2 move the selection with wrap-around. The loop ends when running becomes false, and
 * nextScreen then returns null. paint draws both entries with their hint lines and the soft-key
 * bar.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Two-entry upgrade menu. Confirming runs a purchase and, if it succeeds, changes GameState and
 * saves.
 */
public class SettingsScreen extends BaseCanvas {
   public boolean running = false;
   public GameCanvas2 app;
   public Random random = new Random();
   /**
    * Static flag set after a successful purchase has been saved; nothing here clears it.
    */
   public static boolean saved = false;
   /**
    * purchaseHints holds two lines per entry: indices 0 and 1 belong beside entry 0, and 2 and 3
    * beside entry 1.
    */
   public String[] upgradeOptions;
   public String[] purchaseHints;
   public int selected;
   public String leftLabel;
   public String rightLabel;
   public int barHeight;

   public SettingsScreen(GameCanvas2 gameRef) {
      this.upgradeOptions = new String[]{"\u79f0\u53f7\u63d0\u9ad8", "\u589e\u52a0\u79cd\u5b50\u6570\u91cf"};
      this.purchaseHints = new String[]{"\u4ed8\u8d39\u540e\u53ef\u83b7\u53d6", "\u83b7\u53d6\u795e\u79d8\u79cd\u5b50", "\u4ed8\u8d39\u540e\u53ef\u589e\u52a0", "5\u7c7b\u79cd\u5b50\u6570\u91cf"};
      this.selected = 0;
      this.leftLabel = " ";
      this.rightLabel = " ";
      // The bottom bar is the default font height plus 2 pixels.
      this.barHeight = BaseCanvas.defaultFont.getHeight() + 2;
      this.app = gameRef;
      this.running = true;
   }

   public BaseCanvas nextScreen() throws Exception {
      this.setLabels("\u786e\u5b9a", "\u8fd4\u56de");

      while(this.running) {
         this.handleKey();
         BaseCanvas.actionArg = -1000;
         BaseCanvas.tick(100L);
      }

      return null;
   }

   public void handleKey() {
      if (BaseCanvas.actionArg == -6) {
         int[] seeds;
         if (this.selected == 0) {
            if (GameCanvas3.effects.purchase(2, "\u63d0\u9ad8\u79f0\u53f7\uff0c\u83b7\u53d6\u79cd\u5b50")) {
               // Each abs(nextInt() % n + k) gives a bounded value: the first is 0..64, the second
               // 56..74, the third 66..84 and the fourth 55..125.
               seeds = new int[]{Math.abs(this.random.nextInt() % 55 + 10), Math.abs(this.random.nextInt() % 10 + 65), Math.abs(this.random.nextInt() % 10 + 75), Math.abs(this.random.nextInt() % 36 + 90)};
               // Two indices in 0..3, possibly equal; when they are equal, only one item is set.
               int first = Math.abs(this.random.nextInt() % 4);
               int second = Math.abs(this.random.nextInt() % 4);
               ++GameState.level;
               // Sets the count to 2 rather than adding to it.
               GameState.setItemCount(seeds[first], 2);
               GameState.setItemCount(seeds[second], 2);
               GameCanvas3.saveSettings();
               saved = true;
               System.out.println("save");
               this.running = false;
            } else {
               try {
                  this.running = false;
               } catch (Exception ex) {
                  ex.printStackTrace();
               }
            }
         } else if (this.selected == 1) {
            if (GameCanvas3.effects.purchase(3, "\u589e\u52a0\u79cd\u5b50\u6570\u91cf")) {
               seeds = new int[]{10, 13, 16, 19, 22, 25, 28, 43, 52, 65, 90, 93, 96, 99};

               for(int i = 0; i < 5; ++i) {
                  // The index is 0..12, and picks can repeat, in which case the same item gains 2
                  // per pick.
                  int seed = seeds[Math.abs(this.random.nextInt() % 13)];
                  GameState.setItemCount(seed, GameState.getItemCount(seed) + 2);
               }

               GameCanvas3.saveSettings();
               saved = true;
               this.running = false;
            } else {
               try {
                  this.running = false;
               } catch (Exception ex) {
                  ex.printStackTrace();
               }
            }
         }
      } else if (BaseCanvas.actionArg == -7) {
         // Back leaves without changing any state.
         this.running = false;
         System.gc();
      } else if (BaseCanvas.actionArg == -1) {
         --this.selected;
         // Moving up from 0 wraps to 1, the last of the two entries; moving down past the last
         // entry wraps to 0.
         this.selected = this.selected < 0 ? 1 : this.selected;
      } else if (BaseCanvas.actionArg == -2) {
         ++this.selected;
         this.selected = this.selected > this.upgradeOptions.length - 1 ? 0 : this.selected;
      }

   }

   public void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
      g.setColor(48085);
      g.fillRect(0, 30, BaseCanvas.getScreenWidth(), 240);
      g.setColor(255);

      for(int i = 0; i < this.upgradeOptions.length; ++i) {
         g.drawString(this.upgradeOptions[i], 5, 50 + 100 * i, Graphics.LEFT | Graphics.TOP);
         // Entry i is drawn at y = 50 + 100 * i. Its two hint lines start at column 125, at y 50
         // and 75 for entry 0 and y 150 and 175 for entry 1.
         g.drawString(this.purchaseHints[i], 125, 50 + 25 * i, Graphics.TOP | Graphics.LEFT);
         g.drawString(this.purchaseHints[i + 2], 125, 150 + 25 * i, Graphics.TOP | Graphics.LEFT);
      }

      g.setColor(16711680);
      // The selected entry is drawn again in red (0xFF0000) on top of itself to highlight it.
      g.drawString(this.upgradeOptions[this.selected], 5, 50 + 100 * this.selected, Graphics.LEFT | Graphics.TOP);
      this.drawBottomBar(g, this.leftLabel, this.rightLabel);
   }

   public void setLabels(String leftText, String rightText) {
      this.leftLabel = leftText;
      this.rightLabel = rightText;
      // Every branch passes the same two strings to super.setLabels, so the net effect is to store
      // and forward them. Both must be non-null, since equals is called on each.
      if (!leftText.equals(" ") && !rightText.equals(" ")) {
         super.setLabels(leftText, rightText);
      } else if (leftText.equals(" ") && !rightText.equals(" ")) {
         super.setLabels(" ", rightText);
      } else if (!leftText.equals(" ") && rightText.equals(" ")) {
         super.setLabels(leftText, " ");
      } else if (leftText.equals(" ") && rightText.equals(" ")) {
         super.setLabels(" ", " ");
      }

   }

   public void drawBottomBar(Graphics g, String leftText, String rightText) {
      g.setColor(16777215);
      // The white bar fills the bottom barHeight pixels of the screen, and the text starts 2
      // pixels below its top.
      g.fillRect(0, BaseCanvas.getScreenHeight() - this.barHeight, BaseCanvas.getScreenWidth(), this.barHeight);
      g.setColor(0);
      // The left text is anchored by its top-left corner and the right text by its top-right,
      // which keeps the right label flush with the edge.
      g.drawString(leftText, 2, BaseCanvas.getScreenHeight() - (this.barHeight - 2), Graphics.TOP | Graphics.LEFT);
      g.drawString(rightText, BaseCanvas.getScreenWidth() - 2, BaseCanvas.getScreenHeight() - (this.barHeight - 2), Graphics.TOP | Graphics.RIGHT);
   }
}
