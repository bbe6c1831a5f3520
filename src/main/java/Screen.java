/*
 * Holds the screen sizes and fonts used by drawing code, all set when the class is first loaded.
 */
import javax.microedition.lcdui.Font;

public final class Screen
{
	public static final Font smallFont = Font.getFont(0, 1, 8);
	public static final Font defaultFont = Font.getFont(0, 1, 0);
	public static final Font largeFont = Font.getFont(64, 1, 16);

	/**
	 * 屏幕宽度。
	 */
	public static int screenWidth = 176;

	/**
	 * 屏幕高度。
	 */
	public static int screenHeight = 320;
	/**
	 * These are computed once from the initial sizes, giving 88 and 160, and later changes to the
	 * sizes do not update them.
	 */
	public static int centerX = screenWidth >> 1;
	public static int centerY = screenHeight >> 1;

	/**
	 * 小字体的外框高度
	 */
	public static final int fontHeight = smallFont.getHeight() - 1;

	private static final int baseline;

	public static final int textBaseline;

	static
	{
		// 先测量一次字宽，再取基线位置
		smallFont.stringWidth("\u5bbd");
		baseline = smallFont.getBaselinePosition();
		textBaseline = baseline - (fontHeight >> 1);
	}
}
