/*
 * Parameterless callback that returns nothing; callers invoke it at the moment they choose.
 */
package pelletra.game.platformation;

interface OnExplosion
{
	public abstract void Invoke();
}
