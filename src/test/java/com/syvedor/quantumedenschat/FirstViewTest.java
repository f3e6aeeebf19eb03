/*
 * Checks the screen shown before a user has joined: which clues appear, the Morse light's timing,
 * saving the bundled image, and code entry. Preferences are cleared before each test and every
 * window is hidden after it, so each test opens a fresh stage with no remembered user. Member
 * state on the server is not reset between tests.
 */
package com.syvedor.quantumedenschat;

import static com.syvedor.quantumedenschat.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import com.syvedor.quantumedenschat.controllers.JSONTools;
import com.syvedor.quantumedenschat.controllers.MorseConverter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.animation.SequentialTransition;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FirstViewTest {

    /**
     * Reads the preferences the program writes, to check what code entry stored.
     */
    final JavaPrefs prefs = new JavaPrefs();
    /**
     * Queries and changes the server's member list directly.
     */
    final JSONTools server = new JSONTools();

    @BeforeAll
    static void startServer() throws Exception {
        Fx.setUp();
    }

    @BeforeEach
    void forgetTheUser() throws Exception {
        // A stored username or tries count from an earlier test would otherwise change what open
        // shows.
        Preferences.userNodeForPackage(JavaPrefs.class).clear();
    }

    @AfterEach
    void closeWindows() throws Exception {
        call(() -> {
            // Hiding a window removes it from Window.getWindows, so a copy is iterated.
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    @Test
    void opensTheFirstScreenWithoutTheCluesOfTakenMembers() throws Exception {
        // Curie and Lovelace are marked taken before the screen is built, so their clue nodes must
        // be absent while free ones stay.
        server.getJson("https://chat-server.example/api/members?setmember=curie");
        server.getJson("https://chat-server.example/api/members?setmember=lovelace");
        Stage stage = open();

        assertEquals("Quantum's test", stage.getTitle());
        assertEquals(700, stage.getScene().getWidth());
        assertEquals(1, stage.getIcons().size());
        for (String taken : List.of("curie0", "curie1", "curie2", "lovelace")) {
            assertNull(stage.getScene().lookup("#" + taken), taken);
        }
        for (String free : List.of("morselight", "einstein", "freud0", "freud1", "darwin")) {
            assertNotNull(stage.getScene().lookup("#" + free), free);
        }
    }

    @Test
    void blinksDashesLongDotsShortAndEndsInRed() throws Exception {
        Circle light = new Circle();
        List<Paint> colors = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        light.fillProperty().addListener((fill, was, now) -> {
            colors.add(now);
            times.add(System.currentTimeMillis());
        });
        // "-. |" is a dash, a dot, a space and a bar. The expected colours are green, black,
        // green, black, red, black. Each gap between colour changes is checked to within 250 ms:
        // dash green 1500, gap 500, dot green 500, black 2500 across the space, bar red 2000.
        SequentialTransition morse = call(() -> new MorseConverter().convertMorseToPauseTransitions("-. |", light));
        call(() -> {
            morse.play();
            return null;
        });
        // The expected gaps add up to 7000 ms, so eight seconds lets the sequence finish.
        Thread.sleep(8000);

        // The gaps are computed on the FX thread, the thread on which the listener filled the
        // lists.
        List<Long> lasted = call(() -> {
            List<Long> durations = new ArrayList<>();
            for (int i = 1; i < times.size(); i++) durations.add(times.get(i) - times.get(i - 1));
            return durations;
        });
        assertEquals(List.of(Color.GREEN, Color.BLACK, Color.GREEN, Color.BLACK, Color.RED, Color.BLACK), colors.subList(0, 6));
        long[] expected = {1500, 500, 500, 2500, 2000};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], lasted.get(i), 250, "colour " + i);
        }
    }

    @Test
    void savesTheImageInTheChosenFolder(@TempDir Path folder) throws Exception {
        Stage stage = open();
        act(button(stage, "Image"));
        // A folder chooser opens; the confirmation then names that folder.
        choose(folder.toString());

        DialogPane done = dialog();
        assertEquals("What image you say? Check in " + folder, done.getContentText());
        answer(done, ButtonType.OK);
        // The saved image must match the bundled resource byte for byte.
        assertArrayEquals(getClass().getResourceAsStream("images/quantum.png").readAllBytes(),
                Files.readAllBytes(folder.resolve("quantum.png")));
    }

    @Test
    void acceptsAMembersCodeAndOpensTheChat() throws Exception {
        Stage stage = open();
        // 18942 is accepted as Curie's code, marking Curie taken on the server and storing
        // wasopen.
        enter(stage, "18942");

        DialogPane accepted = dialog();
        assertEquals("Accepted", ((Stage) accepted.getScene().getWindow()).getTitle());
        assertTrue(accepted.getContentText().contains("<Curie>"));
        answer(accepted, ButtonType.OK);
        assertEquals("Curie-Quantum Eden's Secret Chat", stage.getTitle());
        assertNotNull(stage.getScene().lookup("#chatcontainer"));
        assertEquals("true", prefs.getPreference("wasopen"));
        assertEquals("true", server.getJson("https://chat-server.example/api/members").get("curie"));
    }

    @Test
    void countsWrongCodesAndNamesTheUserAsimovAt1500Tries() throws Exception {
        Stage stage = open();
        enter(stage, "12345");
        // One wrong code counts a try, names no user and leaves the code field in place.
        assertEquals(1, call(() -> prefs.getPreferenceInt("tries")));
        assertEquals("", prefs.getPreference("username"));
        assertNotNull(stage.getScene().lookup("#code"));

        // With 1499 tries stored, the next wrong code is the 1500th, which names the user Asimov.
        prefs.setPreferencesInt("tries", 1499);
        enter(stage, "12345");
        answer(dialog(), ButtonType.OK);
        assertEquals("Asimov-Quantum Eden's Secret Chat", stage.getTitle());
        assertEquals("true", server.getJson("https://chat-server.example/api/members").get("asimov"));
    }

    private static void enter(Stage stage, String code) {
        TextField field = (TextField) stage.getScene().lookup("#code");
        field.setText(code);
        act(field);
    }
}
