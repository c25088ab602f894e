/*
 * State machine that cycles through scanning, tracking, firing and cooldown. Update advances the
 * shared timer FTime. AnalyseTarget, given a candidate sprite, compares squared distance with the
 * squared range, and the timer with the charge, firing and cooldown durations, to move between
 * modes, resetting the timer on each change. While firing it damages its stored target on every
 * call. Update must also run each frame, because AnalyseTarget never advances the timer, so
 * without it a tracked target would never be fired on.
 */
package pelletra.game.platformation;

public class ZapGlobe extends GameSprite
{
    // Enumerations
    public static final int zgScanning = 0;
    public static final int zgTracking = 1;
    public static final int zgFiring = 2;
    public static final int zgCooldown = 3;

    // Properties
    private float FRange;
    /**
     * Kept squared so that range checks need no square root. E.g. Range 10 gives 100, and a target
     * offset by (6, 8) has DistSqr 100 and counts as in range.
     */
    private float FRangeSqr;
    private GameSprite FTarget;
    /**
     * Holds one of zgScanning, zgTracking, zgFiring or zgCooldown.
     */
    private int FMode;
    private float FChargeTime;
    private float FFiringTime;
    private float FCooldown;
    /**
     * Seconds spent in the current mode; it grows in Update and is reset to 0 on every mode
     * change.
     */
    private float FTime;
    private float FDamagePS;

    // Constructor
    public ZapGlobe(float Range)
    {
        super(true);

        FRange = Range;
        FRangeSqr = FRange * FRange;
        FTarget = null;
        FMode = zgScanning;
        // Fixed durations in seconds: 2 of tracking before firing, 0.5 of firing, then 1 of
        // cooldown.
        FChargeTime = 2.0F;
        FFiringTime = 0.5F;
        FCooldown = 1.0F;
        FTime = 0;
        // Scaled by dt when applied, so a 0.5 second firing phase takes about 25 health.
        FDamagePS = 50.0F;
    }

    // Functions
    public void AnalyseTarget(GameSprite Target, float dt)
    {
        float DistSqr = 0;

        // Squared distance between this sprite's position and the target's. Target must not be
        // null, or this line throws.
        DistSqr = ( Target.x - x ) * ( Target.x - x ) + ( Target.y - y ) * ( Target.y - y );

        if (FMode == zgScanning)
        {
            // Scanning, Target out of range
            if (! (DistSqr <= FRangeSqr))
            {
                return;
            }

            // Scanning, Target in range. Track
            FTarget = Target;
            FMode = zgTracking;
            FTime = 0;
        } else if (FMode == zgTracking)
        {
            // Tracking, Target out of range. Scanning
            if (! (DistSqr <= FRangeSqr))
            {
                FTarget = null;
                FTime = 0;
                FMode = zgScanning;
                return;
            }

            // Tracking, ChargeTime met. Fire
            if (! (FTime < FChargeTime))
            {
                FTime = 0;
                FMode = zgFiring;
            }
        } else if (FMode == zgFiring)
        {
            // This is the if statement where the damage is applied
            // Firing, Target out of range. Scanning
            if (! (DistSqr <= FRangeSqr) )
            {
                FTarget = null;
                FTime = 0;
                FMode = zgScanning;
                return;
            }
            // Firing, Target still in range. Do damage
            else
            {
                
            	// Damage is applied before the firing-time check, so the call that ends firing
            	// still deals its share.
            	FTarget.DoDamage(FDamagePS * dt);
            }

            // Cooldown
            if (! (FTime < FFiringTime))
            {
                FTime = 0;
                FMode = zgCooldown;
            }
        } else if (FMode == zgCooldown)
        {
            // Cooldown ignores distance entirely: after FCooldown seconds it returns to scanning
            // and clears FTarget.
            if (! (FTime < FCooldown))
            {
                FMode = zgScanning;
                FTarget = null;
                FTime = 0;
            }
        }
    }

    public void Update(float dt)
    {
        // FTime is only ever advanced here; AnalyseTarget only reads it and resets it.
        FTime += dt;
    }

    // Property Getters / Setters
    public int getMode()
    {
        return FMode;
    }

    public float getRange()
    {
        return FRange;
    }

    public GameSprite getTarget()
    {
        // Null while scanning; otherwise it is the sprite that last came into range.
        return FTarget;
    }

    public float getChargeTime()
    {
        return FChargeTime;
    }

    public float getFiringTime()
    {
        return FFiringTime;
    }

    public float getCooldown()
    {
        return FCooldown;
    }

    public float getTime()
    {
        return FTime;
    }
}
