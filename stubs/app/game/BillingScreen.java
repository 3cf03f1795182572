// Stand-in for the SMS billing screen of the paid revive. Billing is not rebuilt here: this screen
// says that billing is unavailable and answers unpaid (bgColor 0) on any key. Only a test sets
// bgColor to 1 (paid).
package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class BillingScreen extends Canvas {
    int bgColor;
    private final MIDlet midlet;

    public BillingScreen(MIDlet midlet, String title, String product, String code) {
        this.midlet = midlet;
    }

    public final void setState(byte state) {
    }

    public final void step() {
        this.repaint();
    }

    public final void clearImages() {
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0);
        g.drawString("\u8ba1\u8d39\u670d\u52a1\u4e0d\u53ef\u7528", this.getWidth() / 2, this.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    protected void keyPressed(int keyCode) {
        ((nurturanceMID) this.midlet).startGame();
    }
}
