/*
 * Runs the online side of a map screen. Request methods put their parameters as strings into arg,
 * set a numeric state and start a thread. That thread's run loop turns the state into an outgoing
 * packet, then counts down from 2000 until a reply callback sets state back to 0 or the count runs
 * out. The on* callbacks read reply packets or values, update parallel arrays for friends, users
 * online and blocked names, and show short messages through host.canvas.navigator. paintMap,
 * paintFriends and snapAt draw and hit-test avatars and text bubbles from the same arrays.
 * initialize comes first, and the friend and blocked arrays exist only after onLoginSuccess.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Screen;

/**
 * Implements Runnable so that startWorker can run run() on a new Thread for each request, while
 * the public methods are called from other threads. state, countdown and arg are shared by all of
 * these threads.
 */
public final class SharedMapClient
    implements Runnable
{

    /**
     * Sets the idle defaults. snappedFriend and snappedUser start at -1, meaning nothing is
     * selected. bubbleText starts empty, so paintMap draws no selected bubble. The friend, online
     * and blocked arrays stay null until onLoginSuccess or onUsersOnline allocates them, so the
     * methods that index them need a login first.
     */
    public SharedMapClient(MapScreen mapScreen)
    {
        online = false;
        profile = new ItemData();
        friendNames = null;
        onlineNames = null;
        blockTarget = "";
        blockedNames = null;
        bubbleText = "";
        snappedFriend = -1;
        snappedUser = -1;
        avatarIcons = new IconStrip(NetUtil.loadImage("/avatar.png"), 16, 16);
        bubbleX = 0;
        host = mapScreen;
    }

    public final void initialize()
    {
        // Opens the server channel with the ServerMessageHandler instance, then registers this
        // object as its handler.
        Flags.open(ServerMessageHandler.channel, ServerMessageHandler.getInstance());
        ServerMessageHandler.setHandler(this);
        // A session that is still marked online is cleared before the fields below are reset.
        if(online)
            resetSession();
        // selectedIndex and hoverIndex hold the map x and y of the user's own marker. paintMap and
        // snapAt scale them like any other map point, and resetSession sets both to 0.
        profile.selectedIndex = host.lonToMapX(106.64275F);
        profile.hoverIndex = host.latToMapY(10.62173F);
        online = false;
        // Five chat slots, each given an empty ChatMessage so that none of them is null.
        chatMessages = new ChatMessage[5];
        for(int i = 0; i < chatMessages.length; i++)
            chatMessages[i] = new ChatMessage();

        onlineCount = 0;
    }

    /**
     * A snapped friend takes precedence over a snapped online user. snapAt always sets one index
     * to -1 when it sets the other, so at most one of them is non-negative. Returns null when
     * nothing is snapped.
     */
    public final String getSelectedName()
    {
        if(snappedFriend > -1)
            return friendNames[snappedFriend];
        if(snappedUser > -1)
            return onlineNames[snappedUser];
        else
            return null;
    }

    public final boolean isOnline()
    {
        return online;
    }

    public final void requestLogin(String user, String password, String mapName)
    {
        System.out.println((new StringBuffer()).append("map name : ").append(mapName).toString());
        // Ignored while another request is pending, so a login cannot overwrite a request already
        // in flight. requestRegister has the same guard; most other request methods wait for the
        // pending one to finish, as requestShareFor does.
        if(state == 0)
        {
            // Slot layout read by case 1 of run: 0 is the user name, 1 the password, 2 the map
            // name.
            arg[0] = user;
            arg[1] = password;
            arg[2] = mapName;
            // state has to be non-zero before startWorker, because run loops only while state != 0
            // and would return at once otherwise. countdown 2000 marks the first pass, the only
            // one that connects and sends.
            state = 1;
            countdown = 2000;
            startWorker();
        }
    }

    /**
     * Sets state 2 directly, without waiting for the idle state and without a countdown. Case 2
     * runs in a single pass: it shows the traffic used, resets the session and sends the logout
     * packet.
     */
    public final void requestLogout()
    {
        state = 2;
        startWorker();
    }

    public final void requestRegister(String user, String password, String confirm, String fullName, byte gender, int birthYear)
    {
        if(state == 0)
        {
            // Slot layout read by case 3. gender and birthYear are stored as decimal strings in
            // slots 4 and 5, and case 3 parses them back with Integer.parseInt.
            arg[0] = user;
            arg[1] = password;
            arg[2] = confirm;
            arg[3] = fullName;
            arg[4] = Integer.toString(gender);
            arg[5] = Integer.toString(birthYear);
            state = 3;
            countdown = 2000;
            startWorker();
        }
    }

    public final void requestSharePlace(String title, String address, String detail, String category)
    {
        // Blocks the calling thread in 10 ms steps until the pending request has ended with state
        // 0. Only then are the arg slots overwritten, so the running case never sees a mix of old
        // and new values.
        for(; state != 0; sleep(10));
        arg[0] = title;
        arg[1] = address;
        arg[2] = detail;
        arg[3] = category;
        state = 4;
        countdown = 2000;
        startWorker();
    }

    /**
     * Case 6 sends once and sets state back to 0 itself, so no countdown is needed. The
     * coordinates travel as the Float.toString text of lon and lat, unconverted.
     */
    public final void requestSendPosition(float lon, float lat)
    {
        for(; state != 0; sleep(10));
        arg[0] = Float.toString(lon);
        arg[1] = Float.toString(lat);
        state = 6;
        startWorker();
    }

    /**
     * requestSearch, requestSharePlace, requestVote and requestUserById all need
     * numeric strings in the slots that run() parses.
     */
    public final void requestSearch(String query, String radius, int page, String category)
    {
        for(; state != 0; sleep(10));
        if(radius.length() == 0)
            radius = "0";
        arg[0] = query;
        arg[1] = radius;
        // page is stored as text and parsed back in case 7. category must also be a decimal
        // integer, since case 7 parses it with Integer.parseInt on every pass.
        arg[2] = Integer.toString(page);
        arg[3] = category;
        state = 7;
        countdown = 2000;
        startWorker();
    }

    public final void requestSetStatus(String status)
    {
        for(; state != 0; sleep(10));
        arg[0] = status;
        // The status is copied into profile.text before the worker sends it. snapAt shows
        // profile.text as the title when the user's own marker is hit.
        profile.text = status;
        state = 8;
        startWorker();
    }

    /**
     * State 9 is handled by runFriendAdd. It first checks whether the name is already a friend and
     * otherwise sends the request with this message.
     */
    public final void addFriendRequest(String name, String message)
    {
        for(; state != 0; sleep(10));
        arg[0] = name;
        arg[1] = message;
        state = 9;
        countdown = 2000;
        startWorker();
    }

    public final void requestRemoveFriend(int index)
    {
        for(; state != 0; sleep(10));
        // The index is kept in removedFriend because the reply, onRemoveFriendSuccess, carries no
        // index of its own and uses this one to close the gap. It must be below friendCount, and
        // friendNames must already exist from a login.
        removedFriend = index;
        arg[0] = friendNames[index];
        state = 10;
        countdown = 2000;
        startWorker();
    }

    public final void requestSendMessage(String receiver, String message)
    {
        for(; state != 0; sleep(10));
        arg[0] = receiver;
        arg[1] = message;
        // Case 11 sends one packet and sets state to 0 without waiting for a reply.
        state = 11;
        startWorker();
    }

    public final void requestShareFor(String title, String address, String detail, String receiver)
    {
        // Case 12 takes the shared position from the map cursor when the worker runs, not from
        // these arguments.
        for(; state != 0; sleep(10));
        arg[0] = title;
        arg[1] = address;
        arg[2] = detail;
        arg[3] = receiver;
        state = 12;
        startWorker();
    }

    public final void requestChangePassword(String oldPass, String newPass, String confirm, String fullName, String gender, String birthYear)
    {
        // Case 13 parses slot 4 with Byte.parseByte and slot 5 with Integer.parseInt, so gender
        // and birthYear must be numeric text. The old-password and confirmation checks happen
        // there, not here.
        for(; state != 0; sleep(10));
        System.out.println("old pass ");
        arg[0] = oldPass;
        arg[1] = newPass;
        arg[2] = confirm;
        arg[3] = fullName;
        arg[4] = gender;
        arg[5] = birthYear;
        countdown = 2000;
        state = 13;
        startWorker();
    }

    public final void requestUserById(String userId)
    {
        for(; state != 0; sleep(10));
        // Case 14 parses the id. A non-numeric or negative id ends the request without sending
        // anything.
        arg[0] = userId;
        countdown = 2000;
        state = 14;
        startWorker();
    }

    public final void requestVote(String comment, String rating, String placeId)
    {
        for(; state != 0; sleep(10));
        // Case 15 parses rating with Integer.parseInt and placeId with Long.parseLong on every
        // pass, then writes the id as 8 raw bytes.
        arg[0] = comment;
        arg[1] = rating;
        arg[2] = placeId;
        countdown = 2000;
        state = 15;
        startWorker();
    }

    public final void requestEventSelection(boolean selected[])
    {
        for(; state != 0; sleep(10));
        // Packs the chosen indexes into arg[1..count] and the count into arg[0]. Example: {false,
        // true, false, true} gives arg[0]="2", arg[1]="1", arg[2]="3". runEventSend rebuilds a
        // 7-element boolean array from these, so each selected index must be below 7. arg has 10
        // slots.
        int count = 0;
        for(int j = 0; j < selected.length; j++)
            if(selected[j])
            {
                count++;
                arg[count] = Integer.toString(j);
            }

        arg[0] = Integer.toString(count);
        countdown = 2000;
        state = 16;
        startWorker();
    }

    public final void requestBlockFriend(String name)
    {
        for(; state != 0; sleep(10));
        arg[0] = name;
        // The name is also kept in blockTarget because onBlockSuccess takes the name from there,
        // not from the reply.
        blockTarget = name;
        countdown = 2000;
        state = 17;
        startWorker();
    }

    public final void requestUnblockFriend(String name)
    {
        for(; state != 0; sleep(10));
        arg[0] = name;
        // As with blocking, onUnblockSuccess reads the name to remove from blockTarget.
        blockTarget = name;
        countdown = 2000;
        state = 18;
        startWorker();
    }

    private void startWorker()
    {
        // Each call starts a new thread running run(). That thread ends when state returns to 0
        // and the next 10 ms sleep has passed.
        new Thread(this).start();
    }

    private void runFriendAdd()
    {
        // Slot 0 is the friend's name, slot 1 the message typed for the request.
        String name = arg[0];
        String message = arg[1];
        // A name already in the friend list, compared without case, counts as success at once.
        // Nothing is sent, and the method returns before countdown is decremented.
        for(int i = 0; i < friendCount; i++)
            if(name.equalsIgnoreCase(friendNames[i]))
            {
                state = 0;
                host.canvas.navigator.showInfo(Texts.success, 0);
                sleep(2000);
                host.canvas.navigator.restoreDisplay();
                return;
            }

        // Only on the first pass: packet 103 carries the own login name from profile.label, then
        // the target name, then the message.
        if(countdown == 2000)
        {
            host.canvas.navigator.showInfo(Texts.pleaseWait, 0);
            String userName = profile.label;
            Packet packet = new Packet(103, ServerMessageHandler.channel);
            ByteCodec.writeString(userName, packet);
            ByteCodec.writeString(name, packet);
            ByteCodec.writeString(message, packet);
            Flags.send(packet);
        }
        // The request fails when the countdown reaches 0 or the name equals the user's own login
        // name, again compared without case. Either way state 0 ends the run loop after this pass.
        if(countdown == 0 || profile.label.equalsIgnoreCase(name))
        {
            host.canvas.navigator.restoreDisplay();
            state = 0;
            host.canvas.navigator.showInfo(Texts.failed, 1);
            sleep(2000);
            host.canvas.navigator.restoreDisplay();
        }
        countdown--;
    }

    private void runEventSend()
    {
        if(countdown == 2000)
        {
            host.canvas.navigator.showInfo(Texts.pleaseWait, 1);
            // Rebuilds the selection from arg. Example: arg "2", "1", "3" sets selected[1] and
            // selected[3]. An index of 7 or more would be outside this array.
            boolean selected[] = new boolean[7];
            int count = Integer.parseInt(arg[0]);
            for(int i = 1; i <= count; i++)
                selected[Integer.parseInt(arg[i])] = true;

            String mapName = host.mapName;
            Packet packet = new Packet(115, ServerMessageHandler.channel);
            ByteCodec.writeString(mapName, packet);
            // The count is taken from the array, not from arg[0], so a repeated index is sent only
            // once. Example: arg "2", "3", "3" gives selectedCount 1.
            int selectedCount = 0;
            for(int i = 0; i < selected.length; i++)
                if(selected[i])
                    selectedCount++;

            // Packet 115 layout: map name, number of selected types, then each selected index in
            // ascending order.
            ByteCodec.writeInt(selectedCount, packet);
            for(int i = 0; i < selected.length; i++)
                if(selected[i])
                {
                    ByteCodec.writeInt(i, packet);
                    System.out.println((new StringBuffer()).append(" event type send : ").append(i).toString());
                }

            // Room is reserved before the raw byte write, the same as before the 8 raw place id bytes
            // in case 15.
            packet.getBuffer().ensureCapacity(1);
            packet.getBuffer().writeByte((byte)1);
            // Fixed values close the packet: two "0.0" strings, an int 0 and an empty string.
            ByteCodec.writeString("0.0", packet);
            ByteCodec.writeString("0.0", packet);
            ByteCodec.writeInt(0, packet);
            ByteCodec.writeString("", packet);
            Flags.send(packet);
        }
        // No reply within the countdown: the wait message is replaced by a failure message for 2
        // seconds.
        if(countdown == 0)
        {
            host.canvas.navigator.restoreDisplay();
            state = 0;
            host.canvas.navigator.showInfo(Texts.failed, 0);
            sleep(2000);
            host.canvas.navigator.restoreDisplay();
        }
        countdown--;
    }

    /**
     * Only acts while online. It clears the session, collapses the menu and shows the
     * connection-lost message for 2 seconds. If the user is not online, it only prints a line.
     */
    public final void onConnectionLost()
    {
        System.out.println("connection problem");
        if(online)
        {
            resetSession();
            host.canvas.navigator.collapseMenu();
            host.canvas.navigator.showInfo(Texts.connectionLost, 0);
            sleep(2000);
            host.canvas.navigator.restoreDisplay();
            host.needsRedraw = true;
        }
    }

    public final void onLoginFail()
    {
        // Ignored when no request is pending. A reply that arrives after the login countdown has
        // already reported failure changes nothing.
        if(state != 0)
        {
            System.out.println("Login fail");
            host.canvas.navigator.restoreDisplay();
            state = 0;
            host.canvas.navigator.showInfo(Texts.loginFailed, 0);
            try
            {
                Thread.sleep(2000L);
            }
            catch(InterruptedException ex)
            {
                ex.printStackTrace();
            }
            // Both restoreDisplay calls are needed: the first removes the login progress display,
            // the second removes the failure message after its 2 seconds.
            host.canvas.navigator.restoreDisplay();
        }
    }

    /**
     * Ignored unless a request is pending. On success it stores the session id in sessionToken,
     * opens the menu and starts fresh friend, online and blocked-name storage.
     */
    public final void onLoginSuccess(String sessionId, String contact, int queuedCount, byte gender)
    {
        if(state != 0)
        {
            // The contact string goes into profile.hint and the gender into profile.count.
            profile.hint = contact;
            profile.count = gender;
            sessionToken = sessionId;
            host.canvas.navigator.showInfo(Texts.loginSuccess, 0);
            try
            {
                Thread.sleep(2000L);
            }
            catch(InterruptedException ex)
            {
                ex.printStackTrace();
            }
            host.canvas.navigator.restoreDisplay();
            host.canvas.navigator.showLoggedIn();
            host.canvas.navigator.expandOnlineMenu();
            host.canvas.toolbar.setActive(true);
            online = true;
            // Traffic counters start at zero, so the figure case 2 shows at logout covers only
            // this session.
            Flags.bytesIn = 0;
            Flags.bytesOut = 0;
            friendCount = 0;
            // Fresh storage for up to 200 friends in eight parallel arrays that share one index.
            // onAddFriendSuccess keeps to this limit, and onFriendList clamps to
            // friendNames.length. state is left pending here; onFriendList or the case 1 countdown
            // ends it.
            friendNames = new String[200];
            friendFlags = new byte[200];
            friendX = new short[200];
            friendY = new short[200];
            friendStatuses = new String[200];
            friendOnline = new byte[200];
            friendIds = new String[200];
            friendLevels = new int[200];
            onlineCount = 0;
            // Room for 200 blocked names. onBlockSuccess and onBlockList stay within it, but
            // blockedCount itself is not reset here.
            blockedNames = new String[200];
        }
    }

    public final void onRegisterFail()
    {
        // Same rule as onLoginFail: a failure reply while idle is ignored.
        if(state != 0)
        {
            System.out.println("Register fail");
            host.canvas.navigator.restoreDisplay();
            state = 0;
            System.out.println("show register fail ");
            host.canvas.navigator.showInfo(Texts.registerFailed, 1);
            try
            {
                Thread.sleep(2000L);
            }
            catch(InterruptedException ex)
            {
                ex.printStackTrace();
            }
            host.canvas.navigator.restoreDisplay();
            System.out.println("hide form in register ");
        }
    }

    public final void onRegisterSuccess()
    {
        if(state != 0)
        {
            // state is set to 0 only after the 2 second message. Meanwhile the case 3 loop keeps
            // counting down, about 200 passes.
            System.out.println("Register success");
            host.canvas.navigator.showInfo(Texts.registerSuccess, 0);
            try
            {
                Thread.sleep(2000L);
            }
            catch(InterruptedException ex)
            {
                ex.printStackTrace();
            }
            host.canvas.navigator.restoreDisplay();
            state = 0;
        }
    }

    public final void onPlacesReceived(Packet packet)
    {
        if(state != 0)
        {
            // Reply record layout: id as long, title, detail, address, longitude and latitude as
            // text, user, rating as int. detail comes before address on the wire, and both are
            // passed to addSearchResult in that order.
            resultCount = ByteCodec.readLong(packet);
            System.out.println((new StringBuffer()).append("numOfPlace : ").append(resultCount).toString());
            for(int i = 0; i < resultCount; i++)
            {
                long placeId = ByteCodec.readLong(packet);
                String title = ByteCodec.readString(packet);
                String detail = ByteCodec.readString(packet);
                String address = ByteCodec.readString(packet);
                // The coordinate text goes through Float.parseFloat, so a malformed value throws
                // NumberFormatException. It is then converted to map coordinates by the host.
                short x = host.lonToMapX(Float.parseFloat(ByteCodec.readString(packet)));
                short y = host.latToMapY(Float.parseFloat(ByteCodec.readString(packet)));
                String user = ByteCodec.readString(packet);
                int rating = ByteCodec.readInt(packet);
                host.places.addSearchResult(placeId, title, detail, address, x, y, user, rating);
            }

            // The results view opens after all records are added. state 0 then ends the case 7
            // wait.
            host.canvas.navigator.showResults();
            state = 0;
        }
    }

    public final void onUsersOnline(Packet packet)
    {
        if(state != 0)
        {
            // The count is capped at 200, and every online array is replaced by one of exactly
            // that length. With more users on the wire only the first 200 records are read.
            onlineCount = (int)ByteCodec.readLong(packet);
            if(onlineCount > 200)
                onlineCount = 200;
            System.out.println((new StringBuffer()).append("Num of user online :").append(onlineCount).toString());
            host.canvas.navigator.restoreDisplay();
            onlineNames = new String[onlineCount];
            onlineIds = new String[onlineCount];
            onlineFlags = new byte[onlineCount];
            onlineX = new short[onlineCount];
            onlineY = new short[onlineCount];
            onlineLevels = new int[onlineCount];
            for(int i = 0; i < onlineCount; i++)
            {
                // Record layout: name, id text, flag byte, level int, longitude text, latitude
                // text. The id text is what paintMap and snapAt show in the bubble.
                onlineNames[i] = ByteCodec.readString(packet);
                onlineIds[i] = ByteCodec.readString(packet);
                onlineFlags[i] = packet.getBuffer().readByte();
                onlineLevels[i] = ByteCodec.readInt(packet);
                short x = host.lonToMapX(Float.parseFloat(ByteCodec.readString(packet)));
                short y = host.latToMapY(Float.parseFloat(ByteCodec.readString(packet)));
                onlineX[i] = x;
                onlineY[i] = y;
            }

            state = 0;
            // Ending the request and asking for a redraw come after the arrays are filled.
            host.needsRedraw = true;
        }
    }

    public final void onFriendOnline(String name, float lon, float lat)
    {
        // The first friend whose name matches, ignoring case, is moved and marked online. Unlike
        // updateFriendPosition, needsRedraw is not set.
        short x = host.lonToMapX(lon);
        short y = host.latToMapY(lat);
        for(int i = 0; i < friendCount; i++)
            if(name.equalsIgnoreCase(friendNames[i]))
            {
                friendX[i] = x;
                friendY[i] = y;
                friendOnline[i] = 1;
                break;
            }

    }

    public final void onFriendOffline(String name)
    {
        // Marks the first matching friend offline, so paintMap and paintFriends skip it. The
        // friend's index is compared with both snappedUser and snappedFriend. On a match the
        // selected bubble text is emptied and its position set to -1, so paintMap stops drawing
        // it.
        for(int i = 0; i < friendCount; i++)
            if(friendNames[i].equalsIgnoreCase(name))
            {
                friendOnline[i] = 0;
                host.needsRedraw = true;
                System.out.println((new StringBuffer()).append(" i : ").append(i).append("snapping user : ").append(snappedUser).append("snapping friend : ").append(snappedFriend).toString());
                if(i == snappedUser || i == snappedFriend)
                {
                    bubbleText = "";
                    bubbleX = -1;
                    bubbleY = -1;
                }
                break;
            }

    }

    public final void updateFriendPosition(String name, float lon, float lat)
    {
        System.out.println((new StringBuffer()).append("one user change pos : x : ").append(lon).append(" y : ").append(lat).toString());
        System.out.println((new StringBuffer()).append("numOfFriend : ").append(friendCount).toString());
        // Converted once before the search. Only the first friend with the name, ignoring case, is
        // moved, and a name not in the list changes nothing.
        short x = host.lonToMapX(lon);
        short y = host.latToMapY(lat);
        for(int i = 0; i < friendCount; i++)
        {
            System.out.println((new StringBuffer()).append("user name : ").append(i).append(":").append(friendNames[i]).toString());
            if(friendNames[i].equalsIgnoreCase(name))
            {
                friendX[i] = x;
                friendY[i] = y;
                host.needsRedraw = true;
                break;
            }
        }

    }

    public final void updateFriendStatus(String name, String status)
    {
        // The new status appears in the friend's bubble in paintMap. bubbleText for a snapped
        // friend keeps the old status until snapAt runs again.
        for(int i = 0; i < friendCount; i++)
            if(friendNames[i].equalsIgnoreCase(name))
            {
                friendStatuses[i] = status;
                break;
            }

    }

    public final void paintMap(Graphics graphics)
    {
        // Negative coordinates hide the own marker. A screen position is the scaled map position
        // minus the host offset. Example: scaled x 150 with offsetX 100 gives 50. The marker is
        // drawn only strictly inside the screen and above the toolbar.
        if(profile.selectedIndex >= 0 && profile.hoverIndex >= 0)
        {
            int markerX = MapScreen.scaleX(profile.selectedIndex) - host.offsetX;
            int markerY = MapScreen.scaleY(profile.hoverIndex) - host.offsetY;
            if(markerX > 0 && markerX < MapScreen.screenWidth && markerY > 0 && markerY < MapScreen.screenHeight - Toolbar.buttonSize)
                avatarIcons.draw(2, markerX - 8, markerY - 15, 0, graphics);
        }
        // The selected bubble is drawn first, so the other bubbles drawn after it can cover it.
        if(online && bubbleText.length() > 0)
            drawBubble(bubbleText, bubbleX, bubbleY, graphics, true);
        // Bubbles for friends and online users appear only at zoom level 5 and above. Offline
        // friends are skipped, and so is the snapped friend, whose text is already the selected
        // bubble.
        if(MapScreen.zoomLevel >= 5)
        {
            for(int k = 0; k < friendCount; k++)
            {
                if(friendOnline[k] != 1)
                    continue;
                int x = MapScreen.scaleX(friendX[k]) - host.offsetX;
                int y = MapScreen.scaleY(friendY[k]) - host.offsetY;
                if(x > 0 && x < MapScreen.screenWidth && y > 0 && y < MapScreen.screenHeight && friendStatuses.length > 0 && k != snappedFriend)
                    drawBubble(friendStatuses[k], x, y, graphics, false);
            }

        }
        // Each online user on screen gets a bubble with its id text, except the snapped user.
        if(MapScreen.zoomLevel >= 5)
        {
            for(int k = 0; k < onlineCount; k++)
            {
                int x = MapScreen.scaleX(onlineX[k]) - host.offsetX;
                int y = MapScreen.scaleY(onlineY[k]) - host.offsetY;
                if(x > 0 && x < MapScreen.screenWidth && y > 0 && y < MapScreen.screenHeight && k != snappedUser)
                    drawBubble(onlineIds[k], x, y, graphics, false);
            }

        }
    }

    public final void paintFriends(Graphics graphics)
    {
        // Avatars are drawn only while online. Friends who are offline are skipped.
        if(online)
        {
            for(int i = 0; i < friendCount; i++)
            {
                if(friendOnline[i] != 1)
                    continue;
                int x = MapScreen.scaleX(friendX[i]);
                int y = MapScreen.scaleY(friendY[i]);
                System.out.println((new StringBuffer()).append("frd_x : ").append(friendX[i]).append("frd_y : ").append(friendY[i]).toString());
                System.out.println((new StringBuffer()).append("draw friend ").append(i).append(" x : ").append(x).append(" y : ").append(y).toString());
                // Unlike paintMap, the offset is not subtracted: the scaled map position is tested
                // against the window from offsetX and offsetY, and the icon is drawn at map
                // position minus 15.
                if(x < host.offsetX || x >= host.offsetX + MapScreen.screenWidth || y < host.offsetY || y >= host.offsetY + MapScreen.screenHeight)
                    continue;
                // Flag 0 selects icon 1, any other flag icon 0. The online-user loop below applies
                // the same rule to onlineFlags.
                if(friendFlags[i] == 0)
                    avatarIcons.draw(1, x - 15, y - 15, 0, graphics);
                else
                    avatarIcons.draw(0, x - 15, y - 15, 0, graphics);
            }

            for(int k = 0; k < onlineCount; k++)
            {
                int x = MapScreen.scaleX(onlineX[k]);
                int y = MapScreen.scaleY(onlineY[k]);
                if(x < host.offsetX || x >= host.offsetX + MapScreen.screenWidth || y < host.offsetY || y >= host.offsetY + MapScreen.screenHeight)
                    continue;
                if(onlineFlags[k] == 0)
                    avatarIcons.draw(1, x - 15, y - 15, 0, graphics);
                else
                    avatarIcons.draw(0, x - 15, y - 15, 0, graphics);
            }

        }
    }

    private void drawBubble(String text, int anchorX, int anchorY, Graphics graphics, boolean selected)
    {
        // One extra text line for every 13 characters, plus 2 lines of padding. Example: 30
        // characters give extraLines = 2, so the panel is 4 lines high.
        int extraLines = (text.length() / 13) * 1;
        // Empty text draws nothing.
        if(text.length() > 0)
        {
            int shiftY = 0;
            int shiftX = 0;
            // near the right or bottom edge the bubble opens to the left or upwards
            if(selected && (anchorX >= MapScreen.screenWidth / 2 || anchorY >= MapScreen.screenHeight / 2))
                if(anchorY < MapScreen.screenHeight / 2)
                {
                    shiftX = 1;
                    shiftY = 0;
                    anchorX -= 20;
                } else
                if(anchorX < MapScreen.screenWidth / 2)
                {
                    shiftX = 0;
                    shiftY = 1;
                    anchorY -= 20;
                } else
                {
                    shiftY = 1;
                    shiftX = 1;
                    anchorX -= 20;
                    anchorY -= 20;
                }
            // The panel is half the screen wide minus 10. Its height is lineHeight times
            // (extraLines + 2), the same value used for the upward shift.
            int width = MapScreen.screenWidth / 2 - 10;
            int lineHeight = GameScreen.smallFont.getHeight();
            int height = lineHeight * (extraLines + 2);
            int x = anchorX - width * shiftX;
            int y = anchorY - lineHeight * (extraLines + 2) * shiftY;
            Painter.drawRow(graphics, x, y, width, height, 14965, 0xcae4ff, 0xffffff, "");
            graphics.setColor(14965);
            graphics.setFont(GameScreen.smallFont);
            String line = "";
            x += 5;
            // Characters are added one at a time. Once the current line's width reaches width -
            // 10, that line is drawn and the new character starts the next line. The test runs
            // before the character is added, so a line can end one character past the limit.
            for(int n = 0; n < text.length(); n++)
                if(GameScreen.smallFont.stringWidth(line) >= width - 10)
                {
                    System.out.println((new StringBuffer()).append(" temp lenght  : ").append(line).append(" ").append(GameScreen.smallFont.stringWidth(line)).toString());
                    System.out.println((new StringBuffer()).append(" width : ").append(width).toString());
                    graphics.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
                    line = String.valueOf(text.charAt(n));
                    y += lineHeight;
                } else
                {
                    line = (new StringBuffer()).append(line).append(text.charAt(n)).toString();
                }

            // The last partial line is drawn after the loop; otherwise the tail of the text would
            // be lost.
            graphics.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void showAlertDelay()
    {
        // Shown for 2 seconds when a request needs a login. Cases 4, 5, 7 and 12 use it when not
        // online.
        host.canvas.navigator.showInfo(Texts.notLoggedIn, 0);
        try
        {
            Thread.sleep(2000L);
        }
        catch(InterruptedException ex)
        {
            ex.printStackTrace();
        }
        host.canvas.navigator.restoreDisplay();
    }

    private static void sleep(int millis)
    {
        // An interruption ends the pause early; its stack trace is printed and execution carries
        // on.
        try
        {
            Thread.sleep(millis);
            return;
        }
        catch(InterruptedException ex)
        {
            ex.printStackTrace();
        }
    }

    public final boolean snapAt(int pointX, int pointY)
    {
        // The hit test uses scaled map coordinates, so pointX and pointY must be in the same
        // space, without the screen offset. A hit is within 6 pixels on both axes. Example: point
        // (103, 98) hits a friend at (100, 100). Friends are tested first, offline ones included,
        // then online users, then the own marker.
        for(int k = 0; k < friendCount; k++)
        {
            int x = MapScreen.scaleX(friendX[k]);
            int y = MapScreen.scaleY(friendY[k]);
            if(Math.abs(pointX - x) < 7 && Math.abs(pointY - y) < 7)
            {
                host.canvas.setTitle(friendNames[k]);
                bubbleText = friendStatuses[k];
                // The bubble position is stored in screen coordinates of this moment. In the shown
                // code only snapAt and onFriendOffline change it, so it does not follow later
                // scrolling.
                bubbleX = x - host.offsetX;
                bubbleY = y - host.offsetY;
                snappedFriend = k;
                snappedUser = -1;
                return true;
            }
        }

        for(int k = 0; k < onlineCount; k++)
        {
            int x = MapScreen.scaleX(onlineX[k]);
            int y = MapScreen.scaleY(onlineY[k]);
            if(Math.abs(pointX - x) < 7 && Math.abs(pointY - y) < 7)
            {
                host.canvas.setTitle(onlineNames[k]);
                bubbleText = onlineIds[k];
                bubbleX = x - host.offsetX;
                bubbleY = y - host.offsetY;
                snappedUser = k;
                snappedFriend = -1;
                return true;
            }
        }

        // Neither list was hit, so both snap indexes are cleared before the own marker is tested.
        // Hitting the own marker sets the title but leaves bubbleText unchanged.
        snappedFriend = -1;
        snappedUser = -1;
        int x = MapScreen.scaleX(profile.selectedIndex);
        int y = MapScreen.scaleY(profile.hoverIndex);
        if(Math.abs(pointX - x) < 7 && Math.abs(pointY - y) < 7)
        {
            host.canvas.setTitle(profile.text);
            System.out.println(" snap =  true");
            return true;
        } else
        {
            return false;
        }
    }

    private void resetSession()
    {
        // Zero counts make the paint and snap loops skip the old friend and online arrays without
        // freeing them. sessionToken is kept, and the own marker moves to map position 0, 0.
        online = false;
        friendCount = 0;
        onlineCount = 0;
        host.chatOpen = false;
        profile.text = "";
        profile.selectedIndex = 0;
        profile.hoverIndex = 0;
        host.messagePanel.clear();
        host.canvas.toolbar.setActive(false);
        host.needsRedraw = true;
    }

    /**
     * Background loop behind every request method. It runs until state returns to 0, one pass
     * about every 10 ms. Request cases with a countdown send their packet only on the first pass,
     * while countdown is still 2000. The later passes only count down. A reply handler ends the loop
     * by setting state to 0. If no reply comes, the case reports Texts.failed when countdown reaches
     * 0. Example: 2000 passes with a 10 ms sleep each give at least 20 seconds of waiting.
     */
    public final void run()
    {
        while(state != 0) 
        {
            switch(state)
            {
            case 1: // '\001'
            {
                // The arguments are read again on every pass. The password is copied into
                // profile.address each time.
                String user = arg[0];
                String pass = arg[1];
                String mapName = arg[2];
                profile.address = pass;
                if(countdown == 2000)
                {
                    // Connects to a fixed address and port 22886, then waits one second before
                    // Flags.isConnected is checked. On failure the connection is closed and the
                    // request ends.
                    Flags.connect("203.0.113.10", "203.0.113.10", 22886);
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch(InterruptedException ex)
                    {
                        ex.printStackTrace();
                    }
                    if(!Flags.isConnected())
                    {
                        System.out.println(" Connect fail");
                        host.canvas.navigator.showInfo(Texts.connectFailed, 1);
                        sleep(2000);
                        host.canvas.navigator.restoreDisplay();
                        state = 0;
                        Flags.close();
                        break;
                    }
                    System.out.println(" Connect successfully");
                    // Empty user name or password is rejected only after the connection is opened,
                    // which is then closed again.
                    if(user.length() == 0 || pass.length() == 0)
                    {
                        host.canvas.navigator.showInfo(Texts.invalidInput, 1);
                        sleep(1000);
                        host.canvas.navigator.restoreDisplay();
                        state = 0;
                        Flags.close();
                        break;
                    }
                    // Packet 90: user, password and map name, each passed through Encoder.encode,
                    // then an int 1 and three fixed strings.
                    Packet packet = new Packet(90, ServerMessageHandler.channel);
                    ByteCodec.writeString(Encoder.encode(user), packet);
                    ByteCodec.writeString(Encoder.encode(pass), packet);
                    ByteCodec.writeString(Encoder.encode(mapName), packet);
                    ByteCodec.writeInt(1, packet);
                    ByteCodec.writeString("Status String", packet);
                    ByteCodec.writeString("106.1", packet);
                    ByteCodec.writeString("10.7", packet);
                    Flags.send(packet);
                    System.out.println("login message sent ");
                    host.canvas.navigator.showProgress(Texts.loggingIn);
                    // profile.label becomes the login name only after the send. The later request
                    // cases write it as the own user name.
                    profile.label = user;
                }
                // Here the decrement comes before the test, so the timeout shows after 2000
                // passes. Most other cases test first and time out one pass later.
                countdown--;
                if(countdown == 0)
                {
                    host.canvas.navigator.restoreDisplay();
                    host.canvas.navigator.showInfo(Texts.failed, 0);
                    sleep(2000);
                    host.canvas.navigator.restoreDisplay();
                    state = 0;
                }
                break;
            }

            case 2: // '\002'
            {
                online = false;
                // Total bytes in kilobytes, rounded down, plus 1, times 10. Example: 3000 bytes
                // give (2 + 1) * 10 = 30.
                int traffic = ((Flags.bytesOut + Flags.bytesIn) / 1024 + 1) * 10;
                String text = (new StringBuffer()).append(Texts.trafficUsed).append(" : ").append(traffic).append("\n").append(Texts.loggedOut).toString();
                host.canvas.navigator.showInfo(text, 0);
                // The session is reset before the logout packet goes out. The session id it sends
                // is taken from sessionToken, which resetSession leaves untouched.
                resetSession();
                String sessionId = sessionToken;
                Packet packet = new Packet(95, ServerMessageHandler.channel);
                ByteCodec.writeString(sessionId, packet);
                Flags.send(packet);
                state = 0;
                break;
            }

            case 3: // '\003'
            {
                String user = arg[0];
                String pass = arg[1];
                String confirm = arg[2];
                String fullName = arg[3];
                // Slots 4 and 5 are parsed on every pass, and non-numeric text would throw
                // NumberFormatException inside the worker.
                byte gender = (byte)Integer.parseInt(arg[4]);
                int birthYear = Integer.parseInt(arg[5]);
                if(countdown == 2000)
                {
                    Flags.connect("203.0.113.10", "203.0.113.10", 22886);
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch(InterruptedException ex)
                    {
                        ex.printStackTrace();
                    }
                    if(Flags.isConnected())
                    {
                        System.out.println("connect successfully");
                        // Registration needs a user name, a password and a full name. The password
                        // confirmation must match exactly, including case.
                        if(user.length() == 0 || pass.length() == 0 || fullName.length() == 0 || !pass.equals(confirm))
                        {
                            host.canvas.navigator.showInfo(Texts.invalidInput, 1);
                            sleep(2000);
                            host.canvas.navigator.restoreDisplay();
                            state = 0;
                            Flags.close();
                            break;
                        }
                        host.canvas.navigator.showProgress(Texts.registering);
                        // Packet 89: user and password encoded with Encoder.encode, the full name
                        // as given, gender as one byte and birth year as an int.
                        Packet packet = new Packet(89, ServerMessageHandler.channel);
                        ByteCodec.writeString(Encoder.encode(user), packet);
                        ByteCodec.writeString(Encoder.encode(pass), packet);
                        ByteCodec.writeString(fullName, packet);
                        ByteCodec.writeByte(gender, packet);
                        ByteCodec.writeInt(birthYear, packet);
                        Flags.send(packet);
                        System.out.println("registered");
                    } else
                    {
                        System.out.println("connect fail");
                        host.canvas.navigator.showInfo(Texts.connectFailed, 0);
                        sleep(2000);
                        host.canvas.navigator.restoreDisplay();
                        state = 0;
                    }
                }
                // When the reply never comes, the countdown runs to 0 and the failure message is
                // shown. A reply goes to onRegisterSuccess or onRegisterFail instead.
                if(countdown == 0)
                {
                    state = 0;
                    host.canvas.navigator.restoreDisplay();
                    host.canvas.navigator.showInfo(Texts.failed, 0);
                    sleep(2000);
                    host.canvas.navigator.restoreDisplay();
                }
                countdown--;
                System.out.println((new StringBuffer()).append("waiting time : ").append(countdown).toString());
                break;
            }

            case 4: // '\004'
            {
                String title = arg[0];
                String address = arg[1];
                String detail = arg[2];
                String mapName = host.mapName;
                // Slot 3 must be a decimal integer; it is parsed on every pass.
                int category = Integer.parseInt(arg[3]);
                if(countdown == 2000)
                {
                    if(!online)
                    {
                        showAlertDelay();
                    } else
                    {
                        host.canvas.navigator.showInfo(Texts.pleaseWait, 1);
                        // The shared position is the cursor plus the map offset, unscaled back to
                        // map units and converted by the host to longitude and latitude.
                        String lon = Float.toString(host.pointLon(MapScreen.unscaleX(host.canvas.cursor.x + host.offsetX)));
                        String lat = Float.toString(host.pointLat(MapScreen.unscaleY(host.canvas.cursor.y + host.offsetY)));
                        host.canvas.navigator.showInfo(Texts.pleaseWait, 1);
                        // PacketSender.send receives the own name, title, address, detail,
                        // position text, category number and current map name. A reply ends the
                        // wait, otherwise the countdown below reports failure.
                        PacketSender.send(profile.label, title, address, detail, lon, lat, category, mapName);
                        System.out.println((new StringBuffer()).append("position upload : ").append(lon).append(" ").append(lat).toString());
                    }
                }
                if(countdown == 0)
                {
                    state = 0;
                    host.canvas.navigator.showInfo(Texts.failed, 0);
                    sleep(2000);
                    host.canvas.navigator.restoreDisplay();
                }
                countdown--;
                break;
            }

            case 5: // '\005'
            {
                String title = arg[0];
                String address = arg[1];
                // Uses the pointer position rather than the cursor, without adding the offset. The
                // detail, category and map name are fixed values.
                float lon = host.pointLon(MapScreen.unscaleX(host.canvas.pointerX));
                float lat = host.pointLat(MapScreen.unscaleY(host.canvas.pointerY));
                if(!online)
                {
                    showAlertDelay();
                    break;
                }
                PacketSender.send(profile.label, title, address, "address", Float.toString(lon), Float.toString(lat), 1, "map name");
                break;
            }

            case 6: // '\006'
            {
                String x = arg[0];
                String y = arg[1];
                // Sent only while online. Packet 88 carries the own name and the two coordinate
                // strings.
                if(online)
                {
                    System.out.println((new StringBuffer()).append("send position  x : ").append(x).append(" y : ").append(y).toString());
                    String userName = profile.label;
                    Packet packet = new Packet(88, ServerMessageHandler.channel);
                    ByteCodec.writeString(userName, packet);
                    ByteCodec.writeString(x, packet);
                    ByteCodec.writeString(y, packet);
                    Flags.send(packet);
                }
                state = 0;
                break;
            }

            case 7: // '\007'
            {
                String query = arg[0];
                String radiusText = arg[1];
                int page = Integer.parseInt(arg[2]);
                int category = Integer.parseInt(arg[3]);
                int radius = 0;
                if(countdown == 2000)
                {
                    if(!online)
                    {
                        showAlertDelay();
                    } else
                    {
                        host.canvas.navigator.showInfo(Texts.pleaseWait, 1);
                        // An empty or unparsable radius falls back to 0. requestSearch already
                        // turns an empty radius into "0".
                        if(radiusText.length() > 0)
                            try
                            {
                                radius = Integer.parseInt(radiusText);
                            }
                            catch(Exception exception)
                            {
                                radius = 0;
                            }
                        // A radius of 0 searches with packet 93: query, the fixed int 5, category,
                        // map name, page. Any other radius uses packet 113, which adds the radius
                        // and the cursor position. Example: "500" goes out as 113, "abc" as 93.
                        if(radius == 0)
                        {
                            System.out.println((new StringBuffer()).append("rad = ").append(radius).toString());
                            String mapName = host.mapName;
                            Packet packet = new Packet(93, ServerMessageHandler.channel);
                            ByteCodec.writeString(query, packet);
                            ByteCodec.writeInt(5, packet);
                            ByteCodec.writeInt(category, packet);
                            ByteCodec.writeString(mapName, packet);
                            ByteCodec.writeInt(page, packet);
                            Flags.send(packet);
                        } else
                        {
                            System.out.println((new StringBuffer()).append("rad = ").append(radius).toString());
                            String lon = Float.toString(host.pointLon(MapScreen.unscaleX(host.canvas.cursor.x + host.offsetX)));
                            String lat = Float.toString(host.pointLat(MapScreen.unscaleY(host.canvas.cursor.y + host.offsetY)));
                            String mapName = host.mapName;
                            Packet packet = new Packet(113, ServerMessageHandler.channel);
                            ByteCodec.writeString(query, packet);
                            ByteCodec.writeInt(5, packet);
                            ByteCodec.writeInt(category, packet);
                            ByteCodec.writeString(mapName, packet);
                            ByteCodec.writeInt(page, packet);
                            ByteCodec.writeInt(radius, packet);
                            ByteCodec.writeString(lon, packet);
                            ByteCodec.writeString(lat, packet);
                            System.out.println((new StringBuffer()).append(" x : ").append(lon).append("y : ").append(lat).toString());
                            Flags.send(packet);
                        }
                    }
                }
                if(countdown == 0)
                {
                    state = 0;
                    host.canvas.navigator.showInfo(Texts.failed, 0);
                    sleep(2000);
                    host.canvas.navigator.restoreDisplay();
                }
                countdown--;
                break;
            }

            case 8: // '\b'
            {
                String status = arg[0];
                String userName = profile.label;
                // Packet 96: own name and status. One pass with no reply awaited. profile.text was
                // already updated by requestSetStatus.
                Packet packet = new Packet(96, ServerMessageHandler.channel);
                ByteCodec.writeString(userName, packet);
                ByteCodec.writeString(status, packet);
                Flags.send(packet);
                state = 0;
                break;
            }

            case 9: // '\t'
                runFriendAdd();
                break;

            case 10: // '\n'
            {
                String name = arg[0];
                if(countdown == 2000)
                {
                    host.canvas.navigator.showInfo(Texts.pleaseWait, 1);
                    String userName = profile.label;
                    // Packet 108: own name and the friend's name. onRemoveFriendSuccess ends the
                    // wait and removes the entry at removedFriend.
                    Packet packet = new Packet(108, ServerMessageHandler.channel);
                    ByteCodec.writeString(userName, packet);
                    ByteCodec.writeString(name, packet);
                    Flags.send(packet);
                }
                if(countdown == 0)
                {
                    state = 0;
                    host.canvas.navigator.showInfo(Texts.failed, 0);
                    sleep(2000);
                    host.canvas.navigator.restoreDisplay();
                }
                countdown--;
                break;
            }

            case 11: // '\013'
            {
                String receiver = arg[0];
                String message = arg[1];
                String userName = profile.label;
                // Packet 109: own name, receiver, message. One pass.
                Packet packet = new Packet(109, ServerMessageHandler.channel);
                ByteCodec.writeString(userName, packet);
                ByteCodec.writeString(receiver, packet);
                ByteCodec.writeString(message, packet);
                Flags.send(packet);
                state = 0;
                break;
            }

            case 12: // '\f'
            {
                if(!online)
                {
                    showAlertDelay();
                    state = 0;
                    break;
                }
                String title = arg[0];
                String address = arg[1];
                String detail = arg[2];
                String receiver = arg[3];
                String lon = Float.toString(host.pointLon(MapScreen.unscaleX(host.canvas.cursor.x + host.offsetX)));
                String lat = Float.toString(host.pointLat(MapScreen.unscaleY(host.canvas.cursor.y + host.offsetY)));
                String userName = profile.label;
                // Packet 105: own name, receiver, title, address, detail, then the cursor
                // longitude and latitude text. One pass with no reply awaited.
                Packet packet = new Packet(105, ServerMessageHandler.channel);
                ByteCodec.writeString(userName, packet);
                ByteCodec.writeString(receiver, packet);
                ByteCodec.writeString(title, packet);
                ByteCodec.writeString(address, packet);
                ByteCodec.writeString(detail, packet);
                ByteCodec.writeString(lon, packet);
                ByteCodec.writeString(lat, packet);
                Flags.send(packet);
                System.out.println((new StringBuffer()).append("share for : ").append(receiver).append(lon).append(" ").append(lat).toString());
                state = 0;
                break;
            }

            case 13: // '\r'
            {
                String oldPass = arg[0];
                String newPass = arg[1];
                String confirm = arg[2];
                String fullName = arg[3];
                byte gender = Byte.parseByte(arg[4]);
                int birthYear = Integer.parseInt(arg[5]);
                System.out.println((new StringBuffer()).append("full name : ").append(fullName).toString());
                // The old password is required. An empty new password skips the confirmation
                // check, otherwise the new password must equal the confirmation exactly.
                if(oldPass.length() == 0)
                {
                    state = 0;
                    host.canvas.navigator.showInfo(Texts.enterOldPassword, 1);
                    sleep(2000);
                    host.canvas.navigator.restoreDisplay();
                    break;
                }
                if(newPass.length() > 0 && !newPass.equals(confirm))
                {
                    state = 0;
                    host.canvas.navigator.showInfo(Texts.invalidInput, 1);
                    sleep(2000);
                    host.canvas.navigator.restoreDisplay();
                    break;
                }
                if(countdown == 2000)
                {
                    host.canvas.navigator.showInfo(Texts.pleaseWait, 1);
                    String userName = profile.label;
                    // Packet 111: the user name, old password and new password pass through
                    // Encoder.encode; the full name goes as given, then gender as a byte and birth
                    // year as an int.
                    Packet packet = new Packet(111, ServerMessageHandler.channel);
                    ByteCodec.writeString(Encoder.encode(userName), packet);
                    ByteCodec.writeString(fullName, packet);
                    ByteCodec.writeString(Encoder.encode(oldPass), packet);
                    ByteCodec.writeString(Encoder.encode(newPass), packet);
                    ByteCodec.writeByte(gender, packet);
                    ByteCodec.writeInt(birthYear, packet);
                    Flags.send(packet);
                }
                if(countdown == 0)
                {
                    host.canvas.navigator.restoreDisplay();
                    state = 0;
                    host.canvas.navigator.showInfo(Texts.failed, 1);
                    sleep(2000);
                    host.canvas.navigator.restoreDisplay();
                }
                countdown--;
                break;
            }

            case 14: // '\016'
            {
                String userIdText = arg[0];
                int userId;
                try
                {
                    userId = Integer.parseInt(userIdText);
                }
                catch(Exception exception)
                {
                    userId = -1;
                }
                // A non-numeric or negative user id ends the request silently, without a message.
                if(userId < 0)
                {
                    state = 0;
                    break;
                }
                if(countdown == 2000)
                {
                    String lon = Float.toString(host.pointLon(MapScreen.unscaleX(host.canvas.cursor.x + host.offsetX)));
                    String lat = Float.toString(host.pointLat(MapScreen.unscaleY(host.canvas.cursor.y + host.offsetY)));
                    host.canvas.navigator.showInfo(Texts.pleaseWait, 0);
                    String mapName = host.mapName;
                    // Packet 114: map name, user id as an int, then the cursor position as
                    // longitude and latitude text.
                    Packet packet = new Packet(114, ServerMessageHandler.channel);
                    ByteCodec.writeString(mapName, packet);
                    ByteCodec.writeInt(userId, packet);
                    ByteCodec.writeString(lon, packet);
                    ByteCodec.writeString(lat, packet);
                    Flags.send(packet);
                }
                if(countdown == 0)
                {
                    host.canvas.navigator.restoreDisplay();
                    state = 0;
                    host.canvas.navigator.showInfo(Texts.failed, 1);
                    sleep(2000);
                    host.canvas.navigator.restoreDisplay();
                }
                countdown--;
                break;
            }

            case 15: // '\017'
            {
                String comment = arg[0];
                int rating = Integer.parseInt(arg[1]);
                long placeId = Long.parseLong(arg[2]);
                if(countdown == 2000)
                {
                    host.canvas.navigator.showInfo(Texts.pleaseWait, 1);
                    String userName = profile.label;
                    // Packet 117: own name, the place id as 8 raw bytes, comment, rating.
                    Packet packet = new Packet(117, ServerMessageHandler.channel);
                    ByteCodec.writeString(userName, packet);
                    // the place id goes out as 8 bytes, most significant first
                    packet.getBuffer().ensureCapacity(8);
                    // Shift goes from 56 down to 0 in steps of 8. Example: place id 258 is written as
                    // 00 00 00 00 00 00 01 02.
                    for(int i = 7; i >= 0; i--)
                        packet.getBuffer().writeByte((byte)(placeId >> (i << 3)));

                    ByteCodec.writeString(comment, packet);
                    ByteCodec.writeInt(rating, packet);
                    Flags.send(packet);
                }
                if(countdown == 0)
                {
                    host.canvas.navigator.restoreDisplay();
                    state = 0;
                    host.canvas.navigator.showInfo(Texts.failed, 1);
                    sleep(2000);
                    host.canvas.navigator.restoreDisplay();
                }
                countdown--;
                break;
            }

            case 16: // '\020'
                runEventSend();
                break;

            case 17: // '\021'
            {
                if(countdown == 2000)
                {
                    String name = arg[0];
                    host.canvas.navigator.showInfo(Texts.pleaseWait, 1);
                    String userName = profile.label;
                    // Packet 112: own name and the name to block. onBlockSuccess or onBlockFail
                    // ends the wait.
                    Packet packet = new Packet(112, ServerMessageHandler.channel);
                    ByteCodec.writeString(userName, packet);
                    ByteCodec.writeString(name, packet);
                    Flags.send(packet);
                }
                if(countdown == 0)
                {
                    host.canvas.navigator.restoreDisplay();
                    state = 0;
                    host.canvas.navigator.showInfo(Texts.failed, 1);
                    sleep(2000);
                    host.canvas.navigator.restoreDisplay();
                }
                countdown--;
                break;
            }

            case 18: // '\022'
            {
                if(countdown == 2000)
                {
                    String name = arg[0];
                    host.canvas.navigator.showInfo(Texts.pleaseWait, 1);
                    String userName = profile.label;
                    // Packet 118: own name and the name to unblock. onUnblockSuccess or
                    // onUnblockFail ends the wait.
                    Packet packet = new Packet(118, ServerMessageHandler.channel);
                    ByteCodec.writeString(userName, packet);
                    ByteCodec.writeString(name, packet);
                    Flags.send(packet);
                }
                if(countdown == 0)
                {
                    host.canvas.navigator.restoreDisplay();
                    state = 0;
                    host.canvas.navigator.showInfo(Texts.failed, 1);
                    sleep(2000);
                    host.canvas.navigator.restoreDisplay();
                }
                countdown--;
                break;
            }

            // State 19 is set by sendSms. This case sends nothing; it only counts down and reports
            // failure at 0 while the state is still pending.
            case 19: // '\023'
            {
                if(countdown == 0)
                {
                    host.canvas.navigator.restoreDisplay();
                    state = 0;
                    host.canvas.navigator.showInfo(Texts.failed, 1);
                    sleep(2000);
                    host.canvas.navigator.restoreDisplay();
                }
                countdown--;
                break;
            }

            default:
                break;
            }
            // The 10 ms pause paces each pass. It is what turns the 2000 count into a time limit.
            sleep(10);
        }
        // On exit the countdown is left at 0. A new request that sets countdown back to 2000 gets
        // its send pass again.
        countdown = 0;
    }

    public final void onChatMessage(String message, String sender)
    {
        // The two arguments arrive as message, sender and are passed on as sender, message.
        host.messagePanel.receiveMessage(sender, message);
    }

    public final void onOfflineMessages(Packet packet)
    {
        if(state != 0)
        {
            System.out.println("Offline messages comming ");
            // Record layout: sender, one string that is read and skipped, title, address, detail,
            // longitude text, latitude text. Every record is read, even those not stored, so the
            // packet stays in step.
            long count = ByteCodec.readLong(packet);
            System.out.println((new StringBuffer()).append("num of place : ").append(count).toString());
            String text = "";
            for(int i = 0; i < count; i++)
            {
                String sender = ByteCodec.readString(packet);
                ByteCodec.readString(packet);
                String title = ByteCodec.readString(packet);
                String address = ByteCodec.readString(packet);
                String detail = ByteCodec.readString(packet);
                float lon = Float.parseFloat(ByteCodec.readString(packet));
                float lat = Float.parseFloat(ByteCodec.readString(packet));
                System.out.println((new StringBuffer()).append("receive offline message from : ").append(sender).toString());
                // Only 20 shared places are stored in total, but every sender and title is still
                // added to the listing. Example: with 19 stored and 3 arriving, one is stored and
                // all three are listed.
                if(host.places.nSharePlace < 20)
                {
                    short x = host.lonToMapX(lon);
                    short y = host.latToMapY(lat);
                    host.places.addSharedPlace(title, detail, address, sender, x, y);
                }
                text = (new StringBuffer()).append(text).append(sender).append(" : ").append(title).append("\r\n").toString();
            }

            // The new-message flag and listing are shown only when at least one record arrived.
            // state is not changed here.
            if(count > 0L)
            {
                Flags.newMessage = true;
                String message = (new StringBuffer()).append(Texts.newMessages).append(" : \r\n").append(text).toString();
                host.canvas.navigator.showInfo(message, 0);
                sleep(2000);
            }
        }
    }

    public final void onSuccess()
    {
        // A general success reply; ignored when no request is pending.
        if(state != 0)
        {
            System.out.println("on success called");
            state = 0;
            host.canvas.navigator.restoreDisplay();
            host.canvas.navigator.showInfo(Texts.success, 1);
            sleep(2000);
            host.canvas.navigator.restoreDisplay();
        }
    }

    public final void onAddFriendSuccess(String name, String contact, byte gender, int level, float lon, float lat, String status)
    {
        System.out.println("on add friend success called");
        // Ends the pending request even when called while idle. The new friend is appended only
        // while fewer than 200 are stored, and is marked online right away.
        state = 0;
        host.canvas.navigator.showInfo((new StringBuffer()).append(Texts.addFriend).append(" ").append(Texts.success).toString(), 0);
        sleep(2000);
        host.canvas.navigator.restoreDisplay();
        if(friendCount < 200)
        {
            friendNames[friendCount] = name;
            friendIds[friendCount] = contact;
            friendFlags[friendCount] = gender;
            friendLevels[friendCount] = level;
            friendX[friendCount] = host.lonToMapX(lon);
            friendY[friendCount] = host.latToMapY(lat);
            friendStatuses[friendCount] = status;
            friendOnline[friendCount] = 1;
            friendCount++;
        }
        // Adding a friend also takes the name off the blocked list: later names shift down by one
        // and blockedCount falls.
        for(int i = 0; i < blockedCount; i++)
            if(blockedNames[i].equalsIgnoreCase(name))
            {
                for(int j = i; j < blockedCount - 1; j++)
                    blockedNames[j] = blockedNames[j + 1];

                blockedCount--;
            }

        host.needsRedraw = true;
    }

    public final void onRemoveFriendSuccess()
    {
        state = 0;
        System.out.println("on remove friends success");
        // removedFriend is the index saved by requestRemoveFriend. Later entries in every parallel
        // array shift down by one to close the gap.
        for(int i = removedFriend; i < friendCount - 1; i++)
        {
            friendNames[i] = friendNames[i + 1];
            friendIds[i] = friendIds[i + 1];
            friendFlags[i] = friendFlags[i + 1];
            friendLevels[i] = friendLevels[i + 1];
            friendX[i] = friendX[i + 1];
            friendY[i] = friendY[i + 1];
            friendStatuses[i] = friendStatuses[i + 1];
            friendOnline[i] = friendOnline[i + 1];
        }

        // Example: friendCount 4 with removedFriend 1 moves entries 2 and 3 to 1 and 2 and leaves
        // count 3. The navigator gets the same index so its list stays aligned.
        friendCount--;
        host.canvas.navigator.restoreDisplay();
        host.canvas.navigator.removeFriend(removedFriend);
        host.canvas.navigator.showInfo((new StringBuffer()).append(Texts.removeFriend).append(" ").append(Texts.success).toString(), 1);
        sleep(2000);
        host.canvas.navigator.restoreDisplay();
    }

    public final void onFriendRequest(String name, String message)
    {
        // Raises the new-message flag and shows the request with the sender's name and message.
        Flags.newMessage = true;
        host.canvas.navigator.showFriendRequest(name, message);
    }

    public final void onFriendList(Packet packet)
    {
        if(state != 0)
        {
            System.out.println("Get friend list");
            // Clamped to the 200 slots allocated at login and to at least 0. Records past the
            // clamp are not read.
            friendCount = (int)ByteCodec.readLong(packet);
            if(friendCount > friendNames.length)
                friendCount = friendNames.length;
            if(friendCount < 0)
                friendCount = 0;
            System.out.println((new StringBuffer()).append("num of Friend : ").append(friendCount).toString());
            for(int i = 0; i < friendCount; i++)
            {
                // Record layout: name, flag byte, longitude text, latitude text, status, online
                // byte. friendIds and friendLevels are not filled from this reply.
                friendNames[i] = ByteCodec.readString(packet);
                friendFlags[i] = packet.getBuffer().readByte();
                String x = ByteCodec.readString(packet);
                String y = ByteCodec.readString(packet);
                System.out.println((new StringBuffer()).append(" x : ").append(x).append("y : ").append(y).toString());
                friendX[i] = host.lonToMapX(Float.parseFloat(x));
                friendY[i] = host.latToMapY(Float.parseFloat(y));
                friendStatuses[i] = ByteCodec.readString(packet);
                friendOnline[i] = packet.getBuffer().readByte();
                System.out.println((new StringBuffer()).append(" friedn is online : ").append(friendOnline[i]).toString());
            }

            host.needsRedraw = true;
            // the friend list is the last reply to the login
            state = 0;
        }
    }

    public final void onPlaceMessage(String sender, String title, String address, String detail, float lon, float lat)
    {
        // The new-message flag is raised for every place message. The place is stored and
        // announced only while fewer than 20 shared places exist.
        Flags.newMessage = true;
        System.out.println(" One place message comming");
        if(host.places.nSharePlace < 20)
        {
            short x = host.lonToMapX(lon);
            short y = host.latToMapY(lat);
            host.places.addSharedPlace(title, detail, address, sender, x, y);
            String text = (new StringBuffer()).append(Texts.newMessages).append("\r\n ").append(sender).append(" : ").append(title).toString();
            host.canvas.navigator.showInfo(text, 1);
            sleep(2000);
        }
    }

    public final void onDisconnected()
    {
        // Unlike onConnectionLost, this does not reset the session. It only shows the message,
        // collapses the menu and clears online, so the request cases and paintFriends then act as
        // logged out.
        host.canvas.navigator.showInfo(Texts.connectionLost, 0);
        sleep(2000);
        host.canvas.navigator.collapseMenu();
        online = false;
    }

    public final void onUpdateSuccess()
    {
        // Ends the request unconditionally. saveProfile runs only after the success message has
        // been shown and removed.
        state = 0;
        host.canvas.navigator.restoreDisplay();
        host.canvas.navigator.showInfo((new StringBuffer()).append(Texts.updateInfo).append(" ").append(Texts.success).toString(), 1);
        sleep(2000);
        host.canvas.navigator.restoreDisplay();
        host.canvas.navigator.saveProfile();
    }

    public final void onInvalidInput()
    {
        // A generic end for a pending request; it shows the invalid-input text.
        state = 0;
        host.canvas.navigator.restoreDisplay();
        host.canvas.navigator.showInfo(Texts.invalidInput, 1);
        sleep(2000);
        host.canvas.navigator.restoreDisplay();
    }

    public final void onFailure()
    {
        // Ends any pending request with the failure text. onError does the same.
        state = 0;
        host.canvas.navigator.restoreDisplay();
        host.canvas.navigator.showInfo(Texts.failed, 1);
        sleep(2000);
        host.canvas.navigator.restoreDisplay();
    }

    public final void onError()
    {
        state = 0;
        host.canvas.navigator.restoreDisplay();
        host.canvas.navigator.showInfo(Texts.failed, 1);
        sleep(2000);
        host.canvas.navigator.restoreDisplay();
    }

    public final void onRequestDenied()
    {
        // Ends the pending request with the request-denied text.
        state = 0;
        host.canvas.navigator.restoreDisplay();
        host.canvas.navigator.showInfo(Texts.requestDenied, 1);
        sleep(2000);
        host.canvas.navigator.restoreDisplay();
    }

    public final void onEventsReceived(Packet packet)
    {
        String text = "";
        int shown = 0;
        // Ends the request before reading. The count is read as an int, while the other lists read
        // a long. host.places.initEvents gets the count before any event is added.
        state = 0;
        host.canvas.navigator.restoreDisplay();
        int count = ByteCodec.readInt(packet);
        System.out.println((new StringBuffer()).append("number of event : ").append(count).toString());
        host.places.initEvents(count);
        for(int i = 0; i < count; i++)
        {
            // Record layout: name, detail, longitude text, latitude text, type int. Example: types
            // 0, 2 and 5 add two events to the map and list the first detail as text, so shown is
            // 2.
            String name = ByteCodec.readString(packet);
            String detail = ByteCodec.readString(packet);
            System.out.println((new StringBuffer()).append("event name : ").append(name).toString());
            short x = host.lonToMapX(Float.parseFloat(ByteCodec.readString(packet)));
            short y = host.latToMapY(Float.parseFloat(ByteCodec.readString(packet)));
            System.out.println((new StringBuffer()).append(" x : ").append(x).append(" y : ").append(y).toString());
            int type;
            // types 0 and 1 are only listed as text, the others go on the map
            if((type = ByteCodec.readInt(packet)) != 1 && type != 0)
            {
                shown++;
                host.places.addEvent(name, detail, x, y, type);
            } else
            {
                text = (new StringBuffer()).append(text).append("\n").append(detail).toString();
            }
        }

        String message = (new StringBuffer()).append(Texts.eventsFound).append(" : ").append(shown).append("\n").append(text).toString();
        host.canvas.navigator.showInfo(message, 0);
    }

    public final void onBlockSuccess()
    {
        // The name comes from blockTarget, set by requestBlockFriend, not from the reply.
        String name = blockTarget;
        state = 0;
        host.canvas.navigator.restoreDisplay();
        host.canvas.navigator.showInfo((new StringBuffer()).append(Texts.blockFriend).append(" ").append(Texts.success).toString(), 1);
        sleep(2000);
        host.canvas.navigator.restoreDisplay();
        // The name is appended while fewer than 200 are blocked. The first matching friend is then
        // removed from all eight parallel arrays. Example: blocking entry 0 of 3 friends shifts
        // entries 1 and 2 down and leaves friendCount 2.
        if(blockedCount < 200)
        {
            blockedNames[blockedCount] = name;
            blockedCount++;
            for(int i = 0; i < friendCount; i++)
            {
                System.out.println((new StringBuffer()).append("username : ").append(friendNames[i]).append(" ").append("friendname : ").append(name).toString());
                if(friendNames[i].equalsIgnoreCase(name))
                {
                    System.out.println("remove friend");
                    for(int j = i; j < friendCount - 1; j++)
                    {
                        friendNames[j] = friendNames[j + 1];
                        friendIds[j] = friendIds[j + 1];
                        friendOnline[j] = friendOnline[j + 1];
                        friendX[j] = friendX[j + 1];
                        friendY[j] = friendY[j + 1];
                        friendFlags[j] = friendFlags[j + 1];
                        friendLevels[j] = friendLevels[j + 1];
                        friendStatuses[j] = friendStatuses[j + 1];
                    }

                    friendCount--;
                    break;
                }
            }

            host.needsRedraw = true;
        }
    }

    public final void onBlockFail()
    {
        // Ends the block request and shows the block-friend text followed by the failure text.
        state = 0;
        host.canvas.navigator.restoreDisplay();
        host.canvas.navigator.showInfo((new StringBuffer()).append(Texts.blockFriend).append(" ").append(Texts.failed).toString(), 1);
        sleep(2000);
        host.canvas.navigator.restoreDisplay();
    }

    public final void onUnblockFail()
    {
        // Ends the unblock request with the general failure text.
        state = 0;
        host.canvas.navigator.restoreDisplay();
        host.canvas.navigator.showInfo(Texts.failed, 1);
        sleep(2000);
        host.canvas.navigator.restoreDisplay();
    }

    public final void onUnblockSuccess()
    {
        String name = blockTarget;
        state = 0;
        host.canvas.navigator.restoreDisplay();
        host.canvas.navigator.showInfo(Texts.success, 1);
        sleep(2000);
        host.canvas.navigator.restoreDisplay();
        // Only the first match, ignoring case, is removed. The navigator is told the name, and the
        // method returns.
        for(int i = 0; i < blockedCount; i++)
            if(blockedNames[i].equalsIgnoreCase(name))
            {
                for(int j = i; j < blockedCount - 1; j++)
                    blockedNames[j] = blockedNames[j + 1];

                blockedCount--;
                host.canvas.navigator.removeBlocked(name);
                return;
            }

    }

    public final void onBlockList(Packet packet)
    {
        blockedCount = ByteCodec.readInt(packet);
        // Clamped the same way as the friend count, so the loop below stays inside blockedNames.
        if(blockedCount > blockedNames.length)
            blockedCount = blockedNames.length;
        if(blockedCount < 0)
            blockedCount = 0;
        // Names fill blockedNames from index 0. blockedNames is allocated in onLoginSuccess, so
        // this reply must come after a login.
        for(int i = 0; i < blockedCount; i++)
        {
            String name = ByteCodec.readString(packet);
            blockedNames[i] = name;
        }

    }

    public final void onMessageNotice()
    {
        // Raises the new-message flag and opens the SMS prompt.
        Flags.newMessage = true;
        host.canvas.navigator.showSmsPrompt();
    }

    public final void onSessionEnded()
    {
        // Clears the session only if one is active, but always ends any pending request and shows
        // the session-ended text for 2 seconds.
        if(online)
            resetSession();
        state = 0;
        host.canvas.navigator.showInfo(Texts.sessionEnded, 1);
        sleep(2000);
        host.canvas.navigator.restoreDisplay();
    }

    public final void showCanvasText(String text, int time)
    {
        // Passes the text and time straight to the canvas subtitle.
        host.canvas.setSubtitle(text, time);
    }

    public final void sendSms(String text, String number, Screen screen, Screen backScreen)
    {
        String address = (new StringBuffer()).append("sms://").append(number).toString();
        System.out.println((new StringBuffer()).append(" sms string : ").append(text).toString());
        // Sets state 19 with a full countdown, without waiting for the idle state. The SmsSender
        // thread gets this client, the address and the text; the two screen parameters are not
        // passed on.
        state = 19;
        countdown = 2000;
        host.canvas.navigator.showInfo(Texts.sendingSms, 1);
        (new Thread(new SmsSender(this, address, text, null, null))).start();
    }

    /**
     * Static helper for code that holds a client: setting state to 0 ends the run loop at its next
     * check.
     */
    static void setIdle(SharedMapClient client, int i)
    {
        client.state = 0;
    }

    /**
     * Static access to the client's host screen.
     */
    static MapScreen getHost(SharedMapClient client)
    {
        return client.host;
    }

    /**
     * Static helper that waits through sleep for a fixed 2000 ms.
     */
    static void pause(SharedMapClient client, int millis)
    {
        sleep(2000);
    }

    private MapScreen host;
    /**
     * 0 means idle. Values 1 to 19 select the matching case in run, and the request methods and
     * reply callbacks write it from different threads.
     */
    private int state;
    /**
     * Request parameters as text. What each slot means depends on state, as listed where each
     * request method fills it.
     */
    private String arg[] = new String[10];
    /**
     * 2000 marks the first pass of a waiting case, the one that sends. Reaching 0 means the reply
     * did not come in time.
     */
    private int countdown;
    /**
     * The user's own data: label is the login name, text the status, selectedIndex and hoverIndex
     * the marker's map x and y, hint the contact, count the gender.
     */
    public ItemData profile;
    private ChatMessage chatMessages[];
    /**
     * The index requestRemoveFriend saved, read by onRemoveFriendSuccess.
     */
    private int removedFriend;
    private boolean online;
    /**
     * Session id from onLoginSuccess, sent again by the logout case. resetSession leaves it in
     * place.
     */
    private String sessionToken;
    /**
     * Friend data in parallel arrays indexed alike. Only indexes below friendCount are valid, and
     * the arrays hold 200 entries after login.
     */
    public String friendNames[];
    private String friendIds[];
    private byte friendFlags[];
    private int friendLevels[];
    private short friendX[];
    private short friendY[];
    private String friendStatuses[];
    private byte friendOnline[];
    /**
     * Number of valid friend entries. resetSession sets it to 0 but keeps the arrays.
     */
    public int friendCount;
    private IconStrip avatarIcons;
    /**
     * Number of valid online-user entries. The online arrays are replaced by onUsersOnline at
     * exactly this length.
     */
    public int onlineCount;
    public String onlineNames[];
    private byte onlineFlags[];
    private short onlineX[];
    private short onlineY[];
    private String onlineIds[];
    private int onlineLevels[];
    /**
     * Index of the friend hit by snapAt, or -1. snappedUser below is the same for online users,
     * and at most one of the two is set.
     */
    int snappedFriend;
    int snappedUser;
    private long resultCount;
    /**
     * Name of the last block or unblock request, read by the success callbacks.
     */
    private String blockTarget;
    /**
     * Valid entries in blockedNames, at most 200.
     */
    public int blockedCount;
    public String blockedNames[];
    /**
     * Screen position of the selected bubble, fixed when snapAt hits. onFriendOffline sets it to
     * -1 together with bubbleY.
     */
    private int bubbleX;
    String bubbleText;
    private int bubbleY;
}
