import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    // charWidths[i] is the pixel width of the i-th character of the glyph string;
    // charOffsets[i] is its x position inside the font strip image

    private static final int[] charWidths = {
        5,4,4,4,4,4,5,4,5,5,6,5,5,5,4,5,5,5,3,4,5,4,6,5,5,5,5,5,5,5,5,6,
        6,5,5,4,5,5,5,5,5,4,5,5,3,4,5,3,7,5,5,5,5,4,5,4,5,5,7,5,5,5,4,3,
        3,6,7,7,7,9,4,4,5,5,7,7,3,5,5,5,5,5,5,5,5,5,5,5,5,4,5,5,6,6,4,4,
        5,5,5,5,5,7,7,10,6,3,6,6,6,4,5,4,6,5,6,5,6,6,5,5,5,6,5,4,5,8,5
    };

    private Image fontImage = null;
    private static int[] charOffsets;

    public BitmapFont(Image fontImg) {
        fontImage = fontImg;
        // Offsets are prefix sums of the widths, so glyph i starts where glyph i-1 ends, e.g.
        // widths 5,4,4 give offsets 0,5,9. The array is static, so every new instance rebuilds the
        // shared table.
        charOffsets = new int[charWidths.length];
        charOffsets[0] = 0;
        for (int i = 1; i < charWidths.length; i++) {
            charOffsets[i] = charOffsets[i - 1] + charWidths[i - 1];
        }
    }

    public final int getCharWidth(int index) {
        // An index of -1 from indexOfChar is drawn with the width of '?'.
        if (index == -1) index = indexOfChar('?');
        return charWidths[index];
    }

    private static int getCharOffset(int index) {
        return charOffsets[index];
    }

    /**
     * Returns the glyph index, matching positions in charWidths, or -1 when the character is not
     * in the strip.
     */
    public static int indexOfChar(int ch) {
        return "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-.:?/*#©',()+%!éèëêàäáùüúöóíñçÄÁÉÍÖÓÜÚÑ«»@¿¡ÂÃÊÈÎÌÕÇßâãõôòîÀÙìýæï".indexOf(ch);
    }

    public final void drawChar(int x, int y, int glyphIndex) {
        // A glyphIndex of -1 or anything past the glyph string falls back to '?'.
        if (glyphIndex == -1 ||
            glyphIndex >= "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-.:?/*#©',()+%!éèëêàäáùüúöóíñçÄÁÉÍÖÓÜÚÑ«»@¿¡ÂÃÊÈÎÌÕÇßâãõôòîÀÙìýæï".length()) {
            glyphIndex = indexOfChar('?');
        }

        int clipY = y;
        int clipW = getCharWidth(glyphIndex);
        // Glyphs are 13 pixels tall; the clip below cuts them to Game.clipTop..Game.clipBottom
        // when either bound is set.
        int h = 13;

        int clipBottom = Game.clipBottom;
        int clipTop = Game.clipTop;
        if (clipBottom != -1 || clipTop != -1) {
            if (clipY < clipTop) {
                h = 13 - (clipTop - clipY);
                clipY = clipTop;
            }
            if (clipBottom != -1 && clipY + h > clipBottom) {
                h = clipBottom - clipY;
            }
        }

        Game.graphics.setClip(x, clipY, clipW, h);
        // The whole strip is drawn shifted left by the glyph offset, so only the clipped glyph
        // shows.
        Game.graphics.drawImage(fontImage, x - getCharOffset(glyphIndex), y, Graphics.TOP | Graphics.LEFT);
    }
}
