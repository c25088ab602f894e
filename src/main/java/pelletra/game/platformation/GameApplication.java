/*
 * Runs a tile-based platform game on LWJGL. Run opens OpenAL and a window, and InitGame builds the
 * level loaders, the vector fonts and the sound buffers. Each frame then calls UpdateInput,
 * UpdateFrame and RenderFrame, in that order. Levels are parsed from string grids by LoadLevel,
 * which hooks the GameLevel's render and event callbacks back into this class. FGameMode drives
 * the flow: a menu pick starts play, the level's exit and death callbacks switch to finished or
 * dead, and a fresh mouse press after cLevelTime seconds returns to the menu.
 */
package pelletra.game.platformation;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.LWJGLException;
import org.lwjgl.Sys;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.WaveData;

public class GameApplication
{
    /**
     * Copied into FScreenWidth and FScreenHeight by InitGame; the display mode, GL viewport and
     * orthographic projection are all built from these two values.
     */
    private static final int cScreenWidth = 800;
    private static final int cScreenHeight = 600;
    /**
     * Pixel size of one grid cell: a character at column c, row r of a level string covers x from
     * c*32 to c*32+31 and y from r*32 to r*32+31.
     */
    private static final int cTileWidth = 32;
    private static final int cTileHeight = 32;
    /**
     * The four values FGameMode can take; RenderFrame and UpdateInput branch on them, and the
     * level's callbacks move play into finished or dead.
     */
    private static final int cGameMode_Menu = 0;
    private static final int cGameMode_Playing = 1;
    private static final int cGameMode_Finished = 2;
    private static final int cGameMode_Dead = 3;
    /**
     * Must match the six entries of FLevelName and the loaders filled into FLoadLevel, since every
     * per-level array is sized or indexed by it.
     */
    private static final int cMenuItemCount = 6;
    /**
     * Indices into Fbuffer, one per wave file loaded by LoadSounds; PlaySound takes one of these
     * four values.
     */
    private static final int cExplosion = 0;
    private static final int cFireMissile = 1;
    private static final int cPickupCoin = 2;
    private static final int cJump = 3;
    private static final int cNumBuffers = 4;
    /**
     * Size of the ring of OpenAL sources PlaySound cycles through, so up to this many sounds can
     * be assigned before a slot is reused.
     */
    private static final int cNumSources = 128;
    /**
     * Seconds that must pass in the finished or dead state before "press fire" is shown and a
     * mouse press is accepted to return to the menu.
     */
    private static final double cLevelTime = 2.0;

    private int FScreenWidth;
    private int FScreenHeight;
    private GameLevel FLevel;
    private boolean FAppRunning;
    /**
     * Holds the cNumBuffers OpenAL buffer names, indexed by the sound constants above.
     */
    private IntBuffer Fbuffer;
    /**
     * Holds the source names; its position doubles as PlaySound's next-slot cursor, and its limit
     * is narrowed by each PlaySound call.
     */
    private IntBuffer Fsource;
    private int FGameMode;
    /**
     * Each FLast flag stores the previous frame's button or key state, so an action fires only on
     * the frame the input goes from up to down.
     */
    private boolean FLastPrimaryFire;
    private boolean FLastSecondaryFire;
    private boolean FLastReset;
    private boolean FLastFire;
    private boolean FLastMenuUp;
    private boolean FLastMenuDown;
    private boolean FLastMenuSelect;
    /**
     * Selected menu row, and also the index of the level being played: reset, the HUD maximum and
     * the best-coin record all read it, so it must not change between the menu pick and the return
     * to the menu.
     */
    private int FMenuIndex;
    private String[] FLevelName = new String[] { "tutorial", "treasure trove", "ship ahoy", "piece of cake", "binary", "snake" };
    private LoadLevelMethod[] FLoadLevel = new LoadLevelMethod[cMenuItemCount];
    private Long[] FLevelBestTime = new Long[] { 0L, 0L, 0L, 0L, 0L, 0L };
    /**
     * Highest FCoinsCollected seen when a level was exited, per level; updated only by
     * OnExitLevel.
     */
    private int[] FLevelBestCoins = new int[cMenuItemCount];
	/**
	 * Number of coin cells in each level's grid, filled once by InitGame from FCoinCount.
	 */
	private int[] FLevelMaxCoins = new int[cMenuItemCount];
    private VectorObject FDigits;
    private VectorObject FLetters;
    private int FMouseX;
    private int FMouseY;
    private float FFlashingTimer;
    /**
     * Alpha pulsing between 51 and 255, recomputed each frame by UpdateFrame and shared by the
     * exit tile, crosshair, zap-globe range ring and enemy missiles.
     */
    private byte FFlashingAlpha;
    private float FCoinAngle;
	/**
	 * Set as a side effect of LoadLevel to the count of 'c' cells in the grid just parsed.
	 */
	private int FCoinCount;
	private int FCoinsCollected;
	/**
	 * Seconds spent in the finished or dead state; zeroed by OnExitLevel and OnPlayerDead and
	 * advanced by UpdateFrame.
	 */
	private float FLevelTime;

    // Helper Functions
    private int GetTime()
    {
        // Converts timer ticks to milliseconds: with a resolution of 1000 ticks per second, 5000
        // ticks gives 5000 ms. Run only uses differences between two calls, so the absolute value
        // is irrelevant.
        return (int)(Sys.getTime() * 1000L / Sys.getTimerResolution());
    }

    /////////////////////////////////////////////////////////////////////////
    // Level Design                                                        //
    /////////////////////////////////////////////////////////////////////////
    private GameLevel LoadLevel_Blank()
    {
        // An empty grid hits LoadLevel's early return, so the level gets no bounds, callbacks or
        // tile routines, and both coin counters are zeroed.
        return LoadLevel(new String[] {}, GameTile.cTileTheme_Air);
    }

    private GameLevel LoadLevel_Tutorial()
    {
        // Each string is one row and each character one column; this grid holds six 'c' cells, so
        // InitGame records 6 as the tutorial's maximum.
        return LoadLevel(new String[] 
                { 
                    "wwwwwwwwwwwwwwwwwwwww",
                    "w   ccc        ccc  w",
                    "w   www        www  w",
                    "w       w    w      w",
                    "w       Z    Z     ew", 
                    "w       w    w      w",
                    "w       w    w      w",
                    "w       Z    Z      w",
                    "w       w    w      w",
                    "w       w    w      w",
                    "w  i    w    w      w",
                    "wwwwwwwwwwwwwwwwwwwww"
               }, GameTile.cTileTheme_Fire);
    }

    private GameLevel LoadLevel_TreasureTrove()
    {
        // The lower block has four rows of 13 coins, giving a maximum of 52; lowercase 'z' globes
        // get the short range of 64 px.
        return LoadLevel(new String[] 
                { 
                    "wwwwwwwwwwwwwwwwwwwwwwwwwwww",
                    "w                          w",
                    "w                          w",
                    "w                          w",
                    "w    wwwwwwwwwwwww         w",
                    "wi     w          w       ew",
                    "ww      wwwwwwwwwwww      ww",
                    "w       zzz    zzzzz       w",
                    "w    wwwwww    wwwww       w",
                    "w    wcccccccccccccw       w",
                    "w    wcccccccccccccw       w",
                    "w    wcccccccccccccw       w", 
                    "w    wcccccccccccccw       w", 
                    "wwwwwwwwwwwwwwwwwwwwwwwwwwww"
               }, GameTile.cTileTheme_Earth);
    }

    private GameLevel LoadLevel_ShipAhoy()
    {
        // Uppercase 'Z' globes here use the 160 px range, and the water theme is applied to every
        // cell.
        return LoadLevel(new String[] 
                { 
                    "wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww",
                    "wi                  ZZ                    ew",
                    "ww        wwwwwwwwwwwwwwwwwwwww            w",
                    "w          w        cc    cc   w           w",
                    "w           w  cc   ww    ww    w          w",
                    "w           w  ww               w          w",
                    "w          w              cc   w           w",
                    "w         wwwwwwwwwww wwwwwwwww            w",
                    "w                  Zw wZ                   w",
                    "w           Z       w w         Z          w",
                    "w                   w w                    w",
                    "w                   w w                    w",
                    "w              Z    w w    Z               w",
                    "w                   w w                    w",
                    "w                  Zw wZ                   w",
                    "w      wwwwwwwwwwwwww wwwwwwwwwwww         w",
                    "w       w     cc          cc    w          w",
                    "w        w    www         www  w           w",
                    "w www  ww w                   w  ww   ww   w",
                    "w           w       cc       w             w",
                    "w    wwww     w     www     w      ww      w",
                    "w              w           w               w",
                    "wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww"
               }, GameTile.cTileTheme_Water);
    }

    private GameLevel LoadLevel_PieceOfCake()
    {
        // Rows are read only up to the length of the first row, so every later row must be at
        // least that long.
        return LoadLevel(new String[] 
                { 
                    "                     wwwwwww                    ",
                    "                wwwww       wwww                ",
                    "            wwww                wwww            ",
                    "         www   w   w  w  w  w   w   www         ",
                    "       ww       w w   w  w  ww ww      ww       ",
                    "     ww          w    w  w  w w w        ww     ",
                    "    w            w     ww   w w w          w    ",
                    "   w                Z       Z               w   ",
                    "  w                 wwwwcwwww                w  ",
                    " w              zwww    c    wwwz             w ",
                    "w              ww       c       ww             w",
                    "w            ww         c         ww           w",
                    "w            ww         c         ww           w",
                    "w            ww         c         ww           w",
                    "w            ww         c         ww           w",
                    " w             ww       c       ww             w",
                    "  wi            zww     c     wwz             w ",
                    "   w               www  c  www               w  ",
                    "    w                 wwcww                 w   ",
                    "     ww                 e                 ww    ",
                    "       ww                               ww      ",
                    "         www                         www        ",
                    "            wwww                 wwww           ",
                    "                wwwww       wwwww               ",
                    "                     wwwwwww                    "
               }, GameTile.cTileTheme_Earth);
    }

    private GameLevel LoadLevel_Binary()
    {
        // The player start 'i' sits on a column of ground tiles, and the exit 'e' is placed near
        // the top.
        return LoadLevel(new String[] {
                "wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww",
                "w                                              w",
                "w      ccc   ccc   e            w              w",
                "w   w  wwww  wwww  w            w        w     w",
                "w   w  wZ w  w Zw  w            w        w     w",
                "w   w  w  w  w  w  w            w        w     w",
                "w   w  wwww  wwww  w                     w     w",
                "w                                  cccc  w     w",
                "w  w             cccc              wwww  w     w",
                "w  w             wwww              w Zw  w     w",
                "w  w    w        wZ w              w  w  w     w",
                "w  w    w        w  w              wwww  w     w",
                "w  w    w        wwww     cccc     cccc  w     w",
                "w  w    w              w  wwww  w  wwww  w     w",
                "w  w                   w  wZ w  w  w Zw  w     w",
                "w  w                   w  w  w  w  w  w  w     w",
                "w  w                   w  wwww  w  wwww  w     w",
                "w  w                                     w     w",
                "w  w          i                          w     w",
                "w  w          w                          w     w",
                "w  w          w                          w     w",
                "w  w          w                          w     w",
                "w             w                          w     w",
                "w                                        w     w",
                "wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww"
               }, GameTile.cTileTheme_Fire);
    }

    private GameLevel LoadLevel_Snake()
    {
        // Rows of this grid mix both globe ranges along the winding corridors.
        return LoadLevel(new String[] {
                "                                              wwwwwwwwww    ",
                "wwwww                                        wwwZwwZwwZww   ",
                "ww iw                                       wwwz      wZww  ",
                "ww ww                                       w         ewww  ",
                "ww ww                                       w  wwZwwzwwzw   ",
                "ww ww   wwwwwwwwwwwww                       w  wwwwwwwwww   ",
                "ww ww  wzwwwwwwwwwwwzw                      w          Zww  ",
                "ww zw  ww    ccc    ww                      w www ccc wwww  ",
                "ww ww  ww wwwwwwwww ww                     ww cwwwwwwww     ",
                "ww ww  ww ww     ww ww                     ww ww            ",
                "wc ww  ww ww     ww ww                     ww ww            ",
                "ww ww  wz cw     ww zw                     wc ww            ",
                "ww cw  ww ww     wc ww                     ww ww            ",
                "wz ww  ww ww     ww cw                     wz cw            ",
                "ww ww  ww ww     ww ww    wzwwwwwwwwwzw   www zw            ",
                "ww ww  ww ww     ww cw    ww    cc   ww   www ww            ",
                "ww ww  ww zw     wz ww    wc wwwwwww ww   wwc ww            ",
                "wc ww  ww ww     ww ww    ww ww   ww ww   www ww            ",
                "ww zw  ww ww     ww cw    ww ww   ww cw   www cw            ",
                "wc ww  ww ww     ww ww    ww cw   ww ww   wwz ww            ",
                "ww ww  ww ww     ww ww    wc ww   ww ww   www ww            ",
                "wc ww  ww cw     wc ww    ww ww   wc ww   wwc ww            ",
                "ww ww  ww ww     ww ww    ww ww   ww ww   www ww            ",
                "ww zwwwwz ww     ww wwwwwwww ww   ww wwwwwwww ww            ",
                "ww   cc   ww     ww    cc    ww   ww   ccc    ww            ",
                "wwwwwwwwwwww     wwwwwwwwwwwwww   wwwwwwwwwwwwww            ",
               }, GameTile.cTileTheme_Air);
    }

    /**
     * Builds a GameLevel from a character grid plus a theme, and wires every callback the level
     * uses back into this instance. It is used both to count coins (from InitGame) and to start
     * play (from OnMenuClick and the reset key).
     */
    private GameLevel LoadLevel(String[] ALevelData, int ATheme)
    {
        GameLevel Result = null;
        int row = 0;
        int column = 0;
        int rows = 0;
        int columns = 0;
        char ALetter = '\0';
        GameTile ATile = null;

        // Both counters are reset before parsing, so after the call FCoinCount is exactly the
        // number of 'c' cells in this grid, and collected coins restart at zero on every load or
        // reload.
        FCoinCount = 0;
        FCoinsCollected = 0;
        Result = new GameLevel();
        // A null or zero-length array yields a bare GameLevel with no bounds or callbacks set.
        rows = ALevelData != null ? ALevelData.length : 0;
        if (rows == 0)
        {
            return Result;
        }
        // The grid width comes from the first row only; SetBounds must run before GetTileAt is
        // used for any cell.
        columns = ALevelData[0] != null ? ALevelData[0].length() : 0;
        Result.SetBounds(columns, rows, cTileWidth, cTileHeight);
        Result.setScreenWidth(cScreenWidth);
        Result.setScreenHeight(cScreenHeight);
        // Every cell is first reset to a non-solid space tile of the level's theme, and the letter
        // switch below then overrides it. So 'i', the globe letters, the launcher letters and any
        // unlisted character all leave a space tile under whatever they add.
        for (row = 0; row <= ((rows) - 1); row++)
        {
            for (column = 0; column <= ((columns) - 1); column++)
            {
                ALetter = ALevelData[row].charAt(column);
                ATile = Result.GetTileAt(column, row);
                ATile.Id = GameTile.cTileType_Space;
                ATile.Theme = ATheme;
                ATile.IsSolid = false;
                // Each theme sets the tile's four byte fields; Earth, for example, gets 150, 75, 0
                // and 0xFF. A theme outside these four cases leaves those fields untouched.
                switch (ATheme)
                {
                    case GameTile.cTileTheme_Earth:
                        ATile.R = (byte)150;
                        ATile.G = 75;
                        ATile.B = 0;
                        ATile.A = (byte)0xFF;
                        break;
                    case GameTile.cTileTheme_Air:
                        ATile.R = (byte)0x80;
                        ATile.G = (byte)0x80;
                        ATile.B = (byte)0xFF;
                        ATile.A = (byte)0xFF;
                        break;
                    case GameTile.cTileTheme_Fire:
                        ATile.R = (byte)0xFF;
                        ATile.G = 0;
                        ATile.B = 0;
                        ATile.A = (byte)0xFF;
                        break;
                    case GameTile.cTileTheme_Water:
                        ATile.R = 0;
                        ATile.G = 0;
                        ATile.B = (byte)0xFF;
                        ATile.A = (byte)0xFF;
                        break;
                }
                // Grid legend: 'w' solid ground, 'c' coin, 'e' exit, 't' tower, 'i' player start,
                // 'Z' and 'z' zap globes, and '>', '<', 'v', '^' missile launchers facing right,
                // left, down and up.
                switch (ALetter)
                {
                    case 'i':
                        // Only the coordinates are passed on; the tile stays a space.
                        Result.InitPlayer(column, row);
                        break;
                    case 'w':
                        ATile.Id = GameTile.cTileType_Ground;
                        ATile.IsSolid = true;
                        break;
                    case 'c':
                        ATile.Id = GameTile.cTileType_Coin;
                        // Counted here so InitGame can read the total once parsing ends.
                        FCoinCount += 1;
                        break;
                    case 'e':
                        ATile.Id = GameTile.cTileType_Exit;
                        break;
                    case 'Z':
                        // 'Z' globes get a range of 32 × 5 = 160 px, while 'z' globes get 32 × 2 =
                        // 64 px.
                        Result.AddZapGlobe(column, row, cTileWidth * 5f, ATheme);
                        break;
                    case 't':
                        ATile.Id = GameTile.cTileType_Tower;
                        break;
                    case '>':
                        // All launchers get a range of 32 × 10 = 320 px.
                        Result.AddMissileLauncher(column, row, cTileWidth * 10f, MissileLauncher.cRightDir);
                        break;
                    case 'z':
                        Result.AddZapGlobe(column, row, cTileWidth * 2f, ATheme);
                        break;
                    case '<':
                        Result.AddMissileLauncher(column, row, cTileWidth * 10f, MissileLauncher.cLeftDir);
                        break;
                    case 'v':
                        Result.AddMissileLauncher(column, row, cTileWidth * 10f, MissileLauncher.cDownDir);
                        break;
                    case '^':
                        Result.AddMissileLauncher(column, row, cTileWidth * 10f, MissileLauncher.cUpDir);
                        break;
                }
            }
        }
        // Each anonymous adapter forwards to a method of this class. The render methods read the
        // window through the FLevel field rather than through Result, so drawing only works once
        // the returned level has been stored in FLevel, as OnMenuClick and the reset key do.
        Result.setOnRenderExplosion(new RenderExplosion()
                {
                    public void Invoke(Explosion AExplosion)
                    {
                        RenderExplosion(AExplosion);
                    }
                });
        Result.setOnRenderParticle(new RenderParticle()
                {
                    public void Invoke(Particle AParticle)
                    {
                        RenderParticle(AParticle);
                    }
                });
        Result.setOnRenderPlayer(new RenderPlayer()
                {
                    public void Invoke(PlayerSprite APlayer)
                    {
                        RenderPlayer(APlayer);
                    }
                });
        Result.setOnRenderMissile(new RenderMissile()
                {
                    public void Invoke(Missile AMissile)
                    {
                        RenderMissile(AMissile);
                    }
                });
        Result.setOnRenderGrenade(new RenderGrenade()
                {
                    public void Invoke(Grenade AGrenade)
                    {
                        RenderGrenade(AGrenade);
                    }
                });
        Result.setOnRenderZapGlobe(new RenderZapGlobe()
                {
                    public void Invoke(ZapGlobe AZapGlobe)
                    {
                        RenderZapGlobe(AZapGlobe);
                    }
                });
        // The exit and death callbacks change FGameMode, so the mode can switch in the middle of
        // FLevel.Update.
        Result.setOnExitLevel(new OnExitLevel()
                {
                    public void Invoke()
                    {
                        OnExitLevel();
                    }
                });
        Result.setOnPlayerDead(new OnPlayerDead()
                {
                    public void Invoke()
                    {
                        OnPlayerDead();
                    }
                });
        Result.setOnExplosion(new OnExplosion()
                {
                    public void Invoke()
                    {
                        OnExplosion();
                    }
                });
        Result.setOnJump(new OnJump()
                {
                    public void Invoke()
                    {
                        OnJump();
                    }
                });
        Result.setOnCollectCoin(new OnCollectCoin()
                {
                    public void Invoke()
                    {
                        OnCollectCoin();
                    }
                });
        // Routines are keyed by tile Id. Space gets no routine here.
        Result.RegisterRenderTileRoutine(GameTile.cTileType_Ground, new RenderTileRoutine()
                {
                    public void Invoke(GameTile ATile, float AX, float AY)
                    {
                        RenderTile_Ground(ATile, AX, AY);
                    }
                });
        Result.RegisterRenderTileRoutine(GameTile.cTileType_Coin, new RenderTileRoutine()
                {
                    public void Invoke(GameTile ATile, float AX, float AY)
                    {
                        RenderTile_Coin(ATile, AX, AY);
                    }
                });
        Result.RegisterRenderTileRoutine(GameTile.cTileType_Exit, new RenderTileRoutine()
                {
                    public void Invoke(GameTile ATile, float AX, float AY)
                    {
                        RenderTile_Exit(ATile, AX, AY);
                    }
                });
        Result.RegisterRenderTileRoutine(GameTile.cTileType_Tower, new RenderTileRoutine()
                {
                    public void Invoke(GameTile ATile, float AX, float AY)
                    {
                        RenderTile_Tower(ATile, AX, AY);
                    }
                });
        // Runs last, once every tile's Id and IsSolid have been set from the grid.
        Result.SetTileBorders();
        return Result;
    }

    /////////////////////////////////////////////////////////////////////////
    // Audio Routines                                                      //
    /////////////////////////////////////////////////////////////////////////
    private int LoadSounds()
    {
        // Returns 1 only when generation and all four loads succeed, and 0 after any OpenAL error;
        // InitGame does not read the result.
        int Result = 0;
        int error = 0;
        WaveData wavefile = null;

        try
        {
            // One buffer slot per sound constant, plus the full ring of sources that PlaySound
            // cycles through.
            Fbuffer = BufferUtils.createIntBuffer(cNumBuffers);
            Fsource = BufferUtils.createIntBuffer(cNumSources);
            // The sources are generated up front; PlaySound later deletes and regenerates them one
            // slot at a time, using the buffer's position as its cursor.
            AL10.alGenSources(Fsource);
            AL10.alGenBuffers(Fbuffer);
            // alGetError also clears the error state, so this check covers only the two generation
            // calls, and the later check covers only the data uploads.
            error = AL10.alGetError();
            if (error != AL10.AL_NO_ERROR)
            {
                return Result;
            }
            // Files are opened relative to the working directory. A missing file raises
            // FileNotFoundException, which is rethrown unchecked and leaves Run through its
            // finally blocks.
            wavefile = WaveData.create(new BufferedInputStream(new FileInputStream("explosion.wav")));
            // The buffer index is the matching sound constant, which is what lets PlaySound look a
            // sound up by constant.
            AL10.alBufferData(Fbuffer.get(cExplosion), wavefile.format, wavefile.data, wavefile.samplerate);
            wavefile.dispose();
            wavefile = WaveData.create(new BufferedInputStream(new FileInputStream("fire_missile.wav")));
            AL10.alBufferData(Fbuffer.get(cFireMissile), wavefile.format, wavefile.data, wavefile.samplerate);
            wavefile.dispose();
            wavefile = WaveData.create(new BufferedInputStream(new FileInputStream("pickup_coin.wav")));
            AL10.alBufferData(Fbuffer.get(cPickupCoin), wavefile.format, wavefile.data, wavefile.samplerate);
            wavefile.dispose();
            wavefile = WaveData.create(new BufferedInputStream(new FileInputStream("jump.wav")));
            AL10.alBufferData(Fbuffer.get(cJump), wavefile.format, wavefile.data, wavefile.samplerate);
            wavefile.dispose();
            error = AL10.alGetError();
            if (error != AL10.AL_NO_ERROR)
            {
                return Result;
            }
            Result = 1;
            return Result;
        }
        catch (FileNotFoundException e)
        {
            throw rethrow(e);
        }
    }

    /**
     * Frees every source and buffer; CleanupGame calls it before AL.destroy runs in Run.
     */
    private void UnloadSounds()
    {
        // PlaySound leaves Fsource narrowed to one slot; widen it again so every source is freed.
        Fsource.clear();
        AL10.alDeleteSources(Fsource);
        AL10.alDeleteBuffers(Fbuffer);
    }

    /**
     * Plays one of the four loaded sounds on the next source slot of the ring, so several sounds
     * can overlap.
     */
    private void PlaySound(int ASound)
    {
        int index = 0;

        // The position is the next free slot. After slot 127 is used it moves to 128, which equals
        // the capacity, so the next call wraps to 0.
        index = Fsource.position();
        // Reuse the source slots once all of them have been handed out
        if (index >= Fsource.capacity())
        {
            index = 0;
        }
        // Narrows the buffer to the single element at index (for index 5: limit 6, position 5), so
        // the delete and generate calls below touch only that slot. Setting the limit first is
        // allowed even when the old position is larger, because Buffer.limit pulls the position
        // down to the new limit rather than throwing.
        Fsource.limit(index + 1);
        Fsource.position(index);
        // Frees the slot's old source first, so no more than cNumSources are ever held.
        AL10.alDeleteSources(Fsource);
        AL10.alGenSources(Fsource);
        // On an error the cursor stays at index, so the next call retries the same slot.
        if (AL10.alGetError() != AL10.AL_NO_ERROR)
        {
            return;
        }
        // Absolute get ignores the narrowed position and limit; ASound must be one of the four
        // sound constants, since Fbuffer holds only cNumBuffers names.
        AL10.alSourcei(Fsource.get(index), AL10.AL_BUFFER, Fbuffer.get(ASound));
        AL10.alSourcef(Fsource.get(index), AL10.AL_PITCH, 1.0f);
        AL10.alSourcef(Fsource.get(index), AL10.AL_GAIN, 1.0f);
        AL10.alSourcei(Fsource.get(index), AL10.AL_LOOPING, AL10.AL_FALSE);
        AL10.alSourcePlay(Fsource.get(index));
        // Advances the cursor; index + 1 never exceeds the limit set above, so this call cannot
        // throw.
        Fsource.position(index + 1);
    }

    /////////////////////////////////////////////////////////////////////////
    // Initialize and cleanup                                              //
    /////////////////////////////////////////////////////////////////////////
    private void InitGame()
    {
        int AIndex = 0;

        // Game Parameters
        FLoadLevel[0] = new LoadLevelMethod() { public GameLevel Invoke(){return LoadLevel_Tutorial();} };
        FLoadLevel[1] = new LoadLevelMethod() { public GameLevel Invoke(){return LoadLevel_TreasureTrove();} };
        FLoadLevel[2] = new LoadLevelMethod() { public GameLevel Invoke(){return LoadLevel_ShipAhoy();} };
        FLoadLevel[3] = new LoadLevelMethod() { public GameLevel Invoke(){return LoadLevel_PieceOfCake();} };
        FLoadLevel[4] = new LoadLevelMethod() { public GameLevel Invoke(){return LoadLevel_Binary();} };
        FLoadLevel[5] = new LoadLevelMethod() { public GameLevel Invoke(){return LoadLevel_Snake();} };
        FScreenWidth = cScreenWidth;
        FScreenHeight = cScreenHeight;
        FLastPrimaryFire = false;
        FLastSecondaryFire = false;
        FLastReset = false;
        FLastFire = false;
        FLastMenuUp = false;
        FLastMenuDown = false;
        FLastMenuSelect = false;
        FMenuIndex = 0;
        FLevelTime = 0f;
        // Main Loop State
        FAppRunning = false;
        FGameMode = cGameMode_Menu;
        // Level Data
        for (AIndex = 0; AIndex <= (cMenuItemCount - 1); AIndex++)
        {
            FLoadLevel[AIndex].Invoke();
            FLevelMaxCoins[AIndex] = FCoinCount;
            FLevelBestCoins[AIndex] = 0;
            FLevelBestTime[AIndex] = 0L;
        }
        FLevel = null;
        // Score Display Objects
        FDigits = new VectorObject();
        FDigits.AddVertex(-1f / 2f, -1f / 2f);
        FDigits.AddVertex(0f / 2f, -1f / 2f);
        FDigits.AddVertex(+1f / 2f, -1f / 2f);
        FDigits.AddVertex(-1f / 2f,  0f / 2f);
        FDigits.AddVertex( 0f / 2f,  0f / 2f);
        FDigits.AddVertex(+1f / 2f,  0f / 2f);
        FDigits.AddVertex(-1f / 2f, +1f / 2f);
        FDigits.AddVertex( 0f / 2f, +1f / 2f);
        FDigits.AddVertex(+1f / 2f, +1f / 2f);
        FDigits.AddPolyline(new int [] { 2, 8, 6, 0, 2, 6 });
        FDigits.AddPolyline(new int [] { 2, 8 });
        FDigits.AddPolyline(new int [] { 0, 2, 5, 3, 6, 8 });
        FDigits.AddPolyline(new int [] { 0, 2, 5, 3, 5, 8, 6 });
        FDigits.AddPolyline(new int [] { 0, 3, 5, 2, 8 });
        FDigits.AddPolyline(new int [] { 2, 0, 3, 5, 8, 6 });
        FDigits.AddPolyline(new int [] { 2, 0, 6, 8, 5, 3 });
        FDigits.AddPolyline(new int [] { 0, 2, 8  });
        FDigits.AddPolyline(new int [] { 5, 2, 0, 3, 5, 8, 6, 3 });
        FDigits.AddPolyline(new int [] { 5, 3, 0, 2, 8 });
        // Letter Objects
        FLetters = new VectorObject();
        FLetters.AddVertex(-1f / 2f, -1f / 2f);
        FLetters.AddVertex(0f / 2f, -1f / 2f);
        FLetters.AddVertex(+1f / 2f, -1f / 2f);
        FLetters.AddVertex(-1f / 2f, -1f / 4f);
        FLetters.AddVertex(0f / 2f, -1f / 4f);
        FLetters.AddVertex(+1f / 2f, -1f / 4f);
        FLetters.AddVertex(-1f / 2f,  0f / 2f);
        FLetters.AddVertex( 0f / 2f,  0f / 2f);
        FLetters.AddVertex( 1f / 2f,  0f / 2f);
        FLetters.AddVertex(-1f / 2f, 1f / 4f);
        FLetters.AddVertex(0f / 2f, 1f / 4f);
        FLetters.AddVertex(+1f / 2f, 1f / 4f);
        FLetters.AddVertex(-1f / 2f, +1f / 2f);
        FLetters.AddVertex( 0f / 2f, +1f / 2f);
        FLetters.AddVertex(+1f / 2f, +1f / 2f);
        FLetters.AddPolyline(new int [] { 12, 0, 2, 14, 8, 6 });
        FLetters.AddPolyline(new int [] { 0, 12, 11, 7, 6, 7, 5, 0 });
        FLetters.AddPolyline(new int [] { 2, 0, 12, 14 });
        FLetters.AddPolyline(new int [] { 0, 12, 11, 5, 1, 0 });
        FLetters.AddPolyline(new int [] { 2, 0, 6, 8, 6, 12, 14 });
        FLetters.AddPolyline(new int [] { 12, 6, 8, 6, 0, 2 });
        FLetters.AddPolyline(new int [] { 2, 0, 12, 14, 8 });
        FLetters.AddPolyline(new int [] { 0, 12, 6, 8, 2, 14 });
        FLetters.AddPolyline(new int [] { 0, 2, 1, 13, 12, 14 });
        FLetters.AddPolyline(new int [] { 0, 2, 1, 13, 12 });
        FLetters.AddPolyline(new int [] { 0, 12, 6, 14, 7, 2 });
        FLetters.AddPolyline(new int [] { 0, 12, 14 });
        FLetters.AddPolyline(new int [] { 12, 0, 7, 2, 14 });
        FLetters.AddPolyline(new int [] { 12, 0, 14, 2 });
        FLetters.AddPolyline(new int [] { 0, 12, 14, 2, 0 });
        FLetters.AddPolyline(new int [] { 12, 0, 2, 8, 6 });
        FLetters.AddPolyline(new int [] { 8, 6, 0, 2, 14 });
        FLetters.AddPolyline(new int [] { 12, 0, 2, 5, 7, 14 });
        FLetters.AddPolyline(new int [] { 2, 0, 6, 8, 14, 12 });
        FLetters.AddPolyline(new int [] { 0, 2, 1, 13 });
        FLetters.AddPolyline(new int [] { 0, 12, 14, 2 });
        FLetters.AddPolyline(new int [] { 0, 13, 2 });
        FLetters.AddPolyline(new int [] { 0, 12, 7, 14, 2 });
        FLetters.AddPolyline(new int [] { 0, 7, 12, 7, 14, 7, 2 });
        FLetters.AddPolyline(new int [] { 0, 7, 2, 7, 13 });
        FLetters.AddPolyline(new int [] { 0, 2, 12, 14 });
        // Animation Constants
        FFlashingTimer = 0f;
        FFlashingAlpha = (byte)0xFF;
        FCoinAngle = 0f;
        // Load Sounds
        LoadSounds();
    }

    /**
     * Runs from Run's finally block, so sounds are released even when the main loop throws.
     */
    private void CleanupGame()
    {
        // Unload Sounds
        UnloadSounds();
        // Free Resources
        FLevel = null;
    }

    /////////////////////////////////////////////////////////////////////////
    // Initialize Graphics                                                 //
    /////////////////////////////////////////////////////////////////////////
    private void InitGL()
    {
        // The viewport covers the whole window in pixels, so one GL unit equals one screen pixel.
        GL11.glViewport(0, 0, FScreenWidth, FScreenHeight);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        // With top at 0 and bottom at the screen height, y grows downward, which matches the tile
        // rows and the flipped mouse y in GetPlayerInput.
        GL11.glOrtho(0.0, FScreenWidth, FScreenHeight, 0.0, 100.0, -100.0);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        // OpenGL Preferences
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glEnable(GL11.GL_ALPHA_TEST);
        // Each frame's glClear fills the window with this color.
        GL11.glClearColor(0.1f, 0.1f, 0.3f, 1.0f);
        // Default line width; the zap-globe drawing changes the width and sets it back to 1.2
        // afterwards.
        GL11.glLineWidth(1.2f);
        GL11.glEnable(GL11.GL_BLEND);
        // Source-alpha with a ONE destination factor adds each line to what is already drawn, so
        // overlapping shapes brighten instead of covering each other.
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
    }

    /////////////////////////////////////////////////////////////////////////
    // User Input Routines                                                 //
    /////////////////////////////////////////////////////////////////////////
    private void GetMenuInput()
    {
        // At most one menu action happens per frame, and each predicate updates its last-state
        // flag only when it is called. When Up fires, the Down and Select flags are not refreshed
        // that frame. Moving up from row 0 wraps to row 5.
        if (MenuUpIsPressed())
        {
            FMenuIndex--;
            if (FMenuIndex < 0)
            {
                FMenuIndex = cMenuItemCount - 1;
            }
        }
        else if (MenuDownIsPressed())
        {
            FMenuIndex++;
            if (FMenuIndex >= cMenuItemCount)
            {
                FMenuIndex = 0;
            }
        }
        else if (MenuSelectIsPressed())
        {
            // Starts the highlighted level; FMenuIndex then stays fixed during play, because
            // GetMenuInput is not called outside the menu.
            OnMenuClick(FMenuIndex);
        }
    }

    /**
     * Reads held movement keys and edge-triggered mouse fire for the current player, and spawns
     * missiles or grenades aimed at the crosshair.
     */
    private void GetPlayerInput(float ATickDelta)
    {
        boolean primaryPressed = false;
        boolean secondaryPressed = false;
        float vx = 0f;
        float vy = 0f;
        float spd = 0f;

        // Thrusters follow the keys on every frame they are held, whereas the fire flags below are
        // raised only on the frame a button goes down.
        FLevel.getPlayer().JumpThruster = Keyboard.isKeyDown(Keyboard.KEY_W) || Keyboard.isKeyDown(Keyboard.KEY_UP);
        FLevel.getPlayer().LeftThruster = Keyboard.isKeyDown(Keyboard.KEY_A) || Keyboard.isKeyDown(Keyboard.KEY_LEFT);
        FLevel.getPlayer().RightThruster = Keyboard.isKeyDown(Keyboard.KEY_D) || Keyboard.isKeyDown(Keyboard.KEY_RIGHT);
        // Primary Fire
        FLevel.getPlayer().PrimaryFire = false;
        primaryPressed = Mouse.isButtonDown(0);
        if (primaryPressed && !FLastPrimaryFire)
        {
            FLevel.getPlayer().PrimaryFire = true;
        }
        FLastPrimaryFire = primaryPressed;
        // Secondary Fire
        FLevel.getPlayer().SecondaryFire = false;
        secondaryPressed = Mouse.isButtonDown(1);
        if (secondaryPressed && !FLastSecondaryFire)
        {
            FLevel.getPlayer().SecondaryFire = true;
        }
        FLastSecondaryFire = secondaryPressed;
        // Last Mouse Position
        FMouseX = Mouse.getX();
        // LWJGL measures mouse y from the bottom of the window, so it is flipped into the top-down
        // space of the orthographic projection: at height 600, a raw y of 0 becomes 599.
        FMouseY = (FScreenHeight - 1) - Mouse.getY();
        // Missile Launch
        if (FLevel.getPlayer().PrimaryFire)
        {
            // The target is the mouse position in level coordinates (window upper-left plus screen
            // offset). The vector from the player to it is scaled to length 100: an offset of (30,
            // 40) has length 50 and becomes (60, 80). With the mouse exactly on the player the
            // length is 0 and both components become NaN.
            vx = (FLevel.getWindowUL().x + FMouseX) - FLevel.getPlayer().x;
            vy = (FLevel.getWindowUL().y + FMouseY) - FLevel.getPlayer().y;
            spd = (float)Math.sqrt(vx * vx + vy * vy);
            vx = vx * 100 / spd;
            vy = vy * 100 / spd;
            FLevel.getPlayer().PrimaryFire = false;
            FLevel.SpawnMissileAt(FLevel.getPlayer().x, FLevel.getPlayer().y, vx, vy, 5f, FLevel.getPlayer(), null);
            PlaySound(cFireMissile);
        }
        if (FLevel.getPlayer().SecondaryFire)
        {
            vx = (FLevel.getWindowUL().x + FMouseX) - FLevel.getPlayer().x;
            vy = (FLevel.getWindowUL().y + FMouseY) - FLevel.getPlayer().y;
            spd = (float)Math.sqrt(vx * vx + vy * vy);
            // Grenades use the same aiming but a speed of 200, and play the missile-fire sound.
            vx = vx * 200 / spd;
            vy = vy * 200 / spd;
            FLevel.getPlayer().SecondaryFire = false;
            FLevel.SpawnGrenadeAt(FLevel.getPlayer().x, FLevel.getPlayer().y, vx, vy, 5f, FLevel.getPlayer());
            PlaySound(cFireMissile);
        }
    }

    /**
     * Edge detector: for key states up, down, down, up over four frames it returns false, true,
     * false, false. The two menu predicates below work the same way.
     */
    private boolean MenuUpIsPressed()
    {
        boolean Result = false;
        boolean down = false;

        down = Keyboard.isKeyDown(Keyboard.KEY_W) || Keyboard.isKeyDown(Keyboard.KEY_UP);
        if (!FLastMenuUp)
        {
            Result = down;
        }
        FLastMenuUp = down;
        return Result;
    }

    private boolean MenuDownIsPressed()
    {
        boolean Result = false;
        boolean down = false;

        down = Keyboard.isKeyDown(Keyboard.KEY_S) || Keyboard.isKeyDown(Keyboard.KEY_DOWN);
        if (!FLastMenuDown)
        {
            Result = down;
        }
        FLastMenuDown = down;
        return Result;
    }

    private boolean MenuSelectIsPressed()
    {
        boolean Result = false;
        boolean down = false;

        down = Keyboard.isKeyDown(Keyboard.KEY_SPACE) || Keyboard.isKeyDown(Keyboard.KEY_RETURN);
        if (!FLastMenuSelect)
        {
            Result = down;
        }
        FLastMenuSelect = down;
        return Result;
    }

    /////////////////////////////////////////////////////////////////////////
    // Rendering Routines                                                  //
    /////////////////////////////////////////////////////////////////////////
    private float TextWidth(String AStr, float ASpacing)
    {
        float Result = 0f;

        if (AStr != null && AStr.equals(""))
        {
            return Result;
        }
        Result = ((AStr != null ? AStr.length() : 0) * ASpacing) + ((AStr != null ? AStr.length() : 0) - 1) * ASpacing;
        return Result;
    }

    /**
     * Line height equals the cell height; the layout code adds it once or twice to step down a
     * row.
     */
    private float TextHeight(float ASpacing)
    {
        return ASpacing;
    }

    /**
     * Outlines one grid cell in level pixels with no window offset; the four edges are sent as
     * separate GL_LINES pairs, spanning 32 pixels inclusive (0 to 31).
     */
    private void DrawBoxAt(int AColumn, int ARow)
    {
        float x1 = 0f;
        float y1 = 0f;
        float x2 = 0f;
        float y2 = 0f;
        float w = 0f;
        float h = 0f;

        w = cTileWidth;
        h = cTileHeight;
        x1 = AColumn * cTileWidth;
        y1 = ARow * cTileHeight;
        x2 = x1 + w - 1;
        y2 = y1 + h - 1;
        GL11.glColor4ub((byte)0, (byte)0xD7, (byte)0, (byte)0x80);
        GL11.glBegin(GL11.GL_LINES);
        GL11.glVertex2f(x1, y1);
        GL11.glVertex2f(x2, y1);
        GL11.glVertex2f(x1, y2);
        GL11.glVertex2f(x2, y2);
        GL11.glVertex2f(x1, y1);
        GL11.glVertex2f(x1, y2);
        GL11.glVertex2f(x2, y1);
        GL11.glVertex2f(x2, y2);
        GL11.glEnd();
    }

    /**
     * The level index is the menu row; FMenuIndex is left as is, so the HUD and the best-coin
     * record refer to this level.
     */
    private void OnMenuClick(int AIndex)
    {
        FLevel = FLoadLevel[AIndex].Invoke();
        FGameMode = cGameMode_Playing;
    }

    /**
     * Lays out the title, the six level names and the stats for the selected level. The title
     * "platformation" has 13 characters, so at spacing 20 it is 25 × 20 = 500 px wide and starts
     * at x = (800 − 500) / 2 = 150, y = 50.
     */
    private void RenderMenu()
    {
        float x = 0f;
        float y = 0f;
        float w = 0f;
        float h = 0f;
        int AIndex = 0;

        y = 50f;
        h = TextHeight(28f);
        w = TextWidth("platformation", 20f);
        RenderText("platformation", (FScreenWidth - w) * 0.5f, y, 20f, 28f, (byte)0, (byte)0xFF, (byte)0, (byte)0xFF);
        // The names begin two title lines lower, at y = 106, and each takes 28 px, so the six rows
        // end at y = 274.
        y += 2 * h;
        h = TextHeight(28f);
        for (AIndex = 0; AIndex <= ((FLevelName != null ? FLevelName.length : 0) - 1); AIndex++)
        {
            w = TextWidth(FLevelName[AIndex], 10f);
            x = (FScreenWidth - w) * 0.5f;
            // The selected row is drawn twice: a grey copy offset by 2 px, then the white text on
            // top.
            if (AIndex == FMenuIndex)
            {
                RenderText(FLevelName[AIndex], x + 2, y + 2, 10f, 14f, (byte)0x80, (byte)0x80, (byte)0x80, (byte)0xFF);
                RenderText(FLevelName[AIndex], x, y, 10f, 14f, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF);
            }
            else
            {
                RenderText(FLevelName[AIndex], x, y, 10f, 14f, (byte)0xFF, (byte)0xFF, (byte)0, (byte)0xFF);
            }
            y += h;
        }
        // The stats line sits two more rows down at y = 330 and starts at a quarter of the screen
        // width (x = 200). "collected coins  " has 17 characters, so the count starts 330 px
        // later, at x = 530.
        y += h * 2;
        x = FScreenWidth * 0.25f;
        w = TextWidth("collected coins  ", 10f);
        RenderText("collected coins  ", x, y, 10f, 14f, (byte)0xFF, (byte)0xFF, (byte)0, (byte)0xFF);
        x += w;
        RenderText(Integer.toString(FLevelBestCoins[FMenuIndex]), x, y, 10f, 14f, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF);
        // The trailing space adds one extra cell and gap before "of".
        x += TextWidth(Integer.toString(FLevelBestCoins[FMenuIndex]) + " ", 10f);
        w = TextWidth("of ", 10f);
        RenderText("of ", x, y, 10f, 14f, (byte)0xFF, (byte)0xFF, (byte)0, (byte)0xFF);
        RenderText(Integer.toString(FLevelMaxCoins[FMenuIndex]), x + w, y, 10f, 14f, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF);
    }

    /**
     * Draws a string as line strips taken from the vector fonts, using one color for every glyph.
     * Uppercase input is folded to lowercase because only lowercase glyphs exist.
     */
    private void RenderText(String AStr, float AX, float AY, float ACellWidth, float ACellHeight, byte R, byte G, byte B, byte A)
    {
        int ALetter = 0;
        int AIndex = 0;
        int APoint = 0;
        PolylineObject ALine = null;
        Vector2f p = null;
        Vector2f v = null;
        VectorObject AFont = null;
        int AAlphabetMinimum = 0;

        GL11.glColor4ub(R, G, B, A);
        for (AIndex = 0; AIndex <= ((AStr != null ? AStr.length() : 0)) - 1; AIndex++)
        {
            ALetter = Character.toLowerCase(AStr.charAt(AIndex));
            // Numbers
            if ((ALetter >= '0') && (ALetter <= '9'))
            {
                AFont = FDigits;
                AAlphabetMinimum = '0';
            }
            // Letters
            if ((ALetter >= 'a') && (ALetter <= 'z'))
            {
                AFont = FLetters;
                AAlphabetMinimum = 'a';
            }
            // Spaces only advance the cursor
            if (ALetter != ' ')
            {
                ALine = AFont.GetPolyline(ALetter - AAlphabetMinimum);
                GL11.glBegin(GL11.GL_LINE_STRIP);
                for (APoint = 0; APoint <= (ALine.IndexCount() - 1); APoint++)
                {
                    v = AFont.GetVertex(ALine.GetIndex(APoint));
                    // Glyph coordinates are scaled by the cell size and shifted by half a cell, so
                    // vertex (−0.5, −0.5) lands on (AX, AY) and (0.5, 0.5) on (AX + width, AY +
                    // height).
                    p = new Vector2f((float)(AX + v.x * ACellWidth + ACellWidth * 0.5), (float)(AY + v.y * ACellHeight + ACellHeight * 0.5));
                    GL11.glVertex2f(p.x, p.y);
                }
                GL11.glEnd();
            }
            // Advances two cell widths per character, one for the glyph and one for the gap, which
            // is the layout TextWidth assumes.
            AX += ACellWidth + ACellWidth;
        }
    }

    /**
     * Called by the level through its coin callback; the HUD shows this counter against
     * FLevelMaxCoins.
     */
    private void OnCollectCoin()
    {
        FCoinsCollected++;
        PlaySound(cPickupCoin);
    }

    /**
     * The best score is recorded only on reaching the exit, keyed by FMenuIndex. Zeroing
     * FLevelTime starts the cLevelTime delay before "press fire" is shown and accepted.
     */
    private void OnExitLevel()
    {
        FGameMode = cGameMode_Finished;
        if (FCoinsCollected > FLevelBestCoins[FMenuIndex])
        {
            FLevelBestCoins[FMenuIndex] = FCoinsCollected;
        }
        FLevelTime = 0f;
    }

    /**
     * Starts the same delay as OnExitLevel, but leaves the best-coin record unchanged.
     */
    private void OnPlayerDead()
    {
        FGameMode = cGameMode_Dead;
        FLevelTime = 0f;
    }

    private void OnExplosion()
    {
        PlaySound(cExplosion);
    }

    private void OnJump()
    {
        PlaySound(cJump);
    }

    /**
     * Health is truncated to an integer, and "0" is shown once the level reports that no player
     * exists. The coin line sits two rows lower at y = 38 and compares collected coins with this
     * level's grid total.
     */
    private void RenderHUD()
    {
        float x = 0f;
        float y = 0f;
        float w = 0f;
        float h = 0f;

        x = 10f;
        y = 10f;
        h = TextHeight(14f);
        w = TextWidth("health ", 10f);
        RenderText("health ", x, y, 10f, 14f, (byte)0xFF, (byte)0xFF, (byte)0, (byte)0xFF);
        x += w;
        if (FLevel.getPlayerExists())
        {
            RenderText(Integer.toString((int)FLevel.getPlayer().Health), x, y, 10f, 14f, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF);
        }
        else
        {
            RenderText("0", x, y, 10f, 14f, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF);
        }
        y += h + h;
        x = 10f;
        w = TextWidth("coins  ", 10f);
        RenderText("coins  ", x, y, 10f, 14f, (byte)0xFF, (byte)0xFF, (byte)0, (byte)0xFF);
        x += w;
        RenderText(Integer.toString(FCoinsCollected), x, y, 10f, 14f, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF);
        x += TextWidth(Integer.toString(FCoinsCollected) + " ", 10f);
        w = TextWidth("of ", 10f);
        RenderText("of ", x, y, 10f, 14f, (byte)0xFF, (byte)0xFF, (byte)0, (byte)0xFF);
        RenderText(Integer.toString(FLevelMaxCoins[FMenuIndex]), x + w, y, 10f, 14f, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF);
    }

    /**
     * Centred text starting at half the screen height: "level complete" is 14 characters, so it is
     * 27 × 20 = 540 px wide and starts at x = 130.
     */
    private void RenderLevelComplete()
    {
        float x = 0f;
        float y = 0f;
        float w = 0f;
        float h = 0f;

        y = (FScreenHeight * 0.5f);
        h = TextHeight(24f);
        w = TextWidth("level complete", 20f);
        x = (FScreenWidth - w) * 0.5f;
        RenderText("level complete", x + 2, y + 2, 20f, 24f, (byte)0x80, (byte)0x80, (byte)0x80, (byte)0xFF);
        RenderText("level complete", x, y, 20f, 24f, (byte)0, (byte)0xFF, (byte)0, (byte)0xFF);
        y += 2 * h;
        w = TextWidth("well done", 20f);
        x = (FScreenWidth - w) * 0.5f;
        RenderText("well done", x + 2, y + 2, 20f, 24f, (byte)0x80, (byte)0x80, (byte)0x80, (byte)0xFF);
        RenderText("well done", x, y, 20f, 24f, (byte)0, (byte)0xFF, (byte)0, (byte)0xFF);
        y += 2 * h;
        // Uses the same threshold as UpdateInput's return-to-menu check, so the prompt appears
        // exactly when a press starts to count.
        if (!(FLevelTime < cLevelTime))
        {
            w = TextWidth("press fire", 20f);
            x = (FScreenWidth - w) * 0.5f;
            RenderText("press fire", x + 2, y + 2, 20f, 24f, (byte)0x80, (byte)0x80, (byte)0x80, (byte)0xFF);
            RenderText("press fire", x, y, 20f, 24f, (byte)0xFF, (byte)0xFF, (byte)0, (byte)0xFF);
            y += 2 * h;
        }
    }

    /**
     * Same layout and timing as RenderLevelComplete, with different text and color.
     */
    private void RenderLevelGameOver()
    {
        float x = 0f;
        float y = 0f;
        float w = 0f;
        float h = 0f;

        y = (FScreenHeight * 0.5f);
        h = TextHeight(24f);
        w = TextWidth("you are dead", 20f);
        x = (FScreenWidth - w) * 0.5f;
        RenderText("you are dead", x + 2, y + 2, 20f, 24f, (byte)0x80, (byte)0x80, (byte)0x80, (byte)0xFF);
        RenderText("you are dead", x, y, 20f, 24f, (byte)0, (byte)0, (byte)0xFF, (byte)0xFF);
        y += 2 * h;
        w = TextWidth("bummer dude", 20f);
        x = (FScreenWidth - w) * 0.5f;
        RenderText("bummer dude", x + 2, y + 2, 20f, 24f, (byte)0x80, (byte)0x80, (byte)0x80, (byte)0xFF);
        RenderText("bummer dude", x, y, 20f, 24f, (byte)0, (byte)0, (byte)0xFF, (byte)0xFF);
        y += 2 * h;
        if (!(FLevelTime < cLevelTime))
        {
            w = TextWidth("press fire", 20f);
            x = (FScreenWidth - w) * 0.5f;
            RenderText("press fire", x + 2, y + 2, 20f, 24f, (byte)0x80, (byte)0x80, (byte)0x80, (byte)0xFF);
            RenderText("press fire", x, y, 20f, 24f, (byte)0xFF, (byte)0xFF, (byte)0, (byte)0xFF);
            y += 2 * h;
        }
    }

    /**
     * Draws ten spikes around the body, then the body circle and one eye; every position is turned
     * from level to screen coordinates by subtracting the window's upper-left corner.
     */
    private void RenderPlayer(PlayerSprite APlayer)
    {
        int index = 0;
        float angle = 0f;
        float c = 0f;
        float s = 0f;
        float x = 0f;
        float y = 0f;

        // The angle is stored in degrees; each spike sits at radius halfh in direction (cos, sin),
        // and the next one is turned 36° further.
        angle = (float)(APlayer.Angle * Math.PI / 180);
        for (index = 0; index <= 9; index++)
        {
            c = (float)(Math.cos(angle));
            s = (float)(Math.sin(angle));
            __Global.DrawSpike(APlayer.x + c * APlayer.halfh - FLevel.getWindowUL().x, APlayer.y + s * APlayer.halfh - FLevel.getWindowUL().y, 2f, c, s, (byte)0xFF, (byte)0, (byte)0, (byte)0xFF);
            angle = (float)(angle + Math.PI * 2 / 10);
        }
        __Global.DrawCircle(0f, 0f, FLevel.getPlayer().x - FLevel.getWindowUL().x, FLevel.getPlayer().y - FLevel.getWindowUL().y, APlayer.halfh, 10, APlayer.R, APlayer.G, APlayer.B, (byte)0xFF);
        // The eye sits 0.4 × halfh toward the facing side and 0.2 × halfh above the centre, with
        // radius 0.3 × halfh.
        if (FLevel.getPlayer().Facing < 0)
        {
            x = (float)(APlayer.x - APlayer.halfh * 0.4 - FLevel.getWindowUL().x);
            y = (float)(APlayer.y - APlayer.halfh * 0.4 / 2 - FLevel.getWindowUL().y);
            __Global.DrawCircle(0f, 0f, x, y, (float)(APlayer.halfh * 0.3), 5, (byte)0xFF, (byte)0, (byte)0, (byte)0xFF);
        }
        else
        {
            x = (float)(APlayer.x + APlayer.halfh * 0.4 - FLevel.getWindowUL().x);
            y = (float)(APlayer.y - APlayer.halfh * 0.4 / 2 - FLevel.getWindowUL().y);
            __Global.DrawCircle(0f, 0f, x, y, (float)(APlayer.halfh * 0.3), 5, (byte)0xFF, (byte)0, (byte)0, (byte)0xFF);
        }
    }

    /**
     * AX and AY are the tile's top-left in level pixels. The first batch draws four short diagonal
     * pairs as hatching; for i = 1 one segment runs from (x1+8, y1+4) to (x1+4, y1+8). The second
     * batch draws an edge only where the matching Border flag is set.
     */
    private void RenderTile_Ground(GameTile ATile, float AX, float AY)
    {
        float x1 = 0f;
        float y1 = 0f;
        float w = 0f;
        float h = 0f;
        float x2 = 0f;
        float y2 = 0f;
        int i = 0;

        w = cTileWidth;
        h = cTileHeight;
        x1 = AX - FLevel.getWindowUL().x;
        y1 = AY - FLevel.getWindowUL().y;
        x2 = x1 + w - 1;
        y2 = y1 + h - 1;
        GL11.glColor4ub(ATile.R, ATile.G, ATile.B, ATile.A);
        GL11.glBegin(GL11.GL_LINES);
        for (i = 0; i <= 3; i++)
        {
            GL11.glVertex2f(x1 + 4 + (i * 8) - 4, y1 + 4);
            GL11.glVertex2f(x1 + 4, y1 + 4 + (i * 8) - 4);
            GL11.glVertex2f(x1 + 4 + (i * 8) + 4, y2 - 4);
            GL11.glVertex2f(x2 - 4, y1 + 4 + (i * 8) + 4);
        }
        GL11.glEnd();
        GL11.glBegin(GL11.GL_LINES);
        if (ATile.BorderU)
        {
            GL11.glVertex2f(x1, y1);
            GL11.glVertex2f(x2, y1);
        }
        if (ATile.BorderD)
        {
            GL11.glVertex2f(x1, y2);
            GL11.glVertex2f(x2, y2);
        }
        if (ATile.BorderL)
        {
            GL11.glVertex2f(x1, y1);
            GL11.glVertex2f(x1, y2);
        }
        if (ATile.BorderR)
        {
            GL11.glVertex2f(x2, y1);
            GL11.glVertex2f(x2, y2);
        }
        GL11.glEnd();
    }

    /**
     * The coin's radius is 0.3 × 32 = 9.6, and its centre sits 9.6 px above the tile's bottom, so
     * the circle rests on the tile floor, centred horizontally. FCoinAngle, which UpdateFrame
     * advances, is passed as the second argument.
     */
    private void RenderTile_Coin(GameTile ATile, float AX, float AY)
    {
        __Global.DrawCircle(0f, FCoinAngle, AX + cTileWidth / 2 - FLevel.getWindowUL().x, (float)(AY + cTileHeight - cTileWidth * 0.3 - FLevel.getWindowUL().y), cTileWidth * 0.3f, 10, (byte)255, (byte)255, (byte)0, (byte)0xFF);
    }

    /**
     * Eight concentric circles, each 0.8 times the radius of the last: 16, 12.8, 10.24 and so on,
     * down to about 3.4. All are drawn with the shared flashing alpha.
     */
    private void RenderTile_Exit(GameTile ATile, float AX, float AY)
    {
        float AWidth = 0f;
        int index = 0;

        AWidth = 1f;
        for (index = 1; index <= 8; index++)
        {
            __Global.DrawCircle(0f, 0f, AX + cTileWidth / 2 - FLevel.getWindowUL().x, AY + cTileHeight / 2 - FLevel.getWindowUL().y, cTileWidth / 2f * AWidth, 20, (byte)0, (byte)255, (byte)0, FFlashingAlpha);
            AWidth *= 0.8;
        }
    }

    private void RenderTile_Tower(GameTile ATile, float AX, float AY)
    {
        float x1 = 0f;
        float y1 = 0f;

        x1 = (float)((float)(AX + cTileWidth / 3.0 - FLevel.getWindowUL().x) + 1 / 3.0);
        y1 = (AY - FLevel.getWindowUL().x + cTileHeight - 1);
        GL11.glColor3ub(ATile.R, ATile.G, ATile.B);
    }

    /**
     * Draws a ring as a triangle strip whose inner edge is at 30% of the current radius. The inner
     * vertices have alpha 0 and the outer 0.8, so the ring fades toward the centre.
     */
    private void RenderExplosion(Explosion AExplosion)
    {
        int index = 0;
        float x1 = 0f;
        float y1 = 0f;
        float x2 = 0f;
        float y2 = 0f;
        float radius = 0f;
        float radius2 = 0f;
        float time = 0f;

        // The blend factor is 0 when Time equals TTL and 1 when Time is 0, so the radius moves
        // from Radius1 to Radius2 over that span; with radii 10 and 50 at the halfway point the
        // radius is 30 and the inner edge 9.
        time = (float)(1.0 - (AExplosion.Time / AExplosion.TTL));
        radius = AExplosion.Radius1 + (AExplosion.Radius2 - AExplosion.Radius1) * time;
        radius2 = (float)(radius * 0.3);
        GL11.glBegin(GL11.GL_TRIANGLE_STRIP);
        // Indices 20 down to 0 give 21 vertex pairs; the angles at 20 and 0 coincide, which closes
        // the ring.
        for (index = 20; index >= 0; index--)
        {
            x1 = (float)(AExplosion.x - FLevel.getWindowUL().x + radius2 * Math.cos(Math.PI * 2 * index / 20));
            y1 = (float)(AExplosion.y - FLevel.getWindowUL().y + radius2 * Math.sin(Math.PI * 2 * index / 20));
            x2 = (float)(AExplosion.x - FLevel.getWindowUL().x + radius * Math.cos(Math.PI * 2 * index / 20));
            y2 = (float)(AExplosion.y - FLevel.getWindowUL().y + radius * Math.sin(Math.PI * 2 * index / 20));
            GL11.glColor4f(1f, 1f, 0f, 0f);
            GL11.glVertex2f(x1, y1);
            GL11.glColor4f(1f, 0f, 0f, 0.8f);
            GL11.glVertex2f(x2, y2);
        }
        GL11.glEnd();
    }

    /**
     * Drawn in screen coordinates with no window offset, because FMouseX and FMouseY are already
     * in screen space.
     */
    private void RenderCrossHairs()
    {
        GL11.glColor4ub((byte)0, (byte)255, (byte)0, FFlashingAlpha);
        __Global.DrawCircle(0f, 0f, FMouseX, FMouseY, 10f, 20, (byte)0, (byte)255, (byte)0, FFlashingAlpha);
        GL11.glBegin(GL11.GL_LINES);
        GL11.glVertex2f(FMouseX - 10, FMouseY);
        GL11.glVertex2f(FMouseX + 10, FMouseY);
        GL11.glVertex2f(FMouseX, FMouseY - 10);
        GL11.glVertex2f(FMouseX, FMouseY + 10);
        GL11.glEnd();
    }

    private void RenderParticle(Particle AParticle)
    {
        __Global.DrawCircle(0f, 0f, AParticle.x - FLevel.getWindowUL().x, AParticle.y - FLevel.getWindowUL().y, AParticle.Size, 20, AParticle.R, AParticle.G, AParticle.B, AParticle.A);
    }

    /**
     * Missiles owned by the player are drawn at full alpha; all others use the flashing alpha.
     */
    private void RenderMissile(Missile AMissile)
    {
        byte AAlpha = 0;

        AAlpha = (byte)0xFF;
        if (!(AMissile.getOwner() instanceof PlayerSprite))
        {
            AAlpha = FFlashingAlpha;
        }
        __Global.DrawSpike(AMissile.x - FLevel.getWindowUL().x, AMissile.y - FLevel.getWindowUL().y, 0.02f, AMissile.vx, AMissile.vy, (byte)0xFF, (byte)0, (byte)0, AAlpha);
    }

    private void RenderGrenade(Grenade AGrenade)
    {
        __Global.DrawCircle(0f, 0f, AGrenade.x - FLevel.getWindowUL().x, AGrenade.y - FLevel.getWindowUL().y, 5f, 20, (byte)0xFF, (byte)0, (byte)0, (byte)0xFF);
    }

    /**
     * SubdivideLine is called between glBegin(GL_LINES) and glEnd, so its vertices are paired into
     * segments. The line width is left at AWidth, and callers restore it.
     */
    private void RenderEnergyDischarge(float AX1, float AY1, float AX2, float AY2, float AWidth, byte R, byte G, byte B, byte A)
    {
        GL11.glLineWidth(AWidth);
        GL11.glColor4ub(R, G, B, A);
        GL11.glBegin(GL11.GL_LINES);
        __Global.SubdivideLine(AX1, AY1, AX2, AY2);
        GL11.glEnd();
    }

    /**
     * Draws the globe body at width 2.5 and its range ring at width 1. The player-directed line is
     * skipped when no player exists, since it needs the player's position.
     */
    private void RenderZapGlobe(ZapGlobe AZapGlobe)
    {
        GL11.glLineWidth(2.5f);
        __Global.DrawCircle(0f, 0f, AZapGlobe.x - FLevel.getWindowUL().x, AZapGlobe.y - FLevel.getWindowUL().y, 16f, 20, (byte)0xFF, (byte)0, (byte)0, (byte)0xFF);
        GL11.glLineWidth(1f);
        __Global.DrawCircle(0f, 0f, AZapGlobe.x - FLevel.getWindowUL().x, AZapGlobe.y - FLevel.getWindowUL().y, AZapGlobe.getRange(), 40, (byte)0xFF, (byte)0, (byte)0, FFlashingAlpha);
        if (!FLevel.getPlayerExists())
        {
            return;
        }
        // Tracking draws a stippled line to the player; afterwards the stipple is switched off and
        // the width set back to the 1.2 default, so later lines are unaffected.
        if (AZapGlobe.getMode() == ZapGlobe.zgTracking)
        {
            GL11.glColor4ub((byte)0xFF, (byte)0, (byte)0, (byte)0xC8);
            GL11.glEnable(GL11.GL_LINE_STIPPLE);
            GL11.glLineWidth(1f);
            GL11.glLineStipple(1, (short)0x9999);
            GL11.glBegin(GL11.GL_LINES);
            GL11.glVertex2f(AZapGlobe.x - FLevel.getWindowUL().x, AZapGlobe.y - FLevel.getWindowUL().y);
            GL11.glVertex2f(FLevel.getPlayer().x - FLevel.getWindowUL().x, FLevel.getPlayer().y - FLevel.getWindowUL().y);
            GL11.glEnd();
            GL11.glColor4ub((byte)0, (byte)0xFF, (byte)0, (byte)0xFF);
            GL11.glLineWidth(1.2f);
            GL11.glDisable(GL11.GL_LINE_STIPPLE);
        }
        else if (AZapGlobe.getMode() == ZapGlobe.zgFiring)
        {
            // Firing draws the energy discharge from globe to player, then restores the default
            // line width.
            RenderEnergyDischarge(AZapGlobe.x - FLevel.getWindowUL().x, AZapGlobe.y - FLevel.getWindowUL().y, FLevel.getPlayer().x - FLevel.getWindowUL().x, FLevel.getPlayer().y - FLevel.getWindowUL().y, 1.25f, (byte)0xFF, (byte)0xFF, (byte)0, (byte)0xFF);
            GL11.glLineWidth(1.2f);
        }
    }

    /**
     * The menu replaces the level view entirely; otherwise the level and HUD are drawn first and a
     * mode overlay on top. The crosshair appears only while playing with a live player.
     */
    private void RenderFrame(float ATickDelta)
    {
        if (FGameMode == cGameMode_Menu)
        {
            RenderMenu();
        }
        else if (FLevel != null)
        {
            FLevel.Render(FLevel.getWindowUL(), FLevel.getWindowLR());
            RenderHUD();
            if (FGameMode == cGameMode_Playing && FLevel.getPlayerExists())
            {
                RenderCrossHairs();
            }
            else if (FGameMode == cGameMode_Finished)
            {
                RenderLevelComplete();
            }
            else if (FGameMode == cGameMode_Dead)
            {
                RenderLevelGameOver();
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Primary Logic Routines                                              //
    /////////////////////////////////////////////////////////////////////////
    private void UpdateFrame(float ATickDelta)
    {
        // Nothing animates on the menu, so the flashing and coin timers pause there.
        if (FGameMode == cGameMode_Menu)
        {
            return;
        }
        if (FLevel != null)
        {
            // The timer grows by 10 units per second and is fed to sin directly, so alpha = 255 ×
            // (0.2 + 0.8 × (0.5 + 0.5 × sin)) ranges from 51 to 255; with sin = 0 it is 153.
            FFlashingTimer += 10 * ATickDelta;
            if (!(FFlashingTimer < 360))
            {
                FFlashingTimer -= 360;
            }
            FFlashingAlpha = (byte)(0xFF * (0.2 + 0.8 * (float)(0.5 + 0.5 * Math.sin(FFlashingTimer))));
            // The coin angle grows by 100 units per second and wraps at 360.
            FCoinAngle += 100 * ATickDelta;
            if (!(FCoinAngle < 360))
            {
                FCoinAngle -= 360;
            }
            // The exit and death callbacks can change FGameMode during this call, and the timer
            // below then counts that same frame's delta.
            FLevel.Update(ATickDelta);
        }
        if (FGameMode == cGameMode_Dead || FGameMode == cGameMode_Finished)
        {
            FLevelTime += ATickDelta;
        }
    }

    /**
     * Handles Escape first, then menu keys on the menu, otherwise the F5 reload, player controls,
     * or the return-to-menu press.
     */
    private void UpdateInput(float ATickDelta)
    {
        boolean resetDown = false;
        boolean enterDown = false;

        // Check for Exit
        if (Keyboard.isKeyDown(Keyboard.KEY_ESCAPE))
        {
            // The main loop stops at its next check.
            FAppRunning = false;
        }
        else if (FGameMode == cGameMode_Menu)
        {
            GetMenuInput();
        }
        else
        {
            // Check for Reset
            resetDown = Keyboard.isKeyDown(Keyboard.KEY_F5);
            if (resetDown && !FLastReset)
            {
                FLevel = FLoadLevel[FMenuIndex].Invoke();
                FGameMode = cGameMode_Playing;
            }
            FLastReset = resetDown;
            // Get Main Input
            if (FGameMode == cGameMode_Playing && FLevel.getPlayerExists())
            {
                GetPlayerInput(ATickDelta);
            }
            else if (!(FLevelTime < cLevelTime))
            {
                enterDown = Mouse.isButtonDown(0) || Mouse.isButtonDown(1);
                if (enterDown && !FLastFire)
                {
                    FGameMode = cGameMode_Menu;
                }
                FLastFire = enterDown;
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Main Application Loop                                               //
    /////////////////////////////////////////////////////////////////////////
    public void Run()
    {
        float ADelta = 0f;
        int ATickLast = 0;
        int ATickNow = 0;

        try
        {
            // OpenAL must exist before InitGame, because LoadSounds generates sources and buffers
            // at the end of it.
            AL.create();
        }
        catch (LWJGLException e)
        {
            throw rethrow(e);
        }
        try
        {
            InitGame();
            try
            {
                try
                {
                    Display.setTitle("Platformation");
                    Display.setDisplayMode(new DisplayMode(FScreenWidth, FScreenHeight));
                    Display.create();
                }
                catch (LWJGLException e)
                {
                    e.printStackTrace();
                    // System.exit does not return, so neither finally block runs when the window
                    // cannot be created.
                    System.exit(0);
                }
                InitGL();
                // The first frame runs with a delta of 0, because ADelta is measured only after
                // each frame.
                ATickLast = GetTime();
                FAppRunning = true;
                while (FAppRunning && !Display.isCloseRequested())
                {
                    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
                    // Resets the modelview matrix every frame, so no transform carries over
                    // between frames.
                    GL11.glLoadIdentity();
                    // Each step uses the previous frame's delta; input runs before the update so
                    // that this frame's mode changes and spawns are simulated and drawn in the
                    // same frame.
                    UpdateInput(ADelta);
                    UpdateFrame(ADelta);
                    RenderFrame(ADelta);
                    Display.setTitle("Platformation");
                    Display.update();
                    // Capped at 60 frames per second; the time is read after the sync, so the wait
                    // is included: a 16 ms frame gives a delta of 0.016.
                    Display.sync(60);
                    ATickNow = GetTime();
                    ADelta = (float)((ATickNow - ATickLast) / 1000.0);
                    ATickLast = ATickNow;
                }
            }
            finally
            {
                // Runs even when the loop throws; CleanupGame frees the sounds while the OpenAL
                // context still exists, and AL.destroy in the outer finally runs last.
                Mouse.setGrabbed(false);
                CleanupGame();
            }
            // Reached only when the loop ends normally.
            Display.destroy();
        }
        finally
        {
            AL.destroy();
        }
    }

    public static void main(String[] args)
    {
        new GameApplication().Run();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is erased at runtime, so the checked exception is thrown without a throws
        // clause. The RuntimeException return type lets callers write "throw rethrow(e)" so the
        // compiler sees that the branch ends.
        throw (T) thrown;
    }
}
