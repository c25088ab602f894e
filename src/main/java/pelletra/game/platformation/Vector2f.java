/*
 * Holds a mutable pair of float coordinates, set by the constructor and writable afterwards.
 */
package pelletra.game.platformation;

class Vector2f 
{
  public float x,y;
  public Vector2f(float aX, float aY) 
  {
    x = aX;
    y = aY;
  };
};
