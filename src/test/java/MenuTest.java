/*
 * JUnit tests that work the main menu, the place lists, the settings and the map menu through
 * Phone, checking forms, titles and where the cursor lands. openMainMenu returns to the map
 * screen, waits for it, opens the main menu with -6, waits again and picks a row, while form reads
 * a member of the navigator by name, so tests reach its forms, commands and threads. All tests
 * share one phone started in start at zoom level 4, and tests that add places or change types or
 * settings remove or reset them before they end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu, options, the offline snap menu entries and what survives a restart.
 */
public class MenuTest {
	static final String LE_LOI = BrowseRouteTest.LE_LOI;
	static final String SONG_HAN = "S\u00f4ng H\u00e0n";
	static Phone phone;
	static MapScreens navigator;
	static MapScreen world;

	@BeforeClass
	public static void start() throws Exception {
		Phone.wipeRecordStore();
		phone = Phone.start(null);
		navigator = phone.screen.navigator;
		world = phone.screen.world;
		while (MapScreen.zoomLevel < 4)
			phone.press(Canvas.KEY_NUM1);
	}

	static Object form(String name) throws Exception {
		// Reads the navigator's member named name through Phone.field, so forms, lists, commands
		// and the worker thread are reached by name.
		return Phone.field(navigator, name);
	}

	/** The row of the list that shows name. */
	static int row(List list, String name) {
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i) == name)
				return i;
		return -1;
	}

	static void openMainMenu(int item) throws Exception {
		// The map screen is made current first, so -6 opens the main menu whatever screen an
		// earlier test left showing.
		phone.midlet.getDisplay().setCurrent(phone.screen);
		Phone.waitFor(new Phone.Check() {
			public boolean ok() {
				return phone.current() == phone.screen;
			}
		});
		phone.press(-6);
		Phone.waitFor(new Phone.Check() {
			public boolean ok() {
				return phone.current() == navigator.mainMenu;
			}
		});
		// Rows used below: 0 search street, 1 search place, 2 my places, 3 received places, 5
		// options.
		phone.select(item);
	}

	@Test
	public void searchStreetFiltersAsYouTypeAndShowsTheStreet() throws Exception {
		openMainMenu(0);
		final ChoiceGroup matches = (ChoiceGroup) form("matchChoice");
		// the first ten of the fifteen streets until something is typed
		assertEquals(10, matches.size());
		((TextField) form("searchField")).setString("le l");
		// The list is refilled by a polling worker, not at once, so the test waits; plain "le l"
		// finding LE_LOI shows that matching ignores marks and case.
		Phone.waitFor(new Phone.Check() {
			public boolean ok() {
				return matches.size() == 1;
			}
		});
		assertEquals(LE_LOI, matches.getString(0));
		matches.setSelectedIndex(0, true);
		phone.command("cmdShowOnMap");
		assertEquals(phone.screen, phone.current());
		assertEquals(LE_LOI, phone.title());
		// Show on map puts the cursor within 16 map units of x 1300.
		assertEquals(1300, MapScreen.unscaleX(world.offsetX + phone.screen.cursor.x), 16);
	}

	@Test
	public void searchPlaceListsACategoryAndShowsThePlaceThenHidesItAgain() throws Exception {
		openMainMenu(1);
		List categories = (List) phone.current();
		int hotels = row(categories, PlaceStore.typeNames[2]);
		phone.select(hotels);
		ChoiceGroup matches = (ChoiceGroup) form("matchChoice");
		assertEquals(4, matches.size());
		int songHan = -1;
		for (int i = 0; i < matches.size(); i++)
			if (matches.getString(i).equals(SONG_HAN))
				songHan = i;
		matches.setSelectedIndex(songHan, true);
		phone.command("cmdShowOnMap");
		// The title is the type name, a space, then the place name.
		assertEquals(PlaceStore.typeNames[2] + " " + SONG_HAN, phone.title());
		assertEquals(3120, MapScreen.unscaleX(world.offsetX + phone.screen.cursor.x), 16);
		assertEquals(1420, MapScreen.unscaleY(world.offsetY + phone.screen.cursor.y), 16);

		// hotels are a hidden type: back from the list drops them again
		openMainMenu(1);
		phone.select(hotels);
		phone.command("cmdBack");
		assertNull(world.places.getPlaceNamesOfType((byte) 2));
	}

	@Test
	public void aNameTwoPlacesShareShowsTheOneNearestTheCursor() throws Exception {
		// two ATMs (type 9) are named Vietcombank: at (2780,2380) and at (4620,1580)
		world.centerOn(2700, 2400);
		openMainMenu(1);
		List categories = (List) phone.current();
		for (int i = 0; i < categories.size(); i++)
			if (categories.getString(i) == PlaceStore.typeNames[9])
				phone.select(i);
		ChoiceGroup matches = (ChoiceGroup) form("matchChoice");
		for (int i = 0; i < matches.size(); i++)
			if (matches.getString(i).equals("Vietcombank"))
				matches.setSelectedIndex(i, true);
		phone.command("cmdShowOnMap");
		// From (2700, 2400) the first place lies 80 and 20 units off, the second 1920 and 820, so
		// the first is picked.
		assertEquals(2780, MapScreen.unscaleX(world.offsetX + phone.screen.cursor.x), 16);
		assertEquals(2380, MapScreen.unscaleY(world.offsetY + phone.screen.cursor.y), 16);
	}

	/** My places, New place: a place named name at the cursor. */
	static void newPlace(String name) throws Exception {
		openMainMenu(2);
		phone.select(0);
		((TextField) form("placeNameField")).setString(name);
		phone.command("cmdDone");
	}

	@Test
	public void myPlacesAreAddedListedEditedAndDeleted() throws Exception {
		world.centerOn(2500, 2500);
		openMainMenu(2);
		phone.select(0);
		((TextField) form("placeNameField")).setString("Nh\u00e0 t\u00f4i");
		((TextField) form("addressField")).setString("12 Tr\u1ea7n Ph\u00fa");
		((TextField) form("detailField")).setString("c\u1ed5ng xanh");
		phone.command("cmdDone");
		PlaceStore places = world.places;
		assertEquals(1, places.userPlaceCount);
		assertEquals(2500, places.userPlaceXs[0], 16);
		assertEquals(2500, places.userPlaceYs[0], 16);

		openMainMenu(2);
		// Row 1 of my places lists the saved places by name; Details shows the address and detail
		// as typed.
		phone.select(1);
		assertEquals("Nh\u00e0 t\u00f4i", ((List) phone.current()).getString(0));
		phone.command("cmdDetails");
		assertEquals("12 Tr\u1ea7n Ph\u00fa", ((TextField) form("savedAddressField")).getString());
		assertEquals("c\u1ed5ng xanh", ((TextField) form("savedDetailField")).getString());

		// edit: search place, category 0 (my places), Edit
		openMainMenu(1);
		assertEquals(PlaceStore.typeNames[0], ((List) phone.current()).getString(0));
		phone.select(0);
		((ChoiceGroup) form("matchChoice")).setSelectedIndex(0, true);
		// Edit opens the new-place form filled in; Done with a new name renames entry 0 rather
		// than adding a place.
		phone.command("cmdEdit");
		assertEquals("12 Tr\u1ea7n Ph\u00fa", ((TextField) form("addressField")).getString());
		((TextField) form("placeNameField")).setString("V\u0103n ph\u00f2ng");
		phone.command("cmdDone");
		assertEquals("V\u0103n ph\u00f2ng", places.userPlaceNames[0]);

		// a new place after an edit is a new place
		newPlace("B");
		// Done after an edit leaves no edit pending, so the next place is added, giving 2.
		assertEquals(2, places.userPlaceCount);
		// and after an edit left with Back
		openMainMenu(1);
		phone.select(0);
		((ChoiceGroup) form("matchChoice")).setSelectedIndex(0, true);
		phone.command("cmdEdit");
		// Leaving an edit with Back also clears it, so the next new place makes 3.
		phone.command("cmdBack");
		newPlace("C");
		assertEquals(3, places.userPlaceCount);

		openMainMenu(2);
		phone.select(1);
		((List) phone.current()).setSelectedIndex(0, true);
		// With row 0 selected, three deletes empty the three-place list.
		phone.command("cmdDelete");
		phone.command("cmdDelete");
		phone.command("cmdDelete");
		assertEquals(0, places.userPlaceCount);
	}

	@Test
	public void backFromAPlaceSearchStopsItsPollingAndShowsTheCategoriesAgain() throws Exception {
		openMainMenu(1);
		List categories = (List) phone.current();
		int hotels = row(categories, PlaceStore.typeNames[2]);
		phone.select(hotels);
		// The search form's polling thread, taken before Back so its end can be awaited.
		final Thread worker = (Thread) form("worker");
		phone.command("cmdBack");
		assertEquals(categories, phone.current());
		Phone.waitFor(new Phone.Check() {
			public boolean ok() {
				return !worker.isAlive();
			}
		});
		phone.select(hotels);
		assertEquals(form("searchForm"), phone.current());
		phone.command("cmdBack");
	}

	@Test
	public void showOnMapOnAnEmptiedListStaysOnTheList() throws Exception {
		// Adds A at the cursor; deleting it empties the list, and Show on map must then stay on
		// the list.
		world.places.addUserPlaceHere("A", "", "", 0L);
		openMainMenu(2);
		phone.select(1);
		phone.command("cmdDelete");
		phone.command("cmdShowOnMap");
		assertEquals(form("savedPlacesList"), phone.current());

		// A received place, given in longitude and latitude from pointLon and pointLat, fills the
		// received list the same way.
		phone.screen.client.onPlaceMessage("lan", "B", "", "", world.pointLon(3000), world.pointLat(2000));
		openMainMenu(3);
		phone.command("cmdDelete");
		phone.command("cmdShowOnMap");
		assertEquals(form("receivedPlacesList"), phone.current());
	}

	@Test
	public void elevenPlacesAddedInOneSessionAreAllKept() throws Exception {
		PlaceStore places = world.places;
		for (int i = 0; i < 11; i++)
			newPlace("P" + (char) ('a' + i));
		// All eleven adds stay; the last, 'a' + 10, is named Pk.
		assertEquals(11, places.userPlaceCount);
		assertEquals("Pk", places.userPlaceNames[10]);
		while (places.userPlaceCount > 0)
			places.removeUserPlace(places.userPlaceNames[0]);
	}

	@Test
	public void theInboxListsReceivedPlacesWithTheirSender() throws Exception {
		SharedMapClient client = phone.screen.client;
		client.onPlaceMessage("lan", "Qu\u00e1n c\u00e0 ph\u00ea", "5 L\u00ea L\u1ee3i", "view", world.pointLon(3000), world.pointLat(2000));
		openMainMenu(3);
		assertEquals("Qu\u00e1n c\u00e0 ph\u00ea : lan", ((List) phone.current()).getString(0));
		phone.command("cmdDetails");
		assertEquals("lan", ((TextField) form("receivedSenderField")).getString());
		assertEquals("5 L\u00ea L\u1ee3i", ((TextField) form("receivedAddressField")).getString());
		assertEquals("view", ((TextField) form("receivedDetailField")).getString());
		phone.command("cmdBack");
		phone.command("cmdShowOnMap");
		// 3000 and 2000 go to longitude and latitude and back to map units, within 16.
		assertEquals(3000, MapScreen.unscaleX(world.offsetX + phone.screen.cursor.x), 16);
		world.places.removeSharedPlace(world.places.SharePlaceNames[0]);
	}

	@Test
	public void settingsSwitchAndTheLanguageCyclesWithTextsAndMapReloaded() throws Exception {
		boolean hints = phone.screen.showHints;
		boolean areas = world.showAreas;
		openMainMenu(5);
		phone.select(2);
		List settings = (List) phone.current();
		assertTrue(settings.getString(3), settings.getString(3).endsWith("K"));
		phone.select(0);
		phone.select(1);
		assertEquals(!hints, phone.screen.showHints);
		assertEquals(!areas, world.showAreas);
		// Selecting rows 0 and 1 again switches hints and areas back.
		phone.select(0);
		phone.select(1);

		String[] back = { "Tr\u1edf l\u1ea1i", "Tro lai", "Back" };
		String[] street = { LE_LOI, "Duong Le Loi", "Duong Le Loi" };
		// Row 2 steps the language and Done reloads the map, so street names change too; the three
		// rounds give languages 1, 2 and 0, ending where they began.
		for (int language = 1; language <= 3; language++) {
			openMainMenu(5);
			phone.select(2);
			phone.select(2);
			phone.command("cmdDone");
			Phone.waitFor(new Phone.Check() {
				public boolean ok() {
					return !phone.screen.needsReload && world.mapLoaded;
				}
			});
			assertEquals(language % 3, Texts.languageIndex);
			assertEquals(back[language % 3], Texts.back);
			assertEquals(Texts.setMyPosition, world.mapMenu.items[0]);
			// Language 0 gives LE_LOI, languages 1 and 2 the plain "Duong Le Loi".
			assertEquals(street[language % 3], world.routeLayer.streetNames[1]);
			assertEquals(Texts.back, ((javax.microedition.lcdui.Command) form("cmdBack")).getLabel());
		}
		assertEquals("Tr\u1ee3 gi\u00fap", Texts.help);
	}

	@Test
	public void showCategoriesDecidesWhichPlaceTypesAreDrawn() throws Exception {
		openMainMenu(5);
		phone.select(1);
		List types = (List) phone.current();
		// In the type list, 38 starts shown and 17 hidden; Done with 17 picked reloads the map.
		assertTrue(types.isSelected(38) && !types.isSelected(17));
		types.setSelectedIndex(17, true);
		phone.command("cmdDone");
		Phone.waitFor(new Phone.Check() {
			public boolean ok() {
				return !phone.screen.needsReload && world.mapLoaded;
			}
		});
		assertTrue(PlaceStore.typeEnabled[17]);
		// Three places of type 17 are loaded once it is shown.
		assertEquals(3, world.places.getPlaceNamesOfType((byte) 17).length);
		// Type 17 is reset directly so later tests start with it hidden.
		PlaceStore.typeEnabled[17] = false;
		world.places.reloadEnabledTypes();
		assertNull(world.places.getPlaceNamesOfType((byte) 17));
	}

	@Test
	public void theSnapMenuFindsNearestPlacesAndAsksForLoginOnline() throws Exception {
		world.centerOn(2000, 2000);
		// -5 opens the map menu; seven -2 presses move down to the entry that asks for a category,
		// and -6 picks it.
		phone.press(-5);
		assertEquals(world.mapMenu, world.activeMenu);
		for (int i = 0; i < 7; i++)
			phone.press(-2);
		phone.press(-6);
		assertEquals(form("categoryPickList"), phone.current());
		((List) phone.current()).setSelectedIndex(17, true);
		phone.command("cmdSearch");
		// Three type-17 places lie near (2000, 2000); at (2080, 1900) the title names one of them.
		assertEquals(3, world.places.nNear);
		world.centerOn(2080, 1900);
		assertEquals(PlaceStore.typeNames[17] + " Long Ch\u00e2u", phone.title());

		// Two rows down is an online entry; without a login it shows noticeForm, closed with Ok.
		phone.press(-5);
		phone.press(-2);
		phone.press(-2);
		phone.press(-6);
		assertEquals(form("noticeForm"), phone.current());
		phone.command("cmdOk");
	}

	@Test
	public void nearestPlacesOfAShownTypeListEachPlaceOnce() throws Exception {
		// type 17 shown, as Done in show categories leaves it
		PlaceStore.typeEnabled[17] = true;
		world.places.reloadEnabledTypes();
		world.centerOn(2000, 2000);
		phone.press(-5);
		for (int i = 0; i < 7; i++)
			phone.press(-2);
		phone.press(-6);
		((List) phone.current()).setSelectedIndex(17, true);
		phone.command("cmdSearch");
		// Types are reset before the assert, so a failure does not leave 17 shown.
		PlaceStore.typeEnabled[17] = false;
		world.places.reloadEnabledTypes();
		// Still 3: a type already drawn is not counted twice.
		assertEquals(3, world.places.nNear);
	}
}
