/*
 * Runs the game's MIDP canvas: a background thread ticks about every 35 ms, feeds the last key
 * into the active screen, advances menu or level logic, then repaints. The int screen chooses
 * between the MenuScreen (0) and the GameLevel (1), and every callback dispatches on it. In menu
 * mode this canvas also draws the menu and hit-tests touches itself, reading and writing
 * MenuScreen fields directly. Key events only store a normalized code in pendingKey, and the loop
 * thread consumes it. So input and logic stay on one thread while paint runs on the UI thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    BowlingWizardMidlet midlet;
    /**
     * Static, so one FontRenderer is built for the first canvas and reused by any later one.
     */
    private static FontRenderer fontRenderer;
    MenuScreen scene;
    GameLevel playScreen;
    private Thread loopThread;
    private long frameStart;
    /**
     * 0 runs the menu and 1 runs the GameLevel in playScreen; run, paint and every input callback
     * switch on it.
     */
    int screen;
    /**
     * width/height are a fixed 640x360 design size, while viewWidth/viewHeight hold the real
     * canvas size read at construction.
     */
    int width;
    int height;
    /**
     * Latest normalized key code, written by keyPressed/keyReleased and read by the loop; 0 means
     * no key.
     */
    int pendingKey = 0;
    /**
     * Counts loop ticks from start; the splash timing in run and paint compares against it.
     */
    int frameCount;
    int leftKey = 6;
    int rightKey = 7;
    int viewWidth;
    int viewHeight;
    /**
     * Set to the 1-based number of the chosen level (selectedLevel + 1) just before play starts.
     */
    int levelToStart;

    public GameCanvas(BowlingWizardMidlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        viewWidth = getWidth();
        viewHeight = getHeight();
        width = 640;
        height = 360;
        if (scene == null) {
            if (fontRenderer == null) {
                fontRenderer = new FontRenderer();
            }
            scene = new MenuScreen(this, fontRenderer);
        }
        // Images are loaded before the loop thread starts, so the first tick and paint find them
        // ready.
        scene.loadImages();
        loopThread = new Thread(this);
        loopThread.start();
    }

    public final void run() {
        Thread thread = Thread.currentThread();
        // The loop runs only while loopThread still refers to this thread.
        while (thread == loopThread) {
            frameStart = System.currentTimeMillis();
            try {
                frameCount++;
                switch (screen) {
                    case 0:
                        scene.keyPressed(pendingKey);
                        // The menu consumes a key once per press; in play the key is left set, so
                        // a held key is handled every tick until keyReleased clears it.
                        pendingKey = 0;
                        break;
                    case 1:
                        playScreen.handleKey(pendingKey);
                        break;
                }
                switch (screen) {
                    case 0:
                        MenuScreen menu = scene;
                        switch (menu.screenState) {
                            case 0:
                                // After 60 ticks of splash (about 2.1 s at 35 ms) the splash
                                // images are dropped and the main menu shown; paint has already
                                // switched from logo to background at tick 40.
                                if (menu.game.frameCount > 60) {
                                    menu.logo = null;
                                    menu.background = null;
                                    menu.setScreen(1);
                                }
                                break;
                            case 5:
                                GameCanvas game;
                                // pendingAction is a countdown that keeps the loading image
                                // visible; e.g. 3 becomes 2 on one tick and 1 on the next, and
                                // that tick starts the level. A value of 1 decrements straight to
                                // 0, so a level starts only from 2 or more.
                                if (menu.pendingAction > 0) {
                                    menu.pendingAction--;
                                    if (menu.pendingAction == 1) {
                                        menu.game.levelToStart = menu.selectedLevel + 1;
                                        game = menu.game;
                                        // The GameLevel is created on first use and reused for
                                        // later levels; startLevel reinitializes it.
                                        if (game.playScreen == null) {
                                            game.playScreen = new GameLevel(game.midlet, game);
                                        }
                                        game.playScreen.startLevel();
                                        // Marks that a game has been played, so the main menu then
                                        // paints and accepts the continue button.
                                        game.scene.menuExpanded = true;
                                        game.screen = 1;
                                        menu.pendingAction = 0;
                                    }
                                }
                                break;
                        }
                        break;
                    case 1:
                        playScreen.update();
                        break;
                }
                repaint();
                // frameStart is reused to hold this tick's elapsed time; the sleep pads each tick
                // to at least 35 ms, and slower ticks run without delay.
                frameStart = System.currentTimeMillis() - frameStart;
                if (frameStart < 35L) {
                    Thread.sleep(35L - frameStart);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public final void paint(Graphics gfx) {
        switch (screen) {
            case 0:
                MenuScreen menu = scene;
                gfx.setFont(menu.font);
                switch (menu.screenState) {
                    case 0:
                        if (menu.game.frameCount < 40) {
                            gfx.setColor(0xffffff);
                            gfx.fillRect(0, 0, menu.screenWidth, menu.screenHeight);
                            // Anchors are standard Graphics flags: 3 centres the image on the
                            // point and 20 places its top-left corner there.
                            gfx.drawImage(menu.logo, menu.screenWidth >> 1, menu.screenHeight >> 1, 3);
                            break;
                        }
                        if (menu.background != null) {
                            gfx.drawImage(menu.background, 0, 0, 20);
                        }
                        break;
                    case 1:
                        gfx.drawImage(menu.background, 0, 0, 20);
                        gfx.drawImage(menu.menuLogo0, 24, 11, 20);
                        gfx.drawImage(menu.menuLogo1, 0, menu.screenHeight - menu.menuLogo1.getHeight(), 20);
                        if (menu.menuExpanded) {
                            menu.continueButton.paint(gfx);
                        }
                        menu.playButton.paint(gfx);
                        menu.optionButton.paint(gfx);
                        menu.helpButton.paint(gfx);
                        menu.aboutButton.paint(gfx);
                        menu.exitButton.paint(gfx);
                        break;
                    case 2:
                        gfx.drawImage(menu.menuBg2, 0, 0, 20);
                        gfx.drawImage(menu.optionButton.images[0], menu.screenWidth >> 1, 38, 3);
                        if (menu.soundOn) {
                            menu.soundOnButton.paint(gfx);
                        } else {
                            menu.soundOffButton.paint(gfx);
                        }
                        if (menu.vibrateOn) {
                            menu.vibrateOnButton.paint(gfx);
                        } else {
                            menu.vibrateOffButton.paint(gfx);
                        }
                        menu.homeButton.paint(gfx);
                        break;
                    case 3:
                        gfx.drawImage(menu.menuBg2, 0, 0, 20);
                        gfx.drawImage(menu.helpButton.images[0], menu.screenWidth >> 1, 38, 3);
                        // Clip to the help panel (5 px extra above) so the scrolled help image
                        // only shows inside it, then reset the clip to the full screen.
                        gfx.setClip(menu.helpPanel.left, menu.helpPanel.top - 5, menu.helpPanel.width, menu.helpPanel.height + 5);
                        gfx.drawImage(menu.helpText, menu.helpPanel.labelX, menu.helpPanel.labelY, 20);
                        gfx.setClip(0, 0, menu.screenWidth, menu.screenHeight);
                        // Up arrow appears once the text has been scrolled up past the panel top.
                        if (menu.helpPanel.labelY < menu.helpPanel.top) {
                            gfx.drawImage(menu.upArrow, menu.screenWidth >> 1, menu.screenHeight - 25, 3);
                        }
                        // Down arrow appears while text remains below; e.g. top 60, panel height
                        // 200, text height 500 shows it while labelY > -240.
                        if (menu.helpPanel.labelY + (menu.helpText.getHeight() - menu.helpPanel.height) > menu.helpPanel.top) {
                            gfx.drawImage(menu.downArrow, menu.screenWidth >> 1, menu.screenHeight - 9, 3);
                        }
                        menu.homeButton.paint(gfx);
                        break;
                    case 4:
                        gfx.drawImage(menu.menuBg2, 0, 0, 20);
                        gfx.drawImage(menu.aboutButton.images[0], menu.screenWidth >> 1, 38, 3);
                        if (menu.aboutLogo != null) {
                            gfx.drawImage(menu.aboutLogo, menu.screenWidth >> 1, (menu.screenHeight >> 1) + 10, 3);
                        }
                        menu.homeButton.paint(gfx);
                        break;
                    case 5:
                        gfx.drawImage(menu.levelBg, 0, 0, 20);
                        // While the level-start countdown runs only the loading image is drawn,
                        // anchored bottom-centre (33).
                        if (menu.pendingAction != 0) {
                            gfx.setColor(0xffffff);
                            gfx.drawImage(menu.loadingImage, menu.screenWidth >> 1, (menu.screenHeight >> 1) + 10, 33);
                        } else {
                            // The clip is the grid area padded 2 px; cells are laid out from
                            // gridTop, so cells outside gridOriginY..gridOriginY+gridHeight are
                            // cut off.
                            gfx.setClip(menu.gridLeft - 2, menu.gridOriginY - 2, menu.gridWidth + 4, menu.gridHeight + 4);
                            for (byte row = 0; row < menu.gridRows; row++) {
                                for (byte col = 0; col < menu.gridColumns; col++) {
                                    // Cells past levelCount end both loops: row is pushed to
                                    // gridRows so the outer loop exits after the break.
                                    if (row * menu.gridColumns + col >= menu.levelCount) {
                                        row = menu.gridRows;
                                        break;
                                    }
                                    if (menu.selectedLevel == row * menu.gridColumns + col) {
                                        gfx.drawImage(menu.levelButton1, menu.gridLeft + col * menu.cellWidth, menu.gridTop + row * menu.cellHeight, 20);
                                    } else {
                                        gfx.drawImage(menu.levelButton0, menu.gridLeft + col * menu.cellWidth, menu.gridTop + row * menu.cellHeight, 20);
                                    }
                                    // Levels at or past lockedLevel get a different drawText style
                                    // argument (0 instead of 1). The label is centred on the
                                    // button width, 29 px below the cell top.
                                    if (row * menu.gridColumns + col >= menu.lockedLevel) {
                                        menu.fontRenderer.drawText(new StringBuffer().append("").append(row * menu.gridColumns + col + 1).toString(),
                                                gfx, menu.gridLeft + col * menu.cellWidth + (menu.levelButton1.getWidth() >> 1),
                                                menu.gridTop + row * menu.cellHeight + 29, 0, 1);
                                    } else {
                                        menu.fontRenderer.drawText(new StringBuffer().append("").append(row * menu.gridColumns + col + 1).toString(),
                                                gfx, menu.gridLeft + col * menu.cellWidth + (menu.levelButton1.getWidth() >> 1),
                                                menu.gridTop + row * menu.cellHeight + 29, 1, 1);
                                    }
                                }
                            }
                            gfx.setClip(0, 0, menu.screenWidth, menu.screenHeight);
                        }
                        menu.homeButton.paint(gfx);
                        break;
                }
                break;
            case 1:
                playScreen.render(gfx);
                break;
        }
    }

    /**
     * Normalizes every key to one of the MIDP digit codes ('2' 50, '4' 52, '5' 53, '6' 54, '8' 56,
     * '*' 42, '#' 35), so the screens handle only those. Arrow game actions map UP to 50, LEFT to
     * 52, RIGHT to 54 and DOWN to 56; these recurse once, while FIRE loops back as 53. Keys with
     * no mapping leave pendingKey unchanged.
     */
    protected final void keyPressed(int keyCode) {
        while (true) {
            // Codes 6 and 7 match with either sign and are stored as leftKey/rightKey.
            if (Math.abs(keyCode) == 6) {
                pendingKey = leftKey;
                return;
            }
            if (Math.abs(keyCode) == 7) {
                pendingKey = rightKey;
                return;
            }
            if (keyCode == KEY_NUM2) {
                pendingKey = KEY_NUM2;
                return;
            }
            if (keyCode == KEY_NUM4) {
                pendingKey = KEY_NUM4;
                return;
            }
            if (keyCode == KEY_NUM5) {
                pendingKey = KEY_NUM5;
                return;
            }
            if (keyCode == KEY_NUM6) {
                pendingKey = KEY_NUM6;
                return;
            }
            if (keyCode == KEY_NUM8) {
                pendingKey = KEY_NUM8;
                return;
            }
            if (keyCode == KEY_STAR) {
                pendingKey = KEY_STAR;
                return;
            }
            if (keyCode == KEY_POUND) {
                pendingKey = KEY_POUND;
                return;
            }
            switch (getGameAction(keyCode)) {
                case UP:
                    keyPressed(KEY_NUM2);
                    return;
                case LEFT:
                    keyPressed(KEY_NUM4);
                    return;
                case RIGHT:
                    keyPressed(KEY_NUM6);
                    return;
                case DOWN:
                    keyPressed(KEY_NUM8);
                    return;
                case FIRE:
                    keyCode = KEY_NUM5;
                    continue;
                default:
                    return;
            }
        }
    }

    protected final void hideNotify() {
        // Leaving the canvas during play (e.g. an interruption) makes the level show its continue
        // prompt.
        if (screen == 1) {
            playScreen.showContinuePrompt();
        }
    }

    protected final void keyReleased(int keyCode) {
        pendingKey = 0;
    }

    /**
     * Repeats are ignored; in play a held key keeps acting because pendingKey stays set until
     * release.
     */
    protected final void keyRepeated(int keyCode) {
    }

    /**
     * In menu mode a press only records the highlighted item; scene.pointerPressed, called from
     * pointerReleased, then acts on it. Play mode forwards the raw point.
     */
    protected final void pointerPressed(int touchX, int touchY) {
        switch (screen) {
            case 0:
                MenuScreen menu = scene;
                switch (menu.screenState) {
                    case 0:
                        return;
                    case 1:
                        boolean pressedContinue = false;
                        // The continue button is tested only after a game has started, and a hit
                        // on it ends the search.
                        if (menu.menuExpanded && (pressedContinue = menu.continueButton.press(touchX, touchY))) {
                            menu.selectedItem = 0;
                        }
                        if (pressedContinue) {
                            return;
                        }

                        // Buttons are tested in order play, options, help, about, exit; the first
                        // hit sets selectedItem to 1–5 and later ones are skipped.
                        if (!menu.playButton.press(touchX, touchY)) {
                            if (!menu.optionButton.press(touchX, touchY)) {
                                if (!menu.helpButton.press(touchX, touchY)) {
                                    if (!menu.aboutButton.press(touchX, touchY)) {
                                        if (menu.exitButton.press(touchX, touchY)) {
                                            menu.selectedItem = 5;
                                        }
                                    } else {
                                        menu.selectedItem = 4;
                                    }
                                } else {
                                    menu.selectedItem = 3;
                                }
                            } else {
                                menu.selectedItem = 2;
                            }
                        } else {
                            menu.selectedItem = 1;
                        }
                        return;
                    case 2:
                        // Only the button for the current sound state is tested, and likewise for
                        // vibrate; a hit selects row 0 or 1 of the options.
                        if (menu.soundOn) {
                            if (menu.soundOnButton.press(touchX, touchY)) {
                                menu.optionsSelection = 0;
                            }
                        } else if (menu.soundOffButton.press(touchX, touchY)) {
                            menu.optionsSelection = 0;
                        }

                        boolean pressedVibrate;
                        if (menu.vibrateOn) {
                            if (pressedVibrate = menu.vibrateOnButton.press(touchX, touchY)) {
                                menu.optionsSelection = 1;
                            }
                        } else if (pressedVibrate = menu.vibrateOffButton.press(touchX, touchY)) {
                            menu.optionsSelection = 1;
                        }
                        if (pressedVibrate) {
                            return;
                        }

                        menu.homeButton.press(touchX, touchY);
                        return;
                    case 3:
                        if (menu.helpPanel.press(touchX, touchY)) {
                            return;
                        }
                        // A touch in the right-hand 30 px strip, within the panel's height,
                        // records pressY as the start of a drag.
                        if (touchX > menu.screenWidth - 30 && touchY > menu.helpPanel.top && touchY < menu.helpPanel.top + menu.helpPanel.height) {
                            menu.helpPanel.pressY = touchY;
                        }

                        menu.homeButton.press(touchX, touchY);
                        return;
                    case 4:
                        menu.homeButton.press(touchX, touchY);
                        return;
                    case 5:
                        // currentLevel is reset on every press and only set again when a level
                        // cell is hit.
                        menu.currentLevel = -1;
                        if (!menu.homeButton.press(touchX, touchY)) {
                            if (!menu.scrollBar.press(touchX, touchY)) {
                                // Cells are tested only when the touch falls strictly inside the
                                // grid box; each cell's hit area is the button image size at its
                                // grid position.
                                if (touchX > menu.gridLeft && touchX < menu.gridLeft + menu.gridWidth && touchY > menu.gridOriginY && touchY < menu.gridOriginY + menu.gridHeight) {
                                    for (byte row = 0; row < menu.gridRows; row++) {
                                        for (byte col = 0; col < menu.gridColumns; col++) {
                                            if (row * menu.gridColumns + col >= menu.levelCount) {
                                                row = menu.gridRows;
                                                break;
                                            }
                                            if (touchX > menu.gridLeft + col * menu.cellWidth && touchX < menu.gridLeft + col * menu.cellWidth + menu.levelButton1.getWidth() && touchY > menu.gridTop + row * menu.cellHeight && touchY < menu.gridTop + row * menu.cellHeight + menu.levelButton1.getHeight()) {
                                                menu.selectedLevel = row * menu.gridColumns + col;
                                                menu.currentLevel = menu.selectedLevel;
                                                // This break leaves only the column loop; the row
                                                // loop goes on, and rows further down cannot contain
                                                // the same point.
                                                break;
                                            }
                                        }
                                    }

                                }
                            }
                        }
                        return;
                }
                return;
            case 1:
                playScreen.pointerPressed(touchX, touchY);
                return;
        }
    }

    /**
     * Releases carry the real actions: the menu handles them through its own pointerPressed, the
     * level through pointerReleased.
     */
    protected final void pointerReleased(int x, int y) {
        switch (screen) {
            case 0:
                scene.pointerPressed(x, y);
                return;
            case 1:
                playScreen.pointerReleased(x, y);
                return;
        }
    }

    protected final void pointerDragged(int x, int y) {
        switch (screen) {
            case 0:
                MenuScreen menu = scene;
                if (scene.screenState == 3) {
                    // Dragging scrolls the help text only on a scrollable panel whose state is 1.
                    // The text moves by the change since the last point, and pressY follows the
                    // finger.
                    if (menu.helpPanel.scrollable && menu.helpPanel.state == 1) {
                        menu.helpPanel.labelY += y - menu.helpPanel.pressY;
                        menu.helpPanel.pressY = y;
                        // labelY is clamped between top - (textHeight - panelHeight) and top; e.g.
                        // top 60, height 200, text 500 gives -240..60.
                        if (menu.helpPanel.labelY > menu.helpPanel.top) {
                            menu.helpPanel.labelY = menu.helpPanel.top;
                        } else if (menu.helpPanel.labelY < menu.helpPanel.top - (menu.helpText.getHeight() - menu.helpPanel.height)) {
                            menu.helpPanel.labelY = menu.helpPanel.top - (menu.helpText.getHeight() - menu.helpPanel.height);
                        }
                    }
                    return;
                }
                return;
            case 1:
                playScreen.pointerDragged(x, y);
                return;
        }
    }
}
