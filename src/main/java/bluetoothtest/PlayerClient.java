/*
 * Runs a client game loop: it finds the Bluetooth service by its UUID and opens a stream to it.
 * Then, about 25 times a second, it moves the sprite from the key states, sends the position if
 * the sprite moved, and redraws. handleInput sets playerMoved, which sendMessages reads in the
 * same frame, so input must be handled before sending. The loop ends once the sprite passes the
 * right edge, closing the stream and the connection.
 */
package bluetoothtest;

import java.io.IOException;
import java.io.OutputStream;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class PlayerClient extends BlueTMIDlet {
    
    private OutputStream out;
    private boolean playerMoved;
    /**
     * Frames left before the next send. With COOLDOWN_TIME at zero it stays zero, so every frame
     * with movement sends a position.
     */
    private int cooldown = 0;
    
    private static final int COOLDOWN_TIME = 0;
    private static final int quantum = 5;
    private static final int frameRate = 25;
    /**
     * 1000 / 25 gives 40 ms per frame.
     */
    private static final int msPerFrame = 1000 / frameRate;

    private void handleInput() {
        int dX=0, dY=0;
        int keyStates = gCanvas.getKeyStates();

        // Opposite keys cancel, so dX and dY each stay in -1..1. With quantum 5, holding left and
        // up moves the sprite by (-5, -5).
        if ((keyStates & gCanvas.LEFT_PRESSED) != 0) dX--;
        if ((keyStates & gCanvas.RIGHT_PRESSED) != 0) dX++;
        if ((keyStates & gCanvas.UP_PRESSED) != 0) dY--;
        if ((keyStates & gCanvas.DOWN_PRESSED) != 0) dY++;
        
        playerMoved = (dX != 0) || (dY != 0);

        getPlayer().move(dX * quantum, dY * quantum);
    }

    private void sendMessages() throws IOException {
        if (cooldown > 0) cooldown--;
        else if (playerMoved) {
            // OutputStream.write keeps only the low 8 bits, so each coordinate is sent as two
            // bytes, high byte first, and the server reads them as signed 16-bit x, y pairs.
            out.write(getPlayer().getX() >> 8);
            // Example: x = 300 writes 1, then 300, of which only the low byte 44 is kept; 1 * 256
            // + 44 gives 300 back.
            out.write(getPlayer().getX());
            out.write(getPlayer().getY() >> 8);
            out.write(getPlayer().getY());
            out.flush();
            cooldown = COOLDOWN_TIME;
        }
    }

    private void redrawCanvas() {
        gCanvas.redraw();
    }
    
    public void run() {
        getPlayer().setPosition(gCanvas.getWidth()/2, gCanvas.getHeight()/2);
        // Marking a move makes the first sendMessages call send the centred start position before
        // any key is read.
        playerMoved = true;
        try {
            LocalDevice local = LocalDevice.getLocalDevice();
            DiscoveryAgent agent = local.getDiscoveryAgent();

            // selectService returns a connection URL for a device offering this service, or null
            // when none is found, which the else branch reports.
            String connString = agent.selectService(new UUID("86b4d249fb8844d6a756ec265dd1f6a3", false), 
                ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);

            if (connString != null) {
                try {
                    StreamConnection conn = (StreamConnection) Connector.open(connString);
                    out = conn.openOutputStream();
                    sendMessages();
                    
                    long startTime=0;
                    while (true) {
                        startTime=System.currentTimeMillis();

                        //read input
                        handleInput();

                        //send messages
                        sendMessages();

                        //redraw canvas
                        redrawCanvas();

                        //game over
                        if (getPlayer().getX() > gCanvas.getWidth()) {
                            System.out.println("Done!");
                            out.close();
                            conn.close();
                            System.out.println("Message sent correctly");
                            return;
                        }

                        //wait till next frame
                        long timeRem = msPerFrame-(System.currentTimeMillis()-startTime);
                        if (timeRem > 0) {
                            try { Thread.sleep(timeRem); } catch (InterruptedException ex) {}
                        }
                    }
                } catch (IOException e) {
                    System.out.println("IO Exception: " + e.getMessage());
                }
            } else {
                System.out.println("Unable to locate service");
            }
        } catch (BluetoothStateException e) {
            System.out.println("BluetoothStateException: " + e.getMessage());
        }
    }
}
