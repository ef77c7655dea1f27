package com.jallevik.mobileInvaders;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless mode as the platform does, and drives
 * the InvaderCanvas that it puts on the display.
 */
final class Phone {
    MIDlet midlet;
    DisplayAccess display;
    InvaderCanvas canvas;
    private Thread gameThread;
    // how often the game thread had waited when the last step ended
    private long waits = -1;
    boolean exited;

    /** A step that runs while the game thread stands still. */
    interface Step {
        void run(InvaderCanvas canvas) throws Exception;
    }

    /**
     * Starts the MIDlet anew, with the emulator's options: by default on its default device with
     * the records in memory, empty at each launch.
     */
    static Phone launch(String... options) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(options));
        args.addAll(Arrays.asList("--appclassloader", "system", MobileInvaders.class.getName()));
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Headless.main(args.toArray(new String[0]));
        Phone phone = new Phone();
        long deadline = System.currentTimeMillis() + 10000;
        while (phone.canvas == null || phone.gameThread == null || phone.exitCommand() == null) {
            assertTrue("the game canvas never came up", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            phone.midlet = MIDletBridge.getCurrentMIDlet();
            if (phone.midlet instanceof MobileInvaders) {
                phone.display = MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess();
                Displayable current = phone.display.getCurrent();
                phone.canvas = current instanceof InvaderCanvas ? (InvaderCanvas) current : null;
            }
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread) && inMethod(thread, InvaderCanvas.class.getName() + ".run")) {
                    phone.gameThread = thread;
                }
            }
        }
        return phone;
    }

    private static boolean inMethod(Thread thread, String method) {
        for (StackTraceElement frame : thread.getStackTrace()) {
            if (method.equals(frame.getClassName() + "." + frame.getMethodName())) {
                return true;
            }
        }
        return false;
    }

    /** The command the device shows on its soft key, where the player presses it. */
    Command exitCommand() {
        for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
            Command command = ((SoftButton) button).getCommand();
            if (command != null && command.getLabel().equals("Exit")) {
                return command;
            }
        }
        return null;
    }

    /** Presses Exit on the soft key, as the device does; returns what the MIDlet threw. */
    Throwable exit() throws Exception {
        Throwable[] thrown = new Throwable[1];
        Command exit = exitCommand();
        onEventThread(display.getDisplay(), () -> {
            try {
                display.commandAction(exit, display.getCurrent());
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        exited = true;
        return thrown[0];
    }

    void press(int gameAction) {
        display.keyPressed(canvas.getKeyCode(gameAction));
    }

    void release(int gameAction) {
        display.keyReleased(canvas.getKeyCode(gameAction));
    }

    /**
     * Runs the step on the display's event thread, after the keys sent before it, once the game
     * thread waits there for its frame to be painted: until the step ends, nothing else runs the
     * canvas, and the step may call updateGame as the game thread would.
     */
    void paused(Step step) throws Exception {
        Throwable[] failure = new Throwable[1];
        onEventThread(display.getDisplay(), () -> {
            try {
                long deadline = System.currentTimeMillis() + 10000;
                // a wait begun after the last step ended, inside serviceRepaints
                while (waitedCount() <= waits || gameThread.getState() != Thread.State.WAITING
                        || !inMethod(gameThread, "org.microemu.device.ui.EventDispatcher.serviceRepaints")) {
                    assertTrue("the game thread never waited for a paint", System.currentTimeMillis() < deadline);
                    Thread.sleep(1);
                }
                step.run(canvas);
                waits = waitedCount();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] instanceof Exception) {
            throw (Exception) failure[0];
        } else if (failure[0] != null) {
            throw (Error) failure[0];
        }
    }

    private long waitedCount() {
        return ManagementFactory.getThreadMXBean().getThreadInfo(gameThread.getId()).getWaitedCount();
    }

    static void onEventThread(Display display, Runnable runnable) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> {
            try {
                runnable.run();
            } finally {
                done.countDown();
            }
        });
        if (!done.await(20, TimeUnit.SECONDS)) {
            fail("the event thread never ran the step");
        }
    }

    /** Paints the canvas, on the event thread, and returns the strings and images it drew. */
    static List<Object> screen(InvaderCanvas canvas) {
        List<Object> drawn = new ArrayList<>();
        canvas.paint(new Graphics() {
            public void setColor(int rgb) {
            }

            public void setColor(int red, int green, int blue) {
            }

            public void setFont(Font font) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawString(String text, int x, int y, int anchor) {
                drawn.add(text);
            }

            public void drawImage(Image image, int x, int y, int anchor) {
                drawn.add(image);
            }
        });
        return drawn;
    }
}
