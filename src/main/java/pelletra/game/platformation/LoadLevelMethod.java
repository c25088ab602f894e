/*
 * Single-method callback whose Invoke returns a GameLevel, so a level source can be passed around
 * as an object.
 */
package pelletra.game.platformation;

interface LoadLevelMethod
{
	public abstract GameLevel Invoke();
}
