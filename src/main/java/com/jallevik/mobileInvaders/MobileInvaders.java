/*
 * Builds the game canvas once, gives it an Exit command, and shows it when the platform starts the
 * MIDlet. Exit clears the display and ends the MIDlet; any other command shows the canvas again.
 */
package com.jallevik.mobileInvaders;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * MobileInvaders is a Java ME clone of the classic space invaders game.
 */
public class MobileInvaders extends MIDlet
        implements CommandListener {
    private InvaderCanvas screen;
    private Command exitCommand = new Command("Exit", Command.EXIT, 3);

    public MobileInvaders() {
        // The canvas constructor already loads the high score and images and starts its game-loop
        // thread, before startApp shows it.
        screen = new InvaderCanvas();

        screen.addCommand(exitCommand);
        screen.setCommandListener(this);
    }

    protected final void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
    }

    protected final void pauseApp() {
    }

    protected final void startApp() {
        Display.getDisplay(this).setCurrent(screen);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            // Clears the display before notifyDestroyed tells the platform the MIDlet has ended.
            destroyApp(false);
            notifyDestroyed();
            return;
        }

        Display.getDisplay(this).setCurrent(screen);
    }
}
