/*
 * Callback handed a ZapGlobe so that caller-supplied code can draw it.
 */
package pelletra.game.platformation;

interface RenderZapGlobe
{
	public abstract void Invoke(ZapGlobe Zap);
}
