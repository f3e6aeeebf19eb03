/*
 * JavaFX application that picks its first screen from the stored "wasopen" preference. When that
 * preference is "true", it loads the main chat view in a borderless 900x600 window. Otherwise it
 * loads the 700x700 code-entry view, and closing that window ends the whole JVM. Both branches
 * then set the icon, fix the size and show the stage.
 */
package com.syvedor.quantumedenschat;

import java.io.IOException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class QuantumEdens extends Application {

    JavaPrefs prefs = new JavaPrefs();

    @Override
    public void start(Stage stage) throws IOException {
        FXMLLoader fxmlLoader = null;
        Scene scene = null;

        // An unset key reads as an empty string, so a first run safely falls to the else branch.
        if(prefs.getPreference("wasopen").equals("true")){
            fxmlLoader = new FXMLLoader(QuantumEdens.class.getResource("views/main-view.fxml"));
            scene = new Scene(fxmlLoader.load(), 900, 600);
            stage.initStyle(StageStyle.UNDECORATED);
            stage.setTitle("Quantum's Eden Secret Chat");
        }else{
            fxmlLoader = new FXMLLoader(QuantumEdens.class.getResource("views/first-view.fxml"));
            stage.setOnCloseRequest(e -> {
                Platform.exit();
                System.exit(0);
            });
            scene = new Scene(fxmlLoader.load(), 700, 700);
            stage.setTitle("Quantum's test");
        }

        stage.getIcons().add(new Image(getClass().getResourceAsStream("/com/syvedor/quantumedenschat/images/quantum.png")));
        stage.setResizable(false);
        stage.setScene(scene);
        stage.show();
    }

    @Override
    public void stop() throws Exception{
    }

    public static void main(String[] args) {
        // launch() is called without the args, so command-line arguments are not forwarded to the
        // application.
        launch();

    }


}
