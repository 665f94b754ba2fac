/*
 * Runs one level of a touch-driven bowling puzzle. The constructor loads every image, sprite,
 * ball, icon slot and button once, and startLevel then reads a level resource holding the tile
 * map, walls, pins and launch point. The hosting canvas calls update each frame, render to draw,
 * and forwards pointer and key events; the state field (0 aiming, 1 rolling, 2 end screen, 3
 * paused) picks the branch each of these takes. While balls roll, update moves them through Ball,
 * fires an icon's action when a ball reaches it, knocks pins and scores, and after enough idle
 * updates resets for another attempt or shows the results. The camera offset cameraX is shared by
 * drawing and touch handling, so map-space touch positions are the touch x minus cameraX.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameLevel {
    /**
     * Indexed by aimAngle/90 in render, so an angle from 0 to 359 picks one rotation per quadrant,
     * e.g. 200 gives index 2 (TRANS_ROT180).
     */
    public static final int[] SPRITE_TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};

    /**
     * Holds the per-level high scores and unlocked-level count that update writes, and the display
     * used for vibration.
     */
    private BowlingWizardMidlet midlet;
    /**
     * Supplies the play-area size, key codes, levelToStart and the scene with sound and vibration
     * flags, font renderer and menu backgrounds.
     */
    private GameCanvas canvas;

    /**
     * Size of the play area
     */
    private int playWidth;
    /**
     * Copied from canvas.width and canvas.height, which are separate from the real screen size
     * read through getWidth and getHeight.
     */
    private int playHeight;

    /**
     * Screen offset from center of screen, used for rendering everything
     * centered
     */
    private int offsetX, offsetY;
    /**
     * Real screen size; with offsetX and offsetY it centers the play area, e.g. a screen 800 wide
     * around a 640-wide play area gives offsetX 80.
     */
    private int screenWidth;
    private int screenHeight;

    // ----------------------------------------------------------------------------------
    // STATE FLAGS
    // ----------------------------------------------------------------------------------

    /**
     * Game states: 0 = placing icons / aiming, 1 = balls rolling,
     * 2 = end-of-level screen, 3 = paused
     */
    private int state = 0;

    /**
     * True while the "touch to continue" prompt is shown; the game does not update meanwhile
     */
    private boolean waitingForTouch = false;

    /**
     * One score per level, indexed by currentLevel-1. Only startLevel creates a new array, so
     * scores carry across the levels reached with the next-level button.
     */
    private int[] levelScores;

    private int levelStep;
    private boolean pendingReset = false;

    /**
     * Current level number, starting at 1
     */
    private int currentLevel;

    private boolean inputLocked = false;

    // ----------------------------------------------------------------------------------
    // ANIMATION VARIABLES
    // ----------------------------------------------------------------------------------
    /**
     * Number of consecutive updates in which nothing was moving
     */
    private byte idleFrames;

    /**
     * Frame counter, used for various animations. Wraps from 1023 back to 0,
     * used to randomize a digit of the turn score
     */
    private int frameCounter;

    /**
     * Entries 0 to 6 are end-screen texts; entry 7 is the touch-to-continue prompt.
     */
    private Image[] endTexts;

    /**
     * Bottom icon tab image
     */
    private Image iconsTab;

    /**
     * Image of the background sprite
     */
    private Image background;

    /**
     * Tile images
     */
    private Image[] tileImages;
    /**
     * Read from the first tile image, so every tile is laid on a grid of that size.
     */
    private int tileWidth = 0;
    private int tileHeight = 0;

    /**
     * Sprites
     */
    Sprite[] ballSpinSprites;
    /**
     * One 100x100-frame sprite per icon kind; slotWidth and slotHeight are derived from entry 0.
     */
    Sprite[] iconSprites;
    private Sprite[] pinSprites;
    Sprite glowSprite;
    Image glowImage;

    /**
     * Group of balls
     */
    Ball[] balls;

    /**
     * Group of icons
     */
    private IconSlot[] iconSlots;
    /**
     * Index of the slot being dragged or held, or -1; render highlights the slot with this index.
     */
    private int selectedSlot = 0;
    /**
     * Screen x of the first tray slot at rest; slot i's home is slotRowX + i*slotWidth, and tray
     * scrolling moves every targetX by whole slot widths.
     */
    private int slotRowX = 77;
    private int slotWidth; // how much width each slot uses up
    /**
     * Sprite height minus 10, so tray icons overlap the bottom edge slightly.
     */
    private int slotHeight;

    /**
     * Map drawing offsets - offset used for tile drawing
     */
    private int mapOriginX;
    /**
     * mapOriginX and mapOriginY are where tile (0,0) is drawn, in map coordinates before the
     * camera shift.
     */
    private int mapOriginY;

    /**
     * Top Y coordinate of the bottom control bar.
     * computed as playHeight - bottomBarTravel.
     */
    int trayTopY;

    /**
     * State for the bottom icon tray sliding in/out.
     * 0 = not sliding, 1 = sliding down out of view, -1 = sliding back up into view.
     */
    private byte bottomBarSlide;

    /**
     * Vertical offset of the bottom tray from its resting position.
     * 0 = fully visible, bottomBarTravel = fully hidden below screen.
     */
    int bottomBarOffset;

    /**
     * Total pixels the bottom tray travels when sliding out of view.
     */
    private byte bottomBarTravel = 90;

    /**
     * Aim arrow sprite: one frame per 10 degrees within a quadrant,
     * rotated into the right quadrant with SPRITE_TRANSFORMS
     */
    private Sprite aimArrow;
    /**
     * Angle that the aim arrow is facing
     */
    private short aimAngle;
    /**
     * True while dragging the aim arrow
     */
    private boolean aiming;

    /**
     * Left / Right Arrow button images
     */
    private ButtonWidget leftArrowButton;
    /**
     * Tray scroll buttons, repositioned each frame in render to follow the camera and the sliding
     * tray.
     */
    private ButtonWidget rightArrowButton;

    /** Pause button widget (top-left corner). */
    private ButtonWidget pauseButton;

    /**
     * Pins of the level. Pin format:
     * [0] = x position
     * [1] = y position
     * [2] = pin type, index into pinSprites (0=right, 1=back, 2=left, 3=front)
     * [3] = animation frame (0 = standing, 1 to 14 = knocked over; the pin is drawn while below 6)
     * [4] = effect sprite drawn during frames 3 to 10 (-1=none, 0=ghost1, 1=ghost2)
     */
    private int[][] pins;

    /**
     * Y offset per pin type to convert sprite top-left to ground level.
     */
    private short[] pinYOffsets = {50, 60, 46, 43};

    /**
     * Effect animation sprites
     */
    private Sprite[] effectSprites;

    /**
     * Effect animation - true when blast effect is playing
     */
    private boolean effectActive;

    /**
     * Effect animation - current frame of the blast effect
     */
    private int effectFrame = 0;

    /**
     * Number of pins knocked down this level
     */
    private int pinsHit = 0;

    /**
     * End-screen buttons
     */
    private ButtonWidget menuButton;
    /**
     * Shares its position with playAgainButton; only one of the two is painted and pressed,
     * depending on levelWon.
     */
    private ButtonWidget nextLevelButton;
    /**
     * Shown only after a failed level, on the end screen.
     */
    private ButtonWidget playAgainButton;

    /**
     * Pause-screen buttons
     */
    private ButtonWidget homeButton;
    /**
     * resumeButton, replayButton and levelSelectButton sit in one row with homeButton, 125 px
     * apart, on the pause screen.
     */
    private ButtonWidget resumeButton;
    private ButtonWidget replayButton;
    private ButtonWidget levelSelectButton;

    /**
     * Ball shadow image
     */
    Image ballShadow;

    /**
     * Ball fall animation frames
     */
    Image[] fallFrames;

    /*
     * Number of attempts used on the current level.
     * The level is reloaded if this reaches 3 and the level is not won.
     */
    private byte failedAttempts;

    /*
     * True when the current level was successfully won.
     * Controls whether the next-level button appears on the end screen.
     */
    private boolean levelWon = false;

    /**
     * Whether the last level result set a new high-score record.
     */
    private boolean newHighScore = false;

    /**
     * Up to four players indexed by sound number, created lazily by playSound.
     */
    private Player[] sounds;

    private boolean levelLoaded = false;

    /**
     * Horizontal translation applied to everything drawn in map space; positive values move the
     * map right, and 50 is the resting value set on load and reset.
     */
    int cameraX;
    /**
     * Target the camera eases toward while balls roll; set from a moving ball's x and cleared to 0
     * when a turn ends.
     */
    private int cameraTargetX = 0;
    /**
     * Set from drag speed while scrolling and decayed by a fifth each update, giving the scroll
     * momentum after release.
     */
    private int cameraVelocity = 0;
    /**
     * Rebuilt each rolling update as power + (ball index+1)*10 + (frameCounter%10)*100 for the
     * last moving ball, e.g. ball 0 with power 35 at frameCounter 123 gives 35+10+300 = 345.
     */
    private int turnScore = 0;
    public int touchMode = 0; //1 = aiming, 2 = dragging map, 3 = dragging an icon, 4 = holding a placed icon, -1 = idle
    private boolean dragLocked; //means user cannot drop the icon until they no longer hold the icon
    /**
     * 0 = left arrow, 1 = right arrow, -1 = none; a release only scrolls the tray if it lands on
     * the arrow pressed earlier.
     */
    private int pressedArrow = -1;

    private int touchStartX; //used for camera moving

    /**
     * Rows by columns of tile indices into tileImages; negative entries leave that cell empty.
     */
    private short[][] tileMap;

    /**
     * Map pixel width plus one; it sets the left limit of camera scrolling in update.
     */
    private int mapWidth;

    //ball launching
    private int launchX, launchY;

    //map data
    int[][] walls;

    /**
     * Par for the current level from the table in loadLevel; the win bonus is 5000 + (parShots -
     * slotsUsed)*1000 when positive.
     */
    private int parShots;
    /**
     * Counts icon triggers during the level. Only loadLevel resets it, so triggers from earlier
     * attempts still lower the win bonus.
     */
    private int slotsUsed;

    /**
     * Builds all resources once; any exception while loading is printed and leaves the remaining
     * fields unset. No level is loaded here, so startLevel must run before update or render, which
     * both read tileMap and pins.
     */
    public GameLevel(BowlingWizardMidlet midlet, GameCanvas c) {
        this.midlet = midlet;
        canvas = c;
        playWidth = canvas.width;
        playHeight = canvas.height;
        // Boundary between map and tray: a slot whose posY is at or below this line counts as
        // sitting in the tray. With a play height of 360 it is 270.
        trayTopY = playHeight - bottomBarTravel;

        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();

        // Shifting right by one halves the leftover space; it is negative when the screen is
        // smaller than the play area.
        offsetX = (screenWidth - playWidth) >> 1;
        offsetY = (screenHeight - playHeight) >> 1;

        try {
            background = Image.createImage("/res/background.png");
            // tile files are numbered from til_010001 upwards
            tileImages = new Image[39];
            // The loop starts at 1 so file numbers run 10001 to 10039 while array indices run 0 to
            // 38; a tileMap value of 0 therefore draws til_010001.
            for (int i = 1; i <= tileImages.length; i++) {
                tileImages[i - 1] = Image.createImage("/res/tiles/til_0" + (10000 + i) + ".png");
            }
            tileWidth = tileImages[0].getWidth();
            tileHeight = tileImages[0].getHeight();

            iconsTab = Image.createImage("/res/icons_tab.png");

            endTexts = new Image[8];
            endTexts[0] = Image.createImage("/res/endscreen/text0.png");
            endTexts[1] = Image.createImage("/res/endscreen/text1.png");
            endTexts[2] = Image.createImage("/res/endscreen/text2.png");
            endTexts[3] = Image.createImage("/res/endscreen/text3.png");
            endTexts[4] = Image.createImage("/res/endscreen/text4.png");
            endTexts[5] = Image.createImage("/res/endscreen/text5.png");
            endTexts[6] = Image.createImage("/res/endscreen/text6.png");
            endTexts[7] = Image.createImage("/res/touchtocontinue.png");

            ballSpinSprites = new Sprite[9];
            for (int i = 0; i < ballSpinSprites.length; i++) {
                // Frames are spin-01 to spin-09, each cut into 36x36 tiles.
                ballSpinSprites[i] = new Sprite(Image.createImage("/res/redball/spin-0" + (i + 1) + ".png"), 36, 36);
            }

            // Seven balls in a fixed pool: split icons activate inactive entries instead of
            // creating new balls.
            balls = new Ball[7];
            for (int i = 0; i < balls.length; i++)
                balls[i] = new Ball(this); //ball 0 is the one launched by the player

            glowSprite = new Sprite(Image.createImage("/res/glow1.png"));
            String[] slotNames = {"direction", "parabola", "2split", "3split", "2balls", "3balls", "catapult", "rocket", "fly",
                    "bomb", "parabolaflip"};
            iconSprites = new Sprite[slotNames.length];
            for (int i = 0; i < slotNames.length; i++)
                iconSprites[i] = new Sprite(Image.createImage("/res/icons/" + slotNames[i] + ".png"), 100, 100);

            // Slot size comes from the icon sprite size, so all tray and drop positions scale with
            // it.
            slotHeight = iconSprites[0].getHeight() - 10;
            slotWidth = iconSprites[0].getWidth();
            iconSlots = new IconSlot[12];
            // Icon kind for each of the 12 slots, passed to place; kinds 0 and 1 appear twice.
            byte[] slotKinds = {0, 0, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9};

            for (int i = 0; i < 12; i++) {
                iconSlots[i] = new IconSlot(i);
                iconSlots[i].place(slotRowX + i * slotWidth, playHeight - slotHeight, slotKinds[i]);
                // Static reference shared by every IconSlot, set to this level.
                IconSlot.world = this;
            }
            // Starting angles for slots 1 and 3; loadLevel sets its own set of angles, including
            // 270 for slot 3.
            iconSlots[1].angle = 90;
            iconSlots[3].angle = 90;
            glowImage = Image.createImage("/res/glow0.png");

            aimArrow = new Sprite(Image.createImage("/res/icons/arrow.png"), 115, 115);

            pinSprites = new Sprite[4];
            pinSprites[0] = new Sprite(Image.createImage("/res/pins/right.png"), 61, 50);
            pinSprites[1] = new Sprite(Image.createImage("/res/pins/back.png"), 23, 60);
            pinSprites[2] = new Sprite(Image.createImage("/res/pins/left.png"), 60, 46);
            pinSprites[3] = new Sprite(Image.createImage("/res/pins/front.png"), 27, 78);

            // Fixed button positions in play-area pixels; the arrow buttons are moved again every
            // frame in render.
            pauseButton = new ButtonWidget(0 + 3, 1 + 2, "/res/menu/pause0.png", "/res/menu/pause1.png");
            leftArrowButton = new ButtonWidget(20 + 1, 300 + 3, "/res/leftarrow0.png", "/res/leftarrow1.png");
            rightArrowButton = new ButtonWidget(580 + 3, 300 + 3, "/res/rightarrow0.png", "/res/rightarrow1.png");
            playAgainButton = new ButtonWidget(80 + 3, 267 + 3, "/res/endscreen/playagain0.png", "/res/endscreen/playagain1.png");
            menuButton = new ButtonWidget(440 + 3, 267 + 3, "/res/endscreen/menu0.png", "/res/endscreen/menu1.png");
            nextLevelButton = new ButtonWidget(80 + 3, 267 + 3, "/res/endscreen/nextlevel0.png", "/res/endscreen/nextlevel1.png");

            effectSprites = new Sprite[3];
            effectSprites[0] = new Sprite(Image.createImage("/res/animations/ghost1.png"), 86, 81);
            effectSprites[1] = new Sprite(Image.createImage("/res/animations/ghost2.png"), 70, 67);
            effectSprites[2] = new Sprite(Image.createImage("/res/animations/blast.png"), 96, 83);

            ballShadow = Image.createImage("/res/ballshadow.png");
            fallFrames = new Image[5];
            for (int i = 0; i < 5; i++) fallFrames[i] = Image.createImage("/res/redball/fall" +i+ ".png");

            // With sound on, the first call for each index creates and realizes its player without
            // starting it, so later calls only start playback.
            playSound(0);
            playSound(1);
            playSound(2);

            // Pause-screen buttons laid out left to right from x 85.
            resumeButton = new ButtonWidget(85 + 0, 100 + 24, "/res/pause/resume0.png", "/res/pause/resume1.png");
            replayButton = new ButtonWidget(85 + 125, 100 + 24, "/res/pause/replay0.png", "/res/pause/replay1.png");
            levelSelectButton = new ButtonWidget(85 + 250, 100 + 24, "/res/pause/level0.png", "/res/pause/level1.png");
            homeButton = new ButtonWidget(85 + 375, 100 + 24, "/res/pause/home0.png", "/res/pause/home1.png");
        } catch (Exception e) {
            System.out.println("image error :" + e);
            e.printStackTrace();
        }
        
    }

    /**
     * Starts the current level.
     */
    public final void startLevel() {
        // Prepares a fresh run at canvas.levelToStart; starting over clears all stored level
        // scores.
        inputLocked = false;
        pendingReset = false;

        levelStep = 1;
        levelScores = new int[15];

        // Level numbers are 1-based; the resource name, par table and score array all use
        // currentLevel-1.
        currentLevel = canvas.levelToStart;
        loadLevel();

        waitingForTouch = false;
    }

    /**
     * Loads the current level.
     */
    private void loadLevel() {
        // Resets per-level state, then reads the level file: width and height as shorts, then
        // height*width tile shorts; walls and pins each as a width/height short pair followed by
        // that many ints per row; then the launch point as two ints. Any read failure is printed
        // and leaves the earlier fields as they were.
        effectActive = false;
        failedAttempts = 0;
        // Restarts the animation counter at a fixed value so frame-parity-based timing starts the
        // same way each load.
        frameCounter = 25;
        idleFrames = 0;

        for (int i = 0; i < balls.length; i++)
            balls[i].active = false;
        // Only ball 0 takes part at first; the others become active when split icons fire.
        balls[0].active = true;
        // Starting spot that the launch point read from the file replaces further down.
        balls[0].placeBall(106, 201, (byte) 0);

        for (int i = 0; i < 12; i++)
        {
            // Resetting targetX also scrolls the tray back to its first page.
            iconSlots[i].targetX = slotRowX + i * slotWidth;
            iconSlots[i].resetTo(slotRowX + i * slotWidth, playHeight - slotHeight);
        }
        iconSlots[1].angle = 90;
        iconSlots[2].angle = 270;
        iconSlots[3].angle = 270;
        iconSlots[5].angle = 270;

        aimAngle = 270;
        aiming = false;

        state = 0;
        cameraX = 50;

        // Par shots per level, indexed by currentLevel-1.
        int[] levelPars = {1, 2, 2, 1, 6, 4, 6, 8, 7, 5, 6, 7, 7, 6, 4, 6};
        try
        {
            parShots = levelPars[currentLevel-1];
            pinsHit = 0;
            // Level 1 reads data0.lvl, level 2 data1.lvl, and so on.
            InputStream input = getClass().getResourceAsStream("/res/level/data"+(currentLevel-1)+".lvl");
            DataInputStream dis = new DataInputStream(input);
            // Width is read before height, and the array is sized rows by width.
            int w = dis.readShort();
            tileMap = new short[dis.readShort()][w];
            // Center map horizontally and vertically within the play area
            mapOriginX = (playWidth - tileMap[0].length * tileWidth) / 2;
            if (mapOriginX < 0) mapOriginX = 0;
            // The bottom 30 px are left out when centering vertically.
            mapOriginY = (playHeight - 30 - tileMap.length * tileHeight) / 2;
            if (mapOriginY < 0) mapOriginY = 0;
            System.out.println("mapY "+mapOriginY);
            mapWidth = tileMap[0].length*tileWidth+1;
            for(short y = 0; y < tileMap.length; y++)
                for(short x = 0; x < tileMap[y].length; x++)
                    tileMap[y][x] = dis.readShort();

            //walls
            w = dis.readShort();
            // Wall rows are read as ints; pointerReleased uses entries 0 to 4 as x, y, width,
            // height and a side code.
            walls = new int[dis.readShort()][w];
            for(short y = 0; y < walls.length; y++)
                for(short i = 0; i < walls[y].length; i++)
                    walls[y][i] = dis.readInt();

            //pins
            w = dis.readShort();
            // Pin rows follow the layout documented on the pins field; knocked pins are not
            // restored between attempts, only by reloading.
            pins = new int[dis.readShort()][w];
            for(short r = 0; r < pins.length; r++)
                for(short col = 0; col < pins[r].length; col++)
                    pins[r][col] = dis.readInt();

            //read launch pt
            launchX = dis.readInt();
            launchY = dis.readInt();
            balls[0].placeBall(launchX, launchY, (byte) 0); //preset since this is always the start spot
            dis.close();
            input.close();

            // Level 11 starts with the camera shifted 250 px left instead of the usual 50 right.
            if(currentLevel == 11)
                cameraX = -250;
        } catch(Exception e){e.printStackTrace();}
        // Ball 0 starts facing 270, the same angle as the initial aim.
        balls[0].angle = 270;

        // Starting fully hidden with slide -1 makes the tray slide up into view in the following
        // updates.
        bottomBarOffset = bottomBarTravel;
        bottomBarSlide = -1;
        // Clears the icon-trigger count that reduces the win bonus.
        slotsUsed = 0;
    }

    /**
     * Plays a sound, creating its player on first use.
     *
     * @param sound Index of the sound; sound 3 is looped indefinitely.
     */
    private void playSound(int sound) {
        // The player array is created on the first call, even when sound is off.
        if (sounds == null)
            sounds = new Player[4];

        try {
            // Checked before a player is created, so with sound off no player exists and nothing
            // plays.
            if (!canvas.scene.soundOn) // if sounds are switched off, do not play
                return;

            // An existing player is restarted only when not already playing; sound 3 gets a loop
            // count of -1 (endless), the others play once.
            if (sounds[sound] != null) {
                if (sounds[sound].getState() != Player.STARTED) {
                    sounds[sound].setLoopCount((sound == 3) ? -1 : 1);
                    sounds[sound].start();
                }
                return;
            }

            InputStream in = null;

            // Sound 0 is the icon-hit sound played when a ball triggers an icon.
            if (sound == 0)
                in = getClass().getResourceAsStream("/res/sounds/iconhit.wav");

            // The first call for an index only creates and realizes the player; playback starts on
            // a later call.
            sounds[sound] = Manager.createPlayer(in, "audio/x-wav");

            if (sounds[sound].getState() != Player.STARTED)
                sounds[sound].realize();

        } catch (Exception ex) {
            // Any playback or creation failure is swallowed so the game continues silently.
            System.out.println("Exception at playMusic");
        }
    }

    /**
     * Draws the entire GUI.
     *
     * @param g
     */
    public final void render(Graphics g) {
        //background
        g.setColor(0);
        // Clears the whole screen, then translates by the centering offsets so every later
        // coordinate is play-area relative.
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.translate(offsetX, offsetY);
        g.setClip(0, 0, playWidth, playHeight);
        // Anchor 20 is TOP|LEFT; the background is drawn before the camera shift, so it does not
        // scroll.
        g.drawImage(background, 0, 0, 20);
        g.drawImage(background, -640, 0, 20);

        // The pause screen draws over the background and returns early, so the map is not drawn
        // underneath.
        if(state == 3) {
            //pause screen
            g.drawImage(canvas.scene.menuBg2, 0, 0, 20);
            homeButton.paint(g);
            levelSelectButton.paint(g);
            replayButton.paint(g);
            resumeButton.paint(g);
            return;
        }
        else if (state == 2)
        { //show end prompt w/ results
            g.drawImage(canvas.scene.levelBg, 0, 0, 20);
            // Centers a label 158 px wide; the level number is written 110 px into it with a
            // leading zero below 10, e.g. level 7 shows as 07.
            g.drawImage(endTexts[0], (playWidth-158)>>1, 64, 20);
            canvas.scene.fontRenderer.drawText((currentLevel < 10? "0":"") + currentLevel, g, ((playWidth-158)>>1)+110, 62, 2, 0);

            if(levelWon)
            {
                // On the last level no next-level button is shown.
                if(currentLevel == canvas.scene.levelCount)
                {//if last level
                    // Anchor 17 is TOP|HCENTER, so these texts are centered on x.
                    g.drawImage(endTexts[4], playWidth>>1, 110, 17);
                }else
                {
                    g.drawImage(endTexts[5], playWidth>>1, 110, 17);
                    nextLevelButton.paint(g);
                }
            }else
            {
                g.drawImage(endTexts[6], playWidth>>1, 110, 17);
                playAgainButton.paint(g);
            }

            if(newHighScore)
            {
                // Label and number are centered as one unit: with play width 640, label width 239
                // and number width 60, the label starts at 170 and the number at 409.
                int size = canvas.scene.fontRenderer.measureText(""+midlet.highScores[currentLevel-1],2);
                g.drawImage(endTexts[1], (playWidth-239-size)>>1, 166, 20);
                canvas.scene.fontRenderer.drawText(""+midlet.highScores[currentLevel-1], g, ((playWidth-239-size)>>1)+239, 162, 2, 0);
            }else
            {
                int size = canvas.scene.fontRenderer.measureText(""+midlet.highScores[currentLevel-1],2);
                g.drawImage(endTexts[3], (playWidth-177-size)>>1, 166, 20);
                canvas.scene.fontRenderer.drawText(""+midlet.highScores[currentLevel-1], g, ((playWidth-177-size)>>1)+177, 162, 2, 0);
            }

            // Same centering for the level score, with a label 118 px wide.
            int size = canvas.scene.fontRenderer.measureText(""+levelScores[currentLevel-1],2);
            g.drawImage(endTexts[2], (playWidth-118-size)>>1, 215, 20);
            canvas.scene.fontRenderer.drawText(""+levelScores[currentLevel-1], g, ((playWidth-118-size)>>1)+118, 212, 2, 0);

            menuButton.paint(g);
            return;
        }

        // Everything until the matching translate back is drawn in map coordinates.
        g.translate(cameraX, 0);
        //draw map tiles
        for (int y = 0; y < tileMap.length; y++)
            for (int x = 0; x < tileMap[y].length; x++)
                if (tileMap[y][x] >= 0)
                    try { g.drawImage(tileImages[tileMap[y][x]], mapOriginX+x*tileWidth, mapOriginY+y*tileHeight, 20); }
                    catch (Exception ex) {}

        // Placed icons are drawn under pins and balls here, then again after the tray tab.
        for (int i = 0; i < 12; i++)
            if(iconSlots[i].posY < trayTopY) //icon placed on the map
                iconSlots[i].drawScrolled(g, selectedSlot == i);

        for(byte r = 0; r < pins.length; r++)
        {
            //pins still drawn
            if (pins[r][3] >= 0 && pins[r][3] < 6)
            {
                pinSprites[pins[r][2]].setFrame(pins[r][3]);
                // Subtracting the per-type offset makes pins[r][1] the ground line, e.g. a back
                // pin at y 200 is drawn with its top at 140.
                pinSprites[pins[r][2]].setPosition(pins[r][0], pins[r][1] - pinYOffsets[pins[r][2]]);
                pinSprites[pins[r][2]].paint(g);
            }
            // effect painted on top of the pin
            if (pins[r][4] != -1 && pins[r][3] >= 3 && pins[r][3] <= 10) {
                effectSprites[pins[r][4]].setFrame(pins[r][3]-3); // effect frames run during pin frames 3-10
                effectSprites[pins[r][4]].setPosition(pins[r][0], pins[r][1] - pinYOffsets[pins[r][2]]);
                effectSprites[pins[r][4]].paint(g);
            }
        }

        for(int i=0; i < balls.length;i++)
            if(balls[i] != null)
                balls[i].paint(g);

        // Blast effect — on top of all pins and balls
        if (effectActive) { effectSprites[2].setFrame(effectFrame); effectSprites[2].paint(g); }

        // Subtracting cameraX cancels the camera shift so the tab stays fixed on screen; anchor 36
        // is BOTTOM|LEFT, and bottomBarOffset pushes it down while the tray is hidden.
        g.drawImage(iconsTab, 0-cameraX, playHeight + bottomBarOffset, 36); //iconsTab

        // Arrow x positions also subtract cameraX to stay on screen, and follow the tray's
        // vertical slide.
        leftArrowButton.setPosition(21-cameraX, 300 + 3 + bottomBarOffset);
        leftArrowButton.paint(g);
        rightArrowButton.setPosition(583-cameraX, 300 + 3 + bottomBarOffset);
        rightArrowButton.paint(g);

        // Placed icons get a clip 50 px wider than the map on each side; tray icons are clipped to
        // the 486 px window starting at screen x 77, so icons scrolled off the tray page stay
        // hidden.
        for (int i = 0; i < 12; i++)
            if(iconSlots[i].posY < trayTopY)
            {
                g.setClip(-50, 0, mapWidth+100, playHeight);
                iconSlots[i].drawWithOffset(g, selectedSlot == i);
            }else
            {
                g.setClip(77-cameraX, 0, 486, playHeight);
                iconSlots[i].draw(g);
                g.setClip(0, 0, mapWidth, playHeight);
            }
        // Restores a clip covering the visible play area, in map coordinates.
        g.setClip(0, 0, playWidth-cameraX, playHeight);
        if(aiming)
        {
            // Frame is the angle within its quadrant in 10-degree steps, e.g. aimAngle 235 uses
            // frame 5 with TRANS_ROT180.
            aimArrow.setFrame(aimAngle%90/10);
            aimArrow.setTransform(SPRITE_TRANSFORMS[aimAngle/90]);
            aimArrow.setPosition(launchX-42, launchY-38-0);
            aimArrow.paint(g);
        }
        // Undoes the camera shift so the pause button and prompt are drawn at fixed screen
        // positions.
        g.translate(-cameraX, 0);
        g.setClip(0, 0, playWidth, playHeight);

        pauseButton.paint(g);

        // Anchor 3 is HCENTER|VCENTER, centering the prompt in the play area.
        if(waitingForTouch)
            g.drawImage(endTexts[7], playWidth>>1, playHeight>>1, 3);
    }


    /**
     * Tells the game engine to remove any touchscreen message prompts to allow gameplay to continue.
     */
    public final void hideContinuePrompt() {
        // Lets update run again; any touch in pointerPressed also clears the flag.
        waitingForTouch = false;
    }

    /**
     * Tells this object to set data to show a touchscreen continue prompt that doesn't need key pressing
     *
     */
    public final void showContinuePrompt() {
        // While set, update does nothing at all, and render draws the prompt over the game.
        waitingForTouch = true;
    }

    /**
     * Handles any key press events for the game.
     *
     * @param k The key code to be handled
     */
    public final void handleKey(int k) {
        // The right soft key leaves the level for scene screen 1.
        if (k == canvas.rightKey) {
            canvas.scene.setScreen(1);
            canvas.screen = 0;
            return;
        }
        if (k == Canvas.KEY_NUM5) // '5' key sets the first ball's power
        {
            balls[0].power = 25;
        }
    }

    /**
     * Handles movement and state processing for the entire game.
     */
    public final void update() {
        // While the prompt is shown, nothing advances: camera, tray, balls, pins and icons all
        // stay frozen.
        if (!waitingForTouch) {
            frameCounter++;
            // Camera elastic bound on the right: above 50 it loses a fifth of its value per
            // update, e.g. 150 becomes 120, 96, 77, 62, then clamps to 50.
            if(cameraX > 50) //scroll camera back
            {
                cameraVelocity = 0;
                cameraX -= cameraX/5;
                if(cameraX < 50)
                    cameraX = 50;


            }else
            if(mapWidth > playWidth && cameraX < playWidth-mapWidth) //scroll camera back
            {
                cameraVelocity = 0;
                cameraX -= (cameraX-(playWidth-20-mapWidth))/5;
                if(Math.abs(cameraX-(playWidth-20-mapWidth))<5)
                    cameraX = playWidth-20-mapWidth;
            }else if(Math.abs(cameraVelocity)>0)
            {
                // Momentum from a scroll: velocity loses a fifth and the camera moves by a fifth
                // of it. Once |velocity| is under 5 both steps round to zero, so the camera stops
                // while the velocity stays nonzero.
                cameraVelocity -= cameraVelocity/5;
                cameraX -= cameraVelocity/5;
            }


            if(bottomBarSlide == 1) //slide down
            {
                // Moves a quarter of the remaining distance per update, e.g. from 0 with travel
                // 90: 22, 39, 51, and so on; once under 4 px remain it moves 1 px per update until
                // it reaches the end and the slide stops.
                int remaining = Math.abs(bottomBarTravel - bottomBarOffset);
                bottomBarOffset += bottomBarSlide*(remaining/4);
                if(bottomBarOffset == bottomBarTravel)
                    bottomBarSlide = 0;
                else if(remaining < 4)
                    bottomBarOffset += bottomBarSlide;
            }else if(bottomBarSlide == -1) //slide up
            {
                // Same easing upward toward offset 0, the fully visible position.
                int remaining = Math.abs(0 - bottomBarOffset);
                bottomBarOffset += bottomBarSlide*(remaining/4);
                if(bottomBarOffset == 0)
                    bottomBarSlide = 0;
                else if(remaining < 4)
                    bottomBarOffset += bottomBarSlide;
            }

            // Rolling: each active ball is moved, icons and pins are checked against it, and busy
            // records whether anything is still in motion.
            if (state == 1) { //balls rolling
                boolean busy = false;
                // Cleared each update so it reflects only the balls still moving now.
                turnScore = 0;

                for (int i = 0; i < balls.length; i++)
                    if(balls[i].active)
                    {
                        balls[i].update();
                        // Positive power means the ball is still moving; that keeps the turn
                        // going.
                        if(balls[i].power>0)
                        {
                            busy = true;
                            int rndX = frameCounter%10;
                            turnScore = (balls[i].power) + ((i+1)*10) + (rndX*100);
                        }

                        // An icon fires when it is active, placed on the map, and overlaps the
                        // ball's center (posX+18 on a 36 px ball); it is deactivated at once, so
                        // each icon fires once per attempt.
                        for(int j=0; j < iconSlots.length;j++)
                            if((iconSlots[j].active && iconSlots[j].posY < trayTopY && iconSlots[j].overlaps(balls[i].posX+18, balls[i].posY+18, slotWidth)))
                            {
                                // Each trigger counts against the win bonus and plays the icon-hit
                                // sound.
                                slotsUsed++;
                                playSound(0);
                                iconSlots[j].active = false;

                                // Kinds 0 and 7 restart the ball from the icon center along the
                                // icon's angle with power 35 + 4*kind, i.e. 35 or 63.
                                switch(iconSlots[j].spriteIndex)
                                {
                                    case 0:
                                    case 7:
                                        balls[i].placeBall(iconSlots[j].posX + 28, iconSlots[j].posY + 28, (byte) 0);
                                        balls[i].angle = iconSlots[j].angle;
                                        balls[i].power = 35 + (iconSlots[j].spriteIndex<<2);
                                        break;
                                    // Arc launch at 90 degrees to the icon angle; slot type 3
                                    // launches at +270 with mode 2, others at +90 with mode 1,
                                    // e.g. icon angle 90 gives 0 for type 3 and 180 otherwise.
                                    case 1:
                                        if(iconSlots[j].type == 3)
                                            balls[i].launchArc(iconSlots[j].posX + 28, iconSlots[j].posY + 28, 150, (iconSlots[j].angle+270)%360, (byte) 2);
                                        else
                                            balls[i].launchArc(iconSlots[j].posX + 28, iconSlots[j].posY + 28, 150, (iconSlots[j].angle+90)%360, (byte) (iconSlots[j].type == 3 ? 2 : 1));
                                        balls[i].power = 35;
                                        break;
                                    // Two-way split: the ball continues along the icon angle and
                                    // the first inactive ball goes the opposite way; with no free
                                    // ball only the original continues.
                                    case 2:
                                        balls[i].launchAtAngle(iconSlots[j].posX + 28, iconSlots[j].posY + 28, iconSlots[j].angle, balls[i].width);
                                        balls[i].power = 35;
                                        //Adds new ball shooting opposite angle
                                        for(int k=0;k < balls.length;k++)
                                            if(!balls[k].active)
                                            {
                                                balls[k].launchAtAngle(iconSlots[j].posX + 28, iconSlots[j].posY + 28, (iconSlots[j].angle+180)%360, balls[i].width);
                                                balls[k].power = 35;
                                                break;
                                            }
                                        break;
                                    // Three-way split: the ball keeps the icon angle and up to two
                                    // free balls take +120 and +240, e.g. angle 270 adds 30 and
                                    // 150; all start half a width plus 10 px from the icon center.
                                    case 3:
                                        balls[i].launchAtAngle(iconSlots[j].posX + 28, iconSlots[j].posY + 28, iconSlots[j].angle, balls[i].width/2+10);
                                        balls[i].power = 35;
                                        //Adds two new balls at 120 degree steps
                                        int k = 0;
                                        for(int l=0;l < balls.length;l++)
                                            if(!balls[l].active)
                                            {
                                                int rayAng = (iconSlots[j].angle+120+k*120)%360;
                                                balls[l].launchAtAngle(iconSlots[j].posX + 28, iconSlots[j].posY + 28, rayAng, balls[i].width/2+10);
                                                balls[l].power = 35;

                                                k++;
                                                if(k==2)break;
                                            }
                                        break;
                                    // Kinds 4 and 5 redirect the ball like kind 0 and also give
                                    // the icon a cooldown of 5 or 10, which IconSlot.update
                                    // handles.
                                    case 4:
                                        balls[i].placeBall(iconSlots[j].posX + 28, iconSlots[j].posY + 28, (byte) 0);
                                        balls[i].angle = iconSlots[j].angle;
                                        balls[i].power = 35;
                                        iconSlots[j].cooldown = 5;
                                        break;
                                    case 5:
                                        balls[i].placeBall(iconSlots[j].posX + 28, iconSlots[j].posY + 28, (byte) 0);
                                        balls[i].angle = iconSlots[j].angle;
                                        balls[i].power = 35;
                                        iconSlots[j].cooldown = 10;
                                        break;
                                    // Kinds 6 and 8 redirect the ball using placement mode 3.
                                    case 6:
                                    case 8:
                                        balls[i].placeBall(iconSlots[j].posX + 28, iconSlots[j].posY + 28, (byte) 3);
                                        balls[i].angle = iconSlots[j].angle;
                                        balls[i].power = 35;
                                        break;
                                    // Kind 9 starts the blast at the icon position and removes the
                                    // ball; the blast then knocks pins further down in this
                                    // method.
                                    case 9:
                                        effectActive = true;
                                        effectFrame  = 0;
                                        balls[i].placeBall(iconSlots[j].posX + 28, iconSlots[j].posY + 28, (byte) 0);
                                        effectSprites[2].setPosition(iconSlots[j].posX, iconSlots[j].posY);
                                        balls[i].angle = iconSlots[j].angle;
                                        balls[i].active = false;
                                        break;
                                }
                            }

                        //pin hits
                        byte hits = 0;
                        for (byte pin = 0 ; pin < pins.length; pin++)
                        {
                            // Only standing pins (frame 0) can be hit. The distance is measured
                            // from the ball center at posX+22 to the pin center 12 px right of and
                            // 13 px above its ground point; below 32 the pin falls.
                            if(pins[pin][3] == 0)
                            {
                                int hx = pins[pin][0]+12, hy = pins[pin][1]-13, ang = (Ball.angleBetween((balls[i].posX+22), (balls[i].posY+22), hx, hy));
                                int dist = Ball.distanceToEdge((balls[i].posX+22), (balls[i].posY+22), hx, hy, ang);
                                // Detection circle centered on pin center (y - 13)
                                if(dist < 32) {
                                    pins[pin][3] = 1;
                                    // Each pin hit costs the ball 2 power, so hitting many pins
                                    // slows it down.
                                    balls[i].power-=2;
                                    // every other knocked pin gets a random ghost effect
                                    int _rnd = (int)(System.currentTimeMillis() % 2);
                                    // Among pins hit by this ball in this update, the first, third
                                    // and so on get a ghost effect picked by clock parity; the
                                    // rest get none.
                                    pins[pin][4] = (hits % 2 == 0) ? _rnd : -1;
                                    pinsHit++;
                                    hits++;
                                }
                            }
                        }
                        if(hits > 0)
                        {
                            try {
                                if (canvas.scene.vibrateOn)
                                    midlet.display.vibrate(500);
                            } catch (Exception ex) {
                            }

                            levelScores[currentLevel - 1] += (100 * hits);
                        }
                    }

                //Camera following ball
                for (int i = 0; i < balls.length; i++)
                    if(balls[i].active && balls[i].power>0)
                    {
                        // The camera centers on a moving ball past mid-screen until the target has
                        // passed the left bound; with several balls, the last matching one wins,
                        // e.g. width 640 and ball x 500 gives -180.
                        if(balls[i].posX > playWidth/2 && cameraTargetX > playWidth-mapWidth)
                            cameraTargetX = (playWidth/2)-balls[i].posX;
                    }
                if(cameraX != cameraTargetX)
                {
                    // Eases a third of the gap per update and snaps when within 3 px.
                    cameraX += (cameraTargetX-cameraX)/3;
                    if(Math.abs(cameraX-cameraTargetX)<3)
                        cameraX = cameraTargetX;
                }

                // Blast effect: knocks over pins in range on its fifth frame
                if (effectActive) {
                    // The blast keeps the turn busy for its 10 frames, 0 to 9.
                    busy = true;
                    effectFrame++;
                    if (effectFrame > 9) {
                        effectFrame = 0;
                        effectActive = false;
                    }
                    // On blast frame 4, every standing pin within 101 px of the blast center
                    // (sprite x+46, y+40) falls, for 25 points each.
                    if (effectFrame == 4) {
                        int _hits = 0;
                        for (byte pin = 0; pin < pins.length; pin++)
                        {
                            if (pins[pin][3] == 0)
                            {
                                int hx = pins[pin][0] + 12, hy = pins[pin][1] - 13, ang = (Ball.angleBetween((effectSprites[2].getX() + 46), (effectSprites[2].getY()+40), hx, hy));
                                int dist = Ball.distanceToEdge((effectSprites[2].getX() + 46), (effectSprites[2].getY()+40), hx, hy, ang);
                                if(dist < 101) {
                                    pins[pin][3] = 1;
                                    int _rnd = (int)(System.currentTimeMillis() % 2);
                                    pins[pin][4] = (_hits % 2 == 0) ? _rnd : -1;
                                    pinsHit++;
                                    _hits++;
                                }
                            }
                        }
                        if (_hits > 0) levelScores[currentLevel - 1] += 25 * _hits;
                    }
                }

                // Fall animation advance (all pin types)
                for(byte r = 0; r < pins.length; r++) {
                    // Falling pins advance up to frame 14 and keep the turn busy until then;
                    // frames 1 to 5 advance every update, later frames only on even frameCounter
                    // values.
                    if (pins[r][3] > 0 && pins[r][3] < 14) {
                        busy = true;
                        // frames from 6 on advance every other update only
                        if (frameCounter % 2 == 0 || pins[r][3] < 6)
                            pins[r][3]++;
                    }
                }

                // Turn end detection
                if (!busy) {
                    // idleFrames is not cleared when something moves again, so the turn ends on
                    // the fourth idle update counted since its last reset.
                    idleFrames++;
                    if(idleFrames > 3) { // nothing has moved for more than 3 updates
                        cameraTargetX = 0;
                        // Every finished turn counts as an attempt, including the winning one.
                        failedAttempts++;
                        levelWon = false;

                        // Level clear check: all pins knocked down
                        if (pinsHit == pins.length) {
                            // unlock the next level
                            if (currentLevel + 1 > canvas.midlet.getLockedLevel())
                                canvas.midlet.setLockedLevel((byte)(currentLevel + 1));
                            // Score: 1000 per group of three levels + 1000 per unused attempt + shot bonus
                            levelWon = true;
                            // Example: level 4 won on the second turn with par 1 and 3 icons used
                            // gives 1000*2 + 1*1000 + (5000-2000) = 6000; points from pin hits are
                            // discarded.
                            levelScores[currentLevel - 1] = 1000 * ((currentLevel + 2) / 3);
                            levelScores[currentLevel - 1] += (3 - failedAttempts) * 1000;
                            int _shotBonus = 5000 + (parShots - slotsUsed) * 1000;
                            // The shot bonus is left out once slotsUsed reaches parShots + 5.
                            if (_shotBonus > 0) levelScores[currentLevel - 1] += _shotBonus;
                            state = 2; // level clear
                        } else if (failedAttempts < 3){ // not cleared, reset the ball and the used icons for another attempt
                            effectActive = false;
                            idleFrames = 0;

                            for (int i = 0; i < balls.length; i++)
                                balls[i].active = false;
                            balls[0].active = true;
                            balls[0].placeBall(106, 201, (byte) 0);

                            for (int i = 0; i < 12; i++)
                                if(!iconSlots[i].active)
                                    iconSlots[i].resetTo(slotRowX + i * slotWidth, playHeight - slotHeight);

                            //reset the angles of the icons in the tray
                            if(iconSlots[1].posY >= trayTopY)iconSlots[1].angle = 90;
                            if(iconSlots[2].posY >= trayTopY)iconSlots[2].angle = 270;
                            if(iconSlots[3].posY >= trayTopY)iconSlots[3].angle = 270;
                            if(iconSlots[5].posY >= trayTopY)iconSlots[5].angle = 270;

                            aimAngle = 270;
                            aiming = false;
                            state = 0;
                            balls[0].angle = 270;

                            // The tray slides back into view for the new attempt.
                            bottomBarOffset = bottomBarTravel;
                            bottomBarSlide = -1;

                            cameraX = 50;
                        } else
                        {
                            // After the third failed turn the level is reloaded, with pins
                            // standing again, and the failure screen shows since levelWon is
                            // false.
                            loadLevel();
                            state = 2; // third failure, reset level and show end screen
                        }

                        //Check new high score
                        if(midlet.highScores[currentLevel-1] < levelScores[currentLevel-1])
                        {
                            newHighScore = true;
                            midlet.highScores[currentLevel-1] = levelScores[currentLevel-1];
                            midlet.setHighScore();
                        }
                        else
                            newHighScore = false;

                        //reset for end screen
                        for (int i = 0; i < balls.length; i++) balls[i].active = false;
                        idleFrames = 0;
                        balls[0].active = true;
                        balls[0].posX = launchX;
                        balls[0].posY = launchY;
                    }
                }
            } // end main game loop

            // Icons update every frame in every state, so tray scrolling and returns keep
            // animating on the end and pause screens.
            for(int i = 0; i < iconSlots.length; i++)
                iconSlots[i].update();

            // Masking with 1023 keeps the counter in 0 to 1023, e.g. 1024 becomes 0.
            frameCounter &= 1023;
        }
    }

    /**
     * Handles a level-wide touch from the touchscreen.
     *
     * @param x the x coordinate of the pressed position
     * @param y the y coordinate of the pressed position
     */
    protected final void pointerPressed(int x, int y) {
        // Any touch dismisses the prompt and clears the touch mode before the state decides what
        // the touch does.
        waitingForTouch = false;
        touchMode = -1;

        System.out.println("pressed x"+x);

        switch(state)
        {
            case 0: //placing icons / aiming
                // Left-arrow zone: 76x90 at the bottom-left; the button is pressed at its own
                // corner so it shows pressed wherever the zone was touched.
                if(hitRect(x, y, 0, playHeight-90, 76, 90))
                {
                    pressedArrow = 0;
                    leftArrowButton.press(leftArrowButton.left+2, leftArrowButton.top+2);
                    return;
                }else
                if(hitRect(x, y, 565, playHeight-90, 85, 90))
                {
                    pressedArrow = 1;
                    rightArrowButton.press(rightArrowButton.left+2, rightArrowButton.top+2);
                    return;
                } else {

                    // Stays -1 unless a slot is grabbed; later checks use it to decide between
                    // aiming and scrolling.
                    selectedSlot = -1;
                    //check for icon tab being touched
                    if(y >= trayTopY) {
                        for (int i = 0; i < 12; i++)
                            if (iconSlots[i].posY >= trayTopY && iconSlots[i].active && iconSlots[i].overlaps(x, y, slotWidth)) { selectedSlot = i; touchMode = 3; dragLocked = false; break;}
                    } else {
                        for (int i = 0; i < 12; i++) {
                            // Map touches subtract cameraX. An unselected placed icon (drawMode 0)
                            // is picked up at once; an icon already selected (drawMode 1) is
                            // picked up from its inner half, while a touch elsewhere on it enters
                            // mode 4, where drags rotate it.
                            if(iconSlots[i].active && iconSlots[i].containsPoint(x-cameraX , y, slotWidth)) {
                                if (iconSlots[i].drawMode == 0 && iconSlots[i].overlaps(x-cameraX, y, slotWidth))
                                { //if touch icon on map
                                    selectedSlot = i;
                                    iconSlots[i].drawMode = -1;
                                    // While dragged, an icon's position is kept in screen
                                    // coordinates centered on the finger; the drop converts it
                                    // back to map coordinates.
                                    iconSlots[selectedSlot].posX = x - (slotWidth >> 1);
                                    iconSlots[selectedSlot].posY = y - (slotHeight >> 1);
                                    touchMode = 3;
                                    break;
                                } else if (iconSlots[i].drawMode == 1) {
                                    selectedSlot = i;
                                    if (iconSlots[i].containsPointHalf(x-cameraX, y, slotWidth))
                                    {
                                        dragLocked = false;
                                        //picking up the placed icon
                                        iconSlots[i].drawMode = -1;

                                        iconSlots[selectedSlot].posX = x - (slotWidth >> 1);
                                        iconSlots[selectedSlot].posY = y - (slotHeight >> 1);
                                        touchMode = 3;
                                    }else
                                    {
                                        touchMode = 4;
                                        dragLocked = true;
                                    }
                                    break;
                                }
                            }
                        }
                        // Nothing grabbed: a touch within 50x50 of the launch point starts aiming
                        // and hides the tray; anything else starts scrolling the map.
                        if(selectedSlot == -1) //if still havent found anything to drag
                        {
                            //will drag launch position
                            if(hitRect(x-cameraX, y, launchX, launchY, 50, 50))
                            {
                                aiming = true;
                                bottomBarSlide = 1; //hide the icon tray while aiming
                                touchMode = 1;
                            } else //if you didn't touch any draggable items scroll map
                            {
                                touchStartX = x;
                                touchMode = 2;
                            }
                        }
                        // Every other placed icon returns to drawMode 0, so at most the touched
                        // icon stays selected.
                        for (int i = 0; i < 12; i++)
                            if(selectedSlot != i && iconSlots[i].posY < trayTopY)
                                iconSlots[i].drawMode = 0;
                    }
                }
                // The pause button is pressed on any non-arrow touch; release decides whether it
                // fires.
                pauseButton.press(x, y);
                break;
            case 1: //balls rolling
                break;
            case 2: //outcome (retry etc)
                {
                    // Only the button that matches the outcome is pressed, alongside the menu
                    // button.
                    menuButton.press(x, y);
                    if(levelWon) nextLevelButton.press(x, y);
                    else playAgainButton.press(x, y);
                }
                break;
            case 3:
                {
                    homeButton.press(x, y);
                    levelSelectButton.press(x, y);
                    replayButton.press(x, y);
                    resumeButton.press(x, y);
                }
                break;
        }
    }

    protected final void pointerDragged(int x, int y) {
        switch (state) {
            case 0: //placing icons / aiming
                if(touchMode == 1)
                {
                    //x and y of pointer, x and y of ball
                    aimAngle = (short)(Ball.angleBetween(x, y, launchX+cameraX+18, launchY+19));
                    balls[0].angle = aimAngle;

                    // Beyond 30 px from the ball, the ball is held 30 px from the launch point at
                    // the reverse of the aim angle, like a drawn-back sling; closer in it follows
                    // the finger.
                    if(Ball.distanceToEdge(launchX+cameraX+18, launchY+19, x, y,
                            (180 + aimAngle)%360)>30)
                    {
                        balls[0].launchAtAngle(launchX, launchY, (180 + aimAngle)%360, 30);
                        balls[0].angle = aimAngle;
                    }else
                    {
                        balls[0].posX = x-cameraX-18;
                        balls[0].posY = y-19;
                    }
                }else
                if(touchMode == 3)
                {
                    //dragging an icon
                    if(selectedSlot != -1)
                    {
                        // The icon follows the finger, centered on it, in screen coordinates.
                        iconSlots[selectedSlot].posX = x - (slotWidth >> 1);
                        iconSlots[selectedSlot].posY = y - (slotHeight >> 1);
                    }
                }else if(touchMode != 0)
                {
                    if(touchMode == 4)
                    {
                        // Mode 4 rotates the held icon toward the finger in map coordinates.
                        iconSlots[selectedSlot].aimAt(x-cameraX, y);
                    }
                    //scrolling
                    else if(touchMode == 2)
                    {
                        // The camera follows the finger; velocity is stored as -5 times the step,
                        // so update keeps it moving the same way, e.g. an 8 px step right gives
                        // -40, then the camera moves 6 px more.
                        cameraVelocity = (x-touchStartX)*-5;
                        cameraX += x-touchStartX;
                        touchStartX = x;
                    }
                }
                break;
        }
    }

    /**
     * Handles a level-wide touch event from the touchscreen.
     *
     * @param x the x coordinate of the released position
     * @param y the y coordinate of the released position
     */
    protected final void pointerReleased(int x, int y) {

        switch (state)
        {
            case 0: //placing icons / aiming
                // Acts only if the same arrow was pressed. The left arrow scrolls the tray right
                // by up to two slots, one per pass while slot 0's home is left of slotRowX; tray
                // icons are marked moving so they animate.
                if(hitRect(x, y, 0, playHeight-90, 76, 90) && pressedArrow == 0)
                {
                    pressedArrow = -1;
                    leftArrowButton.release(leftArrowButton.left+2, leftArrowButton.top+2);
                    //shift icons -
                    for (int i = 0; i < 2; i++) {
                        if(iconSlots[0].targetX < slotRowX)
                        {
                            for (int j = 0; j < 12; j++)
                            {
                                iconSlots[j].targetX += slotWidth;
                                if(iconSlots[j].posY >= trayTopY)
                                    iconSlots[j].moving = true;
                            }
                        }
                    }
                    return;
                }
                if(hitRect(x, y, 565, playHeight-90, 85, 90) && pressedArrow == 1)
                {
                    pressedArrow = -1;
                    rightArrowButton.release(rightArrowButton.left+2, rightArrowButton.top+2);

                    //shift icons +
                    for (int i = 0; i < 2; i++)
                    {
                        // Right arrow: up to two slots left per release, while slot 0's home is
                        // fewer than seven slot widths left of slotRowX.
                        if(slotRowX-iconSlots[0].targetX<slotWidth*7)
                        {
                            for (int j = 0; j < 12; j++)
                            {
                                iconSlots[j].targetX -= slotWidth;
                                if(iconSlots[j].posY >= trayTopY)
                                    iconSlots[j].moving = true;
                            }
                        }
                    }
                    return;
                }
                // Pausing on release matches the press recorded in pointerPressed.
                if (pauseButton.release(x, y))
                {
                    state = 3; //pause
                    return;
                }
                if(touchMode == 1)
                {
                    aiming = false;
                    balls[0].resetAnchor();
                    balls[0].angle = aimAngle;
                    balls[0].power = 35;
                    state = 1;
                }
                else if (touchMode == 3)
                {
                    //x,y is cursor pos
                    //dropping dragged icon
                    if(iconSlots[selectedSlot].posY>=trayTopY-(slotHeight>>1)) //dropping icon on tray
                    {
                        iconSlots[selectedSlot].posX = x - (slotWidth >> 1);
                        iconSlots[selectedSlot].posY = y - (slotHeight >> 1);

                        //scroll the tray so the dropped icon's home is visible
                        if(iconSlots[selectedSlot].targetX < slotRowX)
                        {
                            int shift = slotRowX-iconSlots[selectedSlot].targetX;
                            for (int j = 0; j < 12; j++)
                            {
                                iconSlots[j].targetX += shift;
                                if(iconSlots[j].posY >= trayTopY)
                                    iconSlots[j].moving = true;
                            }
                        }else if(iconSlots[selectedSlot].targetX > slotRowX+(6*slotWidth))
                        {
                            int shift = iconSlots[selectedSlot].targetX-slotRowX-(5*slotWidth);
                            for (int j = 0; j < 12; j++)
                            {
                                iconSlots[j].targetX -= shift;
                                if(iconSlots[j].posY >= trayTopY)
                                    iconSlots[j].moving = true;
                            }
                        }

                        // Sends the icon back to the tray row at its home.
                        iconSlots[selectedSlot].dropTo(playHeight-slotHeight);
                    }else //dropping icon on level
                    {
                        // Converts to map coordinates and marks the icon selected with drawMode 1.
                        iconSlots[selectedSlot].posX = x-cameraX - (slotWidth >> 1);
                        iconSlots[selectedSlot].posY = y - (slotHeight >> 1);
                        iconSlots[selectedSlot].drawMode = 1;

                        // push the icon out of any wall it overlaps
                        for (byte i = 0; i < walls.length; i++)
                            if(iconSlots[selectedSlot].overlapsRect(walls[i]))
                                if(walls[i][4] == 1)
                                    iconSlots[selectedSlot].posY += walls[i][1]+walls[i][3]-iconSlots[selectedSlot].posY;
                                else if(walls[i][4] == 6)
                                    iconSlots[selectedSlot].posY -= iconSlots[selectedSlot].posY+100-walls[i][1];
                                else if(walls[i][4] == 2)
                                    iconSlots[selectedSlot].posX += walls[i][0]+walls[i][2]-iconSlots[selectedSlot].posX;
                                else if(walls[i][4] == 5)
                                    iconSlots[selectedSlot].posX -= iconSlots[selectedSlot].posX+100-walls[i][0];
                    }
                    // Every icon left in the tray gets its default angle back after a drop.
                    for (int i = 0; i < 12; i++)
                        if(iconSlots[i].posY>= trayTopY)
                        {
                            //reset the angles of the icons in the tray
                            if(i == 1)
                                iconSlots[i].angle = 90;
                            else if(i == 2 || i == 3 || i == 5)
                                iconSlots[i].angle = 270;
                            else
                                iconSlots[i].angle = 0;
                        }
                    touchMode = -1;
                }else if(touchMode == 5)
                {
                    //get icon align amount relative to home coordinate
                    int shift = 0;
                    for (int i = 0; i < 12; i++)
                       if(iconSlots[i].posY >= trayTopY)
                       {
                           int newX = iconSlots[i].posX-iconSlots[i].targetX;
                           shift = (newX+(newX<0?-50:50))/slotWidth;

                           shift *= slotWidth;
                           break;
                       }

                    for (int i = 0; i < 12; i++)
                    {
                        iconSlots[i].targetX += shift;
                        if(iconSlots[i].posY >= trayTopY)
                            iconSlots[i].moving = true;
                    }

                    //keep the tray within its scroll range
                    if(iconSlots[0].targetX > slotRowX)
                    {
                        for (int i = 0; i < 12; i++)
                            iconSlots[i].targetX = slotRowX + slotWidth * i;
                        break;
                    }
                    if(slotRowX - iconSlots[0].targetX > slotWidth * 6)
                    {
                        for (int i = 0; i < 12; i++)
                            iconSlots[i].targetX = slotRowX + slotWidth * (i - 6);
                    }
                    return;
                }else if(touchMode != 0 && dragLocked && selectedSlot!=-1)
                { //releasing the icon that was previously held down
                    dragLocked = false;
                    break;
                }
                break;
            case 1: //balls rolling
                break;
            case 2: //results
                {
                    // The menu button returns to scene screen 1 with the menu collapsed.
                    if(menuButton.release(x, y)) {
                        canvas.scene.menuExpanded = false;
                        canvas.screen = 0;
                        canvas.scene.setScreen(1);
                        return;
                    }
                    else if(playAgainButton.release(x, y))
                    {
                        // After a failure the level has already been reloaded, so playing again
                        // only clears the score and returns to aiming.
                        levelScores[currentLevel-1] = 0;
                        state = 0;
                        return;
                    }
                    else if(nextLevelButton.release(x, y) && currentLevel < canvas.scene.levelCount)
                    {
                        currentLevel++;
                        loadLevel();
                        state = 0;
                        return;
                    }
                }
                break;
            case 3: // pause
                {
                    if(homeButton.release(x, y)) {
                        state = 0;
                        // Home is routed through the canvas key handler with key code -7, after
                        // resetting the state so a later return is not left paused.
                        canvas.keyPressed(-7);
                        return;
                    }
                    else if(levelSelectButton.release(x, y)) {
                        canvas.scene.menuExpanded = false;
                        canvas.screen = 0;
                        // Opens scene screen 5 with the menu collapsed.
                        canvas.scene.setScreen(5);
                        state = 0;
                        return;
                    }
                    else if(replayButton.release(x, y)) {
                        // Reloads the current level; its stored score is not cleared.
                        loadLevel();
                        state = 0;
                        return;
                    }
                    else if(resumeButton.release(x, y)) {
                        state = 0;
                    }
                }
                break;
        }

    }

    /** @return true if the point (hx, hy) lies strictly inside the given rectangle */
    private static boolean hitRect(int hx, int hy, int left, int top, int width, int height) {
        // Edges do not count, e.g. a rectangle from x 0 with width 76 does not contain x 76 or x
        // 0.
        return left < hx && left + width > hx && top < hy && top + height > hy;
    }

}
