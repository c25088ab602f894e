/*
 * Parameterless, result-free callback that the holding code calls through Invoke.
 */
package pelletra.game.platformation;

interface OnPlayerDead
{
	public abstract void Invoke();
}
