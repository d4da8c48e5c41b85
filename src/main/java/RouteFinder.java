/*
 * Keeps a road network as parallel per-edge arrays grouped by street, plus a grid index listing
 * the edges in each map cell. It uses them to draw roads, one-way arrows, district borders, street
 * names and the current route, to snap the cursor to an edge, and to find a route between two
 * snapped points. allocateArrays, then filling the edge arrays, then buildRegionIndex must come
 * before drawVisibleEdges, and configureWidths decides which road classes show at the current
 * zoom. Each drawVisibleEdges pass fills visibleEdges, which drawRoutes and snapToEdge read; the
 * snap fields feed setStartFromNearest and setEndFromNearest, which start run() on a new thread
 * once both ends exist. run() calls computeRoute, whose adjacency lists are built on first use,
 * and then buildDirections, leaving routeNodes and routeText for the drawing code.
 */
import javax.microedition.lcdui.Graphics;

public final class RouteFinder
  implements Runnable
{
  /**
   * Travel cost of each adjacency slot, lined up with adjTargets; Short.MAX_VALUE marks a blocked
   * arc.
   */
  public short[] adjCosts;
  /**
   * Start slot of each point's outgoing arcs: point p owns slots adjOffsets[p] .. adjOffsets[p +
   * 1] - 1, so the array has pointCount + 1 entries.
   */
  private short[] adjOffsets;
  /**
   * Point reached through each adjacency slot.
   */
  private short[] adjTargets;
  /**
   * Point index of each edge's first end; edge e joins edgeFrom[e] and edgeTo[e], and the view
   * turns point indexes into map or screen coordinates.
   */
  public short[] edgeFrom;
  public short[] edgeTo;
  /**
   * Low two bits give the road class (0..3), which indexes edgeWidths, edgeWeights and roadColors.
   * Bits 2-3 give the direction: 0 two-way, 1 from->to only, 2 to->from only. When both bits are
   * set (flags & 0xC == 12) the edge is a district border.
   */
  public byte[] edgeFlags;
  /**
   * Per-edge mark of the last drawing pass that collected the edge; compared with currentStamp so
   * an edge listed in several grid cells is taken once per pass.
   */
  private byte[] edgeStamps;
  private byte currentStamp;
  public short edgeCount;
  /**
   * Edge indexes grouped by grid cell: cell c owns regionEdges[regionOffsets[c]] ..
   * regionEdges[regionOffsets[c + 1] - 1], and an edge is listed in each cell its segment crosses.
   */
  private short[] regionEdges;
  private short[] regionOffsets;
  /**
   * Side of a square grid cell, in map units.
   */
  private short cellSize = 2560;
  private int regionCols;
  private int regionRows;
  public String[] streetNames;
  /**
   * Edges are grouped by street: street s owns edges streetFirstEdge[s] .. streetFirstEdge[s + 1] - 1, so this
   * array has one extra entry at the end.
   */
  public short[] streetFirstEdge;
  public short streetCount;
  /**
   * Route as point indexes ordered from the end point back to the start, followed by -1;
   * routeLength counts the points before the -1.
   */
  public short[] routeNodes;
  /**
   * Edge of each route leg: index routeLength is the start edge, index 0 the end edge, and index n
   * in between joins routeNodes[n] and routeNodes[n - 1].
   */
  public short[] routeEdges;
  public int routeLength;
  public String routeText;
  /**
   * Point on the last snapped edge closest to the probe, in map units, copied from
   * Geometry.nearestX and nearestY after segmentDistance.
   */
  public short snapX;
  public short snapY;
  /**
   * Midpoint of the last snapped edge, in map units.
   */
  public short nearMidX;
  public short nearMidY;
  public short startX;
  public short startY;
  /**
   * Edge the start point lies on, or -1 when no start is set; startX and startY are in map units.
   */
  public short startEdge;
  public short endX;
  public short endY;
  public short endEdge;
  /**
   * Edge last found by findNearestEdge or snapToEdge, or -1 after a failed snap.
   */
  public short nearestEdge;
  /**
   * Set true when a search starts; clearing it from another thread makes computeRoute return null
   * at its next queue step.
   */
  public boolean searching;
  /**
   * Queue position the running search has reached.
   */
  public int searchProgress;
  /**
   * Ordinary road edges collected by the last drawVisibleEdges; snapToEdge searches only these.
   */
  private short[] visibleEdges;
  private short visibleCount;
  /**
   * Border edges collected by the last pass, in a fixed array of 4000 slots.
   */
  private short[] districtEdges;
  private short districtCount;
  /**
   * Line width in pixels of each road class at the current zoom, set by configureWidths; 0 hides
   * that class.
   */
  private int[] edgeWidths = new int[4];
  /**
   * Per-class divisor used as a speed when turning a length into seconds, both for search costs
   * and for the route time.
   */
  private int[] edgeWeights = { 5, 15, 25, 30 };
  private MapScreen view;
  /**
   * Street indexes chosen for labels in the current pass, at most 100.
   */
  private short[] labelNodes = new short[100];
  /**
   * Scratch polyline for one street label: screen points and the point indexes they came from, at
   * most 100 points.
   */
  private short[] polyX = new short[100];
  private short[] polyY = new short[100];
  private short[] polyNodes = new short[100];

  public RouteFinder(MapScreen view)
  {
    this.view = view;
  }

  /**
   * edgeCount and streetCount must be set before this is called. visibleEdges needs no more than
   * edgeCount slots because the stamp admits each edge once per pass.
   */
  public final void allocateArrays()
  {
    this.edgeFrom = new short[this.edgeCount];
    this.edgeTo = new short[this.edgeCount];
    this.edgeFlags = new byte[this.edgeCount];
    this.edgeStamps = new byte[this.edgeCount];
    this.streetNames = new String[this.streetCount];
    this.streetFirstEdge = new short[this.streetCount + 1];
    this.visibleEdges = new short[this.edgeCount];
    // This size does not follow edgeCount; a pass that finds more than 4000 border edges raises an
    // index exception, which drawVisibleEdges catches, ending collection for that pass.
    this.districtEdges = new short[4000];
  }

  /**
   * Compares the edge's screen bounding box with the rectangle, edges included, so a diagonal edge
   * whose box touches the view counts as visible even if the segment itself misses it.
   */
  private boolean intersectsRect(int edge, int left, int top, int width, int height)
  {
    int x1 = this.view.pointScreenX(this.edgeFrom[edge]);
    int y1 = this.view.pointScreenY(this.edgeFrom[edge]);
    int x2 = this.view.pointScreenX(this.edgeTo[edge]);
    int y2 = this.view.pointScreenY(this.edgeTo[edge]);
    if ((Math.max(x1, x2) >= left) && (Math.max(y1, y2) >= top) && (Math.min(x1, x2) <= left + width) && (Math.min(y1, y2) <= top + height))
      return true;

    return false;
  }

  public final void drawVisibleEdges(int left, int top, int width, int height, int zoom, Graphics g)
  {
    RouteFinder finder = this;
    // The view rectangle is unscaled to map units and divided by cellSize, and each bound is
    // clamped into the grid, so a view partly off the map still reads valid cells.
    int firstCol;
    if ((firstCol = MapScreen.unscaleX(left) / finder.cellSize) < 0)
      firstCol = 0;

    if (firstCol >= finder.regionCols)
      firstCol = finder.regionCols - 1;

    int lastCol;
    if ((lastCol = MapScreen.unscaleX(left + width) / finder.cellSize) < 0)
      lastCol = 0;

    if (lastCol >= finder.regionCols)
      lastCol = finder.regionCols - 1;

    int firstRow;
    if ((firstRow = MapScreen.unscaleY(top) / finder.cellSize) < 0)
      firstRow = 0;

    if (firstRow >= finder.regionRows)
      firstRow = finder.regionRows - 1;

    int lastRow;
    if ((lastRow = MapScreen.unscaleY(top + height) / finder.cellSize) < 0)
      lastRow = 0;

    if (lastRow >= finder.regionRows)
      lastRow = finder.regionRows - 1;

    finder.visibleCount = 0;
    finder.districtCount = 0;
    // the stamp marks edges already collected in this pass; all marks are cleared when it wraps
    if (finder.currentStamp == 127) {
      // -128 is never used as a stamp, so after this reset no edge matches until it is collected
      // again; new arrays hold 0, so the first pass moves the stamp from 0 to 1.
      finder.currentStamp = -127;
      for (int n = 0; n < finder.edgeCount; n++)
        finder.edgeStamps[n] = -128;
    }
    else {
      finder.currentStamp = (byte)(finder.currentStamp + 1);
    }
    try {
      for (int row = firstRow; row <= lastRow; row++)
        for (int col = firstCol; col <= lastCol; col++)
        {
          // A cell's slice ends where the next cell's starts, which is why regionOffsets has one
          // extra entry.
          short cellStart = finder.regionOffsets[(row * finder.regionCols + col)];
          short cellEnd = finder.regionOffsets[(row * finder.regionCols + col + 1)];
          for (int n = cellStart; n < cellEnd; n++) {
            if (finder.edgeStamps[finder.regionEdges[n]] != finder.currentStamp) {
              finder.edgeStamps[finder.regionEdges[n]] = finder.currentStamp;
              // Border edges are kept whatever their class width; other edges are kept only when
              // their class is drawn at this zoom and their box meets the view.
              if ((finder.edgeFlags[finder.regionEdges[n]] & 0xC) == 12) {
                if (finder.intersectsRect(finder.regionEdges[n], left, top, width, height))
                  finder.districtEdges[(finder.districtCount++)] = finder.regionEdges[n];

              }
              else if ((finder.edgeWidths[(finder.edgeFlags[finder.regionEdges[n]] & 0x3)] > 0) && (finder.intersectsRect(finder.regionEdges[n], left, top, width, height)))
                finder.visibleEdges[(finder.visibleCount++)] = finder.regionEdges[n];

            }

          }

        }

    }
    catch (Exception e)
    {
      // An exception during collection stops it here; edges gathered so far are still drawn below.
      System.out.println(new StringBuffer().append("district line :").append(finder.districtCount).toString());
    }
    // Roads are painted first, then the route line over them, then arrows and names on top.
    drawRoutes(g);
    if (finder.routeNodes != null) {
      drawRouteLine(g);
    }
    g.setColor(MapScreen.roadOutlineColor);
    for (int n = 0; n < finder.visibleCount; n++) {
      int direction;
      // Only one-way edges get arrows: direction 1 points from edgeFrom to edgeTo and 2 the other
      // way, while 0 is two-way and 3 a border.
      if (((direction = finder.edgeFlags[finder.visibleEdges[n]] >> 2 & 0x3) == 0) || (direction == 3))
        continue;

      short fromPoint;
      short toPoint;
      if (direction == 1) {
        fromPoint = finder.edgeFrom[finder.visibleEdges[n]];
        toPoint = finder.edgeTo[finder.visibleEdges[n]];
      }
      else {
        fromPoint = finder.edgeTo[finder.visibleEdges[n]];
        toPoint = finder.edgeFrom[finder.visibleEdges[n]];
      }

      int x1 = finder.view.pointScreenX(fromPoint);
      int y1 = finder.view.pointScreenY(fromPoint);
      int x2 = finder.view.pointScreenX(toPoint);
      int y2 = finder.view.pointScreenY(toPoint);
      // Skipped when both ends land on the same pixel, which also keeps drawArrow from dividing by
      // zero.
      if ((x1 != x2) || (y1 != y2))
      {
        drawArrow(x1, y1, x2, y2, g);
      }
    }
    int labelCount = 0;
    for (int n = 0; n < finder.visibleCount; n++) {
      int roadWidth;
      // Only classes 10 pixels or wider get names: class 3 at zoom 5, classes 2 and 3 at zoom 6,
      // and all four at zoom 7.
      if ((roadWidth = finder.edgeWidths[(finder.edgeFlags[finder.visibleEdges[n]] & 0x3)]) >= 10) {
        short street = finder.findStreetOfEdge(finder.visibleEdges[n]);
        if (labelCount >= 100) {
          System.out.println("out of array draw name");
          break;
        }
        labelCount = Geometry.addUnique(street, finder.labelNodes, labelCount);
      }
    }
    for (int n = 0; n < labelCount; n++)
      finder.drawStreetName(finder.labelNodes[n], g);
  }

  /**
   * Draws a street's name along its edges, chaining consecutive edges into one polyline while each
   * edge starts at the point where the previous one ended; for edges a-b, b-c, d-e it labels a, b,
   * c and then d, e.
   */
  private void drawStreetName(int street, Graphics g)
  {
    int count = 0;
    String name = this.streetNames[street];
    short firstEdge = this.streetFirstEdge[street];
    short endEdge = this.streetFirstEdge[(street + 1)];
    for (int edge = firstEdge; edge < endEdge; edge++) {
      short fromPoint = this.edgeFrom[edge];
      short toPoint = this.edgeTo[edge];
      if (count == 0) {
        this.polyX[0] = (short)this.view.pointScreenX(fromPoint);
        this.polyY[0] = (short)this.view.pointScreenY(fromPoint);
        this.polyNodes[0] = fromPoint;
        count++;
      }
      else if (this.polyNodes[(count - 1)] != fromPoint) {
        // the polyline is broken here: draw what was collected and start a new one
        DrawUtil.drawLabelAlongPath(name, this.polyX, this.polyY, count, g);
        this.polyX[0] = (short)this.view.pointScreenX(fromPoint);
        this.polyY[0] = (short)this.view.pointScreenY(fromPoint);
        this.polyNodes[0] = fromPoint;
        count = 1;
      }
      this.polyX[count] = (short)this.view.pointScreenX(toPoint);
      this.polyY[count] = (short)this.view.pointScreenY(toPoint);
      this.polyNodes[count] = toPoint;
      count++;
      // The next edge would write past the 100-slot scratch arrays, so the chain stops here and
      // later edges of the street get no label.
      if (count == this.polyX.length) {
        break;
      }
    }

    DrawUtil.drawLabelAlongPath(name, this.polyX, this.polyY, count, g);
  }

  /**
   * Draws arrowheads along a screen segment, pointing from (x1, y1) to (x2, y2), stepping along
   * the longer axis: one every 32 pixels, each a 12-pixel stroke plus two strokes from its
   * midpoint, one pixel to either side, meeting at the tip. Callers pass distinct ends, so the
   * longer-axis difference is never zero.
   */
  private static void drawArrow(int x1, int y1, int x2, int y2, Graphics g)
  {
    int dx = x2 - x1;
    int dy = y2 - y1;
    int step = 12;
    int spacing = 32;
    if (Math.abs(dx) > Math.abs(dy)) {
      // Going left flips step and spacing, so count = dx / spacing stays positive.
      if (x2 < x1) {
        step = -12;
        spacing = -32;
      }

      // For (0, 0) to (100, 50): rise is 12 * 50 / 100 = 6, count is 100 / 32 = 3, and arrows
      // start at (16, 8), (48, 24) and (80, 40).
      int rise = step * dy / dx;
      int count = dx / spacing;
      int px = x1 + (spacing >> 1);
      int py = y1 + (spacing >> 1) * dy / dx;
      for (int n = 0; n < count; n++) {
        g.drawLine(px, py, px + step, py + rise);
        g.drawLine(px + (step >> 1), py + (rise >> 1) - 1, px + step, py + rise);
        g.drawLine(px + (step >> 1), py + (rise >> 1) + 1, px + step, py + rise);
        px += spacing;
        // y is recomputed from x on each step instead of added up, so rounding does not build up
        // along the segment.
        py = y1 + (px - x1) * dy / dx;
      }

    }
    else
    {
      if (y2 < y1) {
        step = -12;
        spacing = -32;
      }

      int shift = step * dx / dy;
      int count = dy / spacing;
      int py = y1 + (spacing >> 1);
      int px = x1 + (spacing >> 1) * dx / dy;
      for (int n = 0; n < count; n++) {
        g.drawLine(px, py, px + shift, py + step);
        g.drawLine(px + (shift >> 1) + 1, py + (step >> 1), px + shift, py + step);
        g.drawLine(px + (shift >> 1) - 1, py + (step >> 1), px + shift, py + step);
        py += spacing;
        px = x1 + (py - y1) * dx / dy;
      }
    }
  }

  /**
   * Paints visible roads in two passes, outlines at full width and then fills two pixels narrower
   * in the class color, so each fill covers the outlines of roads that join it; border edges are
   * drawn last.
   */
  private void drawRoutes(Graphics g)
  {
    g.setColor(MapScreen.roadOutlineColor);
    for (int n = 0; n < this.visibleCount; n++) {
      short edge = this.visibleEdges[n];
      int roadWidth;
      // Roads of width 5 or less get no outline; a width of 4 shows only a 2-pixel fill and 3 a
      // 1-pixel fill.
      if ((roadWidth = this.edgeWidths[(this.edgeFlags[edge] & 0x3)]) > 5) {
        short fromPoint = this.edgeFrom[edge];
        short toPoint = this.edgeTo[edge];
        DrawUtil.drawRoadOutline(this.view.pointScreenX(fromPoint), this.view.pointScreenY(fromPoint), this.view.pointScreenX(toPoint), this.view.pointScreenY(toPoint), roadWidth, g);
      }
    }

    for (int n = 0; n < this.visibleCount; n++) {
      short edge = this.visibleEdges[n];
      int roadWidth = this.edgeWidths[(this.edgeFlags[edge] & 0x3)] - 2;
      g.setColor(MapScreen.roadColors[(this.edgeFlags[edge] & 0x3)]);
      if (roadWidth > 0) {
        short fromPoint = this.edgeFrom[edge];
        short toPoint = this.edgeTo[edge];
        DrawUtil.drawThickLine(this.view.pointScreenX(fromPoint), this.view.pointScreenY(fromPoint), this.view.pointScreenX(toPoint), this.view.pointScreenY(toPoint), roadWidth, g);
      }
    }

    g.setColor(MapScreen.districtColor);
    for (int n = 0; n < this.districtCount; n++) {
      short edge = this.districtEdges[n];
      short fromPoint = this.edgeFrom[edge];
      short toPoint = this.edgeTo[edge];
      DrawUtil.drawBorderLine(this.view.pointScreenX(fromPoint), this.view.pointScreenY(fromPoint), this.view.pointScreenX(toPoint), this.view.pointScreenY(toPoint), g);
    }
  }

  /**
   * Draws the route as 2-pixel lines from the end point to routeNodes[0], between consecutive
   * route points, and from the last point to the start point; with routeLength 0 it joins start
   * and end directly.
   */
  private void drawRouteLine(Graphics g) {
    if (this.routeNodes == null) {
      return;
    }
    g.setColor(13369599);
    if (this.routeLength == 0) {
      DrawUtil.drawThickLine(MapScreen.scaleX(this.startX), MapScreen.scaleY(this.startY), MapScreen.scaleX(this.endX), MapScreen.scaleY(this.endY), 2, g);
    }
    else {
      DrawUtil.drawThickLine(this.view.pointScreenX(this.routeNodes[0]), this.view.pointScreenY(this.routeNodes[0]), MapScreen.scaleX(this.endX), MapScreen.scaleY(this.endY), 2, g);
      int n;
      // Stops at the -1 mark or at routeLength, whichever comes first; n - 1 is then the route
      // point nearest the start.
      for (n = 1; (n < this.routeLength) && 
        (this.routeNodes[n] > -1); n++) {
        DrawUtil.drawThickLine(this.view.pointScreenX(this.routeNodes[n]), this.view.pointScreenY(this.routeNodes[n]), this.view.pointScreenX(this.routeNodes[(n - 1)]), this.view.pointScreenY(this.routeNodes[(n - 1)]), 2, g);
      }

      DrawUtil.drawThickLine(MapScreen.scaleX(this.startX), MapScreen.scaleY(this.startY), this.view.pointScreenX(this.routeNodes[(n - 1)]), this.view.pointScreenY(this.routeNodes[(n - 1)]), 2, g);
    }
  }

  public final void drawStartMarker(Graphics g) {
    int x = MapScreen.scaleX(this.startX);
    int y = MapScreen.scaleY(this.startY);
    this.view.places.placeIcons.draw(0, x - 15, y - 19, 0, g);
  }

  public final void drawEndMarker(Graphics g) {
    int x = MapScreen.scaleX(this.endX);
    int y = MapScreen.scaleY(this.endY);
    this.view.places.placeIcons.draw(1, x - 15, y - 19, 0, g);
  }

  /**
   * Scans every edge, not only the visible ones, for the one closest to the cursor in map units.
   * Only a strictly smaller distance replaces the best, so on a tie the lower edge index wins, and
   * each improvement rewrites the snap fields and the title; with no edges the snap fields keep
   * their old values.
   */
  public final void findNearestEdge() {
    int best = Integer.MAX_VALUE;
    // The cursor is in pixels relative to the view, so the view offset is added before unscaling
    // to map units.
    int cursorX = MapScreen.unscaleX(this.view.offsetX + this.view.canvas.cursor.x);
    int cursorY = MapScreen.unscaleY(this.view.offsetY + this.view.canvas.cursor.y);
    System.out.println(new StringBuffer().append(" before find near  : x = ").append(cursorX).append(" y = ").append(cursorY).toString());
    for (short edge = 0; edge < this.edgeCount; edge = (short)(edge + 1)) {
      short fromPoint = this.edgeFrom[edge];
      short toPoint = this.edgeTo[edge];
      int x1 = this.view.pointMapX(fromPoint);
      int y1 = this.view.pointMapY(fromPoint);
      int x2 = this.view.pointMapX(toPoint);
      int y2 = this.view.pointMapY(toPoint);
      int dist;
      if ((dist = Geometry.segmentDistance(x1, y1, x2, y2, cursorX, cursorY)) < best) {
        best = dist;
        this.snapX = (short)Geometry.nearestX;
        this.snapY = (short)Geometry.nearestY;
        this.nearMidX = (short)((x1 + x2) / 2);
        this.nearMidY = (short)((y1 + y2) / 2);
        short street = findStreetOfEdge(edge);
        this.view.canvas.setTitle(this.streetNames[street]);
        System.out.println(new StringBuffer().append(" name way snap : ").append(this.streetNames[street]).toString());
        this.nearestEdge = edge;
      }
    }

    System.out.println(new StringBuffer().append(" after find near : x = ").append(this.snapX).append(" y = ").append(this.snapY).toString());
  }

  /**
   * Takes the last snap as the start, scanning all edges first when no snap is held, and starts a
   * search only once both start and end edges are set.
   */
  public final void setStartFromNearest()
  {
    if (this.nearestEdge == -1) {
      findNearestEdge();
    }
    if (this.nearestEdge != -1) {
      this.startEdge = this.nearestEdge;
      this.startX = this.snapX;
      this.startY = this.snapY;
      this.view.needsRedraw = true;
    }
    if ((this.startEdge == -1) || (this.endEdge == -1)) {
      return;
    }
    startRouteThread();
  }

  /**
   * Same steps as setStartFromNearest, applied to the end point.
   */
  public final void setEndFromNearest() {
    if (this.nearestEdge == -1) {
      findNearestEdge();
    }
    if (this.nearestEdge != -1) {
      this.endEdge = this.nearestEdge;
      this.endX = this.snapX;
      this.endY = this.snapY;
      this.view.needsRedraw = true;
    }
    if ((this.startEdge == -1) || (this.endEdge == -1)) {
      return;
    }
    startRouteThread();
  }

  // binary search for the street whose edge range contains the given edge
  public final short findStreetOfEdge(short edge) {
    // high starts at streetCount - 1, so the extra last entry of streetFirstEdge is never probed.
    int low = 0;
    int high = this.streetCount - 1;
    while (low <= high) {
      int mid = (low + high) / 2;
      if (this.streetFirstEdge[mid] == edge) {
        return (short)mid;
      }
      if (this.streetFirstEdge[mid] < edge) {
        low = mid + 1;
      }
      if (this.streetFirstEdge[mid] > edge) {
        high = mid - 1;
      }
    }
    // When there is no exact match, this returns the last street that starts before the edge. For
    // streetFirstEdge {0, 4, 9, 12}, edge 6 ends with high = 1.
    return (short)high;
  }

  /**
   * Tests only the edges collected by the last drawVisibleEdges and takes the first one within
   * range, not the nearest. On a miss nearestEdge becomes -1, so setStartFromNearest and
   * setEndFromNearest fall back to a scan of all edges.
   */
  public final boolean snapToEdge(int screenX, int screenY)
  {
    int radius;
    // maxDist is radius squared and shrinks as zoomLevel grows: at level 3 the radius is 1120 >> 3
    // = 140 and maxDist 19600.
    int maxDist = (radius = 1120 >> MapScreen.zoomLevel) * radius;
    int mapX = MapScreen.unscaleX(screenX);
    int mapY = MapScreen.unscaleY(screenY);
    for (int n = 0; n < this.visibleCount; n++) {
      short edge = this.visibleEdges[n];
      short fromPoint = this.edgeFrom[edge];
      short toPoint = this.edgeTo[edge];
      int x1 = this.view.pointMapX(fromPoint);
      int y1 = this.view.pointMapY(fromPoint);
      int x2 = this.view.pointMapX(toPoint);
      int y2 = this.view.pointMapY(toPoint);
      int dist;
      if ((dist = Geometry.segmentDistance(x1, y1, x2, y2, mapX, mapY)) <= maxDist) {
        this.snapX = (short)Geometry.nearestX;
        this.snapY = (short)Geometry.nearestY;
        this.nearMidX = (short)((x1 + x2) / 2);
        this.nearMidY = (short)((y1 + y2) / 2);
        short street = findStreetOfEdge(edge);
        this.view.canvas.setTitle(this.streetNames[street]);
        this.nearestEdge = edge;
        return true;
      }
    }
    this.nearestEdge = -1;
    return false;
  }

  /**
   * Compares with ==, so a street is found only when given the same String object held in
   * streetNames, not an equal copy. On a match it centers the view on the midpoint of the street's
   * first edge and returns the street index; otherwise -1.
   */
  public final short findStreetByName(String name) {
    for (int n = 0; n < this.streetCount; n++) {
      if (this.streetNames[n] == name) {
        short fromPoint = this.edgeFrom[this.streetFirstEdge[n]];
        short toPoint = this.edgeTo[this.streetFirstEdge[n]];
        int midX = (this.view.pointMapX(fromPoint) + this.view.pointMapX(toPoint)) / 2;
        int midY = (this.view.pointMapY(fromPoint) + this.view.pointMapY(toPoint)) / 2;
        this.view.centerOn(midX, midY);
        this.view.canvas.setTitle(name);
        return (short)n;
      }
    }
    return -1;
  }

  /**
   * Sets each road class's pixel width for the current zoom level; higher levels widen roads and
   * show lesser classes. A level outside 1..7 leaves the widths as they were, and drawing uses the
   * old widths until this is called after a zoom change.
   */
  public final void configureWidths() {
    switch (MapScreen.zoomLevel) {
    case 1:
      this.edgeWidths[0] = 0; this.edgeWidths[1] = 0; this.edgeWidths[2] = 0; this.edgeWidths[3] = 4;
      break;
    case 2:
      this.edgeWidths[0] = 0; this.edgeWidths[1] = 0; this.edgeWidths[2] = 0; this.edgeWidths[3] = 4;
      break;
    case 3:
      this.edgeWidths[0] = 0; this.edgeWidths[1] = 0; this.edgeWidths[2] = 3; this.edgeWidths[3] = 5;
      break;
    case 4:
      this.edgeWidths[0] = 0; this.edgeWidths[1] = 4; this.edgeWidths[2] = 7; this.edgeWidths[3] = 9;
      break;
    case 5:
      this.edgeWidths[0] = 4; this.edgeWidths[1] = 7; this.edgeWidths[2] = 9; this.edgeWidths[3] = 12;
      break;
    case 6:
      this.edgeWidths[0] = 7; this.edgeWidths[1] = 9; this.edgeWidths[2] = 12; this.edgeWidths[3] = 13;
      break;
    case 7:
      this.edgeWidths[0] = 10; this.edgeWidths[1] = 12; this.edgeWidths[2] = 13; this.edgeWidths[3] = 15;
      break;
    }
  }

  /**
   * Runs one search between the current start and end points. It picks the point at which to leave
   * the start edge and the point at which to enter the end edge, runs computeRoute, trims the
   * result and builds the directions text when a route exists. routeNodes is cleared first, so
   * drawing shows no route while the search runs.
   */
  public final synchronized void run()
  {
    System.out.println(" start find path ");
    RouteFinder finder = this;

    short startOther = -1;
    short endOther = -1;
    finder.routeNodes = null;
    int startDir = finder.edgeFlags[finder.startEdge] >> 2 & 0x3;
    int endDir = finder.edgeFlags[finder.endEdge] >> 2 & 0x3;
    if (finder.startEdge == finder.endEdge) {
      // Both distances are measured from the edge's from end: on a from->to edge, a start 10 units
      // from it and an end 30 units away gives 10 <= 30, so no search is needed.
      int startDist = Geometry.distance(finder.startX, finder.startY, finder.view.pointMapX(finder.edgeFrom[finder.startEdge]), finder.view.pointMapY(finder.edgeFrom[finder.startEdge]));
      int endDist = Geometry.distance(finder.endX, finder.endY, finder.view.pointMapX(finder.edgeFrom[finder.startEdge]), finder.view.pointMapY(finder.edgeFrom[finder.startEdge]));
      // both points on the same edge and reachable along its direction
      if ((startDir == 0) || ((startDir == 1) && (startDist <= endDist)) || ((startDir == 2) && (startDist >= endDist)))
      {
        // The one-element {-1} array with routeLength 0 makes drawRouteLine join start and end
        // directly; routeText and the toolbar are not updated on this path.
        finder.routeNodes = new short[1];
        finder.routeNodes[0] = -1;
        finder.routeLength = 0;
        finder.view.needsRedraw = true;

        return;
      }
    }
    short sourcePoint;
    // On a two-way start edge the search leaves from the end with the smaller sum of distances to
    // the start and end points, and startOther keeps the other end; a one-way edge can only be
    // left at its exit, edgeTo for direction 1 and edgeFrom for direction 2.
    if (startDir == 0) {
      int viaFrom = Geometry.distance(finder.startX, finder.startY, finder.view.pointMapX(finder.edgeFrom[finder.startEdge]), finder.view.pointMapY(finder.edgeFrom[finder.startEdge])) + Geometry.distance(finder.endX, finder.endY, finder.view.pointMapX(finder.edgeFrom[finder.startEdge]), finder.view.pointMapY(finder.edgeFrom[finder.startEdge]));

      int viaTo = Geometry.distance(finder.startX, finder.startY, finder.view.pointMapX(finder.edgeTo[finder.startEdge]), finder.view.pointMapY(finder.edgeTo[finder.startEdge])) + Geometry.distance(finder.endX, finder.endY, finder.view.pointMapX(finder.edgeTo[finder.startEdge]), finder.view.pointMapY(finder.edgeTo[finder.startEdge]));

      sourcePoint = viaFrom < viaTo ? finder.edgeFrom[finder.startEdge] : finder.edgeTo[finder.startEdge];

      startOther = viaFrom < viaTo ? finder.edgeTo[finder.startEdge] : finder.edgeFrom[finder.startEdge];
    }
    else if (startDir == 1) {
      sourcePoint = finder.edgeTo[finder.startEdge];
    }
    else
    {
      sourcePoint = finder.edgeFrom[finder.startEdge];
    }
    short targetPoint;
    // The end edge is entered at its entry end when one-way, edgeFrom for direction 1 and edgeTo
    // for direction 2, or at the end chosen by the same sum when two-way, with endOther set to the
    // far end.
    if (endDir == 0) {
      int viaFrom = Geometry.distance(finder.startX, finder.startY, finder.view.pointMapX(finder.edgeFrom[finder.endEdge]), finder.view.pointMapY(finder.edgeFrom[finder.endEdge])) + Geometry.distance(finder.endX, finder.endY, finder.view.pointMapX(finder.edgeFrom[finder.endEdge]), finder.view.pointMapY(finder.edgeFrom[finder.endEdge]));

      int viaTo = Geometry.distance(finder.startX, finder.startY, finder.view.pointMapX(finder.edgeTo[finder.endEdge]), finder.view.pointMapY(finder.edgeTo[finder.endEdge])) + Geometry.distance(finder.endX, finder.endY, finder.view.pointMapX(finder.edgeTo[finder.endEdge]), finder.view.pointMapY(finder.edgeTo[finder.endEdge]));

      targetPoint = viaFrom < viaTo ? finder.edgeFrom[finder.endEdge] : finder.edgeTo[finder.endEdge];

      endOther = viaFrom < viaTo ? finder.edgeTo[finder.endEdge] : finder.edgeFrom[finder.endEdge];
    }
    else if (endDir == 1) {
      targetPoint = finder.edgeFrom[finder.endEdge];
    }
    else
    {
      targetPoint = finder.edgeTo[finder.endEdge];
    }
    System.out.println(new StringBuffer().append("bat dau search ").append(sourcePoint).append(" ").append(targetPoint).toString());
    // When no path is found, routeNodes is null and routeLength is 0. In that case no directions
    // are built, the route key is not lit and no route line is drawn.
    finder.routeNodes = finder.computeRoute(sourcePoint, targetPoint);
    // drop end points that only run back along the start or end edge
    if (finder.routeLength > 1) {
      // routeNodes runs from the end back to the start, so routeLength - 1 is the source and
      // routeLength - 2 the point after it; if that is startOther the route doubles back along the
      // start edge, and the source is dropped by moving the -1 mark one place in. For one-way
      // edges startOther stays -1 and matches no point.
      if (finder.routeNodes[(finder.routeLength - 2)] == startOther) {
        finder.routeNodes[(finder.routeLength - 1)] = -1;
        finder.routeLength -= 1;
      }
      if ((finder.routeLength > 1) && (finder.routeNodes[1] == endOther)) {
        // The copy moves routeLength entries, including the -1 mark at routeLength, one place
        // toward index 0, dropping the target so the route enters at endOther.
        System.arraycopy(finder.routeNodes, 1, finder.routeNodes, 0, finder.routeLength);
        finder.routeLength -= 1;
      }
    }
    if (finder.routeNodes != null)
      finder.buildDirections();
    finder.view.needsRedraw = true;
    // The toolbar highlight shows whether a route exists.
    finder.view.canvas.toolbar.setHighlighted(finder.routeNodes != null);
    if (finder.routeNodes != null) {}
  }

  private void startRouteThread()
  {
    // A search still running stops at its next step; run() is synchronized, so the new one waits
    // for it to end and two searches never share the route state.
    this.searching = false;
    new Thread(this).start();
  }

  /**
   * Heading of a route leg in Geometry.direction's units, in travel order: leg routeLength runs
   * from the start point to the first route point, leg 0 from routeNodes[0] to the end point, and
   * leg n from routeNodes[n] to routeNodes[n - 1].
   */
  private int legHeading(int index)
  {
    if (index == this.routeLength)
      return Geometry.direction(this.startX, this.startY, this.view.pointMapX(this.routeNodes[(this.routeLength - 1)]), this.view.pointMapY(this.routeNodes[(this.routeLength - 1)]));

    if (index == 0)
      return Geometry.direction(this.view.pointMapX(this.routeNodes[index]), this.view.pointMapY(this.routeNodes[index]), this.endX, this.endY);

    return Geometry.direction(this.view.pointMapX(this.routeNodes[index]), this.view.pointMapY(this.routeNodes[index]), this.view.pointMapX(this.routeNodes[(index - 1)]), this.view.pointMapY(this.routeNodes[(index - 1)]));
  }

  /**
   * Length in map units of the legs as legHeading numbers them; index routeLength reads
   * routeNodes[routeLength - 1], so routeLength must be at least 1.
   */
  private int segmentLength(int index)
  {
    if (index == this.routeLength)
      return Geometry.distance(this.startX, this.startY, this.view.pointMapX(this.routeNodes[(this.routeLength - 1)]), this.view.pointMapY(this.routeNodes[(this.routeLength - 1)]));

    if (index == 0)
      return Geometry.distance(this.endX, this.endY, this.view.pointMapX(this.routeNodes[index]), this.view.pointMapY(this.routeNodes[index]));

    return Geometry.distance(this.view.pointMapX(this.routeNodes[index]), this.view.pointMapY(this.routeNodes[index]), this.view.pointMapX(this.routeNodes[(index - 1)]), this.view.pointMapY(this.routeNodes[(index - 1)]));
  }

  /**
   * Turns the route into text: it finds the edge of each leg, walks the legs in travel order from
   * index routeLength down to 0, and writes a street name with its length each time the street
   * changes, followed by a turn word taken from the change in heading. The total length and travel
   * time are then put in front.
   */
  private void buildDirections()
  {
    short street = 0;
    this.routeEdges = new short[this.routeLength + 1];
    System.out.println("to here");
    for (int n = this.routeLength; n >= 0; n--) {
      this.routeEdges[n] = 0;
      if (n == this.routeLength) {
        this.routeEdges[n] = this.startEdge;
      }
      else if (n == 0) {
        this.routeEdges[n] = this.endEdge;
      }
      else
      {
        short nodeA = this.routeNodes[n];
        short nodeB = this.routeNodes[(n - 1)];
        this.routeEdges[n] = -1;
        // Middle legs are matched by a scan of all edges in either orientation, costing edgeCount
        // checks per leg; the first matching edge is taken, and -1 stays when none joins the two
        // points.
        for (short edge = 0; edge < this.edgeCount; edge = (short)(edge + 1)) {
          if (((this.edgeFrom[edge] == nodeA) && (this.edgeTo[edge] == nodeB)) || ((this.edgeFrom[edge] == nodeB) && (this.edgeTo[edge] == nodeA))) {
            this.routeEdges[n] = edge;
            break;
          }
        }

      }

    }
    System.out.println("to here");
    this.routeText = new StringBuffer().append(Texts.straightText).append(" ").toString();
    // The start leg's edge gives the first street name.
    short currentStreet = findStreetOfEdge(this.routeEdges[this.routeLength]);
    if (this.routeLength == 0) {
      int directDist = Geometry.distance(this.startX, this.startY, this.endX, this.endY);
      // unitsPerKm is map units per km: a value * 100 / unitsPerKm gives tens of metres, and
      // the appended "0" turns it into metres. With unitsPerKm 1000 and a length of 2345, the
      // text reads "2340 m".
      String text = this.routeText; this.routeText = new StringBuffer(String.valueOf(text)).append(this.streetNames[currentStreet]).append(" ").append(directDist * 100 / this.view.unitsPerKm).append("0 m").toString();
      return;
    }
    // legLength sums the current street's legs, starting with the leg from the start point;
    // doneLength holds the length of the streets already written.
    int legLength = segmentLength(this.routeLength);
    int doneLength = 0;

    for (int n = this.routeLength - 1; n >= 0; n--) {
      // A leg on a different street closes the previous one: its name and length are written, then
      // the turn word, and this leg's length is added after the switch, so it counts toward the
      // new street.
      if ((street = findStreetOfEdge(this.routeEdges[n])) != currentStreet)
      {
        String text = this.routeText; this.routeText = new StringBuffer(String.valueOf(text)).append(this.streetNames[currentStreet]).append(" ").append(legLength * 100 / this.view.unitsPerKm).append("0 m, ").toString();
        doneLength += legLength;
        legLength = 0;
        // change of heading between the two segments decides the turn text
        switch (legHeading(n + 1) - legHeading(n))
        {
        case -3:
        case -2:
        case -1:
        case 5:
        case 6:
        case 7:
          {
            String prefix = this.routeText; this.routeText = new StringBuffer(String.valueOf(prefix)).append(Texts.turnLeftText).append(" ").toString();
            break;
          }
        case -7:
        case -6:
        case -5:
        case 1:
        case 2:
        case 3:
          {
            String prefix = this.routeText; this.routeText = new StringBuffer(String.valueOf(prefix)).append(Texts.turnRightText).append(" ").toString();
            break;
          }
        case 0:
          {
            String prefix = this.routeText; this.routeText = new StringBuffer(String.valueOf(prefix)).append(Texts.straightText).append(" ").toString();
            break;
          }
        }

        currentStreet = street;
      }
      legLength += segmentLength(n);
    }
    // street here is that of leg 0, whose edge is the end edge.
    String text = this.routeText; this.routeText = new StringBuffer(String.valueOf(text)).append(this.streetNames[street]).append(" ").append(legLength * 100 / this.view.unitsPerKm).append("0 m").toString();

    int totalLength = doneLength + legLength;
    int totalTime = 0;
    for (int n = 0; n <= this.routeLength; n++) {
      // Each leg's time is truncated on its own: a 500-unit leg at unitsPerKm 1000 on a class with
      // weight 5 takes 500 * 3600 / 1000 / 5 = 360 seconds.
      totalTime += segmentLength(n) * 3600 / this.view.unitsPerKm / this.edgeWeights[(this.edgeFlags[this.routeEdges[n]] & 0x3)];
    }
    // The total is shown in km with one decimal: 2345 units at unitsPerKm 1000 reads "2.3 Km".
    // The time is the sum of costs in seconds, divided by 60.
    this.routeText = new StringBuffer().append(Texts.totalText).append(" ").append(totalLength / this.view.unitsPerKm).append(".").append(totalLength % this.view.unitsPerKm * 10 / this.view.unitsPerKm).append(" Km (").append(totalTime / 60).append("'): \n").append(this.routeText).toString();
  }

  /**
   * Builds the grid index in two passes over registerEdgeCells: the first counts each cell's edges
   * into regionOffsets[cell + 1], and a running sum turns the counts into start offsets; the
   * second writes edge indexes, using cellFill as a per-cell cursor. Both passes must visit the
   * same cells for each edge, or entries would land in the wrong slices.
   */
  public final void buildRegionIndex()
  {
    // Columns and rows round up to cover the whole map: a width of 10000 units gives 10000 / 2560
    // = 3 with a remainder, so 4 columns.
    this.regionCols = (this.view.mapWidthUnits / this.cellSize + (this.view.mapWidthUnits % this.cellSize > 0 ? 1 : 0));
    this.regionRows = (this.view.mapHeightUnits / this.cellSize + (this.view.mapHeightUnits % this.cellSize > 0 ? 1 : 0));
    int cellCount = this.regionRows * this.regionCols;
    short[] cellFill = new short[cellCount + 1];
    this.regionOffsets = new short[cellCount + 1];
    for (int n = 0; n <= cellCount; n++) {
      this.regionOffsets[n] = 0;
      cellFill[n] = 0;
    }
    System.out.println(new StringBuffer().append(" calLine Region : ").append(cellCount).toString());
    // first pass counts edges per cell, second pass fills the cells
    for (int n = 0; n < this.edgeCount; n++) {
      registerEdgeCells(n, this.regionOffsets, true);
    }
    // Offsets are shorts, so the total number of cell entries must stay within 32767.
    for (int n = 1; n <= cellCount; n++) {
      this.regionOffsets[n] = (short)(this.regionOffsets[(n - 1)] + this.regionOffsets[n]);
    }
    this.regionEdges = new short[this.regionOffsets[cellCount]];
    for (int n = 0; n < this.edgeCount; n++)
      registerEdgeCells(n, cellFill, false);
  }

  /**
   * Lists the edge in each grid cell its segment passes through, walking cell boundaries along the
   * axis on which it spans more cells. At each boundary it computes the row (or column) where the
   * line crosses and adds that cell, adds the cell before the boundary when the row changed, and
   * at the last column adds the end point's own cell if the line arrives from another row.
   */
  private void registerEdgeCells(int edge, short[] counts, boolean countOnly)
  {
    short fromPoint = this.edgeFrom[edge];
    short toPoint = this.edgeTo[edge];
    int x1 = this.view.pointMapX(fromPoint);
    int y1 = this.view.pointMapY(fromPoint);
    int x2 = this.view.pointMapX(toPoint);
    int y2 = this.view.pointMapY(toPoint);
    // Equal spans take the column walk; when both ends share one cell the loop below does not run,
    // so dx is never used as a divisor while zero.
    if (Geometry.abs(x1 / this.cellSize - x2 / this.cellSize) >= Geometry.abs(y1 / this.cellSize - y2 / this.cellSize)) {
      if (x1 > x2) {
        int swap = x1; x1 = x2; x2 = swap;
        swap = y1; y1 = y2; y2 = swap;
      }
      // dx and dy are both negated, which leaves their ratio, the slope, unchanged.
      int dx = x1 - x2;
      int dy = y1 - y2;
      int col = x1 / this.cellSize;
      int row = y1 / this.cellSize;
      addCell(row, col, edge, counts, countOnly);
      int prevRow = row;
      for (col++; col <= x2 / this.cellSize; col++) {
        // With cellSize 2560 and an edge from (1000, 1000) to (6000, 4000): at column 1 the row is
        // (1000 + 1560 * 3000 / 5000) / 2560 = 0, at column 2 it is (1000 + 2472) / 2560 = 1, so
        // cells (row 0, col 0), (0, 1), (1, 2) and (1, 1) are listed.
        int rowAt = (y1 + (col * this.cellSize - x1) * dy / dx) / this.cellSize;
        addCell(rowAt, col, edge, counts, countOnly);
        if (prevRow != rowAt)
          addCell(rowAt, col - 1, edge, counts, countOnly);
        prevRow = rowAt;
        if ((col == x2 / this.cellSize) && (rowAt != y2 / this.cellSize))
          addCell(y2 / this.cellSize, col, edge, counts, countOnly);
      }
    }
    else
    {
      if (y1 > y2) {
        int swap = x1; x1 = x2; x2 = swap;
        swap = y1; y1 = y2; y2 = swap;
      }
      int dx = x1 - x2;
      int dy = y1 - y2;
      int col = x1 / this.cellSize;
      int row = y1 / this.cellSize;
      addCell(row, col, edge, counts, countOnly);
      int prevCol = col;
      for (row++; row <= y2 / this.cellSize; row++) {
        int colAt = (x1 + (row * this.cellSize - y1) * dx / dy) / this.cellSize;
        addCell(row, colAt, edge, counts, countOnly);
        if (prevCol != colAt)
          addCell(row - 1, colAt, edge, counts, countOnly);
        prevCol = colAt;
        if ((row == y2 / this.cellSize) && (colAt != x2 / this.cellSize))
          addCell(row, x2 / this.cellSize, edge, counts, countOnly);
      }
    }
  }

  /**
   * Cells outside the grid are skipped. In counting mode a cell's count goes to counts[cell + 1]
   * so the later running sum yields start offsets; in fill mode the edge goes to the cell's start
   * offset plus its cursor, and the cursor moves on.
   */
  private void addCell(int row, int col, int edge, short[] counts, boolean countOnly)
  {
    int cell = row * this.regionCols + col;
    if ((row < 0) || (row >= this.regionRows) || (col < 0) || (col >= this.regionCols))
    {
      return;
    }
    if (countOnly) {
      counts[(cell + 1)] = (short)(counts[(cell + 1)] + 1);
    }
    else {
      this.regionEdges[(this.regionOffsets[cell] + counts[cell]++)] = (short)edge;
    }
  }

  // cheapest-first search; the queue is kept sorted by cost from the source
  private short[] computeRoute(short source, short target)
  {
    // parents, queue and costs are indexed by queue position, not by point: entry i holds a point,
    // its cost from the source and the point it was reached from. Positions below head are
    // settled, and from head to tail - 1 they stay sorted by cost; each point enters the queue
    // once, so pointCount slots suffice.
    short[] parents = new short[this.view.pointCount];
    short[] queue = new short[this.view.pointCount];
    short[] costs = new short[this.view.pointCount];
    int head = 0;
    int tail = 1;

    // adjacency lists are built on the first search
    if ((this.adjTargets == null) || (this.adjCosts == null))
    {
      RouteFinder finder = this;
      finder.adjOffsets = new short[finder.view.pointCount + 1];
      short[] fill = new short[finder.view.pointCount + 1];
      System.out.print("Tinh ma tra ke");
      for (int n = 0; n <= finder.view.pointCount; n++) {
        finder.adjOffsets[n] = 0;
        fill[n] = 0;
      }
      // Counts each point's outgoing arcs into adjOffsets[point + 1]: a two-way edge gives one arc
      // from each end, direction 1 one from edgeFrom, direction 2 one from edgeTo, and direction 3
      // none.
      for (int n = 0; n < finder.edgeCount; n++) {
        int direction;
        if ((direction = finder.edgeFlags[n] >> 2 & 0x3) == 0)
          finder.adjOffsets[(finder.edgeFrom[n] + 1)] += 1;
        else if (direction == 1)
          finder.adjOffsets[(finder.edgeFrom[n] + 1)] += 1;
        if (direction == 0)
          finder.adjOffsets[(finder.edgeTo[n] + 1)] += 1;
        else if (direction == 2) {
          finder.adjOffsets[(finder.edgeTo[n] + 1)] += 1;
        }

      }

      // The running sum turns the counts into start slots; fill then serves as each point's write
      // cursor.
      for (int n = 1; n <= finder.view.pointCount; n++) {
        finder.adjOffsets[n] = (short)(finder.adjOffsets[(n - 1)] + finder.adjOffsets[n]);
      }
      finder.adjTargets = new short[finder.adjOffsets[finder.view.pointCount]];
      finder.adjCosts = new short[finder.adjTargets.length];
      for (int n = 0; n < finder.edgeCount; n++) {
        int x1 = finder.view.pointMapX(finder.edgeFrom[n]);
        int y1 = finder.view.pointMapY(finder.edgeFrom[n]);
        int x2 = finder.view.pointMapX(finder.edgeTo[n]);
        int y2 = finder.view.pointMapY(finder.edgeTo[n]);
        // The cost is in seconds: km * 3600 / weight, with edgeWeights used as speeds. For 2000
        // units at unitsPerKm 1000 with weight 25: 7200 / 25 = 288.
        int cost = Geometry.distance(x1, y1, x2, y2) * 3600 / finder.view.unitsPerKm / finder.edgeWeights[(finder.edgeFlags[n] & 0x3)];

        int direction = finder.edgeFlags[n] >> 2 & 0x3;
        // incidents at an end or the middle of the edge slow it down or block it
        for (int ev = 0; ev < finder.view.places.eventCount; ev++) {
          if (((x1 == finder.view.places.eventXs[ev]) && (y1 == finder.view.places.eventYs[ev])) || ((x2 == finder.view.places.eventXs[ev]) && (y2 == finder.view.places.eventYs[ev])) || (((x1 + x2) / 2 == finder.view.places.eventXs[ev]) && ((y1 + y2) / 2 == finder.view.places.eventYs[ev])))
          {
            // Incidents match only on exact integer coordinates; a type 1 incident adds 600
            // seconds, and a type 2 incident, checked after it, blocks the edge.
            if (finder.view.places.eventTypes[ev] == 1) {
              cost += 600;
            }
            if (finder.view.places.eventTypes[ev] == 2) {
              // Short.MAX_VALUE marks the edge as blocked, and the search skips it.
              cost = Short.MAX_VALUE;
            }
          }
        }
        if ((direction == 0) || (direction == 1))
        {
          // The built lists keep the incident costs of the time they were made; reset() clears
          // adjTargets, so the next search rebuilds them.
          finder.adjCosts[(finder.adjOffsets[finder.edgeFrom[n]] + fill[finder.edgeFrom[n]])] = (short)cost;

          finder.adjTargets[(finder.adjOffsets[finder.edgeFrom[n]] + fill[finder.edgeFrom[n]]++)] = finder.edgeTo[n];
        }
        if ((direction == 0) || (direction == 2))
        {
          finder.adjCosts[(finder.adjOffsets[finder.edgeTo[n]] + fill[finder.edgeTo[n]])] = (short)cost;

          finder.adjTargets[(finder.adjOffsets[finder.edgeTo[n]] + fill[finder.edgeTo[n]]++)] = finder.edgeFrom[n];
        }
      }
    }

    queue[0] = source;
    this.routeLength = 0;
    this.searching = true;
    // Each step settles the cheapest waiting point at head; with costs in order, the target's cost
    // is final once it reaches head.
    for (; head < tail; head++)
    {
      this.searchProgress = head;
      if (!this.searching) {
        return null;
      }
      short node;
      if ((node = queue[head]) == target)
      {
        // walk the parent links back to the source
        int pathSize = 0;
        int walk = node;
        // parents holds points, not positions, so each parent is found by scanning back for its
        // queue entry; a parent always sits before its child, since a point is only inserted after
        // the head that reached it. path[0] ends up as the target and the last filled slot as the
        // source.
        for (int n = head; n >= 0; n--) {
          if (queue[n] == walk) {
            pathSize++;
            walk = parents[n];
          }
        }
        short[] path = new short[pathSize + 1];
        walk = node;
        int filled = 0;
        for (int n = head; n >= 0; n--) {
          if (queue[n] == walk) {
            path[(filled++)] = queue[n];
            walk = parents[n];
          }
        }
        path[filled] = -1;
        this.routeLength = filled;
        System.out.println(new StringBuffer().append("npath=").append(filled).toString());

        // Clearing searching here also marks the search as finished.
        this.searching = false;
        return path;
      }

      // Arcs marked Short.MAX_VALUE are skipped.
      for (int slot = this.adjOffsets[node]; slot < this.adjOffsets[(node + 1)]; slot++) {
        if (this.adjCosts[slot] != Short.MAX_VALUE)
        {
          short next = this.adjTargets[slot];
          short newCost = (short)(costs[head] + this.adjCosts[slot]);
          int pos;
          // Looks for next in the queue. Found with a cost no higher, nothing changes; found
          // waiting behind head with a higher cost, it moves forward, the entries between its new
          // and old places shifting up by one over the old entry, so tail stays the same; found at
          // or before head, it is left as is.
          for (pos = 0; pos < tail; pos++)
          {
            if (queue[pos] != next) {
              continue;
            }
            if (costs[pos] <= newCost)
              break;
            if (pos > head)
            {
              int ins;
              for (ins = pos - 1; (ins > head) && (costs[ins] > newCost); ins--) {
                parents[(ins + 1)] = parents[ins];
                queue[(ins + 1)] = queue[ins];
                costs[(ins + 1)] = costs[ins];
              }

              parents[(ins + 1)] = node; queue[(ins + 1)] = next; costs[(ins + 1)] = newCost;
              break;
            }

            System.out.println("co van de can xem lai o day");

            break;
          }

          // A new point is inserted by the same shift from the tail, never before head + 1, and
          // tail grows by one.
          if (pos == tail)
          {
            int ins;
            for (ins = tail - 1; (ins > head) && (costs[ins] > newCost); ins--) {
              parents[(ins + 1)] = parents[ins];
              queue[(ins + 1)] = queue[ins];
              costs[(ins + 1)] = costs[ins];
            }

            parents[(ins + 1)] = node; queue[(ins + 1)] = next; costs[(ins + 1)] = newCost;
            tail++;
          }
        }
      }
    }
    // No path: clearing searching marks the search as finished here too.
    this.searching = false;
    return null;
  }

  /**
   * Drops the loaded graph, street data and any route, and sets the start, end and nearest edges
   * to -1 so no search starts until both points are chosen again.
   */
  public final void reset()
  {
    this.edgeCount = 0;
    this.edgeFrom = null;
    this.edgeTo = null;
    this.edgeFlags = null;
    this.adjOffsets = null;
    this.adjTargets = null;
    this.streetNames = null;
    this.streetFirstEdge = null;
    this.streetCount = 0;
    this.routeNodes = null;
    this.routeText = null;
    this.startEdge = (this.endEdge = this.nearestEdge = -1);
    this.endEdge = (this.startEdge = -1);
  }
}
