/*
 * Stand-in for the map-sharing server that SharedMapClient talks to. The real one cannot be had,
 * so this is a small, working replacement written from the client code alone: it keeps accounts,
 * friends, friend requests, positions, statuses, block lists, shared places, votes and queued
 * place messages in memory, and answers every request the client sends with the replies
 * ServerMessageHandler.dispatchMessage reads.
 *
 * Run:   java stubs/server/StubServer.java [port]        (default 22886, binds 127.0.0.1 only)
 * Tests: StubServer s = new StubServer(0); s.start(); int port = s.getPort(); ... s.stop();
 *
 * Frame, both ways: int length (= payload + 8), int command, int size (23), payload. All ints
 * big-endian; strings are an int char count then two bytes per char (ByteCodec); "byte" is one
 * raw byte; "long" eight bytes.
 * A user record "rec" is: name, contact, byte gender, int user id, lon, lat (the prefix 98, 106
 * and 119 all read; the second string is never the password).
 *
 * req  payload (client write order)                        reply to sender             pushes
 * (user and map names in 89/90 and passwords in 89/90/111 come Base64-encoded, see decode)
 * 89   user, pass, contact, byte gender, int year          -3 ok / -13 taken / -6 empty
 * 90   user, pass, map, int, status, lon, lat              [101 queued places] -5 (user,  110 to an older session
 *                                                          contact, int queued, byte      of the user; 100 (name,
 *                                                          gender), 116, 92, 104 for      lon, lat) to others;
 *                                                          each pending request; or -2    120 (text, ticks) to friends
 * 95   session id (= user name from -5)                    -                           99 (name) to others
 * 88   user, lon, lat                                      -                           98 (rec) to others
 * 96   user, status                                        -                           96 (name, status) to others
 * 103  user, target, message                               -20 request sent            104 (user, message) to target
 *                                                          106 (rec, status) when it      (now or at its login);
 *                                                          answers target's request    106 (rec, status) to target
 *                                                          or they are friends; -9        on accept
 *                                                          target blocks user; -14 bad
 * 108  user, friend                                        -11 ok / -14 not a friend
 * 109  user, receiver, text                                -                           109 (user, receiver, text)
 * 105  user, receiver, title, address, detail, lon, lat    -                           105 same fields, or queued
 *                                                                                      for 101 at receiver's login
 * 111  user, contact, oldPass, newPass, byte gender, int   -17 ok / -14 wrong password
 *      year (empty newPass keeps the password)
 * 112  user, name                                          -15 ok / -18 fail
 * 118  user, name                                          -8 ok / -10 not blocked
 * 91   user, title, address, detail, lon, lat, int         -20 stored / -19 invalid
 *      category, map   (a shared place = an event of type category + 2)
 * 93   query, int page size, int category, map, int page   102: long n, n x (long id, title, detail, address,
 * 113  same + int radius (metres), lon, lat                     lon, lat, user, int rating)
 * 114  map, int user id (0 = all), lon, lat                119: long n, n x rec (online users)
 * 115  map, int n, n x int type, byte, str, str, int, str  94: int n, n x (title, detail, lon, lat, int type)
 * 117  user, long place id, comment, int rating 1..5       -20 ok / -19 no such place or bad rating
 * any request but 89/90/95 before login                    -14
 * Other replies: 116 = int n, n x blocked name; 92 = long n, n x (name, byte gender, lon, lat,
 * status, byte online); 101 = long n, n x the 105 fields. stop() sends -1 to logged-in clients.
 * "Others" are the logged-in users with no block either way; the sender fields of requests are
 * ignored in favour of the connection's logged-in user.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {
    public static final int DEFAULT_PORT = 22886;
    static final int SIZE = 23;
    static final int MAX_FRAME = 1 << 20;

    private final int requestedPort;
    private ServerSocket serverSocket;
    private volatile boolean running;
    private Thread acceptThread;
    /** Prints one line per request when true (set by main). */
    public volatile boolean verbose;

    /** Everything below is guarded by this StubServer's monitor. */
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final List<Session> sessions = new ArrayList<Session>();
    private final List<Place> places = new ArrayList<Place>();
    private int nextUserId = 1;
    private long nextPlaceId = 1;

    public StubServer(int port) {
        requestedPort = port;
    }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        s.verbose = true;
        s.start();
        System.out.println("StubServer listening on 127.0.0.1:" + s.getPort());
        s.acceptThread.join();
    }

    /** Binds to 127.0.0.1 and returns once listening; the accept loop runs on a daemon thread. */
    public synchronized void start() throws IOException {
        if (running)
            return;
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        running = true;
        acceptThread = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "StubServer-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    /** Tells logged-in clients the server closes (-1), then closes every socket. */
    public void stop() {
        running = false;
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
        }
        List<Session> all;
        synchronized (this) {
            all = new ArrayList<Session>(sessions);
            for (Session s : all)
                if (s.user != null)
                    s.send(-1, null);
        }
        for (Session s : all)
            s.close();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket sock = serverSocket.accept();
                sock.setTcpNoDelay(true);
                Session s = new Session(sock);
                synchronized (this) {
                    sessions.add(s);
                }
                Thread t = new Thread(s, "StubServer-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running)
                    return;
            }
        }
    }

    // ---------------------------------------------------------------- request handling

    synchronized void handle(Session s, int cmd, In in) {
        Account me = s.user;
        if (verbose)
            System.out.println((me == null ? "-" : me.name) + " -> " + cmd);
        if (me == null && cmd != 89 && cmd != 90) {
            if (cmd != 95)
                s.send(-14, null);
            return;
        }
        switch (cmd) {
            case 89: register(s, in); break;
            case 90: login(s, in); break;
            case 95: in.str(); logout(s); break;
            case 88: position(me, in); break;
            case 96: status(me, in); break;
            case 103: friendRequest(me, in); break;
            case 108: removeFriend(me, in); break;
            case 109: chat(me, in); break;
            case 105: placeMessage(me, in); break;
            case 111: profile(me, in); break;
            case 112: block(me, in); break;
            case 118: unblock(me, in); break;
            case 91: sharePlace(me, in); break;
            case 93: search(me, in, false); break;
            case 113: search(me, in, true); break;
            case 114: usersOnline(me, in); break;
            case 115: events(me, in); break;
            case 117: vote(me, in); break;
            default:
                if (verbose)
                    System.out.println("  unknown command " + cmd + " ignored");
        }
    }

    private void register(Session s, In in) {
        String name = decode(in.str()), pass = in.str(), contact = in.str();
        byte gender = in.b();
        int year = in.i();
        if (name.trim().length() == 0 || pass.length() == 0) {
            s.send(-6, null);
        } else if (accounts.containsKey(key(name))) {
            s.send(-13, null);
        } else {
            Account a = new Account(name, pass, nextUserId++);
            a.contact = contact;
            a.gender = gender;
            a.year = year;
            accounts.put(key(name), a);
            s.send(-3, null);
        }
    }

    private void login(Session s, In in) {
        String name = decode(in.str()), pass = in.str(), map = decode(in.str());
        in.i();
        String status = in.str(), lon = in.str(), lat = in.str();
        Account a = accounts.get(key(name));
        if (a == null || !a.pass.equals(pass)) {
            s.send(-2, null);
            return;
        }
        if (s.user != null && s.user != a)
            logout(s);
        Session old = a.session;
        boolean wasOnline = old != null;
        if (old != null && old != s) {
            old.user = null;
            old.send(110, null);
            old.close();
        }
        a.session = s;
        s.user = a;
        a.map = map;
        a.status = status;
        if (isCoord(lon) && isCoord(lat)) {
            a.lon = lon;
            a.lat = lat;
        }
        // 101 must come before -5: onOfflineMessages drops it once onLoginSuccess has set state 0.
        int queued = a.inbox.size();
        if (queued > 0) {
            Out o = new Out().l(queued);
            for (byte[] entry : a.inbox)
                o.raw(entry);
            a.inbox.clear();
            s.send(101, o);
        }
        s.send(-5, new Out().s(a.name).s(a.contact).i(queued).b(a.gender));
        Out blocked = new Out().i(a.blocked.size());
        for (String k : a.blocked)
            blocked.s(accounts.get(k).name);
        s.send(116, blocked);
        Out friends = new Out().l(a.friends.size());
        for (String k : a.friends) {
            Account f = accounts.get(k);
            friends.s(f.name).b(f.gender).s(f.lon).s(f.lat).s(f.status).b(f.session != null ? 1 : 0);
        }
        s.send(92, friends);
        for (Map.Entry<String, String> r : a.requests.entrySet())
            s.send(104, new Out().s(accounts.get(r.getKey()).name).s(r.getValue()));
        if (!wasOnline) {
            Out moved = new Out().s(a.name).s(a.lon).s(a.lat);
            for (Account o : others(a)) {
                o.session.send(100, moved);
                if (a.friends.contains(o.key))
                    o.session.send(120, new Out().s(a.name + " online").i(60));
            }
        }
    }

    void logout(Session s) {
        Account a = s.user;
        if (a == null)
            return;
        s.user = null;
        a.session = null;
        for (Account o : others(a))
            o.session.send(99, new Out().s(a.name));
    }

    private void position(Account me, In in) {
        in.str();
        String lon = in.str(), lat = in.str();
        if (!isCoord(lon) || !isCoord(lat))
            return;
        me.lon = lon;
        me.lat = lat;
        for (Account o : others(me))
            o.session.send(98, record(new Out(), me));
    }

    private void status(Account me, In in) {
        in.str();
        me.status = in.str();
        for (Account o : others(me))
            o.session.send(96, new Out().s(me.name).s(me.status));
    }

    private void friendRequest(Account me, In in) {
        in.str();
        Account t = accounts.get(key(in.str()));
        String message = in.str();
        if (t == null || t == me) {
            me.session.send(-14, null);
        } else if (t.blocked.contains(me.key)) {
            me.session.send(-9, null);
        } else if (me.friends.contains(t.key) || me.requests.containsKey(t.key)) {
            // Accepting t's pending request (or asking again for an existing friend).
            me.requests.remove(t.key);
            t.requests.remove(me.key);
            me.blocked.remove(t.key);
            if (!me.friends.contains(t.key))
                me.friends.add(t.key);
            if (!t.friends.contains(me.key))
                t.friends.add(me.key);
            me.session.send(106, record(new Out(), t).s(t.status));
            if (t.session != null)
                t.session.send(106, record(new Out(), me).s(me.status));
        } else {
            me.blocked.remove(t.key);
            t.requests.put(me.key, message);
            if (t.session != null)
                t.session.send(104, new Out().s(me.name).s(message));
            me.session.send(-20, null);
        }
    }

    private void removeFriend(Account me, In in) {
        in.str();
        Account t = accounts.get(key(in.str()));
        if (t != null && me.friends.remove(t.key)) {
            t.friends.remove(me.key);
            me.session.send(-11, null);
        } else {
            me.session.send(-14, null);
        }
    }

    private void chat(Account me, In in) {
        in.str();
        Account t = accounts.get(key(in.str()));
        String text = in.str();
        if (t != null && t.session != null && visible(me, t))
            t.session.send(109, new Out().s(me.name).s(t.name).s(text));
    }

    private void placeMessage(Account me, In in) {
        in.str();
        Account t = accounts.get(key(in.str()));
        String title = in.str(), address = in.str(), detail = in.str(), lon = in.str(), lat = in.str();
        if (t == null || !visible(me, t) || !isCoord(lon) || !isCoord(lat))
            return;
        byte[] entry = new Out().s(me.name).s(t.name).s(title).s(address).s(detail).s(lon).s(lat).bytes();
        if (t.session != null)
            t.session.send(105, new Out().raw(entry));
        else
            t.inbox.add(entry);
    }

    /**
     * The client sends user and map names (and passwords, which are kept as sent) in Base64 of
     * their UTF-8 bytes (Encoder); every other packet names users plainly.
     */
    static String decode(String encoded) {
        try {
            return new String(java.util.Base64.getDecoder().decode(encoded), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private void profile(Account me, In in) {
        in.str();
        String contact = in.str(), oldPass = in.str(), newPass = in.str();
        byte gender = in.b();
        int year = in.i();
        if (!me.pass.equals(oldPass)) {
            me.session.send(-14, null);
            return;
        }
        if (newPass.length() > 0)
            me.pass = newPass;
        me.contact = contact;
        me.gender = gender;
        me.year = year;
        me.session.send(-17, null);
    }

    private void block(Account me, In in) {
        in.str();
        Account t = accounts.get(key(in.str()));
        if (t == null || t == me || me.blocked.contains(t.key)) {
            me.session.send(-18, null);
            return;
        }
        me.blocked.add(t.key);
        me.friends.remove(t.key);
        t.friends.remove(me.key);
        me.requests.remove(t.key);
        t.requests.remove(me.key);
        me.session.send(-15, null);
    }

    private void unblock(Account me, In in) {
        in.str();
        me.session.send(me.blocked.remove(key(in.str())) ? -8 : -10, null);
    }

    private void sharePlace(Account me, In in) {
        in.str();
        Place p = new Place();
        p.title = in.str();
        p.address = in.str();
        p.detail = in.str();
        p.lon = in.str();
        p.lat = in.str();
        p.category = in.i();
        p.map = in.str();
        if (p.title.trim().length() == 0 || !isCoord(p.lon) || !isCoord(p.lat)) {
            me.session.send(-19, null);
            return;
        }
        p.id = nextPlaceId++;
        p.user = me.name;
        places.add(p);
        me.session.send(-20, null);
    }

    private void search(Account me, In in, boolean withRadius) {
        String query = in.str().trim().toLowerCase();
        int pageSize = in.i(), category = in.i();
        String map = in.str();
        int page = in.i();
        int radius = 0;
        double lon = 0, lat = 0;
        if (withRadius) {
            radius = in.i();
            String x = in.str(), y = in.str();
            if (isCoord(x) && isCoord(y)) {
                lon = Double.parseDouble(x);
                lat = Double.parseDouble(y);
            } else {
                radius = 0;
            }
        }
        if (pageSize <= 0)
            pageSize = 5;
        List<Place> hits = new ArrayList<Place>();
        for (Place p : places) {
            if (!p.map.equalsIgnoreCase(map) || p.category != category)
                continue;
            if (query.length() > 0 && (p.title + "\n" + p.address + "\n" + p.detail).toLowerCase().indexOf(query) < 0)
                continue;
            if (radius > 0 && metres(lon, lat, Double.parseDouble(p.lon), Double.parseDouble(p.lat)) > radius)
                continue;
            hits.add(p);
        }
        int from = Math.max(0, Math.min(hits.size(), page * pageSize));
        int to = Math.min(hits.size(), from + pageSize);
        Out o = new Out().l(to - from);
        for (Place p : hits.subList(from, to))
            o.l(p.id).s(p.title).s(p.detail).s(p.address).s(p.lon).s(p.lat).s(p.user).i(p.rating());
        me.session.send(102, o);
    }

    private void usersOnline(Account me, In in) {
        in.str();
        int id = in.i();
        in.str();
        in.str();
        List<Account> hits = new ArrayList<Account>();
        for (Account a : others(me))
            if (id == 0 || a.id == id)
                hits.add(a);
        Out o = new Out().l(hits.size());
        for (Account a : hits)
            record(o, a);
        me.session.send(119, o);
    }

    private void events(Account me, In in) {
        String map = in.str();
        int n = in.i();
        List<Integer> types = new ArrayList<Integer>();
        for (int i = 0; i < n; i++)
            types.add(Integer.valueOf(in.i()));
        List<Place> hits = new ArrayList<Place>();
        for (Place p : places)
            if (p.map.equalsIgnoreCase(map) && types.contains(Integer.valueOf(p.category + 2)))
                hits.add(p);
        Out o = new Out().i(hits.size());
        for (Place p : hits)
            o.s(p.title).s(p.detail).s(p.lon).s(p.lat).i(p.category + 2);
        me.session.send(94, o);
    }

    private void vote(Account me, In in) {
        in.str();
        long id = in.l();
        String comment = in.str();
        int rating = in.i();
        Place p = null;
        for (Place q : places)
            if (q.id == id)
                p = q;
        if (p == null || rating < 1 || rating > 5) {
            me.session.send(-19, null);
            return;
        }
        p.votes.put(me.key, Integer.valueOf(rating));
        p.comments.put(me.key, comment);
        me.session.send(-20, null);
    }

    // ---------------------------------------------------------------- helpers

    static String key(String name) {
        return name.trim().toLowerCase();
    }

    /** Neither of the two has blocked the other. */
    static boolean visible(Account a, Account b) {
        return !a.blocked.contains(b.key) && !b.blocked.contains(a.key);
    }

    /** The other logged-in users that a may reach. */
    private List<Account> others(Account a) {
        List<Account> list = new ArrayList<Account>();
        for (Account o : accounts.values())
            if (o != a && o.session != null && visible(a, o))
                list.add(o);
        return list;
    }

    static Out record(Out o, Account a) {
        return o.s(a.name).s(a.contact).b(a.gender).i(a.id).s(a.lon).s(a.lat);
    }

    /** A coordinate the client can hand to Float.parseFloat (it reads every one it is sent). */
    static boolean isCoord(String s) {
        return s != null && s.matches("-?[0-9]+(\\.[0-9]+)?([eE]-?[0-9]+)?");
    }

    static double metres(double lon1, double lat1, double lon2, double lat2) {
        double dx = (lon2 - lon1) * 111320 * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double dy = (lat2 - lat1) * 110540;
        return Math.sqrt(dx * dx + dy * dy);
    }

    synchronized void closed(Session s) {
        logout(s);
        sessions.remove(s);
    }

    static final class Account {
        final String name, key;
        final int id;
        String pass, contact = "", status = "", map = "", lon = "0.0", lat = "0.0";
        byte gender;
        int year;
        Session session;
        final List<String> friends = new ArrayList<String>();
        final List<String> blocked = new ArrayList<String>();
        /** Incoming friend requests: requester key -> message. */
        final Map<String, String> requests = new LinkedHashMap<String, String>();
        /** Place messages (105 fields) kept for the next login's 101. */
        final List<byte[]> inbox = new ArrayList<byte[]>();

        Account(String name, String pass, int id) {
            this.name = name;
            this.key = key(name);
            this.pass = pass;
            this.id = id;
        }
    }

    static final class Place {
        long id;
        int category;
        String map, user, title, address, detail, lon, lat;
        final Map<String, Integer> votes = new HashMap<String, Integer>();
        final Map<String, String> comments = new HashMap<String, String>();

        int rating() {
            if (votes.isEmpty())
                return 0;
            int sum = 0;
            for (Integer v : votes.values())
                sum += v.intValue();
            return Math.round((float) sum / votes.size());
        }
    }

    /** A payload being written, in ByteCodec's encoding. */
    static final class Out {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Out i(int v) {
            for (int s = 24; s >= 0; s -= 8)
                buf.write(v >> s);
            return this;
        }

        Out l(long v) {
            for (int s = 56; s >= 0; s -= 8)
                buf.write((int) (v >> s));
            return this;
        }

        Out b(int v) {
            buf.write(v);
            return this;
        }

        Out s(String t) {
            i(t.length());
            for (int k = 0; k < t.length(); k++) {
                char c = t.charAt(k);
                buf.write(c >> 8);
                buf.write(c);
            }
            return this;
        }

        Out raw(byte[] data) {
            buf.write(data, 0, data.length);
            return this;
        }

        byte[] bytes() {
            return buf.toByteArray();
        }
    }

    /** A received payload, read the way ByteCodec reads. */
    static final class In {
        private final byte[] data;
        private int pos;

        In(byte[] data) {
            this.data = data;
        }

        byte b() {
            if (pos >= data.length)
                throw new IllegalArgumentException("packet too short");
            return data[pos++];
        }

        int i() {
            int r = 0;
            for (int k = 0; k < 4; k++)
                r = (r << 8) | (b() & 0xFF);
            return r;
        }

        long l() {
            long r = 0;
            for (int k = 0; k < 8; k++)
                r = (r << 8) | (b() & 0xFF);
            return r;
        }

        String str() {
            int n = i();
            if (n < 0 || n > (data.length - pos) / 2)
                throw new IllegalArgumentException("bad string length " + n);
            StringBuilder sb = new StringBuilder(n);
            for (int k = 0; k < n; k++)
                sb.append((char) (((b() & 0xFF) << 8) | (b() & 0xFF)));
            return sb.toString();
        }
    }

    /** One client connection: reads frames and hands each to handle(). */
    final class Session implements Runnable {
        private final Socket socket;
        private OutputStream out;
        Account user;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        /** Writes one frame; a payload of null is empty. A failed write closes the socket. */
        synchronized void send(int cmd, Out payload) {
            byte[] p = payload == null ? new byte[0] : payload.bytes();
            byte[] frame = new Out().i(p.length + 8).i(cmd).i(SIZE).raw(p).bytes();
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int length = in.readInt();
                    int cmd = in.readInt();
                    in.readInt();
                    if (length < 8 || length > MAX_FRAME)
                        break;
                    byte[] payload = new byte[length - 8];
                    in.readFully(payload);
                    try {
                        handle(this, cmd, new In(payload));
                    } catch (RuntimeException e) {
                        if (verbose)
                            System.out.println("  bad packet " + cmd + ": " + e);
                    }
                }
            } catch (IOException e) {
                // end of stream or closed socket
            } finally {
                close();
                closed(this);
            }
        }
    }
}
