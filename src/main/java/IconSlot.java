/*
 * Handles a placeable game icon that is positioned, rotated in whole degrees, slid horizontally
 * into place and drawn through the shared GameLevel's sprites. All instances reach the level
 * through the static world field, which must be set before update or any draw runs. While an icon
 * eases toward targetX, update moves it. Otherwise a running cooldown makes it emit a ball every
 * five ticks along its angle. The hit-test helpers offer square, enlarged, central and rectangle
 * overlap checks for touch and layout.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class IconSlot {
    int posX;
    int posY;
    boolean active;
    int spriteIndex;
    /**
     * Shared by every IconSlot; supplies balls, sprites, camera offset and tray position.
     */
    static GameLevel world;
    /**
     * Ticks down in update while the icon is not sliding; a ball is emitted whenever it reaches a
     * multiple of 5.
     */
    int cooldown;
    int type;
    /**
     * Picked by angle / 90 (quadrant 0–3) and passed to setTransform; only the first four entries
     * are reachable for angles 0–359.
     */
    private static int[] transformTable = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT270};
    int targetX;
    boolean moving;
    /**
     * -1 draws nothing in drawScrolled; 0 draws the glow image and 1 the glow sprite.
     */
    int drawMode;
    /**
     * Degrees, kept in 0–359 by aimAt and reset to 0 by place and resetTo.
     */
    short angle;

    public IconSlot(int type) {
        posX = 0;
        posY = 0;
        spriteIndex = 0;
        angle = 0;
        drawMode = -1;
        active = true;
        this.type = type;
    }

    public final void update() {
        // Sliding happens only once the icon is at or below the tray line. Each tick covers a
        // fifth of the remaining gap, e.g. 0 toward 100 goes 20, 36, 48….
        if (moving && posY >= world.trayTopY) {
            posX += (targetX - posX) / 5;
            if (posX == targetX) {
                moving = false;
                return;
            }
            // Under 5 px the integer fifth is 0, so the last pixels are covered one per tick.
            if (Math.abs(targetX - posX) < 5) {
                posX += posX < targetX ? 1 : -1;
                return;
            }
        } else if (cooldown > 0) {
            int spawnIndex;
            cooldown--;
            // E.g. cooldown 12 counts down to 10, 5 and 0, emitting three balls over 12 ticks.
            if (cooldown % 5 == 0) {
                spawnIndex = 0;
                while (true) {
                    // With no inactive ball free the emission is skipped; the cooldown still runs
                    // down.
                    if (spawnIndex >= world.balls.length) {
                        return;
                    }
                    if (!world.balls[spawnIndex].active) {
                        break;
                    }
                    spawnIndex++;
                }
                // The ball starts 28 px into the icon and inherits its angle, with fixed power 35.
                world.balls[spawnIndex].placeBall(posX + 28, posY + 28, (byte) 0);
                world.balls[spawnIndex].angle = angle;
                world.balls[spawnIndex].power = 35;
            }
        }
    }

    public final void draw(Graphics gfx) {
        if (active) {
            // Type 3 always draws with sprite 10, whatever spriteIndex holds.
            if (type == 3) {
                // The frame is the 10-degree step within the quadrant; e.g. angle 135 gives frame
                // 4 and transform entry 1.
                world.iconSprites[10].setFrame(angle % 90 / 10);
                world.iconSprites[10].setTransform(transformTable[angle / 90]);
                // Drawn in world space: shifted by the camera and pushed down by the bottom bar
                // offset plus 8.
                world.iconSprites[10].setPosition(posX - world.cameraX, posY + world.bottomBarOffset + 8);
                world.iconSprites[10].paint(gfx);
                return;
            }
            world.iconSprites[spriteIndex].setFrame(angle % 90 / 10);
            world.iconSprites[spriteIndex].setTransform(transformTable[angle / 90]);
            world.iconSprites[spriteIndex].setPosition(posX - world.cameraX, posY + world.bottomBarOffset + 8);
            world.iconSprites[spriteIndex].paint(gfx);
        }
    }

    public final void drawScrolled(Graphics gfx, boolean scrolled) {
        if (active) {
            int screenX = posX;
            // The camera offset applies only in touch mode 3 and when the caller passes scrolled.
            if (world.touchMode == 3 && scrolled) {
                screenX -= world.cameraX;
            }
            if (drawMode == 0) {
                gfx.drawImage(world.glowImage, screenX, posY, 20);
            } else if (drawMode == 1) {
                world.glowSprite.setPosition(screenX, posY);
                world.glowSprite.paint(gfx);
            }
        }
    }

    /**
     * Same sprite choice as draw, but placed at the raw y with no bottom bar offset.
     */
    public final void drawWithOffset(Graphics gfx, boolean scrolled) {
        if (active) {
            int screenX = posX;
            if (world.touchMode == 3 && scrolled) {
                screenX -= world.cameraX;
            }
            if (type == 3) {
                world.iconSprites[10].setFrame(angle % 90 / 10);
                world.iconSprites[10].setTransform(transformTable[angle / 90]);
                world.iconSprites[10].setPosition(screenX, posY);
                world.iconSprites[10].paint(gfx);
                return;
            }
            world.iconSprites[spriteIndex].setFrame(angle % 90 / 10);
            world.iconSprites[spriteIndex].setTransform(transformTable[angle / 90]);
            world.iconSprites[spriteIndex].setPosition(screenX, posY);
            world.iconSprites[spriteIndex].paint(gfx);
        }
    }

    public final boolean containsPoint(int px, int py, int size) {
        // Strict bounds, so a point on the square's edge does not count.
        return px > posX && px < posX + size && py > posY && py < posY + size;
    }

    public final boolean overlaps(int px, int py, int size) {
        // Widens the square by 15 px on every side, covering x-15 to x+size+15.
        int margin = size + 30;
        int startX = posX - 15;
        int startY = posY - 15;
        return px > startX && px < startX + margin && py > startY && py < startY + margin;
    }

    public final boolean containsPointHalf(int px, int py, int size) {
        // Tests the centred square of half the size; e.g. size 60 covers x+15 to x+45.
        int half = size / 2;
        int ox = posX + half / 2;
        int oy = posY + half / 2;
        return px > ox && px < ox + half && py > oy && py < oy + half;
    }

    public final boolean overlapsRect(int[] rect) {
        // The icon is treated as a 60x60 box offset 20 px into it. rect holds x, y, width and
        // height, and boxes that only touch at an edge do not overlap.
        int cx = posX + 20;
        int cy = posY + 20;
        return cx + 60 > rect[0] && cx < rect[0] + rect[2] && cy + 60 > rect[1] && cy < rect[1] + rect[3] ||
                cx < rect[0] + rect[2] && rect[0] < cx + 60 && cy < rect[1] + rect[3] && rect[1] < cy + 60;
    }

    public final void place(int destX, int destY, byte sprite) {
        active = true;
        targetX = destX;
        // targetX equals x, so nothing slides until resetTo or dropTo sets moving.
        posX = targetX;
        posY = destY;
        spriteIndex = sprite;
        angle = 0;
    }

    public final void aimAt(int tx, int ty) {
        // The angle is measured from the icon centre; adding 720 before % 360 brings results down
        // to -720 into 0–359, e.g. -90 gives 270.
        angle = (short) (Ball.angleBetween(posX + 30, posY + 30, tx, ty) + 720);
        angle %= 360;
    }

    public final void resetTo(int destX, int destY) {
        posX = destX;
        posY = destY;
        active = true;
        drawMode = -1;
        angle = 0;
        // targetX is left as it was, so once y reaches the tray update slides the icon back to its
        // last placed x.
        moving = true;
    }

    public final void dropTo(int destY) {
        posY = destY;
        // Only y changes; the icon slides back to targetX once it is at or below the tray line.
        moving = true;
    }
}
