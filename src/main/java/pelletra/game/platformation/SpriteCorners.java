/*
 * Plain record of four int bounds and a wall flag for each corner, with no logic of its own.
 */
package pelletra.game.platformation;

public class SpriteCorners
{
    public int Up;
    public int Down;
    public int Left;
    public int Right;
    public boolean WallUL;
    public boolean WallUR;
    public boolean WallDL;
    public boolean WallDR;
}
