/*
 * Every JavaFX access goes through call, which queues work on the FX application thread and blocks
 * for its result. waitFor polls conditions that way, while act fires events without waiting. setUp
 * must run before any of them, because it starts the Node.js server process and the FX platform
 * and clears stored preferences.
 */
package com.syvedor.quantumedenschat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

// Test helper: runs the chat server stand-in, opens the program's window and answers its dialogs as a user would
final class Fx {

    /**
     * The same variable redirects the program in JSONTools.serverUrl, so both reach this server;
     * its port is passed to the process.
     */
    static final String SERVER = System.getenv("CHAT_SERVER");

    static Process stub;

    static void setUp() throws Exception {
        startStub();
        // The hook reads the field at exit, so it also kills a server restarted by startStub.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stub.destroy()));
        Platform.startup(() -> {});
        // FirstViewTest hides every window after each test, which would otherwise end the FX
        // runtime.
        Platform.setImplicitExit(false);
        Preferences.userNodeForPackage(JavaPrefs.class).clear();
    }

    static void startStub() throws Exception {
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/server.js").redirectErrorStream(true);
        builder.environment().put("PORT", String.valueOf(URI.create(SERVER).getPort()));
        stub = builder.start();
        // This blocks until the server prints its first line; error output is merged so a startup
        // failure shows in the message.
        String started = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        assertTrue(started != null && started.startsWith("chat server stand-in"), "stub: " + started);
    }

    static Stage open() throws Exception {
        return call(() -> {
            Stage stage = new Stage();
            new QuantumEdens().start(stage);
            return stage;
        });
    }

    static <T> T call(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        // This waits at most 20 s; exceptions from the task come back wrapped in
        // ExecutionException.
        return future.get(20, TimeUnit.SECONDS);
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Each check runs on the FX thread, every 100 ms, until the 20 s deadline.
        while (!call(condition::getAsBoolean)) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    // the user's click or Enter, not waited for, since it may open a modal dialog
    static void act(Node node) {
        Platform.runLater(() -> node.fireEvent(new ActionEvent()));
    }

    static Node button(Stage stage, String text) {
        return stage.getScene().getRoot().lookupAll(".button").stream()
                .filter(button -> text.equals(((Button) button).getText())).findFirst().orElseThrow();
    }

    static DialogPane dialog() throws Exception {
        waitFor("a dialog", () -> showingDialog() != null);
        return call(Fx::showingDialog);
    }

    private static DialogPane showingDialog() {
        // Takes the first window whose root is a DialogPane, or null if none.
        return (DialogPane) Window.getWindows().stream().map(window -> window.getScene().getRoot())
                .filter(DialogPane.class::isInstance).findFirst().orElse(null);
    }

    static void answer(DialogPane dialog, ButtonType type) throws Exception {
        Window window = dialog.getScene().getWindow();
        act(dialog.lookupButton(type));
        // This waits for the window to hide so the next step sees the answer's effect.
        waitFor("the dialog to close", () -> !window.isShowing());
    }

    // types the path into the native file or folder chooser that the program opened
    static void choose(String path) throws Exception {
        Process xdotool = new ProcessBuilder("bash", "src/test/resources/choose.sh", path).inheritIO().start();
        // A nonzero exit from the script fails the test.
        assertEquals(0, xdotool.waitFor(), "no file chooser opened or closed");
    }
}
