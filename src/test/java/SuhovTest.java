/*
 * Each test starts a fresh MIDlet through Phone and walks the menus as a user would. It then
 * checks the screens, the music player state and what lands in the "level" and "sound" record
 * stores. stored reads back a store's single record as a UTF string, so tests compare the saved
 * progress and music choice directly. Progress shows up as the size of the mission list: one entry
 * more than the stored level, and nine for a stored 12.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.Sequencer;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The menu jobs of the MIDlet, each played from a fresh start. */
public class SuhovTest {

    private static String stored(String name) throws Exception {
        // Opened without creating, so a store that was never written fails the test, and exactly
        // one record is required.
        RecordStore store = RecordStore.openRecordStore(name, false);
        assertEquals(1, store.getNumRecords());
        byte[] data = store.enumerateRecords(null, null, false).nextRecord();
        // The record holds one writeUTF string, read back as text such as "12".
        return new DataInputStream(new ByteArrayInputStream(data)).readUTF();
    }

    @Test
    public void startShowsSplashThenIntroThenMainMenu() throws Exception {
        Phone phone = new Phone();
        // Each screen moves on after a single key press and release.
        assertTrue(phone.current() instanceof Suhov.SplashScreen);
        phone.key();
        assertTrue(phone.current() instanceof Suhov.IntroScreen);
        phone.key();
        List menu = (List) phone.current();
        // Index 4 is the entry that exitEndsTheMidlet selects to end the MIDlet.
        assertEquals(5, menu.size());
        assertEquals("  Выход", menu.getString(4));
    }

    @Test
    public void helpAndAboutShowTheirTextsUntilDismissed() throws Exception {
        Phone phone = new Phone();
        List menu = phone.mainMenu();
        phone.select(2);
        Alert help = (Alert) phone.current();
        // Index 2 opens the help alert and index 3 the about alert, and dismissing returns to the
        // very same menu object.
        assertTrue(help.getString().contains("«Перезарядка» - кнопка ВВЕРХ или ВНИЗ"));
        phone.command(Alert.DISMISS_COMMAND);
        assertTrue(phone.current() == menu);
        phone.select(3);
        assertTrue(((Alert) phone.current()).getString().contains("Вас ожидают 9 уровней"));
    }

    @Test
    public void musicSettingStoresTheChoiceAndStopsOrRestartsTheTrackUntilTheNextMissionClosesIt() throws Exception {
        Phone phone = new Phone();
        phone.play(0);
        // Leaving a mission and going back reaches the main menu, so the settings are tried after
        // a mission track has played.
        phone.command(phone.midlet.exitWorld);
        phone.command("Назад");
        for (int choice : new int[] {0, 1, 0}) {
            // Main menu index 1 opens the music form: choice 0 stores "1" and keeps the track
            // playing, choice 1 stores "0" and stops it, and choosing 0 again restarts it.
            phone.select(1);
            ((ChoiceGroup) ((Form) phone.current()).get(0)).setSelectedIndex(choice, true);
            phone.command("Ok");
            assertTrue(phone.current() instanceof Suhov.MainMenu);
            assertEquals(choice == 0 ? "1" : "0", stored("sound"));
            assertEquals(choice == 0, phone.midlet.p.getState() == Player.STARTED);
        }
        // The menu track is kept so the test can show that starting a mission closes it and starts
        // a new player.
        Player menuTrack = phone.midlet.p;
        phone.play(0);
        assertEquals(Player.CLOSED, menuTrack.getState());
        assertEquals(Player.STARTED, phone.midlet.p.getState());
    }

    @Test
    public void missionListShowsStoredProgressAndGoesBack() throws Exception {
        Phone phone = new Phone();
        // A fresh store lists one mission, and after saveLevel(3) the list has 4, one more than
        // the stored level.
        assertEquals(1, phone.missions().size());
        phone.midlet.gameCommandList.saveLevel(3);
        phone.command("Назад");
        assertTrue(phone.current() instanceof Suhov.MainMenu);
        assertEquals(4, phone.missions().size());
    }

    @Test
    public void startingAMissionPlaysItsPartsTrackInTheGame() throws Exception {
        Phone phone = new Phone();
        phone.missions();
        phone.midlet.gameCommandList.saveLevel(4);
        phone.command("Назад");
        // Index 4 is the fifth entry, and its game runs at level 5, one more than the index.
        GameScreen game = phone.play(4);
        assertEquals(5, game.level);
        assertEquals(Player.STARTED, phone.midlet.p.getState());
        // The player keeps its sequencer in a private field, so reflection reads the sequence it
        // loaded.
        Field sequencer = phone.midlet.p.getClass().getDeclaredField("sequencer");
        sequencer.setAccessible(true);
        // The placeholder tracks tell themselves apart by resolution: /2.dat has 192.
        assertEquals(192, ((Sequencer) sequencer.get(phone.midlet.p)).getSequence().getResolution());
    }

    @Test
    public void leavingAWonMissionStoresItOnlyWhenItBeatsTheProgress() throws Exception {
        Phone phone = new Phone();
        // Mission 0 won stores 1 and lists 2, and mission 1 stores 2 and lists 3; winning mission
        // 0 again would give 1, lower than 2, so 2 stays and the list stays at 3.
        int[][] plays = {{0, 1, 2}, {1, 2, 3}, {0, 2, 3}};   // mission index, then stored and listed
        for (int[] play : plays) {
            GameScreen game = phone.play(play[0]);
            game.score = 1000;
            Phone.waitFor(() -> !game.running);
            phone.command(phone.midlet.exitWorld);
            assertEquals(Integer.toString(play[1]), stored("level"));
            assertEquals(play[2], ((List) phone.current()).size());
            // After leaving, the game track is no longer playing.
            assertTrue(phone.midlet.p.getState() != Player.STARTED);
        }
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone phone = new Phone();
        List menu = phone.mainMenu();
        menu.setSelectedIndex(4, true);
        // Sent straight to the display instead of through select, because exit ends the MIDlet
        // rather than changing the screen, and the wait is on the current MIDlet.
        phone.display.commandAction(List.SELECT_COMMAND, menu);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void progressKeepsOneRecordAndTheLastReadWins() throws Exception {
        Phone phone = new Phone();
        phone.missions();
        phone.midlet.gameCommandList.saveLevel(12);
        assertEquals("12", stored("level"));
        // Two length bytes, then the character: the same writeUTF layout that stored reads, which
        // adds a second record holding "5".
        byte[] five = {0, 1, '5'};
        RecordStore.openRecordStore("level", false).addRecord(five, 0, five.length);
        // Opening the list again reads the store anew; a stored 12 shows nine missions, while 5
        // would show six.
        phone.command("Назад");
        // MicroEmulator enumerates the newest record first, so 12 is read last and wins.
        assertEquals(9, phone.missions().size());
    }
}
