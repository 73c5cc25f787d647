package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
    extends ValueTable
    implements ScreenMetrics, Updatable {
  /**
   * Next state for each menu entry, indexed by the menu's selected index in handleSelect. Index 0
   * also pushes 769 so the map resumes after that state finishes.
   */
  private int[] hudTileIds = {
      802, 775, 779, 783, 822, 787, 824};
  /**
   * Image ids released together when the stage is left.
   */
  public static final int[] stageTiles = {
      6, 14, 17, 20, 21, 23, 26, 28, 29, 32, 33, 36,
      39, 41, 42, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56,
      57, 58, 59, 60, 61, 62, 63, 64, 67, 68, 69};
  /**
   * Image ids loaded when a pick or shop panel opens and released when the panel's closing state
   * 837 completes.
   */
  public static final int[] bonusTiles = {
      30, 31, 34, 35, 40};
  private GameState saveData = null;
  private CursorController boardView = null;
  private EnemyActor tileLayer = null;
  private AnimatedSprite pathView = null;
  private TurnQueue levelData = null;
  private BattleRules gridModel = null;
  private ItemData cellMap = null;
  private SlotManager rules = null;
  private SlotMenu menuPanel = null;
  private CategoryListScreen pauseMenu = null;
  private HandScreen pickPanel = null;
  private AnimatedGridScreen dialogBox = null;
  private TextDialog messageBox = null;
  private TextDialog resultBox = null;
  private CardPanel upgradePanel = null;
  private MenuPanel shopPanel = null;
  private OptionsScreen optionsPanel = null;
  private ScoreScreen animView = null;
  private RewardPageView effectView = null;
  private ItemPanel softKeyBar = null;
  private ListPanel listMenu = null;
  private DialogPanel confirmPanel = null;
  private CheckInPanel infoPanel = null;
  private Sprite activePanel = null;
  private Random random = null;
  private int[] screenPos = null;
  private int[] keys = null;
  private int[][] mapData = (int[][]) null;
  private int phase;
  private int selectedCell;
  private int selectedAction;
  private int selectedCost;
  private int selectedBonus;
  private int tickCount;
  private int animFrame;
  public int touchEnabled;
  private int canGoBack;
  private int menuMode;
  private int scratch;
  public static boolean soundOn = true;
  public static boolean cheatEnabled = false;
  public static boolean debugMode = false;
  public int difficulty = 3;

  public GameScreen(int id, GameCanvas2 canvas) {
    super(id, canvas);
    screenPos = new int[2];
    keys = new int[2];
    phase = 1;
    selectedCell = -1;
    selectedAction = -1;
    selectedCost = -1;
    touchEnabled = 0;
    canGoBack = 0;
    random = new Random();
  }

  /**
   * Runs one tick of the screen's state machine. The handler for the popped state pushes the state
   * for the next tick. The return value is -1 except after state 842, where it is the state popped
   * after the stage is torn down.
   */
  public int getValue(int arg) {
    int nextState = -1;
    clearAll();
    // Dispatch on the state popped from the stack; some states fall through
    // into the handler of the following state.
    switch (stack.pop()) {
      case 768:
        enterStage();
        break;
      // 769 refreshes the HUD and then runs the 770 per-tick update in the same tick.
      case 769:
        refreshHud();
      case 770:
        updateStage(arg);
        break;
      // 771 builds the slot menu and then steps it as 772 in the same tick.
      case 771:
        initMenu();
      case 772:
        stepPlay();
        break;
      case 773:
        handleSelect(arg);
        break;
      case 774:
        closeMenu();
        break;
      case 775:
        startPickMode();
        break;
      case 778:
        handlePauseMenu();
        break;
      case 779:
        startPickPanel();
        break;
      case 782:
        returnToMap();
        break;
      case 783:
        startShopPanel();
        break;
      case 786:
        closeShopPanel();
        break;
      case 787:
        startOptions();
        break;
      case 791:
        handleOptions();
        break;
      // 792 builds the list panel and then handles it as 793 in the same tick.
      case 792:
        startListMenu();
      case 793:
        handleListMenu();
        break;
      case 794:
        handleOptionPick(arg);
        break;
      case 795:
        closeListMenu();
        break;
      case 796:
        startTurnDisplay();
        break;
      case 798:
        handleTurnDisplay(arg);
        break;
      // 802 builds the dialog and then updates it as 803 in the same tick.
      case 802:
        startDialog();
      case 803:
        handleDialog();
        break;
      case 804:
        closeDialog();
        break;
      case 805:
        handleDialogKey(arg);
        break;
      case 806:
        handleDialogEnd();
        break;
      case 810:
        startShop();
        break;
      case 813:
        startUpgrade();
        break;
      case 814:
        finishUpgrade();
        break;
      case 817:
        handleUpgrade();
        break;
      case 818:
        startConfirm();
        break;
      case 821:
        handleConfirm();
        break;
      // 822 and 824 build their view and fall through to the handler, so the first frame is
      // handled in the same tick.
      case 822:
        startAnim();
      case 823:
        handleAnim(arg);
        break;
      case 824:
        startEffect();
      case 825:
        handleEffect(arg);
        break;
      case 826:
        startResultBox();
        break;
      case 827:
        applyOptions();
        break;
      case 828:
        startErrorInfo();
        break;
      case 829:
        showTitle();
        break;
      case 831:
        startInfo();
        break;
      case 834:
        finishInfo();
        break;
      case 835:
        showResult();
        break;
      case 836:
        openPauseMenu(arg);
        break;
      case 837:
        openPauseMenuNext();
        break;
      case 838:
        startTextInfo();
        break;
      case 839:
        finishTurn();
        break;
      case 840:
        startList();
        break;
      case 841:
        saveAndExit();
        break;
      // The state under 842 is popped here so it can be handed back to the caller, because this
      // screen is gone after leaveStage.
      case 842:
        leaveStage();
        nextState = stack.pop();
        break;
    }
    // This runs after every state, including unknown ones that push nothing.
    tickCount++;
    sortAll();
    return nextState;
  }

  /**
   * Layers 0 to 3 are drawn in order, so later layers cover earlier ones.
   */
  public void draw(Graphics g) {
    for (int i = 0; i < 4; i++) {
      paintLayer(i, g);
    }
  }

  public void paintLayer(int layer, Graphics g) {
    // Anchor flag passed to every image draw in this method.
    int i = 20;
    for (int j = 0; j < super.counts[layer]; j++) {
      switch (values[layer][j]) {
        case 512:
          GraphicsHelper.setColor(g, 20224);
          style.fillRect(g, 0, 0, ScreenMetrics.width, ScreenMetrics.height);
          break;
        case 513:
          gridModel.render(g);
          // The animated sprite is placed relative to map point (672, 104) less the scroll offset.
          // For example, screenPos (600, 100) puts its origin at (192, 4).
          if ( (gridModel.getDirection() == 0) && (screenPos[1] < 160) &&
              (screenPos[0] > 512)) {
            int k = 672 - screenPos[0] + 120;
            int n = 0 - screenPos[1] + 104;
            pathView.setOriginX(k);
            pathView.setOriginY(n);
            pathView.draw(g, style);
          }
          if ( (screenPos[1] < 192) && (screenPos[0] > 256) &&
              (screenPos[0] < 704)) {
            // This image's x is 576 - screenPos[0] - 88. With screenPos[0] = 480 it is drawn at x
            // = 8.
            Image image = GameData.getImage(65);
            int k = 576 - screenPos[0] - 88;
            int n = 64 - screenPos[1];
            style.drawImage(g, image, k, n, i);
          }
          break;
        case 514: {
          if (tileLayer.getMode() == 0) {
            tileLayer.paint(g);
          }
          boardView.paintCursor(g);
          // Same sprite as in layer 513, anchored at map point (160, 800) when the turn type is 1.
          if ( (gridModel.getDirection() == 1) && (screenPos[1] > 544) &&
              (screenPos[0] < 352)) {
            int k = 160 - screenPos[0] + 120;
            int n = 800 - screenPos[1] + 120;
            pathView.setOriginX(k);
            pathView.setOriginY(n);
            pathView.draw(g, style);
          }
          tileLayer.paintOverlay(g);
          boardView.paintHighlight(g);
          // srcX picks the 32-pixel-wide source frame. It stays 0 for values other than 2 and 3,
          // and then the scatter loop below draws nothing.
          int current = levelData.getCurrent();
          int srcX = 0;
          if (current == 2) {
            srcX = 132;
          }
          if (current == 3) {
            srcX = 164;
          }
          // Scatter 25 randomly jittered tiles over a 5x5 grid
          Image image = GameData.getImage(69);
          // Each cell is 60 pixels wide and jittered by 0 to 59 pixels. Cell 7, for example, has x
          // from 90 to 149 and y from 30 to 89. Masking the sign bit keeps nextInt() non-negative
          // before the modulo.
          for (int cell = 0; (cell < 25) && (srcX > 0); cell++) {
            int dx = (random.nextInt() & 0x7fffffff) % 60;
            int x = cell % 5 * 60 - 30 + dx;
            int dy = (random.nextInt() & 0x7fffffff) % 60;
            int y = cell / 5 * 60 - 30 + dy;
            style.drawImageSection(g, image, x, y, srcX, 0, 32, 32, i);
          }
          levelData.paint(g);
          break;
        }
        case 519:
          if (menuPanel != null) {
            menuPanel.paint(g);
          }
          break;
        case 523:
          if (listMenu != null) {
            listMenu.paint(g);
          }
          break;
        case 524:
          if (animView != null) {
            animView.paint(g);
          }
          break;
        case 525:
          if (effectView != null) {
            effectView.paint(g);
          }
          break;
        case 526:
          if (activePanel != null) {
            activePanel.paint(g);
          }
          break;
        case 527:
          gridModel.renderOverview(g);
          boardView.paintPath(g, animFrame);
          tileLayer.draw(g, animFrame);
          levelData.paint(g);
          break;
        case 529:
          if (dialogBox != null) {
            dialogBox.paint(g);
          }
          break;
        case 531:
          softKeyBar.paint(g);
          break;
      }
    }
  }

  /**
   * Loads every model and view for the stage and pushes the first state: 769 for play, or 840 for
   * a new stage whose setting is not 1. If any step throws, the remaining steps are skipped, but
   * the counter is still reset and state 840 is still pushed.
   */
  public void enterStage() {
    int i = 840;
    int[][] stagePrestates = (int[][]) null;
    Object reader = null;
    Object writer = null;
    saveData = GameState.getInstance();
    try {
      mapData = GameData.readIntTable(99);
      levelData = new TurnQueue();
      DataInputStream input = GameData.openStream(96);
      levelData.load(input);
      input.close();
      input = null;
      levelData.reset();
      int k = levelData.getCurrent();
      int n = levelData.getCurrentValue();
      cellMap = new ItemData();
      cellMap.loadData();
      rules = new SlotManager();
      gridModel = new BattleRules();
      gridModel.loadLevel();
      // The counts must be set before the setters below, which link the models to each other.
      gridModel.setMode(k, n);
      gridModel.setItemManager(cellMap);
      gridModel.setEnemyManager(rules);
      cellMap.setRules(gridModel);
      screenPos[0] = 480;
      screenPos[1] = 64;
      int stageIndex = SaveData.getFarmer();
      boardView = new CursorController(this);
      boardView.setTileMap(gridModel);
      boardView.setItemData(cellMap);
      boardView.setUnitGroup(rules);
      DataInputStream inputStream = GameData.openStream(76 + stageIndex);
      boardView.readParts(inputStream);
      inputStream.close();
      inputStream = null;
      inputStream = GameData.openStream(78);
      boardView.readSequences(inputStream);
      inputStream.close();
      inputStream = null;
      int allowedMoves = boardView.getType();
      Image[] images = new Image[allowedMoves];
      for (int index = 0; index < allowedMoves; index++) {
        // Board images are consecutive ids starting at 2 plus the stage index.
        images[index] = GameData.getImage(2 + stageIndex + index);
      }
      boardView.setFrames(images);
      boardView.reset();
      boardView.position[0] = screenPos[0];
      boardView.position[1] = screenPos[1];
      boardView.setScreenPosition(screenPos);
      int historyCur = SaveData.getDog();
      // Example: image count 3 and offset 1 give patchOffset 7, so the images are patched from 141
      // and 149.
      int patchOffset = SaveData.getDogColor() + historyCur * 4;
      tileLayer = new EnemyActor(this);
      tileLayer.setMap(gridModel);
      inputStream = GameData.openStream(80 + historyCur);
      tileLayer.readParts(inputStream);
      inputStream.close();
      inputStream = null;
      inputStream = GameData.openStream(82);
      tileLayer.readSequences(inputStream);
      inputStream.close();
      inputStream = null;
      allowedMoves = tileLayer.getType();
      Image[] unitImages = new Image[allowedMoves];
      // These patches must come before getImage, so that the loaded unit images use the patched
      // data.
      GameData.patchImage(4 + historyCur, 134 + patchOffset);
      GameData.patchImage(73 + historyCur, 142 + patchOffset);
      for (int index = 0; index < allowedMoves; index++) {
        unitImages[index] = GameData.getImage(4 + historyCur + index);
      }
      tileLayer.setFrames(unitImages);
      tileLayer.start();
      tileLayer.position[0] = 416;
      tileLayer.position[1] = 96;
      tileLayer.setPosition(screenPos);
      boardView.setUnitView(tileLayer);
      tileLayer.setWorld(boardView);
      gridModel.setOccupancy(tileLayer);
      pathView = new AnimatedSprite();
      inputStream = GameData.openStream(84);
      pathView.readParts(inputStream);
      inputStream.close();
      inputStream = null;
      inputStream = GameData.openStream(85);
      pathView.readSequences(inputStream);
      inputStream.close();
      inputStream = null;
      allowedMoves = pathView.getType();
      images = new Image[allowedMoves];
      for (int index = 0; index < allowedMoves; index++) {
        images[index] = GameData.getImage(67 + index);
      }
      pathView.setFrames(images);
      pathView.playSequence(0);
      System.gc();
      messageBox = new TextDialog();
      messageBox.setImage(GameData.getImage(24));
      messageBox.setBounds(8, 154, 224, 62);
      softKeyBar = new ItemPanel();
      phase = 1;
      System.gc();
      // Phase 0 resumes from the saved slot. Any other phase starts a new stage.
      if (SaveData.getNoSavedGame() == 0) {
        GameState.resetState();
        loadGame();
        int turnType = gridModel.getDirection();
        if (turnType == 1) {
          pathView.playSequence(0);
        }
        if (turnType == 0) {
          pathView.playSequence(1);
        }
        gridModel.refreshEnemies();
        i = 769;
      }
      else {
        GameData.patchImage(43, 114);
        GameData.patchImage(44, 119);
        GameData.patchImage(65, 124);
        GameData.patchImage(66, 129);
        // Place three units of each of the first three kinds on random free cells
        for (int unit = 0; unit < 3; unit++) {
          for (int count = 0; count < 3; count++) {
            int[][] freeCells = gridModel.findFreeCells();
            int pick = (random.nextInt() & 0x7fffffff) % freeCells.length;
            int cellX = freeCells[pick][0];
            int cellY = freeCells[pick][1];
            gridModel.spawnEnemyAt(unit, cellX, cellY);
          }
        }
        // Kind 3 is always placed at the fixed cell (2, 13).
        gridModel.spawnEnemyAt(3, 2, 13);
        GameState.resetState();
        if (SaveData.getStartMode() == 0) {
          // All 130 entries are cleared first, so that only the rows listed in mapData end up with
          // status 1 and their count.
          for (int unit = 0; unit < 130; unit++) {
            GameState.setItemCount(unit, 0);
            GameState.setStatus(unit, 0);
          }
          for (int row = 0; row < mapData.length; row++) {
            int unit = mapData[row][0];
            GameState.setItemCount(unit, mapData[row][1]);
            GameState.setStatus(unit, 1);
          }
          GameState.setStatus(0, 3);
        }
        else {
          for (int unit = 0; unit < 130; unit++) {
            GameState.setStatus(unit, 1);
            int stat = cellMap.getUnitStat(unit, 2);
            // Stat values 2 and 5 keep their status of 1 but do not get a count of 100.
            if ( (stat == 2) || (stat == 5)) {
              continue;
            }
            GameState.setItemCount(unit, 100);
          }
          GameState.setStatus(0, 3);
        }
        if (SaveData.getShowOpening() == 1) {
          i = 840;
        }
        else {
          i = 769;
        }
      }
      System.gc();
      gridModel.setViewPos(screenPos);
      owner.setOffset(0, 0);
      GameCanvas2.resetEngine();
    }
    catch (Exception e) {}
    tickCount = 0;
    stack.push(i);
  }

  /**
   * Per-tick map update. It runs the board cursor and pushes 770 again until the cursor returns a
   * new state.
   */
  public void updateStage(int arg) {
    int i = 770;
    gridModel.updateCells();
    cellMap.randomizeFrames();
    pathView.advanceFrame();
    tileLayer.update();
    int j = boardView.processKey(arg);
    boardView.fillInfoPanel(softKeyBar);
    int k = boardView.position[0];
    int n = boardView.position[1];
    // The scroll only follows the cursor while it is inside 128..800 by 64..736. Outside that
    // range the previous value is kept, so the view stops at the edge.
    if ( (k >= 128) && (k <= 800)) {
      screenPos[0] = k;
    }
    if ( (n >= 64) && (n <= 736)) {
      screenPos[1] = n;
    }
    gridModel.setViewPos(screenPos);
    tileLayer.setPosition(screenPos);
    boardView.setScreenPosition(screenPos);
    if (j == -1) {
      j = 770;
    }
    else {
      // A dialog started from the map returns to 769 when it closes.
      if (j == 802) {
        stack.push(769);
      }
      softKeyBar.clearItems();
    }
    insertValue(0, 512);
    insertValue(0, 513);
    insertValue(1, 514);
    insertValue(2, 519);
    insertValue(3, 531);
    stack.push(j);
  }

  /**
   * Releases the stage, then loads the menu sprites while the loading label is shown. The soft-key
   * bar must still exist during the loop, so it is released only afterwards.
   */
  public void leaveStage() {
    boardView.release();
    boardView = null;
    tileLayer.release();
    tileLayer = null;
    pathView.release();
    pathView = null;
    gridModel.release();
    gridModel = null;
    cellMap.unload();
    cellMap = null;
    rules.release();
    rules = null;
    if (listMenu != null) {
      listMenu.release();
      listMenu = null;
    }
    if (menuPanel != null) {
      menuPanel.release();
      menuPanel = null;
    }
    messageBox.release();
    messageBox = null;
    if (optionsPanel != null) {
      optionsPanel.release();
      optionsPanel = null;
    }
    screenPos = null;
    keys = null;
    random = null;
    GameData.releaseImages(stageTiles);
    GameData.releaseImage(2);
    GameData.releaseImage(3);
    GameData.releaseImage(4);
    GameData.releaseImage(5);
    GameData.releaseImage(43);
    GameData.releaseImage(44);
    GameData.releaseImage(65);
    GameData.releaseImage(66);
    insertValue(0, 512);
    insertValue(3, 531);
    sortAll();
    owner.quit();
    try {
      System.gc();
    }
    catch (Exception e) {}
    scratch = 0;
    // Preload the menu sprites, updating the loading label after each one
    for (int index = 0; index < MainMenuScreen.keyCodes.length; index++) {
      GameData.loadImage(MainMenuScreen.keyCodes[index]);
      scratch++;
      // The label cycles through four suffixes as the sprites load, one per image.
      softKeyBar.setLabelText(0,
                              new StringBuffer()
                              .append(GameData.getString(182)).append(
          MainMenuScreen.loadingDots[scratch % 4]).toString());
      owner.quit();
    }
    clearAll();
    softKeyBar.release();
    softKeyBar = null;
    release();
  }

  public void refreshHud() {
    int j = levelData.getCurrentValue();
    if (boardView.isTargeting()) {
      owner.showMessage(45, -1);
    }
    else {
      owner.showMessage(43, 44);
    }
    // Music restarts only when phase is 1, that is after something else has played. Setting phase
    // to 0 stops it from restarting on every HUD refresh.
    if (phase == 1) {
      GameData.playMusic(2 + j);
      phase = 0;
    }
    softKeyBar.clearItems();
    owner.setOffset(0, 0);
    System.gc();
  }

  /**
   * The stage slot is written in a fixed order, and loadGame must read it in exactly the same
   * order. After that, the settings slot is written with stage index 0.
   */
  public void saveGame() {
    Object groupElement = null;
    DataOutputStream output = Messenger.openOutputStream(2, 0);
    boardView.save(output);
    tileLayer.save(output);
    gridModel.setSpawnState(output);
    cellMap.save(output);
    rules.save(output);
    levelData.save(output);
    saveData.saveState(output);
    Messenger.flushAndSave();
    output = null;
    groupElement = null;
    output = Messenger.openOutputStream(0, 0);
    SaveData.setNoSavedGame(0);
    SaveData.writeAll(output);
    Messenger.flushAndSave();
    output = null;
  }

  /**
   * Restores the stage from the slot written by saveGame, in the same order.
   */
  public void loadGame() {
    Object groupElement = null;
    DataInputStream input = Messenger.openStream(2, 0);
    boardView.load(input);
    tileLayer.load(input);
    gridModel.load(input);
    cellMap.load(input);
    rules.load(input);
    levelData.restore(input);
    saveData.loadState(input);
    Messenger.closeStreams();
    input = null;
    groupElement = null;
    int i = levelData.getCurrent();
    int n = levelData.getCurrentValue();
    gridModel.setMode(i, n);
    // Value 3 uses fixed image ids, whatever n is. Other values offset the ids by n, for example n
    // = 2 gives 116, 121, 126 and 131.
    if (i == 3) {
      GameData.patchImage(43, 118);
      GameData.patchImage(44, 123);
      GameData.patchImage(65, 128);
      GameData.patchImage(66, 133);
    }
    else {
      GameData.patchImage(43, 114 + n);
      GameData.patchImage(44, 119 + n);
      GameData.patchImage(65, 124 + n);
      GameData.patchImage(66, 129 + n);
    }
    int k = boardView.position[0];
    int posY = boardView.position[1];
    // A saved cursor may lie outside the scroll range, so it is clamped here rather than ignored
    // as in updateStage.
    if (k < 128) {
      screenPos[0] = 128;
    }
    else if (k > 800) {
      screenPos[0] = 800;
    }
    else {
      screenPos[0] = k;
    }
    if (posY < 64) {
      screenPos[1] = 64;
    }
    else if (posY > 736) {
      screenPos[1] = 736;
    }
    else {
      screenPos[1] = posY;
    }
    tileLayer.setPosition(screenPos);
    boardView.setScreenPosition(screenPos);
  }

  public void initMenu() {
    menuPanel = new SlotMenu();
    menuPanel.setImage(GameData.getImage(15));
    menuPanel.setBounds(5, 161, 230, 42);
    menuPanel.state = 1;
    owner.showMessage(-1, -1);
    owner.setOffset(300, 100);
  }

  /**
   * Waits for the slot menu's opening animation. When it reports 1, input moves to handleSelect.
   */
  public void stepPlay() {
    int i = 772;
    gridModel.updateCells();
    cellMap.randomizeFrames();
    pathView.advanceFrame();
    tileLayer.update();
    boardView.processKey( -1);
    if (menuPanel.getFrame( -1) == 1) {
      softKeyBar.setLabelId(0, -1);
      softKeyBar.setLabelId(1, 171);
      if (debugMode) {
        owner.showMessage(46, 249);
      }
      else {
        owner.showMessage(46, -1);
      }
      GameCanvas2.resetEngine();
      i = 773;
    }
    tileLayer.setPosition(screenPos);
    insertValue(0, 512);
    insertValue(0, 513);
    insertValue(1, 514);
    insertValue(2, 519);
    stack.push(i);
  }

  public void handleSelect(int key) {
    int i = 773;
    boolean j = menuPanel.isOpen();
    gridModel.updateCells();
    cellMap.randomizeFrames();
    pathView.advanceFrame();
    tileLayer.update();
    boardView.processKey( -1);
    int k = menuPanel.getSelected();
    // A confirmed entry leads to the state in hudTileIds. Only entry 0 goes back to the map
    // without playing music or setting phase.
    if (menuPanel.getFrame(key) == 1) {
      int n = menuPanel.getSelected();
      i = hudTileIds[n];
      if (n == 0) {
        boardView.setAutoMode(0);
        stack.push(769);
      }
      else {
        GameData.playMusic(1);
        phase = 1;
        owner.showMessage( -1, -1);
      }
    }
    else {
      int n = menuPanel.getSelected();
      // The right soft-key label follows the highlighted entry, so label 171 + n matches index n.
      if (k != n) {
        softKeyBar.setLabelId(1, 171 + n);
      }
      if (menuPanel.state == 6) {
        softKeyBar.clearItems();
      }
      if ( (menuPanel.isOpen() == true) && (j == false)) {
        owner.showMessage( -1, -1);
      }
      // Key 17 closes the menu, but only when the menu is not already open.
      if ( (key == 17) && (menuPanel.isOpen() != true)) {
        softKeyBar.clearItems();
        GameData.playMusic(11);
        menuPanel.state = 6;
        i = 774;
        owner.showMessage( -1, -1);
      }
      if ( (key == 18) && (debugMode == true)) {
        try {
          BaseCanvas.runScreens(new SettingsScreen(owner));
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    tileLayer.setPosition(screenPos);
    insertValue(0, 512);
    insertValue(0, 513);
    insertValue(1, 514);
    insertValue(2, 519);
    insertValue(3, 531);
    stack.push(i);
  }

  public void closeMenu() {
    int i = 774;
    gridModel.updateCells();
    cellMap.randomizeFrames();
    pathView.advanceFrame();
    tileLayer.update();
    boardView.processKey( -1);
    if (menuPanel.getFrame( -1) == 1) {
      menuPanel.release();
      menuPanel = null;
      GameCanvas2.resetEngine();
      owner.setOffset(0, 0);
      boardView.setAutoMode(1);
      i = 769;
    }
    tileLayer.setPosition(screenPos);
    insertValue(0, 512);
    insertValue(0, 513);
    insertValue(1, 514);
    insertValue(2, 519);
    stack.push(i);
  }

  /**
   * Shared state 835 waits until the active panel finishes opening, then restores the saved soft
   * keys and moves to 836.
   */
  public void showResult() {
    int i = 835;
    if (activePanel.getFrame( -1) == 1) {
      GameCanvas2.resetEngine();
      setKeys(keys[0], keys[1]);
      i = 836;
    }
    insertValue(2, 526);
    if (touchEnabled == 1) {
      insertValue(0, 512);
      insertValue(0, 513);
      insertValue(1, 514);
      insertValue(1, 519);
    }
    stack.push(i);
  }

  /**
   * State 836 passes keys to the active panel. When the panel reports 1, the handler state that
   * the starting method pushed below 835 is popped and run.
   */
  public void openPauseMenu(int arg) {
    int i = 836;
    if (activePanel.getFrame(arg) == 1) {
      setKeys( -1, -1);
      i = stack.pop();
      DeviceInfo.locale = new StringBuffer().append(DeviceInfo.locale).append(
          "-KS").toString();
    }
    insertValue(2, 526);
    if (touchEnabled == 1) {
      insertValue(0, 512);
      insertValue(0, 513);
      insertValue(1, 514);
      insertValue(1, 519);
    }
    if (canGoBack == 1) {
      insertValue(3, 531);
    }
    stack.push(i);
  }

  /**
   * State 837 waits for the panel's closing animation, then pops the state queued below it. Only
   * panels opened with menuMode 1 are released here. The bonus images are always released.
   */
  public void openPauseMenuNext() {
    int i = 837;
    if (activePanel.getFrame( -1) == 1) {
      if (menuMode == 1) {
        activePanel.release();
        activePanel = null;
      }
      GameData.releaseImages(bonusTiles);
      GameCanvas2.resetEngine();
      i = stack.pop();
    }
    else {
      insertValue(2, 526);
    }
    if (touchEnabled == 1) {
      insertValue(0, 512);
      insertValue(0, 513);
      insertValue(1, 514);
      insertValue(1, 519);
    }
    stack.push(i);
  }

  /**
   * The starting methods push their handler state first and 835 on top, so the panel opens and
   * then its handler runs.
   */
  private void startPickMode() {
    GameData.loadImages(bonusTiles);
    pauseMenu = new CategoryListScreen();
    pauseMenu.setImage(GameData.getImage(24));
    pauseMenu.setBounds(8, 70, 224, 136);
    pauseMenu.setItemSource(cellMap);
    pauseMenu.setItemValues(GameState.getItemCounts());
    pauseMenu.state = 1;
    softKeyBar.setLabelId(0, -1);
    softKeyBar.setLabelId(1, 55);
    softKeyBar.setLabelId(2, 48);
    softKeyBar.setLabelId(3, 44);
    touchEnabled = 0;
    canGoBack = 1;
    menuMode = 1;
    activePanel = pauseMenu;
    keys[0] = 46;
    keys[1] = -1;
    stack.push(778);
    stack.push(835);
  }

  private void handlePauseMenu() {
    // A negative value means that no item was chosen.
    int i = pauseMenu.getChosenItem();
    if (i >= 0) {
      boardView.startTargeting(i);
    }
    stack.push(769);
    stack.push(837);
  }

  private void startPickPanel() {
    int i = levelData.getHead();
    int[] levels = levelData.getValues();
    int[] limits = levelData.getSources();
    pickPanel = new HandScreen();
    pickPanel.setImage(GameData.getImage(24));
    pickPanel.initScreen(0, 14, 65, 212, 76);
    pickPanel.setCards(i, levels, limits);
    pickPanel.setState(1);
    touchEnabled = 0;
    canGoBack = 0;
    menuMode = 1;
    activePanel = pickPanel;
    keys[0] = 46;
    keys[1] = -1;
    stack.push(782);
    stack.push(835);
  }

  private void returnToMap() {
    stack.push(769);
    stack.push(837);
  }

  private void startShopPanel() {
    GameData.loadImages(bonusTiles);
    shopPanel = new MenuPanel(this);
    shopPanel.setBounds(0, 0, ScreenMetrics.width, ScreenMetrics.height);
    shopPanel.setTextRenderer(cellMap);
    shopPanel.buildItemLists();
    shopPanel.setBackdrop(softKeyBar);
    shopPanel.buildItemLists();
    shopPanel.state = 1;
    touchEnabled = 1;
    canGoBack = 1;
    menuMode = 1;
    softKeyBar.clearItems();
    activePanel = shopPanel;
    keys[0] = 46;
    keys[1] = -1;
    stack.push(786);
    stack.push(835);
  }

  private void closeShopPanel() {
    stack.push(769);
    stack.push(837);
  }

  private void startOptions() {
    softKeyBar.clearItems();
    softKeyBar.setLabelId(0, -1);
    softKeyBar.setLabelId(1, 55);
    softKeyBar.setLabelId(2, 48);
    softKeyBar.setLabelId(3, 49);
    optionsPanel = new OptionsScreen();
    optionsPanel.setImage(GameData.getImage(15));
    optionsPanel.setBounds(14, 54, 214, 140);
    optionsPanel.setLockMask(16);
    optionsPanel.state = 1;
    touchEnabled = 0;
    canGoBack = 1;
    menuMode = 0;
    activePanel = optionsPanel;
    keys[0] = 46;
    keys[1] = -1;
    stack.push(791);
    stack.push(835);
  }

  /**
   * Cursor 4 leaves the stage. It queues 842 and then 256 beneath the confirmation list. Any other
   * entry closes the options and returns to the map.
   */
  private void handleOptions() {
    int i = 790;
    softKeyBar.clearItems();
    owner.showMessage( -1, -1);
    switch (optionsPanel.getCursor()) {
      case 4:
        stack.push(256);
        stack.push(842);
        i = 792;
        break;
      default:
        optionsPanel.release();
        optionsPanel = null;
        stack.push(769);
        i = 837;
    }
    stack.push(i);
  }

  private void startListMenu() {
    listMenu = new ListPanel();
    listMenu.setImage(GameData.getImage(15));
    listMenu.setBounds(14, 54, 214, 140);
    String[] strings = GameData.getStrings(3, 125);
    listMenu.setLines(3, strings);
    strings = GameData.getStrings(2, 23);
    listMenu.setItemsAt(2, strings, -3);
    listMenu.setSelectedIndex(1);
    listMenu.setListMode(1);
    listMenu.state = 1;
  }

  private void handleListMenu() {
    int i = 793;
    if (listMenu.getFrame( -1) == 1) {
      softKeyBar.clearItems();
      softKeyBar.setLabelId(0, -1);
      softKeyBar.setLabelId(1, 55);
      softKeyBar.setLabelId(2, 48);
      softKeyBar.setLabelId(3, 51);
      i = 794;
    }
    insertValue(0, 526);
    insertValue(3, 523);
    stack.push(i);
  }

  private void handleOptionPick(int key) {
    int i = 794;
    if (listMenu.getFrame(key) == 1) {
      // Index 0 confirms leaving: the options panel closes and the queued 842 follows. Any other
      // index drops the queued exit, and state 836 then sends keys to the options panel again.
      if (listMenu.getSelectedIndex() == 0) {
        optionsPanel.state = 6;
        keys[0] = -1;
        keys[1] = -1;
      }
      else {
        optionsPanel.state = 3;
        // The top entry (the queued 842) is replaced, so 256 stays below as it was.
        stack.pop();
        stack.push(791);
        stack.push(836);
        keys[0] = 46;
        keys[1] = -1;
      }
      softKeyBar.clearItems();
      owner.showMessage( -1, -1);
      i = 795;
    }
    insertValue(0, 526);
    insertValue(3, 523);
    insertValue(3, 531);
    stack.push(i);
  }

  private void closeListMenu() {
    int i = 795;
    optionsPanel.getFrame( -1);
    if (listMenu.getFrame( -1) == 1) {
      listMenu.release();
      listMenu = null;
      setKeys(keys[0], keys[1]);
      i = stack.pop();
    }
    insertValue(0, 526);
    insertValue(3, 523);
    stack.push(i);
  }

  private void startTurnDisplay() {
    int i = levelData.getCurrent();
    int j = levelData.getCurrentValue();
    gridModel.setMode(i, j);
    gridModel.setCursorPos(screenPos);
    animFrame = 0;
    owner.showMessage( -1, 44);
    insertValue(0, 527);
    stack.push(798);
  }

  private void handleTurnDisplay(int arg) {
    int n = 798;
    // animFrame cycles from 0 to 15.
    animFrame = (animFrame + 1) % 16;
    // Key 11 ends the turn only when the board is idle. Otherwise a different sound plays and the
    // display stays.
    if (arg == 11) {
      if (!boardView.isBusy()) {
        GameData.playMusic(10);
        stack.push(796);
        n = 802;
      }
      else {
        GameData.playMusic(11);
      }
    }
    if (arg == 18) {
      GameData.playMusic(10);
      n = 769;
    }
    insertValue(0, 527);
    stack.push(n);
  }

  /**
   * Advances to the next turn and returns true in every case. If the counter has reached 9999998,
   * it drops the queued state and shows the end screen instead.
   */
  private boolean processTurn() {
    boolean j = hasStateChanged();
    if (levelData.getCount() < 9999998) {
      int k = levelData.getCurrent();
      int n = levelData.getCurrentValue();
      cellMap.updateAll(k, n);
      int nextTurn = -1;
      // Later checks win: type 61 overrides 60, and 60 overrides 62. -1 means that none is active.
      if (cellMap.hasActiveUnitOfType(62)) {
        nextTurn = 3;
      }
      if (cellMap.hasActiveUnitOfType(60)) {
        nextTurn = 2;
      }
      if (cellMap.hasActiveUnitOfType(61)) {
        nextTurn = 0;
      }
      levelData.advance(nextTurn);
      int current = levelData.getCurrent();
      int currentValue = levelData.getCurrentValue();
      gridModel.updateTurn(levelData);
      int turnType = gridModel.getDirection();
      if (turnType == 1) {
        pathView.playSequence(0);
      }
      if (turnType == 0) {
        pathView.playSequence(1);
      }
      // n still holds the value from before the advance, so music changes only when the value
      // changes.
      if (n != currentValue) {
        GameData.playMusic(2 + currentValue);
      }
      // The images are repatched only when hasStateChanged (computed before the advance) found a
      // change.
      if (j) {
        if (current == 3) {
          GameData.patchImage(43, 118);
          GameData.patchImage(44, 123);
          GameData.patchImage(65, 128);
          GameData.patchImage(66, 133);
        }
        else {
          GameData.patchImage(43, 114 + currentValue);
          GameData.patchImage(44, 119 + currentValue);
          GameData.patchImage(65, 124 + currentValue);
          GameData.patchImage(66, 129 + currentValue);
        }
      }
      tileLayer.decide(current);
      boardView.resetCursor();
      tileLayer.advanceFrame();
      boardView.advanceFrame();
      boardView.fillInfoPanel(softKeyBar);
    }
    else {
      stack.pop();
      if (j) {
        int k = levelData.getCurrent();
        int n = levelData.getCurrentValue();
        if (k == 3) {
          GameData.patchImage(43, 118);
          GameData.patchImage(44, 123);
          GameData.patchImage(65, 128);
          GameData.patchImage(66, 133);
        }
        else {
          GameData.patchImage(43, 114 + n);
          GameData.patchImage(44, 119 + n);
          GameData.patchImage(65, 124 + n);
          GameData.patchImage(66, 129 + n);
        }
      }
      startErrorInfo();
    }
    gridModel.setViewPos(screenPos);
    tileLayer.setPosition(screenPos);
    boardView.setScreenPosition(screenPos);
    // Pop and push again to read the top state without removing it. The layers drawn are then
    // chosen to suit the screen that comes next.
    int state = stack.pop();
    stack.push(state);
    switch (state) {
      case 835:
        insertValue(0, 526);
        break;
      case 769:
        insertValue(0, 512);
        insertValue(0, 513);
        insertValue(1, 514);
        break;
      case 796:
        int[] position = new int[2];
        position[0] = boardView.position[0];
        position[1] = boardView.position[1];
        gridModel.setCursorPos(screenPos);
        insertValue(0, 527);
        break;
    }
    System.gc();
    return true;
  }

  private boolean hasStateChanged() {
    boolean j = false;
    // A change counts when the current value differs from the next one, or when exactly one of
    // current and next is 3.
    if ( (levelData.getCurrent() == 3) != (levelData.getNext() == 3)) {
      j = true;
    }
    if (levelData.getCurrentValue() != levelData.getNextValue()) {
      j = true;
    }
    return j;
  }

  private void startDialog() {
    owner.showMessage( -1, -1);
    GameState.setElapsed(levelData.getCount());
    int i = GameState.getElapsed();
    int k = GameState.selectBestUnit();
    String unlockName = GameData.getString(83 + GameState.getTitle(SaveData.getFarmer()));
    dialogBox = new AnimatedGridScreen();
    dialogBox.setSelectedIndex(i);
    dialogBox.setMessage(cellMap.getName(k), unlockName);
    dialogBox.setBounds(0, 0, ScreenMetrics.width, ScreenMetrics.height);
    dialogBox.mode = 1;
  }

  private void handleDialog() {
    int i = 803;
    if (dialogBox.getFrame( -1) == 1) {
      softKeyBar.clearItems();
      // The changeable images are released before the save so memory is free while they are
      // repatched.
      if (hasStateChanged()) {
        GameData.releaseImage(43);
        GameData.releaseImage(44);
        GameData.releaseImage(65);
        GameData.releaseImage(66);
        System.gc();
      }
      softKeyBar.clearItems();
      softKeyBar.setLabelText(0, "\u8d44\u6599\u4fdd\u5b58\u4e2d\u3000");
      insertValue(3, 531);
      owner.showMessage( -1, -1);
      dialogBox.mode = 3;
      i = 804;
    }
    insertValue(1, 529);
    stack.push(i);
  }

  /**
   * The turn must advance before saveGame, so the slot holds the new turn.
   */
  private void closeDialog() {
    int i = 805;
    processTurn();
    saveGame();
    softKeyBar.clearItems();
    softKeyBar.setLabelText(0, GameData.getString(181));
    GameCanvas2.resetEngine();
    owner.showMessage( -1, 50);
    dialogBox.mode = 3;
    insertValue(1, 529);
    stack.push(i);
  }

  private void handleDialogKey(int key) {
    int i = 805;
    if (dialogBox.getFrame(key) == 1) {
      owner.showMessage( -1, -1);
      dialogBox.mode = 4;
      i = 806;
    }
    insertValue(0, 529);
    insertValue(3, 531);
    stack.push(i);
  }

  private void handleDialogEnd() {
    int i = 806;
    if (dialogBox.getFrame( -1) == 1) {
      dialogBox.release();
      dialogBox = null;
      GameCanvas2.resetEngine();
      i = stack.pop();
    }
    else {
      // Whatever state comes next keeps being drawn behind the dialog while it closes.
      if (stack.peek() == 796) {
        insertValue(0, 527);
      }
      else if (stack.peek() == 835) {
        insertValue(0, 526);
      }
      else {
        insertValue(0, 512);
        insertValue(0, 513);
        insertValue(1, 514);
      }
      insertValue(1, 529);
    }
    stack.push(i);
  }

  private void startShop() {
    messageBox.state = 1;
    touchEnabled = 1;
    canGoBack = 0;
    menuMode = 0;
    activePanel = messageBox;
    keys[0] = -1;
    keys[1] = -1;
    stack.push(813);
    stack.push(835);
  }

  private void startUpgrade() {
    tileLayer.update();
    boardView.processKey(16);
    int i = 769;
    if (selectedAction == 4) {
      int level = GameState.getLevel();
      int score = GameState.getPoints();
      int status = GameState.getStatus(selectedCell);
      int time = GameState.getUnitScore(selectedCell, 0);
      // The multiply comes before the integer divide. For example, value 50, bonus 20 and cost 3
      // give 50 * 120 / 100 * 3 = 180. A negative bonus lowers the result.
      int newScore = score + cellMap.getUnitInfo(selectedCell, 2) * (100 + selectedBonus) / 100 * selectedCost;
      int newTime = time + selectedCost;
      GameState.setPoints(newScore);
      GameState.setStatus(selectedCell, status | 3);
      // Each follow-up screen is stacked so they show one after another
      if (SaveData.getShowCompletion() == 1 && GameState.allCompleted()) {
        stack.push(i);
        i = 831;
      }
      if (GameState.hasNextLevel()) {
        level++;
        GameState.setLevel(level);
        stack.push(i);
        i = 818;
      }
      // The card screen 814 shows only when status bit 2 was clear before this action.
      if ( (status & 2) == 0) {
        stack.push(i);
        i = 814;
      }
    }
    stack.push(i);
    stack.push(837);
  }

  private void finishUpgrade() {
    upgradePanel = new CardPanel();
    upgradePanel.setExpanded(1);
    upgradePanel.setBounds(0, 75, ScreenMetrics.width, 90);
    upgradePanel.setDataSource(cellMap);
    upgradePanel.setSelectedIndex(selectedCell);
    upgradePanel.setTimer(4);
    // The panel slides in from the right in 4 steps of a quarter of the screen width, for example
    // 240 to 0 in steps of -60.
    upgradePanel.setStartAndStep(ScreenMetrics.width, ScreenMetrics.width / 4 * -1);
    upgradePanel.visible = 1;
    upgradePanel.state = 1;
    phase = 1;
    GameData.playMusic(8);
    touchEnabled = 1;
    canGoBack = 0;
    menuMode = 1;
    activePanel = upgradePanel;
    stack.push(817);
    stack.push(835);
  }

  private void handleUpgrade() {
    upgradePanel.setTimer(4);
    // Starting from 0 with the same step slides the panel out to the left.
    upgradePanel.setStartAndStep(0, ScreenMetrics.width / 4 * -1);
    upgradePanel.state = 1;
    stack.push(837);
  }

  private void startConfirm() {
    int i = GameState.getRewardItem();
    int n = SaveData.getFarmer();
    confirmPanel = new DialogPanel();
    confirmPanel.setBounds(0, 0, ScreenMetrics.width, ScreenMetrics.height);
    confirmPanel.setFrames(4);
    confirmPanel.setOffset(ScreenMetrics.height, ScreenMetrics.height / 4 * -1);
    confirmPanel.visible = 1;
    confirmPanel.mode = 2;
    String unlockName = GameData.getString(83 + GameState.getTitle(n));
    confirmPanel.setMessage(cellMap.getName(i), unlockName);
    phase = 1;
    GameData.playMusic(6);
    touchEnabled = 1;
    canGoBack = 0;
    menuMode = 1;
    activePanel = confirmPanel;
    stack.push(821);
    stack.push(835);
  }

  private void handleConfirm() {
    int item = GameState.getRewardItem();
    int flags = GameState.getFlags();
    confirmPanel.setFrames(4);
    confirmPanel.setOffset(0, ScreenMetrics.height / 4 * -1);
    confirmPanel.mode = 2;
    // Bit 0x80 is set once the confirm screen has been shown. A pending item of 0 or more queues
    // its info screen 838 before the map.
    GameState.setFlags(flags | 0x80);
    if (item >= 0) {
      stack.push(838);
    }
    stack.push(837);
  }

  private void startTextInfo() {
    int item = GameState.getRewardItem();
    int count = GameState.getRewardCount();
    // Bit 1 is set while the other status bits are kept.
    GameState.setStatus(item, 1 | GameState.getStatus(item));
    boardView.setTarget(item, 5, count);
    boardView.processKey( -1);
    messageBox.state = 1;
    touchEnabled = 1;
    canGoBack = 0;
    menuMode = 0;
    activePanel = messageBox;
    stack.push(839);
    stack.push(835);
  }

  private void finishTurn() {
    int level = GameState.getLevel();
    if (GameState.hasNextLevel()) {
      level++;
      GameState.setLevel(level);
      stack.push(818);
    }
    boardView.processKey(16);
    stack.push(837);
  }

  private void startInfo() {
    infoPanel = new CheckInPanel();
    infoPanel.setBounds(0, 0, ScreenMetrics.width, ScreenMetrics.height);
    int i = levelData.getCount() + 1;
    int k = GameState.getPoints();
    String unitName = cellMap.getName(GameState.getSelected());
    int n = SaveData.getFarmer();
    String unlockName = GameData.getString(83 + GameState.getTitle(n));
    String[] lines = GameData.getStrings(30, 207);
    infoPanel.setItems(30, lines);
    infoPanel.setSummary(i, k, unitName, unlockName);
    infoPanel.setFrames(4);
    infoPanel.setOffset(ScreenMetrics.height, ScreenMetrics.height / 4 * -1);
    infoPanel.visible = 1;
    infoPanel.mode = 2;
    phase = 1;
    GameData.playMusic(7);
    touchEnabled = 1;
    canGoBack = 0;
    menuMode = 1;
    activePanel = infoPanel;
    keys[0] = -1;
    keys[1] = 47;
    stack.push(834);
    stack.push(835);
  }

  private void finishInfo() {
    infoPanel.setFrames(4);
    infoPanel.setOffset(0, ScreenMetrics.height / 4 * -1);
    infoPanel.mode = 2;
    DataOutputStream output = Messenger.openOutputStream(0, 0);
    SaveData.setShowCompletion(0);
    SaveData.setStartModeLocked(0);
    SaveData.writeAll(output);
    Messenger.flushAndSave();
    // Only the low two flag bits are kept.
    GameState.setFlags(GameState.getFlags() & 0x3);
    owner.showMessage( -1, -1);
    stack.push(837);
  }

  private void startErrorInfo() {
    int i = levelData.getCount() + 1;
    int k = GameState.getPoints();
    String unitName = cellMap.getName(GameState.getSelected());
    int n = SaveData.getFarmer();
    String unlockName = GameData.getString(83 + GameState.getTitle(n));
    String[] lines = GameData.getStrings(12, 237);
    infoPanel = new CheckInPanel();
    infoPanel.setBounds(0, 0, ScreenMetrics.width, ScreenMetrics.height);
    infoPanel.setItems(12, lines);
    infoPanel.setSummary(i, k, unitName, unlockName);
    // Zero steps make this end panel appear at once with no slide.
    infoPanel.setFrames(0);
    infoPanel.setOffset(0, 0);
    infoPanel.visible = 1;
    infoPanel.mode = 2;
    phase = 1;
    GameData.playMusic(7);
    touchEnabled = 0;
    canGoBack = 0;
    menuMode = 1;
    activePanel = infoPanel;
    keys[0] = -1;
    keys[1] = 47;
    stack.push(829);
    stack.push(835);
  }

  /**
   * After the end screen, the settings are saved and the stage is left with 256 queued.
   */
  private void showTitle() {
    Object groupElement = null;
    SaveData.setShowCompletion(1);
    SaveData.setNoSavedGame(1);
    SaveData.setShowOpening(1);
    SaveData.writeAll(Messenger.openOutputStream(0, 0));
    Messenger.flushAndSave();
    stack.push(256);
    stack.push(842);
  }

  private void startAnim() {
    int i = SaveData.getFarmer();
    int k = SaveData.getDog();
    animView = new ScoreScreen();
    animView.setFormatter(cellMap);
    animView.setBounds(0, 0, ScreenMetrics.width, ScreenMetrics.height);
    animView.loadPanels(i, k);
    animView.mode = 1;
    animView.visible = 1;
    GameCanvas2.resetEngine();
    owner.showMessage(46, -1);
  }

  private void handleAnim(int key) {
    int i = 823;
    if (animView.getFrame(key) == 1) {
      i = 769;
      animView.visible = 0;
      animView.release();
      animView = null;
      GameCanvas2.resetEngine();
    }
    else {
      insertValue(0, 524);
    }
    stack.push(i);
  }

  private void startEffect() {
    int i = SaveData.getFarmer();
    effectView = new RewardPageView();
    effectView.setBounds(0, 0, ScreenMetrics.width, ScreenMetrics.height);
    effectView.loadPanels(i, -1);
    effectView.mode = 1;
    effectView.visible = 1;
    effectView.refresh();
    GameCanvas2.resetEngine();
    owner.showMessage(46, -1);
  }

  private void handleEffect(int key) {
    int i = 825;
    if (effectView.getFrame(key) == 1) {
      i = 769;
      effectView.visible = 0;
      effectView.release();
      effectView = null;
      GameCanvas2.resetEngine();
    }
    insertValue(0, 525);
    stack.push(i);
  }

  private void startResultBox() {
    String message = GameData.getMessage(GameState.pickMessage());
    resultBox = new TextDialog();
    resultBox.setImage(GameData.getImage(15));
    resultBox.setBounds(12, 158, 216, 58);
    resultBox.setText(message);
    resultBox.state = 1;
    resultBox.visible = 1;
    touchEnabled = 1;
    canGoBack = 0;
    menuMode = 1;
    activePanel = resultBox;
    keys[0] = -1;
    keys[1] = -1;
    stack.push(827);
    stack.push(835);
  }

  private void applyOptions() {
    int k = GameState.getFlags();
    int i;
    if (SaveData.getShowCompletion() == 0) {
      // showCompletion 0 sets flags 2 and 4. Other values set only 2.
      i = k | 6;
    }
    else {
      i = k | 2;
    }
    GameState.setFlags(i);
    stack.push(769);
    stack.push(837);
  }

  private void startList() {
    String[] strings = GameData.getStrings(12, 195);
    listMenu = new ListPanel();
    listMenu.setImage(GameData.getImage(15));
    listMenu.setLines(12, strings);
    listMenu.setListMode(0);
    listMenu.setBounds(10, 10, 220, 220);
    listMenu.setAlignment(1);
    listMenu.state = 1;
    touchEnabled = 1;
    canGoBack = 0;
    menuMode = 1;
    activePanel = listMenu;
    keys[0] = -1;
    keys[1] = -1;
    GameData.playMusic(2);
    phase = 0;
    stack.push(841);
    stack.push(835);
  }

  private void saveAndExit() {
    DataOutputStream groupElement = Messenger.openOutputStream(0, 0);
    SaveData.setShowOpening(0);
    SaveData.writeAll(groupElement);
    Messenger.flushAndSave();
    groupElement = null;
    stack.push(769);
    stack.push(837);
  }

  public void selectCell(int i, int j, int k) {
    selectCellWithBonus(i, j, k, 0);
  }

  /**
   * Stores the pending action for startUpgrade and fills the message box. For action 5, a unit
   * whose status bit 1 is clear shows a fixed label instead of its name. Other actions prefix the
   * name when the bonus is at least 10 or at most -10, with a different prefix when the unit's
   * stat is 3.
   */
  public void selectCellWithBonus(int cell, int action, int cost, int bonus) {
    int status = GameState.getStatus(cell);
    int n = cellMap.getUnitStat(cell, 2);
    String label = cellMap.getName(cell);
    selectedCell = cell;
    selectedAction = action;
    selectedCost = cost;
    selectedBonus = bonus;
    if (selectedAction == 5) {
      if ( (status & 0x1) == 0) {
        label = GameData.getString(163);
      }
    }
    else {
      StringBuffer buffer = new StringBuffer();
      if (bonus >= 10) {
        if (n == 3) {
          buffer.append(GameData.getString(16));
        }
        else {
          buffer.append(GameData.getString(14));
        }
      }
      else if (bonus <= -10) {
        if (n == 3) {
          buffer.append(GameData.getString(17));
        }
        else {
          buffer.append(GameData.getString(15));
        }
      }
      buffer.append(label);
      label = buffer.toString();
    }
    messageBox.setLabelAndValue(label, action, cost);
  }

  public void setKeys(int primary, int secondary) {
    owner.showMessage(primary, secondary);
  }
}
