/*
 * Checks the start from a fresh memory record store, the level select on that store, and exit.
 * Name order matters: job01 reads the first frames and the empty store, and job14 ends the MIDlet,
 * so it runs last. Each test either calls start() or reaches the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/** Jobs 1, 6 and 14, in their own JVM: the host starts the MIDlet on a fresh record store, and Exit ends it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartExitTest extends GameHost {

    /**
     * A fresh store already holds a high-score record of 15 zero ints. Between frames 20 and 35
     * the centre must paint 0x2050a0. From frame 42 it must show the top-left colour of
     * splash.jpg. After frame 60 the main menu must be up, with logo released and button images
     * loaded.
     */
    @Test
    public void job01StartShowsLogoThenSplashThenMainMenu() throws Exception {
        start();
        assertArrayEquals(new int[15], storedHighScores());
        assertArrayEquals(new int[15], midlet.highScores);
        MenuScreen menu = menu();
        assertEquals(0, menu.screenState);
        waitFor("the logo's half time", () -> canvas.frameCount >= 20);
        assertTrue(canvas.frameCount < 35);
        assertEquals(0x2050a0, pixel(320, 180));
        waitFor("the splash background", () -> canvas.frameCount >= 42);
        assertEquals(0, menu.screenState);
        int[] splash = new int[1];
        Image.createImage("/res/menu/splash.jpg").getRGB(splash, 0, 1, 0, 0, 1, 1);
        assertEquals(splash[0] & 0xffffff, pixel(320, 180));
        waitFor("the main menu", () -> menu.screenState == 1);
        assertNull(menu.logo);
        assertTrue(canvas.frameCount > 60);
        assertNotNull(menu.playButton.images[0]);
    }

    @Test
    public void job01StartWithAStoreThatCannotOpenKeepsZeroScores() {
        start();
        Common host = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager store = host.getRecordStoreManager();
        // Every call on this record store manager throws RecordStoreException. A MIDlet built now
        // must still start with 15 zero scores. The finally block puts the real manager back for
        // later tests.
        host.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(RecordStoreManager.class.getClassLoader(),
                new Class<?>[] {RecordStoreManager.class}, (proxy, method, args) -> {
                    throw new RecordStoreException("cannot open");
                }));
        try {
            assertArrayEquals(new int[15], new BowlingWizardMidlet().highScores);
        } finally {
            host.setRecordStoreManager(store);
        }
    }

    @Test
    public void job06LevelSelectStartsOnlyOpenLevels() throws Exception {
        toMainMenu();
        tap(menu().playButton);
        // Three levels are open. A tap on cell 4 queues nothing and keeps the menu, while a tap on
        // cell 3 queues an action that opens level 3.
        assertEquals(3, menu().lockedLevel);
        assertEquals(3, storedOpenLevels());
        tapLevelCell(4);
        ticks(5);
        assertEquals(0, canvas.screen);
        assertEquals(0, menu().pendingAction);
        tap(menu().homeButton);
        assertEquals(1, menu().screenState);
        tap(menu().playButton);
        tapLevelCell(3);
        assertTrue(menu().pendingAction > 0);
        waitFor("level 3", () -> canvas.screen == 1);
        assertEquals(3, (int) get(level(), "currentLevel"));
    }

    @Test
    public void job14ExitEndsTheMidlet() {
        toMainMenu();
        // Four '8' presses must land the selection on item 5, and '5' chooses it, which must make
        // the host drop this MIDlet.
        key('8');
        key('8');
        key('8');
        key('8');
        assertEquals(5, menu().selectedItem);
        key('5');
        waitFor("the host to drop the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
