/*
 * Checks the rules under the jobs: it calls Ball, IconSlot, ButtonWidget and FontRenderer methods
 * directly on objects of the game that GameHost started, and plays whole turns for scoring,
 * unlocking and icon effects. Many tests start from startLevel(1), which reloads the level, so
 * balls and icons start fresh. Record-store results still carry over from earlier tests in the
 * same JVM. Ball updates in roll run on the test thread, one call per step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules that the jobs rest on, checked in the game that the host started. */
public class RulesTest extends GameHost {

    /**
     * angleBetween gives whole degrees with y growing downward, so (0,10) is 90. For angle 7, x =
     * round(200 cos 7°) = 199 and y = round(200 sin 7°) = 24. The measured angle must be within 1°
     * of the true one, and the distance within 6 of the radius 200.
     */
    @Test
    public void ballAngleAndDistanceHelpers() {
        assertEquals(0, Ball.angleBetween(0, 0, 10, 0));
        assertEquals(90, Ball.angleBetween(0, 0, 0, 10));
        assertEquals(180, Ball.angleBetween(0, 0, -10, 0));
        assertEquals(270, Ball.angleBetween(0, 0, 0, -10));
        for (int angle = 0; angle < 360; angle += 7) {
            int x = (int) Math.round(200 * Math.cos(Math.toRadians(angle)));
            int y = (int) Math.round(200 * Math.sin(Math.toRadians(angle)));
            int measured = Ball.angleBetween(50, 50, 50 + x, 50 + y);
            assertTrue(angle + " measured as " + measured, Math.abs(measured - angle) <= 1);
            assertEquals("distance at " + angle, 200, Ball.distanceToEdge(50, 50, 50 + x, 50 + y, measured), 6);
        }
    }

    /**
     * Uses balls[1] as a scratch ball: it places the ball with the given state, sets angle and
     * power directly and calls update the given number of times. Each call moves the same object
     * again, so a Ball it returned earlier changes too.
     */
    private static Ball roll(int x, int y, byte state, int angle, int power, int updates) {
        Ball ball = level().balls[1];
        ball.placeBall(x, y, state);
        ball.angle = angle;
        ball.power = power;
        for (int i = 0; i < updates; i++) {
            ball.update();
        }
        return ball;
    }

    @Test
    public void ballSlowsDownAndBouncesOffEachWallKind() {
        startLevel(1);
        Ball struck = level().balls[0];
        // The launch ball is switched off so the scratch rolls do not meet it until the collision
        // check at the end.
        struck.active = false;
        // Rolling right with power 10, six updates take off one point of power, and y stays at
        // 147.
        Ball ball = roll(450, 147, (byte) 0, 0, 10, 6);
        assertEquals(9, ball.power);
        assertEquals(147, ball.posY);
        assertTrue(ball.posX > 500);

        // Each wall reflects the angle after two updates and leaves the ball at the wall
        // coordinate: top 65, bottom 229, left 40, right 882. The corner rolls at 225 and 45 come
        // out at 45 and 315.
        ball = roll(300, 75, (byte) 0, 270, 10, 2);
        assertEquals(Arrays.asList(300, 65, 90), Arrays.asList(ball.posX, ball.posY, ball.angle));
        ball = roll(300, 219, (byte) 0, 90, 10, 2);
        assertEquals(Arrays.asList(300, 229, 270), Arrays.asList(ball.posX, ball.posY, ball.angle));
        ball = roll(50, 147, (byte) 0, 180, 10, 2);
        assertEquals(Arrays.asList(40, 147, 0), Arrays.asList(ball.posX, ball.posY, ball.angle));
        ball = roll(874, 147, (byte) 0, 0, 10, 2);
        assertEquals(Arrays.asList(882, 147, 180), Arrays.asList(ball.posX, ball.posY, ball.angle));
        assertEquals(45, roll(61, 86, (byte) 0, 225, 10, 3).angle);
        assertEquals(315, roll(852, 197, (byte) 0, 45, 10, 4).angle);

        // At (382,207) a slow ball in state 0 starts exploding, while a state 3 ball does not,
        // even at power 20. Six updates later the exploding ball is inactive.
        ball = roll(382, 207, (byte) 3, 0, 20, 1);
        assertFalse(get(ball, "exploding"));
        ball = roll(382, 207, (byte) 0, 0, 4, 1);
        assertTrue(get(ball, "exploding"));
        roll(382, 207, (byte) 0, 0, 4, 6);
        assertFalse(ball.active);

        Ball curving = level().balls[1];
        // The arc is followed with power kept at 10 until the state leaves 1. The last step must
        // move the ball less than 40 px, so leaving the arc does not jump.
        curving.launchArc(560, 72, 0, 90, (byte) 1);
        int arcX;
        int arcY;
        do {
            arcX = curving.posX;
            arcY = curving.posY;
            curving.power = 10;
            curving.update();
        } while ((byte) get(curving, "state") == 1);
        assertTrue("the ball leaves its arc where it is", Math.hypot(curving.posX - arcX, curving.posY - arcY) < 40);

        // The roller comes from the right and hits the ball at the launch point: that ball takes
        // the roller's angle 180 and power 10, and the roller reads angle 0 afterwards. Key -7
        // leaves the level for the next test.
        struck.placeBall(launchX(), launchY(), (byte) 0);
        roll(130, 147, (byte) 0, 180, 10, 4);
        assertEquals(180, struck.angle);
        assertEquals(10, struck.power);
        assertEquals(0, level().balls[1].angle);
        key(-7);
    }

    @Test
    public void turnEndScoresFromLevelAttemptsAndIconsAndRetriesTwice() throws Exception {
        startLevel(1);
        shoot(0, 100);
        awaitTurnEnd();
        assertEquals(0, (int) get(level(), "state"));
        placeIcon(0, 300, 119);
        shoot(-100, 0);
        awaitTurnEnd();
        assertTrue(get(level(), "levelWon"));
        // One failed turn, then a win with icon 0 used, gives 7000. The exact stored 7000 needs no
        // higher level 1 score from earlier in this JVM.
        assertEquals(1000 + 1000 + 5000, ((int[]) get(level(), "levelScores"))[0]);
        assertEquals(7000, storedHighScores()[0]);

        // A first-try win without icons scores 9000, replacing 7000 and setting newHighScore. A
        // later loss after three failures keeps 9000 and leaves newHighScore clear.
        clearLevel(1);
        assertEquals(1000 + 2000 + 5000 + 1000, storedHighScores()[0]);
        assertTrue(get(level(), "newHighScore"));

        startLevel(1);
        for (int attempt = 1; attempt <= 3; attempt++) {
            assertEquals(0, (int) get(level(), "state"));
            shoot(0, 100);
            awaitTurnEnd();
        }
        assertEquals(2, (int) get(level(), "state"));
        assertFalse(get(level(), "levelWon"));
        assertFalse(get(level(), "newHighScore"));
        assertEquals(9000, storedHighScores()[0]);
    }

    @Test
    public void clearingALevelOnlyRaisesTheOpenLevelCount() throws Exception {
        toMainMenu();
        // Tapping Play first opens level select, where the open count is set directly. Clearing
        // level 3 of 3 open raises the stored count to 4, while clearing level 4 of 10 leaves 10,
        // so the count never drops.
        tap(menu().playButton);
        midlet.setLockedLevel((byte) 3);
        clearLevel(3);
        assertEquals(4, storedOpenLevels());
        midlet.setLockedLevel((byte) 10);
        clearLevel(4);
        assertEquals(10, storedOpenLevels());
    }

    @Test
    public void iconSlotHitTestsAndSlide() {
        startLevel(1);
        placeIcon(0, 300, 119);
        IconSlot icon = icon(0);
        // With the icon at (300,119) and size 100, containsPoint takes x from 301 to 399 and y
        // from 120. overlaps takes x from 286 to 414, 14 px wider on each side. containsPointHalf
        // takes x from 326 to 374 and y from 145. The overlapsRect pairs differ by one pixel at an
        // edge.
        assertEquals(Arrays.asList(false, true, true, false, false, true),
                Arrays.asList(icon.containsPoint(300, 150, 100), icon.containsPoint(301, 150, 100), icon.containsPoint(399, 150, 100),
                        icon.containsPoint(400, 150, 100), icon.containsPoint(350, 119, 100), icon.containsPoint(350, 120, 100)));
        assertEquals(Arrays.asList(false, true, true, false),
                Arrays.asList(icon.overlaps(285, 150, 100), icon.overlaps(286, 150, 100), icon.overlaps(414, 150, 100),
                        icon.overlaps(415, 150, 100)));
        assertEquals(Arrays.asList(false, true, true, false, false, true),
                Arrays.asList(icon.containsPointHalf(325, 170, 100), icon.containsPointHalf(326, 170, 100),
                        icon.containsPointHalf(374, 170, 100), icon.containsPointHalf(375, 170, 100),
                        icon.containsPointHalf(350, 144, 100), icon.containsPointHalf(350, 145, 100)));
        assertEquals(Arrays.asList(false, true, false, true),
                Arrays.asList(icon.overlapsRect(new int[] {380, 139, 10, 10}), icon.overlapsRect(new int[] {379, 150, 10, 10}),
                        icon.overlapsRect(new int[] {310, 100, 10, 39}), icon.overlapsRect(new int[] {310, 100, 11, 40})));

        IconSlot tray = icon(4);
        int home = tray.targetX;
        // A tray icon reset away from the tray row (y 200) stays where it was put. Reset on the
        // tray row (y 270), it slides back to targetX.
        tray.resetTo(home + 100, 200);
        ticks(5);
        assertEquals(home + 100, tray.posX);
        tray.resetTo(home + 100, 270);
        waitFor("the icon to slide home", () -> tray.posX == home && !tray.moving);
    }

    @Test
    public void colourButtonAndDigitFontsKeepTheirGivenSizeColourAndAlignment() {
        // start() is needed for the MIDP display and fontRenderer. The image starts black because
        // fillRect uses the Graphics default colour.
        start();
        Image image = Image.createImage(200, 60);
        Graphics g = image.getGraphics();
        g.fillRect(0, 0, 200, 60);
        ButtonWidget button = new ButtonWidget(10, 20, 50, 30, 0xff0000, 0x0000ff);
        // A press inside the button's 50x30 box returns true, and the pressed button then paints
        // its second colour, 0x0000ff.
        assertTrue(button.press(30, 45));
        button.paint(g);
        FontRenderer font = menu().fontRenderer;
        // "1" measures 17 px. Drawn right-aligned at x 150, it paints white at 145 and leaves 160
        // black.
        assertEquals(17, font.measureText("1", 0));
        font.drawText("1", g, 150, 0, 2, 2);
        int[] rgb = new int[3];
        image.getRGB(rgb, 0, 3, 12, 22, 1, 1);
        image.getRGB(rgb, 1, 3, 145, 5, 1, 1);
        image.getRGB(rgb, 2, 3, 160, 5, 1, 1);
        assertEquals(0x0000ff, rgb[0] & 0xffffff);
        assertEquals("right-aligned digits end at their anchor", Arrays.asList(0xffffff, 0), Arrays.asList(rgb[1] & 0xffffff, rgb[2] & 0xffffff));
    }

    private static int activeBalls() {
        int active = 0;
        for (Ball ball : level().balls) {
            active += ball.active ? 1 : 0;
        }
        return active;
    }

    /**
     * startLevel reloads level 1 for every call, so the effects do not add up. balls[0] is the
     * shot ball, returned as soon as the icon is used.
     */
    private static Ball useIcon(int slot, int x, int y) {
        startLevel(1);
        placeIcon(slot, x, y);
        shoot(-100, 0);
        waitFor("the ball to meet icon " + slot, () -> !icon(slot).active);
        return level().balls[0];
    }

    @Test
    public void iconEffectsOnARollingBall() {
        // Icons 2 and 3 put the ball into states 1 and 2, with target angles 0 and 180. Icons 4
        // and 5 give two and three active balls at once, while 6 and 7 reach those counts a little
        // later.
        Ball arc = useIcon(2, 300, 119);
        assertEquals(Arrays.asList((byte) 1, 0), Arrays.asList(get(arc, "state"), get(arc, "targetAngle")));
        arc = useIcon(3, 300, 119);
        assertEquals(Arrays.asList((byte) 2, 180), Arrays.asList(get(arc, "state"), get(arc, "targetAngle")));
        useIcon(4, 300, 119);
        assertEquals(2, activeBalls());
        useIcon(5, 300, 119);
        assertEquals(3, activeBalls());
        useIcon(6, 300, 119);
        waitFor("a second ball in a row", () -> activeBalls() == 2);
        useIcon(7, 300, 119);
        waitFor("three balls in a row", () -> activeBalls() == 3);
        // Icons 8 and 10 set state 3, icon 9 raises power above 35, and icon 11 at x 560 removes
        // the ball while its blast knocks all three pins.
        assertEquals((byte) 3, (byte) get(useIcon(8, 300, 119), "state"));
        assertTrue(useIcon(9, 300, 119).power > 35);
        assertEquals((byte) 3, (byte) get(useIcon(10, 300, 119), "state"));
        Ball bombed = useIcon(11, 560, 119);
        assertFalse(bombed.active);
        waitFor("the blast to knock the pins down", () -> (int) get(level(), "pinsHit") == 3);

        // Three ticks after icon 1 is used, the ball stands at x 328.
        Ball directed = useIcon(1, 300, 119);
        ticks(3);
        assertEquals(328, directed.posX);

        startLevel(1);
        placeIcon(2, 150, 80);
        int camera = level().cameraX;
        // Turning icon 2 to 300 before the shot must still let the ball leave its arc, back in
        // state 0 with some power left.
        drag(160 + camera, 90, 210 + camera, 58);
        assertEquals(300, icon(2).angle);
        shoot(-100, 0);
        Ball arcing = level().balls[0];
        waitFor("the ball to meet the parabola", () -> !icon(2).active);
        waitFor("the ball to leave its arc", () -> (byte) get(arcing, "state") == 0 && arcing.power > 0);
        key(-7);
    }
}
