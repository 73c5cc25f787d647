/*
 * Runs the farm map as a state machine: each getValue call pops one state code from the inherited
 * stack, runs that state's handler and lets it push the next state, often with a return state
 * queued beneath it. Handlers record draw codes per layer with insertValue, and draw then paints
 * layers 0 to 3, switching on each recorded code. enterStage builds and links the grid, items,
 * turn queue, farmer cursor and dog, then either restores a save or seeds a new game; leaveStage
 * releases them all. Overlay panels share the open, run and close states 835, 836 and 837, driven
 * by activePanel, panelKeys, drawMapBehind, showSoftKeys and releaseOnClose, which each start
 * method sets before pushing its follow-up state and then 835. Ending a day passes through the
 * dialog states, where processTurn advances weather and season and saveGame writes the result.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A handler that wants to come back to a state pushes that state first and then the state to run
 * next, so the shared panel states can pop their return target when their animation finishes.
 */
public class GameScreen
    extends ValueTable
    implements ScreenMetrics, Updatable {
  /**
   * Next state for each menu entry, indexed by the menu's selected index in handleMenu. Index 0
   * also pushes 769 so the map resumes after that state finishes.
   */
  private int[] menuStates = {
      802, 775, 779, 783, 822, 787, 824};
  /**
   * leaveStage releases these image ids together when the map is torn down.
   */
  public static final int[] stageTiles = {
      6, 14, 17, 20, 21, 23, 26, 28, 29, 32, 33, 36,
      39, 41, 42, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56,
      57, 58, 59, 60, 61, 62, 63, 64, 67, 68, 69};
  /**
   * startBag and startEncyclopedia load these ids, and closePanel releases them whenever any panel
   * finishes closing, whichever panel it was.
   */
  public static final int[] bonusTiles = {
      30, 31, 34, 35, 40};
  private GameState gameState = null;
  private CursorController farmer = null;
  private EnemyActor dog = null;
  private AnimatedSprite pathView = null;
  private TurnQueue days = null;
  private BattleRules gridModel = null;
  private ItemData plants = null;
  private SlotManager groupManager = null;
  private SlotMenu menuPanel = null;
  private CategoryListScreen bagPanel = null;
  private HandScreen forecastPanel = null;
  private AnimatedGridScreen dialogBox = null;
  private TextDialog messageBox = null;
  private TextDialog resultBox = null;
  private CardPanel cardPanel = null;
  private MenuPanel encyclopediaPanel = null;
  private OptionsScreen optionsPanel = null;
  private ScoreScreen statusView = null;
  private RewardPageView helpView = null;
  private ItemPanel softKeyBar = null;
  private ListPanel listMenu = null;
  private DialogPanel levelUpPanel = null;
  private CheckInPanel infoPanel = null;
  /**
   * The overlay that states 835, 836 and 837 step and paint through draw code 526; every start
   * method assigns it before pushing 835.
   */
  private Sprite activePanel = null;
  private Random random = null;
  /**
   * View position passed to the grid, farmer and dog on each map tick; updateStage and loadGame
   * keep x within 128..800 and y within 64..736.
   */
  private int[] screenPos = null;
  /**
   * Soft-key ids that openPanel applies once the panel has opened, and that closeListMenu applies
   * when it re-enters 836 directly.
   */
  private int[] panelKeys = null;
  /**
   * Rows of kind and count read in enterStage; a new game in start mode 0 grants exactly these
   * items.
   */
  private int[][] startItems = null;
  /**
   * When 1, refreshHud replays the season music; screens that play their own tune set it back to
   * 1.
   */
  private int restartMusic;
  /**
   * selectedCell, selectedAction, selectedCost and selectedBonus hold the pending action recorded
   * by selectCellWithBonus until applyAction runs in state 813.
   */
  private int selectedCell;
  private int selectedAction;
  private int selectedCost;
  private int selectedBonus;
  /**
   * Counts getValue calls since enterStage reset it to 0.
   */
  private int tickCount;
  /**
   * Overview animation frame, cycling 0..15 in handleOverview and passed to the farmer mark and
   * the dog drawing.
   */
  private int animFrame;
  /**
   * When 1, the panel states also queue the map, actors and menu on layers 0 and 1 so the panel is
   * drawn over the live map; when 0 only the panel is painted.
   */
  public int drawMapBehind;
  /**
   * When 1, runPanel also queues the soft-key bar (code 531) while the panel takes input.
   */
  private int showSoftKeys;
  /**
   * When 1, closePanel releases activePanel and clears it; the shared message box and the options
   * panel are opened with 0 so they survive closing.
   */
  private int releaseOnClose;
  /**
   * Progress count for the loading label in leaveStage; its value modulo 4 picks the dots.
   */
  private int loadedCount;
  public static boolean soundOn = true;
  public static boolean cheatEnabled = false;
  /**
   * Enables the extra right soft key 249 in the menu, and lets key 18 in handleMenu run
   * SettingsScreen.
   */
  public static boolean debugMode = false;
  public int difficulty = 3;

  /**
   * No cell, action or cost is selected yet (-1); the model objects stay null until state 768 runs
   * enterStage.
   */
  public GameScreen(int id, GameCanvas2 canvas) {
    super(id, canvas);
    screenPos = new int[2];
    panelKeys = new int[2];
    restartMusic = 1;
    selectedCell = -1;
    selectedAction = -1;
    selectedCost = -1;
    drawMapBehind = 0;
    showSoftKeys = 0;
    random = new Random();
  }

  /**
   * One step: clears the queued draw codes, pops and runs one state, counts the tick and sorts the
   * codes the handler queued. It returns -1 except for state 842, which returns the state left
   * beneath it after leaving the stage, such as 256 pushed by handleOptions or showTitle. A popped
   * code with no case pushes nothing.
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
      // 769 sets soft keys and music once on the way back to the map, then falls into 770, which
      // updateStage keeps pushing while the map runs.
      case 769:
        refreshHud();
      case 770:
        updateStage(arg);
        break;
      // 771 builds the menu once and then shares 772's opening-animation step in the same tick.
      case 771:
        initMenu();
      case 772:
        openMenu();
        break;
      case 773:
        handleMenu(arg);
        break;
      case 774:
        closeMenu();
        break;
      case 775:
        startBag();
        break;
      case 778:
        handleBag();
        break;
      case 779:
        startForecast();
        break;
      case 782:
        returnToMap();
        break;
      case 783:
        startEncyclopedia();
        break;
      case 786:
        closeEncyclopedia();
        break;
      case 787:
        startOptions();
        break;
      case 791:
        handleOptions();
        break;
      // 792 builds the confirm list and falls into 793, which handleListMenu repeats until the
      // list has opened.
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
        startOverview();
        break;
      case 798:
        handleOverview(arg);
        break;
      // 802, 822 and 824 likewise create their screen and fall into the per-tick handler of 803,
      // 823 and 825, which those handlers push again until they finish.
      case 802:
        startDialog();
      case 803:
        handleDialog();
        break;
      case 804:
        advanceDay();
        break;
      case 805:
        handleDialogKey(arg);
        break;
      case 806:
        handleDialogEnd();
        break;
      case 810:
        startMessageBox();
        break;
      case 813:
        applyAction();
        break;
      case 814:
        startCard();
        break;
      case 817:
        closeCard();
        break;
      case 818:
        startLevelUp();
        break;
      case 821:
        closeLevelUp();
        break;
      case 822:
        startStatus();
      case 823:
        handleStatus(arg);
        break;
      case 824:
        startHelp();
      case 825:
        handleHelp(arg);
        break;
      case 826:
        startResultBox();
        break;
      case 827:
        closeResultBox();
        break;
      case 828:
        startEndPage();
        break;
      case 829:
        showTitle();
        break;
      case 831:
        startCompletePage();
        break;
      case 834:
        finishCompletePage();
        break;
      case 835:
        openPanel();
        break;
      case 836:
        runPanel(arg);
        break;
      case 837:
        closePanel();
        break;
      case 838:
        startReward();
        break;
      case 839:
        finishReward();
        break;
      case 840:
        startOpeningList();
        break;
      case 841:
        closeOpeningList();
        break;
      // This is the only state whose result reaches the caller of getValue.
      case 842:
        leaveStage();
        nextState = stack.pop();
        break;
    }
    tickCount++;
    sortAll();
    return nextState;
  }

  /**
   * Layers are painted in order 0 to 3, so codes queued on a higher layer cover those on lower
   * ones.
   */
  public void draw(Graphics g) {
    for (int i = 0; i < 4; i++) {
      paintLayer(i, g);
    }
  }

  /**
   * Each draw code in the layer selects one element; panel codes skip painting when that panel is
   * not built.
   */
  public void paintLayer(int layer, Graphics g) {
    // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so each image position names its
    // top-left corner.
    int anchor = 20;
    for (int j = 0; j < super.counts[layer]; j++) {
      switch (values[layer][j]) {
        // Fills the whole screen with one colour behind the map.
        case 512:
          GraphicsHelper.setColor(g, 20224);
          style.fillRect(g, 0, 0, ScreenMetrics.width, ScreenMetrics.height);
          break;
        // Map layer: the grid, then two fixed map features moved to screen coordinates by
        // subtracting the view position, drawn only when the view is near them.
        case 513:
          gridModel.render(g);
          if ( (gridModel.getDirection() == 0) && (screenPos[1] < 160) &&
              (screenPos[0] > 512)) {
            // For example, view 600, 100 places the path sprite at 192, 4.
            int x = 672 - screenPos[0] + 120;
            int y = 0 - screenPos[1] + 104;
            pathView.setOriginX(x);
            pathView.setOriginY(y);
            pathView.draw(g, style);
          }
          // At the starting view 480, 64 this draws image 65 at 8, 0.
          if ( (screenPos[1] < 192) && (screenPos[0] > 256) &&
              (screenPos[0] < 704)) {
            Image image = GameData.getImage(65);
            int x = 576 - screenPos[0] - 88;
            int y = 64 - screenPos[1];
            style.drawImage(g, image, x, y, anchor);
          }
          break;
        // Actor layer, drawn over the map: the dog while its mode is 0, the farmer cursor, the
        // second path-sprite position used when the grid direction is 1, overlays, weather tiles
        // and the day display.
        case 514: {
          if (dog.getMode() == 0) {
            dog.paint(g);
          }
          farmer.paintCursor(g);
          if ( (gridModel.getDirection() == 1) && (screenPos[1] > 544) &&
              (screenPos[0] < 352)) {
            // For example, view 200, 600 places the path sprite at 80, 320.
            int x = 160 - screenPos[0] + 120;
            int y = 800 - screenPos[1] + 120;
            pathView.setOriginX(x);
            pathView.setOriginY(y);
            pathView.draw(g, style);
          }
          dog.paintOverlay(g);
          farmer.paintHint(g);
          // srcX picks the 32-pixel-wide source frame. It stays 0 for weathers other than 2 and 3,
          // and then the scatter loop below draws nothing.
          int weather = days.getWeather();
          int srcX = 0;
          if (weather == 2) {
            srcX = 132;
          }
          if (weather == 3) {
            srcX = 164;
          }
          // Scatter 25 randomly jittered tiles over a 5x5 grid
          Image image = GameData.getImage(69);
          for (int cell = 0; (cell < 25) && (srcX > 0); cell++) {
            // The mask clears the sign bit so the modulo gives 0..59, placing each tile up to 30
            // pixels either side of its cell corner on a 60-pixel grid. Cell 7 (column 2, row 1)
            // with dx 10 and dy 50 draws at 100, 80. New offsets are drawn on every paint.
            int dx = (random.nextInt() & 0x7fffffff) % 60;
            int x = cell % 5 * 60 - 30 + dx;
            int dy = (random.nextInt() & 0x7fffffff) % 60;
            int y = cell / 5 * 60 - 30 + dy;
            style.drawImageSection(g, image, x, y, srcX, 0, 32, 32, anchor);
          }
          days.paint(g);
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
          if (statusView != null) {
            statusView.paint(g);
          }
          break;
        case 525:
          if (helpView != null) {
            helpView.paint(g);
          }
          break;
        case 526:
          if (activePanel != null) {
            activePanel.paint(g);
          }
          break;
        // Overview map used by states 796 and 798.
        case 527:
          gridModel.renderOverview(g);
          farmer.paintOverviewMark(g, animFrame);
          dog.draw(g, animFrame);
          days.paint(g);
          break;
        case 529:
          if (dialogBox != null) {
            dialogBox.paint(g);
          }
          break;
        case 531:
          // softKeyBar exists from enterStage until the end of leaveStage, which clears all codes
          // before releasing it.
          softKeyBar.paint(g);
          break;
      }
    }
  }

  /**
   * Builds every model the map needs, links them, then either restores the saved game or seeds a
   * new one, and pushes a single next state: 769 for the map or 840 for the opening text.
   */
  public void enterStage() {
    int nextState = 840;
    gameState = GameState.getInstance();
    try {
      startItems = GameData.readIntTable(99);
      days = new TurnQueue();
      // The turn queue is loaded from stream 96 and reset, and its weather and season reach the
      // grid before any unit is placed.
      DataInputStream input = GameData.openStream(96);
      days.load(input);
      input.close();
      input = null;
      days.reset();
      int weather = days.getWeather();
      int season = days.getSeason();
      plants = new ItemData();
      plants.loadData();
      groupManager = new SlotManager();
      gridModel = new BattleRules();
      gridModel.loadLevel();
      gridModel.setWeather(weather, season);
      gridModel.setItemManager(plants);
      gridModel.setGroupManager(groupManager);
      // plants and gridModel refer to each other, so both are created before either is linked.
      plants.setRules(gridModel);
      screenPos[0] = 480;
      screenPos[1] = 64;
      int farmerType = SaveData.getFarmer();
      farmer = new CursorController(this);
      farmer.setTileMap(gridModel);
      farmer.setItemData(plants);
      farmer.setGroupManager(groupManager);
      // Farmer part data is chosen by the saved farmer type; its sequences come from one shared
      // stream, 78.
      DataInputStream inputStream = GameData.openStream(76 + farmerType);
      farmer.readParts(inputStream);
      inputStream.close();
      inputStream = null;
      inputStream = GameData.openStream(78);
      farmer.readSequences(inputStream);
      inputStream.close();
      inputStream = null;
      // The value from getType sizes the frame array loaded below.
      int frameCount = farmer.getType();
      Image[] images = new Image[frameCount];
      for (int index = 0; index < frameCount; index++) {
        // Farmer images are consecutive ids starting at 2 plus the farmer type.
        images[index] = GameData.getImage(2 + farmerType + index);
      }
      farmer.setFrames(images);
      farmer.reset();
      // The farmer starts at the same point as the view.
      farmer.position[0] = screenPos[0];
      farmer.position[1] = screenPos[1];
      farmer.setScreenPosition(screenPos);
      int dogType = SaveData.getDog();
      // Example: dog colour 3 and dog type 1 give patchOffset 7, so the images are patched from 141
      // and 149.
      int patchOffset = SaveData.getDogColor() + dogType * 4;
      dog = new EnemyActor(this);
      dog.setMap(gridModel);
      inputStream = GameData.openStream(80 + dogType);
      dog.readParts(inputStream);
      inputStream.close();
      inputStream = null;
      inputStream = GameData.openStream(82);
      dog.readSequences(inputStream);
      inputStream.close();
      inputStream = null;
      frameCount = dog.getType();
      Image[] unitImages = new Image[frameCount];
      GameData.patchImage(4 + dogType, 134 + patchOffset);
      GameData.patchImage(73 + dogType, 142 + patchOffset);
      for (int index = 0; index < frameCount; index++) {
        unitImages[index] = GameData.getImage(4 + dogType + index);
      }
      dog.setFrames(unitImages);
      dog.start();
      dog.position[0] = 416;
      dog.position[1] = 96;
      dog.setScreenPosition(screenPos);
      // Farmer, dog and grid are wired to each other here, before the first update can run.
      farmer.setDog(dog);
      dog.setFarmer(farmer);
      gridModel.setDog(dog);
      pathView = new AnimatedSprite();
      inputStream = GameData.openStream(84);
      pathView.readParts(inputStream);
      inputStream.close();
      inputStream = null;
      inputStream = GameData.openStream(85);
      pathView.readSequences(inputStream);
      inputStream.close();
      inputStream = null;
      frameCount = pathView.getType();
      images = new Image[frameCount];
      for (int index = 0; index < frameCount; index++) {
        images[index] = GameData.getImage(67 + index);
      }
      pathView.setFrames(images);
      pathView.playSequence(0);
      System.gc();
      messageBox = new TextDialog();
      messageBox.setImage(GameData.getImage(24));
      messageBox.setBounds(8, 154, 224, 62);
      softKeyBar = new ItemPanel();
      restartMusic = 1;
      System.gc();
      // A 0 here is what saveGame records, so this branch restores the saved streams and goes
      // straight to the map.
      if (SaveData.getNoSavedGame() == 0) {
        GameState.resetState();
        loadGame();
        // Direction 1 plays sequence 0 and direction 0 plays sequence 1, the same mapping
        // processTurn uses.
        int turnType = gridModel.getDirection();
        if (turnType == 1) {
          pathView.playSequence(0);
        }
        if (turnType == 0) {
          pathView.playSequence(1);
        }
        gridModel.refreshGroups();
        nextState = 769;
      }
      else {
        // A new game patches these four images with the base ids, the same ids loadGame uses for
        // season 0.
        GameData.patchImage(43, 114);
        GameData.patchImage(44, 119);
        GameData.patchImage(65, 124);
        GameData.patchImage(66, 129);
        // Place three groups of each of the first three types on random free cells
        for (int type = 0; type < 3; type++) {
          for (int count = 0; count < 3; count++) {
            int[][] freeCells = gridModel.findFreeCells();
            // An empty free-cell list would make this modulo throw, ending setup through the catch
            // below.
            int pick = (random.nextInt() & 0x7fffffff) % freeCells.length;
            int cellX = freeCells[pick][0];
            int cellY = freeCells[pick][1];
            gridModel.spawnGroupAt(type, cellX, cellY);
          }
        }
        // Type 3 always gets one group at the fixed cell 2, 13.
        gridModel.spawnGroupAt(3, 2, 13);
        GameState.resetState();
        if (SaveData.getStartMode() == 0) {
          // All 130 entries are cleared first, so that only the rows listed in startItems end up
          // with status 1 and their count.
          for (int kind = 0; kind < 130; kind++) {
            GameState.setItemCount(kind, 0);
            GameState.setStatus(kind, 0);
          }
          for (int row = 0; row < startItems.length; row++) {
            int kind = startItems[row][0];
            GameState.setItemCount(kind, startItems[row][1]);
            GameState.setStatus(kind, 1);
          }
          // Kind 0 ends with status 3 in both start modes.
          GameState.setStatus(0, 3);
        }
        else {
          for (int kind = 0; kind < 130; kind++) {
            GameState.setStatus(kind, 1);
            int stat = plants.getUnitStat(kind, 2);
            // Stat values 2 and 5 keep their status of 1 but do not get a count of 100.
            if ( (stat == 2) || (stat == 5)) {
              continue;
            }
            GameState.setItemCount(kind, 100);
          }
          GameState.setStatus(0, 3);
        }
        // With 1, the opening text runs first (840), and closeOpeningList then returns to the map
        // through 769.
        if (SaveData.getShowOpening() == 1) {
          nextState = 840;
        }
        else {
          nextState = 769;
        }
      }
      System.gc();
      // Runs after either branch, so the grid gets the final view position, including one clamped
      // by loadGame.
      gridModel.setViewPos(screenPos);
      owner.setRepeatDelays(0, 0);
      GameCanvas2.resetKeyRepeater();
    }
    catch (Exception e) {}
    tickCount = 0;
    stack.push(nextState);
  }

  /**
   * One map tick: animate the world, let the farmer handle the key, move the view with the farmer,
   * then queue the map, actors, menu and soft-key bar. processKey returns -1 to stay on the map
   * (770) or the state to open; for 802, 769 is pushed beneath it so the map refreshes after the
   * day dialog.
   */
  public void updateStage(int arg) {
    gridModel.updateCells();
    plants.randomizeFrames();
    pathView.advanceFrame();
    dog.update();
    int nextState = farmer.processKey(arg);
    farmer.fillInfoPanel(softKeyBar);
    int x = farmer.position[0];
    int y = farmer.position[1];
    // The view follows the farmer only while each coordinate is in range; a farmer at x 900 leaves
    // screenPos[0] at its previous value.
    if ( (x >= 128) && (x <= 800)) {
      screenPos[0] = x;
    }
    if ( (y >= 64) && (y <= 736)) {
      screenPos[1] = y;
    }
    gridModel.setViewPos(screenPos);
    dog.setScreenPosition(screenPos);
    farmer.setScreenPosition(screenPos);
    if (nextState == -1) {
      nextState = 770;
    }
    else {
      if (nextState == 802) {
        stack.push(769);
      }
      // Any state change clears the soft-key items fillInfoPanel just wrote.
      softKeyBar.clearItems();
    }
    insertValue(0, 512);
    insertValue(0, 513);
    insertValue(1, 514);
    insertValue(2, 519);
    insertValue(3, 531);
    stack.push(nextState);
  }

  /**
   * Releases the stage objects and images, then preloads the menu images while painting only the
   * background and soft-key bar, ticking a frame after each image so the loading label moves.
   * softKeyBar is released last because the loop still writes its label.
   */
  public void leaveStage() {
    farmer.release();
    farmer = null;
    dog.release();
    dog = null;
    pathView.release();
    pathView = null;
    gridModel.release();
    gridModel = null;
    plants.unload();
    plants = null;
    groupManager.release();
    groupManager = null;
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
    panelKeys = null;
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
    // Only the background and bar are queued for the loading frames; sortAll runs here because
    // getValue's own sort comes only after this method returns.
    insertValue(0, 512);
    insertValue(3, 531);
    sortAll();
    owner.tickFrame();
    try {
      System.gc();
    }
    catch (Exception e) {}
    loadedCount = 0;
    // Preload the menu sprites, updating the loading label after each one
    for (int index = 0; index < MainMenuScreen.menuImageIds.length; index++) {
      GameData.loadImage(MainMenuScreen.menuImageIds[index]);
      loadedCount++;
      // loadedCount 5, for example, picks loadingDots[1].
      softKeyBar.setLabelText(0,
                              new StringBuffer()
                              .append(GameData.getString(182)).append(
          MainMenuScreen.loadingDots[loadedCount % 4]).toString());
      owner.tickFrame();
    }
    // Codes are cleared before softKeyBar is released, since code 531 paints it without a null
    // check.
    clearAll();
    softKeyBar.release();
    softKeyBar = null;
    release();
  }

  /**
   * Runs on return to the map (769) before falling into 770. A targeting farmer gets only left
   * soft key 45; otherwise 43 and 44 are shown.
   */
  public void refreshHud() {
    int season = days.getSeason();
    if (farmer.isTargeting()) {
      owner.setSoftKeys(45, -1);
    }
    else {
      owner.setSoftKeys(43, 44);
    }
    // Music restarts only when restartMusic is 1, that is after something else has played.
    // Setting it to 0 stops it from restarting on every HUD refresh.
    if (restartMusic == 1) {
      // Season music ids start at 2, so season 1 plays 3.
      GameData.playMusic(2 + season);
      restartMusic = 0;
    }
    softKeyBar.clearItems();
    owner.setRepeatDelays(0, 0);
    System.gc();
  }

  /**
   * Writes stream 2 in a fixed order that loadGame reads back in the same order, so both must
   * change together; then records in stream 0 that a save exists.
   */
  public void saveGame() {
    DataOutputStream output = Messenger.openOutputStream(2, 0);
    farmer.save(output);
    dog.save(output);
    gridModel.save(output);
    plants.save(output);
    groupManager.save(output);
    days.save(output);
    gameState.saveState(output);
    Messenger.flushAndSave();
    output = null;
    output = Messenger.openOutputStream(0, 0);
    SaveData.setNoSavedGame(0);
    SaveData.writeAll(output);
    Messenger.flushAndSave();
    output = null;
  }

  /**
   * Reads stream 2 in saveGame's order, reapplies weather to the grid and the season images, and
   * clamps the view around the restored farmer. A farmer at 900, 30 gives a view of 800, 64.
   */
  public void loadGame() {
    DataInputStream input = Messenger.openStream(2, 0);
    farmer.load(input);
    dog.load(input);
    gridModel.load(input);
    plants.load(input);
    groupManager.load(input);
    days.restore(input);
    gameState.loadState(input);
    Messenger.closeStreams();
    input = null;
    int weather = days.getWeather();
    int season = days.getSeason();
    gridModel.setWeather(weather, season);
    // Weather 3 uses fixed image ids, whatever the season is. Other weathers offset the ids by the
    // season, for example season 2 gives 116, 121, 126 and 131.
    if (weather == 3) {
      GameData.patchImage(43, 118);
      GameData.patchImage(44, 123);
      GameData.patchImage(65, 128);
      GameData.patchImage(66, 133);
    }
    else {
      GameData.patchImage(43, 114 + season);
      GameData.patchImage(44, 119 + season);
      GameData.patchImage(65, 124 + season);
      GameData.patchImage(66, 129 + season);
    }
    int x = farmer.position[0];
    int y = farmer.position[1];
    if (x < 128) {
      screenPos[0] = 128;
    }
    else if (x > 800) {
      screenPos[0] = 800;
    }
    else {
      screenPos[0] = x;
    }
    if (y < 64) {
      screenPos[1] = 64;
    }
    else if (y > 736) {
      screenPos[1] = 736;
    }
    else {
      screenPos[1] = y;
    }
    dog.setScreenPosition(screenPos);
    farmer.setScreenPosition(screenPos);
  }

  /**
   * Builds the slot menu in opening state 1 and turns on key repeat with 300 and 100; the map runs
   * with 0, 0.
   */
  public void initMenu() {
    menuPanel = new SlotMenu();
    menuPanel.setImage(GameData.getImage(15));
    menuPanel.setBounds(5, 161, 230, 42);
    menuPanel.state = 1;
    owner.setSoftKeys(-1, -1);
    owner.setRepeatDelays(300, 100);
  }

  /**
   * Waits for the slot menu's opening animation. When it reports 1, input moves to handleMenu.
   */
  public void openMenu() {
    int nextState = 772;
    gridModel.updateCells();
    plants.randomizeFrames();
    pathView.advanceFrame();
    dog.update();
    farmer.processKey( -1);
    if (menuPanel.getFrame( -1) == 1) {
      softKeyBar.setLabelId(0, -1);
      softKeyBar.setLabelId(1, 171);
      if (debugMode) {
        owner.setSoftKeys(46, 249);
      }
      else {
        owner.setSoftKeys(46, -1);
      }
      GameCanvas2.resetKeyRepeater();
      nextState = 773;
    }
    dog.setScreenPosition(screenPos);
    insertValue(0, 512);
    insertValue(0, 513);
    insertValue(1, 514);
    insertValue(2, 519);
    stack.push(nextState);
  }

  /**
   * The map keeps animating with no input (key -1) while the menu takes keys. The selection before
   * getFrame is kept to spot a change and update the hint label.
   */
  public void handleMenu(int key) {
    int nextState = 773;
    boolean wasOpen = menuPanel.isOpen();
    gridModel.updateCells();
    plants.randomizeFrames();
    pathView.advanceFrame();
    dog.update();
    farmer.processKey( -1);
    int previous = menuPanel.getSelected();
    // A confirmed entry leads to the state in menuStates. Only entry 0 goes back to the map
    // without playing music or setting restartMusic.
    if (menuPanel.getFrame(key) == 1) {
      int selected = menuPanel.getSelected();
      nextState = menuStates[selected];
      if (selected == 0) {
        farmer.setAutoMode(0);
        stack.push(769);
      }
      else {
        GameData.playMusic(1);
        restartMusic = 1;
        owner.setSoftKeys( -1, -1);
      }
    }
    else {
      int selected = menuPanel.getSelected();
      if (previous != selected) {
        // The hint label follows the highlighted entry; entry 2 shows label 173.
        softKeyBar.setLabelId(1, 171 + selected);
      }
      if (menuPanel.state == 6) {
        softKeyBar.clearItems();
      }
      if ( (menuPanel.isOpen() == true) && (wasOpen == false)) {
        owner.setSoftKeys( -1, -1);
      }
      // Key 17 while the menu reports not open starts the closing animation (state 6) and hands
      // over to closeMenu in 774 with music 11.
      if ( (key == 17) && (menuPanel.isOpen() != true)) {
        softKeyBar.clearItems();
        GameData.playMusic(11);
        menuPanel.state = 6;
        nextState = 774;
        owner.setSoftKeys( -1, -1);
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
    dog.setScreenPosition(screenPos);
    insertValue(0, 512);
    insertValue(0, 513);
    insertValue(1, 514);
    insertValue(2, 519);
    insertValue(3, 531);
    stack.push(nextState);
  }

  /**
   * Animates until the menu reports 1, then releases it, restores the map key settings and returns
   * to 769. Closing here sets auto mode 1, while choosing entry 0 in handleMenu sets 0.
   */
  public void closeMenu() {
    int nextState = 774;
    gridModel.updateCells();
    plants.randomizeFrames();
    pathView.advanceFrame();
    dog.update();
    farmer.processKey( -1);
    if (menuPanel.getFrame( -1) == 1) {
      menuPanel.release();
      menuPanel = null;
      GameCanvas2.resetKeyRepeater();
      owner.setRepeatDelays(0, 0);
      farmer.setAutoMode(1);
      nextState = 769;
    }
    dog.setScreenPosition(screenPos);
    insertValue(0, 512);
    insertValue(0, 513);
    insertValue(1, 514);
    insertValue(2, 519);
    stack.push(nextState);
  }

  /**
   * Repeats 835 until activePanel reports 1, then applies panelKeys and moves to 836. The panel
   * goes on layer 2; with drawMapBehind the map and menu go on layers 0 and 1 under it.
   */
  public void openPanel() {
    int nextState = 835;
    if (activePanel.getFrame( -1) == 1) {
      GameCanvas2.resetKeyRepeater();
      setKeys(panelKeys[0], panelKeys[1]);
      nextState = 836;
    }
    insertValue(2, 526);
    if (drawMapBehind == 1) {
      insertValue(0, 512);
      insertValue(0, 513);
      insertValue(1, 514);
      insertValue(1, 519);
    }
    stack.push(nextState);
  }

  /**
   * Feeds the key to the panel each tick; once it reports 1, the soft keys are cleared and the
   * state the start method queued below 835 is popped, such as 778 for the bag.
   */
  public void runPanel(int arg) {
    int nextState = 836;
    if (activePanel.getFrame(arg) == 1) {
      setKeys( -1, -1);
      nextState = stack.pop();
      DeviceInfo.locale = new StringBuffer().append(DeviceInfo.locale).append(
          "-KS").toString();
    }
    insertValue(2, 526);
    if (drawMapBehind == 1) {
      insertValue(0, 512);
      insertValue(0, 513);
      insertValue(1, 514);
      insertValue(1, 519);
    }
    if (showSoftKeys == 1) {
      insertValue(3, 531);
    }
    stack.push(nextState);
  }

  /**
   * State 837 waits for the panel's closing animation, then pops the state queued below it. Only
   * panels opened with releaseOnClose 1 are released here. The bonus images are always released.
   */
  public void closePanel() {
    int nextState = 837;
    if (activePanel.getFrame( -1) == 1) {
      if (releaseOnClose == 1) {
        activePanel.release();
        activePanel = null;
      }
      GameData.releaseImages(bonusTiles);
      GameCanvas2.resetKeyRepeater();
      nextState = stack.pop();
    }
    else {
      // After closing, code 526 is no longer queued, so this frame shows only the map layers when
      // drawMapBehind is 1.
      insertValue(2, 526);
    }
    if (drawMapBehind == 1) {
      insertValue(0, 512);
      insertValue(0, 513);
      insertValue(1, 514);
      insertValue(1, 519);
    }
    stack.push(nextState);
  }

  /**
   * Pushing 778 before 835 makes runPanel's pop land on handleBag once the bag has taken its
   * input.
   */
  private void startBag() {
    GameData.loadImages(bonusTiles);
    bagPanel = new CategoryListScreen();
    bagPanel.setImage(GameData.getImage(24));
    bagPanel.setBounds(8, 70, 224, 136);
    bagPanel.setItemSource(plants);
    bagPanel.setItemValues(GameState.getItemCounts());
    bagPanel.state = 1;
    softKeyBar.setLabelId(0, -1);
    softKeyBar.setLabelId(1, 55);
    softKeyBar.setLabelId(2, 48);
    softKeyBar.setLabelId(3, 44);
    drawMapBehind = 0;
    showSoftKeys = 1;
    releaseOnClose = 1;
    activePanel = bagPanel;
    panelKeys[0] = 46;
    panelKeys[1] = -1;
    stack.push(778);
    stack.push(835);
  }

  /**
   * A chosen item below 0 means none; otherwise the farmer starts targeting it. 769 is queued
   * under 837 so the map resumes after the close animation.
   */
  private void handleBag() {
    int item = bagPanel.getChosenItem();
    if (item >= 0) {
      farmer.startTargeting(item);
    }
    stack.push(769);
    stack.push(837);
  }

  /**
   * Shows the queue head with its weather and season arrays, without the map behind and without
   * soft keys.
   */
  private void startForecast() {
    int head = days.getHead();
    int[] weathers = days.getWeathers();
    int[] seasons = days.getSeasons();
    forecastPanel = new HandScreen();
    forecastPanel.setImage(GameData.getImage(24));
    forecastPanel.initScreen(0, 14, 65, 212, 76);
    forecastPanel.setCards(head, weathers, seasons);
    forecastPanel.setState(1);
    drawMapBehind = 0;
    showSoftKeys = 0;
    releaseOnClose = 1;
    activePanel = forecastPanel;
    panelKeys[0] = 46;
    panelKeys[1] = -1;
    stack.push(782);
    stack.push(835);
  }

  private void returnToMap() {
    stack.push(769);
    stack.push(837);
  }

  /**
   * The full-screen list is drawn over the live map, with the soft-key bar as its backdrop.
   */
  private void startEncyclopedia() {
    GameData.loadImages(bonusTiles);
    encyclopediaPanel = new MenuPanel(this);
    encyclopediaPanel.setBounds(0, 0, ScreenMetrics.width, ScreenMetrics.height);
    encyclopediaPanel.setTextRenderer(plants);
    encyclopediaPanel.buildItemLists();
    encyclopediaPanel.setBackdrop(softKeyBar);
    encyclopediaPanel.buildItemLists();
    encyclopediaPanel.state = 1;
    drawMapBehind = 1;
    showSoftKeys = 1;
    releaseOnClose = 1;
    softKeyBar.clearItems();
    activePanel = encyclopediaPanel;
    panelKeys[0] = 46;
    panelKeys[1] = -1;
    stack.push(786);
    stack.push(835);
  }

  private void closeEncyclopedia() {
    stack.push(769);
    stack.push(837);
  }

  /**
   * releaseOnClose 0 keeps optionsPanel for handleOptionPick and closeListMenu, which still step
   * it; handleOptions releases it itself on the normal exit.
   */
  private void startOptions() {
    softKeyBar.clearItems();
    softKeyBar.setLabelId(0, -1);
    softKeyBar.setLabelId(1, 55);
    softKeyBar.setLabelId(2, 48);
    softKeyBar.setLabelId(3, 49);
    optionsPanel = new OptionsScreen();
    optionsPanel.setImage(GameData.getImage(15));
    optionsPanel.setBounds(14, 54, 214, 140);
    optionsPanel.setEnabledMask(16);
    optionsPanel.state = 1;
    drawMapBehind = 0;
    showSoftKeys = 1;
    releaseOnClose = 0;
    activePanel = optionsPanel;
    panelKeys[0] = 46;
    panelKeys[1] = -1;
    stack.push(791);
    stack.push(835);
  }

  /**
   * Cursor 4 asks for confirmation: 842 with 256 beneath are queued under the confirm list 792, so
   * a yes leaves the stage and getValue returns 256. Any other cursor releases the options and
   * returns to the map.
   */
  private void handleOptions() {
    int nextState = 790;
    softKeyBar.clearItems();
    owner.setSoftKeys( -1, -1);
    switch (optionsPanel.getCursor()) {
      case 4:
        stack.push(256);
        stack.push(842);
        nextState = 792;
        break;
      default:
        optionsPanel.release();
        optionsPanel = null;
        stack.push(769);
        nextState = 837;
    }
    stack.push(nextState);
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
    int nextState = 793;
    if (listMenu.getFrame( -1) == 1) {
      softKeyBar.clearItems();
      softKeyBar.setLabelId(0, -1);
      softKeyBar.setLabelId(1, 55);
      softKeyBar.setLabelId(2, 48);
      softKeyBar.setLabelId(3, 51);
      nextState = 794;
    }
    insertValue(0, 526);
    insertValue(3, 523);
    stack.push(nextState);
  }

  /**
   * Index 0 starts closing the options panel and leaves 842 to run after the list closes. Another
   * index drops 842, restores the options panel (state 3), and queues 836 over 791 so options
   * input resumes. closeListMenu applies panelKeys because 836 is entered without openPanel.
   */
  private void handleOptionPick(int key) {
    int nextState = 794;
    if (listMenu.getFrame(key) == 1) {
      if (listMenu.getSelectedIndex() == 0) {
        optionsPanel.state = 6;
        panelKeys[0] = -1;
        panelKeys[1] = -1;
      }
      else {
        optionsPanel.state = 3;
        stack.pop();
        stack.push(791);
        stack.push(836);
        panelKeys[0] = 46;
        panelKeys[1] = -1;
      }
      softKeyBar.clearItems();
      owner.setSoftKeys( -1, -1);
      nextState = 795;
    }
    insertValue(0, 526);
    insertValue(3, 523);
    insertValue(3, 531);
    stack.push(nextState);
  }

  /**
   * Steps the options panel and the list together each tick; only the list reporting 1 pops the
   * queued state.
   */
  private void closeListMenu() {
    int nextState = 795;
    optionsPanel.getFrame( -1);
    if (listMenu.getFrame( -1) == 1) {
      listMenu.release();
      listMenu = null;
      setKeys(panelKeys[0], panelKeys[1]);
      nextState = stack.pop();
    }
    insertValue(0, 526);
    insertValue(3, 523);
    stack.push(nextState);
  }

  /**
   * Starts the overview at the current view with animFrame 0; handleOverview then repeats 798.
   */
  private void startOverview() {
    int weather = days.getWeather();
    int season = days.getSeason();
    gridModel.setWeather(weather, season);
    gridModel.setCursorPos(screenPos);
    animFrame = 0;
    owner.setSoftKeys( -1, 44);
    insertValue(0, 527);
    stack.push(798);
  }

  /**
   * Key 11 ends the day through 802 unless the farmer is busy, queuing 796 so the overview reopens
   * after the dialog; key 18 returns to the map. animFrame wraps from 15 back to 0.
   */
  private void handleOverview(int arg) {
    int nextState = 798;
    animFrame = (animFrame + 1) % 16;
    if (arg == 11) {
      if (!farmer.isBusy()) {
        GameData.playMusic(10);
        stack.push(796);
        nextState = 802;
      }
      else {
        GameData.playMusic(11);
      }
    }
    if (arg == 18) {
      GameData.playMusic(10);
      nextState = 769;
    }
    insertValue(0, 527);
    stack.push(nextState);
  }

  /**
   * While the day count is below the limit, units update with the old weather and season, then the
   * queue advances, possibly forced to one weather by active unit types. Otherwise the return
   * state is dropped and the end page starts. tilesChange is computed before advancing, from the
   * current and next values.
   */
  private boolean processTurn() {
    boolean tilesChange = hasStateChanged();
    if (days.getCount() < 9999998) {
      int weather = days.getWeather();
      int season = days.getSeason();
      plants.updateAll(weather, season);
      int forcedWeather = -1;
      // Checks run for 62, then 60, then 61, so when several are active the last match wins: 61
      // over 60 over 62.
      if (plants.hasActiveUnitOfType(62)) {
        forcedWeather = 3;
      }
      if (plants.hasActiveUnitOfType(60)) {
        forcedWeather = 2;
      }
      if (plants.hasActiveUnitOfType(61)) {
        forcedWeather = 0;
      }
      days.advance(forcedWeather);
      int newWeather = days.getWeather();
      int newSeason = days.getSeason();
      gridModel.updateTurn(days);
      int turnType = gridModel.getDirection();
      if (turnType == 1) {
        pathView.playSequence(0);
      }
      if (turnType == 0) {
        pathView.playSequence(1);
      }
      // season still holds the season from before the advance, so music changes only when the
      // season changes.
      if (season != newSeason) {
        GameData.playMusic(2 + newSeason);
      }
      if (tilesChange) {
        if (newWeather == 3) {
          GameData.patchImage(43, 118);
          GameData.patchImage(44, 123);
          GameData.patchImage(65, 128);
          GameData.patchImage(66, 133);
        }
        else {
          GameData.patchImage(43, 114 + newSeason);
          GameData.patchImage(44, 119 + newSeason);
          GameData.patchImage(65, 124 + newSeason);
          GameData.patchImage(66, 129 + newSeason);
        }
      }
      dog.decide(newWeather);
      farmer.resetCursor();
      dog.advanceFrame();
      farmer.advanceFrame();
      farmer.fillInfoPanel(softKeyBar);
    }
    else {
      // Drops the return state (769 or 796) so that, after the dialog ends, handleDialogEnd pops
      // the end page's 835 instead.
      stack.pop();
      if (tilesChange) {
        int weather = days.getWeather();
        int season = days.getSeason();
        if (weather == 3) {
          GameData.patchImage(43, 118);
          GameData.patchImage(44, 123);
          GameData.patchImage(65, 128);
          GameData.patchImage(66, 133);
        }
        else {
          GameData.patchImage(43, 114 + season);
          GameData.patchImage(44, 119 + season);
          GameData.patchImage(65, 124 + season);
          GameData.patchImage(66, 129 + season);
        }
      }
      startEndPage();
    }
    gridModel.setViewPos(screenPos);
    dog.setScreenPosition(screenPos);
    farmer.setScreenPosition(screenPos);
    // Peeks at the state that will follow the dialog to queue the right background for this frame.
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
        gridModel.setCursorPos(screenPos);
        insertValue(0, 527);
        break;
    }
    System.gc();
    return true;
  }

  private boolean hasStateChanged() {
    boolean changed = false;
    // A change counts when the current season differs from the next one, or when exactly one of
    // the current and next weathers is 3.
    if ( (days.getWeather() == 3) != (days.getNextWeather() == 3)) {
      changed = true;
    }
    if (days.getSeason() != days.getNextSeason()) {
      changed = true;
    }
    return changed;
  }

  /**
   * Records the day count as elapsed and shows the best unit with the farmer's title string; title
   * 2, for example, uses string 85. It falls through to handleDialog in the same tick.
   */
  private void startDialog() {
    owner.setSoftKeys( -1, -1);
    GameState.setElapsed(days.getCount());
    int elapsed = GameState.getElapsed();
    int bestKind = GameState.selectBestUnit();
    String unlockName = GameData.getString(83 + GameState.getTitle(SaveData.getFarmer()));
    dialogBox = new AnimatedGridScreen();
    dialogBox.setSelectedIndex(elapsed);
    dialogBox.setMessage(plants.getName(bestKind), unlockName);
    dialogBox.setBounds(0, 0, ScreenMetrics.width, ScreenMetrics.height);
    dialogBox.mode = 1;
  }

  /**
   * When the opening animation ends, frees the four season images if the coming advance changes
   * them, shows the saving label and moves to 804, where the turn and save run.
   */
  private void handleDialog() {
    int nextState = 803;
    if (dialogBox.getFrame( -1) == 1) {
      softKeyBar.clearItems();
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
      owner.setSoftKeys( -1, -1);
      dialogBox.mode = 3;
      nextState = 804;
    }
    insertValue(1, 529);
    stack.push(nextState);
  }

  /**
   * Runs the turn and the save in one tick, so the saved stream already holds the new day, then
   * waits for a key in 805 with right soft key 50.
   */
  private void advanceDay() {
    int nextState = 805;
    processTurn();
    saveGame();
    softKeyBar.clearItems();
    softKeyBar.setLabelText(0, GameData.getString(181));
    GameCanvas2.resetKeyRepeater();
    owner.setSoftKeys( -1, 50);
    dialogBox.mode = 3;
    insertValue(1, 529);
    stack.push(nextState);
  }

  /**
   * A confirming key switches the dialog to its closing mode 4 and moves to 806.
   */
  private void handleDialogKey(int key) {
    int nextState = 805;
    if (dialogBox.getFrame(key) == 1) {
      owner.setSoftKeys( -1, -1);
      dialogBox.mode = 4;
      nextState = 806;
    }
    insertValue(0, 529);
    insertValue(3, 531);
    stack.push(nextState);
  }

  /**
   * peek leaves the return state on the stack for the pop once the closing animation reports 1.
   */
  private void handleDialogEnd() {
    int nextState = 806;
    if (dialogBox.getFrame( -1) == 1) {
      dialogBox.release();
      dialogBox = null;
      GameCanvas2.resetKeyRepeater();
      nextState = stack.pop();
    }
    else {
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
    stack.push(nextState);
  }

  /**
   * Shows the shared message box filled by selectCellWithBonus; with releaseOnClose 0 it is
   * reused, and 813 applies the action after it closes.
   */
  private void startMessageBox() {
    messageBox.state = 1;
    drawMapBehind = 1;
    showSoftKeys = 0;
    releaseOnClose = 0;
    activePanel = messageBox;
    panelKeys[0] = -1;
    panelKeys[1] = -1;
    stack.push(813);
    stack.push(835);
  }

  /**
   * Action 4 adds points and marks status bits 0 and 1. The score divides before multiplying by
   * cost: base 20, bonus 10, cost 3 gives 20 * 110 / 100 * 3 = 66, and base 15 gives 16 * 3 = 48.
   */
  private void applyAction() {
    dog.update();
    farmer.processKey(16);
    int nextState = 769;
    if (selectedAction == 4) {
      int level = GameState.getLevel();
      int score = GameState.getPoints();
      int status = GameState.getStatus(selectedCell);
      int time = GameState.getUnitScore(selectedCell, 0);
      int newScore = score + plants.getUnitInfo(selectedCell, 2) * (100 + selectedBonus) / 100 * selectedCost;
      int newTime = time + selectedCost;
      GameState.setPoints(newScore);
      GameState.setStatus(selectedCell, status | 3);
      // Each follow-up screen is stacked so they show one after another
      if (SaveData.getShowCompletion() == 1 && GameState.allCompleted()) {
        stack.push(nextState);
        nextState = 831;
      }
      if (GameState.hasNextLevel()) {
        level++;
        GameState.setLevel(level);
        stack.push(nextState);
        nextState = 818;
      }
      // The old status is tested, so the card shows only when bit value 2 was clear before. Pushes
      // stack up in reverse, so the card runs first, then level up, then completion, then the map.
      if ( (status & 2) == 0) {
        stack.push(nextState);
        nextState = 814;
      }
    }
    stack.push(nextState);
    stack.push(837);
  }

  /**
   * Slides in from one screen width to the right by a quarter width per step; a width of 240 gives
   * start 240 and step -60.
   */
  private void startCard() {
    cardPanel = new CardPanel();
    cardPanel.setExpanded(1);
    cardPanel.setBounds(0, 75, ScreenMetrics.width, 90);
    cardPanel.setDataSource(plants);
    cardPanel.setSelectedIndex(selectedCell);
    cardPanel.setTimer(4);
    cardPanel.setStartAndStep(ScreenMetrics.width, ScreenMetrics.width / 4 * -1);
    cardPanel.visible = 1;
    cardPanel.state = 1;
    restartMusic = 1;
    GameData.playMusic(8);
    drawMapBehind = 1;
    showSoftKeys = 0;
    releaseOnClose = 1;
    activePanel = cardPanel;
    stack.push(817);
    stack.push(835);
  }

  /**
   * Restarts the same slide from 0 moving left, then closes through 837.
   */
  private void closeCard() {
    cardPanel.setTimer(4);
    cardPanel.setStartAndStep(0, ScreenMetrics.width / 4 * -1);
    cardPanel.state = 1;
    stack.push(837);
  }

  /**
   * Slides in from one screen height below by a quarter height per step, with the farmer's title
   * string and the reward item's name.
   */
  private void startLevelUp() {
    int item = GameState.getRewardItem();
    int farmerType = SaveData.getFarmer();
    levelUpPanel = new DialogPanel();
    levelUpPanel.setBounds(0, 0, ScreenMetrics.width, ScreenMetrics.height);
    levelUpPanel.setFrames(4);
    levelUpPanel.setOffset(ScreenMetrics.height, ScreenMetrics.height / 4 * -1);
    levelUpPanel.visible = 1;
    levelUpPanel.mode = 2;
    String unlockName = GameData.getString(83 + GameState.getTitle(farmerType));
    levelUpPanel.setMessage(plants.getName(item), unlockName);
    restartMusic = 1;
    GameData.playMusic(6);
    drawMapBehind = 1;
    showSoftKeys = 0;
    releaseOnClose = 1;
    activePanel = levelUpPanel;
    stack.push(821);
    stack.push(835);
  }

  /**
   * Sets flag 0x80; when a reward item exists (0 or more), 838 is queued under 837 so the reward
   * shows after this panel closes.
   */
  private void closeLevelUp() {
    int item = GameState.getRewardItem();
    int flags = GameState.getFlags();
    levelUpPanel.setFrames(4);
    levelUpPanel.setOffset(0, ScreenMetrics.height / 4 * -1);
    levelUpPanel.mode = 2;
    GameState.setFlags(flags | 0x80);
    if (item >= 0) {
      stack.push(838);
    }
    stack.push(837);
  }

  /**
   * Sets bit 0 on the reward item's status and has the farmer target it with the reward count; the
   * shared message box shows it and 839 follows.
   */
  private void startReward() {
    int item = GameState.getRewardItem();
    int count = GameState.getRewardCount();
    GameState.setStatus(item, 1 | GameState.getStatus(item));
    farmer.setTarget(item, 5, count);
    farmer.processKey( -1);
    messageBox.state = 1;
    drawMapBehind = 1;
    showSoftKeys = 0;
    releaseOnClose = 0;
    activePanel = messageBox;
    stack.push(839);
    stack.push(835);
  }

  /**
   * Chains another level-up (818) under the close when one is due.
   */
  private void finishReward() {
    int level = GameState.getLevel();
    if (GameState.hasNextLevel()) {
      level++;
      GameState.setLevel(level);
      stack.push(818);
    }
    farmer.processKey(16);
    stack.push(837);
  }

  /**
   * The day is shown counting from 1, as count + 1.
   */
  private void startCompletePage() {
    infoPanel = new CheckInPanel();
    infoPanel.setBounds(0, 0, ScreenMetrics.width, ScreenMetrics.height);
    int day = days.getCount() + 1;
    int points = GameState.getPoints();
    String unitName = plants.getName(GameState.getSelected());
    int farmerType = SaveData.getFarmer();
    String unlockName = GameData.getString(83 + GameState.getTitle(farmerType));
    String[] lines = GameData.getStrings(30, 207);
    infoPanel.setItems(30, lines);
    infoPanel.setSummary(day, points, unitName, unlockName);
    infoPanel.setFrames(4);
    infoPanel.setOffset(ScreenMetrics.height, ScreenMetrics.height / 4 * -1);
    infoPanel.visible = 1;
    infoPanel.mode = 2;
    restartMusic = 1;
    GameData.playMusic(7);
    drawMapBehind = 1;
    showSoftKeys = 0;
    releaseOnClose = 1;
    activePanel = infoPanel;
    panelKeys[0] = -1;
    panelKeys[1] = 47;
    stack.push(834);
    stack.push(835);
  }

  /**
   * Clearing showCompletion stops applyAction from queuing this page again; the flags are masked
   * to bits 0 and 1.
   */
  private void finishCompletePage() {
    infoPanel.setFrames(4);
    infoPanel.setOffset(0, ScreenMetrics.height / 4 * -1);
    infoPanel.mode = 2;
    DataOutputStream output = Messenger.openOutputStream(0, 0);
    SaveData.setShowCompletion(0);
    SaveData.setStartModeLocked(0);
    SaveData.writeAll(output);
    Messenger.flushAndSave();
    GameState.setFlags(GameState.getFlags() & 0x3);
    owner.setSoftKeys( -1, -1);
    stack.push(837);
  }

  /**
   * Shown at once, with no slide (frames 0, offset 0) and no map behind; 829 follows to reset the
   * save flags and leave the stage.
   */
  private void startEndPage() {
    int day = days.getCount() + 1;
    int points = GameState.getPoints();
    String unitName = plants.getName(GameState.getSelected());
    int farmerType = SaveData.getFarmer();
    String unlockName = GameData.getString(83 + GameState.getTitle(farmerType));
    String[] lines = GameData.getStrings(12, 237);
    infoPanel = new CheckInPanel();
    infoPanel.setBounds(0, 0, ScreenMetrics.width, ScreenMetrics.height);
    infoPanel.setItems(12, lines);
    infoPanel.setSummary(day, points, unitName, unlockName);
    infoPanel.setFrames(0);
    infoPanel.setOffset(0, 0);
    infoPanel.visible = 1;
    infoPanel.mode = 2;
    restartMusic = 1;
    GameData.playMusic(7);
    drawMapBehind = 0;
    showSoftKeys = 0;
    releaseOnClose = 1;
    activePanel = infoPanel;
    panelKeys[0] = -1;
    panelKeys[1] = 47;
    stack.push(829);
    stack.push(835);
  }

  /**
   * Marks no saved game and turns the completion and opening pages back on, then queues 842 with
   * 256 beneath so getValue returns 256.
   */
  private void showTitle() {
    SaveData.setShowCompletion(1);
    SaveData.setNoSavedGame(1);
    SaveData.setShowOpening(1);
    SaveData.writeAll(Messenger.openOutputStream(0, 0));
    Messenger.flushAndSave();
    stack.push(256);
    stack.push(842);
  }

  /**
   * Falls into handleStatus in the same tick.
   */
  private void startStatus() {
    int farmerType = SaveData.getFarmer();
    int dogType = SaveData.getDog();
    statusView = new ScoreScreen();
    statusView.setFormatter(plants);
    statusView.setBounds(0, 0, ScreenMetrics.width, ScreenMetrics.height);
    statusView.loadPanels(farmerType, dogType);
    statusView.mode = 1;
    statusView.visible = 1;
    GameCanvas2.resetKeyRepeater();
    owner.setSoftKeys(46, -1);
  }

  /**
   * Draw code 524 is queued only while the view stays open; a 1 from getFrame releases it and
   * returns to the map.
   */
  private void handleStatus(int key) {
    int nextState = 823;
    if (statusView.getFrame(key) == 1) {
      nextState = 769;
      statusView.visible = 0;
      statusView.release();
      statusView = null;
      GameCanvas2.resetKeyRepeater();
    }
    else {
      insertValue(0, 524);
    }
    stack.push(nextState);
  }

  /**
   * Falls into handleHelp in the same tick.
   */
  private void startHelp() {
    int farmerType = SaveData.getFarmer();
    helpView = new RewardPageView();
    helpView.setBounds(0, 0, ScreenMetrics.width, ScreenMetrics.height);
    helpView.loadPanels(farmerType, -1);
    helpView.mode = 1;
    helpView.visible = 1;
    helpView.refresh();
    GameCanvas2.resetKeyRepeater();
    owner.setSoftKeys(46, -1);
  }

  /**
   * Code 525 is queued even on the closing tick, when paintLayer skips the released view.
   */
  private void handleHelp(int key) {
    int nextState = 825;
    if (helpView.getFrame(key) == 1) {
      nextState = 769;
      helpView.visible = 0;
      helpView.release();
      helpView = null;
      GameCanvas2.resetKeyRepeater();
    }
    insertValue(0, 525);
    stack.push(nextState);
  }

  /**
   * The text comes from the message that GameState picks.
   */
  private void startResultBox() {
    String message = GameData.getMessage(GameState.pickMessage());
    resultBox = new TextDialog();
    resultBox.setImage(GameData.getImage(15));
    resultBox.setBounds(12, 158, 216, 58);
    resultBox.setText(message);
    resultBox.state = 1;
    resultBox.visible = 1;
    drawMapBehind = 1;
    showSoftKeys = 0;
    releaseOnClose = 1;
    activePanel = resultBox;
    panelKeys[0] = -1;
    panelKeys[1] = -1;
    stack.push(827);
    stack.push(835);
  }

  private void closeResultBox() {
    int flags = GameState.getFlags();
    int newFlags;
    if (SaveData.getShowCompletion() == 0) {
      // showCompletion 0 sets flags 2 and 4. Other values set only 2.
      newFlags = flags | 6;
    }
    else {
      newFlags = flags | 2;
    }
    GameState.setFlags(newFlags);
    stack.push(769);
    stack.push(837);
  }

  /**
   * Plays music 2 and sets restartMusic 0, so the 769 after this list does not replay the season
   * music.
   */
  private void startOpeningList() {
    String[] strings = GameData.getStrings(12, 195);
    listMenu = new ListPanel();
    listMenu.setImage(GameData.getImage(15));
    listMenu.setLines(12, strings);
    listMenu.setListMode(0);
    listMenu.setBounds(10, 10, 220, 220);
    listMenu.setAlignment(1);
    listMenu.state = 1;
    drawMapBehind = 1;
    showSoftKeys = 0;
    releaseOnClose = 1;
    activePanel = listMenu;
    panelKeys[0] = -1;
    panelKeys[1] = -1;
    GameData.playMusic(2);
    restartMusic = 0;
    stack.push(841);
    stack.push(835);
  }

  /**
   * Clearing showOpening lets a later new game go straight to 769.
   */
  private void closeOpeningList() {
    DataOutputStream output = Messenger.openOutputStream(0, 0);
    SaveData.setShowOpening(0);
    SaveData.writeAll(output);
    Messenger.flushAndSave();
    output = null;
    stack.push(769);
    stack.push(837);
  }

  /**
   * A bonus of 0 adds no prefix to the label.
   */
  public void selectCell(int cell, int action, int cost) {
    selectCellWithBonus(cell, action, cost, 0);
  }

  /**
   * Stores the pending action for applyAction and fills the message box. For action 5, a unit
   * whose status bit 1 is clear shows a fixed label instead of its name. Other actions prefix the
   * name when the bonus is at least 10 or at most -10, with a different prefix when the unit's
   * stat is 3.
   */
  public void selectCellWithBonus(int cell, int action, int cost, int bonus) {
    int status = GameState.getStatus(cell);
    int behavior = plants.getUnitStat(cell, 2);
    String label = plants.getName(cell);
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
      // Bonus 9 or -9 gets no prefix; 10 and above gets string 14, or 16 for stat 3.
      StringBuffer buffer = new StringBuffer();
      if (bonus >= 10) {
        if (behavior == 3) {
          buffer.append(GameData.getString(16));
        }
        else {
          buffer.append(GameData.getString(14));
        }
      }
      else if (bonus <= -10) {
        if (behavior == 3) {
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

  /**
   * Passes both ids straight to the owner's soft keys.
   */
  public void setKeys(int primary, int secondary) {
    owner.setSoftKeys(primary, secondary);
  }
}
