/*
 * Drives a board actor that wanders, patrols, idles, follows the farmer or sits at the dog house.
 * Positions are in pixels, and one cell is 32 pixels. The current move sits alone on the moves
 * stack: each method that reads it pops it and pushes the next one back. update runs the move's
 * handler through dispatch, then either steps by velocity or copies the farmer's position. decide
 * jumps straight to a new cell chosen from the map's change flags, the weather and random rolls.
 * applyAnim turns a move into a sequence, a flip and a velocity from animTable.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A move value keeps the facing in its low 2 bits and its kind in move & 0xfc: 0 and 12 wander, 4
 * patrols, 8 is idle, 16 stays at the dog house.
 */
public class EnemyActor extends AnimatedSprite implements ScreenMetrics, Updatable
{
    /**
     * map and farmer start null. setMap and setFarmer must be called before update, decide or
     * pickAction, since those read both.
     */
    public EnemyActor(GameScreen screen)
    {
        this.renderer = GameCanvas2.drawer;
        this.rng = new Random();
        this.moves = new IntStack(8);
        this.map = null;
        this.actionFlags = 0;
        this.controlMode = 0;
        this.waiting = 0;
        this.frame = 0;
        this.tick = 0;
        this.timer = 0;
        this.position = new int[2];
        this.velocity = new int[2];
    }

    public void release()
    {
        super.release();
        this.renderer = null;
        this.moves = null;
        this.map = null;
        this.farmer = null;
        this.rng = null;
        this.position = null;
        this.velocity = null;
    }

    public void start()
    {
        // dogType is read on each start; the sound index 17 + dogType depends on it.
        this.dogType = SaveData.getDog();
        // animTable rows are indexed by the full move value. Each directions row gives a row
        // offset, a column offset, a value passed to canPlaceItem and the facing bits used in new
        // moves.
        this.animTable = GameData.readIntTable(83);
        this.directions = GameData.readIntTable(111);
        this.frame = 0;
        this.tick = 0;
        this.position[0] = 0;
        this.position[1] = 0;
        this.velocity[0] = 0;
        this.velocity[1] = 0;
        // The stack is emptied and holds only move 0, which is wander facing 0. The timer is left
        // as it is, so with a timer of 0 the first update counts down to -1 and calls pickAction
        // at once.
        this.playSequence(0);
        this.moves.reset();
        this.moves.push(0);
    }

    public void paint(Graphics graphics)
    {
        super.draw(graphics, this.renderer);
    }

    public void paintOverlay(Graphics graphics)
    {
        int x = this.originX + this.shiftX;
        int y = this.originY + this.shiftY;
        Image image = GameData.getImage(14);

        // The icon shows only on frames 2, 3, 6 and 7. idle counts frame from 0 to 23, and
        // applyAnim resets it to 0.
        if (this.frame < 8 && (this.frame & 2) != 0)
        {
            this.renderer.drawImageSection(graphics, image, x, y - 48, 0, 0, 24, 24, 20);
        }
    }

    public int update()
    {
        int result = -1;
        int move = this.moves.pop();
        move = this.dispatch(move);
        this.moves.push(move);

        // Mode 0 moves by the velocity taken from animTable; mode 1 copies the farmer position each
        // update.
        if (this.controlMode == 0)
        {
            this.position[0] += this.velocity[0];
            this.position[1] += this.velocity[1];
        }
        else
        {
            this.position[0] = this.farmer.position[0];
            this.position[1] = this.farmer.position[1];
        }

        this.advanceFrame();
        return result;
    }

    public void setMap(BattleRules map)
    {
        this.map = map;
    }

    public void setFarmer(CursorController farmer)
    {
        this.farmer = farmer;
    }

    public void setScreenPosition(int[] camera)
    {
        this.setX(camera[0]);
        this.setY(camera[1]);
    }

    public void setX(int cameraX)
    {
        // The screen x is the world offset from the camera plus 120. For example, position 320
        // with camera 256 gives 184. setY adds a further 12.
        int offset = this.position[0] - cameraX;
        this.setOriginX(offset + 120);
    }

    public void setY(int cameraY)
    {
        int offset = this.position[1] - cameraY;
        this.setOriginY(offset + 120 + 12);
    }

    public boolean isAt(int row, int col)
    {
        // This uses non-short-circuit &, so every test is evaluated. It is true only for an exact
        // pixel match: row 3, col 5 needs position (160, 96) while in mode 0 and not waiting.
        return this.controlMode == 0 & this.waiting == 0 & (this.position[0] == col * 32 && this.position[1] == row * 32);
    }

    public boolean isWaiting()
    {
        return this.waiting == 1;
    }

    /**
     * If any bit of the mask is set, every flag is cleared, not just the masked bits. For example,
     * flags 3 with mask 1 gives 0.
     */
    public void clearFlags(int mask)
    {
        if ((this.actionFlags & mask) != 0)
        {
            this.actionFlags = 0;
        }
    }

    /**
     * Both the map and the farmer are queried even when the first test already fails.
     */
    private boolean isWalkable(int row, int col)
    {
        boolean walkable = true;
        walkable &= this.map.isBuildableLowKind(row, col);
        walkable &= !this.farmer.isAt(row, col);
        return walkable;
    }

    /**
     * While at the dog house (move 16) only the control mode changes. Otherwise mode 1 builds
     * facing | 12 and drops flag 1, and mode 0 keeps just the facing. Either way the sound plays and the
     * animation restarts.
     */
    public void act(int facing, int mode)
    {
        int next = 0;
        int current = this.moves.pop();

        if (current == 16)
        {
            this.controlMode = mode;
            next = current;
        }
        else
        {
            if (mode == 1)
            {
                // 0xc is the wander kind 12 with the facing bits ORed in. facing is expected in
                // 0..3 so the kind bits stay intact.
                next |= facing | 0xc;
                this.controlMode = 1;
                this.clearFlags(1);
            }
            else
            {
                next |= facing | 0;
                this.controlMode = 0;
            }

            GameData.playMusic(17 + this.dogType);
            this.applyAnim(next);
        }

        this.moves.push(next);
    }

    public int getMode()
    {
        return this.controlMode;
    }

    /**
     * The order of checks sets priority. Change flag 1 jumps to cell (11, 21) with move 10. Change
     * flag 2 moves next to the farmer. Weather 2 moves to the dog house with move 16. Otherwise a
     * 0..99 roll decides: under 10 targets a cell beside the selected cell, 10..19 a cell beside a
     * random one, and the rest may pick a random free cell.
     */
    public void decide(int weather)
    {
        int col = this.position[0] / 32;
        int row = this.position[1] / 32;
        int targetCol = col;
        int targetRow = row;
        int move = this.moves.pop();
        int dir = 0;
        int attempt = 0;
        int changeFlags = this.map.getChangeFlags();
        // Cleared first, so any branch that finds no target leaves the flags at 0. A successful
        // branch sets 1 (jump), 3 (beside the farmer) or 5 (beside a chosen cell).
        this.actionFlags = 0;

        if ((changeFlags & 1) != 0)
        {
            targetCol = 11;
            targetRow = 21;
            move = 10;
            this.actionFlags = 1;
        }
        else if ((changeFlags & 2) != 0)
        {
            // The search starts from a random direction and tries all four in turn, wrapping
            // around. Starting at 2, it tries 2, 3, 0, 1. If attempt reaches 4, the actor stays in
            // its cell.
            dir = (this.rng.nextInt() & 0x7fffffff) % 4;

            for (attempt = 0; attempt < 4; attempt++)
            {
                targetCol = this.farmer.position[0] / 32 + this.directions[dir][1];
                targetRow = this.farmer.position[1] / 32 + this.directions[dir][0];

                if (this.isWalkable(targetRow, targetCol))
                {
                    break;
                }

                dir = (dir + 1) % 4;
            }

            if (attempt >= 4)
            {
                targetCol = col;
                targetRow = row;
            }
            else
            {
                // 8 is the idle kind. It takes its facing from the chosen direction's fourth
                // column.
                move = 8 | this.directions[dir][3];
                this.actionFlags = 3;
            }
        }
        else if (weather == 2)
        {
            targetCol = this.map.dogHousePos[0];
            targetRow = this.map.dogHousePos[1];
            move = 16;
        }
        else
        {
            int roll = (this.rng.nextInt() & 0x7fffffff) % 100;

            if (roll < 20)
            {
                int baseRow = 0;
                int baseCol = 0;

                if (roll < 10)
                {
                    baseCol = this.map.getSelectedCol();
                    baseRow = this.map.getSelectedRow();
                }
                else
                {
                    // A random base cell within a 30-column by 28-row area, using the same ranges
                    // as the random free-cell search below.
                    baseCol = (this.rng.nextInt() & 0x7fffffff) % 30;
                    baseRow = (this.rng.nextInt() & 0x7fffffff) % 28;
                }

                dir = (this.rng.nextInt() & 0x7fffffff) % 4;

                for (attempt = 0; attempt < 4; attempt++)
                {
                    targetCol = baseCol + this.directions[dir][1];
                    targetRow = baseRow + this.directions[dir][0];

                    if (this.isWalkable(targetRow, targetCol))
                    {
                        break;
                    }

                    dir = (dir + 1) % 4;
                }

                if (attempt >= 4)
                {
                    targetCol = col;
                    targetRow = row;
                }
                else
                {
                    move = 8 | this.directions[dir][3];
                    this.actionFlags = 5;
                }
            }
            else
            {
                int chance = 0;

                // At the dog house the chance is forced to 0, so the random-cell search always
                // runs and the actor tries to leave on every decide.
                if (move == 16)
                {
                    chance = 0;
                }
                else
                {
                    chance = (this.rng.nextInt() & 0x7fffffff) % 100;
                }

                if (chance < 30)
                {
                    // If all 10 random cells are blocked, the target stays on the current cell and
                    // the popped move is kept.
                    for (int tries = 0; tries < 10; tries++)
                    {
                        int randomCol = (this.rng.nextInt() & 0x7fffffff) % 30;
                        int randomRow = (this.rng.nextInt() & 0x7fffffff) % 28;

                        if (this.isWalkable(randomRow, randomCol))
                        {
                            targetCol = randomCol;
                            targetRow = randomRow;
                            int facing = (this.rng.nextInt() & 0x7fffffff) % 4;
                            move = 0 | facing;
                            break;
                        }
                    }
                }
            }
        }

        // Passed the cell being left, in column-then-row order, and only when the target differs
        // from it.
        if (targetCol != col || targetRow != row)
        {
            this.map.maybeSpawnFertiliser(col, row);
        }

        // The actor jumps straight to the target cell, with no steps in between.
        this.position[0] = targetCol * 32;
        this.position[1] = targetRow * 32;

        if (move == 16)
        {
            this.waiting = 1;
        }
        else
        {
            // An idle move survives only if this call set actionFlags. Move 10 from flag 1 is idle
            // kind 8 with facing 2, so it stays. An idle move left over from a failed search
            // becomes a wander with a random facing.
            if (this.actionFlags == 0 && (move & 0xfc) == 8)
            {
                int facing = (this.rng.nextInt() & 0x7fffffff) % 4;
                move = 0 | facing;
            }

            this.waiting = 0;
        }

        // Zeroing tick makes an idle move play its sound on the next update, and a zero timer
        // makes a wander or patrol move pick a new action at once.
        this.tick = 0;
        this.timer = 0;
        this.applyAnim(move);
        this.moves.push(move);
    }

    private int dispatch(int move)
    {
        int next = move;

        // A kind not listed here, such as 20, comes back unchanged. Kind 16 keeps its move but
        // refreshes control mode and position.
        switch (move & 0xfc)
        {
        case 0:
        case 12:
            next = this.idleWander(move);
            break;

        case 4:
            next = this.patrol(move);
            break;

        case 8:
            next = this.idle(move);
            break;

        case 16:
            this.updateTarget();
        }

        return next;
    }

    /**
     * The full move value, facing included, picks the row. Columns 0, 1, 3 and 4 give the
     * sequence, the flip and the x and y velocity.
     */
    public void applyAnim(int move)
    {
        this.selectSequence(this.animTable[move][0]);
        this.setFlipped(this.animTable[move][1]);
        this.velocity[0] = this.animTable[move][3];
        this.velocity[1] = this.animTable[move][4];
        this.frame = 0;
    }

    private int idleWander(int move)
    {
        int next = move;

        // While farmer-controlled the timer is frozen and the move is kept.
        if (this.controlMode == 1)
        {
            return next;
        }

        this.timer--;

        if (this.timer <= 0)
        {
            next = this.pickAction(move);
            this.applyAnim(next);
        }

        return next;
    }

    /**
     * Unlike idleWander, this counts down in both control modes. With the timer of 4 that
     * pickAction sets, a patrol moves for four updates before choosing again.
     */
    private int patrol(int move)
    {
        int next = move;
        this.timer--;

        if (this.timer <= 0)
        {
            next = this.pickAction(move);
            this.applyAnim(next);
        }

        return next;
    }

    /**
     * tick cycles through 0..39, so the sound plays once every 40 updates, starting one update
     * after decide resets it. Without action flags, the idle move turns at once into a wander
     * keeping the same facing.
     */
    private int idle(int move)
    {
        int next = move;
        int facing = move & 3;
        this.tick = (this.tick + 1) % 40;
        this.frame = (this.frame + 1) % 24;

        if (this.tick == 1)
        {
            GameData.playMusic(17 + this.dogType);
        }

        if (this.actionFlags == 0)
        {
            next = 0 | facing;
            this.applyAnim(next);
        }

        return next;
    }

    /**
     * A dog house position of (-1, -1) means none on the board, so the actor follows
     * the farmer.
     */
    private void updateTarget()
    {
        if (this.map.dogHousePos[0] == -1 && this.map.dogHousePos[1] == -1)
        {
            this.controlMode = 1;
        }
        else
        {
            this.controlMode = 0;
            this.position[0] = this.map.dogHousePos[0] * 32;
            this.position[1] = this.map.dogHousePos[1] * 32;
        }
    }

    public void draw(Graphics graphics, int counter)
    {
        // The part list is fixed at entry 25. The offsets carry the cell position scaled by 8
        // (cell 5 becomes 40) and a fixed (0, 16).
        int partIndex = 25;
        int[][] parts = null;
        int[][] offsets = new int[2][2];
        parts = this.animParts[partIndex];

        // blink: skip drawing on some frames
        if (((counter + 2) % 16 & 4) != 0)
        {
            return;
        }

        int count = parts.length;
        offsets[0][0] = this.position[0] / 32 * 8;
        offsets[0][1] = this.position[1] / 32 * 8;
        offsets[1][0] = 0;
        offsets[1][1] = 16;
        // Parts are drawn with flipping off, and the actor's own flip is put back afterwards.
        int savedFlip = this.flipped;
        this.setFlipped(0);

        for (int part = 0; part < count; part++)
        {
            this.drawPart(graphics, this.renderer, parts[part], offsets);
        }

        this.setFlipped(savedFlip);
    }

    /**
     * First sets a timer of 10..19. More than 2 cells from the farmer in either axis, a free
     * direction is patrolled 30% of the time with timer 4. Otherwise, 20% of the time it takes
     * move 12 with timer 30..49, else it stands with its current facing.
     */
    public int pickAction(int move)
    {
        int next = move;
        int col = 0;
        int row = 0;
        int farmerX = this.farmer.position[0];
        int farmerY = this.farmer.position[1];
        // Distances are in whole cells, truncated toward zero, so 95 pixels counts as 2 cells.
        int distX = Math.abs(farmerX - this.position[0]) / 32;
        int distY = Math.abs(farmerY - this.position[1]) / 32;
        this.timer = (this.rng.nextInt() & 0x7fffffff) % 10 + 10;
        int pick;

        if (distX > 2 || distY > 2)
        {
            pick = (this.rng.nextInt() & 0x7fffffff) % 4;
            int attempt;

            for (attempt = 0; attempt < 4; attempt++)
            {
                col = this.position[0] / 32 + this.directions[pick][1];
                row = this.position[1] / 32 + this.directions[pick][0];

                if (this.map.canPlaceItem(row, col, this.directions[pick][2]))
                {
                    break;
                }

                pick = (pick + 1) % 4;
            }

            // The roll happens even when no direction was free. In that case it cannot choose a
            // patrol and falls through to the second roll.
            int roll = (this.rng.nextInt() & 0x7fffffff) % 100;

            if (attempt < 4 && roll < 30)
            {
                next = 4 | pick;
                this.timer = 4;
            }
            else
            {
                roll = (this.rng.nextInt() & 0x7fffffff) % 100;

                if (roll < 20)
                {
                    next = 12;
                    this.timer = (this.rng.nextInt() & 0x7fffffff) % 20 + 30;
                }
                else
                {
                    next = 0;
                    next |= move & 3;
                }
            }
        }
        else
        {
            pick = (this.rng.nextInt() & 0x7fffffff) % 100;

            if (pick < 20)
            {
                next = 12;
                this.timer = (this.rng.nextInt() & 0x7fffffff) % 20 + 30;
            }
            else
            {
                next = 0;
                next |= move & 3;
            }
        }

        return next;
    }

    public void save(DataOutputStream stream)
    {
        try
        {
            int move = this.moves.pop();
            this.moves.push(move);
            // Bits 0 to 7 hold the move, bits 8 to 11 actionFlags and bits 12 to 15 waiting. For
            // example, move 10 with flags 1 packs to 266. controlMode, timer, tick, frame and
            // velocity are not stored.
            int packed = move | this.actionFlags << 8 | this.waiting << 12;
            stream.writeInt(this.position[0]);
            stream.writeInt(this.position[1]);
            stream.writeShort(packed);
        }
        catch (Exception e) {}
    }

    public void load(DataInputStream stream)
    {
        try
        {
            this.position[0] = stream.readInt();
            this.position[1] = stream.readInt();
            short packed = stream.readShort();
            // Each field is masked back to its nibble or byte. applyAnim then rebuilds velocity
            // and the animation from the move, and the stack is reset to hold just that move.
            this.actionFlags = packed >> 8 & 0xf;
            this.waiting = packed >> 12 & 0xf;
            int move = packed & 0xff;
            this.applyAnim(move);
            this.moves.reset();
            this.moves.push(move);
        }
        catch (Exception e) {}
    }

    private GraphicsHelper renderer = null;
    private IntStack moves = null;
    private BattleRules map = null;
    private CursorController farmer = null;
    private Random rng = null;
    private int actionFlags;
    private int controlMode;
    private int waiting;
    private int frame;
    private int tick;
    private int timer;
    public int dogType = 0;
    public int[] position = null;
    public int[] velocity = null;
    private int[][] animTable = null;
    private int[][] directions = null;
}
