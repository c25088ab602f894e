/*
 * Callback with no arguments or result, fired through Invoke by whoever holds it.
 */
package pelletra.game.platformation;

interface OnExitLevel
{
	public abstract void Invoke();
}
