/*
 * Runs the app twice over one record store to check what outlives an exit. The first run moves the
 * map, sets type filters, language, the area display and the account, and adds two of my places
 * and one received place. It then leaves through the main menu's Exit entry. Before the second
 * start the test resets the static fields the saved config should restore, so every later
 * assertion can pass only if the values were read back from storage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Exit saves emap.cfg, and my places and received places are saved as they change: a restart
 * with the same record store comes back as it was left.
 */
public class RestartTest {
	@Test
	public void aRestartKeepsConfigMyPlacesAndReceivedPlaces() throws Exception {
		// Clears what earlier tests stored, so the first start has no saved config or places.
		Phone.wipeRecordStore();
		final Phone first = Phone.start(null);
		MapScreen world = first.screen.world;
		while (MapScreen.zoomLevel < 5)
			first.press(Canvas.KEY_NUM1);
		world.centerOn(2000, 3000);
		int offsetX = world.offsetX;
		int offsetY = world.offsetY;
		// Types 17 and 24 are switched on here and off again before the restart; 23 is never
		// touched and serves as a control.
		PlaceStore.typeEnabled[17] = true;
		PlaceStore.typeEnabled[24] = true;
		Texts.languageIndex = 2;
		world.showAreas = false;
		first.screen.navigator.account = "minh";
		// Vietnamese letters with marks, checked below to come back with the marks dropped.
		world.places.addUserPlaceHere("Ph\u1edf H\u00e0 N\u1ed9i", "S\u1ed1 5", "ngon", 0L);
		world.places.addUserPlaceHere("An", "", "", 0L);
		// Sent at map point (2700, 2000) so that its x can be checked after the restart.
		first.screen.client.onPlaceMessage("lan", "Ch\u1ee3 H\u00e0n", "119 Tr\u1ea7n Ph\u00fa", "", world.pointLon(2700), world.pointLat(2000));
		first.command("cmdOk");

		// Exit, the last entry of the main menu
		first.press(-6);
		Phone.waitFor(new Phone.Check() {
			public boolean ok() {
				return first.current() == first.screen.navigator.mainMenu;
			}
		});
		first.select(7);
		// Exit is finished once the current MIDlet is no longer an AppMidlet; only then is the
		// config sure to be written.
		Phone.waitFor(new Phone.Check() {
			public boolean ok() {
				return !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof AppMidlet);
			}
		});

		// Static fields outlive the first run inside this JVM, so they are set away from the saved
		// values here.
		MapScreen.zoomLevel = 1;
		Texts.languageIndex = 0;
		PlaceStore.typeEnabled[17] = false;
		PlaceStore.typeEnabled[24] = false;
		Phone second = Phone.start(null);
		world = second.screen.world;
		assertEquals(5, MapScreen.zoomLevel);
		assertEquals(offsetX, world.offsetX);
		assertEquals(offsetY, world.offsetY);
		assertEquals(2, Texts.languageIndex);
		// Language index 2 gives these English strings, where index 0 gives the Vietnamese ones in
		// StartTest.
		assertEquals("Back", Texts.back);
		assertEquals("Hotel", PlaceStore.typeNames[2]);
		assertEquals("Set my position", world.mapMenu.items[0]);
		assertEquals("Chat", world.userMenu.items[0]);
		assertTrue(PlaceStore.typeEnabled[17]);
		assertTrue(PlaceStore.typeEnabled[24]);
		assertFalse(PlaceStore.typeEnabled[23]);
		assertFalse(world.showAreas);
		assertFalse(world.loaded);
		assertEquals("minh", second.screen.navigator.account);

		PlaceStore places = world.places;
		assertEquals(2, places.userPlaceCount);
		// "An" was added second but is read back at index 0.
		assertEquals("An", places.userPlaceNames[0]);
		// one byte a letter: the marks are dropped, the record stays in step
		assertEquals("Pho Ha Noi", places.userPlaceNames[1]);
		assertEquals("So 5", places.userPlaceAddresses[1]);
		assertEquals("ngon", places.userPlaceNotes[1]);
		// A tolerance of 8 map units allows for the position passing through saved coordinates and
		// back.
		assertEquals(2000, places.userPlaceXs[1], 8);
		assertEquals(1, places.nSharePlace);
		assertEquals("Cho Han", places.SharePlaceNames[0]);
		assertEquals("lan", places.SharePlaceSenders[0]);
		assertEquals(2700, places.SharePlaceXs[0], 8);
	}
}
