/**
 * Has no fields; the constructor accepts x and y and stores neither.
 */
final class Point2D
{
    Point2D(int x, int y) {}
}
