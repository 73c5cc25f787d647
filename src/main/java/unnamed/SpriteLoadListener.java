/*
 * Callback that receives a SpriteSheet through its onSpriteLoaded method.
 */
package unnamed;

public interface SpriteLoadListener
{
    void onSpriteLoaded(SpriteSheet sheet);
}
