/*
 * Each test drives the MIDlet that GameHost started, through its taps, drags and keys, and checks
 * menu fields directly and level fields by reflection through get. Before every test the menu is
 * reached again and sound and vibrate are set on. The MIDlet lives for the whole JVM, so its
 * stored scores, open levels and screen carry from test to test, and the tests run in name order.
 * Vibration is counted by GameHost's device proxy, sound by TestSoundDevice.clipStarts, and pixel
 * paints the canvas into an offscreen 640x360 image before it reads a colour.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test for each job of shared/jobs.md but start, level select and exit (StartExitTest), played
 * through the canvas of the MIDlet that the host started. In name order: job 2 builds the level
 * screen while sound is on, as a first game does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends GameHost {
    /**
     * Expected at (320,335) and (320,351) in the help panel when the arrow at that point is drawn;
     * PANEL_BACKGROUND is expected there when it is not.
     */
    private static final int ARROW = 0xf0f0f0;
    private static final int PANEL_BACKGROUND = 0x305040;

    /**
     * toMainMenu brings the game back from wherever the last test left it: a level, level select
     * or another menu screen. Setting both flags here keeps job03's switched-off settings from
     * reaching later tests.
     */
    @Before
    public void soundAndVibrateOn() {
        toMainMenu();
        menu().soundOn = true;
        menu().vibrateOn = true;
    }

    /**
     * Screen states as these asserts pin them: 2 options, 3 help, 4 about, 5 level select. '#'
     * leaves the first three, and homeButton leaves level select.
     */
    @Test
    public void job02MainMenuReachesEachScreenAndContinue() {
        tap(menu().optionButton);
        assertEquals(2, menu().screenState);
        key('#');
        tap(menu().helpButton);
        assertEquals(3, menu().screenState);
        key('#');
        tap(menu().aboutButton);
        assertEquals(4, menu().screenState);
        key('#');
        tap(menu().playButton);
        assertEquals(5, menu().screenState);
        tap(menu().homeButton);
        assertEquals(1, menu().screenState);
        // Two '8' presses and one '2' move the menu selection, and '5' chooses the item reached,
        // which must be options (state 2).
        key('8');
        key('8');
        key('2');
        key('5');
        assertEquals(2, menu().screenState);

        // startLevel leaves options with '#' and opens level 2, which is open on a fresh store
        // (StartExitTest job06 finds three open levels). Key -7 opens the expanded menu over the
        // level. Continue must resume level 2 rather than reload it, so the icon placed before
        // keeps its posY of 119.
        startLevel(2);
        placeIcon(0, 300, 119);
        key(-7);
        assertTrue(menu().menuExpanded);
        tap(menu().continueButton);
        assertEquals(1, canvas.screen);
        assertEquals(2, (int) get(level(), "currentLevel"));
        assertEquals(119, icon(0).posY);
    }

    @Test
    public void job03OptionsToggleSoundAndVibrate() {
        // Tapping soundOnButton clears soundOn, and tapping soundOffButton sets it again. The key
        // pairs that follow switch vibrate off and then sound off.
        tap(menu().optionButton);
        tap(menu().soundOnButton);
        assertFalse(menu().soundOn);
        tap(menu().soundOffButton);
        assertTrue(menu().soundOn);
        key('8');
        key('5');
        assertFalse(menu().vibrateOn);
        key('2');
        key('5');
        assertFalse(menu().soundOn);
        tap(menu().homeButton);
        assertEquals(1, menu().screenState);

        // Both baselines are read after sound and vibrate are off. The turn uses icon 0 and knocks
        // three pins, which with the settings on would vibrate (job07) and play the icon-hit sound
        // (job08), so both counts must stay the same.
        int vibrated = vibrations.get();
        int sounds = TestSoundDevice.clipStarts.get();
        startLevel(1);
        placeIcon(0, 300, 119);
        shoot(-100, 0);
        awaitTurnEnd();
        assertFalse(icon(0).active);
        assertEquals(3, (int) get(level(), "pinsHit"));
        assertEquals(vibrated, vibrations.get());
        assertEquals(sounds, TestSoundDevice.clipStarts.get());
    }

    @Test
    public void job04HelpScrollsWithinItsPanel() {
        tap(menu().helpButton);
        ButtonWidget panel = menu().helpPanel;
        int top = panel.top;
        // lowest is the furthest labelY can scroll up: the panel top minus how much taller the
        // text is than the panel. For a text 250 px taller, the second drag would reach top - 400
        // and is held at top - 250.
        int lowest = top - (menu().helpText.getHeight() - panel.height);
        assertEquals(top, panel.labelY);
        // At rest only the lower arrow point shows ARROW. After 100 px of scrolling both points
        // do, and at the bottom limit only the upper one does.
        assertEquals(PANEL_BACKGROUND, pixel(320, 335));
        assertEquals(ARROW, pixel(320, 351));
        // Drags add up: the second drag starts from top - 100, and the long downward drag must
        // clamp back to exactly top.
        drag(320, 300, 320, 200);
        assertEquals(top - 100, panel.labelY);
        assertEquals(ARROW, pixel(320, 335));
        assertEquals(ARROW, pixel(320, 351));
        drag(320, 300, 320, 0);
        assertEquals(lowest, panel.labelY);
        assertEquals(ARROW, pixel(320, 335));
        assertEquals(PANEL_BACKGROUND, pixel(320, 351));
        drag(320, 100, 320, 700);
        assertEquals(top, panel.labelY);
        tap(menu().homeButton);
        assertEquals(1, menu().screenState);
    }

    @Test
    public void job05AboutShowsItsPicture() {
        tap(menu().aboutButton);
        assertEquals(4, menu().screenState);
        // The about picture must paint 0xa08040 at (320,190). Moving or changing that image
        // changes this pixel.
        assertEquals(0xa08040, pixel(320, 190));
        tap(menu().homeButton);
        assertEquals(1, menu().screenState);
    }

    @Test
    public void job07AimAndShootKnocksThePins() {
        startLevel(1);
        GameLevel level = level();
        int vibrated = vibrations.get();
        // These are the same ball coordinates that shoot uses. The press, drag and release are
        // sent one by one so that the aim can be checked between them.
        int ballX = launchX() + level.cameraX + 18;
        int ballY = launchY() + 19;
        canvas.pointerPressed(ballX + 7, ballY + 6);
        canvas.pointerDragged(ballX - 100, ballY);
        // A pull straight to the left gives aimAngle 0, a shot to the right. The 100 px pull moves
        // the ball back only 30 px from launchX.
        assertTrue(get(level, "aiming"));
        assertEquals(Short.valueOf((short) 0), get(level, "aimAngle"));
        assertEquals(launchX() - 30, level.balls[0].posX);
        canvas.pointerReleased(ballX - 100, ballY);
        waitFor("three pins down", () -> (int) get(level, "pinsHit") == 3);
        // Three pins give a turn score of 300, and their hits must call vibrate at least once.
        assertEquals(300, ((int[]) get(level, "levelScores"))[0]);
        assertTrue(vibrations.get() > vibrated);

        // Holding '5' for 120 ticks must still find the turn rolling (state 1) with power above
        // 15. Once the key is released, the turn ends in state 2, the end screen, because all pins
        // are down.
        canvas.keyPressed('5');
        ticks(120);
        assertEquals(1, (int) get(level, "state"));
        assertTrue(level.balls[0].power > 15);
        canvas.keyReleased('5');
        waitFor("the end of the turn", () -> (int) get(level, "state") == 2);
    }

    @Test
    public void job08IconsArePlacedTurnedReturnedAndUsed() {
        startLevel(1);
        // A tap at (600,320) moves every tray icon 200 px left, and a tap at (30,320) moves them
        // back. The waits also need moving to be false, so a slide must settle exactly on its
        // target.
        int home = icon(0).targetX;
        tap(600, 320);
        waitFor("the tray to scroll", () -> icon(0).posX == home - 200 && !icon(0).moving);
        tap(30, 320);
        waitFor("the tray to scroll back", () -> icon(0).posX == home && !icon(0).moving);

        placeIcon(0, 300, 119);
        assertEquals(300, icon(0).posX);
        assertEquals(119, icon(0).posY);
        // Icon 1, dropped at y 10, is held at y 65. A drag from inside its corner turns it to
        // angle 300, and a drag from its middle down onto the tray sends it back to its tray place
        // at y 270 with its angle reset to 90.
        placeIcon(1, 500, 10);
        IconSlot turned = icon(1);
        assertEquals(65, turned.posY);
        int camera = level().cameraX;
        drag(turned.posX + 10 + camera, turned.posY + 10, turned.posX + 60 + camera, turned.posY - 22);
        assertEquals(300, turned.angle);
        drag(turned.posX + 50 + camera, turned.posY + 50, 300, 320);
        waitFor("the icon back in its tray place", () -> turned.posY == 270 && turned.posX == turned.targetX && !turned.moving);
        assertEquals(90, turned.angle);

        // Only icon 0 is left on the map. The shot must use it, and the hit must start exactly one
        // clip.
        int sounds = TestSoundDevice.clipStarts.get();
        shoot(-100, 0);
        waitFor("the ball to use the icon", () -> !icon(0).active);
        waitFor("the icon-hit sound", () -> TestSoundDevice.clipStarts.get() == sounds + 1);
        awaitTurnEnd();
    }

    @Test
    public void job09MapScrollsWithinBoundsAndCameraFollowsTheBall() {
        startLevel(1);
        GameLevel level = level();
        // leftmost is the lowest cameraX, where the map's right edge stays 20 px inside the 640 px
        // screen: for a 900 px map it is -280. cameraX cannot go above 50. The waits allow for the
        // camera easing toward its limit.
        int leftmost = 640 - 20 - (Integer) get(level, "mapWidth");
        drag(400, 200, 200, 200);
        waitFor("the map held at its right end", () -> level.cameraX == leftmost);
        drag(200, 200, 600, 200);
        waitFor("the map back at its left end", () -> level.cameraX == 50);
        shoot(-100, 0);
        // While the ball rolls, the camera must follow it past -100.
        waitFor("the camera following the ball", () -> level.cameraX < -100);
        awaitTurnEnd();
    }

    @Test
    public void job10TurnEndClearsOrRetries() throws Exception {
        startLevel(1);
        // With icon 1 in its path, the straight shot leaves pins standing: the level reloads in
        // state 0 with one failure counted, the ball back at launchX, and icon 1 active again and
        // sliding back to the tray.
        placeIcon(1, 300, 119);
        shoot(-100, 0);
        awaitTurnEnd();
        GameLevel level = level();
        assertEquals(0, (int) get(level, "state"));
        assertEquals(1, (int) (byte) get(level, "failedAttempts"));
        assertEquals(launchX(), level.balls[0].posX);
        assertTrue(icon(1).active);
        waitFor("the used icon back in the tray", () -> icon(1).posY == 270 && icon(1).posX == icon(1).targetX);

        shoot(-100, 0);
        awaitTurnEnd();
        assertEquals(2, (int) get(level, "state"));
        assertTrue(get(level, "levelWon"));
        // The stored score need only be at least this turn's score, because an earlier test in
        // this JVM may have stored a higher score for level 1.
        int score = ((int[]) get(level, "levelScores"))[0];
        assertTrue(score > 0);
        assertTrue(storedHighScores()[0] >= score);
    }

    @Test
    public void job11EndScreenLeadsOn() {
        clearLevel(1);
        // After a win, the tap at (143,295) starts the next level. After a loss the same tap
        // retries the level. shoot(0, 100) pulls down, so the ball goes up, away from the pins,
        // and three such shots lose level 2.
        tap(143, 295);
        assertEquals(2, (int) get(level(), "currentLevel"));
        assertEquals(0, (int) get(level(), "state"));
        for (int attempt = 0; attempt < 3; attempt++) {
            shoot(0, 100);
            awaitTurnEnd();
        }
        assertEquals(2, (int) get(level(), "state"));
        assertFalse(get(level(), "levelWon"));
        tap(143, 295);
        assertEquals(0, (int) get(level(), "state"));
        assertEquals(2, (int) get(level(), "currentLevel"));
        shoot(-100, 0);
        awaitTurnEnd();
        // After a win, the tap at (503,295) returns to the main menu with its menu collapsed.
        tap(503, 295);
        assertEquals(0, canvas.screen);
        assertEquals(1, menu().screenState);
        assertFalse(menu().menuExpanded);
    }

    @Test
    public void job12PauseScreen() {
        startLevel(1);
        // (28,28) opens pause (state 3). Its buttons at y 174 are, from left: resume, which keeps
        // the level as it was; restart, which puts the placed icon back at tray y 270; level
        // select (menu state 5); and main menu.
        tap(28, 28);
        assertEquals(3, (int) get(level(), "state"));
        tap(135, 174);
        assertEquals(0, (int) get(level(), "state"));
        placeIcon(0, 300, 119);
        tap(28, 28);
        tap(260, 174);
        assertEquals(0, (int) get(level(), "state"));
        assertEquals(270, icon(0).posY);
        tap(28, 28);
        tap(385, 174);
        assertEquals(0, canvas.screen);
        assertEquals(5, menu().screenState);
        tapLevelCell(1);
        waitFor("level 1", () -> canvas.screen == 1);
        tap(28, 28);
        tap(510, 174);
        waitFor("the main menu", () -> canvas.screen == 0 && menu().screenState == 1);
    }

    @Test
    public void job13InterruptionStopsTheGameUntilATouch() {
        startLevel(1);
        GameLevel level = level();
        Display display = Display.getDisplay(midlet);
        // Showing another Displayable hides the canvas, and the level must then wait for a touch.
        display.setCurrent(new Form("call"));
        waitFor("the prompt", () -> get(level, "waitingForTouch"));
        display.setCurrent(canvas);
        // canvas.frameCount keeps rising (ticks waits on it) while the level's own frameCounter
        // stays still, so the level is held while the canvas loop runs. The prompt paints 0xf0f0f0
        // at the centre, and one tap there lets the level go on.
        int frame = get(level, "frameCounter");
        ticks(5);
        assertEquals(frame, (int) get(level, "frameCounter"));
        assertEquals(0xf0f0f0, pixel(320, 180));
        tap(320, 180);
        assertFalse(get(level, "waitingForTouch"));
        ticks(2);
        assertTrue((int) get(level, "frameCounter") > frame);
        key(-7);
        waitFor("the main menu", () -> canvas.screen == 0 && menu().screenState == 1);
    }

    @Test
    public void job15RecordsAreReadBackAtTheNextStart() throws Exception {
        // Clearing level 1 makes sure a non-zero score is stored. Nulling highScores forces
        // getHighScores to read the record store again, and that read must give back the same
        // array.
        clearLevel(1);
        int[] kept = midlet.highScores.clone();
        assertTrue(kept[0] > 0);
        midlet.highScores = null;
        midlet.getHighScores();
        assertArrayEquals(kept, midlet.highScores);
        assertEquals(storedOpenLevels(), midlet.getLockedLevel());
    }

    @Test
    public void job16VibrateCallsTheDeviceOnlyWhenVibrateIsOn() {
        // The captured System.out must hold one "DeviceControl.startVibra 100 1000" for the two
        // calls, so only the call with vibrateOn set may reach the device. split with limit -1
        // keeps trailing empty parts: one match at the very end gives ["...", ""], a count of 2 -
        // 1 = 1. The finally block restores System.out even if vibrate throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            menu().vibrateOn = false;
            midlet.vibrate();
            menu().vibrateOn = true;
            midlet.vibrate();
        } finally {
            System.setOut(out);
        }
        assertEquals(1, printed.toString().split("DeviceControl.startVibra 100 1000", -1).length - 1);
    }
}
