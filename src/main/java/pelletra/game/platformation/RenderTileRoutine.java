/*
 * Callback given a tile and the x, y position at which it should be drawn.
 */
package pelletra.game.platformation;

interface RenderTileRoutine
{
    public abstract void Invoke(GameTile Tile, float x, float y);
}
