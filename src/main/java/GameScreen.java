/*
 * Full-screen canvas that owns the map view and runs a loop on its own thread. Key and pointer
 * callbacks normalise device codes, store the latest code in pendingKey and set hold flags. Each
 * 30 ms tick of run reloads the map when needsReload is set, consumes pendingKey, moves the cursor
 * or scrolls while flags are held, and repaints. paint draws either the mini map while the pointer
 * is held or the map with its overlays, toolbar, cursor and title bars. Settings come from a
 * 64-byte record at construction and are written back by stop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	/**
	 * Checked by run each tick and cleared by stop; volatile so the game thread sees a write made
	 * on another thread.
	 */
	private volatile boolean running = true;
	private Thread gameThread;
	private boolean pointerHeld;
	/**
	 * Grows while a cursor direction is held and is reset to 4 on release.
	 */
	private int cursorSpeed = 4;
	public int screenWidth;
	public int screenHeight;
	public MapCursor cursor;
	private Graphics graphics;
	public Display display;
	private boolean repeating = false;
	public MapScreen world;
	public SharedMapClient client;
	public static String statusText = "";
	public int pointerX;
	public int pointerY;
	AppMidlet midlet;
	private boolean holdCursorLeft;
	private boolean holdCursorRight;
	private boolean holdCursorDown;
	private boolean holdCursorUp;
	private boolean holdScrollLeft;
	private boolean holdScrollRight;
	private boolean holdScrollUp;
	private boolean holdScrollDown;

	/**
	 * Latest pressed key code, 0 when none; written by the input callbacks and consumed by run.
	 */
	public int pendingKey = 0;
	public String[] helpTitles;
	public String[] helpTexts;
	private int helpCount;
	/**
	 * Set by loadMap and loadConfig; run clears it and reloads the map, passing keepState.
	 */
	public boolean needsReload;
	private boolean keepState;
	/**
	 * True when FIRE reports -20; then every code also passes through normalizeSoftKey.
	 */
	private boolean hasSoftKeyMap;
	public Toolbar toolbar;
	public boolean showHints = false;
	private String titleText;
	public String leftLabel;
	public String rightLabel;
	private String subtitleText = "";
	private int subtitleX;
	private int subtitleWidth;
	/**
	 * Number of paints the subtitle still shows; each full paint lowers it by one.
	 */
	private int subtitleTimer = 0;
	private boolean subtitleScroll = false;
	public int rightLabelWidth;
	private boolean titleScroll;
	private int titleX;
	private int titleWidth;
	private Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private int subtitleY = 0;
	public MapScreens navigator;
	public boolean redrawOnScroll = true;
	public static String popupText;
	public static Font smallFont;

	public GameScreen(AppMidlet app) {
		super(false);
		Texts.loadStrings();
		new Command(Texts.startCommandLabel, Command.SCREEN, 1);
		new Command(Texts.menuCommandLabel, Command.SCREEN, 1);

		this.midlet = app;
		display = app.getDisplay();
		hasSoftKeyMap = getKeyCode(Canvas.FIRE) == -20;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// A height of 182 becomes 204 and any lower height becomes 208; heights above 182 are
		// kept.
		if (screenHeight == 182) {
			screenHeight = 204;
		}
		if (screenHeight < 182) {
			screenHeight = 208;
		}
		System.out.println("h=" + screenHeight);
		System.out.println("test=1");
		graphics = getGraphics();
		PlaceStore.loadTypeLabels();

		// The map gets the adjusted height less 22, e.g. 208 - 22 = 186.
		world = new MapScreen(this, screenHeight - 22);
		client = new SharedMapClient(world);
		toolbar = new Toolbar(this);
		cursor = new MapCursor(this);
		navigator = new MapScreens(app, this);
		// Remembered so that a language restored by loadConfig can be detected.
		int language = Texts.languageIndex;
		loadConfig();
		// another saved language: its texts, and the map's menus built with them
		if (Texts.languageIndex != language) {
			Texts.loadStrings();
			PlaceStore.loadTypeLabels();
			world.mapMenu = new MapMenuAction(world);
			world.userMenu = new UserListAction(world);
		}
		navigator.init();
		// Runs after loadConfig so it reads the help file of the restored language.
		loadHelp();
		setCommandListener(this);
	}

	/**
	 * Reads the language's help file, splits it at each '_' into sections and takes each section's
	 * first line as its title and the rest as its text. A section without a newline leaves both
	 * entries null; if the file can't be read the arrays keep their previous values.
	 */
	public final void loadHelp() {
		String lang = Texts.languageCodes[Texts.languageIndex];
		String text = null;
		text = NetUtil.readText("/txt/" + lang + "_help.txt");
		if (text != null) {
			String[] help = NetUtil.split(text, '_');
			helpCount = help.length;
			helpTitles = new String[helpCount];
			helpTexts = new String[helpCount];
			for (int i = 0; i < helpCount; i++) {
				int index = help[i].indexOf('\n');
				if (index > -1) {
					helpTitles[i] = help[i].substring(0, index);
					helpTexts[i] = help[i].substring(index + 1);
				}
			}
		}
	}

	public final void start() {
		Thread t = new Thread(this);
		// running is set before the thread starts so its loop does not see the false left by stop.
		running = true;
		gameThread = t;
		t.start();
	}

	/**
	 * The game thread ends its tick before the map it uses is released, so a start that follows
	 * finds no old loop still running.
	 */
	public final void stop() {
		running = false;
		try {
			gameThread.join();
		} catch (InterruptedException e) {
		}
		world.release();
		// Saved after the loop has ended, so the record holds the final state.
		saveConfig();
	}

	/**
	 * Each tick handles a pending reload and then, only while this canvas is the current screen,
	 * the soft keys, held keys and a repaint, before sleeping 30 ms. An exception is printed and
	 * the loop goes on.
	 */
	public final void run() {
		System.gc();
		while (running) {
			try {
				if (needsReload) {
					// Cleared before loading, so a loadMap call during the load queues another
					// reload.
					needsReload = false;
					world.release();
					System.gc();
					world.loadMap(keepState, graphics);
				}
				if (this.display.getCurrent() == this) {

					// Soft keys are handled even before a map is loaded. -6 closes an open menu,
					// otherwise opens the main menu when no chat is open, otherwise goes to the
					// chat; pendingKey is reset so handleKey below does not see it again.
					if (pendingKey == -6) {
						if (world.activeMenu != null) {
							world.activeMenu.onHide();
							world.activeMenu = null;
						} else if (!world.chatOpen) {
							display.setCurrent(navigator.mainMenu);
							toolbar.dirty = true;
						} else {
							world.handleKey(pendingKey);
						}
						pendingKey = 0;
					}

					// -7 calls enterFullScreen on an open menu; otherwise it opens the online menu
					// only when the toolbar isn't highlighted, no chat is open and a map name is
					// set, and otherwise forwards the key to the map.
					if (pendingKey == -7) {
						if (world.activeMenu != null) {
							world.activeMenu.enterFullScreen();
							world.activeMenu = null;
						} else if (!toolbar.highlighted && !world.chatOpen && world.mapName != null && world.mapName.length() > 0) {
							display.setCurrent(navigator.onlineMenu);
							toolbar.dirty = true;
						} else {
							world.handleKey(pendingKey);
						}
						pendingKey = 0;
					}

					// The pound key clears the selection but keeps pendingKey, so it also reaches
					// handleKey below once the map is loaded.
					if (pendingKey == 35 && !world.chatOpen) {
						world.clearSelection();
					}

					if (world.mapLoaded) {

						if (pendingKey != 0) {
							int keyCode = pendingKey;
							// Cleared before handleKey, so a key pressed during the call is kept
							// for the next tick.
							pendingKey = 0;
							world.handleKey(keyCode);
						}

						// Speed grows by 1 per tick up to 100. Movement is cursorSpeed / 3: it
						// starts at 4 / 3 = 1 px per tick and reaches 33 px.
						if ((holdCursorLeft || holdCursorRight || holdCursorUp || holdCursorDown) && cursorSpeed < 100) {
							cursorSpeed++;
							System.out.println("mouse X : " + cursorSpeed);
						}
						if (holdCursorLeft && !world.chatOpen && world.activeMenu == null) {
							cursor.moveBy(-cursorSpeed / 3, 0);
						}
						if (holdCursorRight && !world.chatOpen && world.activeMenu == null) {
							cursor.moveBy(cursorSpeed / 3, 0);
						}
						// With a menu open, up and down move its selection once per press: the
						// hold flag is cleared so a held key doesn't keep stepping.
						if (holdCursorUp && !world.chatOpen) {
							if (world.activeMenu == null) {
								cursor.moveBy(0, -cursorSpeed / 3);
							} else {
								if (!world.chatOpen) {
									world.activeMenu.moveUp();
								}
								holdCursorUp = false;
							}
						}
						if (holdCursorDown && !world.chatOpen) {
							if (world.activeMenu == null) {
								cursor.moveBy(0, cursorSpeed / 3);
							} else {
								if (!world.chatOpen) {
									world.activeMenu.moveDown();
								}
								holdCursorDown = false;
							}
						}
						// Number-key scrolling needs an active cursor and no open chat, and moves
						// Speed.step per tick.
						if (cursor.active && !world.chatOpen) {
							if (holdScrollLeft) {
								world.scroll(-Speed.step, 0);
							}
							if (holdScrollRight) {
								world.scroll(Speed.step, 0);
							}
							if (holdScrollUp) {
								world.scroll(0, -Speed.step);
							}
							if (holdScrollDown) {
								world.scroll(0, Speed.step);
							}
						}
						// When nothing is held and routeIndex is -1 or less, the map cache is
						// redrawn.
						if (!holdCursorLeft && !holdCursorRight && !holdCursorUp && !holdCursorDown && !holdScrollLeft && !holdScrollRight && !holdScrollUp && !holdScrollDown) {
							if (world.routeIndex <= -1) {
								world.redrawCache();
							}
						}
					}

					repaint();
					// serviceRepaints waits until paint has run, so a tick never overlaps the
					// frame before it.
					serviceRepaints();
				}
				Thread.sleep(30L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Used only when FIRE reports -20: -20..-23 become -5..-8, and -6, -5, -2 become -2, -4, -3,
	 * e.g. the device's -6 becomes -2, which keyPressed treats as cursor down.
	 */
	private static int normalizeSoftKey(int keyCode) {
		switch (keyCode) {
		case -23:
			return -8;
		case -22:
			return -7;
		case -21:
			return -6;
		case -20:
			return -5;
		case -6:
			return -2;
		case -5:
			return -4;
		case -2:
			return -3;
		default:
			return keyCode;
		}
	}

	/**
	 * Maps these codes to keypad constants. It is skipped while a chat is open, so codes reach
	 * the chat unchanged.
	 */
	private static int normalizeNumKey(int keyCode) {
		switch (keyCode) {
		case 98:
			return Canvas.KEY_NUM8;
		case 102:
			return Canvas.KEY_NUM4;
		case 103:
			return Canvas.KEY_NUM5;
		case 104:
			return Canvas.KEY_NUM6;
		case 106:
			return Canvas.KEY_POUND;
		case 109:
			return Canvas.KEY_NUM0;
		case 110:
			return Canvas.KEY_NUM9;
		case 114:
			return Canvas.KEY_NUM1;
		case 116:
			return Canvas.KEY_NUM2;
		case 117:
			return Canvas.KEY_STAR;
		case 118:
			return Canvas.KEY_NUM7;
		case 121:
			return Canvas.KEY_NUM3;
		default:
			return keyCode;
		}
	}

	/**
	 * Maps -22 and -21 to the soft key codes -7 and -6 that run handles; applied on every press
	 * and release.
	 */
	private static int normalizeCommandKey(int keyCode) {
		switch (keyCode) {
		case -22:
			return -7;
		case -21:
			return -6;
		default:
			return keyCode;
		}
	}

	/**
	 * Normalises the code in the same order as keyReleased, so a press and its release resolve to
	 * the same code and clear the same hold flag.
	 */
	public final void keyPressed(int keyCode) {
		if (hasSoftKeyMap) {
			keyCode = normalizeSoftKey(keyCode);
		}
		keyCode = normalizeCommandKey(keyCode);
		if (!world.chatOpen) {
			keyCode = normalizeNumKey(keyCode);
		}
		if (!repeating && keyCode >= 100) {
			repeating = true;
		}
		// Each press overwrites pendingKey, so two presses within one 30 ms tick keep only the
		// last.
		pendingKey = keyCode;
		switch(keyCode){
			case -1:
				holdCursorUp = true;
				break;
			case -2:
				holdCursorDown = true;
				break;
			case Canvas.KEY_NUM2:
				holdScrollUp = true;
				break;
			case Canvas.KEY_NUM8:
				holdScrollDown = true;
				break;
			case -3: // cursor left
				holdCursorLeft = true;
				break;
			case -4: // cursor right
				holdCursorRight = true;
				break;
			case Canvas.KEY_NUM4:
				holdScrollLeft = true;
				break;
			case Canvas.KEY_NUM6:
				holdScrollRight = true;
				break;
			case Canvas.KEY_NUM5:
				// Đang dùng chức năng bạn bè
				if (client.isOnline()&&!world.chatOpen) {
					navigator.showFriendsMenu();
				}
				break;
			// -8 dismisses the popup text that paint draws at the top left.
			case -8:
				popupText =null; 
				break;
		}
	}

	/**
	 * Clears the hold flag of the released key; releasing a cursor direction also resets
	 * cursorSpeed to 4 so acceleration starts over. pendingKey is left as is.
	 */
	public final void keyReleased(int keyCode) {
		if (hasSoftKeyMap) {
			keyCode = normalizeSoftKey(keyCode);
		}
		keyCode = normalizeCommandKey(keyCode);
		if (!world.chatOpen) {
			keyCode = normalizeNumKey(keyCode);
		}
		switch (keyCode) {
		case -1:
			holdCursorUp = false;
			cursorSpeed = 4;
			break;
		case -2:
			holdCursorDown = false;
			cursorSpeed = 4;
			break;
		case Canvas.KEY_NUM6:
			holdScrollRight = false;
			break;
		case Canvas.KEY_NUM4:
			holdScrollLeft = false;
			break;
		case Canvas.KEY_NUM2:
			holdScrollUp = false;
			break;
		case Canvas.KEY_NUM8:
			holdScrollDown = false;
			break;
		case -3: // cursor left
			holdCursorLeft = false;
			cursorSpeed = 4;
			break;
		case -4: // cursor right
			holdCursorRight = false;
			cursorSpeed = 4;
			break;
		}
	}

	public final void pointerPressed(int x, int y) {
		// A press not taken by the toolbar, once the map is loaded, moves the cursor to the point
		// and starts a hold that paint shows as the mini map.
		if (!toolbar.handlePointer(x, y) && world.mapLoaded) {
			cursor.setPosition(x, y);
			pointerHeld = true;
			pointerX = x;
			pointerY = y;
		}
	}

	public final void pointerReleased(int x, int y) {
		if (!world.mapLoaded) {
			return;
		}
		// A press taken by the toolbar, or made before the map loaded, set no hold, so its release
		// drops the pending key.
		if (!pointerHeld) {
			pendingKey = 0;
		} else if (x != cursor.x || y != cursor.y) {
			world.scroll(-(x - cursor.x), -(y - cursor.y));
			cursor.setPosition(x, y);
		}
		pointerHeld = false;
	}

	public final void pointerDragged(int x, int y) {
		if (!world.mapLoaded) {
			return;
		}
		// Dragging only tracks the point for the mini map; scrolling happens once, on release.
		if (pointerHeld) {
			pointerX = x;
			pointerY = y;
		}
	}

	/**
	 * While the pointer is held only the mini map and hints are drawn; otherwise the frame is
	 * drawn in layers, map first and title bars last so they cover the rest.
	 */
	public final void paint(Graphics g) {
		g.setFont(smallFont);
		if (pointerHeld) {
			// Clips to MapScreen's static size for the map, then restores the full screen clip.
			g.setClip(0, 0, MapScreen.screenWidth, MapScreen.screenHeight);
			world.drawMiniMap(pointerX, pointerY, g);

			if (world.mapLoaded && showHints) {
				if (leftLabel != null) {
					Painter.drawLabel(leftLabel, 4, screenHeight - 28, Graphics.BOTTOM | Graphics.LEFT, 0xBB0000, 0xFFFFFF, g);
				}
				if (rightLabel != null) {
					Painter.drawLabel(rightLabel, screenWidth - 4, screenHeight - 28, Graphics.BOTTOM | Graphics.RIGHT, 0xBB0000, 0xFFFFFF, g);
					g.drawLine(screenWidth - rightLabelWidth - 6, screenHeight - 26, screenWidth - 6, screenHeight - 26);
					g.drawLine(screenWidth - rightLabelWidth - 6, screenHeight - 25, screenWidth - rightLabelWidth - 6, screenHeight - 27);
					g.drawLine(screenWidth - 6, screenHeight - 25, screenWidth - 6, screenHeight - 27);
				}
			}

			g.setClip(0, 0, screenWidth, screenHeight);
		} else {
			g.setClip(0, 0, MapScreen.screenWidth, MapScreen.screenHeight);
			world.paint(g);
			// Removes any translation left by world.paint, so the overlays below use screen
			// coordinates.
			g.translate(-g.getTranslateX(), -g.getTranslateY());

			if (world.mapLoaded) {
				if (world.routeLayer.searching) {
					// Percent is searchProgress * 100 / pointCount, e.g. 150 of 600 points shows
					// 25%; multiplying first keeps integer division from giving 0.
					Painter.drawLabel(Texts.findingRoute + "..." + world.routeLayer.searchProgress * 100 / world.pointCount + "%", 4, screenHeight - 22, Graphics.BOTTOM | Graphics.LEFT, 0xBB0000, 0xFFFFFF, g);
				} else if (world.mapLoaded && showHints) {
					if (leftLabel != null) {
						Painter.drawLabel(leftLabel, 4, screenHeight - 28, Graphics.BOTTOM | Graphics.LEFT, 0xBB0000, 0xFFFFFF, g);
					}
					if (rightLabel != null) {
						Painter.drawLabel(rightLabel, screenWidth - 4, screenHeight - 28, Graphics.BOTTOM | Graphics.RIGHT, 0xBB0000, 0xFFFFFF, g);
						g.drawLine(screenWidth - rightLabelWidth - 6, screenHeight - 26, screenWidth - 6, screenHeight - 26);
						g.drawLine(screenWidth - rightLabelWidth - 6, screenHeight - 25, screenWidth - rightLabelWidth - 6, screenHeight - 27);
						g.drawLine(screenWidth - 6, screenHeight - 25, screenWidth - 6, screenHeight - 27);
					}
				}
			}

			client.paintMap(g);
			world.messagePanel.paint(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			if (world.activeMenu != null) {
				world.activeMenu.paint(g);
			}
			toolbar.paint(g);
			cursor.paint(g);
			if (popupText != null) {
				g.setColor(0xBB0000);
				g.drawString(popupText,0,0,0);
			}
			g.setFont(textFont);
			if (titleText != null) {
				// A title wider than the screen moves 2 px left per frame and restarts at the
				// right edge once fully off the left; it is drawn 20 px right of titleX.
				if (titleScroll) {
					titleX -= 2;
					if (titleX < -titleWidth) {
						titleX = screenWidth;
					}
				}
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, textFont.getHeight() + 6);
				g.setColor(0x6D6D6D);
				g.drawRect(0, 0, screenWidth - 1, textFont.getHeight() + 5);
				g.setColor(0x095498);
				g.drawString(titleText, titleX + 20, 4, Graphics.TOP | Graphics.LEFT);
			}
			if (subtitleTimer > 0) {
				// The subtitle bar sits below the title bar, or at the top when no title is shown.
				if(titleText == null || titleText.length() == 0)subtitleY = 0;
				else subtitleY = textFont.getHeight()+6;
				if (subtitleScroll) {
					subtitleX -= 2;
					if (subtitleX < -subtitleWidth) {
						subtitleX = screenWidth;
					}
				}
				g.setColor(0xFFFFFF);
				g.fillRect(0, subtitleY, screenWidth, textFont.getHeight() + 6);
				g.setColor(0x6D6D6D);
				g.drawRect(0, subtitleY, screenWidth - 1, textFont.getHeight() + 5);
				g.setColor(0x095498);
				g.drawString(subtitleText, subtitleX + 20, 4 + subtitleY, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xFFFFFF);
				// Counts paints, so the time passed to setSubtitle is a number of frames, e.g. 100
				// shows it for 100 paints.
				subtitleTimer--;
			}
		}
	}

	public final void setCursor(int x, int y) {
		cursor.setPosition(x, y);
	}

	public final void commandAction(Command c, Displayable d) {
	}

	/**
	 * An empty title is stored as null, which hides the bar like a null title. Scrolling is on
	 * only when the text is wider than the screen, starting at x 5.
	 */
	public final void setTitle(String title) {
		titleText = title;
		if (title != null) {
			if (title.length() == 0) {
				titleText = null;
			} else {
				titleWidth = textFont.stringWidth(title);
				titleScroll = titleWidth > screenWidth;
				titleX = 5;
			}
		}
	}

	/**
	 * time counts paints; null or empty text keeps the previous width, scroll flag and position.
	 */
	public final void setSubtitle(String text, int time) {
		subtitleTimer = time;
		subtitleText = text;
		if (text != null && text.length() > 0) {
			subtitleWidth = textFont.stringWidth(text);
			subtitleScroll = subtitleWidth > screenWidth;
			subtitleX = 5;
		}
	}

	/**
	 * Only records the request: resets offsets and zoom, logs out when online, centres the cursor
	 * and sets needsReload so run loads the map on its next tick, e.g. name a.map gives a.map.pl.
	 */
	public final void loadMap(String mapName, boolean keepPosition) {
		world.mapName = mapName;
		world.plFileName = mapName + ".pl";
		world.offsetX = 0;
		world.offsetY = 0;
		MapScreen.zoomLevel = 1;
		if (client.isOnline()) {
			client.requestLogout();
			navigator.collapseMenu();
		}
		setCursor(screenWidth / 2, screenHeight / 2);
		needsReload = true;
		keepState = keepPosition;
	}

	/**
	 * Reads the 64-byte record: name at 0 (16 bytes), offsets at 16 and 18, cursor at 20 and 22,
	 * zoom at 24, flags at 25 and 28 to 30, language at 26, type bits from 32 and account at 48.
	 * Any other length, or no record, keeps current values and sets the default account.
	 */
	private void loadConfig() {
		byte[] data = NetUtil.readRecord("emap.cfg");
		boolean ok = false;
		keepState = false;
		if (data != null && data.length == 64) {
			world.mapName = NetUtil.getString(0, 16, data);
			world.offsetX = NetUtil.getShort(16, data);
			world.offsetY = NetUtil.getShort(18, data);
			cursor.x = NetUtil.getShort(20, data);
			cursor.y = NetUtil.getShort(22, data);
			MapScreen.zoomLevel = NetUtil.toUnsigned(data[24]);
			world.loaded = data[25] != 0;
			// An index outside the language table is ignored, keeping the current language.
			if (data[26] >= 0 && data[26] < Texts.languageCodes.length)
			Texts.languageIndex = data[26];
			world.showAreas = data[28] != 0;
			keepState = data[29] != 0;
			redrawOnScroll = data[30] != 0;
			for (int i = 0; i < PlaceStore.placeTypeCount; i++) {
				// Each type reads the top bit of its byte and the shift brings up the next type's
				// bit, so eight types share a byte, e.g. type 9 reads bit 6 of byte 33.
				PlaceStore.typeEnabled[i] = (data[32 + (i / 8)] & 0x80) == 0x80;
				data[32 + (i / 8)] <<= 1;
			}
			navigator.account = NetUtil.getString(48, 16, data);
			ok = true;
		}
		// An empty saved name falls back to the default map; a null name is left as is.
		if (world.mapName != null && world.mapName.length() == 0)
			world.mapName = "tphcm.map";
		// A reload is requested whether or not a record was read.
		needsReload = true;
		if (!ok) {
			navigator.account = "" + NetUtil.intToString(Integer.MAX_VALUE);
		}
		// A cursor at 0,0 is moved to the screen centre.
		if (cursor.x == 0 && cursor.y == 0)
			setCursor(screenWidth / 2, screenHeight / 2);
		// Zoom is kept within 1..7; anything else becomes 1.
		if (MapScreen.zoomLevel < 1 || MapScreen.zoomLevel > 7)
			MapScreen.zoomLevel = 1;
	}

	/**
	 * Writes the layout loadConfig reads; offsets and cursor are cast to short, so values outside
	 * -32768..32767 wrap.
	 */
	public final void saveConfig() {
		byte data[] = new byte[64];
		if (world.mapName == null)
			world.mapName = "";
		NetUtil.putString(world.mapName, 16, 0, data);
		NetUtil.putShort((short) (world.offsetX), 16, data);
		NetUtil.putShort((short) (world.offsetY), 18, data);
		NetUtil.putShort((short) (cursor.x), 20, data);
		NetUtil.putShort((short) (cursor.y), 22, data);
		data[24] = (byte) MapScreen.zoomLevel;
		data[25] = (byte) (world.loaded ? 1 : 0);
		data[26] = (byte) Texts.languageIndex;
		data[27] = (byte) (MapScreens.baseUrl == "http://203.0.113.10/chat/" ? 0 : 1);
		data[28] = (byte) (world.showAreas ? 1 : 0);
		data[29] = (byte) (keepState ? 1 : 0);
		data[30] = (byte) (redrawOnScroll ? 1 : 0);

		for (int i = 0; i < PlaceStore.placeTypeCount; i++) {
			// A byte is zeroed at each multiple of 8 before its bits are set; type i goes to bit 7
			// - (i & 7), e.g. type 9 to bit 6 of byte 33, matching loadConfig.
			if ((i & 7) == 0) {
				data[32 + (i / 8)] = 0;
			}
			data[32 + (i / 8)] |= (PlaceStore.typeEnabled[i] ? 1 : 0) << (7 - (i & 7));
		}
		NetUtil.putString(navigator.account, 16, 48, data);
		NetUtil.writeRecord(data, "emap.cfg");
	}
}
