/*
 * Describes one map tile by type id, theme and solidity, with a flag for each of its four edges
 * saying whether it gets a border, plus an RGBA colour. The constructor turns on all borders
 * except for space tiles and takes the colour from the theme, so the tile is ready once built.
 */
package pelletra.game.platformation;

public class GameTile
{
    // Enumerations
    public static final int cTileType_Space = 0;
    public static final int cTileType_Ground = 1;
    public static final int cTileType_Entrance = 2;
    public static final int cTileType_Exit = 3;
    public static final int cTileType_Tower = 4;
    public static final int cTileType_Coin = 5;

    /**
     * Count of the tile type constants above, whose values run from 0 to 5.
     */
    public static final int cNumTileTypes = 6;

    public static final int cTileTheme_Earth = 0;
    public static final int cTileTheme_Air = 1;
    public static final int cTileTheme_Fire = 2;
    public static final int cTileTheme_Water = 3;

    public static final int cNumTileThemes = 4;

    public static final int cTileBorderU = 1;
    public static final int cTileBorderR = 2;
    public static final int cTileBorderD = 3;
    public static final int cTileBorderL = 8;

    // Properties
    public int Id;
    public int Theme;
    public boolean IsSolid;
    public boolean BorderU;
    public boolean BorderD;
    public boolean BorderL;
    public boolean BorderR;
    public byte R;
    public byte G;
    public byte B;
    public byte A;

    // Constructor
    public GameTile(int TileId, int TileTheme, boolean Solid, byte Alpha)
    {
        Id = TileId;
        Theme = TileTheme;
        IsSolid = Solid;
        BorderU = true;
        BorderD = true;
        BorderL = true;
        BorderR = true;

        // Space tiles get no borders, while every other id keeps all four.
        if (Id == cTileType_Space)
        {
            BorderU = false;
            BorderD = false;
            BorderL = false;
            BorderR = false;
        }

        // Each known theme sets a fixed RGB colour and stores the caller's Alpha. A theme outside
        // 0 to 3 matches no case, so R, G, B and A keep their default of 0.
        switch (Theme)
        {
            case cTileTheme_Earth:
                // Casting 150 to byte stores -106 with the same bits, so a reader that treats the
                // byte as unsigned still sees 150.
                R = (byte) 150;
                G = (byte) 75;
                B = (byte) 0;
                A = Alpha;
                break;

            case cTileTheme_Air:
                R = (byte) 128;
                G = (byte) 128;
                B = (byte) 255;
                A = Alpha;
                break;

            case cTileTheme_Fire:
                R = (byte) 255;
                G = (byte) 0;
                B = (byte) 0;
                A = Alpha;
                break;

            case cTileTheme_Water:
                R = (byte) 0;
                G = (byte) 0;
                B = (byte) 255;
                A = Alpha;
                break;
        }
    }
}
