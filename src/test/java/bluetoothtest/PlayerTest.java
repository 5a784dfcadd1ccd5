package bluetoothtest;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Starts a MIDlet as MicroEmulator's Headless launcher does, on an emulated Bluetooth device; the
 * test thread is its peer on another.
 */
public class PlayerTest {

    private static final String SERVICE = "86b4d249fb8844d6a756ec265dd1f6a3";

    /** What the MIDlets print; MicroEmulator hands their System.out to its Logger. */
    private final StringBuffer printed = new StringBuffer();
    private final LoggerAppender appender = new LoggerAppender() {
        public void append(LoggingEvent event) {
            // StringBuffer is synchronized: MIDlet threads append while the test thread reads.
            printed.append(event.getMessage()).append('\n');
        }
    };

    /**
     * Each test has a new emulated radio: the MIDlets' threads share one device, the test thread
     * has one of its own.
     */
    @Before
    public void startRadio() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        // Runs on a new thread whose own emulated stack becomes the default for threads that have
        // none, so the MIDlet's threads all share it; join makes sure it is set before any MIDlet
        // starts.
        EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
                BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getCurrentThreadBluetoothStackID());
            }
        }).join();
        // From here the test thread uses a stack of its own, so it is a separate device from the
        // MIDlet.
        EmulatorTestsHelper.useThreadLocalEmulator();
        Logger.addAppender(appender);
    }

    @After
    public void stopRadio() {
        // Logger is static, so without this later tests would keep filling this test's buffer.
        Logger.removeAppender(appender);
        EmulatorTestsHelper.stopInProcessServer();
    }

    private MIDlet start(final String midletClass) throws Exception {
        Headless.main(new String[] {midletClass});
        // Polls every 50 ms for up to 10 s; the sleep is in the update, so the first check is
        // immediate.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // Checks the class name so a MIDlet left from an earlier start is not taken; having a
            // current displayable means startApp has run.
            if (midlet != null && midlet.getClass().getName().equals(midletClass)
                    && MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent() != null) {
                return midlet;
            }
        }
        throw new AssertionError(midletClass + " did not start");
    }

    private static DisplayAccess display(MIDlet midlet) {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** The MIDlet classes are loaded by MicroEmulator's own class loader, so reached by reflection. */
    private static Sprite player(MIDlet midlet) throws Exception {
        return (Sprite) midlet.getClass().getMethod("getPlayer").invoke(midlet);
    }

    private void waitPrinted(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (printed.indexOf(text) >= 0) return;
        }
        fail("never printed " + text + ", printed: " + printed);
    }

    @Test
    public void serverMovesItsPlayerToEachPointReceived() throws Exception {
        MIDlet server = start("bluetoothtest.PlayerServer");
        // Paused, as by an incoming call, and resumed: the same game goes on.
        Object canvas = display(server).getCurrent();
        MIDletBridge.getMIDletAccess(server).pauseApp();
        MIDletBridge.getMIDletAccess(server).startApp();
        assertSame(canvas, display(server).getCurrent());
        String url = null;
        // selectService gives null until the server has published its record, so it is retried.
        for (long end = System.currentTimeMillis() + 10000; url == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(new UUID(SERVICE, false),
                ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        }
        assertNotNull(url);
        StreamConnection conn = (StreamConnection) Connector.open(url);
        DataOutputStream out = new DataOutputStream(conn.openOutputStream());
        // The last point is past the left and top edges.
        short[] points = {10, 20, 30, 40, -5, -10};
        for (int i = 0; i < points.length; i++) {
            out.writeShort(points[i]);
        }
        out.flush();
        // The sprite is moved on the MIDlet's thread, so its position is read only after the
        // print.
        waitPrinted("New point: -5,-10;");
        assertEquals(-5, player(server).getX());
        assertEquals(-10, player(server).getY());
        out.close();
        conn.close();
        waitPrinted("Server closed.");
    }

    @Test
    public void clientSendsItsPositionUntilItPassesTheRightEdge() throws Exception {
        // Published before the client starts, so its search can find the service.
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE);
        MIDlet client = start("bluetoothtest.PlayerClient");
        StreamConnection conn = notifier.acceptAndOpen();
        DataInputStream in = new DataInputStream(conn.openInputStream());
        Canvas canvas = (Canvas) display(client).getCurrent();
        int x = in.readShort();
        assertEquals(canvas.getWidth() / 2, x);
        int y = in.readShort();
        assertEquals(canvas.getHeight() / 2, y);
        // Up and right at once: on the default phone's square screen the sprite passes the top
        // edge just before the right one, so the last points have a negative y.
        display(client).keyPressed(canvas.getKeyCode(Canvas.UP));
        display(client).keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        // Each step moves 5 right and 5 up. On a 100 by 100 screen x goes 50, 55 … 105 and y goes
        // 50 … -5, which is 11 points after the first.
        while (x <= canvas.getWidth()) {
            assertEquals(x += 5, in.readShort());
            assertEquals(y -= 5, in.readShort());
        }
        assertTrue(y < 0);
        // -1 means the client closed the stream after its last point.
        assertEquals(-1, in.read());
        conn.close();
        notifier.close();
    }

    @Test
    public void clientWithoutServiceSaysSo() throws Exception {
        start("bluetoothtest.PlayerClient");
        waitPrinted("Unable to locate service");
    }

    @Test
    public void exitCommandEndsTheMIDlet() throws Exception {
        MIDlet client = start("bluetoothtest.PlayerClient");
        DisplayAccess display = display(client);
        Vector commands = display.getCurrentUI().getCommandsUI();
        assertEquals(1, commands.size());
        Command exit = ((CommandUI) commands.elementAt(0)).getCommand();
        assertEquals(Command.EXIT, exit.getCommandType());
        display.commandAction(exit, display.getCurrent());
        assertNotSame(client, MIDletBridge.getCurrentMIDlet());
        // Its thread ends by itself, as no service is published.
        waitPrinted("Unable to locate service");
    }
}
