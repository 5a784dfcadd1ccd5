/*
 * Loads one image as a single-frame sprite placed at (40, 40), and on each redraw paints it over a
 * black full-screen background using the game canvas's double-buffered graphics.
 */
package bluetoothtest;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public class BlueToothCanvas extends GameCanvas {
    
    private Sprite player;
    private String imgPath;
    private Graphics g;
    
    public BlueToothCanvas(String imgPath) {
        super(true);
        
        this.imgPath = imgPath;
        createPlayer();
    }

    public Sprite getPlayer() {
        return player;
    }
    
    private void createPlayer() {
        Image playerImg=null;
        try {
            playerImg = Image.createImage(imgPath);
        } catch (IOException ex) {
        }
        player = new Sprite(playerImg, playerImg.getWidth(), playerImg.getHeight());
        player.setPosition(40, 40);
    }

    public void redraw() {
        // The off-screen graphics are fetched once and reused, so every frame paints onto the same
        // buffer that flushGraphics shows.
        if (g==null) g=getGraphics();

        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());

        player.paint(g);
        flushGraphics();
    }
}
