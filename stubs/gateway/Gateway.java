package gateway;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the IM gateway and the networks behind it, which can't be had. Users come from a
 * plain data file, one a line: protocol index, user id, password, nick, then groups as
 * name=contact,contact. It logs users in, tells presence to the users who list them, routes
 * messages and files, stores uploads and serves them and the language packs over HTTP, and draws
 * avatars. Lines on its standard input act for the remote users (COMMANDS).
 *
 * Run: java stubs/gateway/Gateway.java [port [httpPort [dir]]], dir holding users.txt and files/.
 */
public final class Gateway {
    static final String COMMANDS = "msg FROM TO TEXT | buzz FROM TO | add FROM TO TEXT | added FROM TO"
            + " | reject FROM TO | presence USER STATUS | status USER TEXT | mood USER TEXT | avatar USER"
            + " | notice USER TEXT | theme USER HEX | remove USER | disconnect USER";
    static final String FILES_URL = "http://www.chatapp.example/files/";

    final class User {
        int protocol;
        String id;
        String password;
        String nick;
        String status = "";
        final Map<String, List<String>> groups = new LinkedHashMap<>();
        Client client;
        int account;
        boolean invisible;
        int avatarSeed;

        boolean online() {
            return client != null && !invisible;
        }

        boolean lists(String userId) {
            return groups.values().stream().anyMatch(g -> g.contains(userId));
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final File filesDir;
    private final PrintStream log;
    private final ServerSocket server;
    private final HttpServer http;
    private final Thread acceptor;

    public Gateway(int port, int httpPort, File usersFile, File filesDir, PrintStream log) throws IOException {
        this.filesDir = filesDir;
        this.log = log;
        for (String line : Files.readAllLines(usersFile.toPath())) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 4 || words[0].startsWith("#")) {
                continue;
            }
            User user = new User();
            user.protocol = Integer.parseInt(words[0]);
            user.id = words[1];
            user.password = words[2];
            user.nick = words[3];
            for (int i = 4; i < words.length; i++) {
                String[] group = words[i].split("=", 2);
                user.groups.put(group[0], new ArrayList<>(List.of(group[1].split(","))));
            }
            users.put(user.id, user);
        }
        server = new ServerSocket(port);
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            if (path.startsWith("/files/")) {
                String name = path.substring("/files/".length());
                File file = new File(filesDir, name);
                synchronized (this) {
                    body = uploads.containsKey(name) ? uploads.get(name)
                            : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                }
            }
            log.println("http GET " + path + (body == null ? ": not found" : ""));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        http.start();
        acceptor = new Thread(() -> {
            try {
                while (true) {
                    new Client(server.accept()).start();
                }
            } catch (IOException ex) {
                // closed
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void close() throws Exception {
        server.close();
        acceptor.join();
        http.stop(0);
    }

    final class Client extends Thread {
        final Socket socket;
        final Map<Integer, User> accounts = new HashMap<>();
        private DataOutputStream out;

        Client(Socket socket) {
            this.socket = socket;
            setDaemon(true);
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                while (true) {
                    handle(in.readUTF(), in);
                }
            } catch (IOException ex) {
                // the line is closed
            }
            synchronized (Gateway.this) {
                for (User user : new ArrayList<>(accounts.values())) {
                    logout(user);
                }
            }
            log.println("connection closed");
        }

        synchronized void send(String kind, Object... fields) {
            try {
                out.writeUTF(kind);
                for (Object field : fields) {
                    if (field instanceof Integer) {
                        out.writeInt((Integer) field);
                    } else if (field instanceof byte[]) {
                        out.writeInt(((byte[]) field).length);
                        out.write((byte[]) field);
                    } else if (field instanceof String[]) {
                        out.writeInt(((String[]) field).length);
                        for (String text : (String[]) field) {
                            out.writeUTF(text);
                        }
                    } else {
                        out.writeUTF(field.toString());
                    }
                }
                out.flush();
            } catch (IOException ex) {
                log.println("send " + kind + " failed: " + ex);
            }
        }

        private void handle(String kind, DataInputStream in) throws IOException {
            synchronized (Gateway.this) {
                switch (kind) {
                    case "hello":
                        log.println("hello, proxy user '" + in.readUTF() + "'" + (in.readUTF().isEmpty() ? "" : " with a password"));
                        break;
                    case "login":
                        login(this, in.readInt(), in.readUTF(), in.readUTF(), in.readInt() == 1);
                        break;
                    case "avatarRequest": {
                        int account = in.readInt();
                        User user = users.get(in.readUTF());
                        int width = in.readInt();
                        int height = in.readInt();
                        if (user != null) {
                            log.println("avatar of " + user.id + " " + width + "x" + height);
                            send("avatar", account, user.id, avatar(user, width, height));
                        }
                        break;
                    }
                    case "markOnline":
                    case "markOffline":
                        log.println(kind + " " + in.readInt() + " " + in.readUTF());
                        break;
                    case "logout": {
                        User user = accounts.get(in.readInt());
                        if (user != null) {
                            logout(user);
                        }
                        break;
                    }
                    case "file": {
                        String name = "up/" + uploads.size() + "/" + in.readUTF();
                        byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        uploads.put(name, data);
                        log.println("stored " + FILES_URL + name + " (" + data.length + " bytes)");
                        send("answer", FILES_URL + name);
                        break;
                    }
                    case "announceFile":
                        deliver(accounts.get(in.readInt()), in.readUTF(), "message", in.readUTF());
                        break;
                    case "addAnswer": {
                        int account = in.readInt();
                        log.println("add request of " + in.readUTF() + " to account " + account
                                + (in.readInt() == 0 ? " accepted" : " refused"));
                        break;
                    }
                    case "raw":
                        log.println("raw: " + in.readUTF());
                        break;
                    case "groupMessage": {
                        User sender = accounts.get(in.readInt());
                        String text = in.readUTF();
                        for (String contact : sender.groups.getOrDefault(in.readUTF(), List.of())) {
                            deliver(sender, contact, "message", text);
                        }
                        break;
                    }
                    default:
                        throw new IOException("unknown packet " + kind);
                }
            }
        }
    }

    private void login(Client client, int account, String id, String password, boolean invisible) {
        User user = users.get(id);
        if (user == null || user.protocol != account >> 4 || !user.password.equals(password)) {
            log.println("login of " + id + " refused");
            client.send("answer", "Login failed for " + id + ": wrong ID or password.");
            return;
        }
        if (user.client != null) {
            user.client.accounts.remove(user.account);
        }
        user.client = client;
        user.account = account;
        user.invisible = invisible;
        client.accounts.put(account, user);
        for (Map.Entry<String, List<String>> group : user.groups.entrySet()) {
            List<String> data = new ArrayList<>(List.of(user.id, group.getKey()));
            for (String contactId : group.getValue()) {
                User contact = users.get(contactId);
                data.add(contactId);
                data.add(contact == null ? "" : contact.status);
                data.add(contact != null && contact.online() ? "0" : "1");
            }
            client.send("contacts", account, group.getKey(), data.toArray(new String[0]));
        }
        client.send("answer", "");
        log.println(id + " logged in" + (invisible ? ", invisible" : ""));
        tellWatchers(user, "presence", user.online() ? 0 : 1);
    }

    private void logout(User user) {
        user.client.accounts.remove(user.account);
        user.client = null;
        log.println(user.id + " logged out");
        tellWatchers(user, "presence", 1);
    }

    /** Sends kind, the watcher's account, the user's id and the rest to each logged-in user listing him. */
    private void tellWatchers(User user, String kind, Object... rest) {
        for (User watcher : users.values()) {
            if (watcher.client != null && watcher.lists(user.id)) {
                send(watcher, kind, user.id, rest);
            }
        }
    }

    private void deliver(User from, String toId, String kind, Object... rest) {
        User to = users.get(toId);
        boolean online = to != null && to.client != null;
        if (online) {
            send(to, kind, from.id, rest);
        }
        log.println(kind + " from " + from.id + " to " + toId + (rest.length > 0 ? ": " + rest[0] : "")
                + (online ? "" : " (not logged in)"));
    }

    private static void send(User to, String kind, String userId, Object... rest) {
        Object[] fields = new Object[rest.length + 2];
        fields[0] = to.account;
        fields[1] = userId;
        System.arraycopy(rest, 0, fields, 2, rest.length);
        to.client.send(kind, fields);
    }

    private static byte[] avatar(User user, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color((user.id.hashCode() + 0x3F5A7 * user.avatarSeed) & 0xFFFFFF));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.drawString(user.nick.substring(0, 1), width / 3, height * 2 / 3);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** Acts for a remote user: see COMMANDS. */
    public synchronized void command(String line) {
        String[] words = line.trim().split(" ", 3);
        User user = users.get(words.length > 1 ? words[1] : "");
        String rest = words.length > 2 ? words[2] : "";
        String[] target = rest.split(" ", 2);
        String text = target.length > 1 ? target[1] : "";
        if (user == null) {
            log.println("commands: " + COMMANDS);
            return;
        }
        switch (words[0]) {
            case "msg":
                deliver(user, target[0], "message", text);
                return;
            case "buzz":
                deliver(user, target[0], "buzz");
                return;
            case "add":
                deliver(user, target[0], "addRequest", user.nick, text);
                return;
            case "added":
                if (users.containsKey(target[0])) {
                    users.get(target[0]).groups.values().stream().findFirst().ifPresent(g -> g.add(user.id));
                }
                deliver(user, target[0], "added", user.nick, user.online() ? 0 : 1, user.status);
                return;
            case "reject":
                deliver(user, target[0], "rejected");
                return;
            case "presence":
                tellWatchers(user, "presence", Integer.parseInt(target[0]));
                return;
            case "status":
                user.status = rest;
                tellWatchers(user, "status", rest);
                return;
            case "mood":
                tellWatchers(user, "mood", rest);
                return;
            case "avatar":
                user.avatarSeed++;
                tellWatchers(user, "avatarChanged");
                return;
            default:
        }
        if (user.client == null) {
            log.println(user.id + " is not logged in");
        } else if (words[0].equals("notice")) {
            user.client.send("notice", rest);
        } else if (words[0].equals("theme")) {
            byte[] theme = new byte[rest.length() / 2 + 2];
            theme[1] = (byte) (theme.length - 2);
            for (int i = 2; i < theme.length; i++) {
                theme[i] = (byte) Integer.parseInt(rest.substring(2 * i - 4, 2 * i - 2), 16);
            }
            user.client.send("theme", theme);
        } else if (words[0].equals("remove")) {
            user.client.send("remove", user.account);
        } else if (words[0].equals("disconnect")) {
            try {
                user.client.socket.close();
            } catch (IOException ex) {
                log.println(ex);
            }
        } else {
            log.println("commands: " + COMMANDS);
        }
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 2 ? args[2] : "stubs/gateway");
        Gateway gateway = new Gateway(args.length > 0 ? Integer.parseInt(args[0]) : 5050,
                args.length > 1 ? Integer.parseInt(args[1]) : 5080, new File(dir, "users.txt"), new File(dir, "files"),
                System.out);
        System.out.println("gateway ready; commands: " + COMMANDS);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null;) {
            gateway.command(line);
        }
    }
}
