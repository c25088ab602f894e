/*
 * Base sprite holding position, velocity, half extents, bounce settings and health, which starts
 * at 100. Update and ApplyModifiers do nothing here and ExplodeOnImpact returns false, so
 * subclasses override them. DoDamage lowers health but never leaves it below zero.
 */
package pelletra.game.platformation;

public class GameSprite
{
    // Properties
    public float x;
    public float y;
    public float vx;
    public float vy;
    public float halfw;
    public float halfh;
    public boolean InAir = false;
    public boolean solid;
    public boolean Bounces;
    public float BounceDecay;    // When bouncing how much is velocity reduced
    public float Health;

    // Constructor
    public GameSprite(boolean IsSolid)
    {
        solid = IsSolid;
        Bounces = false;
        BounceDecay = 0f;
        Health = 100;
    }

    // Functions
    public boolean ExplodeOnImpact()
    {
        return false;
    }

    public void Update(float dt)
    {
    }

    public void ApplyModifiers(float dt)
    {
    }

    public void DoDamage(float Damage)
    {
        Health -= Damage;

        // Because the test is !(Health > 0), a NaN health is also set to 0; e.g. Health 30 hit by
        // 50 gives -20, which is stored as 0.
        if (! (Health > 0))
        {
            Health = 0;
        }
    }
}
