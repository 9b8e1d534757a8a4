/*
 * Holds a mutable pair of integer grid coordinates, x and y.
 */
package unnamed;

final class Cell
{
  Cell(final int _x, final int _y)
  {
    this.x = _x;
    this.y = _y;
  }

  int x;
  int y;
}
