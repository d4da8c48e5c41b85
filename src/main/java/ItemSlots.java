/**
 * Holds four two-dimensional slot positions, each created at the origin (0, 0) when an instance is
 * constructed.
 */
public final class ItemSlots
{
  private Point2D[] slots;

  public ItemSlots(int x, int y, int x2, int y2)
  {
    int[] offsetTable = { 0, -3, -6, 1, 3, 0, 1, 0, 6, 1, 0, 0, 1, 0, 0, 0 };

    int[] itemLayout = { -1, -1, -1, 3, -1, -1, 2, -1, -1, 1, -1, -1, 0, -1, -1, -1 };

    slots = new Point2D[4];
    for (int i = 0; i < 4; i++)
      slots[i] = new Point2D(0, 0);
  }
}
