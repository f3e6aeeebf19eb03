/*
 * Drives the chat window end to end. Preferences set before the window opens make the program join
 * as Tesla, while a bare Socket.IO client records every broadcast it hears from the server. All
 * tests share one stage, one socket and the list of heard events, so tests wait for the state they
 * need rather than relying on earlier ones. The two @Order tests run after all unannotated ones,
 * because one kills and restarts the server and the last makes the program exit.
 */
package com.syvedor.quantumedenschat;

import static com.syvedor.quantumedenschat.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

// The program in the chat as Tesla, with Curie as a second client beside it
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatTest {

    /**
     * Socket listeners add from the client's own threads while tests read on others, hence a
     * thread-safe list.
     */
    static final List<String> curieHeard = new CopyOnWriteArrayList<>();
    static Socket curie;
    static Stage stage;

    @BeforeAll
    static void openTheChat() throws Exception {
        Fx.setUp();
        // Both preferences are stored before the window opens, so start goes straight to the chat,
        // as the first test checks.
        new JavaPrefs().setPreferencesString("username", "Tesla");
        new JavaPrefs().setPreferencesString("wasopen", "true");
        curie = IO.socket(URI.create(SERVER));
        for (String event : List.of("server-online", "server-offline", "server-message", "server-file")) {
            // Each entry is the event name, a space and the first argument's text, such as
            // "server-online [\"Tesla\"]".
            curie.on(event, args -> curieHeard.add(event + " " + args[0]));
        }
        // Listeners are registered before connecting so no early broadcast is missed.
        curie.connect();
        stage = open();
    }

    @Test
    void opensTheChatWhenACodeWasAcceptedBefore() {
        assertEquals(StageStyle.UNDECORATED, stage.getStyle());
        assertEquals(900, stage.getScene().getWidth());
        assertEquals("Quantum's Eden Secret Chat", stage.getTitle());
    }

    @Test
    void connectsAndGoesOnline() throws Exception {
        waitFor("Connected", () -> "Connected".equals(((Text) node("#status")).getText()));
        waitFor("Tesla online", () -> curieHeard.contains("server-online [\"Tesla\"]"));
    }

    @Test
    void listsEveryoneOnlineButOneself() throws Exception {
        // This test may run first, so it waits until Tesla is online before Curie joins.
        waitFor("Tesla online", () -> curieHeard.contains("server-online [\"Tesla\"]"));
        curie.emit("set-online", "Curie");
        // The pane holds a heading text plus one entry per other user, so only Curie gives "Online
        // Curie" and proves Tesla's own name is left out.
        waitFor("Curie listed", () -> texts(node("#onlinecontainer")).equals("Online Curie"));
        curie.emit("set-offline", "Curie");
        waitFor("Curie gone", () -> texts(node("#onlinecontainer")).equals("Online"));
    }

    @Test
    void sendsMessagesButNoEmptyOne() throws Exception {
        Pane chat = (Pane) node("#chatcontainer");
        // The count before sending marks where the new message's node will appear.
        int before = call(() -> chat.getChildren().size());
        // The empty send must add nothing; the later size check allows exactly one new child.
        send("");
        send("hello");
        waitFor("the message", () -> chat.getChildren().size() > before);
        assertEquals("Tesla hello", call(() -> texts(chat.getChildren().get(before))));
        assertEquals(before + 1, call(() -> chat.getChildren().size()));
        waitFor("the message relayed", () -> curieHeard.contains("server-message {\"msg\":\"hello\",\"username\":\"Tesla\"}"));
    }

    @Test
    void sendsSmallFilesAndSavesThem(@TempDir Path folder) throws Exception {
        // Three megabytes is meant to be refused with a warning. The 100,000 random bytes later,
        // seeded with 7, are meant to be accepted.
        Path large = Files.write(folder.resolve("large.bin"), new byte[3 * 1024 * 1024]);
        act(button(stage, "File"));
        choose(large.toString());
        DialogPane warning = dialog();
        assertEquals("File limit exceeded", ((Stage) warning.getScene().getWindow()).getTitle());
        answer(warning, ButtonType.OK);

        byte[] bytes = new byte[100_000];
        new Random(7).nextBytes(bytes);
        Path small = Files.write(folder.resolve("small.bin"), bytes);
        act(button(stage, "File"));
        choose(small.toString());
        waitFor("the file's button", () -> stage.getScene().getRoot().lookupAll(".button").stream()
                .anyMatch(button -> "small.bin".equals(((Button) button).getText())));
        waitFor("the file relayed", () -> curieHeard.stream().anyMatch(heard -> heard.contains("\"filename\":\"small.bin\"")));
        // Only one file event is expected, since the large file was never sent.
        assertEquals(1, curieHeard.stream().filter(heard -> heard.startsWith("server-file")).count());

        // Clicking the file's button opens a save dialog; the saved bytes must equal the sent ones
        // exactly.
        act(button(stage, "small.bin"));
        Path saved = folder.resolve("saved.bin");
        choose(saved.toString());
        waitFor("the saved file", () -> Files.exists(saved));
        assertArrayEquals(bytes, Files.readAllBytes(saved));
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void showsWhenTheServerIsGoneAndConnectsAgain() throws Exception {
        Text status = (Text) node("#status");
        waitFor("Connected", () -> "Connected".equals(status.getText()));
        // Killing the server process must turn the status red; startStub brings it back on the
        // same port for both clients to reconnect.
        stub.destroy();
        waitFor("Disconnected in red", () -> "Disconnected".equals(status.getText()) && Color.RED.equals(status.getFill()));
        startStub();
        waitFor("Connected again", () -> "Connected".equals(status.getText()) && curie.connected());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void closesOnlyWhenConfirmedAndStaysOnlineOtherwise() throws Exception {
        // Clearing the list means only broadcasts sent after the cancelled close can satisfy the
        // check below.
        curieHeard.clear();
        act(button(stage, "Close"));
        answer(dialog(), ButtonType.CANCEL);
        assertTrue(stage.isShowing());
        curie.emit("set-online", "Curie");
        // Curie going online makes the server broadcast its full list, which still names Tesla
        // first.
        waitFor("Tesla still online beside Curie", () -> curieHeard.contains("server-online [\"Tesla\",\"Curie\"]"));

        AtomicInteger exitStatus = new AtomicInteger(-1);
        // This manager allows every permission but intercepts System.exit, recording the status
        // and throwing so the test JVM survives.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus.set(status);
                throw new SecurityException("the test keeps the JVM");
            }
        });
        try {
            act(button(stage, "Close"));
            act(dialog().lookupButton(ButtonType.OK));
            // The status is polled for up to 100 × 100 ms, ten seconds.
            for (int i = 0; i < 100 && exitStatus.get() < 0; i++) Thread.sleep(100);
            assertEquals(0, exitStatus.get());
        } finally {
            // The manager is removed even if the assertion fails.
            System.setSecurityManager(null);
        }
    }

    /**
     * Looks up a CSS id such as "#status" in the shared stage; gives null when absent.
     */
    private static Node node(String selector) {
        return stage.getScene().lookup(selector);
    }

    private static void send(String text) throws Exception {
        TextField message = (TextField) node("#message");
        // The text is set on the FX thread, then an action event stands in for pressing Enter.
        call(() -> {
            message.setText(text);
            return null;
        });
        act(message);
    }

    // the text of a pane's texts and buttons
    private static String texts(Node pane) {
        // Any child that is not a Text is cast to Button, so another node type throws
        // ClassCastException.
        return ((Pane) pane).getChildren().stream()
                .map(child -> child instanceof Text ? ((Text) child).getText() : ((Button) child).getText())
                .collect(Collectors.joining(" "));
    }
}
