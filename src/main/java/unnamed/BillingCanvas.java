/*
 * Keeps a profile of account, name, phone, email and address strings in the record store
 * "Billing_rms", and offers blocking dialog and URL helpers, all through static state. Record 1 is
 * a 100-byte header holding an int and then the five strings. Record 2 is a data buffer whose
 * length the caller passes in. The two-argument constructor must run first: it sets midlet,
 * display and instance, which the helpers use, and initStore creates or loads both records.
 * parseResponse later fills account, name and phone from a server reply and writes them back with
 * save.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BillingCanvas extends Canvas implements CommandListener,ItemStateListener,Runnable{
	/**
	 * Seven config strings; initStore replaces the array with the result of
	 * ThreadUtil.loadStrings, and getServiceCode and getLimit read slots 3 and 6.
	 */
	public static String infoFields[] = new String[7];

	public static String account;
	public static String name = "";
	public static String phone = "";
	public static String email = "";
	public static String address = "";
	public static String parsedFields[] = new String[9];

	private static RecordStore recordStore = null;
	private static int recordCount = 0;
	public static byte[] headerRecord;

	public static byte[] dataRecord;
	public static int dataLength;
	public static BillingCanvas instance;
	
	public static Font defaultFont = Font.getDefaultFont();
	public static int fontHeight = ThreadUtil.fontHeight(true,defaultFont);
	public static MIDlet midlet;
	public static Display display;
	private int commandState;

	private static boolean debug = false;

	public BillingCanvas() {

	}	
	
	public BillingCanvas(MIDlet midlet,int length) {
		BillingCanvas.midlet = midlet;
		display = Display.getDisplay(midlet);
		// run is empty, so this thread ends at once; initStore then assigns instance to a further
		// new object.
		instance = new BillingCanvas() ;
		(new Thread(instance)).start();

		initStore(length);
	}
	
	/**
	 * The field order written here (int 0, then five UTF strings) must match the reads in
	 * initStore. writeUTF fails on a null field, so account must already be set before the first
	 * save, as initStore does.
	 */
	public static void save() throws IOException{
		DataOutputStream outStream = RecordUtil.openOutputStream(1,headerRecord, 0, "Billing_rms");
		try {
			outStream.writeInt(0);
			outStream.writeUTF(BillingCanvas.account);
			outStream.writeUTF(BillingCanvas.name);
			outStream.writeUTF(BillingCanvas.phone);
			outStream.writeUTF(BillingCanvas.email);
			outStream.writeUTF(BillingCanvas.address);
                        
			outStream.flush();
		} finally {
			outStream.close();
		}
	}
	
	private static void initStore(int length) 
	{
		try {
			instance = new BillingCanvas();
			ThreadUtil.setMode(1);
			BillingCanvas.infoFields = ThreadUtil.loadStrings("igbuc", infoFields.length);
			openStore(true);
			
			// Fewer than two records means a new store: adding the header first makes it record 1
			// and the data buffer record 2, so the order of the addRecord calls matters.
			if (recordStore.getNumRecords() < 2) {
				headerRecord = new byte[100];
				recordStore.addRecord(headerRecord, 0, 100);
				
				BillingCanvas.account = "";
				name = "";
				phone = "";
				email = "";
	    	    address = "";				    
				save();

				BillingCanvas.dataLength = length;
				dataRecord = new byte[BillingCanvas.dataLength];
				recordStore.addRecord(dataRecord, 0, BillingCanvas.dataLength);
                                
			} else {
				headerRecord = recordStore.getRecord(1);
				dataRecord = recordStore.getRecord(2);

				// dataLength comes from the argument, not from the size of the stored record.
				BillingCanvas.dataLength = length;

				DataInputStream inStream = new DataInputStream(
						new ByteArrayInputStream(headerRecord, 0, 100));
				try {
					inStream.readInt();
					BillingCanvas.account = inStream.readUTF();

					BillingCanvas.name = inStream.readUTF();
					BillingCanvas.phone = inStream.readUTF();
					BillingCanvas.email = inStream.readUTF();
					BillingCanvas.address = inStream.readUTF();
				} finally {
					inStream.close();
				}
			}	
		} 
		catch (Exception e) {
			// Any failure, including a malformed header, is swallowed; the profile fields keep
			// whatever was read before the error.
			if(debug) System.out.println("KernelInit-->" + e.toString());
			if(debug) showMessage("KernelInit-->" + e.toString());
		} 
		finally{
			closeStore(false);
		}
		
	}
	
	public static void parseResponse(String tempResponse){
		try {
			// The reply of ThreadUtil.httpPost takes one of two branches. A WML page is treated as
			// a redirect: its target is taken from the go element and posted again. Any other
			// reply is parsed directly.
			String syncTsi = ThreadUtil.httpPost(tempResponse, 0, 1);
			if (debug) System.out.println("syncTsi="+syncTsi);
			if (syncTsi.indexOf("<wml>") != -1){
				// Cuts the target out of the go element: it starts 10 characters past "<go" and
				// ends 2 characters before "</go>".
				syncTsi = syncTsi.substring( syncTsi.indexOf("<go")+10,syncTsi.indexOf("</go>")-2);
				if (debug) System.out.println("tempurl=" + syncTsi);
				if (debug) showMessage("tempurl=" + syncTsi);
				String tempurl = "";
				// turn each escaped ampersand entity back into a plain "&"
				for (int i=0;i<syncTsi.length();i++){
					// Each "&" consumes the next four characters as well, so "&amp;" becomes "&";
					// any other entity after "&" would lose four characters.
					String temp = syncTsi.substring(i,i+1);
					if (temp.equals("&")){
						tempurl += "&" ;
						i=i+4;
					}else{
						tempurl += temp;
					}
				}
				if (debug) System.out.println("tempurl2="+tempurl);
				if (debug) showMessage("tempurl2="+tempurl);
				tempurl = ThreadUtil.httpPost(tempurl, 0, 1);
				// A reply of "-1" leaves the profile unchanged.
				if (tempurl.equals("-1")){
					
				}else{
					// Fields 2, 3 and 6 of the comma-split reply become account, name and phone. A
					// reply with fewer than seven fields throws into the catch below after account
					// and name may already be assigned, and nothing is saved.
					parsedFields = ThreadUtil.splitString(tempurl, ',');
					BillingCanvas.account = parsedFields[2];
					BillingCanvas.name = parsedFields[3];
					BillingCanvas.phone =parsedFields[6];
					save();
				}
			}else{
				if (syncTsi.equals("-1")){

	        	}else{
					parsedFields = ThreadUtil.splitString(syncTsi, ',');
					BillingCanvas.account = parsedFields[2];
					BillingCanvas.name = parsedFields[3];
					BillingCanvas.phone = parsedFields[6];
					save();
				}
			}
		} catch (Exception e) {
			if (debug) System.out.println("IGBKernel syncTsi is Fail");
		}
	}
	
	public void openUrl(String url, String errorMessage) {
		boolean launched = false;
		try {
			// platformRequest returns true when the MIDlet must exit before the platform can
			// handle the URL, so the app is destroyed below only in that case. A SecurityException
			// is ignored; any other error shows errorMessage.
			launched = midlet.platformRequest(url);
			ThreadUtil.sleep(2000L);
		} catch (SecurityException e) {
		} catch (Exception e) {
			showMessage(errorMessage);
		}
		if (launched) {
			midlet.notifyDestroyed();
		}
	}


	public void paint(Graphics g) {
				
	}	

	public void itemStateChanged(Item item) {
		ThreadUtil.selectedIndex = ThreadUtil.choiceGroup.getSelectedIndex();
	}
	
	public static void showScreen(Displayable nextScreen){
		display.setCurrent(nextScreen);
		// Polls every 100 ms until the display reports nextScreen as current, so the caller blocks
		// until the switch has taken effect.
		Displayable disp = display.getCurrent();
		while (disp != nextScreen) {
			ThreadUtil.sleep(100L);
			disp = display.getCurrent();
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		ThreadUtil.dialogClosed = true;
		commandState = 1;
	}
	public static void showMessage(String messageText) {
		// A one-button dialog with instance as its listener; display and instance must have been
		// set by the constructor.
		ThreadUtil.showDialog("\u8baf\u606f", messageText, "\u786e\u5b9a", null,
				display, instance);
	}
	/**
	 * True when "确定" is chosen, false on "取消". yesFirst only swaps which button holds code 0.
	 */
	public static boolean confirm(String str, boolean yesFirst) {
		if (yesFirst) {
			ConfirmCodes.setYesCode(0);
			ConfirmCodes.setNoCode(1);
			ThreadUtil.showDialog("\u8baf\u606f", str, "\u786e\u5b9a",
					"\u53d6\u6d88", null, display, instance);
		} else {
			ConfirmCodes.setNoCode(0);
			ConfirmCodes.setYesCode(1);
			ThreadUtil.showDialog("\u8baf\u606f", str, "\u53d6\u6d88",
					"\u786e\u5b9a", null, display, instance);
		}

		if (ThreadUtil.getDialogResult() == ConfirmCodes.getYesCode()) {
			return true;
		} else if (ThreadUtil.getDialogResult() == ConfirmCodes.getNoCode()) {
			return false;
		}
		
		// A result that matches neither code also returns false.
		return false;
	}
	

	/** Open the RMS File */
	private static void openStore(boolean create) throws RecordStoreException {
		if (recordStore == null) {
			recordStore = RecordStore.openRecordStore("Billing_rms", create);
		}
	}

	/** Close the RMS File; unless once is set, keep closing until it fails */
	private static void closeStore(boolean once) {
		try {
			// openStore(false) gets a handle to close without creating the store; if the store
			// does not exist it throws, and the outer catch ends the call.
			openStore(false);
			// MIDP counts each open, and a store closes only when every open has a matching close;
			// closing it more often than it was opened throws, which ends this loop.
			while (true) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreException e) {
					break;
				}
				if (once) {
					break;
				}
			}
		} catch (RecordStoreException e1) {
		}
		// Clearing the handle makes the next openStore open the store again.
		recordStore = null;
	}
	
	public static DataInputStream openInputStream(int idx) throws IOException {
		// Reads dataRecord from idx up to dataLength; idx must lie within that range.
		return new DataInputStream(new ByteArrayInputStream(dataRecord, idx,
				dataLength - idx));
	}

	public static DataOutputStream openOutputStream(int idx) throws IOException {
		return RecordUtil.openOutputStream(2, dataRecord, idx, "Billing_rms");
	}
	
	public static int getLimit(){
		// An empty slot gives 0; a non-numeric value throws NumberFormatException.
		if(infoFields[6]==null){
			return 0;
		}else{
			return Integer.parseInt(infoFields[6]);
		}
	}

	public void run() {}
	
	public static String getServiceCode(){
		return infoFields[3];
	}
	
}
