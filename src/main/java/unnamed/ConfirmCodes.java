/*
 * Two shared dialog result codes, yes starting at 0 and no at 1; confirm sets both before each
 * dialog and compares the result against them.
 */
package unnamed;

public class ConfirmCodes {
    
    private static int yesCode=0,noCode=1;
    
    public static int setYesCode(int code)
    {
        yesCode=code;
        return code;
    }
    public static int setNoCode(int code)
    {
        noCode=code;
        return code;
    }
    public static int getYesCode()
    {
        return yesCode;
    }
    public static int getNoCode()
    {
        return noCode;
    }
}
