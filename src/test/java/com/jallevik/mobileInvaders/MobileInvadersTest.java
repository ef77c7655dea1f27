/*
 * Exercises the game through Phone: each test gets a freshly launched MIDlet, sends key presses,
 * then inside paused steps reads and sets canvas fields and calls updateGame itself, so every tick
 * is stepped by hand while the game thread waits. Results are checked on the canvas fields, on
 * what paint drew through Phone.screen, and on the high score in the record store named
 * "mobileinvaders". Tests that exit or relaunch manage the phone field themselves, so the cleanup
 * step acts on whichever launch is current.
 */
package com.jallevik.mobileInvaders;

import static java.util.Collections.frequency;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The game's jobs, each on a fresh launch of the MIDlet in the emulator, then the rules they rest on.
 */
public class MobileInvadersTest {
    /**
     * The current launch; theNextLaunchShowsTheStoredHighScore replaces it mid-test, so stop acts
     * on the latest one.
     */
    private Phone phone;

    @Before
    public void launch() throws Exception {
        phone = Phone.launch();
    }

    // the old game must not go on, end and write the store that the next launch reads
    @After
    public void stop() throws Exception {
        // Only exitEndsTheMidlet sets exited, and after it there is no game left to stop.
        if (!phone.exited) {
            phone.paused(c -> c.isPlaying = false);
        }
    }

    /**
     * Expects exactly one record, whose first four bytes DataInputStream reads as the stored
     * score; passing false means a store that was never written is not created here.
     */
    private static int storedScore() throws Exception {
        RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("mobileinvaders", false);
        assertEquals(1, store.getNumRecords());
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
    }

    /**
     * Each slot is {x, y, live} with live 0 or 1, so the sum of index 2 is the number of bullets
     * in flight.
     */
    private static int active(int[][] bullets) {
        int count = 0;
        for (int[] bullet : bullets) {
            count += bullet[2];
        }
        return count;
    }

    // an alien bullet that lands on the ship in the next tick
    private static void shootShip(InvaderCanvas c) {
        // x is five pixels in from the ship's left side and y eight above its top; the last 1
        // marks the slot live.
        c.alienBullets[0] = new int[] {c.playerX + 5, c.playerY - 8, 1};
    }

    /**
     * With one life left, the hit ends the game within this tick, which the later gameOver and
     * stored-score checks depend on.
     */
    private static void loseTheLastLife(InvaderCanvas c) {
        c.lives = 1;
        shootShip(c);
        c.updateGame();
    }

    @Test
    public void launchShowsTheTitleScreen() throws Exception {
        // A one-element array lets the first lambda hand the star's coordinate to the second step,
        // since a captured local cannot be reassigned.
        final int[] star = new int[1];
        phone.paused(c -> {
            List<Object> screen = Phone.screen(c);
            for (String text : new String[] {"MOBILE INVADERS 1.2.1", "2 or NEW to start", "Sc: 0", "Hi: 0", "Li: 3"}) {
                assertTrue(text, screen.contains(text));
            }
            assertTrue(screen.contains(c.silverBitImage));
            // Every Image field of the canvas must be loaded by launch; offscreenImage is left out
            // of the check.
            for (Field field : InvaderCanvas.class.getDeclaredFields()) {
                if (field.getType() == Image.class && !field.getName().equals("offscreenImage")) {
                    assertNotNull(field.getName(), field.get(c));
                }
            }
            star[0] = c.stars[0][1];
        });
        // The second step waits for a later frame, so a changed coordinate shows the stars move on
        // the title screen too.
        phone.paused(c -> assertNotEquals(star[0], c.stars[0][1]));
    }

    @Test
    public void upStartsPlay() throws Exception {
        phone.press(Canvas.UP);
        phone.paused(c -> {
            assertTrue(c.isPlaying);
            // Wave one has 8 aliens, drawn as 4 of each kind in either animation frame, and 4
            // bases.
            assertEquals(8, c.aliensLeft);
            List<Object> screen = Phone.screen(c);
            assertEquals(4, frequency(screen, c.alien1aImage) + frequency(screen, c.alien1bImage));
            assertEquals(4, frequency(screen, c.alien2aImage) + frequency(screen, c.alien2bImage));
            assertEquals(4, frequency(screen, c.baseRow1AImage));
            assertEquals(4, frequency(screen, c.baseRow2DImage));
            assertTrue(screen.contains(c.shipImage));
            assertTrue(screen.contains("LEVEL 1"));
        });
    }

    @Test
    public void leftAndRightMoveTheShipOnScreen() throws Exception {
        phone.press(Canvas.UP);
        phone.press(Canvas.LEFT);
        phone.paused(c -> {
            // With LEFT held, one tick moves the ship 4 left; from x 2 it stops at 0 rather than
            // going to -2.
            int x = c.playerX;
            c.updateGame();
            assertEquals(x - 4, c.playerX);
            c.playerX = 2;
            c.updateGame();
            assertEquals(0, c.playerX);
        });
        phone.release(Canvas.LEFT);
        phone.press(Canvas.RIGHT);
        phone.paused(c -> {
            // From screenWidth - 17 a step of 4 would give screenWidth - 13, but the ship is held
            // at screenWidth - 15.
            c.playerX = c.screenWidth - 17;
            c.updateGame();
            assertEquals(c.screenWidth - 15, c.playerX);
        });
        phone.release(Canvas.RIGHT);
        phone.paused(c -> {
            // With both keys released, a tick leaves x where it was set.
            int x = c.playerX = 60;
            c.updateGame();
            assertEquals(x, c.playerX);
        });
    }

    @Test
    public void fireSendsAtMostTwoBulletsWhileAlive() throws Exception {
        phone.press(Canvas.UP);
        // between the first two bases and clear of the aliens
        phone.paused(c -> c.playerX = 44);
        phone.press(Canvas.FIRE);
        phone.paused(c -> {
            assertEquals(1, active(c.playerBullets));
            // The bullet starts at playerX + 6 (44 + 6 = 50) and rises 8 per tick.
            assertEquals(50, c.playerBullets[0][0]);
            int y = c.playerBullets[0][1];
            c.updateGame();
            assertEquals(y - 8, c.playerBullets[0][1]);
        });
        // Two more presses while one bullet is already up still leave only two active.
        phone.press(Canvas.FIRE);
        phone.press(Canvas.FIRE);
        phone.paused(c -> {
            assertEquals(2, active(c.playerBullets));
            // Both slots are freed and deathTimer set, so the next FIRE can only be refused
            // because the ship is dead.
            c.playerBullets[0][2] = 0;
            c.playerBullets[1][2] = 0;
            c.deathTimer = 30;
        });
        phone.press(Canvas.FIRE);
        phone.paused(c -> assertEquals(0, active(c.playerBullets)));
    }

    @Test
    public void aBulletKillsAnAlienAndScores() throws Exception {
        phone.press(Canvas.UP);
        phone.paused(c -> {
            int lives = c.lives;
            // 490 plus the 10 for the first kill makes 500, which gives no life; the second kill
            // takes it over 500.
            c.bonusPoints = 490;
            // Six right and four down from the alien's corner lies inside its box, so the hit
            // counts on this tick.
            c.playerBullets[0] = new int[] {c.aliens[0][1][0] + 6, c.aliens[0][1][1] + 4, 1};
            c.updateGame();
            assertEquals(0, c.aliens[0][1][2]);
            assertEquals(0, c.playerBullets[0][2]);
            assertEquals(7, c.aliensLeft);
            assertEquals(10, c.score);
            // highScore follows score as soon as score passes it, here from 0.
            assertEquals(10, c.highScore);
            // 500 since the last bonus is not yet past it
            assertEquals(lives, c.lives);
            c.playerBullets[0] = new int[] {c.aliens[1][1][0] + 6, c.aliens[1][1][1] + 4, 1};
            c.updateGame();
            assertEquals(lives + 1, c.lives);
            // The counter goes back to 0 when the life is given rather than keeping the excess.
            assertEquals(0, c.bonusPoints);
            assertTrue(Phone.screen(c).contains("BONUS LIFE!"));
        });
    }

    @Test
    public void theGridMarchesTurnsDropsAndLandsTheGameOver() throws Exception {
        phone.press(Canvas.UP);
        phone.paused(c -> {
            int x = c.aliens[0][0][0];
            int y = c.aliens[0][0][1];
            int frame = c.frame;
            // direction 1 marches the grid 4 left; setting moveTimer to moveDelay forces a march
            // on this tick, and each march changes frame so old and new sum to 3.
            c.direction = 1;
            c.moveTimer = c.moveDelay;
            c.updateGame();
            assertEquals(x - 4, c.aliens[0][0][0]);
            assertEquals(3 - frame, c.frame);
            // only a live alien at the edge turns the grid
            c.aliens[0][1][2] = 0;
            // A dead alien parked at x 4 near the bottom must neither turn the grid nor land.
            c.aliens[0][1][0] = 4;
            c.aliens[0][1][1] = c.screenHeight - 9;
            c.moveTimer = c.moveDelay;
            c.updateGame();
            assertEquals(1, c.direction);
            // A live alien at x 4 turns the grid: direction becomes 2 and every alien drops 9.
            c.aliens[0][0][0] = 4;
            c.moveTimer = c.moveDelay;
            c.updateGame();
            assertEquals(2, c.direction);
            assertEquals(y + 9, c.aliens[0][0][1]);
            // a dead alien at the bottom has not landed
            assertTrue(c.isPlaying);
            // 90 is the value the landing must write to the store.
            c.highScore = 90;
            // A live alien at the right edge and bottom turns the grid back to 1, and the drop
            // lands it, ending the game.
            c.aliens[3][1][0] = c.screenWidth - 16;
            c.aliens[3][1][1] = c.screenHeight - 9;
            c.moveTimer = c.moveDelay;
            c.updateGame();
            assertEquals(1, c.direction);
            assertFalse(c.isPlaying);
            assertTrue(c.gameOver);
        });
        // The store is read after the step, once game over has written it.
        assertEquals(90, storedScore());
    }

    @Test
    public void alienFireKillsTheShipAndBothSidesWearTheBases() throws Exception {
        phone.press(Canvas.UP);
        phone.paused(c -> {
            // Clears alien shots, then forces marches until one fires, capped at 200 ticks; the
            // first firing march must add exactly one bullet.
            for (int[] bullet : c.alienBullets) {
                bullet[2] = 0;
            }
            for (int tick = 0; tick < 200 && active(c.alienBullets) == 0; tick++) {
                c.moveTimer = c.moveDelay;
                c.updateGame();
            }
            assertEquals(1, active(c.alienBullets));
            c.alienBullets[0][2] = 0;

            // After the hit the ship is reset to screen centre and is not drawn while dead.
            c.playerX = 20;
            shootShip(c);
            c.updateGame();
            assertEquals(2, c.lives);
            assertEquals(c.screenWidth / 2, c.playerX);
            assertFalse(Phone.screen(c).contains(c.shipImage));
            // the countdown holds while an alien bullet is still falling
            c.alienBullets[0] = new int[] {2, 0, 1};
            // Thirty ticks would run the countdown out, but the live bullet holds it at 1;
            // clearing that bullet lets one more tick reach 0.
            for (int tick = 0; tick < 30; tick++) {
                c.updateGame();
            }
            assertEquals(1, c.deathTimer);
            c.alienBullets[0][2] = 0;
            c.updateGame();
            assertEquals(0, c.deathTimer);
            assertTrue(Phone.screen(c).contains(c.shipImage));

            // An alien bullet 2 above one base bit and a player bullet 10 below another each erase
            // their bit and are spent in the same tick.
            int[] bit = c.bases[0][0][0];
            c.alienBullets[1] = new int[] {bit[0], bit[1] - 2, 1};
            int[] other = c.bases[1][0][1];
            c.playerBullets[0] = new int[] {other[0], other[1] + 10, 1};
            c.updateGame();
            assertEquals(0, bit[2]);
            assertEquals(0, other[2]);
            assertEquals(0, c.alienBullets[1][2] + c.playerBullets[0][2]);
        });
    }

    @Test
    public void clearingTheGridStartsTheNextWave() throws Exception {
        phone.press(Canvas.UP);
        phone.paused(c -> {
            // Live bullets and a worn base bit, to show the next wave resets both.
            c.playerBullets[0] = new int[] {10, 100, 1};
            c.alienBullets[0] = new int[] {10, 50, 1};
            c.bases[0][0][0][2] = 0;
            // aliensLeft at 0 starts the next wave on this tick.
            c.aliensLeft = 0;
            // no march, so no alien fires in this tick
            c.moveTimer = 0;
            c.updateGame();
            assertEquals(2, c.level);
            assertTrue(Phone.screen(c).contains("WAVE 2"));
            // Wave 2 is a 5 by 3 grid, 15 aliens, marching every 9 ticks.
            assertEquals(5, c.alienColumns);
            assertEquals(3, c.alienRows);
            assertEquals(15, c.aliensLeft);
            assertEquals(9, c.moveDelay);
            assertEquals(0, active(c.playerBullets) + active(c.alienBullets));
            assertEquals(1, c.bases[0][0][0][2]);
            // Ten more cleared waves reach wave 12, where the grid is 8 by 4 and both moveDelay
            // and fireChance are 1.
            for (int wave = 3; wave <= 12; wave++) {
                c.aliensLeft = 0;
                c.updateGame();
            }
            assertEquals(8, c.alienColumns);
            assertEquals(4, c.alienRows);
            assertEquals(1, c.moveDelay);
            assertEquals(1, c.fireChance);
        });
    }

    @Test
    public void losingTheLastLifeEndsTheGameAndStoresTheHighScore() throws Exception {
        phone.press(Canvas.UP);
        phone.paused(c -> {
            // Set above the score, so 120 is what game over must write.
            c.highScore = 120;
            loseTheLastLife(c);
            assertFalse(c.isPlaying);
            List<Object> screen = Phone.screen(c);
            assertTrue(screen.contains("GAME OVER"));
            assertTrue(screen.contains("PRESS '2' TO PLAY AGAIN"));
        });
        assertEquals(120, storedScore());
    }

    @Test
    public void upAfterGameOverStartsANewGame() throws Exception {
        phone.press(Canvas.UP);
        phone.paused(c -> {
            c.score = 50;
            c.level = 3;
            // a bullet that wore a base bit away on the last tick
            int[] bit = c.bases[0][0][0];
            c.alienBullets[1] = new int[] {bit[0], bit[1] - 2, 1};
            loseTheLastLife(c);
            assertTrue(c.gameOver);
        });
        // UP on the game-over screen restarts; the next step's updateGame runs one tick of the new
        // game.
        phone.press(Canvas.UP);
        phone.paused(c -> {
            c.updateGame();
            assertTrue(c.isPlaying);
            assertEquals(0, c.score);
            assertEquals(3, c.lives);
            assertEquals(1, c.level);
            assertEquals(8, c.aliensLeft);
            // The worn bit is back, so a new game rebuilds the bases as well as score, lives and
            // level.
            assertEquals(1, c.bases[0][0][0][2]);
        });
    }

    @Test
    public void theNextLaunchShowsTheStoredHighScore() throws Exception {
        // the first launch, with no record
        assertEquals(0, storedScore());
        // Ends the in-memory launch before starting one whose records live in files.
        stop();
        // records kept in files, as the phone window keeps them
        phone = Phone.launch("--rms", "file");
        // Clears stores left from earlier runs so the high score comes only from this game.
        MIDletBridge.getRecordStoreManager().deleteStores();
        phone.press(Canvas.UP);
        phone.paused(c -> {
            c.highScore = 70;
            loseTheLastLife(c);
        });
        // A fresh launch reads the file store, so the title screen shows the score the last game
        // wrote.
        phone = Phone.launch("--rms", "file");
        phone.paused(c -> assertTrue(Phone.screen(c).contains("Hi: 70")));
    }

    @Test
    public void hitBoxesEndAtTheirEdges() throws Exception {
        phone.press(Canvas.UP);
        phone.paused(c -> {
            int[] alien = c.aliens[0][1];
            // x + 12 misses and x + 11 hits, so the alien's box is 12 wide; with playerX 20, alien
            // bullets at x 36 miss and x 35 hit, so the ship is hit up to playerX + 15.
            c.playerBullets[0] = new int[] {alien[0] + 12, alien[1] + 8, 1};
            c.playerBullets[1] = new int[] {alien[0] + 11, alien[1] + 8, 1};
            c.playerX = 20;
            c.alienBullets[0] = new int[] {36, c.playerY - 4, 1};
            // moveTimer 0 keeps the grid still, so the alien does not move before the hit test.
            c.moveTimer = 0;
            c.updateGame();
            assertEquals(0, alien[2]);
            assertEquals(1, c.playerBullets[0][2]);
            assertEquals(3, c.lives);
            c.alienBullets[0] = new int[] {35, c.playerY - 4, 1};
            c.moveTimer = 0;
            c.updateGame();
            assertEquals(2, c.lives);
        });
    }

    @Test
    public void bulletsLeavingTheScreenFreeTheirSlots() throws Exception {
        phone.press(Canvas.UP);
        phone.paused(c -> {
            // A player bullet at y 8 and an alien bullet 2 above the bottom both leave the screen
            // in one tick and free their slots.
            c.playerBullets[0] = new int[] {2, 8, 1};
            c.alienBullets[0] = new int[] {2, c.screenHeight - 2, 1};
            c.updateGame();
            assertEquals(0, active(c.playerBullets) + c.alienBullets[0][2]);
        });
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        // exit returns what commandAction threw, so null means Exit ran cleanly; a missing context
        // afterwards shows the MIDlet was ended.
        assertNull(phone.exit());
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
    }

    @Test
    public void resumingMakesTheGameCurrentAgain() throws Exception {
        // Pauses the MIDlet, puts a form in front, and starts it again; the empty event-thread
        // step waits for queued display work before checking the canvas is current.
        MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
        access.pauseApp();
        phone.display.setCurrent(new Form("Incoming call"));
        access.startApp();
        Phone.onEventThread(phone.display.getDisplay(), () -> { });
        assertSame(phone.canvas, phone.display.getCurrent());
    }
}
