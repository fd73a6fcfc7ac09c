import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertTrue;

/**
 * Starts a fresh Suhov in headless MicroEmulator, as the host does, with record stores in memory,
 * and plays it as a user would: key presses and releases, and commands.
 */
final class Phone {
    final Suhov midlet;
    final DisplayAccess display;

    Phone() throws Exception {
        Object before = MIDletBridge.getCurrentMIDlet();
        new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Suhov"})).start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Suhov && MIDletBridge.getCurrentMIDlet() != before);
        midlet = (Suhov) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess() != null);
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        waitFor(() -> display.getCurrent() != null);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    Displayable current() {
        return display.getCurrent();
    }

    /** Presses and releases a key, then waits for the screen to change. */
    void key() throws InterruptedException {
        Displayable before = current();
        display.keyPressed(53);
        display.keyReleased(53);
        waitFor(() -> current() != before);
    }

    void command(Command c) throws InterruptedException {
        Displayable before = current();
        display.commandAction(c, before);
        waitFor(() -> current() != before);
    }

    /** Taps a key, a press and a release a frame, until the condition holds. */
    void tap(int keyCode, BooleanSupplier until) throws InterruptedException {
        for (int i = 0; i < 50 && !until.getAsBoolean(); i++) {
            display.keyPressed(keyCode);
            Thread.sleep(200);
            display.keyReleased(keyCode);
        }
        assertTrue(until.getAsBoolean());
    }

    void select(int index) throws InterruptedException {
        ((List) current()).setSelectedIndex(index, true);
        command(List.SELECT_COMMAND);
    }

    void command(String label) throws InterruptedException {
        for (Object ui : display.getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label)) command(c);
        }
    }

    /** Splash, intro, main menu: the screens a user passes to reach the menu. */
    List mainMenu() throws InterruptedException {
        key();
        key();
        return (List) current();
    }

    List missions() throws InterruptedException {
        if (current() instanceof Suhov.LevelMenu) return (List) current();
        if (!(current() instanceof Suhov.MainMenu)) mainMenu();
        select(0);
        return (List) current();
    }

    GameScreen play(int mission) throws InterruptedException {
        missions();
        select(mission);
        GameScreen game = (GameScreen) current();
        waitFor(() -> game.running);
        return game;
    }
}
