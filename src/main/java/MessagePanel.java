/*
 * Keeps up to nine named chat conversations as tabs along the bottom of the map screen, each with
 * a MessageEntry holding a header line and a text input. addEntry and receiveMessage find or
 * create a conversation by case-insensitive name, handleTouch and handleKey change the selected
 * tab, toggle which entry is open and send text through the owner's client, and paint draws the
 * tab bar and the open entry. The names, entries and unread arrays are parallel, indexed and
 * shifted together, with count marking the used prefix. At most one entry is left active, and
 * owner.chatOpen mirrors whether one is open.
 */
import javax.microedition.lcdui.Graphics;

// ================================================================
// PANEL TIN NHAN
// ================================================================
public final class MessagePanel {
    /**
     * Array capacity; new conversations are only added while count < maxEntries - 1, so at most
     * nine are held.
     */
    private static int maxEntries = 10;
    /**
     * Shared by every panel and overwritten by each constructor: small font height plus 6 pixels,
     * used as the side-button width, the tab height and the bar's offset from the screen bottom.
     */
    public static int rowHeight;
    private static int borderColor = 0x80C0;
    private static int shadowColor = 0x9DACC0;
    private static int idleBottomColor = 0x38CFC;
    /**
     * Each tab state fills a top half and a bottom half in two shades; see drawEntry for which
     * pair is chosen.
     */
    private static int idleTopColor = 0x53A9FF;
    public static int selectedBottomColor = 0x66B9FD;
    private static int selectedTopColor = 0x9DCEFF;
    private static int unreadTopColor = 0xFFA275;
    private static int unreadBottomColor = 0xFF8B53;
    private static int buttonColor = 0x55AAFF;
    private MapScreen owner;
    private int count;
    private String[] names;
    private MessageEntry[] entries;
    private boolean[] unread;
    public boolean hasChats; // flag: panel dang co hoi thoai
    private int offsetX;
    private int top;
    private int width;
    private int height;
    /**
     * Index into the parallel arrays; handleKey reads entries[selected] directly, so it must lie
     * in [0, count) whenever keys arrive.
     */
    private int selected;
    /**
     * Index of the leftmost of the three tabs shown at once.
     */
    private int firstVisible;
    private int itemWidth;

    public MessagePanel(MapScreen owner) {
        this.owner = owner;
        rowHeight = GameScreen.smallFont.getHeight() + 6;
        this.offsetX = 0;
        // The panel covers the lower half of the screen; each entry gets its full width and its
        // height minus the tab bar.
        this.top = MapScreen.screenHeight / 2;
        this.width = MapScreen.screenWidth;
        this.height = MapScreen.screenHeight / 2;
        this.firstVisible = 0;
        this.count = 0;
        this.names = new String[maxEntries];
        this.entries = new MessageEntry[maxEntries];
        this.unread = new boolean[maxEntries];
        // Three equal tab slots fit between the "<<" button on the left and the ">>" and "X"
        // buttons on the right: screen width 240 with rowHeight 18 gives (240 - 54) / 3 = 62.
        this.itemWidth = (MapScreen.screenWidth - rowHeight * 3) / 3;
        this.hasChats = false;
    }

    public final void paint(Graphics g) {
        String name;
        g.setFont(GameScreen.smallFont);
        if (count > 0) {
            g.setColor(0xFFFFFF);
            // Since top is half the screen height, the bar sits rowHeight + 4 pixels above the
            // screen bottom; drawButton paints over this text and draws the label itself.
            g.drawString("<<", 4, top + MapScreen.screenHeight / 2 - rowHeight - 2, Graphics.TOP | Graphics.LEFT);
            drawButton(g, 0, top + MapScreen.screenHeight / 2 - rowHeight - 4, rowHeight, rowHeight + 4, "<<");
            g.setColor(0xFFFFFF);
            g.drawString(">>", 0 + MapScreen.screenWidth - 2 * rowHeight + 4, top + MapScreen.screenHeight / 2 - rowHeight - 2, Graphics.TOP | Graphics.LEFT);
            drawButton(g, 0 + MapScreen.screenWidth - 2 * rowHeight, top + MapScreen.screenHeight / 2 - rowHeight - 4, rowHeight, rowHeight + 4, ">>");
            g.setColor(0xFFFFFF);
            g.drawString("X", 0 + MapScreen.screenWidth - rowHeight + 4, top + MapScreen.screenHeight / 2 - rowHeight - 2, Graphics.TOP | Graphics.LEFT);
            drawButton(g, 0 + MapScreen.screenWidth - rowHeight, top + MapScreen.screenHeight / 2 - rowHeight - 4, rowHeight, rowHeight + 4, "X");
            // Background strip behind the three tab slots.
            drawButton(g, 0 + rowHeight, top + MapScreen.screenHeight / 2 - rowHeight - 4, itemWidth * 3, rowHeight + 4, "");
            int i = firstVisible;
            // Draws at most three tabs starting at firstVisible; slots at or past count stay
            // empty, so two conversations show two tabs.
            while (i < firstVisible + 3) {
                if (i < count) {
                    name = names[i];
                    if (i == selected) {
                        drawEntry(g, 0 + rowHeight + itemWidth * (i - firstVisible), top + MapScreen.screenHeight / 2 - rowHeight - 2, itemWidth, rowHeight, true, unread[i], name);
                    } else {
                        drawEntry(g, 0 + rowHeight + itemWidth * (i - firstVisible), top + MapScreen.screenHeight / 2 - rowHeight - 2, itemWidth, rowHeight, false, unread[i], name);
                    }
                }
                i++;
            }
            // Only active entries paint their header and input, in the area above the tab bar.
            for (int i2 = 0; i2 < count; i2++) {
                if (entries[i2].active) {
                    MessageEntry entry = entries[i2];
                    entry.header.paint(g);
                    entry.input.paint(g);
                }
            }
            return;
        }
    }

    // them entry vao panel
    public final void addEntry(String name) {
        // A name already present is reopened rather than duplicated: it becomes selected and the
        // only active entry.
        for (int i = 0; i < count; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                selected = i;
                entries[selected].active = true;
                owner.chatOpen = true;
                for (int i2 = 0; i2 < count; i2++) {
                    if (i2 != selected) {
                        entries[i2].active = false;
                    }
                }
                return;
            }
        }
        // When nine conversations exist the name is not added, yet hasChats is still set below.
        if (count < maxEntries - 1) {
            names[count] = name;
            unread[count] = false;
            entries[count] = new MessageEntry(owner, 0, top, width, height - rowHeight - 4);
            // senderId is the local profile label, used as the prefix for lines this user sends.
            entries[count].senderId = owner.canvas.client.profile.label;
            entries[count].name = name;
            count++;
            // Only the newly appended entry stays active.
            for (int i3 = 0; i3 < count - 1; i3++) {
                entries[i3].active = false;
            }
            entries[count - 1].active = true;
            owner.chatOpen = true;
            selected = count - 1;
        }
        hasChats = true;
    }

    // xoa entry khoi panel
    private void removeAt(int i) {
        // Shifts every later slot left by one to keep the used prefix contiguous; the old last
        // slot keeps its reference, and callers adjust selected themselves.
        for (int j = i; j < count - 1; j++) {
            names[j] = names[j + 1];
            entries[j] = entries[j + 1];
            unread[j] = unread[j + 1];
        }
        count--;
        if (count == 0) {
            hasChats = false;
            return;
        }
    }

    /**
     * Hit-testing uses only the cursor's x; from left the regions are the "<<" button, the three
     * tab slots, the ">>" button and the "X" button.
     */
    public final void handleTouch() {
        int tapX;
        if ((tapX = owner.canvas.cursor.x) < rowHeight) {
            if (firstVisible > 0) {
                firstVisible--;
                return;
            }
            return;
        }
        // Scrolling right stops once the last tab is in view: with count 5 and firstVisible 2, 2 +
        // 2 < 4 fails.
        if (tapX >= rowHeight + itemWidth * 3 && tapX < MapScreen.screenWidth - rowHeight) {
            if (firstVisible + 2 < count - 1) {
                firstVisible++;
                return;
            }
            return;
        }
        if (tapX < MapScreen.screenWidth - rowHeight) {
            // With rowHeight 18, itemWidth 62 and firstVisible 1, a tap at x 100 picks (100 - 18)
            // / 62 + 1 = 2; taps on empty slots are ignored.
            if ((tapX - rowHeight) / itemWidth + firstVisible >= count) {
                return;
            }
            selected = (tapX - rowHeight) / itemWidth + firstVisible;
            // Tapping the open tab closes it; tapping another opens it and clears its unread mark.
            if (entries[selected].active) {
                entries[selected].active = false;
                owner.chatOpen = false;
            } else {
                entries[selected].active = true;
                unread[selected] = false;
                owner.chatOpen = true;
            }
            for (int i = 0; i < count; i++) {
                if (i != selected) {
                    entries[i].active = false;
                }
            }
            return;
        }
        // The "X" region removes the selected conversation, then steps selected back if it now
        // points past the end.
        if (selected != -1) {
            removeAt(selected);
            if (selected < count) {
                return;
            } else {
                selected--;
                return;
            }
        }
    }

    public final void handleKey(int key) {
        MessageEntry entry;
        // Left (-3) and right (-4) switch tabs only while the input is empty, and the window
        // scrolls to keep the new selection among the three visible tabs.
        if (entries[selected].input.getText().length() == 0) {
            if (key == -3) {
                if (selected > 0) {
                    entries[selected].active = false;
                    selected--;
                    entries[selected].active = true;
                    unread[selected] = false;
                    if (selected < firstVisible) {
                        firstVisible = selected;
                    }
                }
            } else if (key == -4) {
                if (selected < count - 1) {
                    entries[selected].active = false;
                    selected++;
                    entries[selected].active = true;
                    unread[selected] = false;
                    if (selected - firstVisible > 2) {
                        firstVisible++;
                    }
                }
            }
        }
        // -5 closes the open entry when nothing is typed; with text it sends it through the
        // client, shows "senderId:text" in the header and clears the input.
        if (key == -5 && entries[selected].input.getText().length() == 0) {
            entries[selected].active = false;
            owner.chatOpen = false;
        } else {

            entry = entries[selected];
            if (key == -5) {
                entry.owner.canvas.client.requestSendMessage(entry.name, entry.input.getText());
                System.out.println(new StringBuffer().append("Send message to ").append(entry.name).toString());
                String s = new StringBuffer().append(new StringBuffer().append(entry.senderId).append(":").toString()).append(entry.input.getText()).toString();
                entry.header.setText(s);
                entry.input.setText("");
            } else {
                // Every key other than -5, including -3, -4 and -6, is also passed to the input.
                entry.input.keyPressed(key);
            }
        }
        // -6 deletes the selected conversation, moves the selection to the one now at that index
        // or the previous one, closes all entries and returns the canvas to full-screen mode.
        if (key == -6) {
            removeAt(selected);
            if (selected < count) {
                unread[selected] = false;
            } else if (selected > 0) {
                selected--;
                unread[selected] = false;
            }
            for (int i = 0; i < count; i++) {
                entries[i].active = false;
            }
            owner.chatOpen = false;
            owner.canvas.setFullScreenMode(true);
            return;
        }
    }

    public final void receiveMessage(String sender, String msg) {
        int existing = -1;
        for (int i = 0; i < count; i++) {
            if (names[i].equalsIgnoreCase(sender)) {
                existing = i;
                break;
            }
        }
        // An unknown sender gets a new conversation if there is room; addEntry appends it at count
        // - 1 and makes it active, so that first message is not marked unread.
        if (existing < 0 && count < maxEntries - 1) {
            addEntry(sender);
            existing = count - 1;
        }
        if (existing >= 0) {
            MessageEntry entry = entries[existing];
            String s = new StringBuffer().append(new StringBuffer().append(entry.name).append(":").toString()).append(msg).toString();
            entry.header.setText(s);
            // Only conversations not currently open are marked unread, which drawEntry shows in
            // the unread colours.
            if (entries[existing].active) {
                unread[existing] = false;
            } else {
                unread[existing] = true;
                System.out.println("user  change color = true ");
            }
            System.out.println(new StringBuffer().append(" user : ").append(names[existing]).append(" received message : ").append(msg).toString());
        }
    }

    /**
     * Resets counters only; the arrays keep their old contents and selected is unchanged, so later
     * additions overwrite from index 0.
     */
    public final void clear() {
        this.hasChats = false;
        this.count = 0;
        this.firstVisible = 0;
    }

    private static void drawEntry(Graphics g, int x, int y, int w, int h, boolean selected, boolean hasUnread, String label) {
        g.setColor(borderColor);
        g.drawRect(x, y + 1, w, h - 1);
        g.setColor(shadowColor);
        g.drawLine(x + 1, y + h - 1, (x + w) - 2, y + h - 1);
        g.setColor(borderColor);
        g.drawLine(x + 1, y, (x + w) - 2, y);
        // Unread takes precedence over selection, so a selected tab with an unread message still
        // uses the unread colours.
        if (selected && !hasUnread) {
            g.setColor(selectedTopColor);
            g.fillRect(x + 1, y + 1, w - 1, (h / 2) - 1);
            g.setColor(selectedBottomColor);
            g.fillRect(x + 1, (y + (h / 2)) - 1 + 1, w - 1, (h / 2) - 1);
        } else if (hasUnread) {
            g.setColor(unreadTopColor);
            g.fillRect(x + 1, y + 1, w - 1, (h / 2) - 1);
            g.setColor(unreadBottomColor);
            g.fillRect(x + 1, (y + (h / 2)) - 1 + 1, w - 1, (h / 2) - 1);
        } else {
            g.setColor(idleTopColor);
            g.fillRect(x + 1, y + 1, w - 1, (h / 2) - 1);
            g.setColor(idleBottomColor);
            g.fillRect(x + 1, (y + (h / 2)) - 1 + 1, w - 1, (h / 2) - 1);
        }
        g.setColor(0xFFFFFF);
        // Truncates by average character width: a 10-character label 60 pixels wide gives 6 per
        // character, and a 62-pixel tab keeps 62 / 6 - 2 = 8 characters.
        int charW = GameScreen.smallFont.stringWidth(label) / label.length();
        int visibleChars = (w / charW) - 2;
        if (label.length() > visibleChars) {
            label = label.substring(0, visibleChars);
        }
        g.drawString(label, x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Outer border, inner white frame, then a filled face; an empty label draws only the box, as
     * for the tab strip.
     */
    private static void drawButton(Graphics g, int x, int y, int w, int h, String label) {
        g.setColor(borderColor);
        g.drawRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(buttonColor);
        g.fillRect(x + 2, y + 2, w - 2, h - 3);
        if (label.length() != 0) {
            g.setColor(0xFFFFFF);
            g.drawString(label, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
