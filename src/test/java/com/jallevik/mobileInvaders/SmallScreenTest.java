/*
 * Launches the game on a 128 by 128 screen and checks the narrow layout: three bases instead of
 * four, and after clearing four waves a grid of 6 by 3 at wave 5 instead of the wider one.
 */
package com.jallevik.mobileInvaders;

import static java.util.Collections.frequency;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The small-screen layout, on the stand-in device with a 128 by 128 screen.
 */
public class SmallScreenTest {
    @Test
    public void aSmallScreenHasThreeBasesAndASmallerGrid() throws Exception {
        Phone phone = Phone.launch("--device", "org/microemu/device/default/small.xml");
        phone.press(Canvas.UP);
        phone.paused(c -> {
            assertEquals(128, c.getWidth());
            assertEquals(3, frequency(Phone.screen(c), c.baseRow1AImage));
            for (int wave = 2; wave <= 5; wave++) {
                c.aliensLeft = 0;
                c.updateGame();
            }
            assertEquals(6, c.alienColumns);
            assertEquals(3, c.alienRows);
        });
    }
}
