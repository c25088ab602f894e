package pelletra.game.platformation;

public class PlayerSprite extends GameSprite
{
    // Properties
    public byte R;
    public byte G;
    public byte B;
    // Set when there is a wall to the left of the sprite
    public boolean LWall = false;
    // Set when there is a wall to the right of the sprite
    public boolean RWall = false;
    public int Facing;
    public float Angle;
    public boolean JumpThruster;
    public boolean LeftThruster;
    public boolean RightThruster;
    public boolean PrimaryFire;
    public boolean SecondaryFire;

    // Each value represents a possible ammo type that the sprite can posses
    public int[] Ammo;

    // Constructor
    public PlayerSprite(boolean IsSolid)
    {
        super(IsSolid);

        // There are four ammo slots, indexed 0 to 3, all starting at zero. Any index outside that
        // range throws.
        Ammo = new int[4];

        Ammo[0] = 0;
        Ammo[1] = 0;
        Ammo[2] = 0;
        Ammo[3] = 0;
    }
}
