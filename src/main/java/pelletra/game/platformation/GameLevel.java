/*
 * Runs a tile-based platform level: a grid of tiles, one player sprite, and lists of zap globes,
 * missiles, grenades, explosions and pooled particles. Each frame a caller runs Update, which
 * moves the player and scrolls the camera window. It then advances every entity list back to
 * front, so an explosion can remove entries mid-loop, and checks for player death last; Render
 * passes visible tiles and every entity to the registered render callbacks. Movement and collision
 * go through MoveSprite and GetCorners, which turn sprite bounds into tile indices and ask WallAt
 * whether those tiles are solid. Set the screen size before InitPlayer, because the first camera
 * window is centred from it.
 */
package pelletra.game.platformation;

import java.util.Vector;

public class GameLevel {

    private int FScreenWidth;
    private int FScreenHeight;
    /**
     * Level size in tiles; FLevelSize below is always FLevelWidth * FLevelHeight, as recomputed by
     * SetBounds.
     */
    private int FLevelWidth;
    private int FLevelHeight;
    private int FLevelSize;
    private int FTileWidth;
    private int FTileHeight;
    /**
     * Row-major tile grid: tile (X, Y) lives at index X + Y * FLevelWidth, replaced wholesale by
     * each SetBounds call.
     */
    private GameTile[] FTiles;
    /**
     * Tile render callbacks indexed by tile Id, so every Id stored in FTiles must be below
     * GameTile.cNumTileTypes.
     */
    private RenderTileRoutine[] FRenderTile;
    private RenderExplosion FRenderExplosion;
    private RenderParticle FRenderParticle;
    private RenderPlayer FRenderPlayer;
    private RenderMissile FRenderMissile;
    private RenderGrenade FRenderGrenade;
    private RenderZapGlobe FRenderZapGlobe;
    private OnCollectCoin FOnCollectCoin;
    private OnExitLevel FOnExitLevel;
    private OnPlayerDead FOnPlayerDead;
    private OnExplosion FOnExplosion;
    private OnJump FOnJump;
    /**
     * Shared scratch object that GetCorners overwrites and returns on every call, so a caller must
     * read the fields it needs before calling GetCorners again.
     */
    private SpriteCorners FCorners;
    private PlayerSprite FPlayer;
    /**
     * Gates every player-related step in Update, Render and the hit tests; it becomes false on
     * exit or death, while FPlayer itself stays referenced.
     */
    private boolean FPlayerExists;
    private float FPlayerSpeed;
    private float FPlayerRotSpeed;
    private float FPlayerJumpSpeed;
    private Vector<Explosion> FExplosions;
    /**
     * Particles move between these two lists instead of being allocated, so at most cMaxParticles
     * exist at once.
     */
    private Vector<Particle> FActiveParticles;
    private Vector<Particle> FFreeParticles;
    private Vector<Missile> FMissiles;
    private Vector<Grenade> FGrenades;
    private Vector<ZapGlobe> FZapGlobes;
    /**
     * Camera window corners in world pixels; LR stays UL plus screen size minus one because
     * AdjustWindow shifts both by the same amount.
     */
    private Vector2f FWindowUL;
    private Vector2f FWindowLR;
    /**
     * Added to vertical velocity once per update call, not scaled by delta, so the pull per second
     * depends on the frame rate.
     */
    public static final int cGravity = 5;
    public static final int cMaxParticles = 1000;

    public GameLevel() {
        FWindowUL = new Vector2f(0f, 0f);
        FWindowLR = new Vector2f(0f, 0f);
        // Default level of 10 by 10 tiles, each 32 by 32 pixels; callers can replace it with their
        // own SetBounds call.
        SetBounds(10, 10, 32, 32);
        FRenderTile = new RenderTileRoutine[GameTile.cNumTileTypes];
        for (int index = 0; index < FRenderTile.length; index++) {
            FRenderTile[index] = null;
        }

        FRenderExplosion = null;
        FRenderParticle = null;
        FRenderPlayer = null;
        FRenderMissile = null;
        FRenderGrenade = null;
        FRenderZapGlobe = null;
        FOnCollectCoin = null;
        FOnExitLevel = null;
        FOnPlayerDead = null;
        FOnExplosion = null;
        FOnJump = null;
        FPlayerExists = false;
        FCorners = new SpriteCorners();
        FActiveParticles = new Vector<Particle>(GameLevel.cMaxParticles);
        FFreeParticles = new Vector<Particle>(GameLevel.cMaxParticles);
        FExplosions = new Vector<Explosion>(20, 5);
        FMissiles = new Vector<Missile>(20, 5);
        FGrenades = new Vector<Grenade>(20, 5);
        FZapGlobes = new Vector<ZapGlobe>(20, 5);
        // Fills the free pool up front so SpawnParticleAt only pops from a list and never
        // allocates during play.
        for (int index = 0; index < GameLevel.cMaxParticles; index++) {
            Particle LParticle;
            
            LParticle = new Particle();
            LParticle.dSize = 0f;
            FFreeParticles.add(LParticle);
        }
    }

    
    
/** Sets level dimensions */
    public void SetBounds(int Width, int Height, int TWidth, int THeight) {
        FLevelWidth = Width;
        FLevelHeight = Height;
        FTileWidth = TWidth;
        FTileHeight = THeight;
        // For the default 10 by 10 level this gives 100 tiles, of which the 36 on the outer ring
        // become solid ground and the inner 64 become space.
        FLevelSize = FLevelHeight * FLevelWidth;
        FTiles = new GameTile[FLevelSize];
        int X = 0;
        int Y = 0;

        // X and Y are tracked alongside Index, so X wraps to 0 and Y advances each time a row of
        // FLevelWidth tiles is filled.
        for (int Index = 0; Index < FLevelSize; Index++) {
            if (X == 0 || X == FLevelWidth - 1 || Y == 0 || Y == FLevelHeight - 1) {
                FTiles[Index] = new GameTile(GameTile.cTileType_Ground, GameTile.cTileTheme_Earth, true, (byte) -1);
            } else {
                FTiles[Index] = new GameTile(GameTile.cTileType_Space, GameTile.cTileTheme_Earth, false, (byte) -1);
            }
            X++;
            if (X == FLevelWidth) {
                Y++;
                X = 0;
            }
        }
    }

    
/** Register render tile routines */
    public void RegisterRenderTileRoutine(int id, RenderTileRoutine Routine) {
        // Overwrites any routine already stored for this id; an id outside the array raises an
        // index exception.
        FRenderTile[id] = Routine;
    }

    /**
     * X and Y are tile coordinates: the player is centred horizontally in that tile and rests on
     * its floor, and the camera window is centred on the player.
     */
    public void InitPlayer(int X, int Y) {
        FPlayerExists = true;
        FPlayerSpeed = 200f;
        FPlayerRotSpeed = 800f;
        FPlayerJumpSpeed = 400f;
        FPlayer = new PlayerSprite(true);
        FPlayer.R = -1;
        FPlayer.G = -41;
        FPlayer.B = 0;
        // With 32-pixel tiles: 0.8 * 32 / 2 = 12.8, truncated to 12, so the player box is 24 by 24
        // pixels and its y is Y * 32 + 32 - 12, resting on the tile's bottom edge.
        FPlayer.halfw = (int) (0.8 * FTileWidth / 2);
        FPlayer.halfh = FPlayer.halfw;
        FPlayer.x = X * FTileWidth + FTileWidth / 2;
        FPlayer.y = Y * FTileHeight + FTileHeight - FPlayer.halfh;
        FPlayer.vx = 0f;
        FPlayer.vy = 0f;
        FPlayer.Angle = 0f;
        FPlayer.Facing = 1;
        FPlayer.JumpThruster = false;
        FPlayer.LeftThruster = false;
        FPlayer.RightThruster = false;
        // Uses FScreenWidth and FScreenHeight, which stay 0 until their setters run, so they must
        // be set before this call.
        FWindowUL.x = FPlayer.x - FScreenWidth / 2;
        FWindowUL.y = FPlayer.y - FScreenHeight / 2;
        FWindowLR.x = FWindowUL.x + FScreenWidth - 1;
        FWindowLR.y = FWindowUL.y + FScreenHeight - 1;
        // A zero-delta update settles InAir and the contact state without moving the player.
        UpdatePlayer(0f);
    }

    
    /**
     * Returns false unless the player box lies inside a single tile column and a single tile row;
     * Partial chooses whether any corner tile or all corner tiles must carry the given id.
     */
    private boolean PlayerOnTile(int id, boolean Partial) {
        boolean result = false;
        SpriteCorners Underneath = GetCorners(FPlayer, 0f, 0f);
        if (!(Underneath.Left == Underneath.Right)) {
            return result;
        }
        if (!(Underneath.Up == Underneath.Down)) {
            return result;
        }
        GameTile TUL = GetTileAt(Underneath.Left, Underneath.Up);
        GameTile TUR = GetTileAt(Underneath.Right, Underneath.Up);
        GameTile TDL = GetTileAt(Underneath.Left, Underneath.Down);
        GameTile TDR = GetTileAt(Underneath.Right, Underneath.Down);
        if (TUL == null) {
            return result;
        }
        if (TUR == null) {
            return result;
        }
        if (TDL == null) {
            return result;
        }
        if (TDR == null) {
            return result;
        }
        if (!Partial) {
            result = TUL.Id == id && TUR.Id == id && TDL.Id == id && TDR.Id == id;
        } else {
            result = TUL.Id == id || TUR.Id == id || TDL.Id == id || TDR.Id == id;
        }
        return result;
    }

    /**
     * Missiles not fired by the player explode when their centre is within halfh of the player's
     * centre; any missile explodes when its centre comes near a zap globe centre, using the
     * integer expression FTileWidth / 2 * FTileWidth / 2 as the squared limit.
     */
    private boolean MissileHitEnemyOrPlayer(Missile T) {
        boolean result = false;
        ZapGlobe Gl;
        if (FPlayerExists) {
            if (!(T.getOwner() instanceof PlayerSprite)) {
                if (!((T.x - FPlayer.x) * (T.x - FPlayer.x) + (T.y - FPlayer.y) * (T.y - FPlayer.y) > FPlayer.halfh * FPlayer.halfh)) {
                    ExplodeSprite(T, T.x, T.y);
                    return true;
                }
            }
        }
        // Returns at the first globe hit, so one missile explodes at most once per update.
        for (int Index = FZapGlobes.size() - 1; Index >= 0; Index--) {
            {
                Gl = FZapGlobes.elementAt(Index);
                if (!((T.x - Gl.x) * (T.x - Gl.x) + (T.y - Gl.y) * (T.y - Gl.y) > FTileWidth / 2 * FTileWidth / 2)) {
                    ExplodeSprite(T, T.x, T.y);
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * Damages the player and any zap globe overlapping the explosion's current radius, scaled by
     * delta so the damage is a rate per second; returns whether anything was hit.
     */
    private boolean ExplosionHitEnemyOrPlayer(Explosion E, float delta) {
        boolean result = false;
        ZapGlobe Z;
        float Radius;
        float ElapsedTime;
        // Time counts down from TTL, so for R1 5, R2 40, TTL 1.5 and Time 0.75: elapsed is 0.5 and
        // the radius is 5 + 35 * 0.5 = 22.5.
        ElapsedTime = (float) (1.0 - (E.Time / E.TTL));
        Radius = E.Radius1 + (E.Radius2 - E.Radius1) * ElapsedTime;
        if (FPlayerExists) {
            if (!((E.x - FPlayer.x) * (E.x - FPlayer.x) + (E.y - FPlayer.y) * (E.y - FPlayer.y) > (FPlayer.halfh + Radius) * (FPlayer.halfh + Radius))) {
                // At DamagePS 50 and a delta of 0.02 this deals 1 point of damage for this frame.
                FPlayer.DoDamage(E.DamagePS * delta);
                result = true;
            }
        }
        for (int Index = FZapGlobes.size() - 1; Index >= 0; Index--) {
            {
                Z = FZapGlobes.elementAt(Index);
                if (!((E.x - Z.x) * (E.x - Z.x) + (E.y - Z.y) * (E.y - Z.y) > (FTileWidth / 2 + Radius) * (FTileWidth / 2 + Radius))) {
                    Z.DoDamage(E.DamagePS * delta);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Spawns an explosion and a particle burst at (X, Y), then removes T from whichever list
     * matches its runtime type; a PlayerSprite matches none of them, so the player is only hidden
     * through FPlayerExists.
     */
    private void ExplodeSprite(GameSprite T, float X, float Y) {
        Explosion E;
        Particle P;
        float ANG;
        float NX;
        float NY;
        float Len;
        float Speed;
        // Explosion grows from radius 5 to 40 over 1.5 seconds.
        E = SpawnExplosionAt(X, Y, 5f, 40f, 1.5f);
        for (int Index = 1; Index <= 50; Index++) {
            // Whole degrees 0 to 359 are converted to radians, placing each of the 50 particles on
            // a circle of radius rint(5) = 5 around the centre.
            ANG = (float) (((int) (Math.random() * 360) * Math.PI) / 180);
            P = SpawnParticleAt((float) (X + Math.rint(E.Radius1) * Math.cos(ANG)), (float) (Y + Math.rint(E.Radius1) * Math.sin(ANG)), 0.5f, (byte) -1, (byte) (Math.random() * 256), (byte) 0, (byte) -128);
            // A random point in the unit square, divided by its length below, gives a unit
            // direction; the speed is a whole number from 40 to 79.
            NX = (float) (Math.random() * 2 - 1);
            NY = (float) (Math.random() * 2 - 1);
            Len = (float) Math.sqrt(NX * NX + NY * NY);
            Speed = (int) (Math.random() * 40) + 40;
            // SpawnParticleAt returns null when the pool is empty, so the burst just gets fewer
            // particles.
            if (P != null) {
                P.vx = NX * Speed / Len;
                P.vy = NY * Speed / Len;
                P.TTL = 3f;
                P.dSize = 1f;
            }
        }
        if (T instanceof Missile) {
            FMissiles.remove(FMissiles.indexOf(T));
        } else if (T instanceof ZapGlobe) {
            FZapGlobes.remove(FZapGlobes.indexOf(T));
        } else if (T instanceof Grenade) {
            FGrenades.remove(FGrenades.indexOf(T));
        }
    }

    /**
     * Shifts both corners equally, keeping the window size fixed.
     */
    private void AdjustWindow(float X, float Y) {
        FWindowUL.x += X;
        FWindowUL.y += Y;
        FWindowLR.x += X;
        FWindowLR.y += Y;
    }

    /**
     * Takes the last free particle, resets its position, size, colour and alive flag, and moves it
     * to the active list; returns null when all cMaxParticles are in use. Velocity and TTL are
     * left for the caller to set.
     */
    private Particle SpawnParticleAt(float X, float Y, float S, byte R, byte G, byte B, byte A) {
        Particle result = null;
        if (FFreeParticles.size() == 0) {
            return result;
        }
        Particle P = FFreeParticles.elementAt(FFreeParticles.size() - 1);
        P.x = X;
        P.y = Y;
        P.Size = S;
        P.dSize = 0f;
        P.R = R;
        P.G = G;
        P.B = B;
        P.A = A;
        P.IsAlive = true;
        result = P;
        FActiveParticles.add(P);
        FFreeParticles.remove(FFreeParticles.size() - 1);
        return result;
    }

    /**
     * Returns a finished particle to the free pool; the same object is reused by a later
     * SpawnParticleAt.
     */
    private void StoreParticle(Particle T) {
        FFreeParticles.add(T);
        FActiveParticles.remove(T);
    }

    /**
     * Turns thruster flags into velocity and rotation, moves the player, then handles reaching an
     * exit tile or collecting coins.
     */
    private void UpdatePlayer(float delta) {
        SpriteCorners Corners;
        Particle P;
        float ANG;
        float NX;
        float NY;
        float Len;
        float Speed;
        GameTile[] T;
        int TX;
        int TY;
        float HalfTile;
        TX = 0;
        TY = 0;
        // Probes 0.001 pixels to each side to detect a wall touching the left or right edge; WL is
        // read before the next GetCorners call overwrites the shared corners object.
        Corners = GetCorners(FPlayer, -0.001f, 0f);
        boolean WL = Corners.WallUL || Corners.WallDL;
        Corners = GetCorners(FPlayer, 0.001f, 0f);
        boolean WR = Corners.WallUR || Corners.WallDR;
        // Jumping against a wall climbs at FPlayerSpeed (200) and spins the player; a normal jump
        // needs solid ground (InAir false) and launches at FPlayerJumpSpeed (400).
        if (FPlayer.JumpThruster) {
            if (WL) {
                FPlayer.vy = -FPlayerSpeed;
                FPlayer.LWall = true;
                FPlayer.Angle -= FPlayerRotSpeed * delta;
            } else if (WR) {
                FPlayer.vy = -FPlayerSpeed;
                FPlayer.RWall = true;
                FPlayer.Angle += FPlayerRotSpeed * delta;
            } else if (!FPlayer.InAir) {
                if (FOnJump != null) {
                    FOnJump.Invoke();
                }
                FPlayer.InAir = true;
                FPlayer.vy = -FPlayerJumpSpeed;
            }
        }
        if (FPlayer.LeftThruster) {
            FPlayer.Facing = -1;
            // Adds 20 pixels per second of velocity per call, independent of delta; with no
            // thruster held, vx drops to a tenth each call.
            FPlayer.vx += -FPlayerSpeed * 0.1;
            if (!FPlayer.InAir) {
                FPlayer.Angle -= FPlayerRotSpeed * delta;
            }
        } else if (FPlayer.RightThruster) {
            FPlayer.Facing = 1;
            FPlayer.vx += FPlayerSpeed * 0.1;
            if (!FPlayer.InAir) {
                FPlayer.Angle += FPlayerRotSpeed * delta;
            }
        } else {
            FPlayer.vx *= 0.1;
        }
        // One wrap step per call keeps Angle in 0 to 360 as long as a single frame turns it by
        // less than a full circle.
        if (!(FPlayer.Angle < 360)) {
            FPlayer.Angle -= 360;
        } else if (!(FPlayer.Angle >= 0)) {
            FPlayer.Angle += 360;
        }
        if (FPlayer.InAir) {
            FPlayer.vy += GameLevel.cGravity;
        }
        // Horizontal speed is clamped to plus or minus FPlayerSpeed, but only downward vertical
        // speed is capped, so a 400 jump starts faster than the fall limit.
        if (!(FPlayer.vx >= -FPlayerSpeed)) {
            FPlayer.vx = -FPlayerSpeed;
        }
        if (!(FPlayer.vx <= FPlayerSpeed)) {
            FPlayer.vx = FPlayerSpeed;
        }
        if (!(FPlayer.vy <= FPlayerSpeed)) {
            FPlayer.vy = FPlayerSpeed;
        }
        MoveSprite(FPlayer, delta, false, 0f);
        // Touching an exit ends the player's presence and fires the exit callback; TX and TY are
        // the tile under the player's centre.
        if (FPlayerExists && PlayerOnTile(GameTile.cTileType_Exit, true)) {

            TX = GetTileX(FPlayer.x);
            TY = GetTileY(FPlayer.y);
            if (FOnExitLevel != null) {
                FOnExitLevel.Invoke();
            }
            FPlayerExists = false;
            for (int Index = 1; Index <= 20; Index++) {
                ANG = (float) (((int) (Math.random() * 360) * Math.PI) / 180);
                // Particles sit on a circle of radius rint(16) = 16 around the exit tile's centre
                // for 32-pixel tiles: FTileHeight - FTileHeight / 2 puts y at the middle of the
                // tile.
                P = SpawnParticleAt((float) (TX * FTileWidth + Math.rint(FTileWidth * 0.5) * Math.cos(ANG)), (float) (TY * FTileHeight + FTileHeight - FTileHeight / 2 + Math.rint(FTileWidth * 0.5) * Math.sin(ANG)), 1f, (byte) 0, (byte) -1, (byte) 0, (byte) -128);
                if (P != null) {
                    NX = (float) (Math.random() * 2 - 1);
                    NY = (float) (Math.random() * 2 - 1);
                    Len = (float) Math.sqrt(NX * NX + NY * NY);
                    Speed = (int) (Math.random() * 40) + 10;
                    P.vx = NX * Speed / Len;
                    P.vy = NY * Speed / Len;
                    P.TTL = 2f;
                }
            }
        } else {
            // Coin tiles are only cleared, and the callback fired, when a collect-coin callback is
            // registered.
            if (PlayerOnTile(GameTile.cTileType_Coin, false)) {

                T = new GameTile[4];

                // For 32-pixel tiles this is 9.6, so the burst centre lies 32 - 9.6 = 22.4 pixels
                // below the tile top.
                HalfTile = (float) ((FTileWidth * 0.5) * 0.6);
                if (FOnCollectCoin != null) {
                    Corners = GetCorners(FPlayer, 0f, 0f);
                    T[0] = GetTileAt(Corners.Left, Corners.Up);
                    T[1] = GetTileAt(Corners.Right, Corners.Up);
                    T[2] = GetTileAt(Corners.Left, Corners.Down);
                    T[3] = GetTileAt(Corners.Right, Corners.Down);
                    // Each of the four corner tiles is checked in turn; any that is still a coin
                    // fires the callback once and is turned into space, so a tile reached again by
                    // a later corner no longer matches.
                    for (int Index = 0; Index <= 3; Index++) {
                        if (__Global.TileMatchesId(T[Index], GameTile.cTileType_Coin)) {
                            FOnCollectCoin.Invoke();
                            if (Index == 0) {
                                TX = Corners.Left;
                                TY = Corners.Up;
                            } else if (Index == 1) {
                                TX = Corners.Right;
                                TY = Corners.Up;
                            } else if (Index == 2) {
                                TX = Corners.Left;
                                TY = Corners.Down;
                            } else if (Index == 3) {
                                TX = Corners.Right;
                                TY = Corners.Down;
                            }
                            // Changing the Id does not refresh the border flags set by
                            // SetTileBorders.
                            GetTileAt(TX, TY).Id = GameTile.cTileType_Space;
                            for (int Spawn = 1; Spawn <= 10; Spawn++) {
                                ANG = (float) (((int) (Math.random() * 360) * Math.PI) / 180);
                                P = SpawnParticleAt((float) (TX * FTileWidth + Math.rint(FTileWidth * 0.5) * Math.cos(ANG)), (float) (TY * FTileHeight + FTileHeight - HalfTile + Math.rint(FTileWidth * 0.5) * Math.sin(ANG)), 1f, (byte) -1, (byte) -1, (byte) 0, (byte) -128);
                                NX = (float) (Math.random() * 2 - 1);
                                NY = (float) (Math.random() * 2 - 1);
                                Len = (float) Math.sqrt(NX * NX + NY * NY);
                                if (P != null) {
                                    P.vx = NX * 20 / Len;
                                    P.vy = NY * 20 / Len;
                                    P.TTL = 2f;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    
/** Render level data */

    public void Render(Vector2f VPUL, Vector2f VPLR) {
        int StartX;
        int StartY;
        int EndX;
        int EndY;
        GameTile Tile;
        Particle P;
        // Converts the viewport corners to tile indices, widens the far edge by two tiles, and
        // clamps to the grid. Example with 32-pixel tiles: VPUL.x 0 and VPLR.x 639 give columns 0
        // to 21, clamped to FLevelWidth - 1.
        StartX = GetTileX(VPUL.x);
        EndX = GetTileX(VPLR.x) + 2;
        StartY = GetTileY(VPUL.y);
        EndY = GetTileY(VPLR.y) + 2;
        if (StartX < 0) {
            StartX = 0;
        }
        if (EndX >= FLevelWidth) {
            EndX = FLevelWidth - 1;
        }
        if (StartY < 0) {
            StartY = 0;
        }
        if (EndY >= FLevelHeight) {
            EndY = FLevelHeight - 1;
        }
        for (int TileY = StartY; TileY <= EndY; TileY++) {
            for (int TileX = StartX; TileX <= EndX; TileX++) {
                Tile = FTiles[TileX + (TileY * FLevelWidth)];
                // Space tiles are never passed to a callback; any other Id with no registered
                // routine is silently skipped.
                if (Tile.Id != GameTile.cTileType_Space) {
                    if (FRenderTile[Tile.Id] != null) {
                        FRenderTile[Tile.Id].Invoke(Tile, TileX * FTileWidth, TileY * FTileHeight);
                    }
                }
            }
        }
        // Entity callbacks run in a fixed order: zap globes, player, missiles, grenades,
        // explosions, then particles.
        if (FRenderZapGlobe != null) {
            for (int Index = FZapGlobes.size() - 1; Index >= 0; Index--) {
                {
                    ZapGlobe Gl;

                    Gl = FZapGlobes.elementAt(Index);
                    FRenderZapGlobe.Invoke(Gl);
                }
            }
        }
        if (FRenderPlayer != null && FPlayerExists) {
            FRenderPlayer.Invoke(FPlayer);
        }
        if (FRenderMissile != null) {
            for (int Index = FMissiles.size() - 1; Index >= 0; Index--) {
                {
                    Missile M;

                    M = FMissiles.elementAt(Index);
                    FRenderMissile.Invoke(M);
                }
            }
        }
        if (FRenderGrenade != null) {
            for (int Index = FGrenades.size() - 1; Index >= 0; Index--) {
                {
                    Grenade G;

                    G = FGrenades.elementAt(Index);
                    FRenderGrenade.Invoke(G);
                }
            }
        }
        if (FRenderExplosion != null) {
            for (int Index = FExplosions.size() - 1; Index >= 0; Index--) {
                {
                    Explosion E;

                    E = FExplosions.elementAt(Index);
                    FRenderExplosion.Invoke(E);
                }
            }
        }
        if (FRenderParticle != null) {
            for (int Index = FActiveParticles.size() - 1; Index >= 0; Index--) {
                {
                    P = FActiveParticles.elementAt(Index);
                    FRenderParticle.Invoke(P);
                }
            }
        }
    }

/** Update level data */
    public void Update(float delta) {
        Particle P;

        Grenade T;
        Explosion E;
        float AX;
        float AY;
        float UX;
        float UY;
        // The player is updated first so the camera follows the new position in the same frame.
        if (FPlayerExists) {
            UpdatePlayer(delta);
            // Dead zone of 150 pixels inside each window edge; e.g. with UL.x 0 the player at x
            // 140 shifts the window left by 140 - 150 = -10.
            AX = FWindowUL.x + 150;
            UX = FWindowLR.x - 150;
            AY = FWindowUL.y + 150;
            UY = FWindowLR.y - 150;
            if (!(FPlayer.x >= AX)) {
                AdjustWindow(FPlayer.x - AX, 0f);
            } else if (!(FPlayer.x <= UX)) {
                AdjustWindow(FPlayer.x - UX, 0f);
            }
            if (!(FPlayer.y >= AY)) {
                AdjustWindow(0, FPlayer.y - AY);
            } else if (!(FPlayer.y <= UY)) {
                AdjustWindow(0, FPlayer.y - UY);
            }
        }
        // Every entity loop runs from the end down because ExplodeSprite and the removal steps
        // delete the current element, which leaves the lower indices still to visit unchanged.
        for (int Index = FZapGlobes.size() - 1; Index >= 0; Index--) {
            {
                ZapGlobe Gl;

                Gl = FZapGlobes.elementAt(Index);
                // A globe with no health explodes even when the player is gone, while live globes
                // only aim and update while the player exists.
                if (!(Gl.Health > 0)) {
                    ExplodeSprite(Gl, Gl.x, Gl.y);
                } else if (FPlayerExists) {
                    Gl.AnalyseTarget(FPlayer, delta);
                    Gl.Update(delta);
                }
            }
        }
        for (int Index = FMissiles.size() - 1; Index >= 0; Index--) {
            {
                Missile M;

                M = FMissiles.elementAt(Index);
                // Once Count reaches Time (0.05 at spawn) it resets and leaves a trail particle
                // with no velocity that lasts one second.
                if (!(M.Count < M.Time)) {
                    M.Count = 0f;
                    P = SpawnParticleAt(M.x, M.y, 1f, (byte) -1, (byte) -1, (byte) -1, (byte) 100);
                    if (P != null) {
                        P.vx = 0f;
                        P.vy = 0f;
                        P.TTL = 1f;
                        P.dSize = 2f;
                    }
                }
                // A missile that hit something has already been exploded and removed, so it is
                // neither aged nor moved.
                if (!MissileHitEnemyOrPlayer(M)) {
                    if (!(M.TTL > 0)) {
                        ExplodeSprite(M, M.x, M.y);
                    } else {
                        M.Update(delta);
                        MoveSprite(M, delta, false, 0f);
                    }
                }
            }
        }
        for (int Index = FGrenades.size() - 1; Index >= 0; Index--) {
            {
                T = FGrenades.elementAt(Index);
                if (!(T.Count < T.Time)) {
                    T.Count = 0f;
                    P = SpawnParticleAt((float) (T.x + Math.random() * 4 - 2), T.y, 1f, (byte) -1, (byte) -1, (byte) -1, (byte) 100);
                    if (P != null) {
                        P.vx = (float) (Math.random() * 0.5 - 0.25);
                        P.vy = -20f;
                        P.TTL = 1f;
                        P.dSize = 2f;
                    }
                }
                T.Update(delta);
                // Gravity is added before MoveSprite, which may bounce the grenade using Bounces
                // and BounceDecay.
                T.vy += GameLevel.cGravity;
                MoveSprite(T, delta, T.Bounces, T.BounceDecay);
                // While resting on ground the grenade keeps 80 percent of its horizontal speed per
                // frame until it is within 0.001 of zero.
                if (!T.InAir && !(Math.abs(T.vx) <= 0.001)) {
                    T.vx = (float) (T.vx * 0.8);
                }
                if (!(T.TTL > 0)) {
                    ExplodeSprite(T, T.x, T.y);
                }
            }
        }
        for (int Index = FExplosions.size() - 1; Index >= 0; Index--) {
            {
                E = FExplosions.elementAt(Index);
                E.Update(delta);
                // Damage is applied every frame the explosion lives, including the frame in which
                // Time runs out.
                ExplosionHitEnemyOrPlayer(E, delta);
                if (!(E.Time > 0)) {
                    FExplosions.remove(Index);
                }
            }
        }
        for (int Index = FActiveParticles.size() - 1; Index >= 0; Index--) {
            {
                P = FActiveParticles.elementAt(Index);
                P.Update(delta);
                // Expired particles go back to the pool; size and colour are reset on their next
                // spawn.
                if (!(P.TTL > 0)) {
                    StoreParticle(P);
                }
            }
        }
        // Death is checked after all damage sources have run this frame, and the dead-player
        // callback fires after the explosion is spawned.
        if (FPlayerExists) {
            if (!(FPlayer.Health > 0)) {
                ExplodeSprite(FPlayer, FPlayer.x, FPlayer.y);
                FPlayerExists = false;
                if (FOnPlayerDead != null) {
                    FOnPlayerDead.Invoke();
                }
            }
        }
    }

    
/** Set border flags for optimised tile drawing */
    public void SetTileBorders() {
        GameTile T;
        GameTile NT;

        for (int Y = 0; Y < FLevelHeight; Y++) {
            for (int X = 0; X < FLevelWidth; X++) {
                T = GetTileAt(X, Y);
                T.BorderU = false;
                T.BorderD = false;
                T.BorderL = false;
                T.BorderR = false;
                if (T.Id != GameTile.cTileType_Space) {
                    NT = GetTileAt(X, Y - 1);
                    if (NT == null || NT.Id != T.Id || NT.Theme != T.Theme) {
                        T.BorderU = true;
                    }
                    NT = GetTileAt(X + 1, Y);
                    if (NT == null || NT.Id != T.Id || NT.Theme != T.Theme) {
                        T.BorderR = true;
                    }
                    NT = GetTileAt(X, Y + 1);
                    if (NT == null || NT.Id != T.Id || NT.Theme != T.Theme) {
                        T.BorderD = true;
                    }
                    NT = GetTileAt(X - 1, Y);
                    if (NT == null || NT.Id != T.Id || NT.Theme != T.Theme) {
                        T.BorderL = true;
                    }
                }
            }
        }
    }

    
/** Convert real screen position into tile position */
    public int GetTileX(float X) {
        // Math.floor keeps negative positions in negative tiles: x = -5 with 32-pixel tiles gives
        // -1, where a plain int cast would give 0.
        return (int) (Math.floor(X / FTileWidth));
    }

    public int GetTileY(float Y) {
        return (int) (Math.floor(Y / FTileHeight));
    }

    /**
     * Returns null for any coordinate outside the grid, so callers must handle null near the
     * edges.
     */
    public GameTile GetTileAt(int X, int Y) {
        GameTile result = null;
        if (X < 0 || X >= FLevelWidth) {
            return result;
        }
        if (Y < 0 || Y >= FLevelHeight) {
            return result;
        }
        result = FTiles[X + (Y * FLevelWidth)];
        return result;
    }

    /**
     * Positions outside the grid count as walls, so sprites cannot leave the level.
     */
    public boolean WallAt(int X, int Y) {
        boolean result = true;
        GameTile T = GetTileAt(X, Y);
        if (T == null) {
            return result;
        }
        result = T.IsSolid;
        return result;
    }

    /**
     * Converts the sprite's box, shifted by (X, Y), into tile columns and rows and records whether
     * each corner tile is solid. The 0.001 taken from the right and bottom edges keeps a box
     * ending exactly on a boundary in the earlier tile: x 48, halfw 16 gives a right edge of
     * 63.999, column 1 rather than 2. Returns the shared FCorners object.
     */
    public SpriteCorners GetCorners(GameSprite sprite, float X, float Y) {
        FCorners.Left = (int) (Math.floor((sprite.x - sprite.halfw + X) / FTileWidth));
        FCorners.Right = (int) (Math.floor((sprite.x + sprite.halfw - 0.001 + X) / FTileWidth));
        FCorners.Up = (int) (Math.floor((sprite.y - sprite.halfh + Y) / FTileHeight));
        FCorners.Down = (int) (Math.floor((sprite.y + sprite.halfh - 0.001 + Y) / FTileHeight));
        FCorners.WallUL = WallAt(FCorners.Left, FCorners.Up);
        FCorners.WallUR = WallAt(FCorners.Right, FCorners.Up);
        FCorners.WallDL = WallAt(FCorners.Left, FCorners.Down);
        FCorners.WallDR = WallAt(FCorners.Right, FCorners.Down);
        return FCorners;
    }

    /**
     * Moves vertically, then horizontally, testing each axis at the displaced position; a solid
     * sprite that would enter a wall either explodes, or is snapped flush against the tile face
     * with its velocity zeroed or reversed and scaled by Decay.
     */
    public void MoveSprite(GameSprite PS, float delta, boolean Bounce, float Decay) {
        SpriteCorners Corners;

        Corners = GetCorners(PS, 0f, PS.vy * delta);
        if (!(PS.vy >= 0)) {
            // Non-solid sprites pass through walls; solid ones are blocked only when a corner on
            // the side they move toward is solid.
            if (!PS.solid || (!Corners.WallUL && !Corners.WallUR)) {
                PS.y += PS.vy * delta;
            } else {
                // ExplodeSprite removes the sprite, so the method returns before the horizontal
                // step or the InAir update.
                if (PS.ExplodeOnImpact()) {
                    ExplodeSprite(PS, PS.x, PS.y + PS.vy * delta);
                    return;
                }
                if (Bounce) {
                    PS.vy = -PS.vy * Decay;
                } else {
                    PS.vy = 0f;
                }
                // Places the top edge just below the blocking row: Up 2, 32-pixel tiles and halfh
                // 12 give y = 64 + 32 + 12 = 108.
                PS.y = Corners.Up * FTileHeight + FTileHeight + PS.halfh;
            }
        } else if (!(PS.vy <= 0)) {
            if (!PS.solid || (!Corners.WallDL && !Corners.WallDR)) {
                PS.y += PS.vy * delta;
            } else {
                if (PS.ExplodeOnImpact()) {
                    ExplodeSprite(PS, PS.x, PS.y + PS.vy * delta);
                    return;
                }
                if (Bounce) {
                    PS.vy = -PS.vy * Decay;
                } else {
                    PS.vy = 0f;
                }
                // Places the bottom edge on the top of the blocking row: Down 3 and halfh 12 give
                // y = 96 - 12 = 84.
                PS.y = Corners.Down * FTileHeight - PS.halfh;
            }
        }
        // Corners are recomputed after the vertical step, so horizontal collision uses the updated
        // y.
        Corners = GetCorners(PS, PS.vx * delta, 0f);
        if (!(PS.vx >= 0)) {
            if (!PS.solid || (!Corners.WallUL && !Corners.WallDL)) {
                PS.x += PS.vx * delta;
            } else {
                if (PS.ExplodeOnImpact()) {
                    ExplodeSprite(PS, PS.x + PS.vx * delta, PS.y);
                    return;
                }
                if (Bounce) {
                    PS.vx = -PS.vx * Decay;
                } else {
                    PS.vx = 0f;
                }
                PS.x = Corners.Left * FTileWidth + FTileWidth + PS.halfw;
            }
        } else if (!(PS.vx <= 0)) {
            if (!PS.solid || (!Corners.WallUR && !Corners.WallDR)) {
                PS.x += PS.vx * delta;
            } else {
                if (PS.ExplodeOnImpact()) {
                    ExplodeSprite(PS, PS.x + PS.vx * delta, PS.y);
                    return;
                }
                if (Bounce) {
                    PS.vx = -PS.vx * Decay;
                } else {
                    PS.vx = 0f;
                }
                PS.x = Corners.Right * FTileWidth - PS.halfw;
            }
        }
        // A 0.001-pixel downward probe decides InAir: the sprite is grounded only when a bottom
        // corner rests on a solid tile.
        Corners = GetCorners(PS, 0f, 0.001f);
        PS.InAir = !Corners.WallDL && !Corners.WallDR;
    }

    /**
     * Fires the explosion callback before creating the explosion; Time starts at TTL and counts
     * down, and damage is fixed at 50 per second.
     */
    public Explosion SpawnExplosionAt(float X, float Y, float R1, float R2, float TTL) {
        Explosion P;

        if (FOnExplosion != null) {
            FOnExplosion.Invoke();
        }
        P = new Explosion();
        P.x = X;
        P.y = Y;
        P.Radius1 = R1;
        P.Radius2 = R2;
        P.TTL = TTL;
        P.Time = TTL;
        P.DamagePS = 50;
        FExplosions.add(P);
        return P;
    }

    public Missile SpawnMissileAt(float X, float Y, float IX, float IY, float TTL, GameSprite Owner, GameSprite Target) {
        Missile P;

        P = new Missile(Owner, Target);
        P.x = X;
        P.y = Y;
        P.vx = IX;
        P.vy = IY;
        P.TTL = TTL;
        // Time is the interval between trail particles emitted by Update, and Count starts at
        // zero.
        P.Time = 0.05f;
        P.Count = 0f;
        FMissiles.add(P);
        return P;
    }

    public Grenade SpawnGrenadeAt(float X, float Y, float IX, float IY, float TTL, GameSprite Owner) {
        Grenade P;

        P = new Grenade(Owner);
        P.x = X;
        P.y = Y;
        P.vx = IX;
        P.vy = IY;
        P.TTL = TTL;
        // Same trail interval as missiles; the box is 10 by 10 pixels.
        P.Time = 0.05f;
        P.Count = 0f;
        P.halfh = 5;
        P.halfw = 5;
        FGrenades.add(P);
        return P;
    }

    /**
     * X and Y are tile coordinates converted to the tile's centre in pixels.
     */
    public void AddZapGlobe(float X, float Y, float Range, int Theme) {
        ZapGlobe P;

        P = new ZapGlobe(Range);
        P.x = X * FTileWidth + FTileWidth / 2;
        P.y = Y * FTileHeight + FTileHeight / 2;
        FZapGlobes.add(P);
    }

    public void AddMissileLauncher(float X, float Y, float Range, int Direction) {
    }

    public int getScreenWidth() {
        return FScreenWidth;
    }

    public void setScreenWidth(int value) {
        FScreenWidth = value;
    }

    public int getScreenHeight() {
        return FScreenHeight;
    }

    public void setScreenHeight(int value) {
        FScreenHeight = value;
    }

    public int getLevelWidth() {
        return FLevelWidth;
    }

    public int getLevelHeight() {
        return FLevelHeight;
    }

    public PlayerSprite getPlayer() {
        return FPlayer;
    }

    /**
     * Returns the live field object, so a caller that changes it moves the camera window.
     */
    public Vector2f getWindowUL() {
        return FWindowUL;
    }

    public Vector2f getWindowLR() {
        return FWindowLR;
    }

    public boolean getPlayerExists() {
        return FPlayerExists;
    }

    public RenderExplosion getOnRenderExplosion() {
        return FRenderExplosion;
    }

    public void setOnRenderExplosion(RenderExplosion value) {
        FRenderExplosion = value;
    }

    public RenderParticle getOnRenderParticle() {
        return FRenderParticle;
    }

    public void setOnRenderParticle(RenderParticle value) {
        FRenderParticle = value;
    }

    public RenderPlayer getOnRenderPlayer() {
        return FRenderPlayer;
    }

    public void setOnRenderPlayer(RenderPlayer value) {
        FRenderPlayer = value;
    }

    public RenderMissile getOnRenderMissile() {
        return FRenderMissile;
    }

    public void setOnRenderMissile(RenderMissile value) {
        FRenderMissile = value;
    }

    public RenderGrenade getOnRenderGrenade() {
        return FRenderGrenade;
    }

    public void setOnRenderGrenade(RenderGrenade value) {
        FRenderGrenade = value;
    }

    public RenderZapGlobe getOnRenderZapGlobe() {
        return FRenderZapGlobe;
    }

    public void setOnRenderZapGlobe(RenderZapGlobe value) {
        FRenderZapGlobe = value;
    }

    public OnCollectCoin getOnCollectCoin() {
        return FOnCollectCoin;
    }

    public void setOnCollectCoin(OnCollectCoin value) {
        FOnCollectCoin = value;
    }

    public OnExitLevel getOnExitLevel() {
        return FOnExitLevel;
    }

    public void setOnExitLevel(OnExitLevel value) {
        FOnExitLevel = value;
    }

    public OnPlayerDead getOnPlayerDead() {
        return FOnPlayerDead;
    }

    public void setOnPlayerDead(OnPlayerDead value) {
        FOnPlayerDead = value;
    }

    public OnExplosion getOnExplosion() {
        return FOnExplosion;
    }

    public void setOnExplosion(OnExplosion value) {
        FOnExplosion = value;
    }

    public OnJump getOnJump() {
        return FOnJump;
    }

    public void setOnJump(OnJump value) {
        FOnJump = value;
    }
}
