/*
 * Holds the two codes that showConfirm gives its confirm and cancel buttons, so a dialog result
 * can be compared with them.
 */
package unnamed;

public class DialogResult
{
    private static int yesCode;
    
	private static int noCode;

    private DialogResult()
    {
    }

    public static int setYes(int paramInt)
    {
        yesCode = paramInt;
        return paramInt;
    }

    public static int setNo(int paramInt)
    {
        noCode = paramInt;
        return paramInt;
    }

    public static int getYes()
    {
        return yesCode;
    }

    public static int getNo()
    {
        return noCode;
    }
}
