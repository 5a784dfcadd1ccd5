package bluetoothtest;

import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class PlayerServer extends BlueTMIDlet {

    public String getImgPath() {
        return "/images/serverPlayer.PNG";
    }

    public void run() {
        try {
            int data;

            // Get the local device and change to discoverable mode
            LocalDevice local = LocalDevice.getLocalDevice();
            // GIAC makes the device visible to general inquiries, so clients can find the service.
            boolean result  = local.setDiscoverable(DiscoveryAgent.GIAC);
            if (!result) {
                System.out.println("Failed to change to the discoverable mode");
                return;
            }

            // Create the server connection
            StreamConnectionNotifier notifier = (StreamConnectionNotifier)
                Connector.open("btspp://localhost:86b4d249fb8844d6a756ec265dd1f6a3");

            // Blocks until one client connects. Only that connection is served.
            StreamConnection conn = notifier.acceptAndOpen();

            InputStream in = conn.openInputStream();
            // Integer.MIN_VALUE marks a coordinate not yet read. Coordinates are 16-bit values, so
            // they never clash with it.
            int x=Integer.MIN_VALUE, y=Integer.MIN_VALUE;
            String buf="First point: ";

            // Read the bytes that are coming
            while ((data = in.read()) != -1) {
                // Each coordinate comes as two bytes, high byte first, of a signed 16-bit value.
                data = (short) (data << 8 | in.read());
                // Coordinates arrive as x, y pairs. The sprite moves only once both are in, and
                // then the pair resets.
                if (x==Integer.MIN_VALUE) { x=data; buf=buf + String.valueOf(x) + ","; }
                else if (y==Integer.MIN_VALUE) { y=data; buf=buf + String.valueOf(y) + ";"; 

                    getPlayer().setPosition(x, y);
                    gCanvas.redraw();

                    System.out.println(buf);
                    x=Integer.MIN_VALUE; y=Integer.MIN_VALUE;
                    buf="New point: ";
                }
                try { Thread.sleep(1); } catch (InterruptedException ex) {}
            }

            // Reached when the client closes its end and read returns -1.
            System.out.println("Server closed.");
            in.close();
            conn.close();
            notifier.close();
        } catch (BluetoothStateException e) {
            System.out.println("BluetoothStateException: " + e.getMessage());
        } catch (IOException e) {
            System.out.println("IOException: " + e.getMessage());
        }
    }
}
