/*
 * Loads the small, plain, monospace font once and caches its digit width and line height in static
 * fields for layout elsewhere. drawText resets the clip to the whole game area, picks one of three
 * colours from the code and draws the text anchored at its top-left corner.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the HUD and message text on every screen but 176 by 208, in the small monospace font.
 */
class TextRenderer {
    static int charWidth;
    static int lineHeight;
    Font fnt;

    TextRenderer() {
        fnt = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        charWidth = fnt.charWidth('0');
        lineHeight = fnt.getHeight();
    }

    /**
     * colour 0 is black message text, 2 the blue level and 5 the red score.
     */
    public void drawText(Graphics g, String text, int x, int y, int colour) {
        // The clip is reset first so that any narrower clip left by earlier drawing cannot cut the
        // text off.
        g.setClip(0, 0, BubbleCanvas.gameWidth, BubbleCanvas.gameHeight);
        g.setFont(fnt);
        if (colour == 2) {
            g.setColor(0x0000ff);
        } else if (colour == 5) {
            g.setColor(0xff0000);
        } else {
            g.setColor(0);
        }
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
