package unnamed;

/**
 * Screen size as compile-time constants read from Updatable.screenSize when the interface is first
 * initialised.
 */
public interface ScreenMetrics
{
	public static final int width = Updatable.screenSize[0];
	public static final int height = Updatable.screenSize[1];
}
