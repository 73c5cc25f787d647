/*
 * Drives the player's farmer sprite on a 32-pixel tile grid as a key-driven state machine, and
 * draws it along with whatever it carries. processKey pops the current state from history and lets
 * dispatchKey route it, by its upper bits, to one handler. It then pushes the returned state and
 * adds offset to position, so each tick moves the sprite by the step that the moveTable row set.
 * Every state change goes through applyMoveState, which loads the sequence, flip, step count and
 * per-tick offset for that state. The mode field (0 free, 1 item selected, 2 slot carried, 3 dog
 * carried) chooses between idle states 0 and 0x10 and picks the put-down handler. reset and the
 * four setters must run before keys are processed, because the handlers read the loaded tables,
 * tileMap, itemData, groupManager and dog.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CursorController extends AnimatedSprite implements ScreenMetrics, Updatable {
	/**
	 * stepCounter counts down the ticks left in a timed state. pendingResult is what processKey
	 * returns: it is reset to -1 on each call, and handlers set it to 3 << 8 | code, e.g. 3 << 8 |
	 * 42 = 810.
	 */
	private int stepCounter, farmerType, pendingResult;
	/**
	 * The top of history is the current state. Every state change pops it and pushes the
	 * replacement, so after reset the stack holds exactly one entry.
	 */
	private IntStack history;
	private GraphicsHelper renderer;
	private BattleRules tileMap;
	private ItemData itemData;
	private SlotManager groupManager;
	private EnemyActor dog;
	private GameScreen screen;

	/**
	 * Vertical bob for the hint bubble, indexed by animFrame 0..3, so the bubble sits one pixel
	 * lower on two of every four frames.
	 */
	private int[] frameOffsets = { 0, 0, 1, 1 };
	/**
	 * Percent weights for the three idle animations: row 0 applies when the cell is selectable,
	 * row 1 otherwise. Each row sums to 100.
	 */
	private int[][] moveWeights = new int[][] { { 10, 40, 50 }, { 50, 40, 10 } };

	private Random random;
	/**
	 * autoMode 1 lets the idle countdown run, and idleTicks counts toward 100. waitTicks hides the
	 * panel entry for 10 ticks. hint is the neighbour probe result, with -1 meaning none.
	 */
	private int mode, autoMode, idleTicks, waitTicks, hint, animFrame, previousMode, selectedIndex, targetId,
			targetType, targetCount, targetBonus, targetIcon, menuOption, messageState;
	/**
	 * position is in map pixels at 32 per cell, so the cell column is position[0] / 32. offset is
	 * the per-tick move that processKey adds.
	 */
	public int[] position, offset;
	/**
	 * These tables are loaded in reset. moveTable has one row per full state (sequence, flip,
	 * steps, dx, dy). spriteOffsets has rows per farmerType * 4 + dir. cellOffsets gives, per
	 * facing, the row and column delta to the faced cell plus a placement mask.
	 */
	private int[][] moveTable, spriteOffsets, cellOffsets;
	private String message;

	/**
	 * The collaborators stay null until their setters run, and the tables and farmerType stay
	 * unset until reset.
	 */
	public CursorController(GameScreen screen) {
		this.screen = screen;
		renderer = GameCanvas2.drawer;
		random = new Random();
		history = new IntStack(8);

		tileMap = null;
		itemData = null;
		groupManager = null;

		farmerType = -1;

		mode = 0;
		autoMode = 1;
		idleTicks = 0;
		waitTicks = 0;
		hint = -1;
		animFrame = 0;
		selectedIndex = -1;
		targetId = -1;
		targetType = -1;
		targetCount = -1;
		targetBonus = -1;
		targetIcon = -1;
		menuOption = -1;
		stepCounter = 0;

		position = new int[2];
		offset = new int[2];
	}

	/**
	 * After release the object can no longer process keys or paint, since position, history and
	 * renderer are gone.
	 */
	@Override
	public void release() {
		super.release();
		screen = null;
		renderer = null;
		history = null;
		tileMap = null;
		itemData = null;
		groupManager = null;
		random = null;
		position = null;
		offset = null;
	}

	/**
	 * Must run before processKey or painting. It leaves the cursor in state 0 (idle, facing 0) at
	 * the map origin.
	 */
	public void reset() {
		farmerType = SaveData.getFarmer();
		moveTable = GameData.readIntTable(79);
		spriteOffsets = GameData.readIntTable(102);
		cellOffsets = GameData.readIntTable(111);
		stepCounter = 0;
		position[0] = 0;
		position[1] = 0;
		offset[0] = 0;
		offset[1] = 0;
		playSequence(0);
		history.reset();
		history.push(0);
	}

	/**
	 * The low two bits of the sequence give the facing. For facing 0 the carried object is drawn
	 * after the sprite, so it appears in front; for other facings it is drawn first, so the sprite
	 * covers it. An active target shows its effect icon 32 pixels above.
	 */
	public void paintCursor(Graphics graphics) {
		final int x = originX + shiftX;
		final int y = originY + shiftY;
		int dir = getSequence() & 3;
		if (dir != 0)
			paintCarried(graphics, x, y, dir);
		super.draw(graphics, renderer);
		if (dir == 0)
			paintCarried(graphics, x, y, dir);
		if (targetId >= 0)
			itemData.drawEffectIcon(graphics, targetId, targetType, targetIcon, x, y - 32);
	}

	/**
	 * Image 14 holds 24-pixel frames, and hint n uses the frame at x (n + 1) * 24 (hint 0 at x
	 * 24). The bubble is drawn 64 pixels above the origin.
	 */
	public void paintHint(Graphics graphics) {
		final int x = originX + shiftX;
		final int y = originY + shiftY;
		Image image = GameData.getImage(14);
		if (hint >= 0)
			renderer.drawImageSection(graphics, image, x, (y - 64) + frameOffsets[animFrame], (hint + 1) * 24, 0,
					24, 24, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * The sprite offset row is farmerType * 4 + dir; each row holds two x,y pairs and frameNo parity
	 * picks one, e.g. frame 3 uses columns 2 and 3.
	 */
	private void paintCarried(final Graphics graphics, final int x, final int y, final int dir) {
		final int index = farmerType * 4 + dir;
		final int k = ((frameNo % 2) * 2);
		final int ox = x + spriteOffsets[index][k + 0];
		final int oy = y + spriteOffsets[index][k + 1];
		// Mode 1 draws the selected item. Mode 2 draws the carried slot, plus the dog when that
		// slot has type 3 and the dog waits. Mode 3 draws the dog alone, and mode 0 draws nothing.
		switch (mode) {
		case 1: {
			itemData.drawFirstFrame(graphics, selectedIndex, ox, oy);
			break;
		}
		case 2: {
			groupManager.renderSlot(graphics, selectedIndex, ox, oy);
			if (groupManager.getSlotType(selectedIndex) == 3) {
				if (dog.isWaiting()) {
					dog.setOriginX(ox + 16);
					dog.setOriginY(oy + 28);
					dog.paint(graphics);
				}
			}
			break;
		}
		case 3: {
			dog.setOriginX(ox + 16);
			dog.setOriginY(oy + 24);
			dog.paint(graphics);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * The handler runs before the offset is added, so a state entered on this tick already moves
	 * the sprite by its table offset in the same call.
	 */
	public int processKey(int key) {
		pendingResult = -1;
		final int current = history.pop();
		final int next = dispatchKey(current, key);
		history.push(next);
		position[0] += offset[0];
		position[1] += offset[1];
		advanceFrame();
		return pendingResult;
	}

	public void setTileMap(BattleRules tileMap) {
		this.tileMap = tileMap;
	}

	public void setItemData(ItemData data) {
		this.itemData = data;
	}

	public void setGroupManager(SlotManager groupManager) {
		this.groupManager = groupManager;
	}

	public void setDog(EnemyActor dog) {
		this.dog = dog;
	}

	/**
	 * Converts map coordinates to the screen origin: map position minus the given position, plus
	 * 120 (132 vertically). For example, position 64 with px 0 gives origin x 184.
	 */
	public void setScreenPosition(int[] position) {
		setPixelX(position[0]);
		setPixelY(position[1]);
	}

	public void setPixelX(int px) {
		setOriginX(this.position[0] - px + 120);
	}

	public void setPixelY(int py) {
		setOriginY(this.position[1] - py + 120 + 12);
	}

	public void setAutoMode(int value) {
		autoMode = value;
	}

	/**
	 * States 0, 16 and 44/48/52 go to handleCursorKey; 4/20 to handleStartMove; 8/24 to
	 * handleStopMove; 12/28 to handleThrow; 32 to handleTill; 36 to handleHarvest; 40 to
	 * handleReward. Any other code keeps its state unchanged.
	 */
	private int dispatchKey(final int state, final int key) {
		int next = state;
		// upper bits select the handler, the low two bits keep the facing
		int func = state & 252;
		// Cleared so that only this tick's handler can set a panel entry. The action handlers
		// below also clear the hint.
		menuOption = -1;
		switch (func) {
		case 0:
		case 16:
		case 44:
		case 48:
		case 52:
			next = handleCursorKey(state, key);
			break;
		case 4:
		case 20:
			next = handleStartMove(state, key);
			break;
		case 8:
		case 24:
			next = handleStopMove(state, key);
			break;
		case 12:
		case 28:
			next = handleThrow(state, key);
			hint = -1;
			break;
		case 32:
			next = handleTill(state, key);
			hint = -1;
			break;
		case 36:
			next = handleHarvest(state, key);
			hint = -1;
			break;
		case 40:
			next = handleReward(state, key);
			hint = -1;
			break;
		default:
			break;
		}
		return next;
	}

	/**
	 * Keys 12, 13, 14 and 15 map to facings 1, 2, 3 and 0. Any other key gives -1, which checkCell
	 * and cellAt treat as no cell.
	 */
	private int keyToDirection(final int key) {
		int dir = -1;
		switch (key) {
		case 12:
			dir = 1;
			break;
		case 13:
			dir = 2;
			break;
		case 14:
			dir = 3;
			break;
		case 15:
			dir = 0;
			break;
		default:
			break;
		}
		return dir;
	}

	/**
	 * The row index is the full state including facing, e.g. 0x18 | 2 = 26 reads moveTable[26].
	 * stepCounter and offset are overwritten here, so any offset zeroing must come after this
	 * call.
	 */
	private void applyMoveState(final int func) {
		selectSequence(moveTable[func][0]);
		setFlipped(moveTable[func][1]);
		stepCounter = moveTable[func][2];
		offset[0] = moveTable[func][3];
		offset[1] = moveTable[func][4];
	}

	/**
	 * Later checks override earlier ones, so the result is the last match among 8→16, 5→1, 9→2,
	 * 2→2 and 3→3 or 4. Only the item case builds a message and sets messageState to 0. Only the
	 * low two bits of dir are used.
	 */
	private int buildTileMessage(final int dir) {
		final int row = position[1] / 32;
		final int column = position[0] / 32;
		final int side = (dir & 3);
		messageState = -1;
		int menu = 0;
		if (checkCell(8, side, row, column, 0))
			menu = 16;
		if (checkCell(5, side, row, column, 0))
			menu = 1;
		if (checkCell(9, side, row, column, 0))
			menu = 2;
		if (checkCell(2, side, row, column, 0))
			menu = 2;
		if (checkCell(3, side, row, column, 0)) {
			int r = row + cellOffsets[side][0];
			int c = column + cellOffsets[side][1];
			int cellId = tileMap.getCellUnit(r, c);
			// The type comes from the target kind when one exists, otherwise from the unit. A stat
			// 2 value of 5 forces type 0.
			int type = itemData.hasTarget(cellId) ? itemData.lookupTargetKind(cellId) : itemData.getUnitType(cellId);
			if (itemData.getUnitStat(type, 2) == 5)
				type = 0;
			int status = GameState.getStatus(type);
			// Status bit 1 shows the real name, otherwise string 163. Bit 2 shows the cooldown
			// number, otherwise "??".
			String name = ((status & 1) != 0) ? itemData.getName(type) : GameData.getString(163);
			int length = 6 - name.length();
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append(name);
			// A collectable item gives menu 3 with string 169. Otherwise it gives menu 4 with the
			// cooldown text (only when idle with cooldown 0 or more), or string 170 when not idle.
			if (checkCell(4, side, row, column, 0)) {
				stringBuffer.append(GameData.getString(169));
				menu = 3;
			} else {
				if (itemData.isIdle(cellId)) {
					int cooldown = itemData.getCooldown(cellId);
					if (cooldown >= 0) {
						stringBuffer.append(GameData.getString(167));
						if ((status & 2) != 0)
							stringBuffer.append(cooldown);
						else
							stringBuffer.append("??");
						stringBuffer.append(GameData.getString(168));
					}
				} else
					stringBuffer.append(GameData.getString(170));
				menu = 4;
			}
			messageState = 0;
			message = stringBuffer.toString();
		}
		return menu;
	}

	/**
	 * menuOption 7 shows string 77 plus the selected unit's stat 2. Any other value shows string
	 * 60 + menuOption, so 11 shows string 71. The message line appears only when messageState is 0
	 * or more.
	 */
	public void fillInfoPanel(ItemPanel panel) {
		panel.clearItems();
		if (menuOption < 0)
			return;
		panel.setLabelText(0, null);
		if (menuOption == 7)
			panel.setLabelText(1, GameData.getString(77 + itemData.getUnitStat(selectedIndex, 2)));
		else
			panel.setLabelText(1, GameData.getString(60 + menuOption));
		if (messageState < 0)
			return;
		panel.setLabelText(4, message);
	}

	/**
	 * Replaces the top state with reward state 0x28 on the current facing, so the next processKey
	 * calls handleReward with these values.
	 */
	public void setTarget(final int id, final int type, final int count) {
		final int dir = (history.pop() & 3);
		targetId = id;
		targetType = type;
		targetCount = count;
		screen.selectCell(targetId, targetType, targetCount);
		final int state = 0x28 | dir;
		GameData.playMusic(14);
		applyMoveState(state);
		history.push(state);
	}

	public void startTargeting(final int index) {
		setMode(1, index);
		autoMode = 0;
	}

	/**
	 * Replaces the top state but keeps the facing. Mode 0 gives the idle state; any other mode
	 * gives 0x10 and stops the idle countdown.
	 */
	public void setMode(final int mode, final int index) {
		this.mode = mode;
		selectedIndex = index;
		final int dir = (history.pop() & 3);
		int state;
		switch (this.mode) {
		case 0:
			state = 0 | dir;
			break;

		default:
			autoMode = 0;
			idleTicks = 0;
			state = 0x10 | dir;
		}

		applyMoveState(state);
		history.push(state);
	}

	public boolean isBusy() {
		return (mode != 0);
	}

	public boolean isTargeting() {
		return (mode == 1);
	}

	/**
	 * Returns the group of the faced cell via takeCellGroup, or -1 when dir is -1.
	 */
	private int cellAt(final int dir, final int row, final int column) {
		int result = -1;
		if (dir != -1) {
			final int r = row + cellOffsets[dir][0];
			final int c = column + cellOffsets[dir][1];
			result = tileMap.takeCellGroup(r, c);
		}
		return result;
	}

	/**
	 * Maps a check code to a tileMap or dog query on the faced cell, found by adding
	 * cellOffsets[side]. Code 8 instead passes the cursor's own cell plus the side, and codes 6
	 * and 7 pass data along. A side of -1 or an unknown code gives false.
	 */
	private boolean checkCell(final int check, final int side, final int row, final int column, final int data) {
		boolean result = false;
		if (side != -1) {
			final int r = row + cellOffsets[side][0];
			final int c = column + cellOffsets[side][1];
			switch (check) {
			case 0: {
				final int mask = cellOffsets[side][2];
				result = tileMap.canPlaceItem(r, c, mask);
				break;
			}
			case 1: {
				result = tileMap.hasSpecialGroup(r, c);
				break;
			}
			case 5: {
				result = tileMap.isEmptyCell(r, c);
				break;
			}
			case 2: {
				result = tileMap.hasGroup(r, c);
				break;
			}
			case 3: {
				result = tileMap.hasItem(r, c);
				break;
			}
			case 4: {
				result = tileMap.canCollectItem(r, c);
				break;
			}
			case 6: {
				result = tileMap.isTargetValid(r, c, data);
				break;
			}
			case 7: {
				result = tileMap.isFreeTile(r, c, data);
				break;
			}
			case 8: {
				result = tileMap.isMatchingCell(row, column, side);
				break;
			}
			case 9: {
				result = dog.isAt(r, c);
				break;
			}
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * True only when the cursor stands exactly on the cell's top-left pixel, so it is false
	 * mid-step.
	 */
	public boolean isAt(final int row, final int column) {
		return (position[0] == (column * 32) && position[1] == (row * 32));
	}

	/**
	 * Returns to the idle state with the same facing, re-enables the idle countdown and clears the
	 * hint; mode is left unchanged.
	 */
	public void resetCursor() {
		final int state = 0 | (history.pop() & 3);
		applyMoveState(state);
		history.push(state);
		autoMode = 1;
		idleTicks = 0;
		hint = -1;
	}

	/**
	 * Direction keys start a turn or move, keys 11, 16, 17 and 18 act, and with no key the idle
	 * countdown runs. After that, each tick recomputes menuOption and the hint.
	 */
	private int handleCursorKey(final int state, final int key) {
		int next = state;
		final int dir = state & 3;
		final int keyDir = keyToDirection(key);
		final int row = position[1] / 32;
		final int column = position[0] / 32;
		tileMap.clearHover();
		if (keyDir != -1) {
			idleTicks = 0;
			waitTicks = 0;
			// Busy modes enter 0x14 and free mode enters 4; a free move also re-enables the idle
			// countdown.
			if (isBusy())
				next = 0x14 | keyDir;
			else {
				autoMode = 1;
				next = 4 | keyDir;
			}
			applyMoveState(next);
		} else {
			// Cancels item targeting back to idle. When free, it stops idling and returns 3 << 8 |
			// 3 = 771; carrying modes 2 and 3 ignore it.
			if (key == 17) {
				System.out.println("leftsoftkey");
				if (isTargeting()) {
					mode = 0;
					selectedIndex = -1;
					next = 0 | dir;
					applyMoveState(next);
					GameData.playMusic(11);
					screen.setKeys(43, 44);
				} else if (!isBusy()) {
					autoMode = 0;
					GameData.playMusic(10);
					screen.setKeys(-1, -1);
					pendingResult = 3 << 8 | 3;
				}
				waitTicks = 0;
				menuOption = -1;
			}
			// Returns 3 << 8 | 28 = 796, but only when free.
			if (key == 18) {
				System.out.println("leftrightkey");
				if (!isBusy()) {
					waitTicks = 0;
					menuOption = -1;
					GameData.playMusic(10);
					screen.setKeys(-1, -1);
					pendingResult = 3 << 8 | 28;
				}
			}
			// Returns 3 << 8 | 34 = 802 when free; when busy it only plays sound 11.
			if (key == 11) {
				if (!isBusy()) {
					waitTicks = 0;
					menuOption = -1;
					GameData.playMusic(10);
					pendingResult = 3 << 8 | 34;
				} else
					GameData.playMusic(11);
			}
			// Resolves the action on the faced cell according to mode. Each callee returns the
			// next state, which is applied here, and the key repeater is then reset.
			if (key == 16) {
				idleTicks = 0;
				waitTicks = 0;
				switch (mode) {
				case 1:
					// A free tile (check 7 with data -1) throws the item away; otherwise the item
					// is used.
					if (checkCell(7, dir, row, column, -1))
						next = throwAway(row, column, dir, selectedIndex);
					else
						next = useItem(row, column, dir, selectedIndex);
					break;
				case 2:
					// Feeding is tried first, then throwing, then putting down. A failed put-down
					// leaves the state at 0x10.
					if (checkCell(6, dir, row, column, selectedIndex))
						next = feedPlant(row, column, dir, selectedIndex);
					else if (checkCell(7, dir, row, column, selectedIndex))
						next = throwAway(row, column, dir, selectedIndex);
					else
						next = putDownGroup(row, column, dir, selectedIndex);
					break;
				case 3:
					next = putDownDog(row, column, dir, selectedIndex);
					break;
				default:
					next = handleAction(row, column, dir);
					break;
				}
				applyMoveState(next);
				GameCanvas2.resetKeyRepeater();
			} else if (autoMode == 1) {
				idleTicks++;
				// Example with row 0 (weights 10, 40, 50) and percent 30: 30 - 10 = 20, then 20 -
				// 40 = -20, so k = 1 and the state is 48. The weights sum to 100 and percent is at
				// most 99, so a state is always chosen, with facing bits 0. Setting autoMode to 0
				// stops it repeating until a move or reset sets autoMode back to 1.
				if (idleTicks >= 100) {
					final int idx = (tileMap.isSelectable(row, column)) ? 0 : 1;
					int percent = ((random.nextInt() & 0x7fffffff) % 100);
					// pick an idle animation by weighted chance
					for (int k = 0; k < 3; k++) {
						percent -= moveWeights[idx][k];
						if (percent <= 0) {
							next = 44 + (k * 4) | 0;
							autoMode = 0;
							break;
						}
					}
					applyMoveState(next);
				}
			}
		}
		// The entry is the per-mode option plus menuGroup * 5, e.g. mode 2 option 1 gives 11. It
		// stays -1 for the first 10 ticks after waitTicks is reset.
		final int menuGroup;
		switch (mode) {
		case 1:
			menuOption = tileMap.computeHoverState(row, column, dir, selectedIndex);
			// For hover state 1 the message is the plant target's name padded with string 18 up to
			// six characters (string 163 when status bit 1 is clear), followed by string 82.
			if (menuOption == 1) {
				StringBuffer stringBuffer = new StringBuffer();
				int index = tileMap.getPlantTarget(row, column, dir, selectedIndex);
				if ((GameState.getStatus(index) & 1) != 0) {
					final String name = itemData.getName(index);
					stringBuffer.append(name);
					final int length = 6 - name.length();
					for (int k = 0; k < length; k++)
						stringBuffer.append(GameData.getString(18));
				} else
					stringBuffer.append(GameData.getString(163));
				stringBuffer.append(GameData.getString(82));
				messageState = 0;
				message = stringBuffer.toString();
			} else
				messageState = -1;
			menuGroup = 1;
			break;
		case 2:
		case 3:
			menuOption = tileMap.computeMove(row, column, dir, selectedIndex);
			menuGroup = 2;
			break;
		default:
			// Passes next, so the faced cell reflects any facing changed on this tick.
			menuOption = buildTileMessage(next);
			menuGroup = 0;
			break;
		}
		menuOption = menuOption + (menuGroup * 5);
		if (waitTicks < 10) {
			waitTicks++;
			menuOption = -1;
		}
		final int newHint = tileMap.probeNeighbors(row, column);
		// The hint sound plays only when coming from no hint; while a hint stays its bubble bobs
		// through the four frameOffsets.
		if (hint < 0) {
			if (newHint >= 0)
				GameData.playMusic(12);
		} else
			animFrame = (animFrame + 1) % 4;
		hint = newHint;
		return next;
	}

	/**
	 * Stays in busy state 0x10 unless the block can be placed. When it can, one item is used, and
	 * at zero left the mode ends and the idle state returns. The count is stored even when it
	 * reaches 0.
	 */
	private int useItem(final int row, final int column, final int dir, final int index) {
		int next = 0;
		int count = GameState.getItemCount(index);
		next = 0x10 | dir;
		if (tileMap.canPlaceBlock(row, column, dir, index)) {
			tileMap.plantSeed(row, column, dir, index);
			--count;
			if (count <= 0) {
				mode = 0;
				selectedIndex = -1;
				autoMode = 1;
				next = 0 | dir;
				screen.setKeys(43, 44);
			}
			GameState.setItemCount(index, count);
			GameData.playMusic(16);
		}
		return next;
	}

	/**
	 * The first matching check wins. Check 8 returns 3 << 8 | 58 = 826. A special group yields its
	 * slot item as a type 5, count 1 reward and enters 0x28. The dog starts carry mode 3, and a
	 * group starts carry mode 2. An item enters harvest (0x24), an empty cell enters till (0x20),
	 * and anything else stays idle.
	 */
	private int handleAction(int row, int column, int dir) {
		int next;
		if (checkCell(8, dir, row, column, 0)) {
			pendingResult = 3 << 8 | 58;
			next = 0 | dir;
			GameData.playMusic(16);
		} else if (checkCell(1, dir, row, column, 0)) {
			int index = cellAt(dir, row, column);
			targetId = groupManager.getSlotItem(index);
			targetType = 5;
			targetCount = 1;
			targetBonus = 0;
			targetIcon = -1;
			screen.selectCell(targetId, targetType, targetCount);
			groupManager.setSlotState(index, 0);
			pendingResult = 3 << 8 | 42;
			next = 0x28 | dir;
			GameData.playMusic(14);
		} else if (checkCell(9, dir, row, column, 0)) {
			mode = 3;
			selectedIndex = -1;
			dog.act(dir, 1);
			next = 0x10 | dir;
			autoMode = 0;
			idleTicks = 0;
			screen.setKeys(-1, -1);

		} else if (checkCell(2, dir, row, column, 0)) {
			mode = 2;
			selectedIndex = cellAt(dir, row, column);
			// Picking up a type 3 slot while the dog waits also makes the dog act, so paintCarried
			// then draws the dog with the slot.
			if (groupManager.getSlotType(selectedIndex) == 3) {
				if (dog.isWaiting())
					dog.act(dir, 1);
			}
			next = 0x10 | dir;
			autoMode = 0;
			idleTicks = 0;
			GameData.playMusic(16);
			screen.setKeys(-1, -1);
		} else if (checkCell(3, dir, row, column, 0)) {
			next = 0x24 | dir;
			screen.setKeys(-1, -1);
		} else if (checkCell(5, dir, row, column, 0)) {
			next = 0x20 | dir;
			screen.setKeys(-1, -1);
		} else
			next = 0 | dir;
		return next;
	}

	/**
	 * Places the group on the faced cell only if that cell is buildable, and moves a waiting dog
	 * on a type 3 slot to the same cell's pixels. Otherwise the cursor stays busy at 0x10.
	 */
	private int putDownGroup(final int row, final int column, final int dir, final int index) {
		final int newRow = row + cellOffsets[dir][0];
		final int newColumn = column + cellOffsets[dir][1];
		int next = 0x10 | dir;
		if (tileMap.isBuildable(newRow, newColumn)) {
			tileMap.placeCell(index, newRow, newColumn);
			if (groupManager.getSlotType(selectedIndex) == 3) {
				if (dog.isWaiting()) {
					dog.position[0] = newColumn * 32;
					dog.position[1] = newRow * 32;
					dog.act(dir, 0);
				}
			}
			mode = 0;
			selectedIndex = -1;
			screen.setKeys(43, 44);
			next = 0 | dir;
			autoMode = 1;
			GameData.playMusic(16);
		}
		return next;
	}

	/**
	 * Feeds the carried slot to the faced unit via markUnit, empties the slot and ends carry mode.
	 * If check 6 fails, the cursor stays busy at 0x10.
	 */
	private int feedPlant(final int row, final int column, final int dir, final int index) {
		final int newRow = row + cellOffsets[dir][0];
		final int newColumn = column + cellOffsets[dir][1];
		int next = 0x10 | dir;
		if (checkCell(6, dir, row, column, index)) {
			tileMap.markUnit(index, newRow, newColumn);
			groupManager.setSlotState(selectedIndex, 0);
			mode = 0;
			selectedIndex = -1;
			screen.setKeys(43, 44);
			next = 0 | dir;
			autoMode = 1;
			GameData.playMusic(12);
		}
		return next;
	}

	/**
	 * Enters the hold state 0x0C; handleThrow then finishes using previousMode once its steps run
	 * out.
	 */
	private int throwAway(final int row, final int column, final int dir, final int index) {
		final int newRow = row + cellOffsets[dir][0];
		final int newColumn = column + cellOffsets[dir][1];
		previousMode = mode;
		mode = 0;
		tileMap.setCellData(previousMode, selectedIndex, newRow, newColumn);
		screen.setKeys(43, 44);
		return 0xc | dir;
	}

	/**
	 * Sets the dog down on the faced cell only if the cell is buildable; otherwise the cursor
	 * keeps carrying it at 0x10.
	 */
	private int putDownDog(final int row, final int column, final int dir, final int index) {
		final int newRow = row + cellOffsets[dir][0];
		final int newColumn = column + cellOffsets[dir][1];
		int next = 0x10 | dir;
		if (tileMap.isBuildable(newRow, newColumn)) {
			dog.position[0] = newColumn * 32;
			dog.position[1] = newRow * 32;
			dog.act(dir, 0);
			mode = 0;
			selectedIndex = -1;
			autoMode = 1;
			screen.setKeys(43, 44);
			next = 0 | dir;
		}
		return next;
	}

	/**
	 * When the steps run out, a key held in the facing direction leads to moving state 8 or 0x18
	 * and clears dog flag 2. Otherwise the sprite only turned, so it returns to idle, or to busy
	 * idle with the hover or move refreshed. If the cell in the key direction fails check 0,
	 * offset is zeroed after applyMoveState, so the sprite does not move. With no key, keyDir is
	 * -1 and offset is always zeroed.
	 */
	private int handleStartMove(final int state, final int key) {
		int next = state;
		final int dir = state & 3;
		final int keyDir = keyToDirection(key);
		final int row = position[1] / 32;
		final int column = position[0] / 32;
		stepCounter--;
		if (stepCounter <= 0) {
			if (dir == keyDir) {
				if (isBusy()) {
					tileMap.clearHover();
					next = 0x18 | keyDir;
				} else
					next = 8 | keyDir;
				dog.clearFlags(2);
			} else {
				switch (mode) {
				case 1:
					next = 0x10 | dir;
					tileMap.computeHoverState(row, column, dir, selectedIndex);
					break;
				case 2:
				case 3:
					next = 0x10 | dir;
					tileMap.computeMove(row, column, dir, selectedIndex);
					break;
				default:
					next = 0 | dir;
					break;
				}
			}
			applyMoveState(next);
			if (!checkCell(0, keyDir, row, column, 0)) {
				offset[0] = 0;
				offset[1] = 0;
			}
		}
		// The same hint and bob update as in handleCursorKey, so the bubble keeps updating during
		// a move.
		final int newHint = tileMap.probeNeighbors(row, column);
		if (hint < 0) {
			if (newHint >= 0)
				GameData.playMusic(12);
		} else
			animFrame = (animFrame + 1) % 4;
		hint = newHint;
		return next;
	}

	/**
	 * At step end, a non-zero offset adds one to counter 6. Then no key returns to idle, another
	 * direction starts a turn through state 4 or 0x14, and the same direction keeps moving,
	 * blocked just as in handleStartMove.
	 */
	private int handleStopMove(final int state, final int key) {
		int next = state;
		final int dir = state & 3;
		final int keyDir = keyToDirection(key);
		final int row = position[1] / 32;
		final int column = position[0] / 32;
		stepCounter--;
		if (stepCounter <= 0) {
			if ((offset[0] != 0) || (offset[1] != 0))
				GameState.addCounter(6, 1);
			if (keyDir == -1) {
				if (isBusy())
					next = 0x10 | dir;
				else
					next = 0 | dir;
				applyMoveState(next);
			} else {
				if (dir != keyDir) {
					if (isBusy())
						next = 0x14 | keyDir;
					else
						next = 4 | keyDir;
					applyMoveState(next);
				} else {
					if (isBusy())
						next = 0x18 | keyDir;
					else
						next = 8 | keyDir;
					applyMoveState(next);
					if (!checkCell(0, keyDir, row, column, 0)) {
						offset[0] = 0;
						offset[1] = 0;
					}
				}
			}
		}
		final int newHint = tileMap.probeNeighbors(row, column);
		if (hint < 0) {
			if (newHint >= 0)
				GameData.playMusic(12);
		} else
			animFrame = (animFrame + 1) % 4;
		hint = newHint;
		return next;

	}

	/**
	 * At step end, previousMode 1 consumes one item and restores targeting while any remain, and
	 * previousMode 2 empties the slot. Counter 5 rises by one. Sound 15 plays when four steps are
	 * left.
	 */
	private int handleThrow(final int state, final int key) {
		int next = state;
		final int dir = state & 3;
		stepCounter--;
		if (stepCounter <= 0) {
			int index;
			switch (previousMode) {
			case 1: {
				mode = previousMode;
				index = selectedIndex;
				int count = GameState.getItemCount(index);
				--count;
				if (count <= 0) {
					mode = 0;
					selectedIndex = -1;
				}
				GameState.setItemCount(index, count);
				break;
			}
			case 2:
				groupManager.setSlotState(selectedIndex, 0);
				selectedIndex = -1;
				break;
			default:
				break;
			}
			if (isBusy())
				next = 0x10 | dir;
			else {
				next = 0 | dir;
				autoMode = 1;
			}
			GameCanvas2.resetKeyRepeater();
			GameState.addCounter(5, 1);
			applyMoveState(next);
		} else if (stepCounter == 4)
			GameData.playMusic(15);
		return next;
	}

	/**
	 * Tills the faced cell when the steps run out. A found kind becomes a type 5, count 1 reward
	 * in state 0x28 and adds to counter 4; otherwise the cursor returns to idle. Counter 3 counts
	 * every till, and sound 13 plays at four steps left.
	 */
	private int handleTill(final int state, final int key) {
		int next = state, findKind;
		final int dir = (state & 3);
		final int posRow = position[1] / 32;
		final int posColumn = position[0] / 32;
		final int row = posRow + cellOffsets[dir][0];
		final int column = posColumn + cellOffsets[dir][1];
		stepCounter--;
		if (stepCounter <= 0) {
			findKind = tileMap.tillCell(row, column);
			if (findKind != -1) {
				targetId = findKind;
				targetType = 5;
				targetCount = 1;
				targetBonus = 0;
				targetIcon = -1;
				screen.selectCell(targetId, targetType, targetCount);
				pendingResult = 3 << 8 | 42;
				next = 0x28 | dir;
				GameState.addCounter(4, targetCount);
				dog.clearFlags(4);
				GameData.playMusic(14);
			} else
				next = 0 | dir;
			screen.setKeys(43, 44);
			GameState.addCounter(3, 1);
			applyMoveState(next);
		} else if (stepCounter == 4)
			GameData.playMusic(13);
		return next;
	}

	/**
	 * Only idle cells at phase 4 or 5 give a result; the cell is cleared in both cases. Key
	 * 16 before the end cancels the action.
	 */
	private int handleHarvest(final int state, final int key) {
		int next = state;
		int cellId = -1;
		final int dir = (state & 3);
		final int newRow = position[1] / 32 + cellOffsets[dir][0];
		final int newColumn = position[0] / 32 + cellOffsets[dir][1];
		stepCounter--;
		if (stepCounter <= 0) {
			// Flags are read once and written back once after the branch, so bits 0x2000, 0x20 and
			// 0x100 are added without dropping any others.
			int flags = GameState.getFlags();
			cellId = tileMap.getCellUnit(newRow, newColumn);
			final int phase = itemData.getUnitPhase(cellId);
			if (itemData.isIdle(cellId) && ((phase == 4) || (phase == 5))) {
				targetId = itemData.getUnitType(cellId);
				targetIcon = itemData.getUnitIcon(cellId);
				targetBonus = itemData.getUnitScore(cellId);
				targetType = phase;
				// Phase 4 takes its count from unit info 0 and its bonus from the score, plus 20
				// when upgradable (score 5 becomes 25). Phase 5 takes info 1, uses bonus 0 and
				// adds the count to counter 0.
				if (targetType == 4) {
					targetCount = itemData.getUnitInfo(targetId, 0);
					if (itemData.canUpgrade(cellId))
						targetBonus += 20;
					if (targetIcon >= 0) {
						// An icon of 0 or more sets a fixed bonus of 1400 instead of the
						// score-based one.
						flags |= 0x2000;
						targetBonus = 1400;
					}
				} else {
					flags |= 0x20;
					targetCount = itemData.getUnitInfo(targetId, 1);
					targetBonus = 0;
					GameState.addCounter(0, targetCount);
				}
				screen.selectCellWithBonus(targetId, targetType, targetCount, targetBonus);
				pendingResult = 3 << 8 | 42;
				next = 0x28 | dir;
				GameData.playMusic(14);
			} else {
				if (!itemData.isIdle(cellId))
					flags |= 0x100;
				screen.setKeys(43, 44);
				next = 0 | dir;
				GameData.playMusic(15);
			}
			GameState.setFlags(flags);
			// The cell is cleared whether or not a reward was given.
			tileMap.removeCell(newRow, newColumn);
			applyMoveState(next);
		} else {
			if (key == 16) {
				screen.setKeys(43, 44);
				next = 0 | dir;
				applyMoveState(next);
			}
			// Set on every tick before the end, including the tick that cancels.
			menuOption = 15;
		}
		return next;
	}

	/**
	 * Ends on timeout or key 16; type 4 adds the count to one of three values chosen by
	 * targetBonus (10 and up, 0..9, negative), other types add to the item count.
	 */
	private int handleReward(final int state, final int key) {
		int next = state;
		int dir = state & 3;
		// Example: bonus 1400 goes to slot 0, bonus 5 to slot 1 and bonus -1 to slot 2. Clearing
		// targetId stops paintCursor from drawing the effect icon.
		if ((stepCounter <= 0) || (key == 16)) {
			if (targetType == 4) {
				int scoreSlot;
				if (targetBonus >= 10)
					scoreSlot = 0;
				else if (targetBonus >= 0)
					scoreSlot = 1;
				else
					scoreSlot = 2;
				int value = GameState.getUnitScore(targetId, scoreSlot);
				value = value + targetCount;
				GameState.setUnitScore(targetId, scoreSlot, value);
			} else {
				int count = GameState.getItemCount(targetId);
				count = count + targetCount;
				GameState.setItemCount(targetId, count);
			}
			targetId = -1;
			targetType = -1;
			targetIcon = -1;
			next = 0 | dir;
			applyMoveState(next);
		}
		return next;
	}

	/**
	 * Draws animation part set 39 on a map where each 32-pixel cell becomes 8 pixels, e.g.
	 * position (96, 64) gives (24, 16), with points[1] adding an offset of (0, 16). Flip is forced
	 * off while drawing and then restored. Nothing is drawn when flags bit 4 is set.
	 */
	public void paintOverviewMark(final Graphics graphics, final int flags) {
		int[][] points = new int[2][2];
		int[][] parts = animParts[39];
		if ((flags & 4) == 0) {
			int count = parts.length;
			points[0][0] = (position[0] / 32) * 8;
			points[0][1] = (position[1] / 32) * 8;
			points[1][0] = 0;
			points[1][1] = 16;
			int savedFlipped = flipped;
			setFlipped(0);
			for (int j = 0; j < count; j++)
				drawPart(graphics, renderer, parts[j], points);
			setFlipped(savedFlipped);
		}
	}

	/**
	 * mode and selectedIndex are written as single bytes, so they round-trip only within
	 * -128..127; -1 survives because readByte is signed. Position follows as two ints. Exceptions
	 * are swallowed, so a partial write just stops where it failed.
	 */
	public void save(java.io.DataOutputStream stream) {
		try {
			stream.writeByte(mode);
			stream.writeByte(selectedIndex);
			stream.writeInt(position[0]);
			stream.writeInt(position[1]);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads in the same order as save. The history state and facing are not restored, so the top
	 * state stays as it was.
	 */
	public void load(java.io.DataInputStream stream) {
		try {
			mode = stream.readByte();
			selectedIndex = stream.readByte();
			position[0] = stream.readInt();
			position[1] = stream.readInt();
		} catch (Exception e) {
		}
	}

}
