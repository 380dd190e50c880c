/*
 * Renders text in a proportional bitmap font. For each font size there is one strip image holding
 * every glyph side by side. A character is located by its index in the glyph string, which gives
 * both its advance width and its x offset into the strip. Each glyph is drawn by clipping to its
 * own cell and drawing the whole strip shifted left by that offset. setFontSize sets the strip and
 * lineHeight that drawing and rendering use, and wrapText calls it itself; measuring, wrapping and
 * truncating add up the same advances.
 */
package game.screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
    private final ResourceStore resources;

    private Image glyphImage;

    /**
     * Glyph widths in pixels, in the same order as glyphChars.
     */
    private byte[] advances;

    /**
     * Running sums of advances giving each glyph's left edge in the strip, e.g. advances {3,5,4}
     * give offsets {0,3,8}.
     */
    private int[] offsets;

    private byte fontSize;

    public int lineHeight;

    private String glyphChars;

    public BitmapFont(ResourceStore resources) {
        this.resources = resources;
        // The font section's first element is the advances byte array; the first entry of its
        // second element, a string array, is the glyph character string.
        Object[] arrays = resources.loadFontData();
        this.advances = (byte[])arrays[0];
        this.glyphChars = ((String[])arrays[1])[0];
        arrays = null;
        int offset = 0;
        this.offsets = new int[this.advances.length];
        for (int i = 0; i < this.advances.length; i++) {
            offsets[i] = offset;
            offset += this.advances[i];
        }
    }

    /**
     * Replaces the '@' markers in orig with args in order. Searching runs on orig, which never
     * changes, so moved carries the length shift into buf. For example, "@ vs @" with {"ab","c"}
     * gives "ab vs @" with moved 1, then the second '@' at 5 is replaced at buf index 6.
     */
    public final String fillPlaceholders(String orig, String[] args) {
        StringBuffer buf = new StringBuffer(orig);
        int start = 0;
        int moved = 0;
        for (int i = 0; i < args.length; i++) {
            start = orig.indexOf('@', start);
            if (start != -1) {
                buf.deleteCharAt(start + moved);
                buf.insert(start + moved, args[i]);
                start++;
                moved += args[i].length() - 1;
            }
        }

        return buf.toString();
    }

    private final String getGlyphChars() {
        return this.glyphChars;
    }

    public final void setFontSize(byte size) {
        // The strip is reloaded only when the size changes; getFrame maps sizes 2 and 3 to the
        // alternate strips and any other size to the first.
        if (this.fontSize != size) {
            this.fontSize = size;
            this.glyphImage = resources.getFrame(size);
            this.lineHeight = this.glyphImage.getHeight();
        }
    }


    /**
     * A width of -1 means the measured text width, and a height of -1 means lineHeight. Any other
     * height centres the line vertically, e.g. height 20 with lineHeight 12 gives baseline 4.
     */
    public final Image renderToImage(String text, int bgColor, int width, int height, int xOffset)
    {
        int baseline = 0;
        if (width == -1) {
            width = sumWidth(text, getGlyphChars());
        }

        if (height == -1) {
            height = this.lineHeight;
        }
        else {
            baseline = (height - this.lineHeight) / 2;
        }

        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();

        int x = xOffset;
        g.setColor(bgColor);
        g.fillRect(0, 0, width, height);
        int stringLen = text.length();
        String gChars = getGlyphChars();
        for (int i = 0; i < stringLen; i++) {
            char ch = text.charAt(i);
            int ind = indexOfGlyph(ch, gChars);
            int gWidth = advances[ind];
            // Rendering stops at the first glyph that would cross the right edge, so text is cut
            // at a whole glyph.
            if (x + gWidth > width) {
                break;
            }

            int srcX = this.offsets[ind];

            g.setClip(x, baseline, gWidth, this.lineHeight);
            // Shifting the strip by srcX puts the glyph's column under x; a glyph at offset 8
            // drawn at x 10 places the strip at 2, and the clip hides its neighbours.
            g.drawImage(this.glyphImage, x - srcX, baseline, Graphics.TOP | Graphics.LEFT);
            x += gWidth;
        }

        return img;
    }


    /**
     * With forceClip, only glyphs lying wholly inside the caller's clip are drawn, and that clip
     * is restored at the end. Skipped glyphs still advance x. Without forceClip, the clip is left
     * on the last glyph's cell.
     */
    public final void drawText(String text, int xOffset, int yOffset, boolean forceClip, Graphics g)
    {
        int clipX = 0, clipY = 0, clipW = 0, clipH = 0;
        if (forceClip) {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
        }

        int length = text.length();
        String glyphs = getGlyphChars();
        for (int i = 0, x = xOffset; i < length; i++) { // x is input xOffset by default
            char ch = text.charAt(i);
            int idx = indexOfGlyph(ch, glyphs);
            int src = this.offsets[idx];
            int width = this.advances[idx];

            boolean drawThis = false;
            if (forceClip) {
                if ((x >= clipX) && (x + width <= clipX + clipW) &&
                    (yOffset >= clipY) && (yOffset + this.lineHeight <= clipY + clipH))
                {
                    drawThis = true;
                }
            }
            else drawThis = true;

            if (drawThis) {
                g.setClip(x, yOffset, width, this.lineHeight);
                g.drawImage(this.glyphImage, x - src, yOffset, Graphics.TOP | Graphics.LEFT);
            }

            x += width;
        }

        if (forceClip) g.setClip(clipX, clipY, clipW, clipH);
    }

    private final int sumWidth(String s, String indexes) {
        int sum = 0;
        int length = s.length();

        for (int i = 0; i < length; i++) {
            sum += advances[indexOfGlyph(s.charAt(i), indexes)];
        }

        return sum;
    }

    public final int getTextWidth(String text)
    {
        return sumWidth(text, getGlyphChars());
    }

    /**
     * Returns null when the text yields no lines.
     */
    public final String[] wrapText(String text, int maxWidth, byte fontSize)
    {
        setFontSize(fontSize);
        String[] result = null;
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lastSpace = 0;      // last space position
        int lineLength = 0;
        int currentWidth = 0;
        String layout = getGlyphChars();
        for (int i = 0; i < text.length(); ) {

            if (currentWidth >= maxWidth) {
                if (lastSpace > 0) {
                    // line holds the characters from the start of the line up to i-1, so removing
                    // the i-lastSpace characters that come after the space keeps the part before
                    // it. For "ab cd" with i 5 and lastSpace 2, "ab" is kept and reading restarts
                    // at 3. A space at index 0 of text does not count because of the lastSpace > 0
                    // test.
                    lines.addElement(line.toString().substring(0, line.length() - i + lastSpace).trim());
                    i = lastSpace + 1;
                }
                else {
                    // With no space to break at, the last appended character is dropped and read
                    // again as the start of the next line.
                    i--;
                    lines.addElement(line.toString().substring(0, line.length() - 1).trim());
                }

                line.delete(0, line.length());
                lastSpace = 0;
                currentWidth = 0;
                continue;
            }

            char currentChar = text.charAt(i);
            if (currentChar == '\n') {
                lines.addElement(line.toString().trim());
                line.delete(0, line.length());
                lastSpace = 0;
                currentWidth = 0;
            }
            else
            {
                line.append(currentChar);
                int charIdx = indexOfGlyph(currentChar, layout);
                currentWidth += advances[charIdx];
                if (currentChar == ' ') {
                    lastSpace = i;
                }
            }
            i++;
        }

        if (line.length() > 0) {
            lines.addElement(line.toString().trim());
        }

        if (lines.size() > 0) {
            result = new String[lines.size()];
            lines.copyInto(result);
        }

        return result;
    }


    /**
     * Text narrower than maxWidth is returned as it is. Otherwise the character that makes the
     * running width plus the suffix reach maxWidth is replaced by the suffix. With 4-pixel glyphs,
     * an 8-pixel suffix and maxWidth 20, the third character gives 12+8=20, so two characters are
     * kept.
     */
    public final String truncateText(String text, int maxWidth, String suffix)
    {
        StringBuffer result = new StringBuffer(text.length() + 1);
        String layout = getGlyphChars();
        int suffixWidth = sumWidth(suffix, layout);
        if (sumWidth(text, layout) < maxWidth) {
            return text;
        }
        int currentWidth = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            int pos = indexOfGlyph(c, layout);
            currentWidth += advances[pos];
            if (currentWidth + suffixWidth >= maxWidth)
            {
                result.append(suffix);
                break;
            }
            result.append(c);
        }

        return result.toString();
    }

    private final int indexOfGlyph(char ch, String layout)
    {
        int pos = layout.indexOf(ch);
        if (pos == -1) {
            // A character missing from the glyph string is measured and drawn as a space.
            pos = layout.indexOf(' ');
        }
        return pos;
    }
}
