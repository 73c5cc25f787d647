/*
 * Shows a fixed about page until it is dismissed. nextScreen sets a white background, then calls
 * checkExit and tick(100L) in a loop until actionArg holds one of four key codes, and returns
 * null. paint fills the screen with 0xff blue and draws each entry of aboutLines in white,
 * centered, 20 pixels apart from y 30. It also draws a back label at the bottom left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class AboutScreen extends BaseCanvas {
	
	public boolean running = true;
	
	public String[] aboutLines = new String[] {
		"<非种不可开心农场>",
		"内容提供商：",
		"示例软件",
		"工作室",
		"邮箱: contact@",
		"studio.example",
		"电话: 000-00000000",
		"服务时间：周一至周五",
		"9:30-18:30",
	};
	
	public AboutScreen() {
	}
	
	public BaseCanvas nextScreen() throws Exception {
		setBackgroundColor(0xffffff);
		
		while (running) {
			checkExit();
			tick(100L);
		}
		return null;
	}
	
	public void checkExit() {
		if (actionArg == -6 || actionArg == -21 ||
				actionArg == 21 || actionArg == -5) {
			running = false;
		}
	}

	public void paint(Graphics g) {
		g.setColor(0xff);
		g.fillRect(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
		
		g.setColor(0xffffff);
		for (int i = 0; i < aboutLines.length; ++i) {
			g.drawString(aboutLines[i], BaseCanvas.getScreenWidth() / 2, 30 + i * 20,
					Graphics.TOP | Graphics.HCENTER);
		}
		g.drawString("返回", 0, BaseCanvas.getScreenHeight() - defaultFont.getHeight(),
				Graphics.TOP | Graphics.LEFT);
	}

}
