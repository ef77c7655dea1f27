package com.jallevik.mobileInvaders;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas of MobileInvaders: runs the game loop, draws the screen and handles keys.
 */
public final class InvaderCanvas extends Canvas implements Runnable {
    Random random;

    // the offscreen buffer (only needed when the phone does not support double buffering)
    Graphics offscreenGraphics;

    // define two font sizes
    Font smallFont;
    Font largeFont;

    // graphic assets
    Image shipImage;
    Image bulletImage;
    Image alien1aImage;
    Image alien1bImage;
    Image alien2aImage;
    Image alien2bImage;
    Image alienBulletImage;
    Image silverBitImage;
    Image baseRow1AImage;
    Image baseRow1BImage;
    Image baseRow1CImage;
    Image baseRow1DImage;
    Image baseRow2AImage;
    Image baseRow2BImage;
    Image baseRow2CImage;
    Image baseRow2DImage;

    // the offscreen buffer image (only needed when the phone does not support double buffering)
    Image offscreenImage;

    // stars (x,y,speed)
    int[][] stars = new int[40][3];

    // player bullets (x,y,active)
    int[][] playerBullets = new int[4][3];
    // alien bullets (x,y,active)
    int[][] alienBullets = new int[10][3];
    // aliens [column][row] (x,y,active)
    int[][][] aliens = new int[8][4][3];
    // bases [base][column][layer] (x,y,active)
    int[][][][] bases = new int[4][4][2][3];

    int backgroundColor;
    int playerX;
    int playerY;

    // shared loop counters
    int index;
    int row;

    // alien animation frame (1 or 2)
    int frame;
    int moveTimer;
    int starCount;
    int maxPlayerBullets;
    int maxAlienBullets;
    int alienColumns;
    int alienRows;
    // points collected towards the next bonus life
    int bonusPoints;
    // alien direction: 1 = left, 2 = right
    int direction;
    int alienStep;
    int moveDelay;
    int rowSpacing;
    int aliensLeft;
    int score;
    int fireChance;
    int playerBulletSpeed;
    int alienBulletSpeed;
    int lives;
    int deathTimer;
    int highScore;
    int screenHeight;
    int level;
    int screenWidth;
    int baseCount;
    int maxColumns;
    int maxRows;

    // message box timer
    int messageTimer;
    // message box data
    String message;

    boolean isPlaying;
    boolean gameOver;
    // game action of the key currently held down
    int keyAction;

    //record store object
    private RecordStore recordStore = null;

    /**
     * Order matters: the high score is read while the store is open, the screen size is read
     * before anything sized or placed from it, and the game thread starts last, once all state
     * exists.
     */
    public InvaderCanvas() {
        // default values
        messageTimer = 0;
        message = "";
        bonusPoints = 0;
        frame = 1;
        direction = 1;
        moveTimer = 10;
        alienStep = 4;
        moveDelay = 10;
        rowSpacing = 15;
        starCount = 15;
        maxPlayerBullets = 2;
        maxAlienBullets = 7;
        fireChance = 5;
        playerBulletSpeed = 8;
        alienBulletSpeed = 4;
        highScore = 0;

        isPlaying = false;
        gameOver = false;

        level = 1;
        aliensLeft = 8;
        maxColumns = 8;
        maxRows = 4;

        // get high score RecordStore
        openRecordStore();
        // Needs the store open; if no score can be read, it also writes a zero record into this
        // same store.
        highScore = loadHighScore();
        closeRecordStore();

        // loadImages sizes the offscreen buffer from these two values, and resetGame places stars,
        // bases and aliens from them, so they must be set first.
        screenHeight = this.getHeight();
        screenWidth = this.getWidth();

        baseCount = 4;
        // Screens 128 pixels wide or narrower get three bases instead of four. Example: width 128
        // gives a base spacing of 128 / 4 = 32.
        if (screenWidth <= 128) {
            --baseCount;
        }

        // smaller alien grid on small screens
        if (screenWidth <= 128) {
            maxRows = 3;
            maxColumns = 6;
        }

        random = new Random(System.currentTimeMillis());

        loadImages();

        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

        // initialize game data
        resetGame();

        message = "LEVEL " + level;
        messageTimer = 20;

        // start the main game loop
        new Thread(this).start();
    }

    /**
     * Called once every alien is dead. Each wave lowers fireChance and moveDelay, both to no less
     * than 1, and adds one alien row and one column up to maxRows by maxColumns. Example from the
     * 4 by 2 start: wave 2 is 5 by 3 and wave 3 is 6 by 4; on screens 128 wide or less the grid
     * stops at 6 by 3.
     */
    public final void nextWave() {
        level++;
        message = "WAVE " + level;
        messageTimer = 20;

        // increase speed and difficulty based on current level
        if (fireChance != 1) {
            // Stops at 1: nextInt() % 1 is always 0, so from then on an alien tries to fire on
            // every move tick.
            fireChance--;
        }
        if (moveDelay > 1) {
            moveDelay--;
            if (moveDelay < 2) {
                moveDelay = 1;
            }
        }
        if (alienRows < maxRows) {
            alienRows++;
        }
        if (alienColumns < maxColumns) {
            alienColumns++;
        }

        // Runs after the grid has grown, so aliensLeft is reset to the new columns times rows.
        initAliens();

        // reset player/alien bullets
        for (index = 0; index < maxPlayerBullets; index++) {
            // Clears the position as well as the active flag of every slot in use.
            playerBullets[index][2] = 0;
            playerBullets[index][1] = 0;
            playerBullets[index][0] = 0;
        }
        for (index = 0; index < maxAlienBullets; index++) {
            alienBullets[index][2] = 0;
            alienBullets[index][1] = 0;
            alienBullets[index][0] = 0;
        }

        initBases();
    }

    /**
     * Places starCount stars at random points inside the screen with speeds cycling 0, 1, 2, so in
     * run they fall 1, 2 or 3 pixels per frame.
     */
    public final void initStars() {
        int speed = 0;
        for (index = 0; index < starCount; index++) {
            stars[index][0] = random.nextInt() % screenWidth;
            // nextInt() can be negative and so can its remainder; subtracting twice the value
            // negates it. Example: -37 becomes -37 - (-74) = 37, keeping x in 0 to screenWidth -
            // 1.
            if (stars[index][0] < 0) {
                stars[index][0] -= stars[index][0] * 2;
            }
            stars[index][1] = random.nextInt() % screenHeight;
            if (stars[index][1] < 0) {
                stars[index][1] -= stars[index][1] * 2;
            }
            stars[index][2] = speed;
            speed++;
            if (speed == 3) {
                speed = 0;
            }
        }
    }

    /**
     * Restores first-wave settings: 4 by 2 aliens, three lives, level 1. Only the active flag of
     * bullet slots is cleared; old positions stay until a slot is reused.
     */
    public final void resetGame() {
        bonusPoints = 0;
        score = 0;
        lives = 3;
        deathTimer = 0;
        moveDelay = 10;
        level = 1;
        alienColumns = 4;
        alienRows = 2;
        fireChance = 5;

        initStars();

        playerX = screenWidth / 2;
        // The ship is drawn anchored at its bottom edge, so y = screenHeight puts it on the bottom
        // of the screen.
        playerY = screenHeight;

        for (index = 0; index < maxPlayerBullets; index++) {
            playerBullets[index][2] = 0;
        }
        for (index = 0; index < maxAlienBullets; index++) {
            alienBullets[index][2] = 0;
        }

        initBases();
        initAliens();
    }

    /**
     * Each base is 4 columns by 2 layers of bits, all set active. Example: width 176 with 4 bases
     * gives spacing 176 / 5 = 35; base 0 has column x values 23, 29, 35, 41, and its layers sit 30
     * and 22 pixels above the bottom.
     */
    public final void initBases() {
        for (int base = 0; base < baseCount; base++) {
            for (int column = 0; column < 4; column++) {
                for (int layer = 0; layer < 2; layer++) {
                    bases[base][column][layer][0] = (screenWidth / (baseCount + 1)) * (base + 1) + column * 6 - 12;
                    bases[base][column][layer][1] = screenHeight - 30 + layer * 8;
                    bases[base][column][layer][2] = 1;
                }
            }
        }
    }

    /**
     * A failed load is only printed, and the images after it stay null. The offscreen buffer
     * exists only when the platform does not double-buffer and uses the screen size read earlier.
     */
    public final void loadImages() {
        try {
            if (!this.isDoubleBuffered()) {
                offscreenImage = Image.createImage(screenWidth, screenHeight);
                offscreenGraphics = offscreenImage.getGraphics();
            }

            shipImage = Image.createImage("/ship.png");
            bulletImage = Image.createImage("/bullet.png");
            alien1aImage = Image.createImage("/alien1a.png");
            alien1bImage = Image.createImage("/alien1b.png");
            alien2aImage = Image.createImage("/alien2a.png");
            alien2bImage = Image.createImage("/alien2b.png");
            alienBulletImage = Image.createImage("/alienbullet.png");
            silverBitImage = Image.createImage("/bitsilver.png");
            baseRow1AImage = Image.createImage("/base_row1_a.png");
            baseRow1BImage = Image.createImage("/base_row1_b.png");
            baseRow1CImage = Image.createImage("/base_row1_c.png");
            baseRow1DImage = Image.createImage("/base_row1_d.png");
            baseRow2AImage = Image.createImage("/base_row2_a.png");
            baseRow2BImage = Image.createImage("/base_row2_b.png");
            baseRow2CImage = Image.createImage("/base_row2_c.png");
            baseRow2DImage = Image.createImage("/base_row2_d.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first alienRows by alienColumns cells are reset; these are the only cells the game
     * loops read. Example: width 176 with 4 columns gives x = 35, 70, 105, 140; rows start at y 30
     * and are rowSpacing (15) apart.
     */
    public final void initAliens() {
        // row = current row, index = current column
        for (row = 0; row < alienRows; row++) {
            for (index = 0; index < alienColumns; index++) {
                aliens[index][row][0] = (screenWidth / (alienColumns + 1)) * (index + 1);
                aliens[index][row][1] = 30 + row * rowSpacing;
                aliens[index][row][2] = 1;
            }
        }
        aliensLeft = alienColumns * alienRows;
    }

    /**
     * Stars move every frame, also on the title and game over screens; game logic runs only while
     * isPlaying.
     */
    public final void run() {
        while (true) {
            // get current time
            int elapsed = 0;
            long current = System.currentTimeMillis();

            // move the stars
            for (index = 0; index < starCount; index++) {
                stars[index][1] += stars[index][2] + 1;
                if (stars[index][1] > screenHeight) {
                    stars[index][1] = 0;
                }
            }

            // updates logic
            if (isPlaying) {
                updateGame();
            }

            // update the display
            this.repaint();
            // Waits until the pending paint has finished, so this frame is drawn before the next
            // updateGame starts.
            this.serviceRepaints();
            // sleep for a while so our display can update (about 15 FPS)
            if ((elapsed = (int) (System.currentTimeMillis() - current)) < 66) {
                try {
                    Thread.sleep(66 - elapsed);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * One game tick. The shared index and row fields are reused by the loops here.
     */
    public final void updateGame() {
        int count;
        int hit;

        // make sure the message box expires
        if (messageTimer > 0) {
            messageTimer--;
        }

        // player died, alien bullets still active
        if (deathTimer > 0) {
            // While deathTimer is nonzero the ship is hidden and cannot fire or be hit. It counts
            // from 30 down to 1, holds at 1 while any alien bullet is still active, and reaches 0
            // only once none is left.
            count = 0;
            for (index = 0; index < maxAlienBullets; index++) {
                if (alienBullets[index][2] == 1) {
                    count++;
                }
            }
            // countdown
            if (deathTimer != 1) {
                deathTimer--;
            }
            // no bullets and count down complete
            if (count == 0 && deathTimer == 1) {
                deathTimer--;
            }
        }

        // killed all aliens successful!!
        if (aliensLeft == 0) {
            initAliens();
            nextWave();
        }

        // check boundry conditions for movement
        hit = 0;

        // move aliens timer
        moveTimer++;
        // moveTimer wraps to 0 after passing moveDelay, so aliens step every moveDelay + 1 frames.
        // Example: moveDelay 10 steps every 11 frames, about 0.73 s at 66 ms a frame; moveDelay 1
        // steps every second frame.
        if (moveTimer > moveDelay) {
            moveTimer = 0;
        }

        // call this when moveTimer == 0
        if (moveTimer == 0) {
            // cycle frames
            frame++;
            if (frame > 2) {
                frame = 1;
            }

            // make the aliens more movey !
            // each row
            for (row = 0; row < alienRows; row++) {
                // each alien in row
                for (index = 0; index < alienColumns; index++) {
                    // moving left
                    if (direction == 1) {
                        // Dead aliens move with the grid so its shape is kept, but only live
                        // aliens at an edge make the grid turn.
                        aliens[index][row][0] -= alienStep;
                        // left bounds
                        if (aliens[index][row][0] <= 0) {
                            if (aliens[index][row][2] == 1) {
                                hit = 1;
                            }
                        }
                    }
                    // moving right
                    if (direction == 2) {
                        aliens[index][row][0] += alienStep;
                        // right bounds
                        if (aliens[index][row][0] >= (screenWidth - 12)) {
                            if (aliens[index][row][2] == 1) {
                                hit = 1;
                            }
                        }
                    }
                }
            }

            // pick a random alien to shoot a bullet
            // if the random roll hits 0
            // we have active aliens
            // the player is not dying
            if (random.nextInt() % fireChance == 0 && aliensLeft > 0 && deathTimer == 0) {

                // aliensLeft counts live aliens, so the random offset below stays within them.
                count = aliensLeft;
                // it should never be 0
                if (count > 0) {
                    int offset;
                    // if only 1 active alien
                    // no need to call random
                    if (count == 1) {
                        offset = 0;
                    } else {
                        // The remainder can be negative; negating it as in initStars gives 0 to
                        // count - 1.
                        offset = random.nextInt() % count;
                        if (offset < 0) {
                            offset -= offset * 2;
                        }
                    }
                    int shooterColumn = -1;
                    int shooterRow = -1;

                    // Walks live aliens in row order, counting offset down, and takes the alien
                    // where it drops below zero: offset 0 picks the first, count - 1 the last.
                    for (row = 0; row < alienRows; row++) {
                        for (index = 0; index < alienColumns; index++) {
                            if (aliens[index][row][2] == 1) {
                                // counts down from offset(random!!) through remaining aliens until we pass zero
                                offset--;
                                if (offset < 0) {
                                    shooterColumn = index;
                                    shooterRow = row;
                                    // break the for loops
                                    index = alienColumns;
                                    row = alienRows;
                                }
                            }
                        }
                    }

                    // we found an alien to shoot with
                    if (shooterColumn != -1) {
                        // The bullet starts 5 pixels right of the alien's x, at its y; if every
                        // slot is active, this shot is dropped.
                        for (index = 0; index < maxAlienBullets; index++) {
                            if (alienBullets[index][2] == 0) {
                                // active the alien bullet
                                alienBullets[index][2] = 1;
                                alienBullets[index][0] = aliens[shooterColumn][shooterRow][0] + 5;
                                alienBullets[index][1] = aliens[shooterColumn][shooterRow][1];
                                index = maxAlienBullets;
                            }
                        }
                    }
                }
            }
        }

        // boundary condition triggered
        if (hit == 1) {
            // switch their horisontal direction
            if (direction == 1) {
                direction = 2;
            } else {
                direction = 1;
            }
            // increase each alien's Y value
            for (row = 0; row < alienRows; row++) {
                for (index = 0; index < alienColumns; index++) {
                    // Each turn drops the grid 9 pixels in the same tick; a live alien reaching
                    // screenHeight ends the game at once with no lives left.
                    aliens[index][row][1] += 9;
                    // aliens won
                    if (aliens[index][row][2] == 1 && aliens[index][row][1] >= screenHeight) {
                        lives = 0;
                        gameOver = true;
                        isPlaying = false;
                    }
                }
            }
        }

        // check all active alien bullets
        for (index = 0; index < maxAlienBullets; index++) {
            // update y
            if (alienBullets[index][2] == 1) {
                // Alien bullets fall alienBulletSpeed (4) pixels per frame and free their slot
                // once below the screen.
                alienBullets[index][1] += alienBulletSpeed;
                // alien bullet is now off screen
                if (alienBullets[index][1] > screenHeight) {
                    alienBullets[index][2] = 0;
                }
            }
            // Alien bullet kills you!!
            // (X1 > X2) and (X1 < X2 +player length)   and ( Y1 > Y2 ) and ( Y1 < Y2 + player height)
            if (alienBullets[index][2] == 1 && (deathTimer == 0) && (alienBullets[index][0] >= playerX) & (alienBullets[index][0] <= (playerX + 15)) && (alienBullets[index][1] >= playerY - 9) && (alienBullets[index][1] <= playerY)) {
                // The hit box spans 15 pixels right of playerX and 9 pixels above playerY. A hit
                // costs a life, starts the 30-frame death countdown and recentres the ship.
                lives--;
                alienBullets[index][2] = 0;
                deathTimer = 30;
                // center the player
                playerX = screenWidth / 2;

                // Game over!
                if (lives == 0) {
                    isPlaying = false;
                    gameOver = true;
                }
            }

            // A bullet inside a base bit's box, x within 3 pixels either side and y from its top
            // to 8 pixels below, removes that bit and the bullet.
            for (int base = 0; base < baseCount; base++) {
                for (int column = 0; column < 4; column++) {
                    for (int layer = 0; layer < 2; layer++) {
                        if (alienBullets[index][2] == 1 && ((alienBullets[index][0] >= bases[base][column][layer][0] - 3) && (alienBullets[index][0] <= bases[base][column][layer][0] + 3)) && (alienBullets[index][1] >= bases[base][column][layer][1]) && (alienBullets[index][1] <= (bases[base][column][layer][1] + 8)) && (bases[base][column][layer][2] == 1)) {
                            bases[base][column][layer][2] = 0;
                            alienBullets[index][2] = 0;
                        }
                    }
                }
            }
        }

        // A game ended this tick, by its last life or by landing aliens, keeps its high score.
        // Deleting and recreating the store makes the single saved score record 1, the ID
        // loadHighScore reads.
        if (!isPlaying) {
            deleteRecordStore();
            openRecordStore();
            saveScores(new int[]{highScore});
            closeRecordStore();
        }

        // check all active player bullets
        for (index = 0; index < maxPlayerBullets; index++) {
            // update y
            if (playerBullets[index][2] == 1) {
                // Player bullets rise playerBulletSpeed (8) pixels per frame and free their slot
                // at or above the top.
                playerBullets[index][1] -= playerBulletSpeed;
                // keep it on the screen
                if (playerBullets[index][1] <= 0) {
                    playerBullets[index][2] = 0;
                }
            }
            if (playerBullets[index][2] == 1) {
                for (row = 0; row < alienRows; row++) {
                    for (int col = 0; col < alienColumns; col++) {
                        // Player bullet kills an alien!!
                        // (X1 > X2) and (X1 < X2 +player length)   and ( Y1>Y2) and ( Y1<Y2 + player height)
                        if (aliens[col][row][2] == 1 && (playerBullets[index][0] >= aliens[col][row][0]) & (playerBullets[index][0] <= (aliens[col][row][0] + 11)) && (playerBullets[index][1] >= aliens[col][row][1] - 9) && (playerBullets[index][1] <= aliens[col][row][1]) && (aliens[col][row][2] == 1)) {
                            // The alien hit box spans x to x + 11 and the 9 pixels above its y,
                            // which is its bottom edge since aliens are drawn bottom-anchored.
                            aliens[col][row][2] = 0;
                            aliensLeft--;
                            // increase score
                            score += 10;
                            bonusPoints = bonusPoints + 10;

                            // bonusPoints counts points since the last bonus and must pass 500,
                            // so at 10 per alien a life is added on every 51st kill (510 points).
                            if (bonusPoints > 500) {
                                bonusPoints = 0;
                                lives = lives + 1;
                                messageTimer = 20;
                                message = "BONUS LIFE!";
                            }

                            // better than the high score
                            if (score > highScore) {
                                // highScore follows the score as it grows; it is written to the
                                // store only when the game ends.
                                highScore = score;
                            }

                            // deactivate bullet
                            playerBullets[index][2] = 0;
                        }
                    }
                }

                for (int base = 0; base < 4; base++) {
                    for (int column = 0; column < 4; column++) {
                        for (int layer = 0; layer < 2; layer++) {
                            if (((playerBullets[index][0] >= bases[base][column][layer][0] - 3) && (playerBullets[index][0] <= bases[base][column][layer][0] + 3)) && (playerBullets[index][1] >= bases[base][column][layer][1]) && (playerBullets[index][1] <= (bases[base][column][layer][1] + 8)) && (bases[base][column][layer][2] == 1)) {
                                bases[base][column][layer][2] = 0;
                                playerBullets[index][2] = 0;
                            }
                        }
                    }
                }
            }
        }

        // grab some keys
        // keyAction holds the game action of the held key. Other values than LEFT and RIGHT, such
        // as DOWN, leave the ship still.
        switch (keyAction) {
            // go left
            case Canvas.LEFT:
                playerX -= 4;
                if (playerX < 0) {
                    playerX = 0;
                }
                break;

            // go right
            case Canvas.RIGHT:
                playerX += 4;
                // 15 matches the width of the ship's hit box, so the ship stays fully on screen.
                if (playerX > screenWidth - 15) {
                    playerX = screenWidth - 15;
                }
                break;

            default:
        }
    }

    /**
     * When the platform does not double-buffer, everything is drawn into offscreenImage and copied
     * to the screen at the end. Later draws cover earlier ones.
     */
    protected final void paint(Graphics graphics) {
        Graphics screenGraphics = graphics;

        // if we don't have a double buffer
        if (!this.isDoubleBuffered()) {
            // Must happen before any drawing so the whole frame goes to the buffer.
            graphics = offscreenGraphics;
        }

        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, screenWidth, this.getHeight());

        // score
        graphics.setColor(0xE0E0E0);
        graphics.setFont(smallFont);
        graphics.drawString("Sc: " + score, 0, 0, Graphics.TOP | Graphics.LEFT);

        // lives
        graphics.setColor(0xE0E0E0);
        graphics.drawString("Li: " + lives, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);

        // high score
        graphics.setColor(0xE0E0E0);
        graphics.drawString("Hi: " + highScore, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);

        // stars
        for (index = 0; index < starCount; index++) {
            graphics.setColor(255, 255, 255);

            graphics.fillRect(stars[index][0], stars[index][1], 1, 1);
        }

        if (isPlaying) {
            // don't draw your spaceship if dead!
            if (deathTimer == 0) {
                graphics.drawImage(shipImage, playerX, playerY, Graphics.BOTTOM | Graphics.LEFT);
            }
            // Drawn before bases, bullets and aliens, so those appear over the message.
            if (messageTimer > 0) {
                graphics.setColor(0x99CCFF);
                graphics.setFont(largeFont);
                graphics.drawString(message, screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                graphics.setFont(smallFont);
            }

            // draw bases
            for (int base = 0; base < baseCount; base++) {
                for (int column = 0; column < 4; column++) {
                    for (int layer = 0; layer < 2; layer++) {
                        // draw part, for this row and column of bits of this base while active
                        if ((column == 0) && (layer == 0) && (bases[base][column][layer][2] == 1)) {
                            graphics.drawImage(baseRow1AImage, bases[base][column][layer][0], bases[base][column][layer][1], Graphics.LEFT | Graphics.TOP);
                        }
                        // draw part, for this row and column of bits of this base while active
                        if ((column == 1) && (layer == 0) && (bases[base][column][layer][2] == 1)) {
                            graphics.drawImage(baseRow1BImage, bases[base][column][layer][0], bases[base][column][layer][1], Graphics.LEFT | Graphics.TOP);
                        }
                        // draw part, for this row and column of bits of this base while active
                        if ((column == 2) && (layer == 0) && (bases[base][column][layer][2] == 1)) {
                            graphics.drawImage(baseRow1CImage, bases[base][column][layer][0], bases[base][column][layer][1], Graphics.LEFT | Graphics.TOP);
                        }
                        // draw part, for this row and column of bits of this base while active
                        if ((column == 3) && (layer == 0) && (bases[base][column][layer][2] == 1)) {
                            graphics.drawImage(baseRow1DImage, bases[base][column][layer][0], bases[base][column][layer][1], Graphics.LEFT | Graphics.TOP);
                        }

                        ///////////////////// ROW 2
                        // draw part, for this row and column of bits of this base while active
                        if ((column == 0) && (layer == 1) && (bases[base][column][layer][2] == 1)) {
                            graphics.drawImage(baseRow2AImage, bases[base][column][layer][0], bases[base][column][layer][1], Graphics.LEFT | Graphics.TOP);
                        }
                        // draw part, for this row and column of bits of this base while active
                        if ((column == 1) && (layer == 1) && (bases[base][column][layer][2] == 1)) {
                            graphics.drawImage(baseRow2BImage, bases[base][column][layer][0], bases[base][column][layer][1], Graphics.LEFT | Graphics.TOP);
                        }
                        // draw part, for this row and column of bits of this base while active
                        if ((column == 2) && (layer == 1) && (bases[base][column][layer][2] == 1)) {
                            graphics.drawImage(baseRow2CImage, bases[base][column][layer][0], bases[base][column][layer][1], Graphics.LEFT | Graphics.TOP);
                        }
                        // draw part, for this row and column of bits of this base while active
                        if ((column == 3) && (layer == 1) && (bases[base][column][layer][2] == 1)) {
                            graphics.drawImage(baseRow2DImage, bases[base][column][layer][0], bases[base][column][layer][1], Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            }

            // draw the bullets!
            for (index = 0; index < maxPlayerBullets; index++) {
                if (playerBullets[index][2] == 1) {
                    graphics.drawImage(bulletImage, playerBullets[index][0], playerBullets[index][1], Graphics.BOTTOM | Graphics.LEFT);
                }
            }

            for (index = 0; index < maxAlienBullets; index++) {
                if (alienBullets[index][2] == 1) {
                    graphics.drawImage(alienBulletImage, alienBullets[index][0], alienBullets[index][1], Graphics.BOTTOM | Graphics.LEFT);
                }
            }

            // draw some aliens
            // row = current row, index = current column
            for (row = 0; row < alienRows; row++) {
                for (index = 0; index < alienColumns; index++) {
                    // all rows of aliens except last row
                    if (row != alienRows - 1) {

                        if (aliens[index][row][2] == 1) {
                            // use frame a
                            if (frame == 1) {
                                graphics.drawImage(alien1aImage, aliens[index][row][0], aliens[index][row][1], Graphics.BOTTOM | Graphics.LEFT);
                            }
                            // use frame b
                            if (frame == 2) {
                                graphics.drawImage(alien1bImage, aliens[index][row][0], aliens[index][row][1], Graphics.BOTTOM | Graphics.LEFT);
                            }
                        }
                    } else {
                        // special images for last row
                        if (aliens[index][row][2] == 1) {
                            // use frame a
                            if (frame == 1) {
                                graphics.drawImage(alien2aImage, aliens[index][row][0], aliens[index][row][1], Graphics.BOTTOM | Graphics.LEFT);
                            }
                            // use frame b
                            if (frame == 2) {
                                graphics.drawImage(alien2bImage, aliens[index][row][0], aliens[index][row][1], Graphics.BOTTOM | Graphics.LEFT);
                            }
                        }
                    }
                }
            }
        }

        // Fullscreen message
        if (!isPlaying) {
            // show help
            if (!gameOver) {
                graphics.setColor(0xFFFF00);
                graphics.setFont(smallFont);
                graphics.drawString("MOBILE INVADERS 1.2.1", screenWidth / 2, smallFont.getHeight() + 2, Graphics.TOP | Graphics.HCENTER);

                graphics.setColor(0x40C0FF);
                graphics.drawString("2 or NEW to start", screenWidth / 2, screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);

                graphics.drawImage(silverBitImage, screenWidth / 2, (screenHeight / 2) - 13, Graphics.TOP | Graphics.HCENTER);
            } else {
                // game over screen
                graphics.setColor(0xFF0000);
                graphics.setFont(smallFont);
                graphics.drawString("GAME OVER", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);

                graphics.setColor(0xE0E0E0);
                graphics.drawString("PRESS '2' TO PLAY AGAIN", screenWidth / 2, (screenHeight / 2) + 15, Graphics.TOP | Graphics.HCENTER);
            }
        }

        if (!this.isDoubleBuffered()) {
            screenGraphics.drawImage(offscreenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Runs on the UI thread, not the game thread; the fire loop uses its own counter i so it does
     * not disturb the shared index field that updateGame uses.
     */
    protected final void keyPressed(int keyCode) {
        int gameAction = this.getGameAction(keyCode);

        switch (gameAction) {
            // new game
            case Canvas.UP:
                // UP starts play from the title or game over screen. The game is reset only after
                // a game over, since the constructor already reset it for the first game.
                if (!isPlaying) {
                    if (gameOver) {
                        resetGame();
                    }
                    isPlaying = true;
                }
                break;
            case Canvas.LEFT:
                keyAction = Canvas.LEFT;
                break;
            case Canvas.RIGHT:
                keyAction = Canvas.RIGHT;
                break;
            case Canvas.DOWN:
                keyAction = Canvas.DOWN;
                break;
            case Canvas.FIRE:
                // scan bullets until we find a vacant slot
                if (deathTimer == 0) {
                    // Fires only while alive. With maxPlayerBullets at 2, at most two player
                    // bullets are in flight, and a press with both in flight does nothing.
                    for (int i = 0; i < maxPlayerBullets; i++) {
                        if (playerBullets[i][2] == 0) {
                            // activate new bullet
                            playerBullets[i][2] = 1;
                            playerBullets[i][0] = playerX + 6;
                            playerBullets[i][1] = playerY - 10;
                            i = maxPlayerBullets;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Releasing any key stops movement, even while a direction key is still held.
     */
    protected final void keyReleased(int keyCode) {
        keyAction = 0;
    }

    // open high score store
    public final void openRecordStore() {
        try {
            // The true flag creates the store when it does not exist yet. Errors are ignored and
            // leave recordStore unchanged.
            recordStore = RecordStore.openRecordStore("mobileinvaders", true);
        } catch (Exception e) {
        }
    }

    // close high score store
    public final void closeRecordStore() {
        try {
            // Errors are ignored, including those from a store that never opened.
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // delete high score store
    public final void deleteRecordStore() {
        // listRecordStores returns null when this MIDlet suite has no stores, so deletion is tried
        // only when some store exists.
        if (RecordStore.listRecordStores() != null) {
            try {
                // recordstore with highscore in is called "mobileinvaders"
                RecordStore.deleteRecordStore("mobileinvaders");
            } catch (Exception e) {
            }
        }
    }

    // save to high score store
    public final void saveScores(int[] scores) {
        // Each score becomes its own 4-byte record, written big-endian by writeInt; resetting the
        // byte stream keeps each record to one int. Any error is ignored and may leave fewer
        // records.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            byte[] rec;

            for (int i = 0; i < scores.length; i++) {
                dos.writeInt(scores[i]);
                dos.flush();

                rec = baos.toByteArray();

                recordStore.addRecord(rec, 0, rec.length);

                baos.reset();
            }
            baos.close();
            dos.close();
        } catch (Exception e) {
        }
    }

    // Let's load the high scores info back into our app!
    public final int loadHighScore() {
        // failed is set only when record 1 cannot be read, for example when it does not exist yet.
        boolean failed = false;
        int score = 0;
        try {
            byte[] b = new byte[50];
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            DataInputStream dis = new DataInputStream(bais);

            // Reads only record 1. Its first 4 bytes hold the score, and the rest of the 50-byte
            // buffer is unused.
            for (int i = 1; i <= 1; i++) {

                recordStore.getRecord(i, b, 0);
                score = dis.readInt();
                bais.reset();
            }
            bais.close();
            dis.close();
        } catch (Exception e) {
            failed = true;
        }

        // no stored score yet: create the record
        if (failed) {
            saveScores(new int[]{0});
        }
        // Returns 0 when nothing could be read.
        return score;
    }
}
