/*
 * Shows a text box with an OK command and a back command, and lets the calling thread wait until
 * one of them is chosen. The constructor displays the box at once. commandAction records 1 or 2 in
 * result, and waitForInput checks that value every 800 ms. When a choice arrives, waitForInput
 * switches to the given displayable and returns the typed text.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class TextInputDialog
        implements CommandListener {
    public static String okLabel = "确定";
    
    public static String cancelLabel = "离开";

    public Command okCommand = new Command(okLabel, Command.OK, 1);

    public Command cancelCommand = new Command(cancelLabel, Command.BACK, 2);

    /**
     * Volatile so the waiting loop sees the value written in commandAction, which runs on another
     * thread.
     */
    public volatile int result;

    public static int RESULT_NONE = 0;

    public static int RESULT_CANCEL = 2;

    public static int RESULT_CLOSE = 3;

    public int inputMode = RESULT_NONE;

    public TextBox textBox;

    public TextInputDialog(int maxLength, String title, String hint, int editMode) {
        this.inputMode = editMode;
        this.textBox = new TextBox(title, hint, maxLength, editMode);
        this.textBox.addCommand(this.okCommand);
        this.textBox.addCommand(this.cancelCommand);
        this.textBox.setCommandListener(this);
        BaseCanvas.showDisplayable(this.textBox);
    }

    public void commandAction(Command command, Displayable disp) {
        if (command == this.okCommand) {
            this.result = 1;
        } else if (command == this.cancelCommand) {
            this.result = 2;
        }
    }

    /**
     * result is reset first so an earlier choice does not end the wait at once. The text is
     * returned for either command, so callers read result afterwards: 1 for OK, 2 for back.
     */
    public String waitForInput(Displayable back) {
        this.result = 0;
        // block until one of the commands has been chosen
        while (true) {
            if (this.result == 0) {
                ThreadUtil.sleep(800L);
            } else {
                break;
            }
        }
        BaseCanvas.showDisplayable(back);
        return this.textBox.getString();
    }
}
