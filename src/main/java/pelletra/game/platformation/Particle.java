/*
 * Non-solid sprite that, only while IsAlive, moves by its velocity, changes Size by dSize per
 * second and counts TTL down. When TTL runs out it turns itself off. It starts dead, so a caller
 * must set IsAlive.
 */
package pelletra.game.platformation;

class Particle extends GameSprite
{
    // Properties
    public boolean IsAlive = false;
    public float TTL;
    public float Size;
    public float dSize;
    public byte R;
    public byte G;
    public byte B;
    public byte A;

    // Constructor
    public Particle()
    {
        super(false);
    }

    // Functions
    public void Update(float dt)
    {
        if (IsAlive)
        {
            this.x += this.vx * dt;
            this.y += this.vy * dt;
            this.Size += this.dSize * dt;
            this.TTL -= dt;

            // Because the test is !(TTL > 0), a TTL that lands exactly on 0 also ends the
            // particle. E.g. TTL 0.01 with dt 0.016 gives -0.006, which is clamped to 0, and later
            // Updates then do nothing.
            if (! (this.TTL > 0))
            {
                this.TTL = 0;
                this.IsAlive = false;
            }
        }
    }
}
