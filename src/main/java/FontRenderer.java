/*
 * Draws digit strings from strip images in which each font's digits 0-9 sit side by side in
 * fixed-width cells. Each glyph is drawn by clipping to one cell at the pen position and
 * offsetting the whole strip left so the wanted digit shows through. The pen then advances by the
 * digit's width plus a 1-pixel gap, and characters that are not digits are skipped. measureText
 * uses the same advance rule, and drawText restores the caller's clip at the end.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {

  private Image[] fontImages;
  private Image[] digitImages;
  private String digitChars = "0123456789";
  /**
   * Advance widths per font (row) for digits 0-9 (column); the font number must be 0 to 2.
   */
  private byte[][] glyphWidths = {
      {23, 16, 22, 23, 23, 22, 23, 22, 22, 23},
      {23, 16, 22, 23, 23, 22, 23, 22, 22, 23},
      {24, 18, 24, 24, 24, 24, 24, 24, 24, 24}};
  /**
   * Cell width and height pairs: font f uses entries 2f and 2f+1, so font 2 gets 28x24 cells.
   */
  private byte[] digitSizes = {23, 18, 23, 18, 28, 24};

  public FontRenderer() {
    try {
      fontImages = new Image[1];
      fontImages[0] = Image.createImage("/res/drawstring/font0.png");
      digitImages = new Image[3];
      digitImages[0] = Image.createImage("/res/drawstring/number0.png");
      digitImages[1] = Image.createImage("/res/drawstring/number1.png");
      digitImages[2] = Image.createImage("/res/drawstring/number2.png");
    } catch (Exception ex) {
    }
  }

  /**
   * Sums width+1 per digit and ignores everything else. For "10" in font 0 that is
   * (16+1)+(23+1)=41.
   */
  public final int measureText(String string, int fontType) {
    int width = 0;
    for (int i = string.length() - 1; i >= 0; i--) {
      char ch = string.charAt(i);
      int index = digitChars.indexOf(ch);
      if (index >= 0) {
        width += glyphWidths[fontType][index] + 1;
      }
    }
    return width;
  }

  // align: 0 left, 1 centered, 2 right
  public final void drawText(String s, Graphics g, int x, int y, int font, int align) {
    // save old clip
    int oldX = g.getClipX();
    int oldY = g.getClipY();
    int oldW = g.getClipWidth();
    int oldH = g.getClipHeight();

    if (align == 0) {
      for (byte i = 0; i < s.length(); i++) {
        char ch = s.charAt(i);
        int index = digitChars.indexOf(ch);
        if (index >= 0) {
          // clipRect intersects with the current clip, so the clip must be reset after each glyph
          // or it would shrink to nothing. For '3' in font 0 the clip is 23x18 at x, and the strip
          // is drawn at x-69 so that cell 3 lands inside it.
          g.clipRect(x, y, digitSizes[(font << 1) + 0], digitSizes[(font << 1) + 1]);
          g.drawImage(digitImages[font], x - index * digitSizes[(font << 1) + 0], y, Graphics.TOP | Graphics.LEFT);

          x += glyphWidths[font][index] + 1;
        }

        // reset original clip
        g.setClip(oldX, oldY, oldW, oldH);
      }
    } else if (align == 2) {
      // Here x is the right edge: the string is walked backwards and the pen moves left before
      // each glyph is drawn.
      for (int i = s.length() - 1; i >= 0; i--) {
        char ch = s.charAt(i);
        int index = digitChars.indexOf(ch);
        if (index >= 0) {
          if (align == 2) {
            x -= glyphWidths[font][index] + 1;
          }
          g.clipRect(x, y, digitSizes[(font << 1) + 0], digitSizes[(font << 1) + 1]);
          g.drawImage(digitImages[font], x - index * digitSizes[(font << 1) + 0], y, Graphics.TOP | Graphics.LEFT);
        }

        // reset original clip
        g.setClip(oldX, oldY, oldW, oldH);
      }
    } else if (align == 1) {
      int totWidth = 0;
      for (byte i = 0; i < s.length(); i++) {
        char ch = s.charAt(i);
        int index = digitChars.indexOf(ch);
        if (index >= 0) {
          totWidth += glyphWidths[font][index] + 1;
        }
      }
      // Starts half the measured width to the left; a total of 41 starts the text at x-20.
      x = x - (totWidth >> 1);
      for (byte i = 0; i < s.length(); i++) {
        char ch = s.charAt(i);
        int index = digitChars.indexOf(ch);
        if (index >= 0) {
          g.clipRect(x, y, digitSizes[(font << 1) + 0], digitSizes[(font << 1) + 1]);
          g.drawImage(digitImages[font], x - index * digitSizes[(font << 1) + 0], y, Graphics.TOP | Graphics.LEFT);
          x += glyphWidths[font][index] + 1;
        }

        // reset original clip
        g.setClip(oldX, oldY, oldW, oldH);
      }
    }

    // reset original clip
    g.setClip(oldX, oldY, oldW, oldH);
  }
}
