/*
 * Solid sprite that stores the sprite that fired it and the sprite it aims at, and, unlike the
 * base sprite, returns true from ExplodeOnImpact. Update only moves it in a straight line by
 * velocity times dt, counts TTL down and counts Count up. It does not steer toward its target.
 */
package pelletra.game.platformation;

public class Missile extends GameSprite
{
    // Properties
    private GameSprite FOwner;
    private GameSprite FTarget;
    public float TTL;
    public float Time;
    public float Count;

    // Constructor
    public Missile(GameSprite Owner, GameSprite Target)
    {
        super(true);

        FOwner = Owner;
        FTarget = Target;
    }

    // Functions
    public boolean ExplodeOnImpact()
    {
        return true;
    }

    public void Update(float dt)
    {
        this.x += this.vx * dt;
        this.y += this.vy * dt;
        this.TTL -= dt;
        this.Count += dt;
    }

    // Property Getters / Setters
    public GameSprite getOwner()
    {
        return FOwner;
    }

    public GameSprite getTarget()
    {
        return FTarget;
    }
}
