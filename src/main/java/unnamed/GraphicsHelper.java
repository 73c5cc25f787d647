package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsHelper {

    /**
     * 坐标偏移
     */
    private int offsetX;
    private int offsetY;

    /**
     * The font is static and shared by every helper, and each new helper resets it to the default
     * font.
     */
    private static Font currentFont;

    public GraphicsHelper() {
        currentFont = createFont(0);
    }

    /**
     * 绘制图像
     *
     * @param g     图形对象
     * @param img   图像
     * @param x     左上角x坐标
     * @param y     左上角y坐标
     * @param align 对其方式
     */
    public void drawImage(Graphics g, Image img, int x, int y, int align) {
        // The final argument is used as an anchor for the alignment math, and drawing always uses
        // top-left after that.
        g.drawImage(img, alignX(x, img.getWidth(), align) + offsetX,
                alignY(y, img.getHeight(), align) + offsetY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * 绘制全图
     *
     * @param g         图形对象
     * @param img       图像
     * @param x         左上角i坐标
     * @param y         左上角y坐标
     * @param transform
     * @param align     对其方式
     */
    public void drawImageAligned(Graphics g, Image img, int x, int y, int transform, int align) {
        drawImageRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, align);
    }

    /**
     * 绘制片段
     *
     * @param g      图像对象
     * @param img    图像
     * @param toX    目的地左上角x坐标
     * @param toY    目的地左上角y坐标
     * @param srcX   片段左上角x坐标
     * @param srcY   片段左上角y坐标
     * @param width  片段宽度
     * @param height 片段高度
     * @param align  对其方式
     */
    public void drawImageSection(Graphics g, Image img, int toX, int toY, int srcX, int srcY, int width, int height, int align) {
        drawImageRegion(g, img, srcX, srcY, width, height, 0, toX, toY, align);
    }

    /**
     * 绘制线段
     *
     * @param g  图形对象
     * @param x1 第一个点x坐标
     * @param y1 第一个点y坐标
     * @param x2 第二个点x坐标
     * @param y2 第二个点y坐标
     */
    public void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
    }

    /**
     * 绘制矩形
     *
     * @param g      图形对象
     * @param x      左上角x坐标
     * @param y      左上角y坐标
     * @param width  长度
     * @param height 高度
     * @param align  对齐方式
     */
    public void drawRect(Graphics g, int x, int y, int width, int height, int align) {
        g.drawRect(alignX(x, width, align) + offsetX,
                alignY(y, height, align) + offsetY,
                width, height);
    }

    public void drawRectTopLeft(Graphics g, int x, int y, int w, int h) {
        drawRect(g, x, y, w, h, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Negative source offsets are trimmed from the width or height, and empty or fully outside
     * regions draw nothing.
     */
    public void drawImageRegion(Graphics g, Image img,
                                int srcX, int srcY, int width, int height,
                                int transform, int x, int y, int align) {
        int imageWidth = img.getWidth();
        int imageHeight = img.getHeight();
        if (srcX < 0) {
            width += srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            height += srcY;
            srcY = 0;
        }
        if ((width <= 0) || (height <= 0)) {
            return;
        }
        if ((srcX >= imageWidth) || (srcY >= imageHeight)) {
            return;
        }
        if (GameCanvas2.debugFlag) {
            GameCanvas2.checkTime = GameCanvas2.stepElapsed();
        }
        width = Math.min(width, imageWidth);
        height = Math.min(height, imageHeight);
        if (GameCanvas2.debugFlag) {
            GameCanvas2.limitTime = GameCanvas2.stepElapsed();
        }
        // The region is clamped to the image edge: for a 100 pixel wide image, srcX 90 with
        // width 30 becomes width 10.
        if (srcX + width >= imageWidth) {
            width = imageWidth - srcX;
        }
        if (srcY + height >= imageHeight) {
            height = imageHeight - srcY;
        }
        if (GameCanvas2.debugFlag) {
            GameCanvas2.clampTime = GameCanvas2.stepElapsed();
        }
        // The alignment uses the size after clipping, so centering follows the part that is
        // actually drawn.
        int dx = alignX(x, width, align) + offsetX;
        if (GameCanvas2.debugFlag) {
            GameCanvas2.alignXTime = GameCanvas2.stepElapsed();
        }
        int dy = alignY(y, height, align) + offsetY;
        if (GameCanvas2.debugFlag) {
            GameCanvas2.alignYTime = GameCanvas2.stepElapsed();
        }
        g.drawRegion(img, srcX, srcY, width, height, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
        if (GameCanvas2.debugFlag) {
            GameCanvas2.drawTime = GameCanvas2.stepElapsed();
        }
    }

    /**
     * 绘制字符串
     *
     * @param g     图形对象
     * @param str   字符串
     * @param x     左上角x坐标
     * @param y     左上角y坐标
     * @param align 对齐方式
     */
    public void drawString(Graphics g, String str, int x, int y, int align) {
        g.drawString(str, alignX(x, currentFont.stringWidth(str), align) + offsetX,
                alignY(y, currentFont.getHeight(), align) + offsetY,
                Graphics.LEFT | Graphics.TOP);
    }

    /**
     * 绘制填充矩形
     *
     * @param g      图形对象
     * @param x      左上角x坐标
     * @param y      左上角y坐标
     * @param width  宽度
     * @param height 高度
     */
    public void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x + offsetX, y + offsetY, width, height);
    }

    /**
     * 设置剪裁区域
     *
     * @param g      图形对象
     * @param x      左上角x坐标
     * @param y      左上角y坐标
     * @param width  长度
     * @param height 高度
     */
    public void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x + offsetX, y + offsetY, width, height);
    }

    /**
     * 设置字体
     *
     * @param g    图形对象
     * @param font 字体
     */
    public void setFont(Graphics g, Font font) {
        if (font != null) {
            currentFont = font;
            g.setFont(font);
        }
    }


    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * 设置颜色
     *
     * @param g    图形 对象
     * @param rgba 透明度颜色
     */
    public static void setColor(Graphics g, int rgba) {
        // The top byte is masked off, so alpha in the argument is ignored.
        g.setColor(rgba & 0xffffff);
    }

    /**
     * 对其水平坐标
     *
     * @param pos   原始x坐标
     * @param size  宽度
     * @param align 对齐方式
     * @return 对齐后的x坐标
     */
    public static int alignX(int pos, int size, int align) {
        if ((align & Graphics.RIGHT) != 0) {
            pos -= size;
        } else if ((align & Graphics.HCENTER) != 0) {
            // Integer halving: a width of 7 moves the position left by 3.
            pos -= size / 2;
        }
        return pos;
    }


    /**
     * 对其垂直坐标
     *
     * @param pos   原始坐标
     * @param size  高度
     * @param align 对齐方式
     * @return 对齐后的y坐标
     */
    public static int alignY(int pos, int size, int align) {
        if ((align & Graphics.BOTTOM) != 0) {
            pos -= size;
        } else if ((align & Graphics.VCENTER) != 0) {
            pos -= size / 2;
        }
        return pos;
    }


    /**
     * 返回当前字体
     *
     * @return 当前字体
     */
    public static Font getFont() {
        return currentFont;
    }

    /**
     * 根据索引创建字体
     *
     * @param index 字体索引
     * @return 字体对象
     */
    public static Font createFont(int index) {
        switch (index) {
            case 0:
                return Font.getDefaultFont();
            case 1:
            case 2:
                return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            case 3:
                return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            case 4:
                return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            default:
                // Only indexes 0 to 4 are valid, and 1 and 2 give the same small font.
                throw new IllegalArgumentException();
        }

    }


    /**
     * 根据图像数据生成图像
     *
     * @param data
     * @return 创建好的图像对象
     * @throws Throwable
     */
    public static Image createImage(byte[] data) throws Throwable {
        // Decoding is tried up to 10 times with a 50 ms pause between attempts, and the last
        // failure is thrown again.
        int retry = 0;
        while (true) {
            try {
                return Image.createImage(data, 0, data.length);
            } catch (Throwable t) {
                if (++retry >= 10) {
                    throw t;
                }
                BaseCanvas.sleep(50);
            }
        }
    }
}
