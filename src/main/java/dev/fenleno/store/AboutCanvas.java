/*
 * Draws a scrollable about screen beneath a fixed header bar. The content is a headline, a version
 * line, then one rounded card for each title and paragraph pair. paint sizes each card by running
 * the wrapping routine with a null Graphics, then draws it. paint also records maxScroll, which
 * move uses to clamp the offset, so scrolling has no range until the first paint. Keys, key
 * repeats, pointer drags and taps either change the offset or return to the store through
 * StoreMIDlet.showStore.
 */
package dev.fenleno.store;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class AboutCanvas extends Canvas implements CommandListener {
    private final StoreMIDlet midlet;
    private final String version;
    private final Font body = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private final Font heading = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private final Command back = new Command("Back", Command.BACK, 1);
    /**
     * scroll is the pixel offset subtracted from the content top, maxScroll is set by each paint,
     * and pressY holds the press position until release.
     */
    private int scroll, maxScroll, pressY;

    public AboutCanvas(StoreMIDlet midlet, String version) { this.midlet = midlet; this.version = version; addCommand(back); setCommandListener(this); }
    public void commandAction(Command command, Displayable screen) { if (command == back) midlet.showStore(); }

    private int paragraph(Graphics graphics, String text, int x, int y, int maxWidth) {
        return lines(graphics, text, body, x, y, maxWidth);
    }

    /**
     * Wraps text one line at a time. For each line it shortens end one character at a time until
     * the prefix fits maxWidth, but it keeps at least one character so the loop always advances.
     * With a null graphics it only measures. It returns the y just below the last line, and each
     * line adds the font height plus 5. Empty text returns y unchanged.
     */
    private int lines(Graphics graphics, String text, Font font, int x, int y, int maxWidth) {
        while (text.length() > 0) {
            int end = text.length();
            while (end > 1 && font.stringWidth(text.substring(0, end)) > maxWidth) end--;
            // When text was cut, the break moves back to the last space at or before end. For
            // example, if "ab cd" fits only up to "ab c", the line becomes "ab".
            if (end < text.length()) { int space = text.lastIndexOf(' ', end); if (space > 0) end = space; }
            if (graphics != null) graphics.drawString(text.substring(0, end), x, y, Graphics.TOP | Graphics.LEFT);
            // trim drops the space used as the break, so the next line starts at a word ("cd", not
            // " cd").
            y += font.getHeight() + 5; text = text.substring(end).trim();
        }
        return y;
    }

    protected void paint(Graphics graphics) {
        // Content starts 64 pixels down and moves up as scroll grows.
        int width = getWidth(), height = getHeight(), lineHeight = body.getHeight(), bodyTop = 64 - scroll;
        graphics.setColor(StoreCanvas.PAPER); graphics.fillRect(0, 0, width, height);
        // The clip keeps scrolled content out of the 49-pixel header, and max avoids a negative
        // height on very short screens.
        graphics.setClip(0, 49, width, Math.max(0, height - 49));

        // Screens narrower than 280 pixels get the small bold font so the headline wraps less.
        Font headlineFont = width < 280 ? bold : heading;
        graphics.setFont(headlineFont); graphics.setColor(0xa6e5cd);
        int y = lines(graphics, "A world in your pocket.", headlineFont, 14, bodyTop, width - 28) + 7;
        graphics.setFont(body); graphics.setColor(StoreCanvas.MUTED);
        graphics.drawString("Orbit " + version + " / Java ME", 14, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight + 23;

        for (int i = 0; i < AboutContent.TITLES.length; i++) {
            // This first pass measures only, so the card background can be filled at its final
            // height before the title and paragraph are drawn over it.
            int ty = lines(null, AboutContent.TITLES[i], bold, 26, y + 4, width - 54) + 8;
            int bottom = paragraph(null, AboutContent.PARAGRAPHS[i], 26, ty, width - 54) + 14;
            graphics.setColor(StoreCanvas.SURFACE); graphics.fillRoundRect(12, y - 7, width - 28, bottom - y + 7, 12, 12);
            graphics.setFont(bold); graphics.setColor(StoreCanvas.BLUE);
            lines(graphics, AboutContent.TITLES[i], bold, 26, y + 4, width - 54);
            graphics.setFont(body); graphics.setColor(0xd1dbe7);
            paragraph(graphics, AboutContent.PARAGRAPHS[i], 26, ty, width - 54);
            y = bottom + 20;
        }
        // y + scroll is the content bottom in unscrolled terms. For example, if content ends at
        // 900 on a 320-pixel screen, maxScroll is 580.
        maxScroll = Math.max(0, y + scroll - height);
        // The clip is reset before drawing the header because the header lies outside the content
        // clip.
        graphics.setClip(0, 0, width, height);

        // The header is drawn after the content, so it always covers it.
        graphics.setColor(StoreCanvas.CHROME); graphics.fillRect(0, 0, width, 49);
        // The two lines form a left chevron over the tap area that pointerReleased treats as back.
        graphics.setColor(StoreCanvas.BLUE); graphics.drawLine(20, 18, 14, 24); graphics.drawLine(14, 24, 20, 30);
        graphics.setFont(heading); graphics.setColor(StoreCanvas.INK);
        graphics.drawString("About Orbit", 36, 13, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(StoreCanvas.BORDER); graphics.drawLine(12, 48, width - 12, 48);

        // The scrollbar appears only when there is scroll range and the track (height minus 61) is
        // tall enough.
        if (maxScroll > 0 && height > 70) {
            // The thumb size is proportional to the visible share, with a minimum of 12. With a
            // track of 259 and maxScroll 580 it is 259*259/839 = 79. The thumb top moves over
            // track minus thumb, so at maxScroll its bottom meets the track end.
            int trackHeight = height - 61, thumbHeight = Math.max(12, trackHeight * trackHeight / (trackHeight + maxScroll));
            graphics.setColor(StoreCanvas.BORDER); graphics.fillRect(width - 7, 55, 2, trackHeight);
            graphics.setColor(StoreCanvas.BLUE); graphics.fillRect(width - 7, 55 + scroll * (trackHeight - thumbHeight) / maxScroll, 2, thumbHeight);
        }
    }

    /**
     * Keeps scroll within 0..maxScroll, so it does nothing until paint has set a range.
     */
    private void move(int amount) { scroll = Math.max(0, Math.min(maxScroll, scroll + amount)); repaint(); }

    protected void keyPressed(int key) {
        if (key == Canvas.KEY_NUM0) { midlet.showStore(); return; }
        // getGameAction can throw for keys with no game mapping, and such keys are treated as
        // action 0.
        int action = 0; try { action = getGameAction(key); } catch (IllegalArgumentException ignored) { }
        if (action == UP) move(-body.getHeight() * 2);
        if (action == DOWN) move(body.getHeight() * 2);
        if (action == LEFT) midlet.showStore();
    }

    /**
     * Repeats act like presses, so holding UP or DOWN keeps scrolling.
     */
    protected void keyRepeated(int key) { keyPressed(key); }
    protected void pointerPressed(int x, int y) { pressY = y; }
    /**
     * A press in the header goes back. A drag of more than 12 pixels scrolls by the drag distance,
     * with an upward drag moving the content up. A shorter tap scrolls 60 pixels toward the half
     * of the screen that was touched.
     */
    protected void pointerReleased(int x, int y) {
        if (pressY < 49) midlet.showStore();
        else if (Math.abs(pressY - y) > 12) move(pressY - y);
        else move(y < getHeight() / 2 ? -60 : 60);
    }
}
