/*
 * Plays a 50-step loading animation and returns null. nextScreen loads the sprite sheet, centers
 * region 0 on screen, and advances frame once per tick while setting stage. Stage is 0 before
 * frame 29, 1 from frame 29, and 2 from frame 44, where each step waits 150 instead of 50. Bit 0
 * of flags loads a second, smaller sheet that paint adds in stage 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class LoadingScreen extends BaseCanvas{

	private SpriteSheet sprite;
	private SpriteSheet smallSprite;
	private int offsetX;
	private int offsetY;
	private boolean running;
	
	/**
	 * One row for each frame from 0 to 44: a sprite region, then its x and y offsets from the
	 * centered origin.
	 */
	private static final int[][] frames = new int[][] {
		{ 1, -60, -12 },
		{ 1, -42, -6 },
		{ 1, -24, 6 },
		{ 2, -6, 18 },
		{ 1, 0, 12 },
		{ 3, 6, 6 },
		{ 1, 12, 12 },
		{ 2, 18, 18 },
		{ 1, 24, 12 },
		{ 3, 30, 6 },
		{ 1, 36, 12 },
		{ 2, 42, 18 },
		{ 1, 48, 12 },
		{ 3, 54, 6 },
		{ 1, 60, 12 },
		{ 2, 66, 18 },
		{ 1, 66, 12 },
		{ 3, 66, 6 },
		{ 1, 66, 12 },
		{ 2, 66, 18 },
		{ 4, 60, 12 },
		{ 5, 54, 6 },
		{ 6, 48, -6 },
		{ 6, 54, 0 },
		{ 6, 48, -6 },
		{ 6, 54, 0 },
		{ 6, 48, -6 },
		{ 5, 54, 6 },
		{ 4, 60, 12 },
		{ 2, 66, 18 },
		{ 1, 48, 12 },
		{ 3, 36, 6 },
		{ 1, 24, 12 },
		{ 2, 12, 18 },
		{ 1, 6, 12 },
		{ 2, -12, 18 },
		{ 1, -12, 12 },
		{ 3, -12, 6 },
		{ 1, -12, 12 },
		{ 2, -12, 18 },
		{ 1, -12, 0 },
		{ 1, -6, -18 },
		{ 3, 0, -30 },
		{ 1, 11, -12 },
		{ 1, 11, 0 }
	};
	
	/**
	 * X offsets for region 0 during stage 1, stepping from 162 down to 0 over frames 29 to 35.
	 */
	private static final int[][] frameOffsets = new int[][] {
		{ 162, 0 },
		{ 126, 0 },
		{ 84, 0 },
		{ 42, 0 },
		{ 18, 0 },
		{ 6, 0 },
		{ 0, 0 }, 
	};
	
	private int stage;
	private int frame;
	private byte flags;
	
	public LoadingScreen() {
		this((byte)0);
	}
	
	public LoadingScreen(byte flags) {
		this.flags = flags;
	}
	
	public BaseCanvas nextScreen() throws Exception {
		setBackgroundColor(0xffffff);
		
		sprite = SpriteSheet.load("j_loading.png", new short[][] {
				{ 144, 30, 0, 0 },
				{ 6, 6, 144, 0 },
				{ 6, 6, 150, 0 },
				{ 6, 6, 156, 0 },
				{ 6, 12, 144, 6 },
				{ 12, 12, 144, 18 },
				{ 12, 24, 156, 6 },
				{ 18, 6, 0, 36 },
				{ 18, 6, 18, 36 },
				{ 18, 6, 36, 36 },
				{ 18, 6, 54, 36 },
				{ 18, 6, 72, 36 },
		}, null);
		offsetX = (screenWidth - sprite.getWidth(0)) / 2;
		offsetY = (screenHeight - sprite.getHeight(0)) / 2;
		
		if ((flags & 1) > 0) {
			smallSprite = SpriteSheet.load("j_loading_sc.png", new short[][] {
					{ 78, 18, 0, 0 }, { 78, 18, 0, 18 }, 
					{ 78, 18, 0, 36 }, { 78, 18, 0, 54 }, { 78, 18, 0, 72 },
			}, null);
		}
		running = true;
		int wait = 50;
		
		for (int i = 0; i < 50; i++) {
			// any key skips to the last frame
			if (actionArg != 0) {
				clearAction();
				// A skip sets frame and i to 49 and stage to 2, so the checks below choose the
				// 1000 wait and the loop ends after this tick.
				frame = 49;
				i = 49;
				stage = 2;
			}
			switch (frame) {
			case 29:
				stage = 1;
				break;
			case 44:
				stage = 2;
				wait = 150;
				break;
			}
			if (i == 49) {
				wait = 1000;
			}
			tick(wait);
			frame++;
		}
		running = false;
		// Releasing the sprite is safe because paint draws from its own copy and returns when the
		// copy is null.
		sprite = null;
		return null;
	}

	public void paint(Graphics g) {
		SpriteSheet sprite = this.sprite;
		if (!running || sprite == null) {
			return;
		}
		int f;
		
		// each stage also draws the stages below it
		switch (stage) {
		case 2:
			// Stage 2 uses regions 7 to 11. The index stops at 4 from frame 48 on; after a skip,
			// for example, frame 49 gives 5, which is capped to 4.
			f = frame - 44;
			if (f > 4) f = 4;
			sprite.paintFrame(g, 7 + f, offsetX + 144, offsetY + 18);
			if ((flags & 1) > 0)
				smallSprite.paintFrame(g, f, offsetX + 66, offsetY + 30);
		case 1:
			f = frame - 29;
			if (f > frameOffsets.length - 1) f = frameOffsets.length - 1;
			sprite.paintFrame(g, 0, 
					offsetX + frameOffsets[f][0],
					offsetY + frameOffsets[f][1]);
		case 0:
			f = frame;
			if (f > 44) f = 44;
			sprite.paintFrame(g, frames[f][0], 
					offsetX + frames[f][1],
					offsetY + frames[f][2]);
		}
	}

}
