/*
 * Callback handed the PlayerSprite so that caller-supplied code can draw it.
 */
package pelletra.game.platformation;

interface RenderPlayer
{
    public abstract void Invoke(PlayerSprite Player);
}
