/*
 * Controller for the code-entry screen. On load it asks the server which members are taken and
 * hides their clue nodes, then starts a looping Morse blink on the circle. showImg copies the
 * bundled icon into a folder the user picks. enterCode maps the typed code to a code name stored
 * in preferences and notifies the server. It then sets "wasopen" and swaps this window to the main
 * chat view.
 */
package com.syvedor.quantumedenschat.controllers;

import com.syvedor.quantumedenschat.JavaPrefs;
import com.syvedor.quantumedenschat.QuantumEdens;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Timer;

import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class FirstController implements Initializable {


    private JavaPrefs prefs = new JavaPrefs();

    @FXML
    private TextField code;

    @FXML
    private FlowPane flowroot;

    @FXML
    private VBox vroot;

    @FXML
    private Circle morselight;

    @FXML
    private ImageView curie0;
    @FXML
    private ImageView curie1;
    @FXML
    private ImageView curie2;

    @FXML
    private Text einstein;

    @FXML
    private Text freud0;

    @FXML
    private Text freud1;

    @FXML
    private FlowPane darwin;

    @FXML
    private Button lovelace;


    /**
     * Builds the blink animation that morselight() plays on the circle.
     */
    MorseConverter converter = new MorseConverter();
    @FXML
    Stage first_stage = null;

    Timer clocktimer = new Timer();

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        try {
            // A ParseException is wrapped in RuntimeException, so a bad member reply makes
            // initialize, and with it the FXML load, fail.
            checkMembers();
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        // Runs after checkMembers, so it still animates the circle even when the circle has just
        // been removed from flowroot.
        morselight();
    }

    // Hides the clues of every member the server already reports as taken
    public void checkMembers() throws  ParseException {
        JSONTools jsonTools = new JSONTools();
        JSONObject data = jsonTools.getJson("https://chat-server.example/api/members");
        // Each flag is compared with the string "true", so the server has to send the flags as
        // strings; a JSON boolean true would not match and the clue would stay.
        if(data.get("tesla").equals("true")){
            flowroot.getChildren().remove(morselight);
        }
        if(data.get("curie").equals("true")){
            flowroot.getChildren().removeAll(curie0,curie1,curie2);
        }
        if(data.get("freud").equals("true")){
            vroot.getChildren().removeAll(freud0,freud1);
        }

        if(data.get("einstein").equals("true")){
            vroot.getChildren().remove(einstein);
        }

        if(data.get("darwin").equals("true")){
            vroot.getChildren().remove(darwin);
        }

        if(data.get("lovelace").equals("true")){
            vroot.getChildren().remove(lovelace);
        }
    }

    private void morselight(){
        System.out.println("Executing animation");

        // The string is handed to the converter unchanged: spaces become dark gaps and the
        // trailing "|" falls into its default branch, which shows red.
        SequentialTransition morse = converter.convertMorseToPauseTransitions("--... ---.. ---.. ----. ....-|",this.morselight);
        SequentialTransition blinkTransition = new SequentialTransition(morse);
        // Wrapping the sequence and setting INDEFINITE makes the whole pattern repeat until the
        // stage closes.
        blinkTransition.setCycleCount(Timeline.INDEFINITE);
        blinkTransition.play();

    }


    @FXML

    void showImg() throws IOException {
        DirectoryChooser directoryChooser=new DirectoryChooser();
        // showDialog returns null when the user cancels, and in that case nothing is written.
        File selectedDirectory=directoryChooser.showDialog(code.getScene().getWindow());
        FileOutputStream fos = null;
        InputStream stream = null;

        if(selectedDirectory != null){
            String path = selectedDirectory.getAbsolutePath();

            try{
                stream = getClass().getResourceAsStream("/com/syvedor/quantumedenschat/images/quantum.png");
                File img = new File(path+"/quantum.png");
                fos = new FileOutputStream(img);
                int read = 0;
                // The resource is copied in chunks of up to 1024 bytes, and only the count
                // returned by each read is written.
                byte[] bytes = new byte[1024];

                while((read = stream.read(bytes)) !=-1) {
                    fos.write(bytes, 0, read);
                }
            }finally{
                if(stream!=null){
                    stream.close();
                }
                // The alert sits inside finally, so it appears whenever the output file was
                // opened, even if copying then threw.
                if(fos!=null){
                    fos.close();
                    Alert done = new Alert(Alert.AlertType.INFORMATION);
                    done.setTitle("Image downloaded");
                    done.setHeaderText(null);
                    done.setContentText("What image you say? Check in "+path);
                    done.showAndWait();
                }
            }

        }

    }
    @FXML
    void enterCode() throws IOException, ParseException {
        boolean gotitright = false;
        JSONTools jsonTools = new JSONTools();
        // The typed text must match a case exactly; no trimming or case folding is done.
        switch (code.getText()){
            case "78894":
                prefs.setPreferencesString("username","Tesla");
                gotitright = true;
                // The reply is discarded; the request is made only so the server records the
                // chosen member.
                jsonTools.getJson("https://chat-server.example/api/members?setmember=tesla");
                break;
            case "18942":
               
                prefs.setPreferencesString("username","Curie");
                gotitright = true;
                jsonTools.getJson("https://chat-server.example/api/members?setmember=curie");
                break;
            case "20915752638558i":
                prefs.setPreferencesString("username","Einstein");
                
                gotitright = true;
                jsonTools.getJson("https://chat-server.example/api/members?setmember=einstein");
                break;
            case "17537589320841":
                prefs.setPreferencesString("username","Freud");
              
                gotitright = true;
                jsonTools.getJson("https://chat-server.example/api/members?setmember=freud");
                break;
            case "76032":
                prefs.setPreferencesString("username","Darwin");
                
                gotitright = true;
                jsonTools.getJson("https://chat-server.example/api/members?setmember=darwin");
                break;
            case "47823":
                prefs.setPreferencesString("username","Lovelace");
                
                gotitright = true;
                jsonTools.getJson("https://chat-server.example/api/members?setmember=lovelace");
                break;
            // This case sets the name without notifying the server.
            case "ADMIN_PASSCODE":
                prefs.setPreferencesString("username","Galileo");
                gotitright = true;
                break;
            default:
                // The counter lives in preferences, so wrong attempts add up across restarts. On
                // the 1500th wrong entry, tries reaches 1500 and the fallback name is assigned.
                prefs.setPreferencesInt("tries",prefs.getPreferenceInt("tries") + 1);
                System.out.println("Incorrect pass, Tries: "+prefs.getPreferenceInt("tries"));
                if(prefs.getPreferenceInt("tries") >= 1500){
                    prefs.setPreferencesString("username","Asimov");
                    gotitright = true;
                    jsonTools.getJson("https://chat-server.example/api/members?setmember=asimov");
                }
                break;

        }

        if(!gotitright){
            // A wrong code below the threshold leaves the window unchanged, so the user can try
            // again.
            return;
        }

        Alert chosen = new Alert(Alert.AlertType.INFORMATION);
        chosen.setTitle("Accepted");
        chosen.setHeaderText(null);
        chosen.setContentText("Welcome to Quantum Eden's! <"+prefs.getPreference("username")+">, that's your new code name");
        chosen.showAndWait();

        // Once this is set, the next launch of QuantumEdens opens the main view directly.
        prefs.setPreferencesString("wasopen","true");
        first_stage = (Stage) code.getScene().getWindow();
        // Replaces the window's close behaviour so that closing the chat view also ends the JVM.
        first_stage.setOnCloseRequest(event ->{
            Platform.exit();
            System.exit(0);
        });
        first_stage.setTitle(prefs.getPreference("username")+"-Quantum Eden's Secret Chat");

        FXMLLoader fxmlLoader = new FXMLLoader(QuantumEdens.class.getResource("views/main-view.fxml"));

        // The first chat scene here is 600x600, while later launches build it at 900x600.
        Scene scene = new Scene(fxmlLoader.load(),600,600);



        first_stage.setScene(scene);
        // Recentres the window because the new scene changes its size.
        first_stage.centerOnScreen();

    }
}
