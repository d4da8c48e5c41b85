/*
 * Loads a binary city map into point, edge, street and polygon arrays shared with routeLayer and
 * areaLayer, then renders it into a screen-sized cacheImage that paint copies to the screen over a
 * background grid. Positions pass through three spaces. Raw point shorts shifted by half of
 * mapOriginX and mapOriginY give map units, scaleX and scaleY turn map units into scaled pixels by
 * zoomLevel, and subtracting offsetX and offsetY gives screen pixels. Keys zoom about the cursor,
 * set route start and end points, and run an animation that moves the view two pixels per paint
 * along the found route. Until loadMap sets mapLoaded, paint draws only the grid, and places is
 * assigned only in loadMap.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen {
    private static int fillColor = 0xe1e1e1;
    public static int districtColor = 0xff9b66;
    public static int roadOutlineColor = 0xbcb2a1;
    public static int[] roadColors = { 0xffffff, 0xffffff, 0xfffa73, 0xffd173 };
    /**
     * Raw x of each point as read by loadMap, pointCount entries; pointMapX adds half of
     * mapOriginX to give map units.
     */
    public short[] pointX;

    /**
     * Raw y of each point; pointMapY subtracts it from half of mapOriginY, so y is flipped.
     */
    public short[] pointY;

    public short pointCount;

    /**
     * Map extent in map units from the header; updateViewBounds scales it by zoom into viewWidth
     * and viewHeight.
     */
    public short mapWidthUnits;
    public short mapHeightUnits;

    /**
     * Map extent in scaled pixels at the current zoom, recomputed after each zoom change;
     * clampView and drawMiniMap compare it with the screen size.
     */
    private int viewWidth;
    private int viewHeight;

    public MapMenuAction mapMenu;
    public UserListAction userMenu;

    /**
     * Menu currently open, or null when none; key -5 sets it to userMenu or mapMenu and a later
     * press hides it and sets it back to null.
     */
    public ItemList activeMenu;

    public MessagePanel messagePanel;

    public GameScreen canvas;

    /**
     * Screen-sized offscreen image holding the rendered map; its top-left corner sits at scaled
     * pixel (cacheX, cacheY).
     */
    private Image cacheImage;

    public RouteFinder routeLayer;

    public PlaceStore places;

    private TriangleMesh areaLayer;

    /**
     * Scaled-pixel position of the screen's top-left corner, so a screen x plus offsetX gives a
     * scaled map pixel.
     */
    public int offsetX;
    public int offsetY;

    /**
     * Static, so the static helpers and every instance share the size set by the most recent
     * constructor.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Shift used by scaleX and unscaleX; handleKey only moves it within 1 to 7, and at 7 one map
     * unit is one pixel.
     */
    public static int zoomLevel;

    /**
     * Where and at which zoom cacheImage was last drawn; redrawCache compares the position with
     * the offsets, and advanceRoute compares cachedZoom with zoomLevel, to decide on a redraw.
     */
    private int cacheX;
    private int cacheY;
    private int cachedZoom;
    private int cacheWidth;
    private int cacheHeight;
    private int panOffset = 0;
    public boolean mapLoaded = false;
    /**
     * Spacing in scaled pixels of the background grid lines drawn by paint.
     */
    private int gridStep = 64;

    /**
     * Map units per kilometre, set to 895 in loadMap and then read from the header;
     * updateZoomLabel sizes the scale bar from it.
     */
    public int unitsPerKm;

    public String mapName;

    public String plFileName;

    public boolean loaded = false;

    /**
     * Top-left corner of the load progress bar, placed below the logo.
     */
    private int progressX;

    private int progressY;

    private PulseIndicator zoomPulse;

    /**
     * Index into routeNodes of the segment being animated, counted down by advanceRoute; -1 means
     * no animation.
     */
    public int routeIndex;

    /**
     * Scaled-pixel endpoints of the current route segment and the animated point moving between
     * them.
     */
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int curX;
    private int curY;
    /**
     * Street index of the current route segment, used to pick the title.
     */
    private int routeStreet;

    /**
     * Read right after the first section marker; pointLon, pointLat, lonToMapX and latToMapY
     * combine them with the map origin.
     */
    private int lonOffset;
    private int latOffset;
    private int lonScale;
    private int latScale;

    /**
     * Half of each origin is applied to raw points: with 30000, raw x 0 becomes map x 15000 and
     * raw y 0 becomes map y 15000 with y flipped.
     */
    public int mapOriginX = 30000;
    public int mapOriginY = 30000;

    /**
     * Makes redrawCache repaint even when the offset is unchanged; set after loading, zooming and
     * clearing the selection, and cleared once the cache is redrawn.
     */
    public boolean needsRedraw;

    public boolean showAreas = true;

    /**
     * While true, handleKey passes every key to messagePanel instead of the map.
     */
    public boolean chatOpen;

    /**
     * The given height, not the canvas's own height, becomes screenHeight, and the cache image is
     * made that size; routeLayer and areaLayer are created before any map data exists.
     */
    public MapScreen(GameScreen canvas, int height) {
        String bundledMaps[] = {
            "TP.HCM.map", "HaNoi.map", "Hue.map", "VungTau.map"
        };
        mapName = "danang.map";
        screenWidth = canvas.screenWidth;
        screenHeight = height;
        routeLayer = new RouteFinder(this);
        areaLayer = new TriangleMesh(this);
        this.canvas = canvas;
        cacheWidth = screenWidth;
        cacheHeight = screenHeight;
        cacheImage = Image.createImage(cacheWidth, cacheHeight);
        zoomPulse = new PulseIndicator(screenWidth, screenHeight);
        activeMenu = null;
        messagePanel = new MessagePanel(this);
        chatOpen = false;
        mapMenu = new MapMenuAction(this);
        userMenu = new UserListAction(this);
    }

    /**
     * Loads the map named by mapName, drawing a logo and progress bar as it goes. The stream is
     * read strictly in order: header, points, edges, nodes, polygons. Each section is closed by
     * the marker 1234. A wrong marker releases the reader and returns before mapLoaded is set.
     */
    public final void loadMap(boolean fromStore, Graphics g) {
        DataReader reader = null;

        if (mapName == null || mapName.compareTo("") == 0) {
            return;
        }
        // The place file name is the map name plus .pl, so danang.map gives danang.map.pl, passed
        // to PlaceStore after the map data.
        plFileName = (new StringBuffer(String.valueOf(mapName))).append(".pl").toString();

        Image image = NetUtil.loadImage("/logo.png");
        final int imageWidth = image.getWidth();
        final int imageHeight = image.getHeight();
        // The splash fill reaches Toolbar.buttonSize below screenHeight, which is why the clip
        // covers the whole canvas.
        g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight + Toolbar.buttonSize);
        g.drawImage(image, (screenWidth - imageWidth) / 2, (screenHeight - imageHeight) / 2, 0);
        // Centres the 64-pixel bar horizontally and puts it 4 pixels below the logo; the flush
        // shows the splash before the blocking read starts.
        progressX = (screenWidth - 64) / 2;
        progressY = ((screenHeight - imageHeight) / 2 + imageHeight) + 4;
        canvas.flushGraphics();
        unitsPerKm = 895;

        try {
            // fromStore reads a record named mapName, otherwise the bundled resource "/" plus
            // mapName, such as /danang.map.
            if (fromStore) {
                reader = new DataReader(Unpacker.unpack(NetUtil.readRecord(mapName)));
            } else {
                reader = new DataReader(Unpacker.unpack(NetUtil.readResource((new StringBuffer()).append("/").append(mapName).toString())));
            }
            System.gc();
        } catch (Exception unpackError) {
            // fall back to reading the data uncompressed
            try {
                if (fromStore) {
                    reader = new DataReader(NetUtil.readRecord(mapName));
                } else {
                    reader = new DataReader(NetUtil.readResource((new StringBuffer()).append("/").append(mapName).toString()));
                }
            } catch (Exception e) {
                // If both reads fail, the alert shows the unpacking error rather than the raw
                // read's. reader stays null, so the method returns below.
                canvas.navigator.showAlert(unpackError.toString(), canvas);
                e.printStackTrace();
                mapLoaded = false;
            }
        }
        System.gc();
        if (reader == null) {
            return;
        }
        try {
            // file signature
            if (reader.readShort() != 8405) {
                reader.release();
                return;
            }
            String name = reader.readUtf();
            // The stored name is read to move the stream on, but the splash label shows the fixed
            // name.
            name = "danang.map";
            g.setColor(0xffffff);
            g.setFont(Fonts.labelFont);
            g.drawString(name, screenWidth / 2, (((screenHeight - imageHeight) / 2 + imageHeight) + 15), Graphics.TOP | Graphics.HCENTER);

            // Header order: width, height, units per km, point, edge, street and polygon counts,
            // then one short that is skipped.
            mapWidthUnits = reader.readShort();
            mapHeightUnits = reader.readShort();
            unitsPerKm = reader.readShort();
            pointCount = reader.readShort();
            routeLayer.edgeCount = reader.readShort();
            routeLayer.streetCount = reader.readShort();
            int polygonCount = reader.readShort();
            reader.readShort();
            System.out.println((new StringBuffer("Header: ")).append(name).append(" np:").append(pointCount).append(" nl:").append(routeLayer.edgeCount).append(" nw:").append(routeLayer.streetCount).append(" nply:").append(polygonCount).toString());
            // Arrays are sized from the header counts, and allocateArrays must follow the
            // edgeCount and streetCount reads just above it.
            pointX = new short[pointCount];
            pointY = new short[pointCount];
            routeLayer.allocateArrays();

            // every section ends with the marker 1234
            if (reader.readShort() != 1234) {
                reader.release();
                System.out.println("test1...error");
                canvas.navigator.showAlert("Loi file du lieu");
                return;
            }

            lonOffset = reader.readInt();
            latOffset = reader.readInt();
            lonScale = reader.readInt();
            latScale = reader.readInt();

            drawProgress(0, g);
            int n;
            // Points are stored as interleaved x, y shorts.
            for (n = 0; n < pointCount; n++) {
                pointX[n] = reader.readShort();
                pointY[n] = reader.readShort();
            }

            if (reader.readShort() != 1234) {
                reader.release();
                System.out.println("test2...error");
                canvas.navigator.showAlert("Loi file du lieu");
                return;
            }
            drawProgress(20, g);
            System.gc();
            // Each edge record is two shorts and a byte, in the order from, to, flags.
            for (n = 0; n < routeLayer.edgeCount; n++) {
                routeLayer.edgeFrom[n] = reader.readShort();
                routeLayer.edgeTo[n] = reader.readShort();
                routeLayer.edgeFlags[n] = reader.readByte();
            }

            if (reader.readShort() != 1234) {
                reader.release();
                System.out.println("test3...error");
                canvas.navigator.showAlert("Loi file du lieu");
                return;
            }
            drawProgress(40, g);
            // Each street record is a UTF name followed by the index of its first edge; n ends at
            // streetCount for the end bound written below.
            for (n = 0; n < routeLayer.streetCount; n++) {
                routeLayer.streetNames[n] = reader.readUtf();
                routeLayer.streetFirstEdge[n] = reader.readShort();
            }

            // Writes one slot past the last node, so streetFirstEdge must hold streetCount + 1 entries;
            // the extra slot holds edgeCount as an end bound. With zero nodes this writes slot 0.
            routeLayer.streetFirstEdge[n] = routeLayer.edgeCount;
            if (n > 0) {
                routeLayer.streetNames[n - 1] = "";
            }
            if (reader.readShort() != 1234) {
                reader.release();
                System.out.println("test4...error");
                canvas.navigator.showAlert("Loi file du lieu");
                return;
            }

            g.drawString(GameScreen.statusText, 20, 4, 0);
            drawProgress(60, g);
            // groupCount is reset so addPolygon starts a fresh set of areas.
            areaLayer.groupCount = 0;
            for (n = 0; n < polygonCount; n++) {
                // Each polygon record is three colour bytes, a short count and that many shorts;
                // the bytes combine as 0xRRGGBB, so 0x12, 0x34, 0x56 give 0x123456.
                int red = NetUtil.toUnsigned(reader.readByte());
                int green = NetUtil.toUnsigned(reader.readByte());
                int blue = NetUtil.toUnsigned(reader.readByte());
                short polygon[] = new short[reader.readShort()];

                reader.readShorts(polygon);
                areaLayer.addPolygon(polygon, (red << 16) | (green << 8) | blue);
            }
            if (reader.readShort() != 1234) {
                reader.release();
                System.out.println("test5...error");
                canvas.navigator.showAlert("Loi file du lieu");
                return;
            }

            drawProgress(70, g);
            // A sixth marker follows the fifth directly, with no data between them.
            if (reader.readShort() != 1234) {
                reader.release();
                System.out.println("test6...error");
                canvas.navigator.showAlert("Loi file du lieu");
                return;
            }
            // The map stream is finished here; PlaceStore reads plFileName from the same kind of
            // source, record or resource.
            reader.release();
            places = new PlaceStore(this, fromStore, plFileName);
            places.reloadEnabledTypes();
            GameScreen.statusText = "Load  place complete";
            drawProgress(80, g);
            reader.release();
            // The region index is built only after every edge has been read.
            routeLayer.buildRegionIndex();
            drawProgress(100, g);

            // A view kept from an earlier load is left alone; only a zero offset, as on the first
            // load, centres on the map.
            if (offsetX == 0 && offsetY == 0) {
                centerOn(mapWidthUnits / 2, mapHeightUnits / 2);
            }
            canvas.setTitle(null);
            mapLoaded = true;
            routeLayer.configureWidths();
            updateViewBounds();
            updateZoomLabel();
            // Offset plus cursor gives scaled pixels, and unscaling turns them back into map units
            // for the left label.
            int cx = unscaleX(offsetX + canvas.cursor.x);
            int cy = unscaleY(offsetY + canvas.cursor.y);
            canvas.leftLabel = (new StringBuffer(String.valueOf(cx))).append(",").append(cy).toString();
            // Mode 0 moves the cursor along with any correction, so it stays over the same map
            // point.
            clampView(0);
        } catch (Exception exception) {
            canvas.navigator.showAlert(exception.toString(), canvas);
            exception.printStackTrace();
            mapLoaded = false;
        }
        if (reader != null) {
            reader.release();
        }

        // This runs after a success or a caught exception, but the early returns on a bad
        // signature or marker skip it.
        needsRedraw = true;
        canvas.toolbar.dirty = true;
        System.out.println((new StringBuffer("free:")).append(Runtime.getRuntime().freeMemory()).toString());
        canvas.client.initialize();
    }

    /**
     * The background grid is always drawn, so the screen is not blank before a map loads.
     * Everything else waits until mapLoaded is set.
     */
    public final void paint(Graphics g) {
        g.setColor(0xeeeeee);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xdddddd);
        // Lines fall every gridStep scaled pixels, shifted by the offset so they scroll with the
        // map: with offsetX 10 and step 64, they fall at -10, 54 and 118.
        for (int i = 0; (i * gridStep) - offsetX < screenWidth; i++) {
            g.drawLine((i * gridStep) - offsetX, 0, (i * gridStep) - offsetX, screenHeight);
        }

        for (int j = 0; (j * gridStep) - offsetY < screenHeight; j++) {
            g.drawLine(0, (j * gridStep) - offsetY, screenWidth, (j * gridStep) - offsetY);
        }

        if (!mapLoaded) {
            return;
        }
        // Advances the route animation once per frame, and cancels it when no route exists.
        if (routeIndex > -1) {
            if (routeLayer.routeNodes == null) {
                routeIndex = -1;
            } else {
                // step the cursor two pixels along the current route segment
                if (routeIndex >= 0) {
                    // The step is taken on the longer axis, and the other coordinate follows by
                    // proportion. From (0,0) to (10,4), curX 2 gives curY 0 and curX 6 gives curY
                    // 2. The divisor is the larger axis, which is non-zero because a zero-length
                    // segment is skipped first.
                    int dx = endX - startX;
                    int dy = endY - startY;
                    if (dx == 0 && dy == 0) {
                        advanceRoute();
                    } else if ((Math.abs(dx) > Math.abs(dy))) {
                        if (endX > startX) {
                            curX += 2;
                            curY = startY + ((curX - startX) * dy) / dx;
                            if (curX >= endX) {
                                advanceRoute();
                            }
                        } else {
                            curX -= 2;
                            curY = startY + ((curX - startX) * dy) / dx;
                            if (curX <= endX) {
                                advanceRoute();
                            }
                        }
                    } else if (endY > startY) {
                        curY += 2;
                        curX = startX + ((curY - startY) * dx) / dy;
                        if (curY >= endY) {
                            advanceRoute();
                        }
                    } else {
                        curY -= 2;
                        curX = startX + ((curY - startY) * dx) / dy;
                        if (curY <= endY) {
                            advanceRoute();
                        }
                    }
                }
                // Keeps the animated point at screen centre with the cursor on it, then clamps;
                // the cache is redrawn when withinView reports the point outside the cached
                // rectangle.
                offsetX = curX - screenWidth / 2;
                offsetY = curY - screenHeight / 2;
                routeLayer.nearestEdge = -1;
                canvas.setCursor(screenWidth / 2, screenHeight / 2);
                clampView(0);
                if (!GeoUtil.withinView(canvas.cursor.x + offsetX, canvas.cursor.y + offsetY, cacheX, cacheY, cacheWidth, cacheHeight)) {
                    redrawCache();
                }
            }
        }
        
        // After this translation, scaled-pixel coordinates land on screen, and the cache is drawn
        // at its own scaled position.
        g.translate(-offsetX, -offsetY);
        g.drawImage(cacheImage, cacheX, cacheY, 0);
        g.setColor(0xff0000);
        // Two nested squares of 10 and 8 pixels mark the point snapped onto the nearest edge.
        if (routeLayer.nearestEdge > -1) {
            g.drawRect(scaleX(routeLayer.snapX) - 5, scaleY(routeLayer.snapY) - 5, 10, 10);
            g.drawRect(scaleX(routeLayer.snapX) - 4, scaleY(routeLayer.snapY) - 4, 8, 8);
        }
        if (places.selectedIndex > -1) {
            places.drawSelectedPlace(g);
        }
        zoomPulse.paint(offsetX, offsetY, g);
    }

    public final void drawMiniMap(int x, int y, Graphics g) {
        // Places the cache so the map point under the cursor is drawn at (x, y): a cache pixel P
        // lands at translateX + P - cacheX, which equals x for P = offsetX + cursor.x.
        int translateX = x - canvas.cursor.x - (offsetX - cacheX);
        int translateY = y - canvas.cursor.y - (offsetY - cacheY);

        if (viewWidth < screenWidth) {
            // A map narrower than the screen is centred, with margin as half the unused width, so
            // a 240-pixel screen and a 200-pixel map give 20. Otherwise the image is kept within
            // 10 pixels of either screen edge.
            int margin = (screenWidth - scaleX(mapWidthUnits)) >> 1;
            translateX = cacheX + margin;
        } else if (translateX - cacheX > 10) {
            translateX = cacheX + 10;
        } else if ((translateX - cacheX + viewWidth) < screenWidth - 10) {
            translateX = (cacheX - viewWidth) + screenWidth - 10;
        }

        if (viewHeight < screenHeight) {
            int i = (screenHeight - scaleY(mapHeightUnits)) >> 1;
            translateY = cacheY + i;
        } else if (translateY - cacheY > 10) {
            translateY = cacheY + 10;
        } else if ((translateY - cacheY + viewHeight) < screenHeight - 10) {
            translateY = (cacheY - viewHeight) + screenHeight - 10;
        }

        g.setColor(0xeeeeee);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(cacheImage, translateX, translateY, 0);
    }

    public final void redrawCache() {
        // Skips all drawing when the cache already matches the view and no redraw is flagged.
        if (cacheX != offsetX || cacheY != offsetY || needsRedraw) {
            System.currentTimeMillis();
            Graphics g = cacheImage.getGraphics();
            int tx = offsetX;
            int ty = offsetY;
            // Graphics translation accumulates, so subtracting the current translation first makes
            // scaled pixel (tx, ty) land on the image's top-left corner.
            g.translate(-tx - g.getTranslateX(), -ty - g.getTranslateY());
            g.setClip(tx, ty, cacheWidth, cacheHeight);
            g.setColor(0xeeeeee);
            g.fillRect(tx, ty, cacheWidth, cacheHeight);
            // The second clip bounds drawing to the map's scaled extent, so the fill colour covers
            // only the map area inside the grey background.
            g.setClip(0, 0, scaleX(mapWidthUnits), scaleY(mapHeightUnits));
            boolean drawTracks = showAreas;
            g.setColor(fillColor);
            g.fillRect(tx, ty, cacheWidth, cacheHeight);
            if (showAreas) {
                areaLayer.paint(g);
            }
            // Later layers draw over earlier ones: areas, then edges, places, route markers and
            // finally friends.
            routeLayer.drawVisibleEdges(tx, ty, cacheWidth, cacheHeight, zoomLevel, g);
            places.drawPlaces(g);
            if (routeLayer.startEdge != -1) {
                routeLayer.drawStartMarker(g);
            }
            if (routeLayer.endEdge != -1) {
                routeLayer.drawEndMarker(g);
            }
            canvas.client.paintFriends(g);
            // The cache now matches this offset and zoom, which redrawCache and advanceRoute check
            // next time.
            cacheX = tx;
            cacheY = ty;
            cachedZoom = zoomLevel;
            needsRedraw = false;
        }
    }

    // map units to screen pixels; zoom level 7 is one to one
    public static int scaleX(int units) {
        // Shifting left before right keeps precision: at zoom 5, 1000 units gives 32000 >> 7 = 250
        // pixels.
        return units << zoomLevel >> 7;
    }

    public static int scaleY(int units) {
        return units << zoomLevel >> 7;
    }

    public final int pointScreenX(int i) {
        // The raw point is converted to map units first, then scaled like scaleX.
        return pointMapX(i) << zoomLevel >> 7;
    }

    public final int pointScreenY(int i) {
        return pointMapY(i) << zoomLevel >> 7;
    }

    public final int pointMapX(int i) {
        // Raw x 100 with origin 30000 gives map x 15100.
        return pointX[i] + mapOriginX / 2;
    }

    public final int pointMapY(int i) {
        // The y axis is flipped: raw y 100 with origin 30000 gives map y 14900.
        return mapOriginY / 2 - pointY[i];
    }

    /**
     * Inverse of lonToMapX: with lonScale 1, lonOffset 0 and mapX at 15000 this gives 100000 * 10 /
     * 1000000 = 1.0.
     */
    public final float pointLon(int mapX) {
        return ((mapX - mapOriginX / 2 + (100000 * lonScale) + lonOffset) * 10) / 1000000F;
    }

    /**
     * Mirror of pointLon with y flipped, using latScale and latOffset.
     */
    public final float pointLat(int mapY) {
        return ((mapOriginY / 2 - mapY + (100000 * latScale) + latOffset) * 10) / 1000000F;
    }

    public final short lonToMapX(float lon) {
        // Undoes pointLon: a longitude of 1.0 becomes 100000 before the origin, scale and offset
        // are applied, and the result is narrowed to short like the point arrays.
        float scaled = lon * 1000000F / 10F;
        return (short) (scaled + mapOriginX / 2 - (100000 * lonScale) - lonOffset);
    }

    public final short latToMapY(float lat) {
        float scaled = lat * 1000000F / 10F;
        return (short) (mapOriginY / 2 - scaled + (100000 * latScale) + latOffset);
    }

    public static int unscaleX(int pixels) {
        // Inverse of scaleX up to rounding: at zoom 5, 250 pixels gives 32000 >> 5 = 1000 units.
        return pixels << 7 >> zoomLevel;
    }

    public static int unscaleY(int pixels) {
        return pixels << 7 >> zoomLevel;
    }

    private void updateViewBounds() {
        viewWidth = scaleX(mapWidthUnits);
        viewHeight = scaleY(mapHeightUnits);
    }

    /**
     * Sets the scale bar. The ratios follow the labels, with unitsPerKm as the 1 km length at
     * zoom 2. Zoom levels outside 1 to 7 leave the bar unchanged.
     */
    private void updateZoomLabel() {
        switch (zoomLevel) {
            case 1:
                // At zoom 1 the bar spans 2 km, so with 895 units per km it is 1790 << 1 >> 7 = 27
                // pixels wide.
                canvas.rightLabelWidth = scaleX(unitsPerKm << 1);
                canvas.rightLabel = "2km - 0.25X";
                break;

            case 2:
                canvas.rightLabelWidth = scaleX(unitsPerKm);
                canvas.rightLabel = "1km - 0.5X";
                break;

            case 3:
                canvas.rightLabelWidth = scaleX(unitsPerKm / 2);
                canvas.rightLabel = "500m - 1X";
                break;

            case 4:
                canvas.rightLabelWidth = scaleX(unitsPerKm / 4);
                canvas.rightLabel = "250m - 2X";
                break;

            case 5:
                canvas.rightLabelWidth = scaleX(unitsPerKm / 10);
                canvas.rightLabel = "100m - 4X";
                break;

            case 6:
                canvas.rightLabelWidth = scaleX(unitsPerKm / 20);
                canvas.rightLabel = "50m - 8X";
                break;

            case 7:
                canvas.rightLabelWidth = scaleX(unitsPerKm / 40);
                canvas.rightLabel = "25m - 16X";
                break;
        }
    }

    /**
     * Keys act on the map only while no chat is open; otherwise they go to messagePanel.
     */
    public final void handleKey(int keyCode) {
        if (!chatOpen) {
            switch (keyCode) {
                default:
                    break;

                // Zooms in while keeping the map point under the cursor still under it.
                case 49: // '1'
                {
                    boolean zoomed = false;
                    int cursorX = canvas.cursor.x;
                    int cursorY = canvas.cursor.y;
                    if (zoomLevel < 7) {
                        // With offsetX 100 and cursor x 50 at zoom 5, mapX is 150 << 7 >> 5 = 600.
                        // At zoom 6 newX is 600 << 6 >> 7 = 300, so offsetX becomes 250.
                        int mapX = unscaleX(offsetX + cursorX);
                        int mapY = unscaleY(offsetY + cursorY);
                        zoomLevel++;
                        int newX = scaleX(mapX);
                        int newY = scaleY(mapY);
                        // cacheX moves by the same amount as the offset, so the stale image stays
                        // put on screen until the flagged redraw.
                        cacheX -= offsetX - newX + cursorX;
                        cacheY -= offsetY - newY + cursorY;
                        offsetX = newX - cursorX;
                        offsetY = newY - cursorY;
                        routeLayer.configureWidths();
                        updateZoomLabel();
                        updateViewBounds();
                        clampView(0);
                        // The snapped edge and selected place are cleared because their pixel
                        // positions no longer match the new zoom.
                        routeLayer.nearestEdge = -1;
                        places.selectedIndex = -1;
                        needsRedraw = true;
                        zoomed = true;
                    }
                    if (zoomed) {
                        zoomPulse.startExpand(canvas.cursor.x, canvas.cursor.y);
                    }
                    // advanceRoute moves the animation to its next segment and recomputes its
                    // endpoints at the new zoom, because the old pixel values no longer apply.
                    if (routeIndex > -1) {
                        advanceRoute();
                    }
                    break;
                }

                case 51: // '3'
                {
                    boolean zoomed = false;
                    int cursorX = canvas.cursor.x;
                    int cursorY = canvas.cursor.y;
                    if (zoomLevel > 1) {
                        int mapX = unscaleX(offsetX + cursorX);
                        int mapY = unscaleY(offsetY + cursorY);
                        zoomLevel--;
                        int newX = scaleX(mapX);
                        int newY = scaleY(mapY);
                        cacheX -= offsetX - newX + cursorX;
                        cacheY -= offsetY - newY + cursorY;
                        offsetX = newX - cursorX;
                        offsetY = newY - cursorY;
                        routeLayer.configureWidths();
                        updateZoomLabel();
                        updateViewBounds();
                        clampView(0);
                        routeLayer.nearestEdge = -1;
                        places.selectedIndex = -1;
                        needsRedraw = true;
                        zoomed = true;
                    }
                    if (zoomed) {
                        zoomPulse.startShrink(canvas.cursor.x, canvas.cursor.y);
                    }
                    if (routeIndex > -1) {
                        advanceRoute();
                    }
                    break;
                }

                // The first press sets the route start. Later presses skip to the next segment
                // while animating, start the animation when the cursor is exactly on the start
                // point and a route exists, or otherwise centre on the start.
                case 55: // '7'
                    if (routeLayer.startEdge == -1) {
                        routeLayer.setStartFromNearest();
                        break;
                    }
                    if (routeIndex > -1) {
                        advanceRoute();
                        break;
                    }
                    if (offsetX + canvas.cursor.x == scaleX(routeLayer.startX) && offsetY + canvas.cursor.y == scaleY(routeLayer.startY)) {
                        if (routeLayer.routeNodes != null) {
                            // The animation counts down from routeLength, starting at the start
                            // point; with routeIndex 0 the only segment goes straight to the end
                            // point.
                            routeIndex = routeLayer.routeLength;
                            curY = startY = scaleY(routeLayer.startY);
                            curX = startX = scaleX(routeLayer.startX);
                            if (routeIndex == 0) {
                                endX = scaleX(routeLayer.endX);
                                endY = scaleY(routeLayer.endY);
                            } else {
                                endX = pointScreenX(routeLayer.routeNodes[routeIndex - 1]);
                                endY = pointScreenY(routeLayer.routeNodes[routeIndex - 1]);
                            }
                            routeStreet = routeLayer.findStreetOfEdge(routeLayer.routeEdges[routeIndex]);
                            canvas.setTitle(routeLayer.streetNames[routeStreet]);
                        }
                    } else {
                        centerOn(routeLayer.startX, routeLayer.startY);
                    }
                    break;

                // The first press sets the route end; later presses stop a running animation, or
                // otherwise centre on the end point.
                case 57: // '9'
                    if (routeLayer.endEdge == -1) {
                        routeLayer.setEndFromNearest();
                    } else if (routeIndex > -1) {
                        routeIndex = -1;
                    } else {
                        centerOn(routeLayer.endX, routeLayer.endY);
                    }
                    break;

                // Shows the route's text on the status form, but only when a route exists.
                case -7:
                    if (routeLayer.routeNodes != null) {
                        canvas.navigator.statusItem.setText(routeLayer.routeText);
                        canvas.display.setCurrent(canvas.navigator.statusForm);
                        canvas.toolbar.dirty = true;
                    }
                    break;

                case -6:
                    break;

                // A touch on the message row goes to messagePanel while it is showing. Otherwise a
                // command opens (userMenu if the client takes the point), or a second press
                // hides the open one.
                case -5:
                    if (!chatOpen) {
                        // The message row is the bottom MessagePanel.rowHeight pixels of the map
                        // area, and a touch there counts only while chats exist.
                        if (messagePanel.hasChats && canvas.cursor.y > screenHeight - MessagePanel.rowHeight) {
                            messagePanel.handleTouch();
                        } else if (activeMenu == null) {
                            if (canvas.client.snapAt(offsetX + canvas.cursor.x, offsetY + canvas.cursor.y)) {
                                System.out.println("snap success");
                                activeMenu = userMenu;
                            } else {
                                activeMenu = mapMenu;
                            }
                        } else {
                            activeMenu.onHide();
                            activeMenu = null;
                        }
                    }
                    break;

                case 53: // '5'
                    break;
            }
        } else {
            messagePanel.handleKey(keyCode);
        }
    }

    /**
     * Routes from the own marker to the cursor position: the profile's two indices serve as the
     * start's map x and y, and the cursor as the end. Each point is centred in turn so snapToEdge
     * can test it at screen centre, with findNearestEdge as the fallback. Nothing happens unless
     * both indices are positive.
     */
    public final void snapToSelection() {
        if (canvas.client.profile.selectedIndex > 0 && canvas.client.profile.hoverIndex > 0) {
            routeLayer.startX = (short) canvas.client.profile.selectedIndex;
            routeLayer.startY = (short) canvas.client.profile.hoverIndex;
            routeLayer.endX = (short) unscaleX(canvas.cursor.x + offsetX);
            routeLayer.endY = (short) unscaleY(canvas.cursor.y + offsetY);
            centerOn(routeLayer.startX, routeLayer.startY);
            if (!routeLayer.snapToEdge(canvas.cursor.x + offsetX, canvas.cursor.y + offsetY)) {
                routeLayer.findNearestEdge();
            }
            routeLayer.setStartFromNearest();
            centerOn(routeLayer.endX, routeLayer.endY);
            if (!routeLayer.snapToEdge(canvas.cursor.x + offsetX, canvas.cursor.y + offsetY)) {
                routeLayer.findNearestEdge();
            }
            routeLayer.setEndFromNearest();
        }
    }

    /**
     * Drops the route endpoints, the route and the search state, and flags a cache redraw so their
     * markers disappear.
     */
    public final void clearSelection() {
        routeLayer.startEdge = -1;
        routeLayer.endEdge = -1;
        routeLayer.routeNodes = null;
        routeLayer.routeText = null;
        places.highlightType = -1;
        places.currentName = null;
        canvas.toolbar.setHighlighted(false);
        places.nSearch = 0;
        places.nNear = 0;
        needsRedraw = true;
    }

    /**
     * Hit tests run in scaled map pixels and the first match wins: places (only above zoom 1),
     * then the client, then snapping to an edge.
     */
    public final void moveCursor(int x, int y) {
        // Converts screen coordinates to scaled map pixels for the hit tests.
        x += offsetX;
        y += offsetY;
        boolean handled = false;
        canvas.setTitle(null);
        routeLayer.nearestEdge = -1;
        if (places != null) {
            places.selectedIndex = -1;
        }
        if (zoomLevel > 1) {
            handled = places.hitTest(x, y);
        }
        if (!handled) {
            handled = canvas.client.snapAt(x, y);
        }
        if (!handled) {
            routeLayer.snapToEdge(x, y);
            // The bubble text is cleared only when neither places nor the client took the
            // position.
            canvas.client.bubbleText = "";
        }
    }

    /**
     * clampView(1) corrects the offset without moving the cursor, so the cursor keeps its screen
     * spot. The left label then shows its longitude and latitude rather than map units. The cache
     * is redrawn at once only when redrawOnScroll is set.
     */
    public final void scroll(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
        clampView(1);
        float lon = pointLon(unscaleX(offsetX + canvas.cursor.x));
        float lat = pointLat(unscaleY(offsetY + canvas.cursor.y));
        canvas.leftLabel = (new StringBuffer(String.valueOf(lon))).append(",").append(lat).toString();
        routeLayer.nearestEdge = -1;
        places.selectedIndex = -1;
        canvas.setTitle(null);
        if (canvas.redrawOnScroll) {
            redrawCache();
        }
    }

    /**
     * Draws a 67 by 7 frame around a fill up to 64 pixels wide, so 40 percent fills 40 * 64 / 100
     * = 25 pixels. The flush shows progress during the blocking load.
     */
    private void drawProgress(int percent, Graphics g) {
        g.setColor(0xffffff);
        g.drawRect(progressX, progressY, 67, 7);
        g.fillRect(progressX + 2, progressY + 2, (percent * 64) / 100, 4);
        canvas.flushGraphics();
    }

    /**
     * Puts the map point at screen centre and moves the cursor there; clampView may then shift
     * both by the same correction.
     */
    public final void centerOn(int mapX, int mapY) {
        int screenX = scaleX(mapX);
        int screenY = scaleY(mapY);
        offsetX = screenX - screenWidth / 2;
        offsetY = screenY - screenHeight / 2;
        routeLayer.nearestEdge = -1;
        canvas.setCursor(screenWidth / 2, screenHeight / 2);
        clampView(0);
    }

    /**
     * Keeps the view in bounds: a map smaller than the screen is centred, and a larger one may
     * show at most 10 pixels of margin past either edge. Mode 0 moves the cursor opposite the
     * correction so it stays over the same map point, while mode 1 leaves it where it is.
     */
    private void clampView(int mode) {
        int adjustX = 0;
        int adjustY = 0;
        if (viewWidth < screenWidth) {
            // Centring sets offsetX to minus the margin, so a 240-pixel screen and a 200-pixel map
            // give offsetX -20 and draw the map from screen x 20.
            int margin = (screenWidth - scaleX(mapWidthUnits)) >> 1;
            adjustX = -offsetX - margin;
        } else if (offsetX < -10) {
            // With offsetX -30 this gives adjustX 20, leaving offsetX at -10.
            adjustX = -offsetX - 10;
        } else if ((offsetX + screenWidth) > (viewWidth + 10)) {
            // With viewWidth 500, a 240-pixel screen and offsetX 300, adjustX is -540 + 510 = -30,
            // so offsetX becomes 270 and the right edge sits 10 pixels in.
            adjustX = ((-(offsetX + screenWidth)) + viewWidth) + 10;
        }

        if (viewHeight < screenHeight) {
            int margin = (screenHeight - scaleY(mapHeightUnits)) >> 1;
            adjustY = -offsetY - margin;
        } else if (offsetY < -10) {
            adjustY = -offsetY - 10;
        } else if ((offsetY + screenHeight) > (viewHeight + 10)) {
            adjustY = ((-(offsetY + screenHeight)) + viewHeight) + 10;
        }

        offsetX = offsetX + adjustX;
        offsetY = offsetY + adjustY;
        if (mode == 0) {
            canvas.cursor.moveBy(-adjustX, -adjustY);
        }
    }

    public final void centerOnPoint(int i) {
        centerOn(pointMapX(i), pointMapY(i));
    }

    /**
     * Centres on the own marker, kept in map units by the online session.
     */
    public final void locate() {
        centerOn(canvas.client.profile.selectedIndex, canvas.client.profile.hoverIndex);
    }

    /**
     * Moves the animation one segment on by counting routeIndex down, and stops at -1. Otherwise
     * the segment runs from routeNodes[routeIndex] to the node before it, or to the route's end
     * point for index 0, all recomputed in scaled pixels. A zoom change since the cache was drawn
     * triggers a redraw first.
     */
    private void advanceRoute() {
        routeIndex--;
        if (zoomLevel != cachedZoom) {
            redrawCache();
        }

        if (routeIndex == -1) {
            return;
        }
        routeStreet = routeLayer.findStreetOfEdge(routeLayer.routeEdges[routeIndex]);
        canvas.setTitle(routeLayer.streetNames[routeStreet]);
        curY = startY = pointScreenY(routeLayer.routeNodes[routeIndex]);
        curX = startX = pointScreenX(routeLayer.routeNodes[routeIndex]);
        if (routeIndex > 0) {
            endX = pointScreenX(routeLayer.routeNodes[routeIndex - 1]);
            endY = pointScreenY(routeLayer.routeNodes[routeIndex - 1]);
        } else {
            endX = scaleX(routeLayer.endX);
            endY = scaleY(routeLayer.endY);
        }
    }

    /**
     * Drops the point arrays and clears mapLoaded, so paint draws only the grid until the next load.
     */
    public final void release() {
        pointX = null;
        pointY = null;
        routeLayer.reset();
        // Clearing both counts leaves areaLayer with nothing to paint before the next load.
        areaLayer.indexCount = 0;
        areaLayer.groupCount = 0;
        mapLoaded = false;
        System.gc();
    }
}
