/*
 * Draws a rectangular frame from a tile sheet and animates it open and shut by changing slideWidth
 * and slideHeight around its center. paint draws nothing while visible is 0, uses paintExpanded
 * for the animated size when openMode is 1, and otherwise uses paintCompact for the resting frame
 * at full bounds. Subclasses move a state number through startOpen, stepExpand, tickHoldA or
 * tickHoldB and stepShrink, calling one per tick and reading completion from their 1 return
 * values. setBounds must run before painting or animating, since it sets the center that
 * paintExpanded grows from.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BorderedPanel extends Sprite
        implements ScreenMetrics, Updatable {
    /**
     * Step number of the open and close sequence; this class writes 2, 5 and 6, and isOpen treats
     * 4 or more as open.
     */
    public int state;
    public int visible;
    /**
     * Anchor passed to every draw call; the constructor sets 20, which equals Graphics.TOP |
     * Graphics.LEFT.
     */
    public int anchor;
    public int openMode;
    /**
     * Set by setBounds; paintExpanded grows the frame evenly around this point.
     */
    public int centerX;
    public int centerY;
    /**
     * Current animated size in pixels; paintExpanded draws nothing while either one is negative.
     */
    public int slideWidth;
    public int slideHeight;
    /**
     * Per-tick growth and shrink amounts used by stepExpand and stepShrink.
     */
    public int speedX;
    public int speedY;
    public int cursorTick;
    /**
     * Countdowns for tickHoldA and tickHoldB; a timer at 1 or below ends its hold on the next
     * call.
     */
    public int holdTimer;
    public int holdTimerB;
    /**
     * Frame tiles as paintCompact reads them: 16 px corners at (0,0), (32,0), (0,32) and (32,32),
     * with edge tiles between them.
     */
    public Image frameImage;

    public BorderedPanel() {
        super();
        frameImage = null;
        anchor = 20;
        state = 0;
        visible = 0;
        openMode = 0;
        cursorTick = 0;
        holdTimer = 0;
        holdTimerB = 0;
    }

    public void release() {
        super.release();
        frameImage = null;
    }

    public void setBounds(int x, int y, int w, int h) {
        // Computed after super.setBounds so the midpoint uses the current posX and boundsWidth;
        // posX 10 with boundsWidth 200 gives centerX 110.
        super.setBounds(x, y, w, h);
        centerX = (boundsWidth / 2) + posX;
        centerY = (boundsHeight / 2) + posY;
    }

    public void paint(Graphics graphics) {
        if (visible == 0) {
            return;
        }
        if (openMode == 1) {
            paintExpanded(graphics);
            return;
        }
        paintCompact(graphics);
    }

    public void setImage(Image image) {
        frameImage = image;
    }

    // Draws the frame growing outward from its center, using 16px tiles from a 48x48 sheet.
    public void paintExpanded(Graphics graphics) {
        int halfWidth = slideWidth / 2;
        int halfHeight = slideHeight / 2;
        if (slideWidth < 0) {
            return;
        }
        if (slideHeight < 0) {
            return;
        }
        // The top-left corner sits half the current size from the center, so the frame expands by
        // the same amount on each side.
        int left = centerX - halfWidth;
        int top = centerY - halfHeight;
        int srcW;
        int right;
        int srcH;
        int bottom;
        // Under 32 px wide, each corner takes half the width and the two meet at the center; from
        // 32 up the corners stay 16 wide. For example, slideWidth 40 gives halfWidth 20, right at
        // centerX + 4 and srcW 16.
        if (halfWidth < 16) {
            right = centerX;
            srcW = halfWidth;
        } else {
            right = centerX + (halfWidth - 16);
            srcW = 16;
        }
        // slideHeight 20 gives halfHeight 10, bottom at centerY and srcH 10, so only the top 10
        // rows of the upper corners and the bottom 10 rows of the lower corners show.
        if (halfHeight < 16) {
            bottom = centerY;
            srcH = halfHeight;
        } else {
            bottom = centerY + (halfHeight - 16);
            srcH = 16;
        }
        Image img = frameImage;
        // Right and bottom pieces are cut from the far side of the corner tiles, so a clipped
        // corner keeps its outer edge; srcW 16 gives 32 and srcH 10 gives 38.
        int rightSrcX = 48 - srcW;
        int bottomSrcY = 48 - srcH;
        owner.drawImageSection(graphics, img, left, top, 0, 0, srcW, srcH, anchor);
        owner.drawImageSection(graphics, img, right, top, rightSrcX, 0, srcW, srcH, anchor);
        owner.drawImageSection(graphics, img, left, bottom, 0, bottomSrcY, srcW, srcH, anchor);
        owner.drawImageSection(graphics, img, right, bottom, rightSrcX, bottomSrcY, srcW, srcH, anchor);
        // Edges appear only past 32 px, once the corners no longer cover the span. With slideWidth
        // 40, innerW is 8, so no full tile is drawn and one 8 px piece fills the top and bottom
        // gap.
        if (slideWidth > 32) {
            int innerW = (right - left) - srcW;
            int stripHeight = (bottom - top) - srcH;
            int fullStripsX = innerW / 16;
            int remainderW = innerW % 16;
            int x = left + srcW;
            int i = 0;
            while (i < fullStripsX) {
                owner.drawImageSection(graphics, img, x, top, 16, 0, 16, srcH, anchor);
                owner.drawImageSection(graphics, img, x, bottom, 16, bottomSrcY, 16, srcH, anchor);
                x += 16;
                i = i + 1;
            }
            if (remainderW > 0) {
                owner.drawImageSection(graphics, img, x, top, 16, 0, remainderW, srcH, anchor);
                owner.drawImageSection(graphics, img, x, bottom, 16, bottomSrcY, remainderW, srcH, anchor);
            }
            // The side edges and the interior fill also need the height to pass 32; below that,
            // the top and bottom pieces already meet.
            if (slideHeight > 32) {
                int fullStripsY = stripHeight / 16;
                int remainderH = stripHeight % 16;
                int y = top + srcH;
                int j = 0;
                while (j < fullStripsY) {
                    owner.drawImageSection(graphics, img, left, y, 0, 16, srcW, 16, anchor);
                    owner.drawImageSection(graphics, img, right, y, rightSrcX, 16, srcW, 16, anchor);
                    y += 16;
                    j = j + 1;
                }
                if (remainderH > 0) {
                    owner.drawImageSection(graphics, img, left, y, 0, 16, srcW, remainderH, anchor);
                    owner.drawImageSection(graphics, img, right, y, rightSrcX, 16, srcW, remainderH, anchor);
                }
                GraphicsHelper.setColor(graphics, 16777215);
                owner.fillRect(graphics, left + srcW, top + srcH, innerW, stripHeight);
            }
        }
    }

    /**
     * Draws the frame at full bounds. It assumes boundsWidth and boundsHeight are at least 32, otherwise the
     * edge counts go negative and the corners overlap.
     */
    public void paintCompact(Graphics graphics) {
        int left = posX;
        int right = (posX + boundsWidth) - 16;
        int top = posY;
        int bottom = (posY + boundsHeight) - 16;
        Image img = frameImage;
        owner.drawImageSection(graphics, img, left, top, 0, 0, 16, 16, anchor);
        owner.drawImageSection(graphics, img, right, top, 32, 0, 16, 16, anchor);
        owner.drawImageSection(graphics, img, left, bottom, 0, 32, 16, 16, anchor);
        owner.drawImageSection(graphics, img, right, bottom, 32, 32, 16, 16, anchor);
        // Each edge draws whole 16 px tiles and then one partial tile for the remainder;
        // boundsWidth 200 leaves a 168 px span, which is 10 tiles plus 8 px.
        int stripX = boundsWidth - 32;
        int fullStripsX = stripX / 16;
        int remainderW = stripX % 16;
        int x = left + 16;
        int k = 0;
        while (k < fullStripsX) {
            owner.drawImageSection(graphics, img, x, top, 16, 0, 16, 16, anchor);
            owner.drawImageSection(graphics, img, x, bottom, 16, 32, 16, 16, anchor);
            x += 16;
            k = k + 1;
        }
        if (remainderW > 0) {
            owner.drawImageSection(graphics, img, x, top, 16, 0, remainderW, 16, anchor);
            owner.drawImageSection(graphics, img, x, bottom, 16, 32, remainderW, 16, anchor);
        }
        int stripHeight = boundsHeight - 32;
        int fullStripsY = stripHeight / 16;
        int remainderH = stripHeight % 16;
        int y = top + 16;
        int m = 0;
        while (m < fullStripsY) {
            owner.drawImageSection(graphics, img, left, y, 0, 16, 16, 16, anchor);
            owner.drawImageSection(graphics, img, right, y, 32, 16, 16, 16, anchor);
            y += 16;
            m = m + 1;
        }
        if (remainderH > 0) {
            owner.drawImageSection(graphics, img, left, y, 0, 16, 16, remainderH, anchor);
            owner.drawImageSection(graphics, img, right, y, 32, 16, 16, remainderH, anchor);
        }
        GraphicsHelper.setColor(graphics, 16777215);
        owner.fillRect(graphics, left + 16, top + 16, boundsWidth - 32, boundsHeight - 32);
    }

    /**
     * Grows the width to boundsWidth first, then the height. It returns 1 only on the tick the height
     * reaches boundsHeight, so callers see completion once.
     */
    public int stepExpand() {
        int done = 0;
        // After startOpen, slideWidth already equals boundsWidth and speedX is 0, so only the
        // height branch below runs.
        if (slideWidth < boundsWidth) {
            slideWidth += speedX;
            if (slideWidth >= boundsWidth) {
                slideWidth = boundsWidth;
            }
        } else {
            // With startOpen's speedY of boundsHeight / 3 and boundsHeight 60, the height goes 20,
            // 40, 60, and the third call returns 1.
            slideHeight += speedY;
            if (slideHeight >= boundsHeight) {
                slideHeight = boundsHeight;
                done = 1;
            }
        }
        return done;
    }

    /**
     * Lowers slideHeight by speedY per call, clamps it at 0 and returns 1 when it gets there; at 0
     * the test still passes, so later calls keep returning 1.
     */
    public int stepShrink() {
        int done = 0;
        if (slideHeight >= 0) {
            slideHeight -= speedY;
            if (slideHeight <= 0) {
                slideHeight = 0;
                done = 1;
            }
        }
        return done;
    }

    /**
     * Opens from full width and zero height, so only the height grows. This takes three steps when
     * boundsHeight is a multiple of 3 and four steps otherwise, given a height of at least 3;
     * openMode 1 sends paint to paintExpanded.
     */
    public void startOpen() {
        slideWidth = boundsWidth;
        slideHeight = 0;
        speedX = 0;
        speedY = boundsHeight / 3;
        visible = 1;
        openMode = 1;
        state = 2;
    }

    /**
     * Counts holdTimer down once per call and sets state 5 when it reaches 0 or below, returning 1
     * on that call and on any later call.
     */
    public int tickHoldA() {
        int ready = 0;
        holdTimer--;
        if (holdTimer <= 0) {
            state = 5;
            ready = 1;
        }
        return ready;
    }

    /**
     * The same countdown on holdTimerB, ending in state 6.
     */
    public int tickHoldB() {
        int done = 0;
        holdTimerB--;
        if (holdTimerB <= 0) {
            state = 6;
            done = 1;
        }
        return done;
    }

    /**
     * True for any state of 4 or above, which includes the hold-end states 5 and 6.
     */
    public boolean isOpen() {
        return state >= 4;
    }
}
