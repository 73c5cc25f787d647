package unnamed;

/**
 * Screen size as compile-time constants read from Updatable.sizes when the interface is first
 * initialised.
 */
public interface ScreenMetrics
{
	public static final int width = Updatable.sizes[0];
	public static final int height = Updatable.sizes[1];
}
