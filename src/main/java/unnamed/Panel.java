package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Wrapped text in a framed box: the text panel of a script event (with its event id) and the
 * entries of the choice list.
 */
public final class Panel {
    final short id;
    private final Object font;
    private final EncodedString text;
    private final Skeleton sheet;
    final int width;
    final int height;
    private short[] lines;

    public Panel(short id, Object font, EncodedString text, Skeleton sheet, int width, int height) {
        this.id = id;
        this.font = font;
        this.text = text;
        this.sheet = sheet;
        this.width = width;
        this.height = height;
    }

    /**
     * A box with event id -1 and the shared GameState.fontSheet.
     */
    public Panel(EncodedString text, Skeleton sheet, int width, int height) {
        this((short) -1, GameState.fontSheet, text, sheet, width, height);
    }

    /** Draws the box with its top-left corner at x, y; a selected box is drawn highlighted. */
    final void draw(Graphics g, int x, int y, boolean selected) {
        g.setColor(selected ? 0x3355AA : 0x102040);
        g.fillRect(x, y, width, height);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, width - 1, height - 1);
        sheet.drawFrame(0, g, x, y);
        Bootstrap.load(font);
        Bootstrap.setGraphics(g);
        // Wrapping runs once, on the first draw, and is cached; text and width are final, so the
        // cached lines stay valid.
        if (lines == null) {
            // 12 pixels of the width are kept free of text.
            lines = Bootstrap.wrapLines(text, null, width - 12, (short) 0);
        }
        // lines[0] is the line count. Only as many lines as fit in height minus 4 are drawn:
        // height 40 with spacing 12 shows at most 3.
        int shown = Math.min(lines[0], (height - 4) / Bootstrap.getSpacing());
        Bootstrap.drawLines(text, lines, 1, shown, x + width / 2, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
}
