/*
 * JUnit tests that drive the MIDlet by key presses through Phone on the bundled map, checking the
 * cursor title, the zoom label, route search and traffic closures. start sets the static state
 * every test shares: one phone, its MapScreen and its RouteFinder, at zoom level 4. route sets
 * both ends with #, 7 and 9 and then waits in searchEnds for the search thread. reloadWithEvents
 * and load wait for a reload before anything is checked, and tests that change the map or the zoom
 * put them back, since later tests assume both.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Browsing and routing on the bundled map (streets: see src/main/resources/danang.map).
 */
public class BrowseRouteTest {
	static final String LE_LOI = "\u0110\u01b0\u1eddng L\u00ea L\u1ee3i";
	static final String LE_DUAN = "\u0110\u01b0\u1eddng L\u00ea Du\u1ea9n";
	static final String ONG_ICH_KHIEM = "\u0110\u01b0\u1eddng \u00d4ng \u00cdch Khi\u00eam";
	static final String BACH_DANG = "\u0110\u01b0\u1eddng B\u1ea1ch \u0110\u1eb1ng";
	static final String PHAN_CHAU_TRINH = "\u0110\u01b0\u1eddng Phan Ch\u00e2u Trinh";
	static final String NGUYEN_VAN_LINH = "\u0110\u01b0\u1eddng Nguy\u1ec5n V\u0103n Linh";
	static Phone phone;
	static MapScreen world;
	static RouteFinder streets;

	@BeforeClass
	public static void start() throws Exception {
		Phone.wipeRecordStore();
		phone = Phone.start(null);
		world = phone.screen.world;
		streets = world.routeLayer;
		// Key 1 zooms in one level; distances in the tests, such as the 11 px in the first test,
		// assume level 4.
		while (MapScreen.zoomLevel < 4)
			phone.press(Canvas.KEY_NUM1);
	}

	@Test
	public void arrowKeysMoveTheCursorAndNameTheStreetUnderIt() throws Exception {
		// 90 map units (11 px at zoom 4) north of Le Duan: outside the snapping radius
		world.centerOn(1000, 1410);
		Thread.sleep(300);
		int y = phone.screen.cursor.y;
		// Key -2 moves the cursor down, as the assert on y checks; at most five steps, stopping
		// once the title names LE_DUAN.
		for (int i = 0; i < 5 && !LE_DUAN.equals(phone.title()); i++)
			phone.press(-2);
		assertTrue(phone.screen.cursor.y > y);
		assertEquals(LE_DUAN, phone.title());
	}

	@Test
	public void zoomKeysChangeTheScaleAboutTheCursor() throws Exception {
		world.centerOn(2000, 2000);
		// Map x under the cursor before zooming; after key 3 it must stay within 16 units, so
		// zooming keeps that point fixed.
		int mapX = MapScreen.unscaleX(world.offsetX + phone.screen.cursor.x);
		phone.press(Canvas.KEY_NUM3);
		assertEquals(3, MapScreen.zoomLevel);
		assertEquals("500m - 1X", phone.screen.rightLabel);
		assertEquals(mapX, MapScreen.unscaleX(world.offsetX + phone.screen.cursor.x), 16);
		phone.press(Canvas.KEY_NUM1);
		assertEquals(4, MapScreen.zoomLevel);
	}

	/** Sets start and end with 7 and 9 at two map points and waits for the route thread. */
	static void route(int x1, int y1, int x2, int y2) throws Exception {
		// # first drops any earlier route, as the last asserts of the right-soft-key test show.
		phone.press(Canvas.KEY_POUND);
		world.centerOn(x1, y1);
		phone.press(Canvas.KEY_NUM7);
		world.centerOn(x2, y2);
		phone.press(Canvas.KEY_NUM9);
		searchEnds();
	}

	/** Waits until no route search thread runs. */
	static void searchEnds() throws Exception {
		Phone.waitFor(new Phone.Check() {
			public boolean ok() {
				// A search counts as running while any thread has RouteFinder.run on its stack; no
				// flag is read.
				for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
					for (StackTraceElement frame : stack)
						if (frame.getClassName().equals("RouteFinder") && frame.getMethodName().equals("run"))
							return false;
				return true;
			}
		});
	}

	@Test
	public void aRouteJoinsStartAndEndAndIsDescribedByTheRightSoftKey() throws Exception {
		route(600, 1100, 3200, 3500);
		// Nodes are stored end first: index routeLength - 1 holds the node at the start edge,
		// index 0 the node at the end edge.
		short first = streets.routeNodes[streets.routeLength - 1];
		short last = streets.routeNodes[0];
		assertTrue(first == streets.edgeFrom[streets.startEdge] || first == streets.edgeTo[streets.startEdge]);
		assertTrue(last == streets.edgeFrom[streets.endEdge] || last == streets.edgeTo[streets.endEdge]);
		// Distance and time are cut, not rounded: 5000 units / 895 is 5.58, shown as 5.5, and 776
		// s is 12.9 min, shown as 12'.
		String text = streets.routeText;
		assertTrue(text, text.indexOf(ONG_ICH_KHIEM) > 0 && text.indexOf(BACH_DANG) > text.indexOf(ONG_ICH_KHIEM));
		// 400 units at weight 15, 2600 at 30 and 2000 at 25, 895 units a km: 776 seconds
		assertTrue(text, text.startsWith(Texts.totalText + " 5.5 Km (12')") && text.indexOf(Texts.turnLeftText) > 0);
		assertTrue(phone.screen.toolbar.highlighted);

		// -7, the right soft key, opens the status form holding the same route text.
		phone.press(-7);
		assertEquals(phone.screen.navigator.statusForm, phone.current());
		assertEquals(text, phone.screen.navigator.statusItem.getText());
		phone.midlet.getDisplay().setCurrent(phone.screen);
		phone.press(Canvas.KEY_POUND);
		assertNull(streets.routeNodes);
		assertFalse(phone.screen.toolbar.highlighted);
	}

	@Test
	public void onOneEdgeTheRouteIsDirectOnlyAlongItsDirection() throws Exception {
		// Both ends lie on one edge at x 1300: along its direction the result is routeLength 0
		// with -1 in routeNodes[0], while the reverse trip needs a detour.
		route(1300, 800, 1300, 1200);
		assertEquals(0, streets.routeLength);
		assertEquals(-1, streets.routeNodes[0]);

		route(1300, 1200, 1300, 800);
		assertTrue(streets.routeLength > 0);
	}

	@Test
	public void oneWayStreetsAreNotDrivenAgainstTheirDirection() throws Exception {
		route(1300, 4200, 1300, 1100);
		assertTrue(streets.routeText, streets.routeText.indexOf(PHAN_CHAU_TRINH) > 0);
		// Reversed, the one-way street is left out and routeLength is 4.
		route(1300, 1100, 1300, 4200);
		assertEquals(4, streets.routeLength);
		assertTrue(streets.routeText.indexOf(PHAN_CHAU_TRINH) < 0);
	}

	/** Reloads the map (the route graph is rebuilt) and puts traffic events on it. */
	static void reloadWithEvents(String events) throws Exception {
		// Waiting until needsReload is false and mapLoaded is true puts the events on the rebuilt
		// graph, not on one about to be replaced.
		phone.screen.needsReload = true;
		Phone.waitFor(new Phone.Check() {
			public boolean ok() {
				return !phone.screen.needsReload && world.mapLoaded;
			}
		});
		world.places.setEvents(events);
	}

	static boolean routeUses(int edge) {
		for (int n = 0; n <= streets.routeLength; n++)
			if (streets.routeEdges[n] == edge)
				return true;
		return false;
	}

	@Test
	public void aBlockedEdgeIsAvoidedAndNoPathGivesNoRoute() throws Exception {
		int bridge = -1;
		// The bridge is found by shape: endpoint x values summing to 7100 put its midpoint at x
		// 3550, matching the event at (3550, 1500).
		for (int e = 0; e < streets.edgeCount; e++)
			if (world.pointMapX(streets.edgeFrom[e]) + world.pointMapX(streets.edgeTo[e]) == 7100
					&& world.pointMapY(streets.edgeFrom[e]) == 1500)
				bridge = e;
		// The first field is the event count; "0" clears closures left by an earlier call.
		reloadWithEvents("0");
		route(600, 1100, 3900, 1100);
		assertTrue(routeUses(bridge));
		// type 2 closes an edge at its midpoint: the Le Duan bridge
		reloadWithEvents("1|2|Closed|0|0|3550|1500");
		route(600, 1100, 3900, 1100);
		assertFalse(routeUses(bridge));
		assertTrue(streets.routeText, streets.routeText.indexOf(NGUYEN_VAN_LINH) > 0);
		// with both bridges closed the east bank cannot be reached
		reloadWithEvents("2|2|Closed|0|0|3550|1500|2|Closed|0|0|3550|3900");
		route(600, 1100, 3900, 1100);
		assertNull(streets.routeNodes);
		// no directions, no lit route key and no progress label
		assertNull(streets.routeText);
		assertFalse(phone.screen.toolbar.highlighted);
		assertFalse(streets.searching);
	}

	@Test
	public void theScaleBarFollowsTheScaleInTheMapsHeader() throws Exception {
		// the bundled town with 1790 map units a km: the header short after the name, width and height
		byte[] map = NetUtil.readResource("/danang.map");
		// 0x06FE read big-endian is 6 * 256 + 254 = 1790.
		map[27] = 0x06;
		map[28] = (byte) 0xFE;
		NetUtil.writeRecord(map, "town.map");
		NetUtil.writeRecord(NetUtil.readResource("/danang.map.pl"), "town.map.pl");
		load("town.map", true);
		phone.press(Canvas.KEY_NUM1);
		assertEquals("1km - 0.5X", phone.screen.rightLabel);
		assertEquals(MapScreen.scaleX(1790), phone.screen.rightLabelWidth);

		// The bundled map and zoom level 4 are put back for the other tests.
		load("danang.map", false);
		while (MapScreen.zoomLevel < 4)
			phone.press(Canvas.KEY_NUM1);
	}

	static void load(String map, boolean fromStore) throws Exception {
		// mapLoaded alone may still be true from the old map, so the wait also needs a new
		// PlaceStore.
		final PlaceStore before = world.places;
		phone.screen.loadMap(map, fromStore);
		Phone.waitFor(new Phone.Check() {
			public boolean ok() {
				return world.places != before && world.mapLoaded;
			}
		});
	}
}
