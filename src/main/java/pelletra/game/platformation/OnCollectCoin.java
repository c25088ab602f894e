/*
 * Callback with no arguments or result; the code holding it decides when Invoke runs.
 */
package pelletra.game.platformation;

interface OnCollectCoin
{
	public abstract void Invoke();
}
