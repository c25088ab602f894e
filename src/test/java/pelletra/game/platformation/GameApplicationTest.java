/*
 * These tests drive GameApplication and its GameLevel through reflection: call, get and set reach
 * private methods and fields by name. Each test gets a fresh game from InitGame and frees it with
 * CleanupGame, while OpenAL stays open for the whole class. Most tests pick a level with play,
 * advance time with step in fixed 1/60 s UpdateFrame calls, and then inspect the level's sprite
 * vectors. Sound checks treat the position of the Fsource ring as the count of sounds handed out
 * and ask OpenAL which buffer the last source is playing. Map positions in the asserts follow 32
 * px tiles, so tile column c is centred at c * 32 + 16.
 */
package pelletra.game.platformation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;

/**
 * What a player does that needs no window, run through GameApplication as the game joins it:
 * InitGame, OnMenuClick, UpdateFrame and the callbacks it hands to GameLevel, with OpenAL's silent
 * output (ALSOFT_DRIVERS=null, set by the build).
 */
public class GameApplicationTest
{
    /**
     * One frame of 1/60 s. Each step call runs a whole number of these frames.
     */
    private static final float cFrame = 1f / 60f;

    /**
     * A new game is made before every test. quittingFreesEverySoundSourceAndBuffer sets this to
     * null so that quitGame does not clean up a second time.
     */
    private GameApplication game;

    @BeforeClass
    public static void openSound() throws Exception
    {
        // Opened once for the class so that every InitGame can generate its sources and buffers
        // against a live context.
        AL.create();
    }

    @AfterClass
    public static void closeSound()
    {
        AL.destroy();
    }

    @Before
    public void startGame() throws Exception
    {
        game = new GameApplication();
        call(game, "InitGame");
    }

    @After
    public void quitGame() throws Exception
    {
        // Null only after a test has already run CleanupGame itself.
        if (game != null)
        {
            call(game, "CleanupGame");
        }
    }

    @Test
    public void startListsTheSixLevelsWithTheCoinsOfTheirMaps() throws Exception
    {
        assertArrayEquals(new String[] { "tutorial", "treasure trove", "ship ahoy", "piece of cake", "binary", "snake" }, (String[]) get(game, "FLevelName"));
        assertArrayEquals(new int[] { 6, 52, 14, 11, 22, 38 }, (int[]) get(game, "FLevelMaxCoins"));
        // Best coins start at zero for all six levels.
        assertArrayEquals(new int[6], (int[]) get(game, "FLevelBestCoins"));
        assertEquals(get(game, "cGameMode_Menu"), get(game, "FGameMode"));
        assertNull(get(game, "FLevel"));
    }

    @Test
    public void pickingALevelLoadsItsMapWithFullHealthAndNoCoins() throws Exception
    {
        set(game, "FMenuIndex", 2);
        call(game, "OnMenuClick", 2);
        assertEquals(get(game, "cGameMode_Playing"), get(game, "FGameMode"));
        // The third level's map reports a width of 44.
        assertEquals(44, level().getLevelWidth());
        assertEquals(100, level().getPlayer().Health, 0);
        assertTrue(level().getPlayerExists());
        assertEquals(0, get(game, "FCoinsCollected"));
    }

    @Test
    public void theBallJumpsWithASoundRollsToTheWallAndClimbsIt() throws Exception
    {
        PlayerSprite player = play(0);
        player.JumpThruster = true;
        step(cFrame);
        assertEquals(buffer("cJump"), lastSound());
        assertTrue(player.InAir);
        // y grows downward, so the jump lowers y below the starting 340.
        assertTrue(player.y < 340);

        player.JumpThruster = false;
        // Three seconds lets the ball land before it rolls right.
        step(3f);
        player.RightThruster = true;
        step(2f);
        // Column 8 is a wall: the ball stops flush against it, 12 px (halfw) short of x 256.
        assertEquals(244, player.x, 0);
        assertEquals(0, player.vx, 0);
        assertFalse(player.InAir);

        // Against the wall a held jump climbs. x stays at 244, and the unchanged ring position
        // shows that no jump sound was played.
        int plays = played();
        player.JumpThruster = true;
        step(0.25f);
        assertTrue(player.y < 300);
        assertEquals(244, player.x, 0);
        assertEquals(plays, played());
    }

    @Test
    public void aMissileExplodesOnAWallOnAGlobeAndAfterFiveSeconds() throws Exception
    {
        PlayerSprite player = play(0);
        level().SpawnMissileAt(player.x, player.y, 100, 0, 5f, player, null);
        // A missile moving at 100 px/s leaves trail particles within a tenth of a second.
        step(0.1f);
        assertFalse(list("FActiveParticles").isEmpty());
        step(1f);
        assertTrue(list("FMissiles").isEmpty());
        Explosion wall = (Explosion) list("FExplosions").lastElement();
        // The wall in column 8 starts at x 256 (8 * 32), and the explosion lands within 5 px of
        // it.
        assertEquals(256, wall.x, 5);
        assertEquals(buffer("cExplosion"), lastSound());

        // The globe of tile 8,7 sits at 272,240 in an open tile.
        level().SpawnMissileAt(200, 240, 100, 0, 5f, player, null);
        // From x 200 at 100 px/s, the missile meets the globe's left edge at 256 (272 - 16) after
        // about 0.56 s.
        step(0.5f);
        assertTrue(list("FMissiles").isEmpty());
        assertEquals(256, ((Explosion) list("FExplosions").lastElement()).x, 1);

        // A missile at rest never hits anything, so only its 5 s lifetime ends it. It is still
        // there at 4.9 s, gone at 5.1 s, and explodes where it sat.
        level().SpawnMissileAt(400, 300, 0, 0, 5f, player, null);
        step(4.9f);
        assertEquals(1, list("FMissiles").size());
        step(0.2f);
        assertTrue(list("FMissiles").isEmpty());
        assertEquals(400, ((Explosion) list("FExplosions").lastElement()).x, 0);
    }

    @Test
    public void aGrenadeBouncesRollsToAStopAndExplodesAfterFiveSeconds() throws Exception
    {
        PlayerSprite player = play(0);
        // A launch of 141, -141 is about 200 px/s up and to the right at 45 degrees.
        Grenade grenade = level().SpawnGrenadeAt(player.x, player.y, 141, -141, 5f, player);
        int bounces = 0;
        for (float t = 0; t < 4.9f; t += cFrame)
        {
            float vy = grenade.vy;
            step(cFrame);
            // A bounce is counted when vy flips from falling (positive) to rising within one
            // frame.
            if (vy > 0 && grenade.vy < 0)
            {
                bounces++;
            }
        }
        assertTrue(bounces >= 2);
        assertEquals(0, grenade.vx, 0.1);
        // The grenade rests on the floor under the player: 340 + 12 gives the floor, less 5 for
        // the grenade's half height, which is 347.
        assertEquals(340 + 12 - 5, grenade.y, 0.5);
        assertSame(grenade, list("FGrenades").lastElement());
        // 4.9 s plus 0.2 s passes the 5 s fuse.
        step(0.2f);
        assertTrue(list("FGrenades").isEmpty());
        assertEquals(grenade.x, ((Explosion) list("FExplosions").lastElement()).x, 0);
        assertEquals(buffer("cExplosion"), lastSound());
    }

    @Test
    public void anExplosionHurtsWithinItsGrowingRadiusAndFinishesAGlobe() throws Exception
    {
        PlayerSprite player = play(0);
        // 40 px from the player: the radius (5 to 40) plus halfw 12 reaches it after about 1 s.
        level().SpawnExplosionAt(player.x + 40, player.y, 5f, 40f, 1.5f);
        step(0.5f);
        // At 0.5 s the radius has not yet reached the player 40 px away.
        assertEquals(100, player.Health, 0);
        step(1f);
        assertTrue(player.Health < 100);

        ZapGlobe globe = (ZapGlobe) list("FZapGlobes").lastElement();
        level().SpawnExplosionAt(globe.x, globe.y, 5f, 40f, 1.5f);
        step(0.2f);
        assertTrue(globe.Health < 100);
        // At health 1, the next explosion tick destroys the globe, and its destruction adds
        // exactly one explosion.
        globe.Health = 1;
        int explosions = list("FExplosions").size();
        step(0.2f);
        assertFalse(list("FZapGlobes").contains(globe));
        assertEquals(explosions + 1, list("FExplosions").size());
    }

    @Test
    public void aGlobeTracksFiresAfterTwoSecondsCoolsDownAndScansAgain() throws Exception
    {
        PlayerSprite player = play(0);
        // In range of the globe at 272,240 only.
        player.x = 224;
        // The third globe in FZapGlobes is the one at 272,240.
        ZapGlobe globe = (ZapGlobe) list("FZapGlobes").elementAt(2);
        step(cFrame);
        assertEquals(ZapGlobe.zgTracking, globe.getMode());
        assertSame(player, globe.getTarget());
        step(1.9f);
        assertEquals(ZapGlobe.zgTracking, globe.getMode());
        // Tracking alone does no damage; harm starts only after the 2 s lock.
        assertEquals(100, player.Health, 0);
        step(0.2f);
        assertEquals(ZapGlobe.zgFiring, globe.getMode());
        assertTrue(player.Health < 100);
        step(0.5f);
        assertEquals(ZapGlobe.zgCooldown, globe.getMode());
        // About 25 health is lost during firing, which lasts under 0.5 s before cooldown. Scanning
        // again after cooldown does no further damage within the next second.
        assertEquals(75, player.Health, 2);
        step(1f);
        assertEquals(ZapGlobe.zgTracking, globe.getMode());
        assertEquals(75, player.Health, 2);
    }

    // A coin is taken only with the ball inside its one tile.
    @Test
    public void standingOnACoinCountsItOnceWithASound() throws Exception
    {
        PlayerSprite player = play(0);
        // Coins lie on row 1, columns 4 to 6, on the platform of row 2.
        player.x = 160;
        // Row 1 spans y 32 to 64. At x 160 the ball straddles columns 4 and 5, so it lies inside
        // neither tile and takes no coin.
        player.y = 52;
        step(cFrame);
        assertEquals(0, get(game, "FCoinsCollected"));

        // 176 is the centre of column 5 (5 * 32 + 16).
        player.x = 176;
        step(cFrame);
        assertEquals(1, get(game, "FCoinsCollected"));
        assertEquals(buffer("cPickupCoin"), lastSound());
        // The taken coin's tile becomes id 0, while its neighbour keeps id 5.
        assertEquals(0, level().GetTileAt(5, 1).Id);
        assertEquals(5, level().GetTileAt(4, 1).Id);
    }

    @Test
    public void reachingTheExitCompletesTheLevelAndRaisesItsBestCoins() throws Exception
    {
        PlayerSprite player = play(0);
        player.x = 176;
        player.y = 52;
        step(cFrame);
        // The exit is tile 19,4, and the ball must lie inside it.
        player.x = 624;
        // 624,144 is the centre of tile 19,4.
        player.y = 144;
        step(cFrame);
        assertEquals(get(game, "cGameMode_Finished"), get(game, "FGameMode"));
        assertFalse(level().getPlayerExists());
        assertEquals(1, ((int[]) get(game, "FLevelBestCoins"))[0]);
        step(2f);
        // FLevelTime keeps counting after the level is finished.
        assertTrue((Float) get(game, "FLevelTime") >= 2f);
    }

    @Test
    public void atNoHealthThePlayerExplodesAndIsDead() throws Exception
    {
        PlayerSprite player = play(0);
        // The player starts at full health, so 100 damage brings health to zero.
        player.DoDamage(100);
        step(cFrame);
        assertEquals(get(game, "cGameMode_Dead"), get(game, "FGameMode"));
        assertFalse(level().getPlayerExists());
        assertEquals(player.x, ((Explosion) list("FExplosions").lastElement()).x, 0);
        assertEquals(buffer("cExplosion"), lastSound());
    }

    @Test
    public void quittingFreesEverySoundSourceAndBuffer() throws Exception
    {
        call(game, "PlaySound", 0);
        call(game, "PlaySound", 3);
        // The buffers are captured before cleanup so that their ids can be checked afterward.
        IntBuffer sources = (IntBuffer) get(game, "Fsource");
        IntBuffer buffers = (IntBuffer) get(game, "Fbuffer");
        call(game, "CleanupGame");
        game = null;
        for (int index = 0; index < sources.capacity(); index++)
        {
            assertFalse(AL10.alIsSource(sources.get(index)));
        }
        for (int index = 0; index < buffers.capacity(); index++)
        {
            assertFalse(AL10.alIsBuffer(buffers.get(index)));
        }
    }

    @Test
    public void theViewScrollsToKeepThePlayer150PxInside() throws Exception
    {
        PlayerSprite player = play(0);
        player.x = 500;
        player.y = 100;
        step(cFrame);
        // Placing the player at 500,100 puts the window's right edge at 650 and its top at -50.
        // The view stays 799 wide between its corners.
        assertEquals(player.x, level().getWindowLR().x - 150, 0.01);
        assertEquals(player.y, level().getWindowUL().y + 150, 0.01);
        assertEquals(799, level().getWindowLR().x - level().getWindowUL().x, 0.01);
    }

    @Test
    public void soundsKeepPlayingPastTheSourceLimit() throws Exception
    {
        for (int index = 0; index < 300; index++)
        {
            call(game, "PlaySound", index % 4);
        }
        // 300 plays on a ring of 128 sources leave its position at 300 % 128 = 44.
        assertEquals(300 % 128, played());
        // The last play is index 299 % 4 = 3, which the test expects to be cJump's buffer.
        assertEquals(buffer("cJump"), lastSound());
    }

    @Test
    public void moveSpriteStopsOrBouncesFlushAtWallsAndLetsNonSolidsThrough() throws Exception
    {
        play(0);
        GameSprite stops = sprite(true, 40, 100, -100, 0);
        // Moving for 0.1 s at -100 px/s would reach x 30. The wall tile ends at 32, so a half
        // width of 5 stops the sprite at 37 with vx set to zero.
        level().MoveSprite(stops, 0.1f, false, 0f);
        assertEquals(37, stops.x, 0);
        assertEquals(0, stops.vx, 0);

        GameSprite bounces = sprite(true, 40, 100, -100, 0);
        // A bounce factor of 0.5 reverses vx and halves it to 50.
        level().MoveSprite(bounces, 0.1f, true, 0.5f);
        assertEquals(37, bounces.x, 0);
        assertEquals(50, bounces.vx, 0);

        GameSprite ceiling = sprite(true, 100, 40, 0, -100);
        level().MoveSprite(ceiling, 0.1f, true, 0.5f);
        assertEquals(37, ceiling.y, 0);
        assertEquals(50, ceiling.vy, 0);

        GameSprite passes = sprite(false, 40, 100, -100, 0);
        level().MoveSprite(passes, 0.1f, false, 0f);
        // A non-solid sprite moves the full 10 px and keeps its speed.
        assertEquals(30, passes.x, 0);
        assertEquals(-100, passes.vx, 0);
    }

    @Test
    public void aGlobeDropsItsTargetOutOfRangeAndDamagesOnlyWhileFiring()
    {
        ZapGlobe globe = new ZapGlobe(100);
        GameSprite target = sprite(true, 60, 80, 0, 0);
        // The target at 60,80 is exactly 100 px from 0,0. At x 61 that distance is about 100.6,
        // and the globe drops the target.
        globe.AnalyseTarget(target, 0.1f);
        assertEquals(ZapGlobe.zgTracking, globe.getMode());
        target.x = 61;
        globe.AnalyseTarget(target, 0.1f);
        assertEquals(ZapGlobe.zgScanning, globe.getMode());
        assertNull(globe.getTarget());

        target.x = 60;
        globe.AnalyseTarget(target, 0.1f);
        // Update with 2 s completes the tracking time. The next AnalyseTarget call switches to
        // firing without doing damage on that call.
        globe.Update(2f);
        globe.AnalyseTarget(target, 0.1f);
        assertEquals(ZapGlobe.zgFiring, globe.getMode());
        assertEquals(100, target.Health, 0);
        globe.AnalyseTarget(target, 0.1f);
        // One firing call of 0.1 s takes 5 health, a rate of 50 per second.
        assertEquals(95, target.Health, 0.001);
        target.y = 200;
        // At y 200 the target is out of range, so the globe goes back to scanning and the target
        // takes no more damage.
        globe.AnalyseTarget(target, 0.1f);
        assertEquals(ZapGlobe.zgScanning, globe.getMode());
        assertEquals(95, target.Health, 0.001);
    }

    @Test
    public void theParticlePoolRunsOutWithoutFailingAndRefills() throws Exception
    {
        play(0);
        // ExplodeSprite is private, so it is reached through reflection.
        Method explode = GameLevel.class.getDeclaredMethod("ExplodeSprite", GameSprite.class, float.class, float.class);
        explode.setAccessible(true);
        // 25 explosions ask for 1250 particles from a pool of 1000.
        for (int index = 0; index < 25; index++)
        {
            explode.invoke(level(), new GameSprite(false), 500f, 300f);
        }
        assertEquals(GameLevel.cMaxParticles, list("FActiveParticles").size());
        assertTrue(list("FFreeParticles").isEmpty());
        // 3.1 s outlasts every particle, and each one returns to the free pool.
        step(3.1f);
        assertTrue(list("FActiveParticles").isEmpty());
        assertEquals(GameLevel.cMaxParticles, list("FFreeParticles").size());
    }

    // Helpers

    /** Picks a menu item as GetMenuInput does and returns the level's player. */
    private PlayerSprite play(int index) throws Exception
    {
        set(game, "FMenuIndex", index);
        // OnMenuClick reads FMenuIndex, so that field is set first.
        call(game, "OnMenuClick", index);
        return level().getPlayer();
    }

    private void step(float seconds) throws Exception
    {
        // Subtracting half a frame absorbs float drift and yields round(seconds / cFrame) frames.
        // For example, 0.25 s runs exactly 15 frames, and cFrame runs exactly one.
        for (float time = 0; time < seconds - cFrame / 2; time += cFrame)
        {
            call(game, "UpdateFrame", cFrame);
        }
    }

    private GameLevel level() throws Exception
    {
        return (GameLevel) get(game, "FLevel");
    }

    private Vector<?> list(String name) throws Exception
    {
        // Reads a sprite vector of the current level by field name.
        return (Vector<?>) get(level(), name);
    }

    private static GameSprite sprite(boolean solid, float x, float y, float vx, float vy)
    {
        GameSprite sprite = new GameSprite(solid);
        sprite.x = x;
        sprite.y = y;
        sprite.vx = vx;
        sprite.vy = vy;
        // A half size of 5 sets the flush-stop arithmetic in the MoveSprite test.
        sprite.halfw = 5;
        sprite.halfh = 5;
        return sprite;
    }

    /** How many sounds the source ring has handed out since it last wrapped. */
    private int played() throws Exception
    {
        // The ring position counts the sources handed out since it last wrapped to zero.
        return ((IntBuffer) get(game, "Fsource")).position();
    }

    /** The buffer of the last sound played, which must still be playing. */
    private int lastSound() throws Exception
    {
        int source = ((IntBuffer) get(game, "Fsource")).get(played() - 1);
        // Checking that the source is still playing shows the sound actually started.
        assertEquals(AL10.AL_PLAYING, AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE));
        return AL10.alGetSourcei(source, AL10.AL_BUFFER);
    }

    private int buffer(String sound) throws Exception
    {
        // The named field holds the sound's index into Fbuffer.
        return ((IntBuffer) get(game, "Fbuffer")).get((Integer) get(game, sound));
    }

    private static Object call(Object target, String name, Object... args) throws Exception
    {
        // The first declared method with a matching name and argument count is used. Boxed
        // arguments are unboxed by invoke.
        for (Method method : target.getClass().getDeclaredMethods())
        {
            if (method.getName().equals(name) && method.getParameterCount() == args.length)
            {
                method.setAccessible(true);
                try
                {
                    return method.invoke(target, args);
                }
                catch (InvocationTargetException e)
                {
                    // The cause is unwrapped so that assertion failures and exceptions from the
                    // game surface as themselves.
                    if (e.getCause() instanceof Error)
                    {
                        throw (Error) e.getCause();
                    }
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object get(Object target, String name) throws Exception
    {
        // getDeclaredField finds fields of the runtime class only, not those of its superclasses.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception
    {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // Field.set unboxes the value, so an Integer can be stored into an int field.
        field.set(target, value);
    }
}
