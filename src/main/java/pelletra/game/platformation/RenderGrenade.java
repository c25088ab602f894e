/*
 * Callback handed a Grenade so that caller-supplied code can draw it.
 */
package pelletra.game.platformation;

interface RenderGrenade
{
	public abstract void Invoke(Grenade Gren);
}
