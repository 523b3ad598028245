/*
 * Carries all traffic to the gateway over one stream connection. Outgoing calls write whole
 * packets while holding the output stream's lock, and one reader thread, started by connect,
 * parses incoming packets and dispatches each to Main. The requests that need a reply, login and
 * file upload, hold answerLock while they write and then wait on it. The reader fills answer and
 * wakes them when an answer packet arrives. When the stream fails, lostReason is set so a waiting
 * request returns it, and Main is told of the loss unless close ended the line. connect must
 * succeed first, since the streams stay null until then.
 */
package shm.mobile.shmessenger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

import unnamed.Lang;
import unnamed.Transfer;

/**
 * The client side of the gateway protocol. A packet is its kind (writeUTF), then its fields: texts
 * as writeUTF, numbers as writeInt, data as writeInt length and the bytes. A reader thread hands
 * each packet from the gateway to the Main call that takes it.
 */
public final class Session implements Runnable {
    /**
     * The connection type given by the caller; this class only stores it and hands it back through
     * getConnType.
     */
    private final int type;
    private StreamConnection connection;
    private DataInputStream in;
    private DataOutputStream out;
    /**
     * Guards answer, answered and lostReason, and is the monitor that requests wait on and the
     * reader notifies.
     */
    private final Object answerLock = new Object();
    /**
     * The last answer text, where null means success because the reader turns an empty text into
     * null.
     */
    private String answer;
    private boolean answered;
    /**
     * Stays null while the line is up; once the reader ends, it holds the text that waiting and
     * later requests return.
     */
    private String lostReason;
    /**
     * Set only by close, so the failure that closing causes in the reader is neither printed nor
     * reported to Main.
     */
    private boolean closed;

    public Session(int connType) {
        this.type = connType;
    }

    public int getConnType() {
        return this.type;
    }

    /**
     * Opens the gateway address of the JAD and says hello; null, or the error text.
     */
    public String connect(String proxyUser, String proxyPass) {
        try {
            // The address comes from the JAD's Gateway property; a missing or bad value fails here
            // and comes back as the error text.
            this.connection = (StreamConnection) Connector.open(Main.instance.getAppProperty("Gateway"));
            this.in = this.connection.openDataInputStream();
            this.out = this.connection.openDataOutputStream();
            // The hello packet carries the proxy credentials and must be written before the reader
            // starts, so nothing else can reach the stream first.
            write("hello", new Object[] {proxyUser, proxyPass});
        } catch (Exception ex) {
            return ex.toString();
        }
        // The reader thread starts only after a successful open, so a failed connect leaves no
        // thread behind.
        new Thread(this).start();
        return null;
    }

    private void write(String kind, Object[] fields) throws IOException {
        // Locking the stream keeps packets written from several threads from interleaving their
        // fields.
        synchronized (this.out) {
            this.out.writeUTF(kind);
            for (int i = 0; i < fields.length; i++) {
                // An Integer field goes out as writeInt and anything else as writeUTF of its text,
                // with null sent as an empty text. For example, logout for account 17 is UTF
                // "logout" followed by int 17.
                if (fields[i] instanceof Integer) {
                    this.out.writeInt(((Integer) fields[i]).intValue());
                } else {
                    this.out.writeUTF(fields[i] == null ? "" : fields[i].toString());
                }
            }
            this.out.flush();
        }
    }

    /**
     * A packet that can't be written is lost with the line; the reader reports that.
     */
    private void send(String kind, Object[] fields) {
        try {
            write(kind, fields);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Must be called while holding answerLock, because wait needs that monitor; it returns when
     * either the answer arrives or the line is lost.
     */
    private String awaitAnswer() {
        while (!this.answered && this.lostReason == null) {
            try {
                this.answerLock.wait();
            } catch (InterruptedException ex) {
                // An interrupted wait gives up and returns the exception text as the error.
                return ex.toString();
            }
        }
        return this.answered ? this.answer : this.lostReason;
    }

    /**
     * Null when the gateway logged the account in, else its error text.
     */
    public String login(int accountId, String userName, String password, boolean invisible) {
        // Holding the lock across both send and wait allows only one request in flight. The reader
        // cannot store its answer until wait releases the lock, so the answer cannot slip in
        // before this thread waits.
        synchronized (this.answerLock) {
            // Cleared before sending so that an earlier answer is not taken as the reply to this
            // request.
            this.answered = false;
            // The login packet is account id, user name, password and 1 or 0 for invisible.
            send("login", new Object[] {new Integer(accountId), userName, password, new Integer(invisible ? 1 : 0)});
            return awaitAnswer();
        }
    }

    /**
     * Uploads the data and returns the URL the gateway serves it at.
     */
    public String sendFileData(Transfer transfer, String name, InputStream data, int size) {
        // Follows the same request and answer pattern as login, with the lock held from the first
        // byte to the reply.
        synchronized (this.answerLock) {
            this.answered = false;
            try {
                // The whole upload is written under the stream lock so no other packet can land
                // inside the data.
                synchronized (this.out) {
                    this.out.writeUTF("file");
                    this.out.writeUTF(name);
                    // The size is written before the bytes, matching the length-prefixed data
                    // layout the reader also uses.
                    this.out.writeInt(size);
                    byte[] buf = new byte[1024];
                    while (transfer.sent < size) {
                        // Each read asks for at most what remains up to size. For example, 2500
                        // bytes go out as chunks of 1024, 1024 and 452.
                        int n = data.read(buf, 0, Math.min(buf.length, size - transfer.sent));
                        if (n < 0) {
                            throw new EOFException(name);
                        }
                        this.out.write(buf, 0, n);
                        // Advancing transfer.sent after every chunk is what ends the loop, and it
                        // lets other code see the progress.
                        transfer.sent += n;
                    }
                    this.out.flush();
                }
            } catch (IOException ex) {
                // A write failure or a short stream reaches the caller as an unchecked exception,
                // not as a returned error text.
                throw new RuntimeException(ex.toString());
            }
            return awaitAnswer();
        }
    }

    public void requestAvatar(int accountId, String userId, int width, int height) {
        send("avatarRequest", new Object[] {new Integer(accountId), userId, new Integer(width), new Integer(height)});
    }

    public void markOnline(int accountId, String userId) {
        send("markOnline", new Object[] {new Integer(accountId), userId});
    }

    public void markOffline(int accountId, String userId) {
        send("markOffline", new Object[] {new Integer(accountId), userId});
    }

    public void disconnectAccount(int accountId) {
        send("logout", new Object[] {new Integer(accountId)});
    }

    public void announceFile(int accountId, String userId, String url) {
        send("announceFile", new Object[] {new Integer(accountId), userId, url});
    }

    public void answerAddRequest(int accountId, String userId, int answer) {
        send("addAnswer", new Object[] {new Integer(accountId), userId, new Integer(answer)});
    }

    public void sendRaw(String text) {
        send("raw", new Object[] {text});
    }

    public void sendGroupMessage(int groupId, String text, String groupName) {
        send("groupMessage", new Object[] {new Integer(groupId), text, groupName});
    }

    /**
     * Sets closed before shutting the streams, so the reader's resulting exception is taken as a
     * deliberate close.
     */
    public void close() {
        this.closed = true;
        try {
            this.connection.close();
            this.in.close();
            this.out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A data field is an int length followed by that many bytes; readFully blocks until all of
     * them have arrived.
     */
    private byte[] readData() throws IOException {
        byte[] data = new byte[this.in.readInt()];
        this.in.readFully(data);
        return data;
    }

    public void run() {
        Main main = Main.instance;
        try {
            while (true) {
                // Every packet starts with its kind, and its fields follow in order; the branches
                // below must read exactly the fields the gateway wrote, or every later packet is
                // misread.
                String kind = this.in.readUTF();
                if (kind.equals("answer")) {
                    String text = this.in.readUTF();
                    synchronized (this.answerLock) {
                        // An empty answer means success and is stored as null, which login and
                        // sendFileData return as is.
                        this.answer = text.length() == 0 ? null : text;
                        this.answered = true;
                        this.answerLock.notifyAll();
                    }
                } else if (kind.equals("contacts")) {
                    int accountId = this.in.readInt();
                    String groupName = this.in.readUTF();
                    String[] nameData = new String[this.in.readInt()];
                    for (int i = 0; i < nameData.length; i++) {
                        nameData[i] = this.in.readUTF();
                    }
                    Main.loadAccountContacts(accountId, groupName, nameData);
                } else if (kind.equals("presence")) {
                    // Java evaluates arguments left to right, so these nested reads take the
                    // fields in packet order: account id, user id, then status.
                    main.onPresenceChanged(this.in.readInt(), this.in.readUTF(), this.in.readInt());
                } else if (kind.equals("message")) {
                    main.onMessageReceived(this.in.readInt(), this.in.readUTF(), this.in.readUTF(), -1);
                } else if (kind.equals("buzz")) {
                    main.onBuzzReceived(this.in.readInt(), this.in.readUTF());
                } else if (kind.equals("addRequest")) {
                    final int accountId = this.in.readInt();
                    final String userId = this.in.readUTF();
                    final String nick = this.in.readUTF();
                    final String details = this.in.readUTF();
                    // the question waits for the user, so it must not hold up the reader
                    new Thread() {
                        public void run() {
                            Main.onAddRequest(accountId, userId, nick, details);
                        }
                    }.start();
                } else if (kind.equals("added")) {
                    Main.addContact(this.in.readInt(), this.in.readUTF(), this.in.readUTF(), this.in.readInt(),
                            this.in.readUTF());
                } else if (kind.equals("rejected")) {
                    Main.onAddRejected(this.in.readInt(), this.in.readUTF());
                } else if (kind.equals("status")) {
                    Main.setStatus(this.in.readInt(), this.in.readUTF(), this.in.readUTF());
                } else if (kind.equals("mood")) {
                    Main.setExtraStatus(this.in.readInt(), this.in.readUTF(), this.in.readUTF());
                } else if (kind.equals("avatar")) {
                    int accountId = this.in.readInt();
                    String userId = this.in.readUTF();
                    byte[] data = readData();
                    // The avatar bytes are decoded into an Image here, on the reader thread,
                    // before Main receives it.
                    Main.setAvatar(accountId, userId, Image.createImage(data, 0, data.length));
                } else if (kind.equals("avatarChanged")) {
                    Main.refreshAvatar(this.in.readInt(), this.in.readUTF());
                } else if (kind.equals("notice")) {
                    Main.showMessage(this.in.readUTF());
                } else if (kind.equals("theme")) {
                    byte[] data = readData();
                    // Only the bytes from offset 2 onward are handed to storeTheme.
                    Main.storeTheme(data, 2, data.length - 2);
                } else if (kind.equals("remove")) {
                    Main.removeAccount(this.in.readInt());
                } else {
                    // An unknown kind ends the reader, because its fields cannot be skipped
                    // without knowing their layout; this is handled like a lost line.
                    throw new IOException("unknown packet: " + kind);
                }
            }
        } catch (Exception ex) {
            // A failure caused by close is expected, so only other failures are printed.
            if (!this.closed) {
                ex.printStackTrace();
            }
        }
        // Whatever ended the loop, waiting requests are woken and get the connection-lost text, as
        // does any request made afterwards.
        synchronized (this.answerLock) {
            this.lostReason = Lang.get("msgConnectionLost");
            this.answerLock.notifyAll();
        }
        // Main hears of the loss only when the line dropped on its own, not after close.
        if (!this.closed) {
            main.onDisconnected(this.lostReason);
        }
    }
}
