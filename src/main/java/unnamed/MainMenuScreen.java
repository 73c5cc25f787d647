/*
 * Runs the front-end menus as a state machine on an int stack. getValue pops one state id per
 * call, runs its step, and the step queues draw ids on layers 0 to 3 and pushes the state to run
 * next. paintPanel reads those draw ids back and paints the backgrounds, the shared panels and the
 * info bar. The screens run from an optional sound setup prompt through character, dog and name
 * choice to a summary, and the choices are saved in SaveData. From the main menu, the title menu's
 * first entry reaches state 306, which releases the menu resources, loads the stage tiles and
 * returns the value stacked beneath it.
 */
package unnamed;

import au.Authorize;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 主菜单管理类
public class MainMenuScreen extends ValueTable implements ScreenMetrics, Updatable {

    /**
     * Drives the menus as a state machine. getValue pops a state id and runs its step, and each
     * step pushes the next id, usually its own id again to stay on the same screen. The ids in
     * menuImageIds are image ids that releaseResources releases together when leaving for the game.
     */
    public final static int[] menuImageIds = {0, 1, 2, 3, 12};
    /**
     * Two character sprites, slots 0 and 1. The slot selected here is read by initNameEntry and
     * stored as the farmer by startGame.
     */
    private PairCodeScreen characterPanel = null;
    /**
     * Two dog sprites whose images are repainted from colorVariants; the selected slot becomes the
     * saved dog.
     */
    private PairCodeScreen dogPanel = null;
    /**
     * Filled by initNameEntry with the chosen character in slot 0 and the chosen dog in slot 1,
     * then drawn through draw id 265.
     */
    private PairCodeScreen summaryPanel = null;
    /**
     * Mode-1 panel that shows the chosen dog sprite; its getDigits array supplies the four name
     * digits that startGame saves.
     */
    private PairCodeScreen farmNamePanel = null;
    /**
     * Shared by the setup prompt, the name-entry choice, the exit prompt and the dialog
     * confirmations; each state resets bounds, lines and items before setting state 1.
     */
    private ListPanel listMenu = null;
    /**
     * Shows the text picked by the sound choice, through draw id 268.
     */
    private ListPanel noticeMenu = null;
    /**
     * Built fresh by showTitleMenu and released by closeTitleMenu, so paintPanel checks it for
     * null.
     */
    private ListPanel titleMenu = null;
    /**
     * Created by showDialog, released and set to null by closeDialog or resetGame.
     */
    private OptionsScreen dialog = null;
    /**
     * Created by showOverlay, released and set to null when handleOverlayKey sees its frame result
     * 1.
     */
    private RewardPageView overlay = null;
    /**
     * Label row drawn on layer 3 as draw id 271. releaseResources still uses it for the loading
     * text and only then releases it.
     */
    private ItemPanel infoBar = null;
    /**
     * 20 is Graphics.TOP | Graphics.LEFT, so every x and y passed with it is a top-left corner.
     */
    private int anchor = 20;
    /**
     * Incremented once at the end of each getValue call; bit 3 drives the blink of the prompt in
     * draw id 258.
     */
    private int frameCounter = 0;
    /**
     * Counts the stage tiles loaded so far in releaseResources and picks the dot suffix.
     */
    private int loadingStep;
    /**
     * Indexed by loadingStep % 4, so the suffix goes one, two, three dots and then back to none.
     */
    public final static String[] loadingDots = {"   ", ".  ", ".. ", "..."};
    /**
     * Holds the colour variant (0..3) for each dogPanel slot. The defaults {2, 0} are set both in
     * initResources and in resetGame and must stay the same in both.
     */
    private int[] colorVariants = null;
    /**
     * Holds the soft-key text ids that closeTitleMenu hands to owner.setSoftKeys once the title menu has
     * finished closing.
     */
    private int[] pendingMessages = null;
    /**
     * Entries of the title menu in index order; handleTitleMenuKey acts on indices 0 to 3.
     */
    public String[] menuTitles = new String[]{"开始游戏", "游戏方法", "设定", "关于"};
    /**
     * Music id last started by showMainMenu or showGameMenu. Starting at -1 makes the first
     * showMainMenu play music 0, and later calls with the same id do not restart it.
     */
    private int soundId = -1;
    /**
     * Drawn centred at y 6 over the name board by draw id 261; each step of the creation flow sets
     * it to its own heading string.
     */
    private String popupText = null;

    /**
     * Both arrays must exist before initResources writes colorVariants and before
     * handleTitleMenuKey writes pendingMessages.
     */
    public MainMenuScreen(int streamId, GameCanvas2 host) {
        super(streamId, host);
        colorVariants = new int[2];
        pendingMessages = new int[2];
    }

    /**
     * Each call first clears the queued draw ids, then pops one state and runs it. Most steps push
     * their own id again while waiting and another id once their panel reports 1. For example, the
     * start entry pushes 768, 306 and 286. Once the title menu has closed, 286 pops 306, and 306
     * runs releaseResources and returns 768. Every other path returns -1.
     */
    @Override
    public int getValue(int d) {
        int retValue = -1;
        clearAll();
        // Several cases fall through on purpose. The id that only sets up a screen (276, 281, 283,
        // 287, 295, 304) pushes nothing, and the next case runs its first update in the same call
        // and pushes the follow-up state.
        switch (stack.pop()) {
            case 256:
                initResources();
                break;
            case 257:
                showPrompt();
                break;
            case 258:
                updatePrompt();
                break;
            case 259:
                handleSoundPromptKey(d);
                break;
            case 260:
                updateSoundNotice();
                break;
            case 261:
                handleSoundNoticeKey(d);
                break;
            case 262:
                closeSoundNotice();
                break;
            case 263:
                showGameMenu();
                break;
            case 264:
                handleGameMenuKey(d);
                break;
            case 265:
                showOptionsPanel();
                break;
            case 266:
                showGameMethodsMenu();
                break;
            case 267:
                handleSelectionChange(d);
                break;
            case 268:
                showPortraitMenu();
                break;
            case 269:
                loadPortraitPanel();
                break;
            case 270:
                handleFarmNameKey(d);
                break;
            case 271:
                showStartScreen();
                break;
            case 272:
                initNameEntry();
                break;
            case 273:
                updateNameEntry();
                break;
            case 274:
                handleNameKey(d);
                break;
            case 275:
                updateNameEntryConfirm();
                break;
            case 276:
                // No break: showNameInput only fills listMenu, and updateNameInput pushes 277 or
                // 278.
                showNameInput();
            case 277:
                updateNameInput();
                break;
            case 278:
                handleNameInputKey(d);
                break;
            case 279:
                updateNameInputDone();
                break;
            case 280:
                startGame();
                break;
            case 281:
                // No break: showMainMenu sets soft keys and music, and handleMenuKey then queues
                // the background and pushes the next state.
                showMainMenu();
            case 282:
                handleMenuKey(d);
                break;
            case 283:
                showTitleMenu();
            case 284:
                updateTitleMenu();
                break;
            case 285:
                handleTitleMenuKey(d);
                break;
            case 286:
                closeTitleMenu();
                break;
            case 287:
                showSaveSlots();
            case 288:
                updateSaveSlots();
                break;
            case 289:
                handleSaveSlotKey(d);
                break;
            case 290:
                updateLoadSlots();
                break;
            case 291:
                openNetworkScreen();
                break;
            case 292:
                showWaitingScreen();
                break;
            case 295:
                showDialog();
            case 296:
                updateDialog();
                break;
            case 297:
                handleDialogKey(d);
                break;
            case 298:
                closeDialog();
                break;
            case 299:
                updateConfirm();
                break;
            case 300:
                handleConfirmKey(d);
                break;
            case 301:
                handleConfirmChoice(d);
                break;
            case 302:
                updateBack();
                break;
            case 303:
                resetGame();
                break;
            case 304:
                showOverlay();
            case 305:
                handleOverlayKey(d);
                break;
            case 306:
                // releaseResources leaves the stack holding the value pushed beneath 306, and that
                // value becomes the return of this call.
                releaseResources();
                retValue = stack.pop();
                break;
        }
        // Counted after the step, so the first call runs with frameCounter 0.
        frameCounter++;
        sortAll();
        return retValue;
    }

    /**
     * Layers are painted from 0 to 3, so ids queued on a higher layer cover those on a lower one;
     * the info bar (271) goes on layer 3.
     */
    @Override
    public void draw(Graphics canvas) {
        for (int i = 0; i < 4; i++) {
            paintPanel(i, canvas);
        }
    }

    /**
     * Paints every draw id queued on one layer, in stored order. tmpOptions is scratch space for
     * the name digits in id 259.
     */
    public void paintPanel(int rowIdx, Graphics canvas) {
        int[] tmpOptions = new int[4];
        for (int colIdx = 0; colIdx < counts[rowIdx]; colIdx++) {
            switch (values[rowIdx][colIdx]) {
                case 256: {
                    // Id 256 draws a vertical gradient over rows 24 to 79, with solid bands above
                    // and below it in the two end colours.
                    int topColor = 16383893;
                    int bottomColor = 11853149;

                    // Channels are scaled by 100 so that the per-row step keeps two decimal
                    // places. For example, a channel that falls from 200 to 144 gives (14400 -
                    // 20000) / 56 = -100, which is one level per row.
                    int r1 = (topColor >> 16 & 255) * 100;
                    int g1 = (topColor >> 8 & 255) * 100;
                    int b1 = (topColor & 255) * 100;

                    int r2 = (bottomColor >> 16 & 255) * 100;
                    int g2 = (bottomColor >> 8 & 255) * 100;
                    int b2 = (bottomColor & 255) * 100;

                    int rStep = (r2 - r1) / 56;
                    int gStep = (g2 - g1) / 56;
                    int bStep = (b2 - b1) / 56;

                    int drawY = 24;
                    for (int y = 0; y < 56; y++) {
                        // Each scaled channel is divided back by 100 and capped at 255 before it
                        // is packed into an RGB int.
                        int color = (Math.min(r1 / 100, 255) & 0xFF) << 16 | (Math.min(g1 / 100, 255) & 0xFF) << 8 | Math.min(b1 / 100, 255) & 0xFF;
                        GraphicsHelper.setColor(canvas, color);
                        style.drawLine(canvas, 0, drawY + y, width, drawY + y);
                        r1 += rStep;
                        g1 += gStep;
                        b1 += bStep;
                    }

                    // The top band covers rows 0 to 23 and the bottom band starts at row 80, where
                    // the gradient's 56 rows end.
                    GraphicsHelper.setColor(canvas, topColor);
                    style.fillRect(canvas, 0, 0, width, 24);

                    GraphicsHelper.setColor(canvas, bottomColor);
                    style.fillRect(canvas, 0, 80, width, height);
                    break;
                }
                case 257:
                    GraphicsHelper.setColor(canvas, 48085);
                    style.fillRect(canvas, 0, 0, width, height);
                    break;
                case 258: {
                    // Image 0 holds the title artwork; this id draws two 16-pixel strips from its
                    // row 118 at x 0 and x 128.
                    Image pressOkImage = GameData.getImage(0);
                    int centerY = height / 2;
                    int offsetX = 0;
                    offsetX += (width - 61) / 2;

                    // Centres the blinking strip in the lower half: with height 320, centerY is
                    // 160 and offsetY is 160 + 144 / 2 = 232.
                    int offsetY = centerY + (centerY - 16) / 2;
                    // blinking prompt
                    if ((frameCounter & 8) == 0) {
                        // Bit 3 of frameCounter: frames 0 to 7 draw the strip and frames 8 to 15
                        // skip it, so it shows and hides every 8 calls.
                        style.drawImageSection(canvas, pressOkImage, offsetX, offsetY, 0, 118, 128, 16, anchor);
                    }
                    offsetX = (width - 72) / 2;
                    offsetY = height - 16;
                    style.drawImageSection(canvas, pressOkImage, offsetX, offsetY, 128, 118, 72, 16, anchor);
                    break;
                }
                case 259: {
                    Image headerImage = GameData.getImage(0);
                    int headerW = 234;
                    int headerH = 118;
                    int startX = (width - headerW) / 2;
                    // With height 320 the header top is (160 - 118) / 2 + 10 = 31, and the icon
                    // row goes straight under it at 149.
                    int startY = (height / 2 - headerH) / 2 + 10;
                    style.drawImageSection(canvas, headerImage, startX, startY + 0, 0, 0, headerW, headerH, anchor);

                    Image iconImage = GameData.getImage(1);
                    int panelHeight = 120;
                    int iconW = 18;
                    int iconH = 20;
                    // Both branches that depend on the farmer give the same widths, so the row
                    // layout does not change with it.
                    int selectedSlot = SaveData.getFarmer();
                    int count = 0;
                    // Compacts the non-zero name digits to the front of tmpOptions: digits {5, 0,
                    // 9, 0} leave {5, 9} and count 2, because a zero never advances count and is
                    // overwritten.
                    for (int i = 0; i < 4; i++) {
                        tmpOptions[count] = SaveData.getNameDigit(i);
                        if (tmpOptions[count] != 0) {
                            count++;
                        }
                    }
                    // Width of the label strip plus one 18-pixel cell per digit plus 54; for 3
                    // digits that is 72 + 54 + 54 = 180, so on a 240-wide screen the row starts at
                    // x 30.
                    int contentW = 72 + count * iconW;
                    if (selectedSlot == 0) {
                        contentW += 54;
                    } else {
                        contentW += 54;
                    }
                    int startOffset = (width - contentW) / 2;
                    startY += headerH;
                    style.drawImageSection(canvas, iconImage, startOffset, startY, 0, panelHeight, 143, iconH, anchor);
                    startOffset += (selectedSlot == 0 ? 72 : 72);
                    int drawX = startOffset;
                    for (int i = 0; i < count; i++) {
                        // Image 1 is a grid of 15 glyph cells per row, each 18 by 20; digit 17
                        // reads from x 36, y 20.
                        int srcX = tmpOptions[i] % 15 * iconW;
                        int srcY = tmpOptions[i] / 15 * iconH;
                        style.drawImageSection(canvas, iconImage, drawX, startY, srcX, srcY, iconW, iconH, anchor);
                        drawX += iconW;
                    }
                    break;
                }
                case 261: {
                    Image nameBoard = GameData.getImage(8);
                    GraphicsHelper.setColor(canvas, 48085);
                    style.fillRect(canvas, 0, 0, width, height);
                    style.drawImage(canvas, nameBoard, 0, 0, anchor);
                    style.drawImageAligned(canvas, nameBoard, 120, 0, 2, anchor);
                    if (popupText != null) {
                        GraphicsHelper.setColor(canvas, 10564352);
                        Font labelFont = GraphicsHelper.createFont(1);
                        // Centres the heading horizontally using the width of font style 1.
                        int labelX = (width - labelFont.stringWidth(popupText)) / 2;
                        style.drawString(canvas, popupText, labelX, 6, anchor);
                    }
                    break;
                }
                case 262:
                    characterPanel.paint(canvas);
                    break;
                case 263:
                    dogPanel.paint(canvas);
                    break;
                case 264:
                    farmNamePanel.paint(canvas);
                    break;
                case 265:
                    canvas.translate(0, 0);
                    summaryPanel.paint(canvas);
                    canvas.translate(0, 0);
                    break;
                // Ids 266, 269, 270 and 271 check for null because their panels are created and
                // released by the flow, while the other panel ids assume initResources has run.
                case 266:
                    if (titleMenu != null) {
                        titleMenu.paint(canvas);
                    }
                    break;
                case 267:
                    listMenu.paint(canvas);
                    break;
                case 268:
                    noticeMenu.paint(canvas);
                    break;
                case 269:
                    if (dialog != null) {
                        dialog.paint(canvas);
                    }
                    break;
                case 270:
                    if (overlay != null) {
                        overlay.paint(canvas);
                    }
                    break;
                case 271:
                    if (infoBar != null) {
                        infoBar.paint(canvas);
                    }
                    break;
            }
        }

    }

    /**
     * Builds every panel the menus use and picks the first state. Any exception ends the loading
     * early but still reaches the push, with nextState left at its default 281.
     */
    public void initResources() {
        int nextState = 281;
        // The three slot codes are handed to each panel slot; characterPanel and dogPanel differ
        // only in the last value (24 or 8).
        int[] pairCodes = new int[3];

        try {
            GameData.loadSpriteFrames();
            GameData.loadEffectFrames();

            pairCodes[0] = 0;
            pairCodes[1] = 4;
            pairCodes[2] = 24;
            characterPanel = new PairCodeScreen();
            characterPanel.setSelected(0);

            // Each characterPanel slot reads its own parts stream (76 + slot) but shares sequence stream
            // 78. Its frames come from image 2 + slot onward.
            for (int slot = 0; slot < 2; ++slot) {
                AnimatedSprite sprite = new AnimatedSprite();
                DataInputStream stream = GameData.openStream(76 + slot);
                sprite.readParts(stream);
                stream.close();
                DataInputStream sequenceStream = GameData.openStream(78);
                sprite.readSequences(sequenceStream);
                sequenceStream.close();
                // getType gives the number of frame images, which are taken from consecutive image
                // ids starting at 2 + slot.
                int imgCount = sprite.getType();
                Image[] frames = new Image[imgCount];

                for (int i = 0; i < imgCount; ++i) {
                    frames[i] = GameData.getImage(2 + slot + i);
                }

                sprite.setFrames(frames);
                sprite.playSequence(0);
                characterPanel.setPanel(slot, sprite);
                characterPanel.setLabel(slot, GameData.getString(29 + slot));
                characterPanel.setSlotCodes(slot, pairCodes);
                characterPanel.setSoundId(slot, 10);
            }
            pairCodes[0] = 0;
            pairCodes[1] = 4;
            pairCodes[2] = 8;
            dogPanel = new PairCodeScreen();
            // Marks dogPanel to use highlight style 1, unlike characterPanel.
            dogPanel.highlight = 1;
            dogPanel.setSelected(0);
            // These are the starting colour variants for dogPanel slots 0 and 1. They must already
            // be set before the patchImage call below.
            colorVariants[0] = 2;
            colorVariants[1] = 0;

            for (int slot = 0; slot < 2; ++slot) {
                AnimatedSprite sprite = new AnimatedSprite();
                DataInputStream stream = GameData.openStream(80 + slot);
                sprite.readParts(stream);
                stream.close();
                DataInputStream sequenceStream = GameData.openStream(82);
                sprite.readSequences(sequenceStream);
                sequenceStream.close();
                // Repaints dog image 4 + slot with colour image 134 + slot * 4 + variant: slot 0
                // with variant 2 uses 136, slot 1 with variant 0 uses 138, and the whole range is
                // 134 to 141.
                GameData.patchImage(4 + slot, 134 + (slot * 4 + colorVariants[slot]));
                int imgCount = sprite.getType();
                Image[] frames = new Image[imgCount];

                for (int i = 0; i < imgCount; ++i) {
                    frames[i] = GameData.getImage(4 + slot + i);
                }

                sprite.setFrames(frames);
                sprite.playSequence(0);
                dogPanel.setPanel(slot, sprite);
                dogPanel.setLabel(slot, GameData.getString(31 + slot));
                dogPanel.setSlotCodes(slot, pairCodes);
                dogPanel.setSoundId(slot, 17 + slot);
            }
            summaryPanel = new PairCodeScreen();
            farmNamePanel = new PairCodeScreen();
            farmNamePanel.setSelected(0);
            farmNamePanel.setMode(1);
            // infoBar and the two list panels are built here and reused by every later state until
            // releaseResources.
            infoBar = new ItemPanel();
            listMenu = new ListPanel();
            listMenu.setImage(GameData.getImage(15));
            listMenu.setListMode(1);
            noticeMenu = new ListPanel();
            noticeMenu.setImage(GameData.getImage(15));
            // Picks the first screen. If soundPrompt is 1, the one-time setup prompt (257) is shown.
            // If newGame is 0, the main menu (281) is shown. Otherwise the character flow (263) is
            // shown; resetGame sets newGame to 1 and startGame sets it back to 0.
            if (SaveData.getSoundPrompt() == 1) {
                nextState = 257;
            } else if (SaveData.getNewGame() == 0) {
                nextState = 281;
            } else {
                nextState = 263;
            }

            // Sets the key repeat to a 300 ms first delay and 100 ms after that, in the order the
            // owner expects.
            owner.setRepeatDelays(300, 100);
        } catch (Exception e) {
        }

        // Font metrics are set up after the first state is pushed, and that state runs on the next
        // getValue call.
        stack.push(nextState);
        DeviceInfo.initFontMetrics();
    }

    /**
     * Pushes nothing, because getValue falls into handleMenuKey, which queues the drawing and the
     * next state.
     */
    public void showMainMenu() {
        // Platform 0 gets only the left soft key label.
        if (GameCanvas3.platformType == 0) {
            owner.setSoftKeys(41, -1);
        } else {
            owner.setSoftKeys(41, 42);
        }

        if (soundId != 0) {
            soundId = 0;
            GameData.playMusic(soundId);
        }

    }

    /**
     * Key 17 opens the exit prompt (287), key 18 the network screen (291) and key 16 the title
     * menu (283). Each plays sound 10; any other key stays on 282.
     */
    public void handleMenuKey(int key) {
        int nextState = 282;
        if (key == 17) {
            GameData.playMusic(10);
            nextState = 287;
        }

        if (key == 18) {
            GameData.playMusic(10);
            nextState = 291;
        }

        if (key == 16) {
            GameData.playMusic(10);
            nextState = 283;
        }

        // Layer 0 is drawn in order: gradient, header with name, then the press prompt.
        insertValue(0, 256);
        insertValue(0, 259);
        insertValue(0, 258);
        stack.push(nextState);
    }

    /**
     * Releases the menu panels and images, then loads the stage tiles while showing a loading
     * label, calling owner.tickFrame so each update is painted. It must run last, because it nulls
     * the panels that every other step uses.
     */
    public void releaseResources() {
        GameData.stopAllMusic();
        characterPanel.release();
        characterPanel = null;
        dogPanel.release();
        dogPanel = null;
        summaryPanel.release();
        summaryPanel = null;
        farmNamePanel.release();
        farmNamePanel = null;
        listMenu.release();
        listMenu = null;
        noticeMenu.release();
        noticeMenu = null;
        colorVariants = null;
        pendingMessages = null;
        GameData.releaseImages(menuImageIds);
        GameData.releaseImage(2);
        GameData.releaseImage(3);
        GameData.releaseImage(4);
        GameData.releaseImage(5);
        // Only the gradient and the info bar are queued, so the loading screens painted by
        // tickFrame show those two alone.
        insertValue(0, 256);
        insertValue(3, 271);
        sortAll();
        owner.tickFrame();

        try {
            System.gc();
        } catch (Exception e) {
        }

        // Reloads only the image for the chosen character, which startGame stored as the
        // farmer.
        GameData.loadImage(2 + SaveData.getFarmer());
        loadingStep = 0;
        int[] stageTiles = GameScreen.stageTiles;

        // One tile per pass. After the first tile, loadingStep is 1 and the label ends in one dot;
        // after the fourth it wraps to no dots.
        for (int i = 0; i < stageTiles.length; ++i) {
            GameData.loadImage(stageTiles[i]);
            ++loadingStep;
            infoBar.setLabelText(0, GameData.getString(182) + loadingDots[loadingStep % 4]);
            owner.tickFrame();
        }

        // Clears the queued ids and releases infoBar and this table before returning, so draw must
        // not run on this screen afterwards.
        clearAll();
        infoBar.release();
        infoBar = null;
        this.release();
        System.gc();
    }

    /**
     * First step of new-game setup (263). It shows characterPanel under heading 152 with four
     * info-bar labels, switches the music to id 1 once, and moves to 264.
     */
    public void showGameMenu() {
        popupText = GameData.getString(152);
        owner.setSoftKeys(-1, -1);
        infoBar.setLabelId(0, -1);
        infoBar.setLabelId(1, 55);
        infoBar.setLabelId(2, 51);
        infoBar.setLabelId(3, 48);
        if (soundId != 1) {
            soundId = 1;
            GameData.playMusic(soundId);
        }

        // activate is called each time the flow returns here, including back from the dog choice
        // and after resetGame.
        characterPanel.activate();
        stack.push(264);
    }

    /**
     * Passes the key to characterPanel; when it reports 1, the choice is done and 265 leads on to
     * the dog choice.
     */
    public void handleGameMenuKey(int key) {
        int nextState = 264;
        if (characterPanel.getFrame(key) == 1) {
            nextState = 265;
        }

        // The name board and heading go on layer 0, the character panel on layer 1 and the info
        // bar on layer 3.
        insertValue(0, 261);
        insertValue(1, 262);
        insertValue(3, 271);
        stack.push(nextState);
    }

    /**
     * Clears soft keys and labels before the dog screen sets its own.
     */
    public void showOptionsPanel() {
        owner.setSoftKeys(-1, -1);
        infoBar.clearItems();
        stack.push(266);
    }

    /**
     * Shows dogPanel under heading 153 with the back soft key 46 and moves to 267.
     */
    public void showGameMethodsMenu() {
        popupText = GameData.getString(153);
        owner.setSoftKeys(46, -1);
        infoBar.setLabelId(0, -1);
        infoBar.setLabelId(1, 55);
        infoBar.setLabelId(2, 54);
        infoBar.setLabelId(3, 48);
        dogPanel.activate();
        stack.push(267);
    }

    public void handleSelectionChange(int key) {
        int nextState = 267;
        // Remembers whether dogPanel was done before this key, so the soft keys are cleared only
        // on the frame it turns done.
        boolean wasDone = dogPanel.isDone();
        // Key 17 goes back to the character panel only while dogPanel is still not done.
        if (key == 17 && !dogPanel.isDone()) {
            infoBar.clearItems();
            GameData.playMusic(11);
            nextState = 263;
        } else if (dogPanel.getFrame(key) == 1) {
            nextState = 268;
        } else {
            // Colour changes are taken only once dogPanel reports isTimeUp, and only for the
            // selected slot.
            if (dogPanel.isTimeUp()) {
                int selected = dogPanel.getSelected();
                if (key == 15) {
                    // Key 15 steps the variant forward and wraps 3 to 0; key 12 steps it back and
                    // wraps 0 to 3. Either way the image is repainted and reloaded into the panel.
                    colorVariants[selected]++;
                    if (colorVariants[selected] >= 4) {
                        colorVariants[selected] = 0;
                    }

                    GameData.patchImage(4 + selected, 134 + (selected * 4 + colorVariants[selected]));
                    dogPanel.loadPanelImages(selected, 4 + selected);
                    GameData.playMusic(9);
                }

                if (key == 12) {
                    colorVariants[selected]--;
                    if (colorVariants[selected] < 0) {
                        colorVariants[selected] = 3;
                    }

                    GameData.patchImage(4 + selected, 134 + (selected * 4 + colorVariants[selected]));
                    dogPanel.loadPanelImages(selected, 4 + selected);
                    GameData.playMusic(9);
                }
            }

            if (dogPanel.isDone() && !wasDone) {
                owner.setSoftKeys(-1, -1);
            }
        }

        insertValue(0, 261);
        insertValue(1, 263);
        insertValue(3, 271);
        stack.push(nextState);
    }

    /**
     * Clears soft keys and labels, then hands off to 269.
     */
    public void showPortraitMenu() {
        owner.setSoftKeys(-1, -1);
        infoBar.clearItems();
        stack.push(269);
    }

    /**
     * Rebuilds the selected dog's sprite for farmNamePanel, from the same streams and images
     * dogPanel used, so the recoloured image shows. An exception skips the panel setup but the
     * heading and the push to 270 still happen.
     */
    public void loadPortraitPanel() {
        try {
            int selected = dogPanel.getSelected();
            AnimatedSprite sprite = new AnimatedSprite();
            DataInputStream stream = GameData.openStream(80 + selected);
            sprite.readParts(stream);
            stream.close();
            DataInputStream sequenceStream = GameData.openStream(82);
            sprite.readSequences(sequenceStream);
            sequenceStream.close();
            int imgCount = sprite.getType();
            Image[] frames = new Image[imgCount];

            for (int i = 0; i < imgCount; ++i) {
                frames[i] = GameData.getImage(4 + selected + i);
            }

            sprite.setFrames(frames);
            sprite.playSequence(0);
            farmNamePanel.setPanel(0, sprite);
            // Tells farmNamePanel which dog slot it shows.
            farmNamePanel.setVariant(selected);
            owner.setSoftKeys(46, -1);
            infoBar.setLabelId(0, -1);
            infoBar.setLabelId(1, 55);
            infoBar.setLabelId(2, 56);
            infoBar.setLabelId(3, 57);
            farmNamePanel.activate();
        } catch (Exception e) {
        }

        popupText = GameData.getString(154);
        stack.push(270);
    }

    /**
     * Passes keys to farmNamePanel; a frame result of 1 moves to 271 and the summary.
     */
    public void handleFarmNameKey(int key) {
        int nextState = 270;
        boolean wasDone = farmNamePanel.isDone();
        // Checked before the back key, so a back press that is not blocked by isDone still
        // overrides the 271 choice.
        if (farmNamePanel.getFrame(key) == 1) {
            nextState = 271;
        }

        if (farmNamePanel.isDone() && !wasDone) {
            owner.setSoftKeys(-1, -1);
        }

        // This check runs after the frame has been taken. It sends the flow back to the dog choice
        // (266) only while farmNamePanel is not done.
        if (key == 17 && !farmNamePanel.isDone()) {
            infoBar.clearItems();
            GameData.playMusic(11);
            nextState = 266;
        }

        insertValue(0, 261);
        insertValue(1, 264);
        insertValue(3, 271);
        stack.push(nextState);
    }

    /**
     * Clears soft keys and labels, then hands off to 272.
     */
    public void showStartScreen() {
        owner.setSoftKeys(-1, -1);
        infoBar.clearItems();
        stack.push(272);
    }

    /**
     * Fills the summary: listMenu holds one text line and two buttons, with the second button
     * selected, and summaryPanel holds the chosen character (sequence 4) and dog (sequence 0). An
     * exception skips the rest, but 273 is still pushed.
     */
    public void initNameEntry() {
        int[] slotCodes = new int[3];

        try {
            listMenu.setBounds(40, 150, 160, 80);
            listMenu.setLineGap(0);
            String[] lines = GameData.getStrings(1, 128);
            listMenu.setLines(1, lines);
            String[] buttons = GameData.getStrings(2, 23);
            listMenu.setItemsAt(2, buttons, -3);
            listMenu.setSelectedIndex(1);
            listMenu.state = 1;
            // The summary slots use slot code 4 where the selection screens use 0; the third code
            // stays 24 for the character and 8 for the dog.
            slotCodes[0] = 4;
            slotCodes[1] = 4;
            slotCodes[2] = 24;
            int characterIndex = characterPanel.getSelected();
            AnimatedSprite characterSprite = new AnimatedSprite();
            DataInputStream stream = GameData.openStream(76 + characterIndex);
            characterSprite.readParts(stream);
            stream.close();
            DataInputStream sequenceStream = GameData.openStream(78);
            characterSprite.readSequences(sequenceStream);
            sequenceStream.close();
            int imgCount = characterSprite.getType();
            Image[] characterFrames = new Image[imgCount];

            for (int i = 0; i < imgCount; ++i) {
                characterFrames[i] = GameData.getImage(2 + characterIndex + i);
            }

            characterSprite.setFrames(characterFrames);
            characterSprite.playSequence(4);
            summaryPanel.setPanel(0, characterSprite);
            summaryPanel.setLabel(0, GameData.getString(29 + characterIndex));
            summaryPanel.setSlotCodes(0, slotCodes);
            slotCodes[0] = 4;
            slotCodes[1] = 4;
            slotCodes[2] = 8;
            int dogIndex = dogPanel.getSelected();
            AnimatedSprite dogSprite = new AnimatedSprite();
            DataInputStream dogStream = GameData.openStream(80 + dogIndex);
            dogSprite.readParts(dogStream);
            dogStream.close();
            DataInputStream dogSequenceStream = GameData.openStream(82);
            dogSprite.readSequences(dogSequenceStream);
            dogSequenceStream.close();
            int dogImgCount = dogSprite.getType();
            Image[] dogFrames = new Image[dogImgCount];

            for (int i = 0; i < dogImgCount; ++i) {
                dogFrames[i] = GameData.getImage(4 + dogIndex + i);
            }

            dogSprite.setFrames(dogFrames);
            dogSprite.playSequence(0);
            StringBuffer nameBuffer = new StringBuffer();
            String charset = GameData.getString(161);
            int[] digits = farmNamePanel.getDigits();
            for (int i = 0; i < digits.length; ++i) {
                if (digits[i] != 0) {
                    nameBuffer.append(charset.substring(digits[i], digits[i] + 1));
                }
            }

            summaryPanel.setPanel(1, dogSprite);
            // The dog label is a fixed literal chosen by slot index, not a string-table entry.
            if (dogPanel.getSelected() == 0) {
                summaryPanel.setLabel(1, "日本犬");
            } else if (dogPanel.getSelected() == 1) {
                summaryPanel.setLabel(1, "西洋狗");
            }

            summaryPanel.setSlotCodes(1, slotCodes);
            // Moves summary slot 0 by -50 so the two sprites do not overlap.
            summaryPanel.shiftPanel(0, -50);
            summaryPanel.activate();
        } catch (Exception e) {
        }

        stack.push(273);
    }

    /**
     * Waits for listMenu to finish opening. getFrame(-1) advances a panel without a key, and a
     * result of 1 falls into default with the new state, so the drawing is queued on every call.
     */
    public void updateNameEntry() {
        int nextState = 273;
        summaryPanel.getFrame(-1);
        switch (listMenu.getFrame(-1)) {
            case 1:
                nextState = 274;
            default:
                insertValue(0, 257);
                insertValue(0, 265);
                insertValue(1, 267);
                stack.push(nextState);
        }
    }

    /**
     * Item 0 goes on to the start-mode prompt (276), or straight to startGame (280) when the start
     * mode is locked; item 1 returns to character choice (263). The target is pushed under 275,
     * which pops it once listMenu has closed.
     */
    public void handleNameKey(int key) {
        int nextState = 274;
        switch (listMenu.getFrame(key)) {
            case 1:
                if (listMenu.getSelectedIndex() == 0) {
                    if (SaveData.getStartModeLocked() == 1) {
                        stack.push(280);
                    } else {
                        stack.push(276);
                    }
                } else {
                    stack.push(263);
                }

                nextState = 275;
            default:
                // Key 16 is forwarded to summaryPanel only when the first item is selected. Otherwise
                // summaryPanel gets -1 and just keeps animating.
                if (key != 16 || listMenu.getSelectedIndex() != 0) {
                    key = -1;
                }

                summaryPanel.getFrame(key);
                insertValue(0, 257);
                insertValue(0, 265);
                insertValue(1, 267);
                stack.push(nextState);
        }
    }

    /**
     * Keeps the summary animating until listMenu reports 1, then pops the target that
     * handleNameKey left.
     */
    public void updateNameEntryConfirm() {
        int nextState = 275;
        summaryPanel.getFrame(-1);
        switch (listMenu.getFrame(-1)) {
            case 1:
                nextState = stack.pop();
            default:
                insertValue(0, 257);
                insertValue(0, 265);
                insertValue(1, 267);
                stack.push(nextState);
        }
    }

    /**
     * Builds a new four-item title menu each time, with the first item selected, and pushes
     * nothing, because getValue falls into updateTitleMenu.
     */
    public void showTitleMenu() {
        infoBar.clearItems();
        String[] items = menuTitles;
        titleMenu = new ListPanel();
        titleMenu.setLineGap(1);
        titleMenu.setImage(GameData.getImage(24));
        switch (DeviceInfo.fontSize) {
            case 1:
                titleMenu.setBounds(40, 149, 160, 91);
                titleMenu.setItemsAt(4, items, 5);
                break;
            default:
                titleMenu.setBounds(40, 149, 160, 91);
                titleMenu.setItemsAt(4, items, 5);
        }

        titleMenu.setSelectedIndex(0);
        titleMenu.setListMode(1);
        titleMenu.state = 1;
        owner.setSoftKeys(-1, -1);
    }

    /**
     * When the menu has finished opening, sets soft key 46 and moves to key handling (285).
     */
    public void updateTitleMenu() {
        int nextState = 284;
        switch (titleMenu.getFrame(-1)) {
            case 1:
                owner.setSoftKeys(46, -1);
                nextState = 285;
            default:
                insertValue(0, 256);
                insertValue(0, 259);
                insertValue(1, 266);
                stack.push(nextState);
        }
    }

    public void handleTitleMenuKey(int key) {
        int nextState = 285;
        // The soft keys are cleared only on the frame the menu becomes open, by comparing with the
        // state before the key.
        boolean wasActive = titleMenu.isOpen();
        switch (titleMenu.getFrame(key)) {
            case 1:
                int selected = titleMenu.getSelectedIndex();
                pendingMessages[0] = -1;
                pendingMessages[1] = -1;
                switch (selected) {
                    case 0:
                        // Continues to the game when debugMode is set, or when authorize value 5
                        // is not "0" and soundOn is true. Otherwise checkUnlock gets a chance, and
                        // if it also fails, the settings are saved and the program exits.
                        if (GameScreen.debugMode || !Authorize.getAuthValue(5).equals("0") && GameScreen.soundOn) {
                            infoBar.setLabelText(0, GameData.getString(182) + loadingDots[0]);
                            // 768 sits under 306 so that state 306 can return it from getValue
                            // after closeTitleMenu pops 306.
                            stack.push(768);
                            stack.push(306);
                        } else if (GameCanvas3.effects.checkUnlock(1, "永久开启游戏")) {
                            // A successful unlock sets debugMode and saves it, so the first test
                            // passes on later runs.
                            GameScreen.debugMode = true;
                            GameCanvas3.saveSettings();
                            infoBar.setLabelText(0, GameData.getString(182) + loadingDots[0]);
                            stack.push(768);
                            stack.push(306);
                        } else {
                            try {
                                GameScreen.soundOn = false;
                                GameCanvas3.saveSettings();
                                BaseCanvas.exit();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 1:
                        // Item 1 opens the overlay (304) and item 2 the dialog (295); the target
                        // waits under 286 until the menu closes.
                        stack.push(304);
                        break;
                    case 2:
                        stack.push(295);
                        break;
                    case 3:
                        try {
                            BaseCanvas.runScreens(new AboutScreen());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // After the About screen is shown, the flow reopens the title menu and
                        // clears the border the About screen painted.
                        owner.needsRedraw = true;
                        stack.push(283);
                        break;
                    default:
                        // Any other index returns to the main menu with soft key 46 restored once
                        // the menu is closed.
                        pendingMessages[0] = 46;
                        pendingMessages[1] = -1;
                        GameData.playMusic(11);
                        stack.push(281);
                }

                // Every selection waits in 286 for the close animation before the target that was
                // pushed beneath runs.
                nextState = 286;
            default:
                // Falls here on every frame, including a selection frame. There, titleMenu is
                // usually open, so the back check below does not fire.
                if (titleMenu.isOpen() && !wasActive) {
                    owner.setSoftKeys(-1, -1);
                }

                // Back (key 17) returns to the main menu only while the title menu is not active.
                if (key == 17 && !titleMenu.isOpen()) {
                    titleMenu.state = 6;
                    pendingMessages[0] = 46;
                    pendingMessages[1] = -1;
                    GameData.playMusic(11);
                    stack.push(281);
                    nextState = 286;
                }

                insertValue(0, 256);
                insertValue(0, 259);
                insertValue(1, 266);
                stack.push(nextState);
        }
    }

    /**
     * Once the menu reports 1, restores the soft keys chosen in handleTitleMenuKey, pops the
     * waiting target and releases the menu. Until then it keeps redrawing and stays on 286.
     */
    public void closeTitleMenu() {
        int nextState = 286;
        switch (titleMenu.getFrame(-1)) {
            case 1:
                insertValue(3, 271);
                // Both entries are -1 unless the back key or an out-of-range index set 46 for the
                // left key.
                owner.setSoftKeys(pendingMessages[0], pendingMessages[1]);
                nextState = stack.pop();
                titleMenu.release();
                titleMenu = null;
            default:
                insertValue(0, 256);
                insertValue(0, 259);
                insertValue(1, 266);
                stack.push(nextState);
        }
    }

    /**
     * Builds a full-screen overlay for the saved farmer and shows it; getValue falls into
     * handleOverlayKey, which queues it on layer 1.
     */
    public void showOverlay() {
        overlay = new RewardPageView();
        overlay.setBounds(0, 0, width, height);
        int farmerType = SaveData.getFarmer();
        overlay.loadPanels(farmerType, -1);
        overlay.refresh();
        overlay.mode = 1;
        overlay.visible = 1;
        owner.setSoftKeys(46, -1);
    }

    /**
     * When the overlay reports 1, it is released and the flow returns to the main menu (281).
     */
    public void handleOverlayKey(int key) {
        int nextState = 305;
        switch (overlay.getFrame(key)) {
            case 1:
                nextState = 281;
                overlay.active = 0;
                overlay.release();
                overlay = null;
            default:
                insertValue(1, 270);
                stack.push(nextState);
        }
    }

    /**
     * Creates the dialog with the list image and starts opening it; getValue falls into
     * updateDialog.
     */
    public void showDialog() {
        dialog = new OptionsScreen();
        dialog.setImage(GameData.getImage(15));
        dialog.setBounds(14, 54, 214, 140);
        owner.setSoftKeys(-1, -1);
        dialog.state = 1;
    }

    /**
     * Once the dialog has opened, sets its four info-bar labels and the back soft key, then moves
     * to 297.
     */
    public void updateDialog() {
        int nextState = 296;
        switch (dialog.getFrame(-1)) {
            case 1:
                infoBar.setLabelId(0, -1);
                infoBar.setLabelId(1, 55);
                infoBar.setLabelId(2, 48);
                infoBar.setLabelId(3, 49);
                owner.setSoftKeys(46, -1);
                nextState = 297;
            default:
                insertValue(0, 269);
                stack.push(nextState);
        }
    }

    /**
     * Cursor 3 opens a confirmation in listMenu over the dialog (299); any other result closes the
     * dialog (298).
     */
    public void handleDialogKey(int key) {
        int nextState = 297;
        switch (dialog.getFrame(key)) {
            case 1:
                if (dialog.getCursor() == 3) {
                    listMenu.setBounds(14, 54, 214, 140);
                    String[] lines = GameData.getStrings(3, 122);
                    listMenu.setLines(3, lines);
                    String[] buttons = GameData.getStrings(2, 23);
                    listMenu.setItems(2, buttons);
                    listMenu.setSelectedIndex(1);
                    listMenu.state = 1;
                    owner.setSoftKeys(-1, -1);
                    nextState = 299;
                } else {
                    nextState = 298;
                }
            default:
                insertValue(0, 269);
                insertValue(3, 271);
                stack.push(nextState);
        }
    }

    /**
     * Waits for the dialog's close animation, then releases it and returns to the main menu.
     */
    public void closeDialog() {
        int nextState = 298;
        switch (dialog.getFrame(-1)) {
            case 1:
                nextState = 281;
                dialog.visible = 0;
                dialog.release();
                dialog = null;
            default:
                insertValue(0, 269);
                stack.push(nextState);
        }
    }

    /**
     * Waits for the confirmation to open, then relabels info slot 3 and moves to 300.
     */
    public void updateConfirm() {
        int nextState = 299;
        switch (listMenu.getFrame(-1)) {
            case 1:
                infoBar.setLabelId(3, 51);
                nextState = 300;
            default:
                insertValue(0, 269);
                insertValue(1, 267);
                stack.push(nextState);
        }
    }

    /**
     * Yes (index 0) swaps in a second two-line question and moves to 301. No sets dialog state 3,
     * pushes 297 as the return and goes through updateBack.
     */
    public void handleConfirmKey(int key) {
        int nextState = 300;
        switch (listMenu.getFrame(key)) {
            case 1:
                if (listMenu.getSelectedIndex() == 0) {
                    String[] lines = GameData.getStrings(2, 145);
                    listMenu.setLines(2, lines);
                    listMenu.setSelectedIndex(1);
                    listMenu.state = 3;
                    nextState = 301;
                } else {
                    // Both choices close through 302, which pops the state stored here once the
                    // list has finished.
                    dialog.state = 3;
                    stack.push(297);
                    nextState = 302;
                }
            default:
                insertValue(0, 269);
                insertValue(1, 267);
                insertValue(3, 271);
                stack.push(nextState);
        }
    }

    /**
     * A second yes sets dialog state 6 and queues resetGame (303); no returns to the dialog (297).
     */
    public void handleConfirmChoice(int key) {
        int nextState = 301;
        switch (listMenu.getFrame(key)) {
            case 1:
                if (listMenu.getSelectedIndex() == 0) {
                    dialog.state = 6;
                    stack.push(303);
                } else {
                    dialog.state = 3;
                    stack.push(297);
                }

                nextState = 302;
            default:
                insertValue(0, 269);
                insertValue(1, 267);
                insertValue(3, 271);
                stack.push(nextState);
        }
    }

    /**
     * Animates both the dialog and the list until the list reports 1, then pops the state stored
     * by the confirm step.
     */
    public void updateBack() {
        int nextState = 302;
        dialog.getFrame(-1);
        switch (listMenu.getFrame(-1)) {
            case 1:
                nextState = stack.pop();
                // Only a return to the dialog restores its label and soft key; 303 needs neither.
                if (nextState == 297) {
                    infoBar.setLabelId(3, 49);
                    owner.setSoftKeys(46, -1);
                }
            default:
                insertValue(0, 269);
                insertValue(1, 267);
                stack.push(nextState);
        }
    }

    /**
     * Resets the saved progress flags, the creation choices and the dog colours, then restarts the
     * creation flow at 263.
     */
    public void resetGame() {
        // newGame 1 sends the next launch into the character flow (263). The save is written
        // straight away so the reset survives an exit.
        SaveData.setNewGame(1);
        SaveData.setShowCompletion(1);
        SaveData.setNoSavedGame(1);
        SaveData.setShowOpening(1);
        SaveData.writeAll(Messenger.openOutputStream(0, 0));
        Messenger.flushAndSave();
        // The panel selections and digits are reset too, so the creation screens start from slot 0
        // with an empty name.
        characterPanel.setSelected(0);
        dogPanel.setSelected(0);
        farmNamePanel.clearDigits();
        colorVariants[0] = 2;
        colorVariants[1] = 0;

        for (int slot = 0; slot < 2; ++slot) {
            // Reloads the default colour images so they match the colorVariants reset just
            // above.
            GameData.patchImage(4 + slot, 134 + (slot * 4 + colorVariants[slot]));
            dogPanel.loadPanelImages(slot, 4 + slot);
        }

        // The dialog is released here instead of in closeDialog, because 303 bypasses that state.
        dialog.release();
        dialog = null;
        stack.push(263);
    }

    /**
     * Sets up a three-line prompt with two buttons, the second selected; getValue falls into
     * updateSaveSlots.
     */
    public void showSaveSlots() {
        listMenu.setBounds(14, 60, 214, 120);
        String[] lines = GameData.getStrings(3, 119);
        listMenu.setLines(3, lines);
        String[] buttons = GameData.getStrings(2, 23);
        listMenu.setItems(2, buttons);
        listMenu.setSelectedIndex(1);
        listMenu.state = 1;
        owner.setSoftKeys(-1, -1);
    }

    /**
     * Waits for the prompt to open, then shows its info-bar labels and moves to 289.
     */
    public void updateSaveSlots() {
        int nextState = 288;
        switch (listMenu.getFrame(-1)) {
            case 1:
                infoBar.setLabelId(0, -1);
                infoBar.setLabelId(1, 55);
                infoBar.setLabelId(2, 48);
                infoBar.setLabelId(3, 51);
                nextState = 289;
            default:
                insertValue(0, 256);
                insertValue(0, 259);
                insertValue(0, 267);
                stack.push(nextState);
        }
    }

    /**
     * Any selection clears labels and soft keys, then waits in 290 for the list to close.
     */
    public void handleSaveSlotKey(int key) {
        int nextState = 289;
        switch (listMenu.getFrame(key)) {
            case 1:
                infoBar.clearItems();
                owner.setSoftKeys(-1, -1);
                nextState = 290;
            default:
                insertValue(0, 256);
                insertValue(0, 259);
                insertValue(0, 267);
                insertValue(3, 271);
                stack.push(nextState);
        }
    }

    /**
     * Index 0 ends the program through owner.exit; index 1 restores the main-menu soft keys and
     * returns to 282.
     */
    public void updateLoadSlots() {
        int nextState = 290;
        switch (listMenu.getFrame(-1)) {
            case 1:
                if (listMenu.getSelectedIndex() == 0) {
                    owner.exit();
                } else {
                    infoBar.clearItems();
                    if (GameCanvas3.platformType == 0) {
                        owner.setSoftKeys(41, -1);
                    } else {
                        owner.setSoftKeys(41, 42);
                    }

                    nextState = 282;
                }
            default:
                insertValue(0, 256);
                insertValue(0, 259);
                insertValue(0, 267);
                stack.push(nextState);
        }
    }

    /**
     * connectNetwork runs before the push, and 292 then restores the main menu.
     */
    public void openNetworkScreen() {
        connectNetwork();
        stack.push(292);
    }

    /**
     * Restores the platform's soft keys, asks for a full redraw and returns to the main menu's key
     * handling with the notice panel drawn.
     */
    public void showWaitingScreen() {
        if (GameCanvas3.platformType == 0) {
            owner.setSoftKeys(41, -1);
        } else {
            owner.setSoftKeys(41, 42);
        }

        owner.needsRedraw = true;
        insertValue(0, 256);
        insertValue(0, 259);
        insertValue(0, 268);
        stack.push(282);
    }

    /**
     * First-launch setup prompt: five text lines and two buttons from string set 25.
     */
    public void showPrompt() {
        listMenu.setBounds(14, 30, 214, 180);
        String[] lines = GameData.getStrings(5, 129);
        listMenu.setLines(5, lines);
        String[] buttons = GameData.getStrings(2, 25);
        listMenu.setItems(2, buttons);
        listMenu.state = 1;
        stack.push(258);
    }

    /**
     * Waits for the prompt to open, then moves to key handling (259).
     */
    public void updatePrompt() {
        int nextState = 258;
        switch (listMenu.getFrame(-1)) {
            case 1:
                nextState = 259;
            default:
                insertValue(0, 257);
                insertValue(0, 267);
                stack.push(nextState);
        }
    }

    /**
     * Index 0 saves volume 0 with text 137, index 1 saves volume 2 with text 141. Both volumes get
     * the same value, and the notice panel then shows the chosen text.
     */
    public void handleSoundPromptKey(int key) {
        int nextState = 259;
        int volume;
        int textId;
        switch (listMenu.getFrame(key)) {
            case 1:
                if (listMenu.getSelectedIndex() == 0) {
                    volume = 0;
                    textId = 137;
                } else {
                    volume = 2;
                    textId = 141;
                }

                // Clearing soundPrompt means initResources skips this setup prompt on later
                // launches. The chosen volume is saved at once.
                SaveData.setSoundPrompt(0);
                SaveData.setMusicVolume(volume);
                SaveData.setSfxVolume(volume);
                SaveData.writeAll(Messenger.openOutputStream(0, 0));
                Messenger.flushAndSave();
                String[] lines = GameData.getStrings(4, textId);
                noticeMenu.setBounds(14, 30, 214, 180);
                noticeMenu.setLines(4, lines);
                noticeMenu.state = 1;
                nextState = 260;
            default:
                insertValue(0, 257);
                insertValue(0, 267);
                stack.push(nextState);
        }
    }

    /**
     * Once the notice has opened, shows right soft key 47 and waits for a key in 261.
     */
    public void updateSoundNotice() {
        int nextState = 260;
        switch (noticeMenu.getFrame(-1)) {
            case 1:
                owner.setSoftKeys(-1, 47);
                nextState = 261;
            default:
                insertValue(0, 257);
                insertValue(0, 267);
                insertValue(0, 268);
                stack.push(nextState);
        }
    }

    /**
     * Key 18 is passed on as 16, so noticeMenu handles it the same as key 16.
     */
    public void handleSoundNoticeKey(int key) {
        int nextState = 261;
        if (key == 18) {
            key = 16;
        }

        switch (noticeMenu.getFrame(key)) {
            case 1:
                nextState = 262;
            default:
                insertValue(0, 257);
                insertValue(0, 268);
                stack.push(nextState);
        }
    }

    /**
     * After the notice closes, the flow goes on to character choice (263).
     */
    public void closeSoundNotice() {
        int nextState = 262;
        switch (noticeMenu.getFrame(-1)) {
            case 1:
                nextState = 263;
            default:
                insertValue(0, 257);
                insertValue(0, 268);
                stack.push(nextState);
        }
    }

    /**
     * Three lines and two buttons from string set 27; the selected index becomes the start mode.
     */
    public void showNameInput() {
        listMenu.setBounds(14, 30, 214, 180);
        String[] lines = GameData.getStrings(3, 134);
        listMenu.setLines(3, lines);
        String[] buttons = GameData.getStrings(2, 27);
        listMenu.setItems(2, buttons);
        listMenu.state = 1;
    }

    /**
     * Waits for the start-mode prompt to open, then moves to 278.
     */
    public void updateNameInput() {
        int nextState = 277;
        switch (listMenu.getFrame(-1)) {
            case 1:
                nextState = 278;
            default:
                insertValue(0, 257);
                insertValue(0, 267);
                stack.push(nextState);
        }
    }

    /**
     * A frame result of 1 saves the selected index and waits for the close in 279.
     */
    public void handleNameInputKey(int key) {
        int nextState = 278;
        switch (listMenu.getFrame(key)) {
            case 1:
                // The selected list index is stored as the start mode.
                SaveData.setStartMode(listMenu.getSelectedIndex());
                nextState = 279;
            default:
                insertValue(0, 257);
                insertValue(0, 267);
                stack.push(nextState);
        }
    }

    /**
     * After the prompt closes, startGame (280) saves the choices.
     */
    public void updateNameInputDone() {
        int nextState = 279;
        switch (listMenu.getFrame(-1)) {
            case 1:
                nextState = 280;
            default:
                insertValue(0, 257);
                insertValue(0, 267);
                stack.push(nextState);
        }
    }

    /**
     * Saves the creation choices: farmer, dog, the dog's current colour variant and the four name
     * digits. It then writes the save and returns to the main menu.
     */
    public void startGame() {
        int characterIndex = characterPanel.getSelected();
        int dogIndex = dogPanel.getSelected();
        // Only the chosen dog's variant is kept; the other slot's variant is discarded.
        int colorIndex = colorVariants[dogIndex];
        int[] digits = farmNamePanel.getDigits();
        SaveData.setFarmer(characterIndex);
        SaveData.setDog(dogIndex);
        SaveData.setDogColor(colorIndex);

        // Assumes getDigits has at least four entries; each is stored as-is, with 0 meaning an
        // empty position.
        for (int i = 0; i < 4; ++i) {
            SaveData.setNameDigit(i, digits[i]);
        }

        // newGame 0 makes the next launch open the main menu directly.
        SaveData.setNewGame(0);
        SaveData.writeAll(Messenger.openOutputStream(0, 0));
        Messenger.flushAndSave();
        stack.push(281);
    }

    /**
     * Platform 1 runs a community flow and platform 2 opens a URL built from the billing service
     * code; platform 0 does nothing.
     */
    public void connectNetwork() {
        if (GameCanvas3.platformType == 1) {
            GameCanvas3.activity = new CommunityScreen();
            GameCanvas3.activity.runFlow();
        } else if (GameCanvas3.platformType == 2) {
            BaseCanvas.openUrl(BillingCanvas.getServiceCode(), null);
        }

    }
}
