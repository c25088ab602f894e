/*
 * Callback handed a Missile so that caller-supplied code can draw it.
 */
package pelletra.game.platformation;

interface RenderMissile
{
	public abstract void Invoke(Missile Miss);
}
