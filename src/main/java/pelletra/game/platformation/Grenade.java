/*
 * Solid, bouncing sprite that remembers the sprite that threw it and reports a damage rate of 100
 * through getDamagePS. Its Update moves it by velocity times dt, counts TTL down and counts Count
 * up.
 */
package pelletra.game.platformation;

public class Grenade extends GameSprite
{
    // Properties
    private GameSprite FOwner;
    private float FDamagePS;
    public float TTL;
    public float Time;
    public float Count;

    // Constructor
    public Grenade(GameSprite Owner)
    {
        super(true);

        FOwner = Owner;
        FDamagePS = 100;
        Bounces = true;
        BounceDecay = 0.7F;
    }

    // Functions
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

    public float getDamagePS()
    {
        return FDamagePS;
    }
}
