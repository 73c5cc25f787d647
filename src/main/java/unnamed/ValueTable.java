/*
 * Abstract base holding four rows of up to 32 ints, each with its own count in counts, plus a
 * 32-entry IntStack; subclasses supply getValue and draw. The constructor empties every row, seeds
 * the stack with initial, then takes owner and the shared GameCanvas2.drawer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ValueTable implements ScreenMetrics
{
	public int[] counts;
	public int[][] values;
	public IntStack stack;
	public GraphicsHelper style;
	public GameCanvas2 owner;
	
	public ValueTable(int initial, GameCanvas2 owner)
	{
    	this.counts = new int[4];
        this.values = new int[4][32];
        this.stack = new IntStack(32);
        this.style = null;
        this.owner = null;
        this.clearAll();
        this.stack.reset();
        this.stack.push(initial);
        this.owner = owner;
        this.style = GameCanvas2.drawer;
	}
	
	public void release()
	{
		this.style = null;
		this.owner = null;
	}

	public void sortAll()
	{
		for (int row = 0; row < 4; ++row)
		{
			this.sortRow(row);
		}

	}

	public void sortRow(int row)
	{
		int count = this.counts[row];

		for (int col = 0; col < count - 1; ++col)
		{
			for (int next = col + 1; next < count; ++next)
			{
				// Exchange sort into ascending order within the first counts[row] entries.
				if (this.values[row][col] >= this.values[row][next])
				{
					int temp = this.values[row][col];
					this.values[row][col] = this.values[row][next];
					this.values[row][next] = temp;
				}
			}
		}

	}

	public void clearAll()
	{
		for (int row = 0; row < 4; ++row)
		{
			this.clearRow(row);
		}

	}

	public void clearRow(int row)
	{
		this.counts[row] = 0;
	}

	// appends the value to the row unless it is already there
	public void insertValue(int row, int value)
	{
		int col = -1;

		do
		{
			++col;
			// Reaching counts[row] means the value was not found. For example, row [3, 5] with 7
			// becomes [3, 5, 7], while 5 leaves it unchanged. A row holds at most 32 values; a
			// 33rd distinct value throws ArrayIndexOutOfBoundsException.
			if (col >= this.counts[row])
			{
				this.values[row][this.counts[row]] = value;
				++this.counts[row];
				break;
			}
		} while (this.values[row][col] != value);

	}

	public abstract int getValue(int index);

	public abstract void draw(Graphics graphics);
}
