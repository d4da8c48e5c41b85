/*
 * Runs the map client end to end: a stub server on a free port, the MIDlet started in the emulator
 * and pointed at that server, and a Peer logged in as "lan" over a raw socket. The tests share
 * static state and run in name order, so each one relies on the login, friends and places the
 * earlier ones left. The helpers press keys, fill form fields found by reflection and run
 * commands, then poll with Phone.waitFor until the screen or the client's private state matches.
 * Between steps, notice and idle wait for the client's request state to return to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The online session against the stand-in server: the user "minh" on the phone, "lan" on a plain
 * socket. The steps build on each other, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
	/**
	 * Set once in start and shared by every test; nothing is reset between tests.
	 */
	static StubServer server;
	static Phone phone;
	static Peer lan;
	static MapScreens navigator;
	static SharedMapClient client;
	static MapScreen world;

	@BeforeClass
	public static void start() throws Exception {
		server = new StubServer(0);
		server.start();
		// Runs before the phone starts, so the client loads no record store saved by an earlier
		// run.
		Phone.wipeRecordStore();
		phone = Phone.start("127.0.0.1:" + server.getPort());
		navigator = phone.screen.navigator;
		client = phone.screen.client;
		world = phone.screen.world;
		// zoomLevel is a static of MapScreen. The loop ends only because key 1 raises it, and it
		// gives every test the same scale for the map positions they compare.
		while (MapScreen.zoomLevel < 5)
			phone.press(Canvas.KEY_NUM1);
		// lan logs in after the phone starts, but the phone itself stays logged out until
		// a_registerThenLogin.
		lan = new Peer(server.getPort());
		lan.login("lan", "pw");
	}

	@AfterClass
	public static void stop() throws Exception {
		// The peer's socket is closed before the server stops.
		lan.close();
		server.stop();
	}

	/**
	 * Every form, item and command the tests touch is a private field of the navigator, read by
	 * name.
	 */
	static Object form(String name) throws Exception {
		return Phone.field(navigator, name);
	}

	static void type(String field, String text) throws Exception {
		((TextField) form(field)).setString(text);
	}

	static void toMap() throws Exception {
		show(phone.screen);
	}

	/**
	 * Waits until the display reports the screen as current, so the next key or command acts on
	 * it.
	 */
	static void show(final Object screen) throws Exception {
		phone.midlet.getDisplay().setCurrent((javax.microedition.lcdui.Displayable) screen);
		Phone.waitFor(new Phone.Check() {
			public boolean ok() {
				return phone.current() == screen;
			}
		});
	}

	/** Right soft key: the online menu, then one of its entries. */
	static void onlineMenu(int item) throws Exception {
		toMap();
		// -7 is the right soft key; the online menu has 2 entries when logged out and 8 when
		// logged in.
		phone.press(-7);
		Phone.waitFor(new Phone.Check() {
			public boolean ok() {
				return phone.current() == navigator.onlineMenu;
			}
		});
		phone.select(item);
	}

	/** Fire on the map, then entry i of the snap menu. */
	static void snapMenu(int item) throws Exception {
		toMap();
		// -5 (fire) opens the snap menu, each -2 moves one entry down, and -6 picks the entry.
		phone.press(-5);
		for (int i = 0; i < item; i++)
			phone.press(-2);
		phone.press(-6);
	}

	/**
	 * Waits for the notice the client shows and for the request to end; a notice left showing is
	 * closed with OK, as the user would.
	 */
	static void notice(final String text) throws Exception {
		// The text is cleared once it matches, so a later notice with the same words must be shown
		// again before it counts.
		final StringItem item = (StringItem) form("noticeItem");
		Phone.waitFor(new Phone.Check() {
			public boolean ok() {
				return text.equals(item.getText());
			}
		});
		item.setText("");
		Phone.waitFor(new Phone.Check() {
			public boolean ok() throws Exception {
				return ((Integer) Phone.field(client, "state")) == 0;
			}
		});
		// Gives a notice up to 60 × 50 ms = 3 s to close by itself before OK is pressed.
		for (int i = 0; i < 60 && phone.current() == form("noticeForm"); i++)
			Thread.sleep(50);
		if (phone.current() == form("noticeForm"))
			phone.command("cmdOk");
		idle();
	}

	static void idle() throws Exception {
		Phone.waitFor(new Phone.Check() {
			public boolean ok() throws Exception {
				return ((Integer) Phone.field(client, "state")) == 0 && phone.current() != form("noticeForm")
						&& phone.current() != form("progressForm");
			}
		});
	}

	/**
	 * The contact is always "Minh Tran"; a_registerThenLogin checks it as profile.hint after
	 * login.
	 */
	static void register(String user, String password, String confirm) throws Exception {
		onlineMenu(1);
		type("registerUserField", user);
		type("registerPassField", password);
		type("registerConfirmField", confirm);
		type("registerContactField", "Minh Tran");
		phone.command("cmdRegister");
	}

	static void login(String user, String password) throws Exception {
		// Entry 0 is the login form only while logged out; once logged in it is Logout.
		onlineMenu(0);
		type("loginUserField", user);
		type("loginPassField", password);
		phone.command("cmdLogin");
	}

	@Test
	public void a_registerThenLogin() throws Exception {
		// The confirmation differs from the password, so the client reports invalidInput.
		register("minh", "abc", "abd");
		notice(Texts.invalidInput);
		register("minh", "abc", "abc");
		notice(Texts.registerSuccess);
		// "minh" is already registered, so this attempt fails.
		register("minh", "xyz", "xyz");
		notice(Texts.registerFailed);
		// Registers through the client API with the two fields the form leaves out, then reads the
		// stored year back from the server's private accounts map.
		client.requestRegister("thu", "pw", "pw", "Thu", (byte) 1, 1990);
		notice(Texts.registerSuccess);
		assertEquals(1990, Phone.field(((java.util.Map) Phone.field(server, "accounts")).get("thu"), "year"));

		login("minh", "xyz");
		notice(Texts.loginFailed);
		assertFalse(client.isOnline());
		login("minh", "abc");
		notice(Texts.loginSuccess);
		idle();
		assertTrue(client.isOnline());
		// After login the menu grows to 8 entries, with Logout first.
		assertEquals(8, navigator.onlineMenu.size());
		assertEquals(Texts.logout, navigator.onlineMenu.getString(0));
		assertEquals("Minh Tran", client.profile.hint);
	}

	@Test
	public void b_aFriendRequestIsAnsweredAndTheFriendListed() throws Exception {
		// Command 103 carries sender, recipient and greeting. Accepting it must send 106 back to
		// lan before the friend is listed.
		lan.send(103, "lan", "minh", "hello");
		Phone.waitFor(new Phone.Check() {
			public boolean ok() throws Exception {
				return phone.current() == form("friendRequestForm");
			}
		});
		assertEquals("lan", ((StringItem) form("requestNameItem")).getText());
		phone.command("cmdAddFriend");
		lan.await(106);
		Phone.waitFor(new Phone.Check() {
			public boolean ok() {
				return client.friendCount == 1;
			}
		});
		idle();
		assertEquals("lan", client.friendNames[0]);

		toMap();
		// Key 5 on the map opens the friends menu. Row 0 lists the friends, row 1 the blocked
		// users and row 2 the profile, as later tests use them.
		phone.press(Canvas.KEY_NUM5);
		assertEquals(form("friendsMenu"), phone.current());
		phone.select(0);
		assertEquals("lan", ((List) phone.current()).getString(0));

		// add friend by id (0: everyone online) lists the users online
		snapMenu(6);
		type("friendIdField", "0");
		phone.command("cmdOk");
		Phone.waitFor(new Phone.Check() {
			public boolean ok() {
				return client.onlineCount > 0 && java.util.Arrays.asList(client.onlineNames).contains("lan");
			}
		});
		idle();
	}

	@Test
	public void c_positionsStatusesAndChat() throws Exception {
		// Command 88 puts lan at map point (2000, 2000). The longitude and latitude go as text, so
		// friendX is compared within 2.
		lan.send(88, "lan", Float.toString(world.pointLon(2000)), Float.toString(world.pointLat(2000)));
		lan.send(96, "lan", "at the market");
		Phone.waitFor(new Phone.Check() {
			public boolean ok() throws Exception {
				return "at the market".equals(((String[]) Phone.field(client, "friendStatuses"))[0]);
			}
		});
		assertEquals(2000, ((short[]) Phone.field(client, "friendX"))[0], 2);

		world.centerOn(3000, 1000);
		// Snap entry 0 sends the phone's own position at the cursor. lan receives it as 98, with
		// the user name first.
		snapMenu(0);
		DataInputStream moved = lan.await(98);
		assertEquals("minh", Peer.str(moved));
		assertEquals(3000, client.profile.selectedIndex, 16);

		// fire on the own marker opens the user menu, so the status is set elsewhere
		world.centerOn(1000, 3000);
		// Snap entry 5 is the status form; lan receives the new status as 96 (name, then text).
		snapMenu(5);
		type("statusMessageField", "driving");
		phone.command("cmdOk");
		DataInputStream status = lan.await(96);
		assertEquals("minh", Peer.str(status));
		assertEquals("driving", Peer.str(status));

		// a message from a new sender opens its chat: the keys type the answer, fire sends it
		lan.send(109, "lan", "minh", "where are you?");
		final Object panel = world.messagePanel;
		Phone.waitFor(new Phone.Check() {
			public boolean ok() throws Exception {
				// The panel's private count and entries show the chat that was opened. Its header
				// reads "sender:text".
				return ((Integer) Phone.field(panel, "count")) == 1;
			}
		});
		MessageEntry chat = ((MessageEntry[]) Phone.field(panel, "entries"))[0];
		assertEquals("lan", chat.name);
		assertEquals("lan:where are you?", Phone.field(chat.header, "text"));
		assertTrue(world.chatOpen);
		// Two taps of key 2 give "b" by multi-tap, and fire sends it. lan receives 109 with
		// sender, recipient and text, and the header switches to the phone's own line.
		phone.press(Canvas.KEY_NUM2);
		phone.press(Canvas.KEY_NUM2);
		phone.press(-5);
		DataInputStream message = lan.await(109);
		assertEquals("minh", Peer.str(message));
		assertEquals("lan", Peer.str(message));
		assertEquals("b", Peer.str(message));
		assertEquals("minh:b", Phone.field(chat.header, "text"));
		phone.press(-6);
		assertFalse(world.chatOpen);

		// or snap the friend's marker and pick Chat
		world.centerOn(2000, 2000);
		// Fire on lan's marker opens the user menu. -6 opens the chat from it, and the second -6
		// closes it again.
		phone.press(-5);
		assertEquals(world.userMenu, world.activeMenu);
		phone.press(-6);
		assertTrue(world.chatOpen);
		phone.press(-6);
	}

	/** Keys for the open chat, each taken by the game thread before the next is pressed. */
	static void keys(int... codes) throws Exception {
		// Unlike Phone.press, there is no pause between keys and no check of the current screen.
		// Each key is released only after the game thread has cleared pendingKey.
		for (int i = 0; i < codes.length; i++) {
			phone.screen.keyPressed(codes[i]);
			Phone.waitFor(new Phone.Check() {
				public boolean ok() {
					return phone.screen.pendingKey == 0;
				}
			});
			phone.screen.keyReleased(codes[i]);
		}
		// Lets the last key take effect before the caller reads the field.
		Thread.sleep(150);
	}

	static void chats(final int count) throws Exception {
		Phone.waitFor(new Phone.Check() {
			public boolean ok() throws Exception {
				return ((Integer) Phone.field(world.messagePanel, "count")) == count;
			}
		});
	}

	@Test
	public void ca_anAnswerLongerThanTheFieldIsEditedAtTheCaret() throws Exception {
		lan.send(109, "lan", "minh", "still there?");
		chats(1);
		TextInputField input = ((MessageEntry[]) Phone.field(world.messagePanel, "entries"))[0].input;
		// the key pressed again right after sending starts a new letter
		keys(Canvas.KEY_NUM5, -5, Canvas.KEY_NUM5);
		assertEquals("j", input.getText());

		// "jadad...": past the field's width, so its window has scrolled
		int[] typed = new int[(Integer) Phone.field(input, "visibleChars") + 2];
		String text = "j";
		for (int i = 0; i < typed.length; i++) {
			typed[i] = Canvas.KEY_NUM2 + i % 2;
			text += i % 2 == 0 ? "a" : "d";
		}
		keys(typed);
		assertEquals(text, input.getText());
		// last is the next-to-last letter. Delete removes the final letter, leaving text + last
		// with the caret at the end.
		String last = text.substring(text.length() - 2, text.length() - 1);
		text = text.substring(0, text.length() - 2);
		keys(-2); // delete
		assertEquals(text + last, input.getText());
		// left, then a multi-tap and a keyboard letter (from then on every key types itself)
		keys(-3, Canvas.KEY_NUM4, 'x');
		assertEquals(text + "gx" + last, input.getText());
		// text.length() + 2 backspaces remove text and "gx", which is everything before the caret.
		// 'o' then goes in at the start: "o" + last.
		int[] back = new int[text.length() + 2];
		java.util.Arrays.fill(back, -7);
		keys(back); // backspace to the start
		keys('o');
		assertEquals("o" + last, input.getText());
		keys(-6); // closes the chat
	}

	@Test
	public void cb_aTapOnAnEmptyChatSlotOpensNoChat() throws Exception {
		// A third user, hoa, gives the panel a second chat slot.
		Peer hoa = new Peer(server.getPort());
		hoa.login("hoa", "pw");
		lan.send(109, "lan", "minh", "hi");
		chats(1);
		hoa.send(109, "hoa", "minh", "hello");
		chats(2);
		hoa.close();
		// Closing hoa makes the server send 99 to lan. Taking that 99 here keeps it from answering
		// a later await(99).
		lan.await(99);
		keys(-3, -6); // left to the first chat, which the left soft key closes
		assertFalse(world.chatOpen);
		MapCursor cursor = phone.screen.cursor;
		int x = cursor.x, y = cursor.y;
		// One and a half item widths past rowHeight lands in the middle of the second slot. With
		// rowHeight 20 and itemWidth 40 that is x = 80, at the bottom of the screen.
		cursor.setPosition(MessagePanel.rowHeight + (Integer) Phone.field(world.messagePanel, "itemWidth") * 3 / 2, MapScreen.screenHeight);
		phone.press(-5); // fire on the second slot, now empty
		assertFalse(world.chatOpen);
		// Restores the cursor, since later tests centre the map through it.
		cursor.setPosition(x, y);
	}

	@Test
	public void ca_aLongStatusKeepsEveryLetterInItsBubble() throws Exception {
		final String status = "by the river near the fish market";
		lan.send(96, "lan", status);
		Phone.waitFor(new Phone.Check() {
			public boolean ok() throws Exception {
				return status.equals(((String[]) Phone.field(client, "friendStatuses"))[0]);
			}
		});
		world.centerOn(2000, 2000);
		final StringBuffer drawn = new StringBuffer();
		// Only drawString records anything. Every piece of text is appended with nothing in
		// between, so the bubble's pieces must join back into the whole status.
		client.paintMap(new Graphics() {
			public void drawString(String s, int x, int y, int anchor) {
				drawn.append(s);
			}

			public void setColor(int rgb) {
			}

			public void fillRect(int x, int y, int w, int h) {
			}

			public void drawRect(int x, int y, int w, int h) {
			}

			public void setFont(Font font) {
			}

			public void drawRegion(javax.microedition.lcdui.Image i, int a, int b, int c, int d, int e, int x, int y, int f) {
			}
		});
		assertTrue(drawn.toString(), drawn.toString().startsWith(status));
	}

	@Test
	public void cb_aUserSnappedAfterAFriendIsTheOneSelected() throws Exception {
		Peer binh = new Peer(server.getPort());
		binh.login("binh", "pw");
		// binh stands at (3500, 1500). Once lan gets its 98, the server has taken binh's position.
		binh.send(88, "binh", Float.toString(world.pointLon(3500)), Float.toString(world.pointLat(1500)));
		lan.await(98);
		world.centerOn(1000, 3000);
		snapMenu(6);
		type("friendIdField", "0");
		phone.command("cmdOk");
		Phone.waitFor(new Phone.Check() {
			public boolean ok() {
				return java.util.Arrays.asList(client.onlineNames).contains("binh");
			}
		});
		idle();
		// Centring on each marker selects that user. binh is selected after lan and shows in the
		// canvas title.
		world.centerOn(2000, 2000);
		assertEquals("lan", client.getSelectedName());
		world.centerOn(3500, 1500);
		assertEquals("binh", phone.title());
		assertEquals("binh", client.getSelectedName());
		// The 99 that follows binh's close is taken here for the same reason as in the chat-slot
		// test.
		binh.close();
		lan.await(99);
	}

	@Test
	public void d_searchOnlineSaveAndVote() throws Exception {
		// Command 91 shares a place at (1500, 3000) with name, address, detail, coordinates, an
		// int and a map name. The server answers with -20.
		lan.send(91, "lan", "Banh xeo Ba Duong", "K280 Hoang Dieu", "crispy", Float.toString(world.pointLon(1500)),
				Float.toString(world.pointLat(3000)), 0, "danang.map");
		lan.await(-20);
		onlineMenu(2);
		type("findQueryField", "banh");
		// An empty radius field is sent as it stands.
		type("findRadiusField", "");
		phone.command("cmdSearch");
		idle();
		assertEquals(form("resultsForm"), phone.current());
		ChoiceGroup results = (ChoiceGroup) form("resultsChoice");
		assertEquals(1, results.size());
		assertEquals("Banh xeo Ba Duong", results.getString(0));
		results.setSelectedIndex(0, true);
		// The details show the user who shared the place. Done stores it as the first user place,
		// near x 1500.
		phone.command("cmdDetails");
		assertEquals("lan", ((TextField) form("resultUserField")).getString());
		phone.command("cmdDone");
		assertEquals("Banh xeo Ba Duong", world.places.userPlaceNames[0]);
		assertEquals(1500, world.places.userPlaceXs[0], 16);

		phone.command("cmdVote");
		((ChoiceGroup) form("voteChoice")).setSelectedIndex(4, true);
		phone.command("cmdVote");
		notice(Texts.success);
		show(form("resultsForm"));
		phone.command("cmdShowOnMap");
		// The map x under the cursor, unscaled, must land within 16 of the place.
		assertEquals(1500, MapScreen.unscaleX(world.offsetX + phone.screen.cursor.x), 16);
	}

	@Test
	public void da_aPositionSetDuringASearchWaitsForIt() throws Exception {
		toMap();
		// Resets the places paging so the search starts from the first page.
		world.places.page = 0;
		world.places.nSearch = 0;
		// The position is requested while the search is still running. Both must finish: the
		// results appear and lan still receives the 98.
		client.requestSearch("banh", "", 0, "0");
		client.requestSendPosition(world.pointLon(3000), world.pointLat(1000));
		Phone.waitFor(new Phone.Check() {
			public boolean ok() throws Exception {
				return phone.current() == form("resultsForm");
			}
		});
		assertEquals(1, ((ChoiceGroup) form("resultsChoice")).size());
		assertEquals("minh", Peer.str(lan.await(98)));
		idle();
	}

	@Test
	public void e_shareAPlaceAndSendOneToAFriend() throws Exception {
		world.centerOn(2500, 2000);
		// Snap entry 2 shares the place under the cursor at (2500, 2000).
		snapMenu(2);
		type("shareNameField", "Cho Con");
		type("shareAddressField", "290 Hung Vuong");
		type("shareDetailField", "market");
		phone.command("cmdDone");
		notice(Texts.success);
		// lan searches with command 93. In the 102 answer the first long must be 1 and the second
		// is skipped before the name.
		lan.send(93, "cho con", 5, 0, "danang.map", 0);
		DataInputStream found = lan.await(102);
		assertEquals(1L, found.readLong());
		found.readLong();
		assertEquals("Cho Con", Peer.str(found));

		// Snap entry 4 sends a named place to the friend picked in row 0, lan. lan receives 105 as
		// sender, recipient, name.
		snapMenu(4);
		type("sendNameField", "Bach Dang Park");
		((ChoiceGroup) form("friendsChoice")).setSelectedIndex(0, true);
		phone.command("cmdOk");
		DataInputStream sent = lan.await(105);
		assertEquals("minh", Peer.str(sent));
		assertEquals("lan", Peer.str(sent));
		assertEquals("Bach Dang Park", Peer.str(sent));

		// A 105 from lan to minh carries name, address, detail and coordinates. It arrives as a
		// new-messages notice and is stored with lan as its sender.
		lan.send(105, "lan", "minh", "Fish market", "Man Thai", "early", Float.toString(world.pointLon(4000)), Float.toString(world.pointLat(2500)));
		notice(Texts.newMessages + "\r\n lan : Fish market");
		assertEquals("Fish market", world.places.SharePlaceNames[0]);
		assertEquals("lan", world.places.SharePlaceSenders[0]);
	}

	@Test
	public void ea_eventSettingsBringTheSharedPlacesAsEvents() throws Exception {
		// Entry 7 is the event settings. Choosing the first type brings back the 2 shared places
		// as events.
		onlineMenu(7);
		((ChoiceGroup) form("eventTypesChoice")).setSelectedIndex(0, true);
		phone.command("cmdOk");
		notice(Texts.eventsFound + " : 2\n");
		assertEquals(2, world.places.eventCount);
		world.centerOn(2500, 2000);
		// Over an event the title reads "name - detail".
		assertEquals("Cho Con - market", phone.title());
	}

	@Test
	public void f_blockThenUnblock() throws Exception {
		// Entry 5 blocks by name. lan leaves the friend list and becomes the one blocked user.
		onlineMenu(5);
		type("blockNameField", "lan");
		phone.command("cmdOk");
		notice(Texts.blockFriend + " " + Texts.success);
		Phone.waitFor(new Phone.Check() {
			public boolean ok() {
				return client.friendCount == 0 && client.blockedCount == 1;
			}
		});
		assertEquals("lan", client.blockedNames[0]);

		toMap();
		phone.press(Canvas.KEY_NUM5);
		phone.select(1);
		List blocked = (List) phone.current();
		assertEquals("lan", blocked.getString(0));
		// Deleting the blocked row unblocks lan; the open list empties as well.
		phone.command("cmdDelete");
		notice(Texts.success);
		final List list = blocked;
		Phone.waitFor(new Phone.Check() {
			public boolean ok() {
				return client.blockedCount == 0 && list.size() == 0;
			}
		});
	}

	@Test
	public void g_profileNeedsTheOldPassword() throws Exception {
		toMap();
		phone.press(Canvas.KEY_NUM5);
		phone.select(2);
		type("profileContactField", "Tran Van Minh");
		phone.command("cmdOk");
		// Without the old password the update is refused. The profile form is shown again to add
		// "abc", the password set in a_registerThenLogin.
		notice(Texts.enterOldPassword);
		show(form("profileForm"));
		type("oldPasswordField", "abc");
		phone.command("cmdOk");
		notice(Texts.updateInfo + " " + Texts.success);
		Phone.waitFor(new Phone.Check() {
			public boolean ok() {
				return "Tran Van Minh".equals(client.profile.hint);
			}
		});
	}

	@Test
	public void h_aReplyWithNoPendingRequestIsDropped() throws Exception {
		idle();
		// Builds a 92 payload by hand (a long, then "ghost" as a length-prefixed string). It goes
		// straight to the handler while no request is pending, and the friend list must stay
		// empty.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(1);
		out.writeInt(5);
		out.writeChars("ghost");
		ServerMessageHandler.getInstance().onPacket(new Packet(92, ServerMessageHandler.channel, bytes.toByteArray()));
		assertEquals(0, client.friendCount);
	}

	@Test
	public void z_logoutShowsTheTrafficAndARefusedConnectionFails() throws Exception {
		// Logged in, entry 0 logs out. The notice reports the traffic used, then loggedOut, and
		// lan receives 99 naming minh.
		onlineMenu(0);
		StringItem item = (StringItem) form("noticeItem");
		assertTrue(item.getText(), item.getText().startsWith(Texts.trafficUsed + " : "));
		assertTrue(item.getText().endsWith(Texts.loggedOut));
		assertFalse(client.isOnline());
		assertEquals(2, navigator.onlineMenu.size());
		DataInputStream gone = lan.await(99);
		assertEquals("minh", Peer.str(gone));

		String address = Flags.server;
		// Binds a free port and closes it, so the next login, which reads Flags.server, finds the
		// connection refused. finally restores the address for the tests after this one.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		Flags.server = "127.0.0.1:" + closed.getLocalPort();
		closed.close();
		try {
			login("minh", "abc");
			notice(Texts.connectFailed);
			assertFalse(client.isOnline());
		} finally {
			Flags.server = address;
		}
	}

	@Test
	public void za_sendingAPlaceWhileLoggedOutEndsTheRequest() throws Exception {
		// Logged out, the send ends with notLoggedIn, and notice also waits for the request state
		// to go back to 0.
		client.requestShareFor("Bach Dang Park", "", "", "lan");
		notice(Texts.notLoggedIn);
	}
}
