/*
 * Stores a timed explosion's position, two radii and damage rate; Update counts Time down by the
 * elapsed seconds.
 */
package pelletra.game.platformation;

class Explosion
{
    // Properties
    public float x;
    public float y;
    public float TTL;
    public float Time;
    public float Radius1;
    public float Radius2;
    public float DamagePS;

    // Constructor
    public Explosion()
    {
    }

    // Functions
    public void Update(float dt)
    {
        this.Time -= dt;
    }
}
