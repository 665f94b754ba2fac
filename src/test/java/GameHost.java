import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Test helper: MicroEmulator starts BowlingWizardMidlet headless, once per JVM, and the tests
 * play it through the GameCanvas that the MIDlet made, as a player's touches and keys would.
 */
class GameHost {
    static BowlingWizardMidlet midlet;
    static GameCanvas canvas;
    /** Display.vibrate calls that reached the host's device. */
    static final AtomicInteger vibrations = new AtomicInteger();

    static synchronized void start() {
        if (canvas != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "640", "360", "BowlingWizardMidlet"}));
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet's canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof BowlingWizardMidlet
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
        midlet = (BowlingWizardMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.incrementAndGet();
                    }
                    return method.invoke(device, args);
                }));
    }

    static MenuScreen menu() {
        return canvas.scene;
    }

    static GameLevel level() {
        return canvas.playScreen;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the canvas's loop has run n more ticks. */
    static void ticks(int n) {
        int target = canvas.frameCount + n;
        waitFor(n + " ticks", () -> canvas.frameCount >= target);
    }

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }

    static void tap(ButtonWidget button) {
        tap(button.left + button.width / 2, button.top + button.height / 2);
    }

    static void drag(int fromX, int fromY, int toX, int toY) {
        canvas.pointerPressed(fromX, fromY);
        canvas.pointerDragged((fromX + toX) / 2, (fromY + toY) / 2);
        canvas.pointerDragged(toX, toY);
        canvas.pointerReleased(toX, toY);
    }

    /** A key press that the loop sees for two ticks, then its release. */
    static void key(int code) {
        canvas.keyPressed(code);
        ticks(2);
        canvas.keyReleased(code);
    }

    static void toMainMenu() {
        start();
        waitFor("the end of the splash", () -> menu().screenState != 0);
        if (canvas.screen == 1) {
            key(-7);
        } else if (menu().screenState == 5) {
            tap(menu().homeButton);
        } else if (menu().screenState != 1) {
            key('#');
        }
        waitFor("the main menu", () -> canvas.screen == 0 && menu().screenState == 1);
    }

    /** From the main menu, through level select, into level n (1-based). */
    static void startLevel(int n) {
        toMainMenu();
        tap(menu().playButton);
        tapLevelCell(n);
        waitFor("level " + n, () -> canvas.screen == 1 && (Integer) get(level(), "currentLevel") == n);
        waitFor("aiming", () -> (Integer) get(level(), "state") == 0 && level().bottomBarOffset == 0);
    }

    static void tapLevelCell(int n) {
        tap(100 + (n - 1) % 5 * 90 + 32, 88 + (n - 1) / 5 * 80 + 32);
    }

    static int launchX() {
        return (Integer) get(level(), "launchX");
    }

    static int launchY() {
        return (Integer) get(level(), "launchY");
    }

    /** Presses on the ball at the launch point and pulls it away from the direction of the shot. */
    static void shoot(int pullX, int pullY) {
        int ballX = launchX() + level().cameraX + 18;
        int ballY = launchY() + 19;
        drag(ballX + 7, ballY + 6, ballX + pullX, ballY + pullY);
    }

    /**
     * Waits for the end of the turn that the shot started, and for the tick that ended it to
     * finish: a third failure passes through state 0 (loadLevel) on its way to the end screen.
     */
    static void awaitTurnEnd() {
        waitFor("the roll", () -> (Integer) get(level(), "state") == 1);
        waitFor("the end of the turn", () -> (Integer) get(level(), "state") != 1);
        ticks(2);
    }

    static IconSlot icon(int slot) {
        return ((IconSlot[]) get(level(), "iconSlots"))[slot];
    }

    /**
     * Scrolls the tray until the icon is in view, then drags it onto the map so that its top-left
     * corner lands at the world point (x, y).
     */
    static void placeIcon(int slot, int x, int y) {
        IconSlot icon = icon(slot);
        while (icon.targetX > 480) {
            int before = icon.targetX;
            tap(600, 320);
            waitFor("the tray to scroll", () -> icon.targetX < before && icon.posX == icon.targetX);
        }
        drag(icon.posX + 60, icon.posY + 40, x + 50 + level().cameraX, y + 45);
    }

    /** Plays level n with a straight shot, which knocks all its pins down. */
    static void clearLevel(int n) {
        startLevel(n);
        shoot(-100, 0);
        awaitTurnEnd();
        assertTrue("level " + n + " cleared", get(level(), "levelWon"));
    }

    /** The colour that the canvas paints at (x, y). */
    static int pixel(int x, int y) {
        Image image = Image.createImage(640, 360);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int[] storedHighScores() throws Exception {
        RecordStore store = RecordStore.openRecordStore("STARSCORE", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        int[] scores = new int[in.available() / 4];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = in.readInt();
        }
        return scores;
    }

    static int storedOpenLevels() throws Exception {
        RecordStore store = RecordStore.openRecordStore("LOCKEDLEVEL", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record[0];
    }
}
