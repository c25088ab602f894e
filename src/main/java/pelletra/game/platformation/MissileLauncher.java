/*
 * Holds only four direction constants, up, down, left and right as 0 to 3; the constructor does
 * nothing.
 */
package pelletra.game.platformation;

class MissileLauncher
{
    // Enumerations
    public final static int cUpDir = 0;
    public final static int cDownDir = 1;
    public final static int cLeftDir = 2;
    public final static int cRightDir = 3;

    // Constructor
    public MissileLauncher()
    {
    }
}
