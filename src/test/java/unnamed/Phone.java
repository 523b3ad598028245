/*
 * Boots the emulator once per run with this class as its MIDlet. After that, each start builds a
 * new Main on it and runs startPoint until the licence check throws, so tests get the screens set
 * up at start and nothing past that point. Tests press keys on the shared canvas and poll with
 * waitFor. They also talk to a gateway on ports 5050 and 5080, whose output collects in
 * gatewayLog.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

import gateway.Gateway;
import shm.mobile.shmessenger.Account;
import shm.mobile.shmessenger.Main;

/**
 * Test launcher MIDlet: it runs in the in-process emulator and starts the messenger behind its
 * licence check, as the emulator would, and hands the tests the screens that the start set up.
 */
public final class Phone extends MIDlet {
    /**
     * Set by startApp on the emulator's thread and polled from the test thread, hence volatile.
     */
    private static volatile boolean booted;
    static Gateway gateway;
    static final ByteArrayOutputStream gatewayLog = new ByteArrayOutputStream();

    protected void startApp() {
        booted = true;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Starts the messenger as a phone would after a restart; the licence check stops startPoint.
     */
    static Main start() throws Exception {
        if (!booted) {
            // The emulator runs in this JVM with in-memory record storage and loads this class
            // through the system class loader, so it shares static state with the tests.
            Headless.main(new String[] {"--propertiesjad", "shmessenger.jad", "--rms", "memory",
                "--appclassloader", "system", Phone.class.getName()});
            waitFor(() -> booted);
        }
        // The previous session is closed so that a restart does not keep its connection.
        if (Main.session != null) {
            Main.session.close();
            Main.session = null;
        }
        // Emptied so that the accounts seen afterwards are only those startPoint loads.
        Main.accounts.removeAllElements();
        // Cleared so that each assertion sees only what happened after this start.
        gatewayLog.reset();
        MainCanvas.alert = null;
        MainCanvas.popupText = null;
        Main main = new Main();
        // The retrying dispatcher goes in before startPoint, so every repaint of the new display
        // passes through it.
        dispatchSafely(Display.getDisplay(main));
        try {
            main.startPoint();
            // fail throws an AssertionError, not a RuntimeException, so a start that gets past the
            // check is not swallowed by the catch below.
            fail("the licence check let the messenger start");
        } catch (RuntimeException expected) {
            // the check stops the start here
        }
        return main;
    }

    /**
     * MicroEmulator 2.0.4's event dispatcher clears its pending repaint outside its lock, so now and
     * then a repaint from another thread meets a null there; this dispatcher queues it afresh.
     */
    static final class Dispatcher extends EventDispatcher {
        public void put(Event event) {
            try {
                // Only one retry: a second NullPointerException propagates.
                super.put(event);
            } catch (NullPointerException race) {
                super.put(event);
            }
        }
    }

    private static void dispatchSafely(Display display) throws Exception {
        // The private field holds the display's dispatcher. The old one is cancelled, and a new
        // one is started under the same thread name on a daemon thread that does not hold the JVM
        // open; only then is the field swapped.
        Field field = Display.class.getDeclaredField("eventDispatcher");
        field.setAccessible(true);
        ((EventDispatcher) field.get(display)).cancel();
        Dispatcher dispatcher = new Dispatcher();
        Thread thread = new Thread(dispatcher, EventDispatcher.EVENT_DISPATCHER_NAME);
        thread.setDaemon(true);
        thread.start();
        field.set(display, dispatcher);
    }

    /** A phone with no stored data. */
    static Main fresh() throws Exception {
        // Starting first makes sure the emulator is booted before the record stores are touched.
        start();
        // listRecordStores gives null when there are no stores, so an empty array stands in for
        // that case.
        for (String name : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()) {
            RecordStore.deleteRecordStore(name);
        }
        // The second start runs against empty storage, so Main comes up with nothing saved.
        return start();
    }

    /** Starts the gateway stand-in afresh. */
    static void gateway() throws Exception {
        if (gateway != null) {
            gateway.close();
        }
        // 5050 is the port the phone connects to, and 5080 serves files over HTTP, where SendTest
        // points its HTTP proxy; the log stream flushes on every line into gatewayLog.
        gateway = new Gateway(5050, 5080, new File("stubs/gateway/users.txt"), new File("stubs/gateway/files"),
                new PrintStream(gatewayLog, true));
    }

    /** Sets the account up and connects as the account list's Connect does. */
    static Account connect(int index, String user, String password) throws Exception {
        // A new gateway each time starts with no user logged in.
        gateway();
        Account account = (Account) Main.accounts.elementAt(index);
        account.userName = user;
        account.password = password;
        account.enabled = true;
        Main.connectAccounts();
        return account;
    }

    static String gatewayLog() {
        return gatewayLog.toString();
    }

    static MainCanvas canvas() {
        return Widget.screenManager;
    }

    static Form screen() {
        return canvas().current();
    }

    static void press(int... keys) {
        for (int key : keys) {
            // Each key is released at once; a key that is held down repeats, as ToolkitTest shows.
            canvas().keyPressed(key);
            canvas().keyReleased(key);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 500 rounds, about five seconds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        // Checked once more, so a condition that turns true during the last sleep still passes.
        if (!condition.getAsBoolean()) {
            fail("timed out");
        }
    }
}
