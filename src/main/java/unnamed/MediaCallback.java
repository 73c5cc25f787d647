/*
 * Callback that receives the locator of media whose playback has ended.
 */
package unnamed;

public interface MediaCallback
{
    void onEnded(String locator);
}
