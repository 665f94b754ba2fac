/*
 * A tap button drawn either from a pair of images or as a filled rectangle with a text label. The
 * state byte, NORMAL or PRESSED, indexes both images and colors, so drawing follows the press
 * state with no lookup. press hit-tests a point and latches PRESSED. release then finishes the tap
 * only if the lifting point is still on the button. A shared counter gives each built button a
 * distinct default label.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ButtonWidget {

  int left, top, width, height;
  /**
   * Must stay 0 or 1, because paint uses it directly as an index into images and colors.
   */
  byte state = NORMAL;
  private static final byte NORMAL = 0, PRESSED = 1;
  private static final byte BUTTON = 1;
  private byte kind = BUTTON;

  Image[] images;
  private Sprite sprite;

  // used if images is null
  private int[] colors = {0x00000000, 0x00ff0000};

  String label = "button";
  private int reserved = 0x00000000;

  int labelX;
  int labelY;

  /**
   * Shared by all instances; each non-default constructor increments it, so the third such button
   * gets the label "button3".
   */
  private static byte buttonCount;

  boolean scrollable;
  /**
   * Holds the y of the most recent successful press.
   */
  int pressY;

  public final void setPosition(int x, int y) {
    left = x;
    top = y;
  }

  public ButtonWidget() {
    images = new Image[2];
  }

  public ButtonWidget(int x, int y, int w, int h, int cn, int cp) {
    left = x;
    top = y;
    width = w;
    height = h;

    colors[NORMAL] = cn;
    colors[PRESSED] = cp;
    kind = BUTTON;

    buttonCount++;
    label = "button" + buttonCount;

    labelX = x + 5;
    labelY = y + 5;
  }

  /**
   * Load failures are swallowed and leave that slot null. A failed pressed image falls back to the
   * normal one, and the size comes from whichever image loaded; it stays 0x0 if neither did.
   */
  public ButtonWidget(int x, int y, String nmImg, String prImg) {
    left = x;
    top = y;

    if (images == null) {
      images = new Image[2];
    }

    try {
      images[NORMAL] = Image.createImage(nmImg);
    } catch (Exception e) {
    }
    try {
      images[PRESSED] = Image.createImage(prImg);
    } catch (Exception e) {
    }

    if (images[PRESSED] == null && images[NORMAL] != null) {
      images[PRESSED] = images[NORMAL];
    }
    if (images[NORMAL] != null) {
      width = images[NORMAL].getWidth();
      height = images[NORMAL].getHeight();
    } else if (images[PRESSED] != null) {
      width = images[PRESSED].getWidth();
      height = images[PRESSED].getHeight();
    }

    kind = BUTTON;

    buttonCount++;
    label = "button" + buttonCount;
  }

  /**
   * Hits only from NORMAL, and the bounds are exclusive: a 100-wide button at left 10 accepts px
   * 11 through 109. The kind 2 branch instead does a pixel-level collision of a tiny probe sprite
   * against the image.
   */
  public final boolean press(int px, int py) {
    boolean workDone = false;
    if (state == NORMAL) {
      if (kind == 2 &&
          images != null) {
        if (sprite == null) {
          // The 2x2 probe is created once and then only moved to each tested point.
          sprite = new Sprite(Image.createImage(2, 2));
        }

        sprite.setPosition(px, py);
        if (images[NORMAL] != null) {
          workDone = sprite.collidesWith(images[NORMAL], left, top, true);
        } else {
          workDone = sprite.collidesWith(images[PRESSED], left, top, true);
        }
      } else {
        workDone = (px > left && px < left + width) &&
                   (py > top && py < top + height);
      }

      if (workDone) {
        state = PRESSED;
        pressY = py;
      }
    }
    return workDone;
  }

  /**
   * Drops back to NORMAL and reruns press as a pure hit test at the lift point. It returns true
   * only if that point is inside, and leaves the button NORMAL either way.
   */
  public final boolean release(int px, int py) {
    if (state == PRESSED) {
      state = NORMAL;
      press(px, py);
      if (state == PRESSED) {
        state = NORMAL;
        return true;
      }
      return false;
    }
    return false;
  }

  public final void paint(Graphics g) {
    if (images != null) {
      if (images[state] != null) {
        g.drawImage(images[state], left, top, Graphics.TOP | Graphics.LEFT);
      }
    } else {
      // A color of 0xFFFFFFFF means no fill, so only the label is drawn.
      if (colors[state] != 0xFFFFFFFF) {
        g.setColor(colors[state]);
        g.fillRect(left, top, width, height);
      }

      g.setColor(0x00000000);
      g.drawString(label, labelX, labelY, Graphics.TOP | Graphics.LEFT);
    }
  }
}
