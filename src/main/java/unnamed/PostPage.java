/*
 * Shows one server-described page on a full-screen canvas and runs its request loop. loadFromData
 * parses tagged response text into a page type, a title and numbered lines, shows the page, and
 * then polls on the calling thread. Each pass repaints and acts on the request code that
 * keyPressed left in nextAction. Types 5, 10 and 99 show scrollable wrapped text, 6 and 7 are
 * input forms that post their text, and 8 is a link list with a pager that refetches and reparses
 * the page. keyPressed runs on the event thread and only moves cursor, focus, nextAction or state,
 * while network calls, input dialogs and nested pages all block inside the loop. runFlow is a
 * separate timed screen that reveals the messages array line by line.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class PostPage extends CommunityScreen {

	/**
	 * Height of the drawing area: the full canvas after loadFromData, or only the message block
	 * during runFlow.
	 */
	private int screenHeight;

	private int screenWidth;

	/**
	 * Top-left corner of the drawing area: 0,0 for pages, and centered on the canvas during
	 * runFlow.
	 */
	private int originX;

	private int originY;

	/**
	 * Tagged text that state 0 parses; pager and nested-page results replace it before a reparse.
	 */
	private String dataString;

	/**
	 * Focused bottom button: 0 is the left action label from buttons[0], 1 is the fixed back label
	 * on the right.
	 */
	private int buttonFocus;

	/**
	 * Values of tags keyPrefix+1 through keyPrefix+count, so index 0 holds tag 1.
	 */
	private Vector lines;

	private String keyPrefix;

	/**
	 * Title split on ';'; only the first part is drawn.
	 */
	private String[] titleParts;

	/**
	 * Number of numbered tags; on type 8 it is also the cursor value of the bottom button row.
	 */
	private int count;

	/**
	 * Chosen layout and key handling: 5, 10 and 99 text, 6 title-and-body form, 7 body form, 8
	 * list with pager.
	 */
	private int pageType;

	private int state = 0;

	/**
	 * Text split into screen-width lines for drawLines; on forms it holds the entered body.
	 */
	private String[] wrappedText;

	/**
	 * buttons[0] is the left label that is drawn; buttons[1] is a key=value spec split into
	 * linkParts.
	 */
	private String[] buttons;

	private String[] linkParts;

	private int visibleLines;

	/**
	 * First wrapped line drawn; key handling moves it by whole pages.
	 */
	public int scrollIndex;

	private final int modeNone;

	private final int modeFirst;

	private final int modeSecond;

	private final int modeThird;

	/**
	 * True only inside runFlow; switches paint to the message list and makes keyPressed ignore
	 * keys.
	 */
	private boolean loading;

	/**
	 * Request code for the loop: 2 post body, 3 post title and body, 4 open browser, 5 text input,
	 * 6 follow link, 7 change page, 8 open row link, 9 login.
	 */
	private int nextAction;

	/**
	 * Animation counter driving horizontal text scroll, and in runFlow the number of revealed
	 * messages.
	 */
	private int tick;

	private TextInputDialog inputDialog;

	/**
	 * Focused field or row; its range and meaning depend on pageType.
	 */
	private int cursor;

	/**
	 * Body text from the input dialog; it stays null until entered, which blocks posting.
	 */
	private String content;

	/**
	 * Type 8 last line split on ';': [0] key=url for page requests, [1] current page, [2] last
	 * page, [3] left label, [4] link spec.
	 */
	private String[] fields;

	/**
	 * X position of each pager control [首], [<], [>] and [尾] inside the right-aligned pager
	 * string.
	 */
	private int[] columnOffsets;

	private int[] columnWidths;

	/**
	 * Selected pager control, 0 to 3, cycled by left and right.
	 */
	private int columnIndex;

	private int pageNumber;

	private String postResponse;

	/**
	 * Type 8 list entries: [j][0] is the text and [j][1] the link from each "text;link" line.
	 */
	private String[][] rows;

	/**
	 * Latest nested page created by following a link or by a successful login.
	 */
	public PostPage nextPost;

	/**
	 * Whether the bottom buttons are drawn highlighted; it follows the cursor on form and list
	 * pages.
	 */
	private boolean onButton;

	private String titleText;

	private final String[] messages;

	/**
	 * Shared across pages: true after a followed link led to a type 99 page that returned true,
	 * false after other non-10 types.
	 */
	public static boolean autoSent;

	/**
	 * Only the fixed-size arrays and constants are set here; everything else comes from
	 * loadFromData or runFlow.
	 */
	public PostPage() {
		this.titleParts = new String[2];
		this.linkParts = new String[2];
		this.modeNone = 0;
		this.modeFirst = 1;
		this.modeSecond = 2;
		this.modeThird = 3;
		this.tick = 0;
		this.columnOffsets = new int[4];
		this.columnWidths = new int[4];
		this.titleText = null;
		this.messages = new String[] { "验证门号...", "确认身份...", "确认会员..",
				"注册使用权...", "转回首页中..." };
	}

	/**
	 * Fills a band from x 0 across screenWidth in the given color and outlines it in the frame
	 * color.
	 */
	private void drawBox(Graphics g, int y, int height, int color) {
		g.setColor(color);
		g.fillRect(0, y, this.screenWidth, height);
		g.setColor(10461087);
		g.drawRect(0, y, this.screenWidth, height);
	}

	/**
	 * Draws only from fields and changes none of them, so the event thread can call it between any
	 * two loop steps.
	 */
	public void paint(Graphics g) {
		if (this.loading) {
			g.setClip(this.originX, this.originY, this.screenWidth,
					this.screenHeight);
			g.setColor(14803425);
			g.fillRect(this.originX, this.originY, this.screenWidth,
					this.screenHeight);
			// One more message appears every two ticks, capped at the array length; with runFlow's
			// one-second ticks that is one line per two seconds.
			for (int i = 0; i < ((this.tick / 2 >= this.messages.length) ? this.messages.length
					: (this.tick / 2)); ++i) {
				this.drawText(g, this.messages[i], this.originX, this.originY
						+ super.lineHeight * i, 3487029, true);
			}
		} else {
			g.setClip(this.originX, this.originY, this.screenWidth,
					this.screenHeight);
			g.setColor(14803425);
			g.fillRect(this.originX, this.originY, this.screenWidth,
					this.screenHeight);
			g.setColor(3487029);
			g.fillRect(this.originX, this.originY, this.screenWidth,
					super.lineHeight);
			// Centering formula used for every centered label: x = originX + (width - text width)
			// / 2, so (240 - 100) / 2 puts a 100-pixel title at 70.
			this.drawText(g, this.titleParts[0], this.originX
					+ (this.screenWidth - ThreadUtil.stringWidth(
							BillingCanvas.defaultFont, this.titleParts[0])) / 2,
					this.originY, 10461087, true);
			switch (this.pageType) {
			case 5:
			case 10:
			case 99: {
				if (this.wrappedText != null) {
					this.drawLines(g, this.wrappedText, this.originY
							+ super.lineHeight, 0);
					break;
				}
				break;
			}
			// Rows: title label at 1, title box at 2, body label at 3, body box from 4 over
			// visibleLines - 1 rows; the focused box (cursor 0 title, 1 body) gets the highlight
			// color.
			case 6: {
				this.drawText(g, "标题", this.originX, this.originY
						+ super.lineHeight, 10461087, true);
				this.drawBox(g, this.originY + super.lineHeight * 2,
						super.lineHeight, (this.cursor == 0) ? 10143757
								: 3487029);
				this.drawText(g, (this.titleText != null) ? this.titleText : "请输入标题",
						this.originX, this.originY + super.lineHeight * 2, 16777215,
						this.cursor == 0);
				this.drawText(g, "内文", this.originX, this.originY
						+ super.lineHeight * 3, 3487029, true);
				this.drawBox(g, this.originY + super.lineHeight * 4,
						super.lineHeight * (this.visibleLines - 1),
						(this.cursor == 1) ? 10143757 : 3487029);
				if (this.wrappedText != null) {
					this.drawLines(g, this.wrappedText, this.originY
							+ super.lineHeight * 4, 16777215);
					break;
				}
				this.drawText(g, "请输入内文", this.originX, this.originY
						+ super.lineHeight * 4, 16777215,
						this.cursor == 1);
				break;
			}
			// Body-only form: the box starts at row 1 and spans visibleLines - 1 rows, and the
			// text starts at row 2.
			case 7: {
				this.drawBox(g, this.originY + super.lineHeight,
						super.lineHeight * (this.visibleLines - 1),
						(this.cursor == 0) ? 10143757 : 3487029);
				if (this.wrappedText != null) {
					this.drawLines(g, this.wrappedText, this.originY
							+ super.lineHeight * 2, 16777215);
					break;
				}
				this.drawText(g, "请输入内文", this.originX, this.originY
						+ super.lineHeight * 2, 3487029,
						this.cursor == 1);
				break;
			}
			case 8: {
				g.setColor(10143757);
				// Highlight band by cursor: 0 the centered header, 1 the two-row slot of rows[1],
				// count - 1 the selected pager control, count (button row) none, others one list
				// row.
				if (this.cursor == 0) {
					g.fillRect(
							this.originX
									+ (this.screenWidth - ThreadUtil
											.stringWidth(
													BillingCanvas.defaultFont,
													this.rows[0][0])) / 2,
							this.originY + super.lineHeight,
							ThreadUtil.stringWidth(BillingCanvas.defaultFont,
									this.rows[0][0]),
							super.lineHeight);
				} else if (this.cursor == 1) {
					g.fillRect(this.originX,
							this.originY + super.lineHeight * 2,
							this.screenWidth,
							super.lineHeight * 2);
				} else if (this.cursor == this.count - 1) {
					g.fillRect(
							this.columnOffsets[this.columnIndex],
							this.originY + super.lineHeight * 4
									+ this.rows.length
									* super.lineHeight,
							this.columnWidths[this.columnIndex],
							super.lineHeight);
				} else if (this.cursor != this.count) {
					// Uses the same y as the list loop below, originY + (2 + cursor) * lineHeight,
					// so the band sits under row cursor.
					g.fillRect(this.originX, this.originY
							+ super.lineHeight * 2
							+ super.lineHeight * this.cursor,
							this.screenWidth, super.lineHeight);
				}
				this.drawText(
						g,
						this.rows[0][0],
						this.originX
								+ (this.screenWidth - ThreadUtil.stringWidth(
										BillingCanvas.defaultFont,
										this.rows[0][0])) / 2, this.originY
								+ super.lineHeight, 3487029, true);
				this.drawText(g, this.rows[1][0], this.originX, this.originY
						+ super.lineHeight * 2, 3487029, true);
				for (int j = 2; j < this.rows.length; ++j) {
					this.drawText(g, this.rows[j][0], this.originX,
							this.originY + super.lineHeight * 2
									+ j * super.lineHeight,
							3487029, this.cursor == j);
				}
				this.drawText(
						g,
						"[首][<]" + this.fields[1] + "[>]" + "[尾]",
						this.screenWidth
								- ThreadUtil.stringWidth(
										BillingCanvas.defaultFont, "[首][<]"
												+ this.fields[1] + "[>]" + "[尾]"),
						this.originY + super.lineHeight * 4
								+ this.rows.length
								* super.lineHeight, 3487029, false);
				break;
			}
			}
			// Type 10 has no buttons, only a centered leave prompt; other types draw the left
			// label and the right back label.
			if (this.pageType == 10) {
				g.setColor(3487029);
				g.fillRect(this.originX
						+ (this.screenWidth - ThreadUtil.stringWidth(
								BillingCanvas.defaultFont, "按任意键离开")) / 2,
						this.originY + this.screenHeight
								- super.lineHeight, ThreadUtil
								.stringWidth(BillingCanvas.defaultFont, "按任意键离开"),
						super.lineHeight);
				this.drawText(g, "按任意键离开",
						this.originX
								+ (this.screenWidth - ThreadUtil.stringWidth(
										BillingCanvas.defaultFont, "按任意键离开")) / 2,
						this.originY + this.screenHeight
								- super.lineHeight, 10461087, true);
			} else {
				g.setColor(3487029);
				g.fillRect(this.originX, this.originY + this.screenHeight
						- super.lineHeight,
						ThreadUtil.stringWidth(BillingCanvas.defaultFont,
								this.buttons[0]), super.lineHeight);
				g.fillRect(this.originX
						+ this.screenWidth
						- ThreadUtil.stringWidth(BillingCanvas.defaultFont,
								"返回"), this.originY + this.screenHeight
						- super.lineHeight, ThreadUtil.stringWidth(
						BillingCanvas.defaultFont, "返回"),
						super.lineHeight);
				this.drawText(g, this.buttons[0], this.originX, this.originY
						+ this.screenHeight - super.lineHeight,
						10461087, false);
				this.drawText(g, "返回", this.originX
						+ this.screenWidth
						- ThreadUtil.stringWidth(BillingCanvas.defaultFont,
								"返回"), this.originY + this.screenHeight
						- super.lineHeight, 10461087, false);
				// When the buttons have focus, both are drawn again over a highlight band, with
				// the focused label in the brighter color.
				if (this.onButton) {
					g.setColor(10143757);
					g.fillRect(
							(this.buttonFocus == 0) ? this.originX : (this.originX
									+ this.screenWidth - ThreadUtil
									.stringWidth(BillingCanvas.defaultFont,
											"返回")), this.originY
									+ this.screenHeight
									- super.lineHeight,
							(this.buttonFocus == 0) ? ThreadUtil.stringWidth(
									BillingCanvas.defaultFont, this.buttons[0])
									: ThreadUtil.stringWidth(
											BillingCanvas.defaultFont, "返回"),
							super.lineHeight);
					this.drawText(g, this.buttons[0], this.originX, this.originY
							+ this.screenHeight - super.lineHeight,
							(this.buttonFocus == 0) ? 16777215 : 10461087,
							false);
					this.drawText(g, "返回", this.originX
							+ this.screenWidth
							- ThreadUtil.stringWidth(BillingCanvas.defaultFont,
									"返回"), this.originY + this.screenHeight
							- super.lineHeight,
							(this.buttonFocus == 1) ? 16777215 : 10461087, false);
				}
			}
		}
	}

	// Text wider than the screen scrolls horizontally with the tick counter when decorated is set.
	private void drawText(Graphics g, String text, int x, int y, int color,
			boolean decorated) {
		// Clipping to one line at x keeps a scrolled string from spilling over neighbouring rows.
		g.setColor(color);
		g.setClip(x, y, this.screenWidth, super.lineHeight);
		int overflow = ThreadUtil.stringWidth(BillingCanvas.defaultFont, text)
				- this.screenWidth;
		// Step per tick is overflow / 5: a 290-pixel string on a 240 screen moves 10 pixels per
		// tick and has its right end in view at tick 5; an overflow under 5 never moves.
		if (ThreadUtil.stringWidth(BillingCanvas.defaultFont, text) > this.screenWidth
				&& decorated) {
			g.drawString(text, x - Math.abs(overflow) / 5 * this.tick, y, 20);
		} else {
			g.drawString(text, x, y, 20);
		}
		// Resets the clip to the area from 0,0 so later drawing is not stuck in this line.
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Draws at most visibleLines lines from scrollIndex; indexes past the end are skipped, so a
	 * short last page leaves blank rows. Anchor 20 is Graphics.TOP | Graphics.LEFT.
	 */
	public void drawLines(Graphics g, String[] textLines, int startY, int color) {
		g.setColor(color);
		for (int i = 0; i < this.visibleLines; ++i) {
			if (this.scrollIndex + i < textLines.length) {
				g.drawString(textLines[this.scrollIndex + i], this.originX,
						startY + i * super.lineHeight, 20);
			}
		}
	}

	/**
	 * Blocks the caller until state reaches 2 and returns success, which is set by a successful
	 * post or login and cleared by a failed login. A parse failure returns false at once.
	 */
	public boolean loadFromData(String responseData) {
		boolean success = false;
		this.lines = new Vector();
		this.dataString = responseData;
		CommunityScreen.display = Display
				.getDisplay(BillingCanvas.midlet);
		// Captured before this page is shown so that leaving or a parse failure can restore it.
		final Displayable screen = CommunityScreen.display.getCurrent();
		this.setFullScreenMode(true);
		// Resetting state lets a reused instance start again from parsing.
		this.state = 0;
		// States: 0 parse data, 1 run pending action, 2 leave, 3 reload
		while (true) {
			switch (this.state) {
			case 0: {
				try {
					this.keyPrefix = CommunityScreen.parser.getTagContent(
							this.dataString, "name");
					this.count = Integer.parseInt(CommunityScreen.parser
							.getTagContent(this.dataString, "count"));
					this.pageType = Integer.parseInt(CommunityScreen.parser
							.getTagContent(this.dataString, "type"));
					this.titleParts = ThreadUtil.splitString(
							CommunityScreen.parser.getTagContent(this.dataString,
									"title"), ';');
					this.screenHeight = this.getHeight();
					this.screenWidth = this.getWidth();
					this.originX = 0;
					this.originY = 0;
					// Title bar and button row are left out; a 320-pixel canvas with 20-pixel
					// lines gives (320 - 40) / 20 = 14.
					this.visibleLines = (this.screenHeight - super.lineHeight * 2)
							/ super.lineHeight;
					this.cursor = 0;
					// Tag names are the prefix plus a 1-based index: prefix "item" with count 3
					// reads item1, item2 and item3.
					for (int i = 1; i <= this.count; ++i) {
						this.lines.addElement(CommunityScreen.parser.getTagContent(
								this.dataString, String.valueOf(this.keyPrefix)
										+ i));
					}
					this.nextAction = 0;
					// Each type takes its text and button spec from fixed line positions; any
					// missing line or '=' throws into the failure path.
					switch (this.pageType) {
					case 99:
						this.onButton = true;
						this.wrappedText = ThreadUtil.wrapText(
								(String) this.lines.elementAt(0),
								this.screenWidth, BillingCanvas.defaultFont);
						this.buttons = ThreadUtil.splitString((String) this.lines
								.elementAt(1), ';');
						// buttons[1] has the form key=value. The key part goes to linkParts[0],
						// and a key containing "href" makes the OK action open a browser. The
						// value goes to linkParts[1] as the URL. If there is no '=', indexOf
						// returns -1, substring throws, and the catch below reports a connection
						// failure.
						this.linkParts[0] = this.buttons[1].substring(0,
								this.buttons[1].indexOf("="));
						this.linkParts[1] = this.buttons[1].substring(this.buttons[1].indexOf("=") + 1, this.buttons[1].length());
						break;
					case 10:
						this.onButton = true;
						this.wrappedText = ThreadUtil.wrapText((String) this.lines
								.elementAt(0), this.screenWidth,
								BillingCanvas.defaultFont);
						break;
					// Type 5 wraps the second line and splits buttons from the third; the first
					// line is not used here.
					case 5:
						this.onButton = true;
						this.wrappedText = ThreadUtil.wrapText((String) this.lines
								.elementAt(1), this.screenWidth,
								BillingCanvas.defaultFont);
						this.buttons = ThreadUtil.splitString((String) this.lines
								.elementAt(2), ';');
						this.linkParts[0] = this.buttons[1].substring(0,
								this.buttons[1].indexOf("="));
						this.linkParts[1] = this.buttons[1].substring(this.buttons[1].indexOf("=") + 1, this.buttons[1].length());
						break;
					case 6:
						// Four rows are reserved here for the title label and box plus the bar and
						// buttons, so 320 / 20 gives 12 body rows.
						this.visibleLines = (this.screenHeight - super.lineHeight * 4)
								/ super.lineHeight;
						this.buttons = ThreadUtil.splitString((String) this.lines
								.elementAt(2), ';');
						this.linkParts[0] = this.buttons[1].substring(0,
								this.buttons[1].indexOf("="));
						this.linkParts[1] = this.buttons[1].substring(this.buttons[1].indexOf("=") + 1, this.buttons[1].length());
						break;
					case 7:
						this.buttons = ThreadUtil.splitString((String) this.lines
								.elementAt(1), ';');
						this.linkParts[0] = this.buttons[1].substring(0,
								this.buttons[1].indexOf("="));
						this.linkParts[1] = this.buttons[1].substring(this.buttons[1].indexOf("=") + 1, this.buttons[1].length());
						break;
					case 8:
						this.rows = new String[this.count - 1][3];
						this.buttons = new String[2];
						for (int j = 0; j < this.count - 1; ++j) {
							final String[] data = ThreadUtil.splitString(
									(String) this.lines.elementAt(j), ';');
							this.rows[j][0] = data[0];
							this.rows[j][1] = data[1];
						}
						this.fields = ThreadUtil.splitString((String) this.lines
								.elementAt(this.count - 1), ';');
						this.buttons[0] = this.fields[3];
						this.buttons[1] = this.fields[4];
						this.linkParts[0] = this.buttons[1].substring(0,
								this.buttons[1].indexOf("="));
						this.linkParts[1] = this.buttons[1].substring(this.buttons[1].indexOf("=") + 1, this.buttons[1].length());
						this.columnWidths[0] = ThreadUtil.stringWidth(
								BillingCanvas.defaultFont, "[首]");
						this.columnWidths[1] = ThreadUtil.stringWidth(
								BillingCanvas.defaultFont, "[<]");
						this.columnWidths[2] = ThreadUtil.stringWidth(
								BillingCanvas.defaultFont, "[>]");
						this.columnWidths[3] = ThreadUtil.stringWidth(
								BillingCanvas.defaultFont, "[尾]");
						// Each offset is screenWidth minus the width of the string from that
						// control to the end; [首] starts where the whole right-aligned string
						// starts.
						this.columnOffsets[0] = this.screenWidth
								- ThreadUtil.stringWidth(
										BillingCanvas.defaultFont, "[首][<]"
												+ this.fields[1] + "[>]" + "[尾]");
						this.columnOffsets[1] = this.screenWidth
								- ThreadUtil.stringWidth(
										BillingCanvas.defaultFont, "[<]"
												+ this.fields[1] + "[>]" + "[尾]");
						this.columnOffsets[2] = this.screenWidth
								- ThreadUtil.stringWidth(
										BillingCanvas.defaultFont, "[>][尾]");
						this.columnOffsets[3] = this.screenWidth
								- ThreadUtil.stringWidth(
										BillingCanvas.defaultFont, "[尾]");
						// A non-numeric page field throws here and ends in the failure path.
						this.pageNumber = Integer.parseInt(this.fields[1]);
						break;
					}
					BillingCanvas.showScreen(this);
					// The screen is shown only after parsing succeeds. Any parse error returns
					// false with the entry screen shown, also when a reload fails.
					this.state = 1;
					break;
				} catch (Exception e) {
					BillingCanvas.showMessage("联机失败,可能为网络不稳定或其它因素造成,请再次尝试");
					BillingCanvas.showScreen(screen);
					return false;
				}
			}
			case 1: {
				// Every action is read once and then reset to 0 after this if-chain, so a single
				// key press never triggers the same request twice. A key press that sets another
				// action meanwhile keeps it for the next turn.
				final int action = this.nextAction;
				// Opens the value part of the link spec, with the second text as the message shown
				// if no browser can start.
				if (action == 4) {
					try {
						this.openUrl(
								this.linkParts[1],
								"无法开启浏览器,请检查您的因特网联机设定或拨打客服电话:02-12345678\n服务时间:AM10:00~PM7:00");
					} catch (Exception e) {
						BillingCanvas.showMessage("联机失败,可能为网络不稳定或其它因素造成,请再次尝试");
					}
				} else if (action == 3) {
					try {
						if (this.content != null && this.titleText != null) {
							// Cleared before posting so a failed post leaves no earlier value
							// behind.
							CommunityScreen.lastUrl = "";
							this.postResponse = ThreadUtil.httpPost(
									new StringBuffer()
											.append(this.linkParts[1])
											.append(ThreadUtil
													.encodeUrl(this.titleText))
											.append(",")
											.append(ThreadUtil
													.encodeUrl(this.content))
											.toString(), 0, 1);
							if (this.postResponse.equals("-1")) {
								BillingCanvas.showMessage("联机失败,可能为网络不稳定或其它因素造成,请再次尝试");
							} else {
								success = true;
								CommunityScreen.lastUrl = this.postResponse;
								// As with a reply, the page that opened this one reparses from it.
								CommunityScreen.lastMessage = this.postResponse;
							}
							// Any completed request, failed or not, leaves the page; an exception
							// keeps it open for another try.
							this.state = 2;
						} else {
							// Missing title or body shows a prompt and keeps the form open.
							BillingCanvas.showMessage("没有输入发表标题或内文!请重新输入");
						}
					} catch (Exception e) {
						BillingCanvas.showMessage("联机失败,可能为网络不稳定或其它因素造成,请再次尝试");
					}
				} else if (action == 2) {
					try {
						if (this.content == null) {
							BillingCanvas.showMessage("请输入内文");
						} else {
							final String response = ThreadUtil.httpPost(
									new StringBuffer().append(this.linkParts[1])
											.append(ThreadUtil
													.encodeUrl(this.content))
											.toString(), 0, 1);
							if (response.equals("-1")) {
								BillingCanvas.showMessage("联机失败,可能为网络不稳定或其它因素造成,请再次尝试");
							} else {
								success = true;
								CommunityScreen.lastMessage = response;
							}
							this.state = 2;
						}
					} catch (Exception e) {
						BillingCanvas.showMessage("联机失败,可能为网络不稳定或其它因素造成,请再次尝试");
					}
				} else if (action == 5) {
					try {
						// Only the title field of a type 6 form opens the 20-character title
						// dialog; every other focus edits the body and rewraps it.
						if (this.cursor == 0 && this.pageType == 6) {
							this.inputDialog = new TextInputDialog(20, "发表文章标题",
									"字数限定20", 0);
							// Dialog waits for input, so the loop and its repaints pause until it
							// returns.
							this.titleText = this.inputDialog.waitForInput(this);
						} else {
							this.inputDialog = new TextInputDialog(50, "发表文章",
									"字数限定50", 0);
							this.content = this.inputDialog.waitForInput(this);
							this.wrappedText = ThreadUtil.wrapText(this.content,
									this.screenWidth, BillingCanvas.defaultFont);
						}
					} catch (Exception e) {
						BillingCanvas.showMessage("联机失败,可能为网络不稳定或其它因素造成,请再次尝试");
					}
				} else if (action == 7) {
					try {
						// Page change by control: page 3 of last page 5 with [>] selected becomes
						// 4, while [<] on page 0 stays at 0.
						if (this.columnIndex == 0) {
							this.pageNumber = 0;
						} else if (this.columnIndex == 1) {
							--this.pageNumber;
							if (this.pageNumber < 0) {
								this.pageNumber = 0;
							}
						} else if (this.columnIndex == 2) {
							++this.pageNumber;
							if (this.pageNumber > Integer
									.parseInt(this.fields[2])) {
								this.pageNumber = Integer
										.parseInt(this.fields[2]);
							}
						} else if (this.columnIndex == 3) {
							this.pageNumber = Integer
									.parseInt(this.fields[2]);
						}
						final String pageField = this.fields[0];
						// Request is the text after the first '=' in fields[0] with the page
						// number appended.
						final String pageUrl = pageField
								.substring(pageField.indexOf("=") + 1,
										pageField.length());
						final String pageResponse = ThreadUtil.httpPost(
								String.valueOf(pageUrl)
										+ this.pageNumber, 0, 1);
						if (pageResponse.equals("-1")) {
							BillingCanvas.showMessage("联机失败,可能为网络不稳定或其它因素造成,请再次尝试");
						} else {
							this.dataString = pageResponse;
						}
						// Reparse happens even after "-1"; the old data is parsed again, so
						// pageNumber returns to fields[1].
						this.state = 3;
					} catch (Exception e) {
						BillingCanvas.showMessage("联机失败,可能为网络不稳定或其它因素造成,请再次尝试");
					}
				} else if (action == 6) {
					try {
						final String response = ThreadUtil.httpPost(
								this.linkParts[1], 0, 1);
						if (response.equals("-1")) {
							BillingCanvas.showMessage("联机失败,可能为网络不稳定或其它因素造成,请再次尝试");
						} else {
							// Nested pages run their own loop on this thread, so this page waits
							// until the new one leaves.
							this.nextPost = new PostPage();
							int type = Integer
									.parseInt(CommunityScreen.parser
											.getTagContent(response, "type"));
							// Type 99 leaves this page once the nested page returns true.
							if (type == 99) {
								if (this.nextPost.loadFromData(response)) {
									PostPage.autoSent = true;
									this.state = 2;
								}
							} else if (type == 10) {
								(this.nextPost = new PostPage())
										.loadFromData(response);
							} else {
								PostPage.autoSent = false;
								if (this.nextPost.loadFromData(response)) {
									// Other types reload this page from the text a nested post
									// stored in lastMessage.
									this.dataString = CommunityScreen.lastMessage;
									this.state = 3;
								}
							}
						}
					} catch (Exception e) {
						BillingCanvas.showMessage("联机失败,可能为网络不稳定或其它因素造成,请再次尝试");
					}
				} else if (action == 8) {
					try {
						// Cursor here is below count - 1, so it is a valid rows index.
						if (this.rows[this.cursor][1] != null) {
							this.openUrl(
									this.rows[this.cursor][1],
									"无法开启浏览器,请检查您的因特网联机设定或拨打客服电话:02-12345678\n服务时间:AM10:00~PM7:00");
						}
					} catch (Exception e) {
						BillingCanvas.showMessage("联机失败,可能为网络不稳定或其它因素造成,请再次尝试");
					}
				} else if (action == 9) {
					try {
						// The login pair is read from linkParts[1]. The first part runs from two
						// characters past the first '/' up to the first ','. The second part is
						// everything after that ','.
						if (this.checkLogin(
								this.linkParts[1].substring(this.linkParts[1]
										.indexOf("/") + 2,
										this.linkParts[1].indexOf(",")),
								this.linkParts[1].substring(this.linkParts[1]
										.indexOf(",") + 1,
										this.linkParts[1].length()))) {
							success = true;
							(this.nextPost = new PostPage()).runFlow();
						} else {
							success = false;
						}
						// Login leaves the page whether it passed or not; the progress screen runs
						// before leaving on success.
						this.state = 2;
					} catch (Exception e) {
						BillingCanvas.showMessage("联机失败,可能为网络不稳定或其它因素造成,请再次尝试");
					}
				}
				synchronized (this) {
					if (this.nextAction == action) {
						this.nextAction = 0;
					}
				}
				break;
			}
			case 3: {
				// Lines are emptied before state 0 adds them again, so repeated reloads do not
				// pile up entries.
				this.lines.removeAllElements();
				this.state = 0;
				break;
			}
			case 2: {
				// Restores the entry screen and clears per-visit state so a later call starts
				// fresh.
				BillingCanvas.showScreen(screen);
				this.lines = null;
				this.nextAction = 0;
				this.buttonFocus = 0;
				return success;
			}
			}
			// Tick wraps after 20, so scrolled text restarts about every 2.1 seconds at 100 ms per
			// pass.
			this.repaint();
			ThreadUtil.sleep(100);
			++this.tick;
			if (this.tick > 20) {
				this.tick = 0;
			}
		}
	}

	/**
	 * Shows the messages in a centered box for about ten seconds and then restores the previous
	 * screen. The box is as wide as one message, so wider ones scroll through drawText.
	 */
	public boolean runFlow() {
		int i = 0;
		CommunityScreen.display = Display
				.getDisplay(BillingCanvas.midlet);
		Displayable current = CommunityScreen.display.getCurrent();
		this.loading = true;
		this.screenHeight = this.messages.length * super.lineHeight;
		this.screenWidth = ThreadUtil.stringWidth(BillingCanvas.defaultFont, "注册使用权...");
		this.originX = (this.getWidth() - this.screenWidth) / 2;
		this.originY = (this.getHeight() - this.screenHeight) / 2;
		BillingCanvas.showScreen(this);
		// Tick rises once per second and the loop stops at 10, revealing the list through paint's
		// tick / 2 rule.
		do {
			this.repaint();
			++this.tick;
			ThreadUtil.sleep(1000);
		} while (this.tick < 10);
		BillingCanvas.showScreen(current);
		return true;
	}

	/**
	 * Game actions used: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE. Synchronizing with the loop's
	 * reset keeps a new request from being wiped out.
	 */
	public synchronized void keyPressed(int keyCode) {
		int gameAction = this.getGameAction(keyCode);
		if (this.loading) {
			return;
		}
		switch (this.pageType) {
		// Text page: left and right pick a button, up and down page the text, and fire opens the
		// link only when its key contains "href", or leaves on the back button.
		case 5: {
			switch (gameAction) {
			case 2: {
				this.buttonFocus = 0;
				break;
			}
			case 5: {
				this.buttonFocus = 1;
				break;
			}
			case 1: {
				// Paging with 30 lines and 14 visible goes 0, 14, 28 and then stops; going up from
				// 10 drops to 0.
				this.scrollIndex = ((this.scrollIndex > this.visibleLines) ? (this.scrollIndex - this.visibleLines)
						: 0);
				break;
			}
			case 6: {
				this.scrollIndex = ((this.scrollIndex + this.visibleLines < this.wrappedText.length) ? (this.scrollIndex + this.visibleLines)
						: this.scrollIndex);
				break;
			}
			case 8: {
				if (this.buttonFocus == 0) {
					if (this.linkParts[0].indexOf("href") != -1) {
						this.nextAction = 4;
					}
				} else {
					this.state = 2;
				}
				break;
			}
			}
			break;
		}
		// Cursor 0 is the body field and 1 the button row; fire on the field opens the input
		// dialog.
		case 7: {
			switch (gameAction) {
			case 2: {
				this.buttonFocus = 0;
				break;
			}
			case 5: {
				this.buttonFocus = 1;
				break;
			}
			case 1: {
				this.cursor = 0;
				break;
			}
			case 6: {
				this.cursor = 1;
				break;
			}
			case 8: {
				if (this.cursor == 1) {
					if (this.buttonFocus == 0) {
						if (this.linkParts[0].indexOf("href") != -1) {
							this.nextAction = 4;
						} else if (this.pageType == 6) {
							this.nextAction = 3;
						} else {
							this.nextAction = 2;
						}
					} else {
						this.state = 2;
					}
				} else {
					this.nextAction = 5;
				}
				break;
			}
			}
			// Buttons are highlighted only while the cursor is on the button row.
			if (this.cursor == 1) {
				this.onButton = true;
			} else {
				this.onButton = false;
			}
			break;
		}
		case 6: {
			switch (gameAction) {
			case 2: {
				this.buttonFocus = 0;
				break;
			}
			case 5: {
				this.buttonFocus = 1;
				break;
			}
			case 1: {
				// Wraps over three positions: up from 0 gives (-1 + 3) % 3 = 2, the button row.
				this.cursor = (--this.cursor + 3) % 3;
				break;
			}
			case 6: {
				this.cursor = ++this.cursor % 3;
				break;
			}
			case 8: {
				if (this.cursor == 2) {
					if (this.buttonFocus == 0) {
						if (this.linkParts[0].indexOf("href") != -1) {
							this.nextAction = 4;
						} else if (this.pageType == 6) {
							this.nextAction = 3;
						} else {
							this.nextAction = 2;
						}
					} else {
						this.state = 2;
					}
				} else {
					this.nextAction = 5;
				}
				break;
			}
			}
			if (this.cursor == 2) {
				this.onButton = true;
			} else {
				this.onButton = false;
			}
			break;
		}
		// Fire on the left button starts the login request; the back button leaves.
		case 99: {
			switch (gameAction) {
			case 2: {
				this.buttonFocus = 0;
				break;
			}
			case 5: {
				this.buttonFocus = 1;
				break;
			}
			case 1: {
				this.scrollIndex = ((this.scrollIndex > this.visibleLines) ? (this.scrollIndex - this.visibleLines)
						: 0);
				break;
			}
			case 6: {
				this.scrollIndex = ((this.scrollIndex + this.visibleLines < this.wrappedText.length) ? (this.scrollIndex + this.visibleLines)
						: this.scrollIndex);
				break;
			}
			case 8: {
				if (this.buttonFocus == 0) {
					this.nextAction = 9;
				} else {
					this.state = 2;
				}
				break;
			}
			}
			break;
		}
		// Only fire leaves; the other keys move focus or scroll.
		case 10: {
			switch (gameAction) {
			case 2: {
				this.buttonFocus = 0;
				break;
			}
			case 5: {
				this.buttonFocus = 1;
				break;
			}
			case 1: {
				this.scrollIndex = ((this.scrollIndex > this.visibleLines) ? (this.scrollIndex - this.visibleLines)
						: 0);
				break;
			}
			case 6: {
				this.scrollIndex = ((this.scrollIndex + this.visibleLines < this.wrappedText.length) ? (this.scrollIndex + this.visibleLines)
						: this.scrollIndex);
				break;
			}
			case 8: {
				this.state = 2;
				break;
			}
			}
			break;
		}
		case 8: {
			switch (gameAction) {
			case 2: {
				// On the button row left and right move button focus; on any other row they cycle
				// the pager control.
				if (this.cursor == this.count) {
					this.buttonFocus = 0;
				} else {
					// Backward wrap: control 0 gives (-1 + 4) % 4 = 3.
					this.columnIndex = (--this.columnIndex + this.columnOffsets.length)
							% this.columnOffsets.length;
				}
				break;
			}
			case 5: {
				if (this.cursor == this.count) {
					this.buttonFocus = 1;
				} else {
					this.columnIndex = ++this.columnIndex
							% this.columnOffsets.length;
				}
				break;
			}
			case 1: {
				// Cursor is kept within 0 to count, where count is the button row and count - 1
				// the pager.
				this.cursor--;
				if (this.cursor <= 0) {
					this.cursor = 0;
				}
				break;
			}
			case 6: {
				this.cursor++;
				if (this.cursor >= this.count) {
					this.cursor = this.count;
				}
				break;
			}
			case 8: {
				// Fire on the button row opens or follows the link, on the pager changes page, and
				// on a list row opens that row's link.
				if (this.cursor == this.count) {
					if (this.buttonFocus == 0) {
						if (this.linkParts[0].indexOf("href") != -1) {
							this.nextAction = 4;
						} else {
							this.nextAction = 6;
						}
					} else {
						this.state = 2;
					}
				} else if (this.cursor == this.count - 1) {
					this.nextAction = 7;
				} else {
					this.nextAction = 8;
				}
				break;
			}
			}
			if (this.cursor == this.count) {
				this.onButton = true;
			} else {
				this.onButton = false;
			}
		}
		}
	}
}
