/*
 * Starts once from an empty record store and checks the bundled map's point, edge and street data,
 * the empty place lists and the default Vietnamese texts. It then exits and checks that emap.cfg
 * was written as 64 bytes, with the map name read back from its first 16.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsWithTheBundledMapAndSavesTheConfigOnExit() throws Exception {
		Phone.wipeRecordStore();
		Phone phone = Phone.start(null);
		MapScreen world = phone.screen.world;
		assertEquals("danang.map", world.mapName);
		assertEquals(134, world.pointCount);
		assertEquals(64, world.routeLayer.edgeCount);
		assertEquals("\u0110\u01b0\u1eddng L\u00ea L\u1ee3i", world.routeLayer.streetNames[world.routeLayer.findStreetOfEdge((short) 5)]);
		assertEquals(3, PlaceStore.getTypeCount((byte) 38));
		assertTrue(world.places.nSearch == 0 && world.places.userPlaceCount == 0);
		assertNotNull(phone.screen.toolbar);
		assertEquals("Tr\u1edf l\u1ea1i", Texts.back);

		// The config is written on exit, so the record can only be read after this call.
		phone.midlet.exit();
		byte[] cfg = NetUtil.readRecord("emap.cfg");
		assertEquals(64, cfg.length);
		assertEquals("danang.map", NetUtil.getString(0, 16, cfg));
	}
}
