/*
 * Keeps every kind of place shown on a map screen, draws them, and finds the one under a tap. Base
 * places are read from a packed data file whose header gives a count and a byte offset for each
 * type. User places and shared places each live in their own per-map record and are written back
 * after every change. Server places, search results and events are parsed from '|'-separated text,
 * and findNearPlaces keeps up to five base places of one type near the cursor. The constructor
 * must run first, because it reads the header and sets the record names that the save methods
 * write to, and getPlaceNamesOfType sets the highlighted type that gotoPlace and drawPlaces then
 * use.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Each group of places is a set of parallel arrays that share one index, with a count giving how
 * many leading slots are valid. Every insert or removal must move all the arrays of a group
 * together, or names, coordinates and ids fall out of step.
 */
public final class PlaceStore {

	/**
	 * fromStore picks the data source: true reads a record named fileName, and false reads the
	 * resource "/" + fileName. view is assigned before any loading, because loadUserPlaces and
	 * loadSharedPlaces take view.mapName.
	 */
	public PlaceStore(MapScreen screen, boolean fromStore, String fileName)
	{
	        placeReader = null;
	        // All three base-place arrays hold 1500 entries, and loadPlacesOfType stops adding
	        // once placeCount reaches that limit.
	        placeNames = new String[1500];
	        placeTypes = new byte[1500];
	        placePositions = new short[1500];
	        // The array is indexed by place type, and each value is an icon index into placeIcons.
	        // A value of -1 (types 30, 37 and 38) means the type has no icon and is drawn as a
	        // text label.
	        typeIconIds = (new byte[] {
	            21, 3, 4, 4, 5, 8, 8, 8, 7, 7, 
	            7, 7, 20, 20, 20, 20, 13, 12, 20, 14, 
	            15, 16, 9, 10, 11, 11, 11, 6, 6, 6, 
	            -1, 20, 17, 17, 18, 18, 19, -1, -1
	        });
	        highlightType = -1;
	        currentName = null;
	        view = screen;
	        placeIcons = new IconStrip(NetUtil.loadImage("/placeicon.png"), 16, 21);
	        eventIcon = new IconStrip(NetUtil.loadImage("/eventicon.png"), 16, 16);
	        // At start only types 0, 37 and 38 are enabled. typeEnabled is static, so these
	        // settings are shared by every instance and carry over to a new one.
	        typeEnabled[0] = true;
	        typeEnabled[37] = true;
	        typeEnabled[38] = true;
	        placeCount = 0;
	        userPlaceCount = 0;
	        eventCount = 0;
	        System.out.println((new StringBuffer()).append("load place file : ").append(fileName).toString());
	        try
	        {
	        // The data is tried compressed first and read raw only if that throws. If both reads
	        // fail, placeReader stays null, the type count below reads as 0, and the constructor
	        // loads only the user and shared place files.
	        if(fromStore)
	            placeReader = new DataReader(Unpacker.unpack(NetUtil.readRecord(fileName)));
	        else
	            placeReader = new DataReader(Unpacker.unpack(NetUtil.readResource((new StringBuffer()).append("/").append(fileName).toString())));
	            System.gc();
	        }
	        catch(Exception exception) {
	                // fall back to reading the data uncompressed
	                try {
	            if(fromStore)
	                placeReader = new DataReader(NetUtil.readRecord(fileName));
	            else
	                placeReader = new DataReader(NetUtil.readResource((new StringBuffer()).append("/").append(fileName).toString()));
	                }
	                catch(Exception rawError) {
	                    rawError.printStackTrace();
	                }
	        }
	        byte typeCount;
	        typeCount = 0;
	        try {
	        // The header is a byte giving the type count, then placeTypeCount shorts of per-type
	        // place counts, then placeTypeCount ints of offsets into the data.
	        typeCount = placeReader.readByte();
	        }
	        catch(NullPointerException e) {
	                System.out.println(" q is null second");
	        }
	        // The header must list exactly placeTypeCount (39) types; any other count returns here
	        // with no base places loaded, only the user and shared ones.
	        if(typeCount != placeTypeCount)
	        {
	            System.out.println((new StringBuffer()).append(" num of Place : ").append(typeCount).toString());
	            System.out.println((new StringBuffer()).append(" num of Place nType : ").append(placeTypeCount).toString());
	            System.out.println("Error Data File : Number of place type is not equal to number o place type in Places class");
	            loadUserPlaces(view.mapName);
	            loadSharedPlaces(view.mapName);
	            return;
	        }
	        // nTotalPlace is the sum of all per-type counts in the file, not the number of places
	        // loaded, which is held in placeCount.
	        nTotalPlace = 0;
	        for(int i = 0; i < placeTypeCount; i++)
	        {
	            typeCounts[i] = placeReader.readShort();
	            System.out.println((new StringBuffer()).append("number of place type ").append(i).append(" is ").append(typeCounts[i]).toString());
	            nTotalPlace += typeCounts[i];
	        }

	        // Each offset is the position that loadPlacesOfType seeks to before it reads the
	        // places of that type.
	        for(int j = 0; j < placeTypeCount; j++)
	            typeOffsets[j] = placeReader.readInt();

	        System.out.println(" read position finished");
	        // Only type 6 is read here, which also sets nType to 6. Because type 6 is not enabled
	        // at start, a later removePendingPlace drops these places again. Other types arrive
	        // through reloadEnabledTypes or loadPlacesOfType.
	        loadPlacesOfType(6);
	        System.out.println((new StringBuffer()).append("nPlace = ").append(placeCount).toString());
	        // These two calls also set userFileName and shareFileName, which saveUserPlaces and
	        // saveSharedPlaces write to, so they must run before any add or remove.
	        loadUserPlaces(view.mapName);
	        loadSharedPlaces(view.mapName);
	}

	/**
	 * The arrays hold exactly capacity entries with no spare slots, and the count restarts at 0.
	 */
	public final void initEvents(int capacity)
	{
	        eventNames = new String[capacity];
	        eventDescriptions = new String[capacity];
	        eventXs = new short[capacity];
	        eventYs = new short[capacity];
	        eventTypes = new byte[capacity];
	        eventStartTimes = new int[capacity];
	        eventEndTimes = new int[capacity];
	        eventCount = 0;
	}

	/**
	 * Rebuilds the base list from scratch by zeroing placeCount and appending each enabled type in
	 * ascending type order. nType ends as the last enabled type loaded, so removePendingPlace
	 * afterwards does nothing.
	 */
	public final void reloadEnabledTypes()
	{
	        placeCount = 0;
	        for(int i = 0; i < placeTypeCount; i++)
	            if(typeEnabled[i])
	                loadPlacesOfType(i);

	}

	/**
	 * Appends the places of the given type after those already loaded, starting at that type's offset in
	 * the data. It never resets placeCount, so a caller rebuilding the list must zero it first, as
	 * reloadEnabledTypes does. Loading stops quietly once 1500 places are held.
	 */
	public final void loadPlacesOfType(int type)
	{
	        // Each record is a UTF name followed by a short. When a name equals the one before it,
	        // the earlier String object is stored again, so a run of equal names shares one
	        // reference. getPlaceNamesOfType, gotoPlace and hitTest compare names with == and rely
	        // on this. Example: "Oak", "Oak", "Elm" puts the same object in slots 0 and 1.
	        String prevName = "";
	        // nType remembers the type that was appended last, so removePendingPlace can take it
	        // out again.
	        nType = type;
	        placeReader.seek(typeOffsets[type]);
	        System.out.println((new StringBuffer()).append(" numbef of place of this type : ").append(typeCounts[type]).toString());
	        for(int j = 0; j < typeCounts[type]; j++)
	        {
	            // The check runs before each read, so with placeCount at 1500 no further record of
	            // this type is read.
	            if(placeCount >= 1500)
	            {
	                System.out.println("Cannot add more place");
	                return;
	            }
	            String name = placeReader.readUtf();
	            if(name.compareTo(prevName) != 0) {
	                placeNames[placeCount] = name;
	                prevName = name;
	            } else {
	            	placeNames[placeCount] = prevName;
	            }
	            placeTypes[placeCount] = (byte)type;
	            // Positions are indices into the map's point table (view.pointX and
	            // view.pointY), not coordinates; every use goes through pointScreenX, pointX or
	            // mapX.
	            placePositions[placeCount] = placeReader.readShort();
	            placeCount++;
	        }

	}

	/**
	 * Removes every place of the last-loaded type when that type is now disabled, closing the gaps
	 * while keeping order. It then sets nType to -1, so a second call does nothing. Example: types
	 * 6, 3, 6 with type 6 disabled leave one place of type 3 and placeCount 1.
	 */
	public final void removePendingPlace()
	{
	        if(nType != -1 && !typeEnabled[nType])
	        {
	            int type = nType;
	            int j = 0;
	            for(int k = 0; k < placeCount; k++)
	                if(placeTypes[k] != type)
	                {
	                    placeNames[j] = placeNames[k];
	                    placeTypes[j] = placeTypes[k];
	                    placePositions[j] = placePositions[k];
	                    j++;
	                }

	            placeCount = j;
	            nType = -1;
	        }
	}

	/**
	 * Reads /txt/<language code>_place.txt, which must have exactly placeTypeCount + 3 lines (42).
	 * The first 39 lines are type names and the last 3 are footer labels. A missing file or any
	 * other line count returns early and leaves the earlier labels in place.
	 */
	public static void loadTypeLabels()
	{
	        String lang = Texts.languageCodes[Texts.languageIndex];
	        String text = NetUtil.readText((new StringBuffer()).append("/txt/").append(lang).append("_place.txt").toString());
	        if(text == null)
	            return;
	        String lines[] = NetUtil.split(text, '\n');
	        int i;
	        if(lines.length != placeTypeCount + 3)
	            return;
	        for(i = 0; i < placeTypeCount; i++)
	            typeNames[i] = lines[i].trim();

	        // After the first loop i equals placeTypeCount, so the footer lines are taken from
	        // index 39 to 41.
	        for(int j = 0; j < 3; j++)
	            footerLabels[j] = lines[i + j].trim();

	}

	/**
	 * Draws in a fixed order, each layer over the one before: visible enabled base places, user
	 * places, events, search results, shared places, server places, near places, and last the
	 * highlighted names. Base places pass through view.pointScreenX and pointScreenY, while the
	 * other groups hold map coordinates and go through MapScreen.scaleX and scaleY.
	 */
	public final void drawPlaces(Graphics g)
	{
		
	        for(int i = 0; i < placeCount; i++)
	        {
	            int x = view.pointScreenX(placePositions[i]);
	            int y = view.pointScreenY(placePositions[i]);
	            // A base place is drawn only when its type is enabled and its converted position
	            // falls inside a screen-sized window that starts at view.offsetX, view.offsetY.
	            if(typeEnabled[placeTypes[i]] && x >= view.offsetX && x < view.offsetX + MapScreen.screenWidth && y >= view.offsetY && y < view.offsetY + MapScreen.screenHeight)
	            {
	                switch(placeTypes[i])
	                {
	                // Labels of type 37 appear only above zoom level 3. Type 38 labels are drawn
	                // at every zoom, and all other types appear only from zoom level 2 up.
	                case 37: // '%'
	                    if(MapScreen.zoomLevel > 3)
	                    {
	                        g.setFont(Fonts.labelFont);
	                        Painter.drawLabel(placeNames[i], x, y, Graphics.HCENTER | Graphics.BASELINE, 0x555555, 0xffffff, g);
	                    }
	                    break;

	                case 38: // '&'
	                    g.setFont(GameScreen.smallFont);
	                    Painter.drawLabel(placeNames[i], x, y, Graphics.HCENTER | Graphics.BASELINE, 0x5353e8, 0xffffff, g);
	                    break;

	                default:
	                    System.out.println((new StringBuffer()).append("draw place type : ").append(i).toString());
	                    if(MapScreen.zoomLevel >= 2)
	                    {
	                        // Types 37 and 38 are handled above, so type 30 is the only type that
	                        // reaches the text branch. With languageIndex below 2 the type name
	                        // comes before the place name, otherwise after it, and only that
	                        // second form sets labelFont.
	                        if(typeIconIds[placeTypes[i]] >= 0)
	                        {
	                            // Icons are drawn 15 pixels left of and above the point, while
	                            // hitTest measures its 7-pixel tolerance from the point itself.
	                            placeIcons.draw(typeIconIds[placeTypes[i]], x - 15, y - 15, 0, g);
	                        }
	                        else
	                        if(Texts.languageIndex < 2)
	                        {
	                            Painter.drawLabel((new StringBuffer()).append(typeNames[placeTypes[i]]).append(" ").append(placeNames[i]).toString(), x, y, Graphics.HCENTER | Graphics.BASELINE, 0x555555, 0xffffff, g);
	                        }
	                        else
	                        {
	                            g.setFont(Fonts.labelFont);
	                            Painter.drawLabel((new StringBuffer()).append(placeNames[i]).append(" ").append(typeNames[placeTypes[i]]).toString(), x, y, Graphics.HCENTER | Graphics.BASELINE, 0x555555, 0xffffff, g);
	                        }
	                    }
	                    break;
	                }
	            }
	        }
	        int k1;
	        int l1;
	        // User places are drawn only when type 0 is enabled, always with the type 0 icon.
	        if(typeEnabled[0]) {
	            for(int l = 0; l < userPlaceCount; l++)
	            {
	                int x = MapScreen.scaleX(userPlaceXs[l]);
	                int y = MapScreen.scaleY(userPlaceYs[l]);
	                placeIcons.draw(typeIconIds[0], x - 15, y - 15, 0, g);
	            }

	        	}
	        drawEvents(g);
	        
	        // Search results always use icon 22 and are drawn whatever typeEnabled holds.
	        for(k1 = 0; k1 < nSearch; k1++)
	        {
	        		placeIcons.draw(22, MapScreen.scaleX(SearchPlaceXs[k1])-15,
	        				MapScreen.scaleY(SearchPlaceYs[k1])-15, 0, g);

	        }
	        // Shared places use the same switch and icon as user places, so disabling type 0 hides
	        // both groups.
	        if(typeEnabled[0])
	        {
	            for(l1 = 0; l1 < nSharePlace; l1++)
	            {
	                int x = MapScreen.scaleX(SharePlaceXs[l1]);
	                int y = MapScreen.scaleY(SharePlaceYs[l1]);
	                placeIcons.draw(typeIconIds[0], x - 15, y - 15, 0, g);
	            }

	        }
	        for(l1 = 0; l1 < serverPlaceCount; l1++)
	        {
	            placeIcons.draw(22, MapScreen.scaleX(serverPlaceXs[l1])-15,
	                    MapScreen.scaleY(serverPlaceYs[l1])-15, 0, g);
	        }
        // Every near place gets the icon of nearType, the type findNearPlaces searched for.
        for(l1 = 0; l1 < nNear; l1++)
        {
                System.out.println((new StringBuffer()).append(" draw : x = ").append(MapScreen.scaleX(nearXs[l1])).append(" y = ").append(MapScreen.scaleY(nearYs[l1])).toString());
                	placeIcons.draw(typeIconIds[nearType], MapScreen.scaleX(nearXs[l1]) - 15, MapScreen.scaleY(nearYs[l1]) - 15, 0, g);
                
        }

	        // The test is > 0, so nothing is highlighted when highlightType is -1 or 0 (user
	        // places). Matching here uses equals, so any place with the same text is marked with
	        // icon 2.
	        if(highlightType > 0)
	        {
	            for(int p = 0; p < placeCount; p++)
	                if(placeTypes[p] == highlightType && placeNames[p].equals(currentName))
	                {
	                    System.out.println((new StringBuffer()).append("currentName : ").append(currentName).toString());
	                    int x = view.pointScreenX(placePositions[p]);
	                    int y = view.pointScreenY(placePositions[p]);
	                    placeIcons.draw(2, x - 15, y - 15, 0, g);
	                }

	        }
	}

	/**
	 * Reads placeTypes[selectedIndex] directly, so it may only be called while selectedIndex holds
	 * a base-place index, as it does after hitTest returns true for a base place. For any type
	 * except 38 it draws two nested squares, 10 and 8 pixels wide, around the point and then the
	 * type's icon.
	 */
	public final void drawSelectedPlace(Graphics g)
	{
	        if(placeTypes[selectedIndex] != 38)
	        {
	            int x = view.pointScreenX(placePositions[selectedIndex]);
	            int y = view.pointScreenY(placePositions[selectedIndex]);
	            g.drawRect(x - 5, y - 5, 10, 10);
	            g.drawRect(x - 5 + 1, y - 5 + 1, 8, 8);
	            System.out.println((new StringBuffer()).append("snap Place ").append(selectedIndex).toString());
	            System.out.println((new StringBuffer()).append("types : ").append(placeTypes[selectedIndex]).toString());
	            placeIcons.draw(typeIconIds[placeTypes[selectedIndex]], x - 15, y - 15, 0, g);
	        }
	}

	/**
	 * The frame is the event type minus 2, capped at 2: type 2 uses frame 0, type 3 frame 1, and
	 * type 4 or higher frame 2.
	 */
	private void drawEvents(Graphics g)
	{
	        for(int i = 0; i < eventCount; i++)
	        {
	            int x = MapScreen.scaleX(eventXs[i]);
	            int y = MapScreen.scaleY(eventYs[i]);
	            int frame = Math.min(eventTypes[i] - 2, 2);
	            eventIcon.draw(frame, x - 15, y - 15, 0, g);
	        }

	}

	/**
	 * Tests the groups in the order events, search results, server places, user places, shared
	 * places, near places and base places. The first entry within 7 pixels on both axes wins, so
	 * the target is a 15 by 15 square. It sets the canvas title and returns true. Only a
	 * base-place hit leaves selectedIndex at an index, an event hit leaves selectedIndex
	 * unchanged, and every other outcome sets it to -1.
	 */
	public final boolean hitTest(int x, int y)
	{
			// hit the place
	        int k = 0;
	        while(k < eventCount) 
	        {
	            int px = MapScreen.scaleX(eventXs[k]);
	            int py = MapScreen.scaleY(eventYs[k]);
	            if(Math.abs(x - px) <= 7 && Math.abs(y - py) <= 7)
	            {
	                // A null description is replaced by "" so the title does not show the text
	                // "null". An event with a null name still counts as a hit but leaves the title
	                // unchanged.
	                if(eventDescriptions[k] == null)
	                    eventDescriptions[k] = "";
	                if(eventNames[k] != null)
	                    view.canvas.setTitle((new StringBuffer()).append(eventNames[k]).append(" - ").append(eventDescriptions[k]).toString());
	                return true;
	            }
	        k++;
	        }

	        int k1 = 0;
	        int l2;
	        int i3;
	        while(k1 < nSearch)
	        {
	            l2 = MapScreen.scaleX(SearchPlaceXs[k1]);
	            i3 = MapScreen.scaleY(SearchPlaceYs[k1]);
	            if(Math.abs(x - l2) <= 7 && Math.abs(y - i3) <= 7)
	            {
	                // The info and address of a search result are joined with no separator between
	                // them.
	                view.canvas.setTitle((new StringBuffer()).append(SearchPlaceNames[k1]).append(" - ").append(SearchPlaceInfos[k1]).append(SearchPlaceAddresses[k1]).toString());
	                selectedIndex = -1;
	                return true;
	            }
	        k1++;
	        }

	        int l1 = 0;
	        int i2;
	        while(l1 < serverPlaceCount) 
	        {
	            l2 = MapScreen.scaleX(serverPlaceXs[l1]);
	            i2 = MapScreen.scaleY(serverPlaceYs[l1]);
	            if(Math.abs(x - l2) <= 7 && Math.abs(y - i2) <= 7)
	            {
	                view.canvas.setTitle((new StringBuffer()).append(serverPlaceNames[l1]).append(" - ").append(serverPlaceInfos[l1]).toString());
	                selectedIndex = -1;
	                return true;
	            }
	            l1++;
	        }

	        int j2 = 0;
	        while(j2 < userPlaceCount) 
	        {
	            i3 = MapScreen.scaleX(userPlaceXs[j2]);
	            i2 = MapScreen.scaleY(userPlaceYs[j2]);
	            if(Math.abs(x - i3) <= 7 && Math.abs(y - i2) <= 7)
	            {
	                view.canvas.setTitle((new StringBuffer()).append(userPlaceNames[j2]).append(" - ").append(userPlaceAddresses[j2]).append(" - ").append(userPlaceNotes[j2]).toString());
	                selectedIndex = -1;
	                return true;
	            }
	            j2++;
	        }

	        int k2 = 0;
	        while(k2 < nSharePlace) 
	        {
	            i2 = MapScreen.scaleX(SharePlaceXs[k2]);
	            i3 = MapScreen.scaleY(SharePlaceYs[k2]);
	            if(Math.abs(x - i2) <= 7 && Math.abs(y - i3) <= 7)
	            {
	                view.canvas.setTitle((new StringBuffer()).append(SharePlaceNames[k2]).append(" - ").append(SharePlaceInfos[k2]).append(" - ").append(SharePlaceAddresses[k2]).toString());
	                selectedIndex = -1;
	                return true;
	            }
	            k2++;
	        }
	        for (int l3 = 0; l3 < nNear; l3++) {
		        
                i2 = MapScreen.scaleX(nearXs[l3]);
                i3 = MapScreen.scaleY(nearYs[l3]);
                if(Math.abs(x - i2) <= 7 && Math.abs(y - i3) <= 7)
                {
                    view.canvas.setTitle((new StringBuffer()).append(typeNames[nearType]).append(" ").append(nearNames[l3]).toString());
                    selectedIndex = -1;
                    System.out.println((new StringBuffer()).append(" near type : ").append(nearType).toString());
                    return true;
                }
	        }

	        int p = 0;
	        while(p < placeCount) {

	        	// A place takes part if its type is enabled, or if it is the highlighted name of
	        	// the highlighted type. That second test uses ==, which works because
	        	// loadPlacesOfType and getPlaceNamesOfType hand out the same String objects.
	        	if ((typeEnabled[placeTypes[p]])||((placeTypes[p] == highlightType)&&(placeNames[p]== currentName)))
	        	{
	            // Places whose type has no icon (types 30, 37 and 38) can never be hit, even when
	            // their labels are drawn.
	            if(typeIconIds[placeTypes[p]] != -1)
	            {
	                int px = view.pointScreenX(placePositions[p]);
	                int py = view.pointScreenY(placePositions[p]);
	                if(Math.abs(x - px) <= 7 && Math.abs(y - py) <= 7)
	                {
	                    if(Texts.languageIndex < 2)
	                        view.canvas.setTitle((new StringBuffer()).append(typeNames[placeTypes[p]]).append(" ").append(placeNames[p]).toString());
	                    else
	                        view.canvas.setTitle((new StringBuffer()).append(placeNames[p]).append(" ").append(typeNames[placeTypes[p]]).toString());
	                    selectedIndex = -1;
	                    // The index fits in a short because placeCount never goes above 1500.
	                    selectedIndex = (short)p;
	                    return true;
	                }
	            }
	        }
	        p++;
	        }
	        selectedIndex = -1;
	        return false;
	}

	/**
	 * Returns the header count for the type, not the number loaded. The array is static, is zero
	 * until a constructor has read a header, and is overwritten by each new instance.
	 */
	public static int getTypeCount(byte type)
	{
	        return typeCounts[type];
	}

	/**
	 * Also makes type the highlighted type. Type 0 returns a copy of the user place names. Other
	 * types return the distinct names of loaded places. Both return null when there are none.
	 */
	public final String[] getPlaceNamesOfType(byte type)
	{
	        String prevName = null;
	        highlightType = type;
	        if(type == 0) { //user place
	            if(userPlaceCount == 0)
	                return null;
	            String names[] = new String[userPlaceCount];
	            System.arraycopy(userPlaceNames, 0, names, 0, userPlaceCount);
	            return names;
	        }
	        int i = 0;
	        // Counts distinct names by reference between neighbouring entries only. Since
	        // loadPlacesOfType shares the String within a run of equal names, each run counts
	        // once. Example: Oak, Oak, Elm, Oak gives three names: Oak, Elm, Oak.
	        for(int j = 0; j < placeCount; j++)
	            if(placeTypes[j] == type && placeNames[j] != prevName)
	            {
	                i++;
	                prevName = placeNames[j];
	            }

	        if(i == 0)
	            return null;
	        // The second pass applies the same rule as the first, so it fills exactly the i slots
	        // that were counted.
	        prevName = null;
	        String names[] = new String[i];
	        i = 0;
	        for(int k = 0; k < placeCount; k++)
	            if(placeTypes[k] == type && placeNames[k] != prevName)
	            {
	                names[i++] = placeNames[k];
	                prevName = placeNames[k];
	            }

	        System.out.println((new StringBuffer()).append("Find place: ").append(type).append(" ").append(i).toString());
	        return names;
	}

	/**
	 * name must be a String taken from getPlaceNamesOfType, because matching uses ==. For user places
	 * it centres on the first match. Otherwise it goes to the matching base place nearest the
	 * cursor, keeping the first one on a tie. With no match only currentName changes.
	 */
	public final void gotoPlace(String name)
	{
	        int minDist = Integer.MAX_VALUE;
	        int nearest = -1;
	        currentName = name;
	        // The cursor is in screen pixels, so view.offset is added first and the sum is
	        // unscaled into map coordinates, the same space as pointMapX and pointMapY.
	        int x = MapScreen.unscaleX(view.offsetX + view.canvas.cursor.x);
	        int y = MapScreen.unscaleY(view.canvas.cursor.y + view.offsetY);
	        System.out.println((new StringBuffer()).append("goto place ").append(name).toString());
	        // When highlightType is 0 and no user place matches, the search falls through to base
	        // places of type 0.
	        if(highlightType == 0) //usr place
	        {
	            for(int i1 = 0; i1 < userPlaceCount; i1++)
	            {
	                if(name != userPlaceNames[i1])
	                    continue;
	                view.centerOn(userPlaceXs[i1], userPlaceYs[i1]);
	                view.canvas.setTitle(name);
	                return;
	            }

	        }
	        for(int p = 0; p < placeCount; p++)
	        {
	            if(placeTypes[p] != highlightType || placeNames[p] != currentName)
	                continue;
	            int dist = GeoUtil.roughDistance(x, y, view.pointMapX(placePositions[p]), view.pointMapY(placePositions[p]));
	            if(dist < minDist)
	            {
	                System.out.println((new StringBuffer()).append("dd=").append(dist).toString());
	                minDist = dist;
	                nearest = p;
	            }
	        }

	        if(nearest != -1)
	        {
	            // Centres by point index, while user places above are centred by their stored map
	            // coordinates.
	            view.centerOnPoint(placePositions[nearest]);
	            view.canvas.setTitle((new StringBuffer()).append(typeNames[placeTypes[nearest]]).append(" ").append(name).toString());
	        }
	}

	/**
	 * Loads the given type even when it is disabled, then rebuilds the list from the enabled types again.
	 * Names and map coordinates of the hits are copied out because nearIndices no longer points at
	 * the same places after that second reload.
	 */
	public final void findNearPlaces(int type)
	{
	        int x = MapScreen.unscaleX(view.canvas.cursor.x + view.offsetX);
	        int y = MapScreen.unscaleY(view.canvas.cursor.y + view.offsetY);
	        // 30000 marks an empty slot, so a place at that distance or farther never enters the
	        // list.
	        int dists[] = new int[5];

	        reloadEnabledTypes();
	        if(!typeEnabled[type])
	            loadPlacesOfType(type);
	        for(int j2 = 0; j2 < 5; j2++)
	            dists[j2] = 30000;

	        // keep the five closest places, sorted by distance
	        for(int p = 0; p < placeCount; p++)
	        {
	            if(placeTypes[p] != type)
	                continue;
	            int dist = Geometry.distance(x, y, view.pointMapX(placePositions[p]), view.pointMapY(placePositions[p]));
	            // dists stays sorted ascending, so if dist is not below dists[4] it is not below
	            // any slot. The first check that passes is therefore at slot 4, and a place no
	            // closer than the current fifth is dropped.
	            for(int slot = 4; slot >= 0; slot--)
	            {
	                if(dist >= dists[slot])
	                    continue;
	                // Moves slot to the first slot holding a larger distance, so an equal distance
	                // lands after the existing one. Example: slots 100, 300, 30000, 30000, 30000
	                // and a new distance 200 give 100, 200, 300, 30000, 30000.
	                for(; slot > 0 && dists[slot - 1] > dist; slot--);
	                // Shifts entries from slot onward one position right, and the old fifth entry
	                // falls off.
	                for(int k3 = 4; k3 >= slot + 1; k3--)
	                {
	                    nearIndices[k3] = nearIndices[k3 - 1];
	                    dists[k3] = dists[k3 - 1];
	                }

	                nearIndices[slot] = p;
	                dists[slot] = dist;
	                break;
	            }

	        }

	        // nearType is set even when no place qualifies, and drawPlaces and hitTest then find
	        // nNear at 0.
	        nearType = type;
	        System.out.println((new StringBuffer()).append("First near type : ").append(nearType).toString());
	        nNear = 0;
	        for(int k2 = 0; k2 < 5; k2++)
	        {
	            // Because dists is sorted, stopping at the first distance of 7000 or more keeps
	            // every closer hit and skips the unused 30000 slots. nNear ends between 0 and 5.
	            if(dists[k2] >= 7000)
	                break;
	            nearNames[k2] = placeNames[nearIndices[k2]];
	            nearXs[k2] = (short)view.pointMapX(placePositions[nearIndices[k2]]);
	            nearYs[k2] = (short)view.pointMapY(placePositions[nearIndices[k2]]);
	            nNear++;
	            System.out.println((new StringBuffer()).append("near_name[i] : ").append(nearNames[k2]).append(" x : ").append(nearXs[k2]).append(" y : ").append(nearYs[k2]).toString());
	        }

	        // The second reload restores the list to the enabled types only, dropping the searched
	        // type again if it is disabled.
	        reloadEnabledTypes();
	        view.needsRedraw = true;
	}

	/**
	 * Matches by reference, so name must be a String taken from serverPlaceNames. When nothing
	 * matches, nothing changes.
	 */
	public final void focusServerPlace(String name)
	{
	        for(int i = 0; i < serverPlaceCount; i++)
	            if(serverPlaceNames[i] == name)
	            {
	                view.centerOn(serverPlaceXs[i], serverPlaceYs[i]);
	                view.canvas.setTitle((new StringBuffer()).append(serverPlaceNames[i]).append(" ").append(serverPlaceInfos[i]).toString());
	                return;
	            }

	}

	/**
	 * Matches name by reference and sends a delete request for the first match. The local entry is
	 * removed from all five parallel arrays only when NetUtil.download returns without an
	 * IOException, and the method then returns true. A failed request or no match returns false
	 * and leaves the list unchanged.
	 */
	public final boolean deleteServerPlace(String name, String account, String baseUrl)
	{
	        for(int i = 0; i < serverPlaceCount; i++)
	        {
	            if(serverPlaceNames[i] != name)
	                continue;
	            // The request is baseUrl followed by "?act=delplace&value=<id>|<account>".
	            String query = (new StringBuffer()).append("?act=delplace&value=").append(serverPlaceIds[i]).append("|").append(account).toString();
	            try
	            {
	                NetUtil.download((new StringBuffer()).append(baseUrl).append(query).toString());
	                GeoUtil.removeAt(serverPlaceNames, i, serverPlaceCount);
                        GeoUtil.removeAt(this.serverPlaceInfos, i, this.serverPlaceCount);
                        GeoUtil.removeAt(this.serverPlaceXs, i, this.serverPlaceCount);
                        GeoUtil.removeAt(this.serverPlaceYs, i, this.serverPlaceCount);
                        GeoUtil.removeAt(this.serverPlaceIds, i, this.serverPlaceCount);
	                // The count drops only after every removeAt call, because each call is given
	                // the old count.
	                this.serverPlaceCount--;
	                return true;
	            }
	            catch(IOException ioexception)
	            {
	                return false;
	            }
	        }

	        return false;
	}

	/**
	 * Stores the cursor position, converted to map coordinates, with a place id of 0. Entries stay
	 * sorted by compareNames, and a name equal to an existing one goes after it.
	 */
	public final void addUserPlaceHere(String name, String address, String note, long placeId)
	{
	        // The cursor plus view.offset is unscaled below and stored as map coordinates in
	        // shorts.
	        int x = view.offsetX + view.canvas.cursor.x;
	        int y = view.offsetY + view.canvas.cursor.y;
	        int k;
	        if(userPlaceCount == userPlaceNames.length)
	            growUserPlaces();
	        // A linear scan finds the first name that sorts after the new one. Example: names "B",
	        // "D" and a new "C" give k = 1, so "D" moves to slot 2 and "C" goes in slot 1.
	        for(k = 0; k < userPlaceCount && GeoUtil.compareNames(name, userPlaceNames[k]) >= 0; k++);
	        if(k < userPlaceCount)
	        {
	            System.arraycopy(userPlaceNames, k, userPlaceNames, k + 1, userPlaceCount - k);
	            System.arraycopy(userPlaceAddresses, k, userPlaceAddresses, k + 1, userPlaceCount - k);
	            System.arraycopy(userPlaceNotes, k, userPlaceNotes, k + 1, userPlaceCount - k);
	            System.arraycopy(userPlaceXs, k, userPlaceXs, k + 1, userPlaceCount - k);
	            System.arraycopy(userPlaceYs, k, userPlaceYs, k + 1, userPlaceCount - k);
	            System.arraycopy(userPlaceIds, k, userPlaceIds, k + 1, userPlaceCount - k);
	        }
	        // Full arrays were given 10 more slots above.
	        userPlaceNames[k] = name;
	        userPlaceAddresses[k] = address;
	        userPlaceNotes[k] = note;
	        userPlaceXs[k] = (short)MapScreen.unscaleX(x);
	        userPlaceYs[k] = (short)MapScreen.unscaleY(y);
	        userPlaceIds[k] = 0L;
	        userPlaceCount++;
	        // Every change rewrites the whole user record.
	        saveUserPlaces();
	        view.needsRedraw = true;
	}

	/**
	 * x and y go through the same unscale conversion as the cursor position in
	 * addUserPlaceHere. Unlike that method, placeId is kept.
	 */
	public final void addUserPlace(String name, String address, String note, short x, short y, long placeId)
	{
	        System.out.println(new StringBuffer().append(" add user place : x ").append(x).append("y : ").append(y).append(" name : ").toString());
	        int i;
	        if(userPlaceCount == userPlaceNames.length)
	            growUserPlaces();
	        // Uses the same insertion rule as addUserPlaceHere. Example: names "A", "B" and a new
	        // "B" give i = 2, after the existing "B".
	        for(i = 0; i < userPlaceCount && GeoUtil.compareNames(name, userPlaceNames[i]) >= 0; i++);
	        if(i < userPlaceCount)
	        {
	            System.arraycopy(userPlaceNames, i, userPlaceNames, i + 1, userPlaceCount - i);
	            System.arraycopy(userPlaceAddresses, i, userPlaceAddresses, i + 1, userPlaceCount - i);
	            System.arraycopy(userPlaceNotes, i, userPlaceNotes, i + 1, userPlaceCount - i);
	            System.arraycopy(userPlaceXs, i, userPlaceXs, i + 1, userPlaceCount - i);
	            System.arraycopy(userPlaceYs, i, userPlaceYs, i + 1, userPlaceCount - i);
	            System.arraycopy(userPlaceIds, i, userPlaceIds, i + 1, userPlaceCount - i);
	        }
	        userPlaceNames[i] = name;
	        userPlaceAddresses[i] = address;
	        userPlaceNotes[i] = note;
	        userPlaceXs[i] = (short)MapScreen.unscaleX(x);
	        userPlaceYs[i] = (short)MapScreen.unscaleY(y);
	        userPlaceIds[i] = placeId;
	        userPlaceCount++;
	        saveUserPlaces();
	        view.needsRedraw = true;
	}

	/**
	 * Returns the address, not the note, of the first user place whose name is this same String
	 * object, or null when there is none.
	 */
	public final String getUserPlaceInfo(String name)
	{
	        for(int i = 0; i < userPlaceCount; i++)
	            if(userPlaceNames[i] == name)
	                return userPlaceAddresses[i];

	        return null;
	}

	/**
	 * Matches by reference, so name must be the String held in userPlaceNames. Saves only when a
	 * match is found.
	 */
	public final void removeUserPlace(String name)
	{
	        int i = 0;
	        for(i = 0; i < userPlaceCount; i++)
	            if(userPlaceNames[i] == name)
	                break;

	        if(i < userPlaceCount)
	        {
	            // Shifts the later entries one slot left in all six arrays, so the list stays
	            // sorted and contiguous.
	            System.arraycopy(userPlaceNames, i + 1, userPlaceNames, i, userPlaceCount - i - 1);
	            System.arraycopy(userPlaceNotes, i + 1, userPlaceNotes, i, userPlaceCount - i - 1);
	            System.arraycopy(userPlaceAddresses, i + 1, userPlaceAddresses, i, userPlaceCount - i - 1);
	            System.arraycopy(userPlaceXs, i + 1, userPlaceXs, i, userPlaceCount - i - 1);
	            System.arraycopy(userPlaceYs, i + 1, userPlaceYs, i, userPlaceCount - i - 1);
	            System.arraycopy(userPlaceIds, i + 1, userPlaceIds, i, userPlaceCount - i - 1);
	            userPlaceCount--;
	            saveUserPlaces();
	            view.needsRedraw = true;
	        }
	}

	/**
	 * Matches oldName by reference and changes only the texts. Coordinates, id and slot stay the
	 * same and no re-sort is done, so the entry keeps the position that its old name gave it.
	 */
	public final void updateUserPlace(String oldName, String name, String address, String note)
	{
	        for(int i = 0; i < userPlaceCount; i++)
	        {
	            if(userPlaceNames[i] != oldName)
	                continue;
	            userPlaceNames[i] = name;
	            userPlaceAddresses[i] = address;
	            userPlaceNotes[i] = note;
	            saveUserPlaces();
	            return;
	        }

	}

	/**
	 * Record layout per entry: x short, y short and place id long (12 bytes), then name, address and
	 * note, each an unsigned length byte followed by that many bytes. Assumes the record holds
	 * only whole entries. The arrays get 10 spare slots for additions.
	 */
	private void loadUserPlaces(String mapName)
	{
	        userFileName = (new StringBuffer()).append(mapName).append(".dat").toString();
	        // step stays 1 and is the step for both counters.
	        byte step = 1;
	        // With no stored record the count stays 0 and the arrays get only their 10 spare
	        // slots.
	        byte record[] = NetUtil.readRecord(userFileName);
	        userPlaceCount = 0;
	        System.out.println("run here");
	        if(record != null)
	        {
	            // first pass: count the records
	            for(int i = 0; i < record.length;)
	            {
	                // The first pass only sizes the arrays. Example: an entry named "Home" with an
	                // empty address and note takes 12 + 5 + 1 + 1 = 19 bytes.
	                i += 12;
	                int nameLen = NetUtil.toUnsigned(record[i]);
	                i++;
	                i += nameLen;
	                int addressLen = NetUtil.toUnsigned(record[i]);
	                i++;
	                i += addressLen;
	                int noteLen = NetUtil.toUnsigned(record[i]);
	                i++;
	                i += noteLen;
	                userPlaceCount += step;
	            }

	        }
	        userPlaceNames = new String[userPlaceCount + 10];
	        userPlaceAddresses = new String[userPlaceCount + 10];
	        userPlaceNotes = new String[userPlaceCount + 10];
	        userPlaceXs = new short[userPlaceCount + 10];
	        userPlaceYs = new short[userPlaceCount + 10];
	        userPlaceIds = new long[userPlaceCount + 10];
	        System.out.println((new StringBuffer()).append("nPer : ").append(userPlaceCount).toString());
	        if(userPlaceCount > 0)
	        {
	            int j = 0;
	            // The second pass reads the same layout in the same order as the first, filling
	            // one slot per entry.
	            for(int k = 0; k < record.length;)
	            {
	                userPlaceXs[j] = NetUtil.getShort(k, record);
	                k += 2;
	                userPlaceYs[j] = NetUtil.getShort(k, record);
	                k += 2;
	                userPlaceIds[j] = NetUtil.getLong(k, record);
	                k += 8;
	                int nameLen = NetUtil.toUnsigned(record[k]);
	                k++;
	                userPlaceNames[j] = NetUtil.getString(k, nameLen, record);
	                k += nameLen;
	                int addressLen = NetUtil.toUnsigned(record[k]);
	                k++;
	                userPlaceAddresses[j] = NetUtil.getString(k, addressLen, record);
	                k += addressLen;
	                int noteLen = NetUtil.toUnsigned(record[k]);
	                k++;
	                userPlaceNotes[j] = NetUtil.getString(k, noteLen, record);
	                k += noteLen;
	                j += step;
	            }

	        }
	}

	/**
	 * Gives the user place arrays 10 more slots, keeping the places they hold.
	 */
	private void growUserPlaces()
	{
	        // Called only when userPlaceCount equals the array length, so each call gives exactly
	        // 10 free slots.
	        String strings[] = new String[userPlaceCount + 10];
	        System.arraycopy(userPlaceNames, 0, strings, 0, userPlaceCount);
	        userPlaceNames = strings;
	        strings = new String[userPlaceCount + 10];
	        System.arraycopy(userPlaceAddresses, 0, strings, 0, userPlaceCount);
	        userPlaceAddresses = strings;
	        strings = new String[userPlaceCount + 10];
	        System.arraycopy(userPlaceNotes, 0, strings, 0, userPlaceCount);
	        userPlaceNotes = strings;
	        short coords[] = new short[userPlaceCount + 10];
	        System.arraycopy(userPlaceXs, 0, coords, 0, userPlaceCount);
	        userPlaceXs = coords;
	        coords = new short[userPlaceCount + 10];
	        System.arraycopy(userPlaceYs, 0, coords, 0, userPlaceCount);
	        userPlaceYs = coords;
	        long ids[] = new long[userPlaceCount + 10];
	        System.arraycopy(userPlaceIds, 0, ids, 0, userPlaceCount);
	        userPlaceIds = ids;
	}

	/**
	 * Replaces null texts with "" in the arrays themselves before sizing. Each entry takes 15
	 * bytes (2 + 2 + 8 plus three length bytes) plus its text lengths, the layout loadUserPlaces
	 * reads back. Example: "Home" with empty address and note gives 19 bytes.
	 */
	private void saveUserPlaces()
	{
	        int size = 0;
	        for(int j = 0; j < userPlaceCount; j++)
	        {
	            if(userPlaceNames[j] == null)
	                userPlaceNames[j] = "";
	            if(userPlaceAddresses[j] == null)
	                userPlaceAddresses[j] = "";
	            if(userPlaceNotes[j] == null)
	                userPlaceNotes[j] = "";
	            size += 15 + userPlaceNames[j].length() + userPlaceAddresses[j].length() + userPlaceNotes[j].length();
	        }

	        byte record[] = new byte[size];
	        int k = 0;
	        for(int l = 0; l < userPlaceCount; l++)
	        {
	            NetUtil.putShort(userPlaceXs[l], k, record);
	            k += 2;
	            NetUtil.putShort(userPlaceYs[l], k, record);
	            k += 2;
	            NetUtil.putLong(userPlaceIds[l], k, record);
	            k += 8;
	            // The length goes in one byte and is read back unsigned, so lengths from 0 to 255
	            // come back unchanged.
	            record[k++] = (byte)userPlaceNames[l].length();
	            NetUtil.putString(userPlaceNames[l], userPlaceNames[l].length(), k, record);
	            k += userPlaceNames[l].length();
	            record[k++] = (byte)userPlaceAddresses[l].length();
	            NetUtil.putString(userPlaceAddresses[l], userPlaceAddresses[l].length(), k, record);
	            k += userPlaceAddresses[l].length();
	            record[k++] = (byte)userPlaceNotes[l].length();
	            NetUtil.putString(userPlaceNotes[l], userPlaceNotes[l].length(), k, record);
	            k += userPlaceNotes[l].length();
	        }

	        NetUtil.writeRecord(record, userFileName);
	}

	/**
	 * Inserts in name order using the same scan as the user places. x and y are stored as given,
	 * with no unscaling. The arrays do not grow, so the entries must fit the slack set by
	 * loadSharedPlaces.
	 */
	public final void addSharedPlace(String name, String info, String address, String sender, short x, 
	        short y)
	{
	        int i;
	        for(i = 0; i < nSharePlace && GeoUtil.compareNames(name, SharePlaceNames[i]) >= 0; i++);
	        if(i < nSharePlace)
	        {
	            System.arraycopy(SharePlaceNames, i, SharePlaceNames, i + 1, nSharePlace - i);
	            System.arraycopy(SharePlaceInfos, i, SharePlaceInfos, i + 1, nSharePlace - i);
	            System.arraycopy(SharePlaceAddresses, i, SharePlaceAddresses, i + 1, nSharePlace - i);
	            System.arraycopy(SharePlaceSenders, i, SharePlaceSenders, i + 1, nSharePlace - i);
	            System.arraycopy(SharePlaceXs, i, SharePlaceXs, i + 1, nSharePlace - i);
	            System.arraycopy(SharePlaceYs, i, SharePlaceYs, i + 1, nSharePlace - i);
	        }
	        SharePlaceNames[i] = name;
	        SharePlaceInfos[i] = info;
	        SharePlaceAddresses[i] = address;
	        SharePlaceSenders[i] = sender;
	        SharePlaceXs[i] = x;
	        SharePlaceYs[i] = y;
	        nSharePlace++;
	        saveSharedPlaces();
	        view.needsRedraw = true;
	}

	/**
	 * Matches by reference, so name must be the String held in SharePlaceNames. Removes the first
	 * match, then saves and redraws. With no match nothing is written.
	 */
	public final void removeSharedPlace(String name)
	{
	        int i = 0;
	        for(i = 0; i < nSharePlace; i++)
	            if(SharePlaceNames[i] == name)
	                break;

	        if(i < nSharePlace)
	        {
	            System.arraycopy(SharePlaceNames, i + 1, SharePlaceNames, i, nSharePlace - i - 1);
	            System.arraycopy(SharePlaceInfos, i + 1, SharePlaceInfos, i, nSharePlace - i - 1);
	            System.arraycopy(SharePlaceAddresses, i + 1, SharePlaceAddresses, i, nSharePlace - i - 1);
	            System.arraycopy(SharePlaceSenders, i + 1, SharePlaceSenders, i, nSharePlace - i - 1);
	            System.arraycopy(SharePlaceXs, i + 1, SharePlaceXs, i, nSharePlace - i - 1);
	            System.arraycopy(SharePlaceYs, i + 1, SharePlaceYs, i, nSharePlace - i - 1);
	            nSharePlace--;
	            saveSharedPlaces();
	            view.needsRedraw = true;
	        }
	}

	/**
	 * Each entry is two shorts for the coordinates, then name, info, address and sender, each with
	 * a one-byte length. That makes 8 fixed bytes plus the text lengths. Example: "Cafe" with the
	 * three other texts empty gives 12 bytes.
	 */
	private void saveSharedPlaces()
	{
	        int size = 0;
	        for(int j = 0; j < nSharePlace; j++)
	        {
	            if(SharePlaceNames[j] == null)
	                SharePlaceNames[j] = "";
	            if(SharePlaceInfos[j] == null)
	                SharePlaceInfos[j] = "";
	            if(SharePlaceAddresses[j] == null)
	                SharePlaceAddresses[j] = "";
	            if(SharePlaceSenders[j] == null)
	                SharePlaceSenders[j] = "";
	            size += 8 + SharePlaceNames[j].length() + SharePlaceInfos[j].length() + SharePlaceAddresses[j].length() + SharePlaceSenders[j].length();
	        }

	        byte record[] = new byte[size];
	        int k = 0;
	        for(int l = 0; l < nSharePlace; l++)
	        {
	            NetUtil.putShort(SharePlaceXs[l], k, record);
	            k += 2;
	            NetUtil.putShort(SharePlaceYs[l], k, record);
	            k += 2;
	            record[k++] = (byte)SharePlaceNames[l].length();
	            NetUtil.putString(SharePlaceNames[l], SharePlaceNames[l].length(), k, record);
	            k += SharePlaceNames[l].length();
	            record[k++] = (byte)SharePlaceInfos[l].length();
	            NetUtil.putString(SharePlaceInfos[l], SharePlaceInfos[l].length(), k, record);
	            k += SharePlaceInfos[l].length();
	            record[k++] = (byte)SharePlaceAddresses[l].length();
	            NetUtil.putString(SharePlaceAddresses[l], SharePlaceAddresses[l].length(), k, record);
	            k += SharePlaceAddresses[l].length();
	            record[k++] = (byte)SharePlaceSenders[l].length();
	            NetUtil.putString(SharePlaceSenders[l], SharePlaceSenders[l].length(), k, record);
	            k += SharePlaceSenders[l].length();
	        }

	        NetUtil.writeRecord(record, shareFileName);
	}

	private void loadSharedPlaces(String mapName)
	{
	        // The record name is the map name followed by "share.dat", next to the map name
	        // followed by ".dat" used for user places.
	        shareFileName = (new StringBuffer()).append(mapName).append("share.dat").toString();
	        byte record[] = NetUtil.readRecord(shareFileName);
	        nSharePlace = 0;
	        if(record != null)
	        {
	            // first pass: count the records
	            for(int i = 0; i < record.length;)
	            {
	                // Same two-pass reading as loadUserPlaces, but the fixed part is only the 4
	                // coordinate bytes and there are four texts, with no id.
	                i += 4;
	                int nameLen = NetUtil.toUnsigned(record[i]);
	                i++;
	                i += nameLen;
	                int infoLen = NetUtil.toUnsigned(record[i]);
	                i++;
	                i += infoLen;
	                int addressLen = NetUtil.toUnsigned(record[i]);
	                i++;
	                i += addressLen;
	                int senderLen = NetUtil.toUnsigned(record[i]);
	                i++;
	                i += senderLen;
	                nSharePlace++;
	            }

	        }
	        // Room for the 20 places the client adds at most.
	        SharePlaceNames = new String[nSharePlace + 20];
	        SharePlaceInfos = new String[nSharePlace + 20];
	        SharePlaceAddresses = new String[nSharePlace + 20];
	        SharePlaceSenders = new String[nSharePlace + 20];
	        SharePlaceXs = new short[nSharePlace + 20];
	        SharePlaceYs = new short[nSharePlace + 20];
	        if(nSharePlace > 0)
	        {
	            int j = 0;
	            for(int k = 0; k < record.length;)
	            {
	                SharePlaceXs[j] = NetUtil.getShort(k, record);
	                k += 2;
	                SharePlaceYs[j] = NetUtil.getShort(k, record);
	                k += 2;
	                int nameLen = NetUtil.toUnsigned(record[k]);
	                k++;
	                SharePlaceNames[j] = NetUtil.getString(k, nameLen, record);
	                k += nameLen;
	                int infoLen = NetUtil.toUnsigned(record[k]);
	                k++;
	                SharePlaceInfos[j] = NetUtil.getString(k, infoLen, record);
	                k += infoLen;
	                int addressLen = NetUtil.toUnsigned(record[k]);
	                k++;
	                SharePlaceAddresses[j] = NetUtil.getString(k, addressLen, record);
	                k += addressLen;
	                int senderLen = NetUtil.toUnsigned(record[k]);
	                k++;
	                SharePlaceSenders[j] = NetUtil.getString(k, senderLen, record);
	                k += senderLen;
	                j++;
	            }

	        }
	}

	/**
	 * Appends while fewer than 20 results are held, and a result beyond that is dropped silently.
	 * If setSearchPlaces left more than 20 results, nothing is added.
	 */
	public final void addSearchResult(long placeId, String name, String info, String address, short x, short y, 
	        String user, int rating)
	{
		
	        System.out.println((new StringBuffer()).append("x : ").append(x).append(" y : ").append(y).toString());
	        if(nSearch < 20)
	        {
	            SearchPlaceNames[nSearch] = name;
	            SearchPlaceInfos[nSearch] = info;
	            SearchPlaceAddresses[nSearch] = address;
	            SearchPlaceIds[nSearch] = placeId;
	            SearchPlaceXs[nSearch] = x;
	            SearchPlaceYs[nSearch] = y;
	            SearchPlaceUsers[nSearch] = user;
	            SearchPlaceRatings[nSearch] = rating;
	            nSearch++;
	            System.out.println((new StringBuffer()).append("nSearch : ").append(nSearch).toString());
	        }
	}

	/**
	 * The text is a declared count followed by six fields per event: type, name, start time, end
	 * time, x and y. Example: "1|3|Fair|100|200|50|60" has 7 fields and one complete group, so
	 * eventCount is 1 and the arrays get 11 slots, leaving 10 for addEvent. Descriptions stay
	 * null, and hitTest shows them as "".
	 */
	public final void setEvents(String data)
	{
	        System.out.println((new StringBuffer()).append("set place ").append(data).toString());
	        String fields[] = NetUtil.split(data, '|');
	        if(fields.length <= 0)
	            return;
	        // Integer.parseInt throws NumberFormatException when the first field is not a number,
	        // and the same applies to the numeric fields below.
	        eventCount = boundedCount(Integer.parseInt(fields[0]), (fields.length - 1) / 6);
	        eventNames = new String[eventCount + 10];
	        eventDescriptions = new String[eventNames.length];
	        eventXs = new short[eventNames.length];
	        eventYs = new short[eventNames.length];
	        eventTypes = new byte[eventNames.length];
	        eventStartTimes = new int[eventNames.length];
	        eventEndTimes = new int[eventNames.length];
	        int i = 0;
	        // Parsing can fill more slots than eventCount when the declared count is lower. Those
	        // extra entries are neither drawn nor hit, and addEvent writes over them.
	        for(int j = 1; j < fields.length && i < eventNames.length; j += 6)
	        {
	            // An incomplete trailing group is skipped, and since j then passes the end of the
	            // fields the loop stops.
	            if(j + 5 >= fields.length)
	                continue;
	            eventTypes[i] = Byte.parseByte(fields[j]);
	            eventNames[i] = fields[j + 1];
	            eventStartTimes[i] = Integer.parseInt(fields[j + 2]);
	            eventEndTimes[i] = Integer.parseInt(fields[j + 3]);
	            eventXs[i] = Short.parseShort(fields[j + 4]);
	            eventYs[i] = Short.parseShort(fields[j + 5]);
	            i++;
	        }

	        System.out.println((new StringBuffer()).append("n event ").append(i).toString());
	        view.needsRedraw = true;
	}

	/**
	 * Seven fields per place: id, name, info, x, y and two fields that are not read. Example:
	 * "1|5|Park|Open|10|20|a|b" has 8 fields, so (8 - 1) / 7 = 1 place. The arrays hold exactly
	 * serverPlaceCount entries with no spare slots.
	 */
	public final void setServerPlaces(String data)
	{
	        System.out.println((new StringBuffer()).append("server place ").append(data).toString());
	        String fields[] = NetUtil.split(data, '|');
	        if(fields.length <= 0) 
	            return;
	        
	        int i = 0;
	        serverPlaceCount = boundedCount(Integer.parseInt(fields[i++]), (fields.length - 1) / 7);
	        
	        serverPlaceIds = new int[serverPlaceCount];
	        serverPlaceNames = new String[serverPlaceCount];
	        serverPlaceInfos = new String[serverPlaceCount];
	        serverPlaceXs = new short[serverPlaceCount];
	        serverPlaceYs = new short[serverPlaceCount];
	        int k = 0;
	        for (int j = 1; j < fields.length && k < serverPlaceCount; j += 7) {
	            if (j + 6 < fields.length) {
	                // The id is parsed with Byte.parseByte, so it must lie between -128 and 127 or
	                // a NumberFormatException is thrown.
	                serverPlaceIds[k] = Byte.parseByte(fields[j]);
	                serverPlaceNames[k] = fields[j + 1];
	                serverPlaceInfos[k] = fields[j + 2];
	                serverPlaceXs[k] =Short.parseShort(fields[j + 3]);
	                serverPlaceYs[k] =Short.parseShort(fields[j + 4]);
	                k++;
	            }
	        }
	        System.out.println((new StringBuffer()).append("n upload place ").append(k).toString());
	        view.needsRedraw = true;
	  
	}
	
	/**
	 * Six fields per result: name, info, x, y, one unread field, then the rating parsed as a short.
	 */
	public final void setSearchPlaces(String data)
	{
	        System.out.println((new StringBuffer()).append("search place ").append(data).toString());
	        String fields[] = NetUtil.split(data, '|');
	        if(fields.length <= 0) 
	            return;
	        int i = 0;
	        // Example: a declared count of 2 with 13 fields allows (13 - 1) / 6 = 2 results.
	        nSearch = boundedCount(Integer.parseInt(fields[i++]), (fields.length - 1) / 6);
	       
	        // At least 20 slots, so addSearchResult can still fill its 20 afterwards.
	        SearchPlaceNames = new String[Math.max(nSearch, 20)];
	        SearchPlaceInfos = new String[SearchPlaceNames.length];
	       	SearchPlaceXs = new short[SearchPlaceNames.length];
	        SearchPlaceYs = new short[SearchPlaceNames.length];
	        SearchPlaceRatings = new int[SearchPlaceNames.length];
	        int k = 0;
	        for (int j = 1; j < fields.length && k < nSearch; j += 6) {
	            if (j + 5 < fields.length) {
	                
	                SearchPlaceNames[k] = fields[j];
	                
	                SearchPlaceInfos[k] =fields[j + 1];
	               
	                SearchPlaceXs[k] =Short.parseShort(fields[j + 2]);
	                SearchPlaceYs[k] =Short.parseShort(fields[j + 3]);
	                SearchPlaceRatings[k] = Short.parseShort(fields[j + 5]);
	                k++;
	            }
	        }
	        System.out.println((new StringBuffer()).append("n search place ").append(k).toString());
	        view.needsRedraw = true;
	  
	}

	/**
	 * Uses the declared count only when it lies between 0 and the number of complete groups.
	 * Example with 3 groups available: 2 gives 2, while 5 or -1 gives 3.
	 */
	private static int boundedCount(int declared, int available)
	{
	        if(declared < 0 || declared > available)
	            return available;
	        return declared;
	}

	/**
	 * Returns false when full. Needs the arrays that initEvents or setEvents allocates.
	 */
	public final boolean addEvent(String name, String description, short x, short y, int type)
	{
	        if(eventCount == eventNames.length)
	            return false;
	        eventTypes[eventCount] = (byte)type;
	        eventNames[eventCount] = name;
	        eventDescriptions[eventCount] = description;
	        eventXs[eventCount] = x;
	        eventYs[eventCount] = y;
	        eventCount++;
	        view.needsRedraw = true;
	        return true;
	}
	
    /**
     * Shared places: entries 0 to nSharePlace - 1 are kept sorted by GeoUtil.compareNames and hold
     * map coordinates.
     */
    public String[] SharePlaceAddresses;
    public String[] SharePlaceInfos;
    public String[] SharePlaceNames;
    public String[] SharePlaceSenders;
    public short[] SharePlaceXs;
    public short[] SharePlaceYs;
    public int nSharePlace;
    public IconStrip placeIcons;
    
    /**
     * User places: sorted by name, stored in map coordinates, with spare slots beyond
     * userPlaceCount for additions.
     */
    public String[] userPlaceAddresses;
    public String[] userPlaceNames;
    public String[] userPlaceNotes;
    public short[] userPlaceXs;
    public short[] userPlaceYs;
    public long[] userPlaceIds;
    public int userPlaceCount;
    
    public short eventXs[];
    public byte eventTypes[];
    public short eventYs[];
    public int eventCount;
    
    /**
     * Index into the base-place arrays, set by hitTest. It is -1 when the last hit was not a base
     * place, and only an event hit leaves it unchanged.
     */
    public short selectedIndex;
    public String serverPlaceNames[];
    public int serverPlaceCount;
    /**
     * Stays null when both the compressed and the raw read failed.
     */
    private DataReader placeReader;
    /**
     * Base places of the enabled types, parallel by index. Positions are indices into the map's
     * point table, and placeCount is at most 1500.
     */
    private String placeNames[];
    private byte placeTypes[];
    private short placePositions[];
    private int placeCount;
    private int nTotalPlace;
    /**
     * The data header must give exactly this many types, and every per-type array below is sized
     * from it.
     */
    public static int placeTypeCount = 39;
    private byte typeIconIds[] = {
        21, 3, 4, 4, 5, 8, 8, 8, 7, 7, 
        7, 7, 20, 20, 20, 20, 13, 12, 20, 14, 
        15, 16, 9, 10, 11, 11, 11, 6, 6, 6, 
        -1, 20, 17, 17, 18, 18, 19, -1, -1
    };
    /**
     * Filled by loadTypeLabels and null until then. Labels and titles that use it show the text
     * "null" for a type without a name.
     */
    public static String typeNames[] = new String[placeTypeCount];
    public static boolean typeEnabled[] = new boolean[placeTypeCount];
    /**
     * Header offsets and counts are static, so the instance built last decides them for every
     * instance.
     */
    private static int typeOffsets[] = new int[placeTypeCount];
    private static short typeCounts[] = new short[placeTypeCount];
    private MapScreen view;
    /**
     * The type appended last by loadPlacesOfType, or -1 once removePendingPlace has taken it out.
     */
    private int nType;
    private IconStrip eventIcon;
    /**
     * Search results, up to 20 from addSearchResult. setSearchPlaces can give the names, infos,
     * coordinates and ratings more slots, while users, addresses and ids keep 20.
     */
    public String SearchPlaceNames[] = new String[20];
    public String SearchPlaceUsers[] = new String[20];
    public String SearchPlaceInfos[] = new String[20];
    public String SearchPlaceAddresses[] = new String[20];
    public short SearchPlaceXs[] = new short[20];
    public short SearchPlaceYs[] = new short[20];
    public int SearchPlaceRatings[] = new int[20];
    public long SearchPlaceIds[] = new long[20];
    public int nSearch = 0;
    private String serverPlaceInfos[];
    private short serverPlaceYs[];
    private int serverPlaceIds[];
    private short serverPlaceXs[];
    private String eventNames[];
    private String eventDescriptions[];
    private int eventStartTimes[];
    private int eventEndTimes[];
    /**
     * Has 7 slots, but loadTypeLabels fills only the first 3.
     */
    private static String footerLabels[] = new String[7];
    /**
     * Near-place results from findNearPlaces. nearIndices is a scratch array, and the copied names
     * and coordinates in slots 0 to nNear - 1 are what drawPlaces and hitTest read.
     */
    private int nearIndices[] = new int[5];
    private String nearNames[] = new String[5];
    private short nearXs[] = new short[5];
    private short nearYs[] = new short[5];
    private int nearType;
    public int nNear = 0;
    private String userFileName;
    private String shareFileName;
    /**
     * -1 means no highlight. getPlaceNamesOfType sets it, and gotoPlace and hitTest pair it with
     * currentName.
     */
    public byte highlightType = -1;
    public String currentName = null;
    public int page;
}
