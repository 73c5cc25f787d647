package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender extends Form implements CommandListener, Runnable {
   private final String port = "001";
   /**
    * result holds 0 while unfinished, 1 once sent and 2 after a failure.
    */
   private final int stateIdle = 0;
   private final int stateSent = 1;
   private final int stateFailed = 2;
   private Command sendCommand;
   private Command backCommand;
   private String address;
   private String content;
   private StringItem logItem;
   private int itemIndex;
   private boolean finished;
   private int result;
   public static Hashtable sessions;
   public static boolean enabled = true;
   public static Display display;

   public SmsSender() {
      super("\u7b80\u8baf\u53d1\u9001");
      this.sendCommand = new Command("\u53d1\u9001", 4, 1);
      this.backCommand = new Command("\u8fd4\u56de", 2, 2);
      this.addCommand(this.backCommand);
      this.addCommand(this.sendCommand);
      this.setCommandListener(this);
   }

   // Sends the message on a worker thread and blocks until it finishes or Back is pressed
   public boolean send(Display disp, String message, String phoneNumber, String prefix) {
      if (message == null) {
         message = "";
      }

      display = disp;
      Displayable previous = display.getCurrent();
      this.address = "sms://" + phoneNumber;
      this.content = prefix + message;
      this.logItem = new StringItem("", "");
      // Each call appends another log item to the form.
      this.itemIndex = this.append(this.logItem);
      this.finished = false;
      this.result = 0;
      (new Thread(this)).start();
      BillingCanvas.showScreen(this);
      if (this.address.length() < 1) {
         this.appendLog("\u8bfb\u53d6\u4f20\u9001\u8d44\u6599\u5931\u8d25");
         return false;
      } else {
         while(!this.finished) {
            ThreadUtil.sleep(200L);
         }

         // After a failure, the form stays up another 5 seconds with the failure line showing.
         if (this.result == 2) {
            ThreadUtil.sleep(5000L);
         }

         BillingCanvas.showScreen(previous);
         // If Back is pressed before run finishes, result stays 0, so send returns false while the
         // worker may still be sending.
         return this.result == 1;
      }
   }

   public void commandAction(Command cmd, Displayable displayable) {
      try {
         // Only Back is handled, and it just ends send's wait.
         if (cmd == this.backCommand) {
            this.finished = true;
         }
      } catch (Exception ex) {
      }

   }

   public void run() {
      MessageConnection conn = null;

      try {
         conn = (MessageConnection)Connector.open(this.address);
         TextMessage msg = (TextMessage)conn.newMessage("text");
         msg.setAddress(this.address);
         msg.setPayloadText(this.content);
         this.appendLog("\u7b80\u8baf\u53d1\u9001\u4e2d...");
         conn.send(msg);
         this.result = 1;
      } catch (Throwable th) {
         this.appendLog("\u4f20\u9001\u5931\u8d25");
         this.result = 2;
      }

      if (conn != null) {
         try {
            conn.close();
         } catch (IOException ex) {
         }
      }

      // Set last, after the connection is closed, so a wait ended by run sees the final result.
      this.finished = true;
   }

   private void appendLog(String line) {
      this.logItem.setText(this.logItem.getText() + "\n" + line);
   }
}
