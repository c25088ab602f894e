/*
 * Callback handed a Particle so that caller-supplied code can draw it.
 */
package pelletra.game.platformation;

interface RenderParticle
{
	public abstract void Invoke(Particle Part);
}
