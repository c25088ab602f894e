/*
 * Callback handed an Explosion so that caller-supplied code can draw it.
 */
package pelletra.game.platformation;

interface RenderExplosion
{
	public abstract void Invoke(Explosion Expl);
}
