/*
 * Draws a bordered panel that shows fixed text lines and, in list mode, a column of selectable
 * items under a highlight bar and pointer. getFrame is called once per frame with a key and steps
 * a state machine held in fields inherited from BorderedPanel. State 1 opens and 2 expands; state
 * 3 reads keys. Confirming moves to 4 in list mode or 6 in text mode, and state 7 shrinks the
 * panel and hides it. paint reads active, which is set only while the panel is open, so text and
 * items appear only between the end of expansion and the start of closing.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ListPanel：带选项列表的边框面板。
// 支持两种模式：纯文本行显示（listMode==0）和选项列表模式（listMode==1）。
// 选项列表模式中可通过上下键在选项间循环移动，按确认键开始关闭；
// 文本模式仅响应确认键。
// alignment 控制文本对齐方式；offsetY 用于选中高亮条的垂直偏移。
public class ListPanel extends BorderedPanel implements ScreenMetrics, Updatable {
    
    private int listMode;
    private int selectedIndex;
    private int active;
    private int lineCount;
    private int itemCount;
    private int lineHeight;
    private int textX;
    private int textY;
    private int listX;
    private int listY;
    private int maxWidth;
    
    private String[] lines;
    private String[] items;
    
    private Font font;
    
    // 对齐方式：0=左对齐, 1=居中
    private byte alignment;
    
    // 选中高亮条的垂直偏移量
    public int offsetY;
    
    public ListPanel() {
        lines = null;
        items = null;
        font = null;
        alignment = 0;
        offsetY = 0;
        
        listMode = 0;
        // The default selection is the second item; callers can change it with setSelectedIndex.
        selectedIndex = 1;
        active = 0;
        lineCount = 0;
        
        font = GraphicsHelper.createFont(1);
        // One pixel between lines by default; setLineGap replaces that gap.
        lineHeight = font.getHeight() + 1;
    }
    
    public void setLineGap(int gap) {
        // 设置行间距 = 字体高度 + gap
        lineHeight = font.getHeight() + gap;
    }
    
    public void release() {
        // 调用 super.release() 后释放字符串和字体引用
        super.release();
        lines = null;
        items = null;
        font = null;
    }
    
    public int getFrame(int input) {
        int result = 0;
        // Case 1 has no break and falls into case 2, so expansion begins in the same frame it is
        // requested. Case 6 likewise falls into 7.
        switch (state) {
            case 1:
                // 开始打开
                startOpen();
                active = 0;
            case 2:
                // 展开过渡
                result = stepExpand();
                // stepExpand returns 1 when expansion finishes; the cursor and hold timers are
                // then cleared and key handling starts next frame.
                if (result == 1) {
                    openMode = 0;
                    active = 1;
                    cursorTick = 0;
                    holdTimer = 0;
                    holdTimerB = 0;
                    state = 3;
                }
                break;
            case 3:
                // 打开态：处理按键
                handleKey(input);
                break;
            case 4:
                // 选项列表模式关闭
                tickHoldA();
                break;
            case 5:
                result = tickHoldB();
                break;
            case 6:
                // 文本模式关闭
                active = 0;
                openMode = 1;
                state = 7;
            case 7:
                // 关闭过渡
                result = stepShrink();
                // The same 1 that ends the shrink is returned to the caller, which can use it to
                // know the panel is gone.
                if (result == 1) {
                    visible = 0;
                    openMode = 0;
                }
                break;
            default:
                break;
        }
        return result;
    }
    
    public void setAlignment(int align) {
        // Values outside 0 and 1 are ignored, so paint only ever sees those two cases.
        if (align >= 0 && align <= 1) {
            alignment = (byte)align;
        }
    }
    
    public void paint(Graphics gc) {
        // 绘制顺序：
        // 1. super.paint()（边框）
        // 2. 选项模式：选中高亮背景条 + 左侧指示图标
        // 3. 文字内容（居中 / 左对齐）
        // 4. 选项列表（每项单独绘制，选中项闪烁）
        if (visible == 0) {
            return;
        }
        super.paint(gc);
        if (active == 0) {
            return;
        }
        if (listMode == 1 && selectedIndex >= 0) {
            // 选项模式：在选中项下绘制背景条
            int bx = listX + posX - 4;
            // The bar moves down one lineHeight per index, plus offsetY.
            int by = listY + posY + selectedIndex * lineHeight + offsetY;
            Image bgImg = GameData.getImage(13);
            // Items narrower than 48 px get one fixed 48-px piece cut from image 13.
            if (maxWidth < 48) {
                owner.drawImageSection(gc, bgImg, bx, by, 0, 20, 48, 12, anchor);
            } else {
                // Wider items get a 16-px left cap, whole 16-px middle tiles, a partial tile and a
                // right cap. For maxWidth 70: tiles = 2 and remainder = 6. The pieces start at bx,
                // bx+16, bx+32, bx+48 (6 wide) and bx+54, so the bar ends exactly at bx+70.
                int tiles = (maxWidth - 32) / 16;
                int remainder = (maxWidth - 32) % 16;
                owner.drawImageSection(gc, bgImg, bx, by, 0, 20, 16, 12, anchor);
                int t;
                for (t = 0; t < tiles; t++) {
                    owner.drawImageSection(gc, bgImg, bx + (t + 1) * 16, by, 16, 20, 16, 12, anchor);
                }
                if (remainder > 0) {
                    owner.drawImageSection(gc, bgImg, bx + (t + 1) * 16, by, 16, 20, remainder, 12, anchor);
                }
                owner.drawImageSection(gc, bgImg, bx + (maxWidth - 16), by, 32, 20, 16, 12, anchor);
            }
            // 选中项左侧指示图标
            Image pointerImg = GameData.getImage(27);
            // The pointer sits 18 px left of the bar and 3 px lower.
            owner.drawImageSection(gc, pointerImg, bx - 18, by + 3, 32, 0, 12, 16, anchor);
        }
        if (lineCount >= 0) {
            // 绘制文字行（居中或左对齐）
            int tx = textX + posX;
            int ty = textY + posY;
            GraphicsHelper.setColor(gc, 10564352);
            for (int li = 0; li < lineCount; li++) {
                switch (alignment) {
                    case 0:
                        owner.drawString(gc, lines[li], tx, ty, anchor);
                        break;
                    case 1:
                        // Centred x: with boundsWidth 120 and a 40-px string, the text starts at
                        // posX+40.
                        owner.drawString(gc, lines[li], posX + (boundsWidth - font.stringWidth(lines[li])) / 2, ty, anchor);
                        break;
                }
                ty += lineHeight;
            }
        }
        if (listMode == 1) {
            // 绘制选项列表；选中项在 holdTimer 为奇数时跳过不绘制（闪烁）
            int ix = listX + posX;
            int iy = listY + posY;
            for (int ii = 0; ii < itemCount; ii++) {
                // handleKey sets holdTimer to 5 on confirm, so while it counts down the selected
                // item is skipped on odd values and blinks.
                if (ii != selectedIndex || (holdTimer & 1) == 0) {
                    String item = items[ii];
                    owner.drawString(gc, item, ix, iy, anchor);
                }
                iy += lineHeight;
            }
        }
    }
    
    public void setListMode(int mode) {
        listMode = mode;
    }
    
    public int getSelectedIndex() {
        return selectedIndex;
    }
    
    public void setSelectedIndex(int idx) {
        selectedIndex = idx;
    }
    
    public void setLines(int count, String[] strs) {
        lineCount = count;
        lines = strs;
        // Text always starts 12 px in from the panel's left and top edges.
        textX = 12;
        textY = 12;
    }
    
    public void setItems(int count, String[] strs) {
        itemCount = count;
        items = strs;
        int max = 0;
        // maxWidth is the widest item; later items win ties, which gives the same width.
        for (int i = 0; i < itemCount; i++) {
            int w = font.stringWidth(items[i]);
            if (max <= w) {
                max = w;
            }
        }
        maxWidth = max;
        // Items are centred horizontally and placed so the last item ends 10 px above the panel
        // bottom. With boundsHeight 100, lineHeight 14 and 3 items, listY = 48. The bounds and
        // line gap must be set before this call.
        listX = (boundsWidth - max) / 2;
        listY = boundsHeight - lineHeight * itemCount - 10;
    }
    
    public void setItemsAt(int count, String[] strs, int yOffset) {
        itemCount = count;
        items = strs;
        int max = 0;
        for (int i = 0; i < itemCount; i++) {
            int w = font.stringWidth(items[i]);
            if (max <= w) {
                max = w;
            }
        }
        maxWidth = max;
        listX = (boundsWidth - max) / 2;
        // Same as setItems, but yOffset replaces the fixed -10, so passing -10 gives the same
        // layout.
        listY = boundsHeight - lineHeight * itemCount + yOffset;
    }
    
    private void handleKey(int key) {
        // listMode==1：key==15 循环到下一项；key==12 循环到上一项
        // key==16（确认）：cursorTick=0; holdTimer=5; holdTimerB=2; playMusic(10);
        //   listMode==1 时 state=4，否则 state=6
        if (listMode == 1) {
            if (key == 15) {
                GameData.playMusic(9);
                selectedIndex++;
                if (selectedIndex >= itemCount) {
                    selectedIndex = 0;
                }
            }
            if (key == 12) {
                GameData.playMusic(9);
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                }
            }
        }
        // Confirm is checked in both modes, so a text panel also closes with key 16.
        if (key == 16) {
            cursorTick = 0;
            holdTimer = 5;
            holdTimerB = 2;
            GameData.playMusic(10);
            if (listMode == 1) {
                state = 4;
            } else {
                state = 6;
            }
        }
    }
    
}
