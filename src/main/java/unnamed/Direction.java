/*
 * Holds one grid step as column and row deltas.
 */
package unnamed;

public final class Direction
{  
  Direction(final int _dx, final int _dy)
  {
    this.dx = _dx;
    this.dy = _dy;
  }

  int dx;
  int dy;
}
