/*
 * Synchronized fixed-size int stack whose top starts at -1; pushing past the array size, or
 * popping or peeking when empty, throws ArrayIndexOutOfBoundsException.
 */
package unnamed;

public class IntStack
{
	public final int[] items;
	private int top = -1;
	
	public IntStack(int size)
	{
		this.items = new int[size];
	}
	
	public synchronized void push(int item)
	{
		++this.top;
		this.items[this.top] = item;
	}
	
	public synchronized int pop()
	{
		--this.top;
		return this.items[this.top + 1];
	}
	
	public synchronized int peek()
	{
		return this.items[this.top];
	}
	
	public synchronized void reset()
	{
		this.top = -1;
	}
}
