/*
 * Shows a framed dialog of text lines two at a time, opening and closing with the inherited slide
 * animation. Text comes from setText, with one left-aligned line per newline, or from
 * setLabelAndValue, with two centered lines. getFrame is called once per tick with an input and
 * runs the open, paging, hold and close steps; state 1 starts the sequence.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextDialog extends BorderedPanel
        implements ScreenMetrics, Updatable {
    private Font font;
    private String[] labels;
    /**
     * Index of the first of the two lines shown.
     */
    private int firstLine;
    /**
     * 1 for text from setText, which is left aligned with a tab image above the frame; 0 centers
     * each line.
     */
    private int multiLine;

    public TextDialog() {
        font = null;
        labels = null;
        firstLine = 0;
        multiLine = 0;
        font = GraphicsHelper.createFont(1);
    }

    public void release() {
        super.release();
        font = null;
        labels = null;
    }

    /**
     * Returns 1 on the tick opening completes, when the closing hold ends, and once the frame has
     * shrunk; state then stays 7, so later calls keep returning 1.
     */
    public int getFrame(int key) {
        int done = 0;
        switch (state) {
            // No break: the open setup and the first expand step share a call, and firstLine
            // resets so a reused dialog starts on its first page.
            case 1: {
                startOpen();
                firstLine = 0;
            }

            case 2: {
                done = stepExpand();
                if (done == 1) {
                    openMode = 0;
                    state = 3;
                }
                break;
            }
            case 3: {
                handlePageInput(key);
                break;
            }
            case 5: {
                done = tickHoldB();
                break;
            }
            case 6: {
                // Falls into 7 so shrinking starts in the same call; openMode 1 hides the text
                // while the frame animates.
                openMode = 1;
                state = 7;
            }

            case 7: {
                done = stepShrink();
                if (done == 1) {
                    visible = 0;
                    openMode = 0;
                    break;
                }
                break;
            }
        }
        return done;
    }

    public void paint(Graphics graphics) {
        if (visible == 0) {
            return;
        }
        super.paint(graphics);
        // While the frame is animating, only the frame is drawn.
        if (openMode == 1) {
            return;
        }
        if (multiLine == 1) {
            int arrowX = posX + 189;
            int arrowY = posY - 18;
            // The tab image is cut from the frame sheet at x 48, past the frame tiles.
            owner.drawImageSection(graphics, frameImage, arrowX, arrowY, 48, 0, 12, 21, anchor);
        }
        int textY = posY + 10;
        GraphicsHelper.setColor(graphics, 10564352);
        int lineH = font.getHeight() + 6;
        int last = Math.min(firstLine + 2, labels.length);
        for (int i = firstLine; i < last; i++) {
            int textX = multiLine == 1
                    ? posX + 11
                    : posX + ((boundsWidth - font.stringWidth(labels[i])) / 2);
            owner.drawString(graphics, labels[i], textX, textY, anchor);
            textY += lineH;
        }
        if ((firstLine + 2) < labels.length) {
            int arrowX = (posX + boundsWidth) - 20;
            // cursorTick cycles 0..3, so the down arrow bobs by 0 or 1 pixel.
            int arrowY = (posY + boundsHeight) - 16 + (cursorTick >> 1);
            Image arrowImg = GameData.getImage(27);
            owner.drawImageSection(graphics, arrowImg, arrowX, arrowY, 17, 9, 13, 7, anchor);
        }
    }

    /**
     * Builds two centered lines: the label, with string 11 appended when type is 5, and the value
     * followed by string 13 for type 5 or string 12 otherwise.
     */
    public void setLabelAndValue(String label, int type, int value) {
        multiLine = 0;
        labels = new String[2];
        StringBuffer sb = new StringBuffer();
        sb.append(label);
        if (type == 5) {
            sb.append(GameData.getString(11));
        }
        sb.append("");
        labels[0] = sb.toString();
        StringBuffer valSb = new StringBuffer();
        valSb.append(value);
        if (type == 5) {
            valSb.append(GameData.getString(13));
        } else {
            valSb.append(GameData.getString(12));
        }
        labels[1] = valSb.toString();
    }

    public void setText(String text) {
        // Splits on newlines into at most 16 lines, the size of tmp. "a\n\nb" gives "a", "" and
        // "b"; a trailing newline adds no empty line, and empty text gives one empty line.
        String[] tmp = new String[16];
        int count = 0;
        int start = 0;
        int len = text.length();
        do {
            int pos = text.indexOf("\n", start);
            if (pos < 0) {
                pos = text.length();
            }
            tmp[count] = text.substring(start, pos);
            start = pos + 1;
            count++;
        } while (start < len);
        labels = new String[count];
        for (int i = 0; i < count; i++) {
            labels[i] = tmp[i];
        }
        multiLine = 1;
    }

    private void handlePageInput(int input) {
        cursorTick = (cursorTick + 1) % 4;
        if (input == 16) {
            // On the last page, input 16 starts a two-tick hold before closing; otherwise it shows
            // the next two lines.
            if ((firstLine + 2) >= labels.length) {
                holdTimerB = 2;
                state = 5;
            } else {
                cursorTick = 0;
                firstLine += 2;
            }
            GameData.playMusic(10);
        }
    }
}
