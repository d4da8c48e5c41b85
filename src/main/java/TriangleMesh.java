/*
 * Stores filled map polygons as triangles and draws those that reach the clip area. addPolygon
 * records a group's map-space bounding box and color, then triangulate appends index triples to
 * triangleIndices; groupStarts[i] to groupStarts[i + 1] marks group i's share. Vertices are
 * indices into the owner's points, read through pointMapX/pointMapY for geometry and
 * pointScreenX/pointScreenY for drawing.
 */
import javax.microedition.lcdui.Graphics;

public final class TriangleMesh
{
    /**
     * Three consecutive entries form one triangle; 5000 entries hold at most 1666 triangles across
     * all groups.
     */
    private short[] triangleIndices;
    public short indexCount;
    private short[] groupStarts;
    private int[] groupBounds; // minX, minY, maxX, maxY
    private int[] groupColors;
    public short groupCount;
    private MapScreen owner;

    public TriangleMesh(MapScreen owner)
    {
        int[] palette = {
            16697005, 16764897, 13864636, 12375453, 16566650, 15498399, 16098402, 16759902, 13877086
        };
        this.owner = owner;
        triangleIndices = new short[5000];
        groupStarts = new short[301];
        // Four ints per group: minX, minY, maxX, maxY, for as many groups as groupColors holds.
        groupBounds = new int[400];
        groupColors = new int[100];
        indexCount = 0;
        groupCount = 0;
    }

    public final void paint(Graphics g)
    {
        ItemSlots dList = new ItemSlots(
            g.getClipWidth(), g.getClipHeight(), g.getClipX(), g.getClipY()
        );

        Point2D[] triPoints = new Point2D[]{
            new Point2D(0, 0), new Point2D(0, 0),
            new Point2D(0, 0), new Point2D(0, 0)
        };

        for (int i = 0; i < groupCount; i++)
        {
            // Bounds are stored in map units and converted with MapScreen.scaleX and scaleY on
            // every paint.
            int boundsMinX = MapScreen.scaleX(groupBounds[i * 4]);
            int boundsMinY = MapScreen.scaleY(groupBounds[i * 4 + 1]);
            int boundsMaxX = MapScreen.scaleX(groupBounds[i * 4 + 2]);
            int boundsMaxY = MapScreen.scaleY(groupBounds[i * 4 + 3]);
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            // Skips a group only when its box lies wholly left of, above, right of or below the
            // clip; touching edges count as overlap. Clip x 0 to 240 and box x 250 to 300 give 250
            // > 240, so it is skipped.
            if (boundsMaxX >= cx && boundsMaxY >= cy && boundsMinX <= cx + cw && boundsMinY <= cy + ch)
            {
                g.setColor(groupColors[i]);
                short start = groupStarts[i];
                short end = groupStarts[i + 1];
                for (int t = start; t < end; t += 3)
                {
                    g.fillTriangle(owner.pointScreenX(triangleIndices[t]), owner.pointScreenY(triangleIndices[t]),
                        owner.pointScreenX(triangleIndices[t + 1]), owner.pointScreenY(triangleIndices[t + 1]),
                        owner.pointScreenX(triangleIndices[t + 2]), owner.pointScreenY(triangleIndices[t + 2]));
                }
            }
        }
    }

    public final void addPolygon(short[] vertices, int color)
    {
        // Once 100 groups are stored, later polygons are dropped without notice.
        if (groupCount >= groupColors.length)
        {
            return;
        }

        // vertices[0] seeds the box, so vertices must not be empty.
        int x0 = owner.pointMapX(vertices[0]);
        int minX = x0;
        int maxX = x0;
        int y0 = owner.pointMapY(vertices[0]);
        int minY = y0;
        int maxY = y0;
        for (int i = 1; i < vertices.length; i++)
        {
            int px = owner.pointMapX(vertices[i]);
            if (minX > px) minX = px;
            if (maxX < px) maxX = px;
            int py = owner.pointMapY(vertices[i]);
            if (minY > py) minY = py;
            if (maxY < py) maxY = py;
        }

        groupBounds[groupCount * 4] = minX;
        groupBounds[groupCount * 4 + 1] = minY;
        groupBounds[groupCount * 4 + 2] = maxX;
        groupBounds[groupCount * 4 + 3] = maxY;
        groupColors[groupCount] = color;
        // The start is recorded before triangulating and the end after, so the range covers every
        // triangle that triangulate and its recursive splits add.
        groupStarts[groupCount++] = indexCount;
        triangulate(vertices);
        groupStarts[groupCount] = indexCount;
    }

    // Ear clipping from the leftmost vertex; splits the polygon when another vertex lies inside the ear
    private void triangulate(short[] vertices)
    {
        // Each pass clips one ear and drops one vertex, so an n-vertex polygon with no splits
        // yields n - 2 triangles.
        while (vertices.length > 2)
        {
            int leftmost = 0;
            int minX = owner.pointMapX(vertices[0]);
            for (int i = 1; i < vertices.length; i++)
            {
                int px = owner.pointMapX(vertices[i]);
                if (px < minX)
                {
                    // Strict less keeps the first vertex on ties. The leftmost vertex is a convex
                    // corner of a simple polygon, so its ear is valid unless another vertex lies
                    // inside.
                    leftmost = i;
                    minX = px;
                }
            }
            int v = leftmost;
            int vNext = (v + 1) % vertices.length;
            int vPrev = (v > 0) ? v - 1 : vertices.length - 1;
            int inner = -1;
            boolean hasInner = false;

            // A triangle has no other vertex that could intrude, so the check is skipped.
            if (vertices.length > 3)
            {
                for (int k = 0; k < vertices.length; k++)
                {
                    if (k == v || k == vNext || k == vPrev) continue;
                    int kx = owner.pointMapX(vertices[k]);
                    int ky = owner.pointMapY(vertices[k]);
                    int vx = owner.pointMapX(vertices[v]);
                    int vy = owner.pointMapY(vertices[v]);
                    int nx = owner.pointMapX(vertices[vNext]);
                    int ny = owner.pointMapY(vertices[vNext]);
                    int px = owner.pointMapX(vertices[vPrev]);
                    int py = owner.pointMapY(vertices[vPrev]);

                    boolean inTri = (kx >= minOf(vx, nx, px) && kx <= maxOf(vx, nx, px)
                        && ky >= minOf(vy, ny, py) && ky <= maxOf(vy, ny, py));

                    if (inTri)
                    {
                        // The vertex is inside when it lies on the same side of each edge as the
                        // opposite corner; a vertex on an edge counts as inside.
                        boolean s1 = sameSide(kx, ky, vx, vy, nx, ny, px, py);
                        boolean s2 = sameSide(kx, ky, nx, ny, vx, vy, px, py);
                        boolean s3 = sameSide(kx, ky, px, py, vx, vy, nx, ny);
                        inTri = s1 && s2 && s3;
                    }

                    if (inTri)
                    {
                        // Of the intruding vertices, the one with the smallest map x is kept, the
                        // first found on ties.
                        if (!hasInner)
                        {
                            hasInner = true;
                            inner = k;
                        } else if (owner.pointMapX(vertices[k]) < owner.pointMapX(vertices[inner]))
                        {
                            inner = k;
                        }
                    }
                }
            }

            if (hasInner)
            {
                int a = v;
                int b = inner;

                int splitSize;
                if (b < a)
                {
                    // The split runs from v forward to inner, both included: 8 vertices with a 6
                    // and b 2 give 5 entries, indices 6, 7, 0, 1, 2.
                    splitSize = vertices.length - a + b + 1;
                } else
                {
                    splitSize = b - a + 1;
                }

                // The rest runs from inner forward back to v, sharing both diagonal ends: 8 - 5 +
                // 2 = 5 entries, indices 2, 3, 4, 5, 6.
                int outerSize = vertices.length - splitSize + 2;

                short[] split1 = new short[splitSize];
                short[] outer = new short[outerSize];

                for (int i = 0; i < splitSize; i++)
                {
                    split1[i] = vertices[(a + i) % vertices.length];
                }

                for (int i = 0; i < outerSize; i++)
                {
                    outer[i] = vertices[(b + i) % vertices.length];
                }

                triangulate(split1);
                triangulate(outer);
                // Both halves are triangulated fully by the recursive calls, so this polygon is
                // finished.
                return;
            }

            triangleIndices[indexCount++] = vertices[v];
            triangleIndices[indexCount++] = vertices[vNext];
            triangleIndices[indexCount++] = vertices[vPrev];

            short[] newPoly = new short[vertices.length - 1];
            for (int k = 0, j = 0; k < vertices.length; k++)
            {
                if (k != v)
                {
                    newPoly[j++] = vertices[k];
                }
            }
            vertices = newPoly;
        }
    }

    private static boolean sameSide(int px, int py, int ax1, int ay1, int ax2, int ay2, int bx, int by)
    {
        // Multiplies the cross products of p and of a1 against the line a2 to b; a nonnegative
        // product means same side, or p on the line. Line (0,0) to (10,0), a1 (0,5), p (3,2): -20
        // times -50 is 1000, same side.
        return (long) ((px - ax2) * (by - ay2) - (bx - ax2) * (py - ay2))
            * (long) ((ax1 - ax2) * (by - ay2) - (bx - ax2) * (ay1 - ay2)) >= 0;
    }

    private static int minOf(int a, int b, int c)
    {
        return Math.min(Math.min(a, b), c);
    }

    private static int maxOf(int a, int b, int c)
    {
        return Math.max(Math.max(a, b), c);
    }
}
