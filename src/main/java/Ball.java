/*
 * Moves one ball around the playfield using integer trigonometry only. Each ball travels along a
 * straight line or a circular arc, measured from an anchor point, and loses power over time. It
 * bounces off the level's walls and off other balls. A caller positions a ball with placeBall,
 * launchAtAngle or launchArc, gives it power, then calls update once per tick and paint to draw
 * it. update moves the ball in small sub-steps and calls handleCollisions after each one, which
 * may change the angle and power of this ball and another ball and restart both from new anchors.
 * Angles are in degrees with y growing downward, so 90 points down the screen.
 */
import javax.microedition.lcdui.Graphics;

public final class Ball {

    /**
     * Top-left corner of the ball's sprite; the collision code works with the centre, posX +
     * width/2 and posY + height/2.
     */
    int posX;
    int posY;
    /**
     * Remaining energy. While it is positive, update moves the ball one step for every 2 points of
     * power each tick and lowers it by one every sixth tick; 0 means at rest. Bounces halve it,
     * and ball contacts share it between the two balls.
     */
    int power;

    /**
     * Ticks since the last anchor reset; power drops whenever this reaches a multiple of 6.
     */
    private int tickCount;
    /**
     * Distance in pixels from the anchor to the current position along the path. Straight movement
     * adds 2 per sub-step, while during an arc it stays at the arc radius of 75.
     */
    private int speed;
    /**
     * Start of the current straight run, or the circle centre while arcing. Each position is
     * recomputed from here, so it carries only one rounding step instead of accumulating error.
     */
    private int anchorX;
    private int anchorY;
    int width;
    private int height;
    /**
     * Direction of travel in degrees, 0 pointing right and 90 pointing down.
     */
    int angle;
    /**
     * Angle from the arc centre to the ball in states 1 and 2; the arc ends when it comes within 2
     * degrees of targetAngle.
     */
    private int arcAngle;
    private int targetAngle;
    /**
     * Spin frame 0..9 while rolling, or fall frame 0..4 while exploding.
     */
    private int animFrame;
    /**
     * State 0 moves straight, 1 arcs with rising arcAngle, 2 arcs with falling arcAngle. State 3
     * moves straight but counts as airborne: with power above 15 it gets a shadow and a frozen
     * frame, and with power of 15 or more it passes over pits.
     */
    private byte state;

    /**
     * Inactive balls are not drawn, and other balls skip them when testing contacts.
     */
    boolean active;

    /**
     * Shared by every Ball, and each constructor call replaces it, so all instances use the
     * GameLevel passed in most recently.
     */
    private static GameLevel world;
    /**
     * Set when the ball drops into a pit; update then only plays the fall animation and finally
     * deactivates the ball.
     */
    private boolean exploding = false;

    // sine of 0..90 degrees, scaled by 16384
    private static short[] SINE_TABLE = {
            0, 286, 572, 857, 1143, 1428,
            1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686,
            3964, 4240, 4516, 4790, 5063, 5334, 5604, 5872,
            6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943,
            8192, 8438, 8682, 8923, 9162, 9397, 9630, 9860,
            10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585,
            11786, 11982, 12176, 12365, 12551, 12733, 12911, 13085,
            13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330,
            14466, 14598, 14726, 14849, 14968, 15082, 15191, 15296,
            15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964,
            16026, 16083, 16135, 16182, 16225, 16262, 16294, 16322,
            16344, 16362, 16374, 16382, 16384};

    // tangent of 0..45 degrees, scaled by 1024
    private static short[] ATAN_TABLE = {
        0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181, 199, 218, 236,
        255, 274, 294, 313, 333, 353, 373, 393, 414, 435, 456, 477, 499,
        522, 544, 568, 591, 615, 640, 665, 691, 717, 744, 772, 800, 829,
        859, 890, 922, 955, 989, 1024};

    /**
     * Only stores the level; position, size and motion come from one of the placement methods.
     */
    public Ball(GameLevel world) {
        Ball.world = world;
    }

    /**
     * Starts a half-circle of radius 75. The circle's centre is placed 75 pixels from (x,y) in
     * direction centreAngle, and arcAngle starts opposite it so the ball sits at (x,y). For
     * centreAngle 0 the centre is (x+75,y) and arcAngle is 180; state 1 then steps it 181, 182,
     * and so on through 0, where it meets targetAngle. Power is left at 0, so the ball does not
     * move until the caller gives it power.
     */
    public final void launchArc(int x, int y, int diameter, int centreAngle, byte ballState) {
        state = ballState;
        posX = x;
        posY = y;
        speed = 75;
        // Multiplying by a table value and shifting right by 14 scales by the cosine (the sine of
        // 90 minus the angle) or by the sine; for example sine(30) = 8192 gives 75*8192>>14 = 37.
        anchorX = posX + ((speed * sine(90 - centreAngle)) >> 14);
        anchorY = posY + ((speed * sine(centreAngle)) >> 14);
        arcAngle = (centreAngle + 180) % 360;
        targetAngle = centreAngle;
        power = 0;
        active = true;
    }

    /**
     * Puts a ball at rest at (x,y), takes its size from the first spin sprite and sets the spin
     * animation to frame 3. The anchor reset makes the first move start from here.
     */
    public final void placeBall(int x, int y, byte ballState) {
        posX = x;
        posY = y;
        state = ballState;
        power = 0;
        width = world.ballSpinSprites[0].getWidth();
        height = world.ballSpinSprites[0].getHeight();
        active = true;
        animFrame = 3;
        resetAnchor();
    }

    /**
     * Places the ball distance pixels from (x,y) along launchAngle, heading the same way, as the
     * start of a straight run; power is left at 0.
     */
    public final void launchAtAngle(int x, int y, int launchAngle, int distance) {
        state = 0; // move straight
        width = world.ballSpinSprites[0].getWidth();
        height = world.ballSpinSprites[0].getHeight();
        angle = launchAngle;
        posX = x + ((distance * sine(90 - angle)) >> 14);
        posY = y + ((distance * sine(angle)) >> 14);
        power = 0;
        active = true;
        resetAnchor();
    }

    /**
     * Advances one tick. While exploding it only counts fall frames. Otherwise a moving ball loses
     * a point of power every sixth tick, then takes one 2-pixel step (or one degree of arc) for
     * every 2 points of power. Collisions are checked after each step, and the remaining steps
     * stop at the first hit.
     */
    public final void update() {
        if (exploding) {
            power = 1;
            ++animFrame;
            // Frames 0 to 4 are shown; once the count passes 4 the ball leaves play.
            if (animFrame > 4) {
                exploding = false;
                power = 0;
                active = false;
            }
            return;
        }
        if (power > 0) {
            tickCount++;
            // All three power bands decay at the same rate, one point per six ticks. Power 12
            // therefore lasts 72 ticks if nothing resets the anchor.
            if (power > 5) {
                if (tickCount % 6 == 0) {
                    power--;
                }
            }
            else if (power > 2) {
                if (tickCount % 6 == 0) {
                    power--;
                }
            }
            else if (tickCount % 6 == 0) {
                power--;
            }
            // i1 counts in twos up to power, so power 7 gives four sub-steps (i1 = 2, 4, 6, 8),
            // and power 8 also gives four.
            int i1 = 0;
            while (i1 < power) {
                i1 += 2;
                if (state == 0 || state == 3) {
                    speed += 2;
                    // The position is the anchor plus speed along angle, so each sub-step moves
                    // the ball 2 pixels further from the start of the run.
                    posX = anchorX + ((speed * sine(90 - angle)) >> 14);
                    posY = anchorY + ((speed * sine(angle)) >> 14);
                }
                else if (state == 1) {
                    // One degree per sub-step around the centre, at radius speed (75 from
                    // launchArc).
                    arcAngle = (arcAngle + 1) % 360;
                    System.out.println("ballArcAngle " + arcAngle);
                    int i = posX;
                    int j = posY;
                    posX = anchorX + ((speed * sine(90 - arcAngle)) >> 14);
                    posY = anchorY + ((speed * sine(arcAngle)) >> 14);
                    // Travel direction comes from the old and new positions, so when the arc ends
                    // the ball continues along the tangent.
                    angle = angleBetween(i, j, posX, posY);
                    // At the end of the arc the ball switches to straight movement from here with
                    // power 15, whatever power it had before.
                    if (Math.abs(targetAngle - arcAngle) <= 2) {
                        state = 0; // move straight
                        power = 15;
                        resetAnchor();
                    }
                }
                else if (state == 2) {
                    // Adding 359 subtracts one degree while keeping the value non-negative before
                    // the modulo; 0 becomes 359.
                    arcAngle = (arcAngle + (360 - 1)) % 360;
                    System.out.println("ballArcAngle " + arcAngle);
                    int i = posX;
                    int j = posY;
                    posX = anchorX + ((speed * sine(90 - arcAngle)) >> 14);
                    posY = anchorY + ((speed * sine(arcAngle)) >> 14);
                    angle = angleBetween(i, j, posX, posY);
                    if (Math.abs(targetAngle - arcAngle) <= 2) {
                        state = 0; // move straight
                        power = 15;
                        resetAnchor();
                    }
                }
                if (power <= 0) {
                    power = 0;
                    tickCount = 0;
                    resetAnchor();
                }
                else if (handleCollisions()) {
                    // A hit ends arc movement, restarts from the new position and costs 2 more
                    // power. A result of exactly 0 is raised to 1 and a negative one becomes 0:
                    // power 2 ends at 1, and power 1 ends at 0.
                    state = 0; // move straight
                    resetAnchor();
                    power -= 2;
                    if (power < 0) {
                        power = 0;
                    }
                    else if (power <= 0) {
                        power = 1;
                    }
                    // At most one collision is handled per tick.
                    break;
                }
            }
            // An airborne ball with power above 15 keeps its spin frame unchanged.
            if (state == 3) {
                if (power > 15) {
                    return;
                }
            }
            // The spin frame advances by one plus a quarter of i1, wrapping within 0..9; power 8
            // leaves i1 at 8, which advances 3 frames.
            animFrame += i1 / 4 + 1;
            animFrame %= 10;
        }
    }

    /**
     * Tests the ball against each row of world.walls, whose fifth entry selects the kind: 42 is a
     * round wall, 52 and 54 are line segments, and anything else is an axis-aligned box. On a hit
     * it moves the ball out, redirects angle and halves power. Only if no wall was hit does it
     * test the other active balls. Returns true when anything was hit.
     */
    private final boolean handleCollisions() {
        boolean flag = false;
        for (byte wallIndex = 0; wallIndex < world.walls.length; wallIndex++) {

            if (world.walls[wallIndex][4] == 42) {
                // round wall: centre x, centre y, radius, quadrant type
                switch (world.walls[wallIndex][3]) {

                    // Each quadrant code allows a range of centre-to-ball angles. Code 1 is the
                    // upper half (180..360), 2 and 3 are its left and right quarters, 6 is the
                    // lower half (0..180), and 7 and 8 are its right and left quarters; other
                    // codes never collide.
                    case 1:
                    case 2:
                    case 3:
                    case 6:
                    case 7:
                    case 8:
                        int l = 0;
                        int j1 = 0;
                        if (world.walls[wallIndex][3] == 1) {
                            l = 180;
                            j1 = 360;
                        }
                        else if (world.walls[wallIndex][3] == 2) {
                            l = 180;
                            j1 = 270;
                        }
                        else if (world.walls[wallIndex][3] == 3) {
                            l = 270;
                            j1 = 360;
                        }
                        else if (world.walls[wallIndex][3] == 6) {
                            l = 0;
                            j1 = 180;
                        }
                        else if (world.walls[wallIndex][3] == 7) {
                            l = 0;
                            j1 = 90;
                        }
                        else if (world.walls[wallIndex][3] == 8) {
                            l = 90;
                            j1 = 180;
                        }
                        int i = 0;
                        // i is the direction from the wall's centre to the ball's centre, and it
                        // must fall inside the arc's range.
                        if (((i = angleBetween(world.walls[wallIndex][0],
                                                 world.walls[wallIndex][1],
                                                 posX + (width >> 1),
                                                 posY + (height >> 1))) >= l) &&
                            i <= j1) {
                            int l1 = 0;
                            // Contact means the ball's centre is within half a ball width of the
                            // rim while still inside the circle, so the ball bounces off the
                            // inside of the arc.
                            if ((l1 = distanceToEdge(world.walls[wallIndex][0],
                                                     world.walls[wallIndex][1],
                                                     posX + (width >> 1),
                                                     posY + (height >> 1), i)) >
                                world.walls[wallIndex][2] - (width >> 1) &&
                                l1 < world.walls[wallIndex][2]) {
                                // The ball's centre is put back 3 pixels inside the rim along the
                                // same direction; subtracting half the size further down turns it
                                // into the top-left corner.
                                posX = world.walls[wallIndex][0] +
                                    (((world.walls[wallIndex][2] - (width >> 1) - 3) *
                                     sine(90 - i)) >> 14);
                                posY = world.walls[wallIndex][1] +
                                    (((world.walls[wallIndex][2] - (height >> 1) -
                                       3) * sine(i)) >> 14);
                                // The new angle mirrors the travel direction about the normal i1,
                                // with the angle between them capped at 84 degrees. For example,
                                // normal 90 and travel 60 give k1 = 30; since i1 > angle, the ball
                                // leaves at 90-180+30 = -60, stored as 300.
                                int i1 = i;
                                int k1;
                                if ( (k1 = Math.abs(angle - i1)) < 180) {
                                    if (k1 > 84) {
                                        k1 = 84;
                                    }
                                    if (i1 > angle) {
                                        if (i1 > angle) {
                                            angle = (i1 - 180 + k1) % 360;
                                        }
                                    }
                                    else {
                                        angle = (i1 + 180 - k1) % 360;
                                    }
                                }
                                else {
                                    // When the two angles are 180 or more apart, the gap is
                                    // measured the other way round the circle, and the branch
                                    // covers a normal just above 0 meeting a travel angle near
                                    // 360.
                                    if ( (k1 = 360 - k1) > 84) {
                                        k1 = 84;
                                    }
                                    if (i1 < 90 && angle >= 270) {
                                        angle = (i1 - 180 + k1) % 360;
                                    }
                                    else {
                                        angle = (i1 + 180 - k1) % 360;
                                    }
                                }
                                // Java's % keeps the sign, so a negative result is brought back
                                // into 0..359.
                                if (angle < 0) {
                                    angle = 360 + angle;
                                }
                                // Subtracting half, rounded down, keeps the larger half: power 7
                                // becomes 4.
                                power -= power >> 1;
                                posX -= width >> 1;
                                posY -= height >> 1;
                                resetAnchor();
                                flag = true;
                            }
                        }
                        break;
                    default:
                        break;

                }
            }
            else if (world.walls[wallIndex][4] == 52) {
                // A line wall runs from the point in entries 0,1 to the point in entries 2,3. On
                // contact the ball steps back 2 pixels along its path, its angle drops by 90
                // degrees (90 becomes 0), its power halves, and the wall scan stops.
                if (crossesSegment(world.walls[wallIndex][0],
                                   world.walls[wallIndex][1],
                                   world.walls[wallIndex][2],
                                   world.walls[wallIndex][3],
                                   posX + (width >> 1),
                                   posY + (width >> 1))) {
                    posX = anchorX +
                        (((speed - 2) * sine(90 - angle)) >> 14);
                    posY = anchorY +
                        (((speed - 2) * sine(angle)) >> 14);
                    angle = (angle + 270) % 360;
                    flag = true;
                    power -= power >> 1;
                    break;
                }
            }
            else if (world.walls[wallIndex][4] == 54) {
                // Handled the same way as kind 52.
                if (crossesSegment(world.walls[wallIndex][0],
                                   world.walls[wallIndex][1],
                                   world.walls[wallIndex][2],
                                   world.walls[wallIndex][3],
                                   posX + (width >> 1),
                                   posY + (width >> 1))) {
                    posX = anchorX +
                        (((speed - 2) * sine(90 - angle)) >> 14);
                    posY = anchorY +
                        (((speed - 2) * sine(angle)) >> 14);
                    angle = (angle + 270) % 360;
                    flag = true;
                    power -= power >> 1;
                    break;
                }
            }
            else if (posX + width > world.walls[wallIndex][0] &&
                     posX < world.walls[wallIndex][0] + world.walls[wallIndex][2] &&
                     posY + height > world.walls[wallIndex][1] &&
                     posY < world.walls[wallIndex][1] + world.walls[wallIndex][3]) {

                switch (world.walls[wallIndex][4]) {

                    // Kind 1 is hit only while moving upward (181..359). The ball is put just
                    // below the box and its vertical direction flips, so 300 becomes 60.
                    case 1:
                        if (angle > 180 && angle < 360) {
                            posY = world.walls[wallIndex][1] +
                                world.walls[wallIndex][3];
                            angle = 360 - angle;
                            flag = true;
                        }
                        break;

                    // Kind 2 is hit while moving left (91..269). The ball is put at the box's
                    // right edge and its horizontal direction flips, so 200 becomes 340 and 120
                    // becomes 60.
                    case 2:
                        if (angle > 90 && angle < 270) {
                            posX = world.walls[wallIndex][0] +
                                world.walls[wallIndex][2];
                            if (angle > 180) {
                                angle = 540 - angle;
                            }
                            else {
                                angle = 180 - angle;
                            }
                            flag = true;
                        }
                        break;

                    // Kind 5 is hit while moving right. The ball is put 2 pixels left of the box
                    // and its horizontal direction flips, so 30 becomes 150 and 300 becomes 240.
                    case 5:
                        if ( (angle > 270 && angle <= 360) ||
                            (angle >= 0 && angle < 90)) {
                            posX = world.walls[wallIndex][0] - width - 2;
                            if (angle < 90) {
                                angle = 180 - angle;
                            }
                            else {
                                angle = 540 - angle;
                            }
                            flag = true;
                        }
                        break;

                    // Kind 6 is hit while moving down (0..180). The ball is put on top of the box
                    // and its vertical direction flips, so 45 becomes 315.
                    case 6:
                        if (angle >= 0 && angle <= 180) {
                            posY = world.walls[wallIndex][1] - height;
                            angle = 360 - angle;
                            flag = true;
                        }
                        break;

                    // The ball's box must overlap the area shrunk by 30 pixels on every side; a
                    // state-3 ball needs power below 15 to drop.
                    case 35:
                        // ball falls in when well inside the area, unless it is flying high
                        if (posX + width > world.walls[wallIndex][0] + 30 &&
                            posX < (world.walls[wallIndex][0] +
                                    world.walls[wallIndex][2]) - 30 &&
                            posY + height > world.walls[wallIndex][1] + 30 &&
                            posY < (world.walls[wallIndex][1] +
                                    world.walls[wallIndex][3]) - 30 &&
                            (state != 3 || power < 15)) {

                            // The fall animation starts at frame 0; update plays it and then
                            // deactivates the ball.
                            exploding = true;
                            animFrame = 0;
                            flag = true;
                        }
                        break;

                    default:
                        break;
                }
                // A box hit halves power and ends the wall scan.
                if (flag) {
                    power -= power >> 1;
                    break;
                }
            }
        }

        // Balls are tested only when no wall was hit.
        if (!flag) {
            int j = posX + (width >> 1);
            int k = posY + (height >> 1);
            for (byte ballIndex = 0; ballIndex < world.balls.length; ballIndex++) {

                if (world.balls[ballIndex] == this || !world.balls[ballIndex].active) {
                    continue;
                }
                int l1 = world.balls[ballIndex].posX + (world.balls[ballIndex].width >> 1);
                int i2 = world.balls[ballIndex].posY + (world.balls[ballIndex].height >> 1);
                // Two balls touch when the squared centre distance is at most width² + width. With
                // width 10, centres 10 pixels apart (100 ≤ 110) touch, but 11 pixels apart (121)
                // do not.
                if ( (j - l1) * (j - l1) + (k - i2) * (k - i2) - width >
                    width * width) {
                    continue;
                }
                int l2;
                // The ball with more power pushes the other straight away along the line of
                // centres and reflects itself off that line, using the same capped mirror rule as
                // round walls; on equal power, this ball is the pusher.
                if (power >= world.balls[ballIndex].power) {
                    world.balls[ballIndex].angle =
                        angleBetween(j, k, l1, i2);
                    l2 = Math.abs(angle - world.balls[ballIndex].angle);
                    if (l2 < 180) {
                        int k3;
                        if ( (k3 = l2) > 84) {
                            k3 = 84;
                        }
                        if (world.balls[ballIndex].angle > angle) {
                            if (world.balls[ballIndex].angle > angle) {
                                angle =
                                    (world.balls[ballIndex].angle - 180 + k3) % 360;
                            }
                        }
                        else {
                            angle = (world.balls[ballIndex].angle + 180 - k3) % 360;
                        }
                    }
                    else {
                        int k2 = 360 - l2;
                        if (k2 > 84) {
                            k2 = 84;
                        }
                        if (world.balls[ballIndex].angle < 90 && angle >= 270) {
                            angle =
                                (world.balls[ballIndex].angle - 180 + k2) % 360;
                        }
                        else {
                            angle = (world.balls[ballIndex].angle + 180 - k2) % 360;
                        }
                    }
                    if (angle < 0) {
                        angle = 360 + angle;
                    }
                }
                else if (world.balls[ballIndex].power > power) {
                    // Otherwise the roles swap: this ball is pushed away from the other, and the
                    // other ball is reflected.
                    angle = angleBetween(l1, i2, j, k);
                    l2 = Math.abs(angle - world.balls[ballIndex].angle);
                    if (l2 < 180) {
                        int l3;
                        if ( (l3 = l2) > 84) {
                            l3 = 84;
                        }
                        if (angle > world.balls[ballIndex].angle) {
                            if (angle > world.balls[ballIndex].angle) {
                                world.balls[ballIndex].angle = (angle - 180 + l3) %
                                    360;
                            }
                        }
                        else {
                            world.balls[ballIndex].angle = (angle + 180 - l3) % 360;
                        }
                    }
                    else {
                        int i4 = 360 - l2;
                        if (i4 > 84) {
                            i4 = 84;
                        }
                        if (angle < 90 && world.balls[ballIndex].angle >= 270) {
                            world.balls[ballIndex].angle = (angle - 180 + i4) % 360;
                        }
                        else {
                            world.balls[ballIndex].angle = (angle + 180 - i4) % 360;
                        }
                    }
                    if (world.balls[ballIndex].angle < 0) {
                        world.balls[ballIndex].angle = 360 +
                            world.balls[ballIndex].angle;
                    }
                }
                // nearly head-on collision
                if (Math.abs(Math.abs(angle - world.balls[ballIndex].angle) - 180) < 5) {
                    // When the directions are within 5 degrees of opposite, a ball with no power
                    // takes the other's power and leaves the other with 1.
                    if (power <= 0) {
                        power = world.balls[ballIndex].power;
                        world.balls[ballIndex].power -= world.balls[ballIndex].power - 1;
                    }
                    else if (world.balls[ballIndex].power <= 0) {
                        world.balls[ballIndex].power = power;
                        power -= power - 1;
                    }
                    else if (power > world.balls[ballIndex].power) {
                        // Otherwise both balls end with the stronger ball's power reduced: halved
                        // above 4, minus 2 above 2, minus 1 below that. For example, 9 against 3
                        // leaves both at 4.
                        if (power > 4) {
                            world.balls[ballIndex].power = power >> 1;
                            power >>= 1;
                        }
                        else if (power > 2) {
                            world.balls[ballIndex].power = power - 2;
                            power -= 2;
                        }
                        else {
                            world.balls[ballIndex].power = power - 1;
                            power--;
                        }
                    }
                    else if (world.balls[ballIndex].power > power) {
                        if (world.balls[ballIndex].power > 4) {
                            power = world.balls[ballIndex].power >> 1;
                            world.balls[ballIndex].power =
                                world.balls[ballIndex].power >> 1;
                        }
                        else if (world.balls[ballIndex].power > 2) {
                            power = world.balls[ballIndex].power - 2;
                            world.balls[ballIndex].power =
                                world.balls[ballIndex].power - 2;
                        }
                        else {
                            power = world.balls[ballIndex].power - 1;
                            world.balls[ballIndex].power =
                                world.balls[ballIndex].power - 1;
                        }
                    }
                }
                else if (power > world.balls[ballIndex].power) {
                    // Glancing contacts share power the same way, except that a ball with power 1
                    // hands its single point to the other and stops.
                    if (power > 4) {
                        world.balls[ballIndex].power = power >> 1;
                        power >>= 1;
                    }
                    else if (power > 2) {
                        world.balls[ballIndex].power = power - 2;
                        power -= 2;
                    }
                    else if (power == 1) {
                        world.balls[ballIndex].power = 1;
                        world.balls[ballIndex].tickCount = world.balls[ballIndex].tickCount <
                            10 ? 18 : world.balls[ballIndex].tickCount;
                        power = 0;
                    }
                    else {
                        world.balls[ballIndex].power = power - 1;
                        power--;
                    }
                }
                else if (world.balls[ballIndex].power > power) {
                    if (world.balls[ballIndex].power > 4) {
                        power = world.balls[ballIndex].power >> 1;
                        world.balls[ballIndex].power =
                            world.balls[ballIndex].power >> 1;
                    }
                    else if (world.balls[ballIndex].power > 2) {
                        power = world.balls[ballIndex].power - 2;
                        world.balls[ballIndex].power =
                            world.balls[ballIndex].power - 2;
                    }
                    else if (world.balls[ballIndex].power == 1) {
                        power = 1;
                        tickCount = tickCount < 10 ? 18 : tickCount;
                        world.balls[ballIndex].power = 0;
                    }
                    else {
                        power = world.balls[ballIndex].power - 1;
                        world.balls[ballIndex].power =
                            world.balls[ballIndex].power - 1;
                    }
                }
                // Both balls restart straight runs from where they stand, and the first ball
                // touched ends the check.
                resetAnchor();
                world.balls[ballIndex].resetAnchor();
                return true;
            }
        }
        return flag;
    }

    /**
     * Makes the current position the start of a new run. speed 0 measures the next step from here,
     * and tickCount 0 restarts the six-tick power decay.
     */
    public final void resetAnchor() {
        anchorX = posX;
        anchorY = posY;
        tickCount = 0;
        speed = 0;
    }

    /**
     * Draws nothing for an inactive ball and a fall frame while exploding. Otherwise it draws the
     * spin sprite for the current angle, with a shadow first while airborne.
     */
    public final void paint(Graphics g) {
        if (!active) {
            return;
        }
        if (exploding && animFrame < 5) {
            // Anchor 20 is TOP|LEFT, so the frame's corner sits at posX,posY.
            g.drawImage(world.fallFrames[animFrame], posX, posY, 20);
            return;
        }
        if (state == 3) {
            if (power > 15) {
                // Anchor 3 is HCENTER|VCENTER; the shadow is placed right of the ball's centre by
                // half the power.
                g.drawImage(world.ballShadow, posX + (width >> 1) + (power >> 1), posY + (height >> 1), 3);
            }
        }
        // The index (angle % 90)/10, from 0 to 8, picks a 10-degree step within the quadrant, and
        // the transform is chosen by the quadrant of angle + 90. For example, angle 135 uses
        // sprite 4 and transform index 225/90 = 2.
        int i = (angle % 90) / 10;
        world.ballSpinSprites[i].setTransform(GameLevel.SPRITE_TRANSFORMS[((angle + 90) % 360) / 90]);
        world.ballSpinSprites[i].setPosition(posX, posY);
        world.ballSpinSprites[i].setFrame(animFrame);
        world.ballSpinSprites[i].paint(g);
    }

    /**
     * Returns the direction from (x1,y1) to (x2,y2) in whole degrees, 0 to 359, without floating
     * point. The smaller side over the larger, scaled by 1024, is found in ATAN_TABLE at the first
     * entry not below it. The result is then mirrored into the right octant and quadrant. For
     * example, dx 100 and dy 50 give ratio 512, found at index 27; with x2 < x1 and y2 < y1 that
     * becomes 180 - 27 = 153, then 360 - 153 = 207.
     */
    public static final int angleBetween(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int ratio = 0;
        // A purely horizontal or vertical offset, or equal points, gives ratio 0. That means 0
        // degrees, or 90 when only dy is non-zero, before the quadrant flips.
        if (dx == 0 || dy == 0) {
            ratio = 0;
        }
        else if (dx >= dy) {
            ratio = (dy << 10) / dx;
        }
        else {
            ratio = (dx << 10) / dy;
        }
        int degrees = 0;
        switch (ratio) {
            case 0:
                degrees = ratio;
                break;
            case 1024:
                degrees = 45;
                break;
            default:
                // The thresholds are table entries 10, 19, 28 and 37, so the scan below starts
                // close to the answer.
                if (ratio < 181) {
                    degrees = 1;
                }
                else if (ratio < 353) {
                    degrees = 10;
                }
                else if (ratio < 544) {
                    degrees = 19;
                }
                else if (ratio < 772) {
                    degrees = 28;
                }
                else {
                    degrees = 37;
                }
                while (ratio > ATAN_TABLE[degrees]) {
                    degrees++;
                }
                break;
        }
        // The table only covers 0..45, so a steeper offset uses the complement.
        degrees = dx >= dy ? degrees : 90 - degrees;
        if (x2 < x1) {
            degrees = 180 - degrees;
        }
        if (y2 < y1) {
            degrees = 360 - degrees;
        }
        return degrees;
    }

    /**
     * Returns the length of the offset from (x1,y1) to (x2,y2) given its direction. Angles nearer
     * 90 or 270 divide dy by the sine, and the rest divide dx by the cosine. For angles 0..359 the
     * divisor is therefore never smaller in size than sine 45, so it is never zero. For example,
     * angle 30 gives (75 % 360) / 90 = 0, so dx is divided by cos 30.
     */
    public static final int distanceToEdge(int x1, int y1, int x2, int y2,
                                           int angle) {
        int i1;
        if ( (i1 = ( (angle + 45) % 360) / 90) != 0 && i1 != 2) {
            return Math.abs( ( (y2 - y1) << 14) / sine(angle));
        }
        return Math.abs( ( (x2 - x1) << 14) / sine(90 - angle));
    }

    /**
     * Returns the sine of a whole-degree angle scaled by 16384. It folds the angle into 0..360 and
     * then into the table's first quadrant by symmetry. For example, sine(210) = -SINE_TABLE[30] =
     * -8192, and sine(-30) becomes sine(330), also -8192.
     */
    private static int sine(int i) {
        if (i < 0) {
            i = (i % 360) + 360;
        }
        else if (i > 360) {
            i = i % 360;
        }
        if (i < 91) {
            return SINE_TABLE[i];
        }
        if (i < 181) {
            return SINE_TABLE[180 - i];
        }
        if (i < 271) {
            return -SINE_TABLE[i - 180];
        }
        else {
            return -SINE_TABLE[360 - i];
        }
    }

    /**
     * Reports whether point (x3,y3) lies along the segment from (i,j) to (k,l), within an angular
     * tolerance. Seen from the first end, the point's direction must be within 10 degrees of the
     * segment's and its distance shorter than the segment. Only if the direction test fails is the
     * same test made from the other end. The allowed band therefore widens with distance from the
     * end used.
     */
    private static boolean crossesSegment(int i, int j, int k, int l, int x3,
                                          int y3) {
        boolean flag = false;
        int l2 = angleBetween(i, j, k, l);
        int i1 = angleBetween(i, j, x3, y3);
        if (Math.abs(l2 - i1) < 11) {
            int k1 = distanceToEdge(i, j, k, l, l2);
            int l1;
            if ( (l1 = distanceToEdge(i, j, x3, y3, i1)) < k1) {
                flag = true;
            }
        }
        else {
            // Reverse of the segment's direction, pointing from the second end back to the first.
            int i2 = (l2 + 180) % 360;
            int j2 = angleBetween(k, l, x3, y3);
            if (Math.abs(i2 - j2) < 11) {
                int j1 = distanceToEdge(k, l, i, j, i2);
                int k2;
                if ( (k2 = distanceToEdge(k, l, x3, y3, j2)) < j1) {
                    flag = true;
                }
            }
        }
        return flag;
    }

}
