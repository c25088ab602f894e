/*
 * Empty class with only a no-argument constructor and no fields.
 */
package pelletra.game.platformation;

public class WaveSound
{
    // Constructor
    public WaveSound()
    {
    }
}
