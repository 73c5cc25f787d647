/*
 * A result screen: it paints a summary into the shared off-screen buffer and then reveals and
 * hides it through a grid of 48-pixel cells that grow or shrink in steps. The summary holds level
 * text, a message, the points still needed or a closing message, and an icon. getFrame runs once
 * per frame and picks its step from mode: start the reveal, advance it, wait for a confirm key,
 * run an unlock check, or advance the hide. Each step returns 1 when its stage has finished.
 * cellStates is shared between the start/advance methods and paint, which turns each state into a
 * visible strip height.
 */
package unnamed;

import au.Authorize;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedGridScreen extends ScoreScreen implements Updatable {

    /**
     * Cells per side come from the screen width, and the same count is used for rows, so a
     * 240-pixel-wide screen gives 5 by 5 = 25 cells covering 240 by 240 pixels.
     */
    public static final int gridSize = ScreenMetrics.width / 48;
    public static final int cellCount = gridSize * gridSize;
    public int phase; // 0=image, 1=grid animation
    public int selectedIndex;
    public String message = null;
    public int[] cellStates = null;

    public AnimatedGridScreen() {
        phase = 1;
        selectedIndex = 0;
        message = GameData.getString(19);
        cellStates = new int[cellCount];
        active = 0;
    }

    public void release() {
        super.release();
        message = null;
        cellStates = null;
    }

    public int getFrame(int key) {
        int result = 0;

        switch (mode) {
            // The fall-through lets the first frame both set up the cells and take the first
            // growth step.
            case 1: // start fade-in
                startAnimationUp();
            // fall through
            case 2: // fade-in mode
                result = advanceUp();
                break;

            case 3: // waiting for key
                result = handleKey(key);
                break;

            // With debugMode off and auth value 5 equal to "1", a confirmation decides: accepting
            // sets debugMode and saves, and declining turns sound off, saves and exits. Every
            // other case starts the hide directly. advanceDown then takes its first step on this
            // same frame.
            case 4: // unlock check, then fade-out
                if (!GameScreen.debugMode) {
                    if (Authorize.getAuthValue(5).equals("1")) {
                        if (GameCanvas3.effects.showConfirm(1, "永久开启游戏")) {
                            GameScreen.debugMode = true;
                            GameCanvas3.saveSettings();
                            startAnimationDown();

                        } else {

                            try {

                                GameScreen.soundOn = false;
                                GameCanvas3.saveSettings();
                                BaseCanvas.exit();

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        startAnimationDown();
                    }
                } else {
                    startAnimationDown();
                }
                result = advanceDown();
                break;

            case 5: // fade-out
                result = advanceDown();
                break;
        }
        return result;
    }

    public void paint(Graphics g) {
        if (visible == 0) {
            return;
        }

        // phase becomes 0 once advanceUp finishes, so the completed screen is copied in one draw
        // instead of cell by cell.
        if (phase == 0) {
            // full image
            owner.drawImage(g, GameCanvas2.buffer,
                    0, 0, anchor);
        } else {
            int index = 0;
            int y = 0;
            for (int i = 0; i < gridSize; i++) {
                int x = 0;
                for (int j = 0; j < gridSize; j++) {
                    // Clamp state to 0-4 range

                    int state = Math.min(Math.max(cellStates[index], 0), 4);
                    int sectionHeight = state * 12;

                    owner.drawImageSection(g, GameCanvas2.buffer,
                            x, y, x, y, 48, sectionHeight, anchor);

                    x += 48;
                    index++;
                }
                y += 48;
            }
        }
    }

    /**
     * Redrawing whenever the bounds change keeps the buffer that the grid reveals in step with the
     * new layout.
     */
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        drawResultScreen(GameCanvas2.bufferGraphics);
    }

    public int handleKey(int key) {
        int result = 0;
        // Only keys 16, 18 and 11 confirm; any other key returns 0 and the screen keeps waiting.
        if ((key == 16) || (key == 18) || (key == 11)) {
            GameData.playMusic(10);
            result = 1;
        }
        return result;
    }

    public void drawResultScreen(Graphics g) {
        tab = -1;
        super.drawTab(g, tab, 0, 0);

        Image floraImage = GameData.getImage(10);
        owner.drawImage(g, floraImage, 0, 0, anchor);
        owner.drawImageAligned(g, floraImage, 120, 0, 2, anchor);

        drawFrame(g, 18, 29, 93, 182, 46);

        GraphicsHelper.setColor(g, 0x009900);
        int strWidth = font.stringWidth(message);
        int fontHeight = font.getHeight();
        // The message is centred in the 182 by 46 frame at (29, 93): a 100-pixel-wide string
        // starts at x = 29 + 41 = 70.
        int textX = 29 + (182 - strWidth) / 2;
        int textY = 93 + (46 - fontHeight) / 2;
        owner.drawString(g, message, textX, textY, anchor);

        GraphicsHelper.setColor(g, 0xa13300);
        StringBuffer levelBuffer = new StringBuffer();
        // Shown as one more than the elapsed count, so an elapsed value of 0 reads as 1.
        levelBuffer.append(GameState.getElapsed() + 1);
        levelBuffer.append(GameData.getString(164));
        String levelText = levelBuffer.toString();
        int levelWidth = font.stringWidth(levelText);
        int levelX = (screenWidth - levelWidth) / 2;
        owner.drawString(g, levelText, levelX, 4, anchor);

        GraphicsHelper.setColor(g, 0xa13300);
        int imageOffset;
        // Below level 21 there is a next level, so its label and the remaining points are drawn,
        // the number in a brighter red; otherwise a fixed message is drawn. The offset selects
        // icon image 39 or 36.
        if (GameState.getLevel() < 21) {
            StringBuffer nextBuffer = new StringBuffer();
            nextBuffer.append(GameData.getString(165));
            String nextMessage = nextBuffer.toString();
            int nextWidth = font.stringWidth(nextMessage);
            int nextX = (screenWidth - nextWidth) / 2;
            owner.drawString(g, nextMessage, nextX, 160, anchor);

            StringBuffer pointsBuffer = new StringBuffer();
            pointsBuffer.append(GameData.getString(166));
            String pointsMessage = pointsBuffer.toString();
            int pointsWidth = font.stringWidth(pointsMessage);
            owner.drawString(g, pointsMessage, nextX, 184, anchor);

            GraphicsHelper.setColor(g, 0xff3333);
            StringBuffer neededBuffer = new StringBuffer();
            neededBuffer.append(GameState.getPointsNeeded());
            String pointsNeeded = neededBuffer.toString();
            owner.drawString(g, pointsNeeded, nextX + pointsWidth, 184, anchor);

            imageOffset = 33;
        } else {
            String gameOverMsg = GameData.getString(117);
            int gameOverWidth = font.stringWidth(gameOverMsg);
            int gameOverX = (screenWidth - gameOverWidth) / 2;
            owner.drawString(g, gameOverMsg, gameOverX, 172, anchor);
            imageOffset = 30;
        }

        // Draw icon
        Image bonusImage = GameData.getImage(6 + imageOffset);
        owner.drawImage(g, bonusImage, 96, 38, anchor);
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public void setMessage(String prefix, String suffix) {
        StringBuffer sb = new StringBuffer();
        sb.append(prefix);
        sb.append(suffix);
        this.message = sb.toString();
    }

    public void startAnimationUp() {
        // Even cells start at 0 and odd cells at -4, so the odd cells trail by two steps and the
        // reveal spreads in a checkered pattern.
        for (int i = 0; i < cellCount; i++) {
            if (i % 2 == 0) {
                cellStates[i] = 0;
            } else {
                cellStates[i] = -4;
            }
        }

        visible = 1;
        phase = 1;
        mode = 2; // fade-in mode
    }

    /**
     * Adds 2 to every cell and returns 1 only once no cell is below 4. Even cells reach 4 after 2
     * steps and odd cells, starting at -4, after 4 steps, so the reveal takes four frames. At that
     * point phase switches to the full-image draw.
     */
    public int advanceUp() {
        int result = 1;
        for (int i = 0; i < cellCount; i++) {
            cellStates[i] += 2; // Increment by 2
            if (cellStates[i] < 4) {
                result = 0;
            }
        }
        if (result == 1) {
            phase = 0;
        }
        return result;
    }

    public void startAnimationDown() {
        // Even cells start at 8 and odd cells at 4, and both clamp to full height in paint, so the
        // even cells stay full for two extra steps, mirroring the reveal.
        for (int i = 0; i < cellCount; i++) {
            if (i % 2 == 0) {
                cellStates[i] = 8;
            } else {
                cellStates[i] = 4;
            }
        }

        visible = 1;
        phase = 1;
        mode = 5; // fade-out mode
    }

    /**
     * Subtracts 2 per frame and returns 1 once every cell is at or below 0: odd cells get there
     * after 2 steps and even cells after 4. Then visible is cleared so paint draws nothing.
     */
    public int advanceDown() {
        int result = 1;
        for (int i = 0; i < cellCount; i++) {
            cellStates[i] -= 2; // Decrement by 2
            if (cellStates[i] > 0) {
                result = 0;
            }
        }
        if (result == 1) {
            visible = 0;
        }
        return result;
    }
}
