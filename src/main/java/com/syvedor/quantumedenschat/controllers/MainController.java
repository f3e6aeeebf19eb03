/*
 * Controller for the chat window. initialize keeps the chat scrolled to the bottom, shows a
 * connecting status and calls connectServer. connectServer registers Socket.IO listeners for
 * connect, disconnect, online and offline lists, text messages and files, and only then opens the
 * socket. The listeners do not run on the JavaFX thread, so every scene change is posted with
 * Platform.runLater. sendMsg, sendFile and close all emit on the static socket, so they rely on
 * connectServer having run first.
 */
package com.syvedor.quantumedenschat.controllers;

import com.syvedor.quantumedenschat.Base64Helper;
import com.syvedor.quantumedenschat.FileDownloader;
import com.syvedor.quantumedenschat.JavaPrefs;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Orientation;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MainController implements Initializable {

    /**
     * Static, so every instance of this controller shares the one connection that connectServer
     * last created.
     */
    private static Socket socket;
    JSONTools jsonTools = new JSONTools();
    /**
     * Shared by the online and offline listeners to parse the user list.
     */
    final JSONParser parser = new JSONParser();
    FileDownloader downloader = new FileDownloader();

    @FXML
    private VBox chatcontainer;

    @FXML
    private VBox onlinecontainer;

    @FXML
    private TextField message;

    /**
     * Keeps the title node so updateOnlineList can put it back after clearing the container.
     */
    private Text onlineholder;

    @FXML
    private Text onlinetitle;

    @FXML
    private ScrollPane scrollchat;

    /**
     * Replaced as a whole by each online or offline event, then read on the FX thread by
     * updateOnlineList.
     */
    JSONArray users = new JSONArray();

    private JavaPrefs prefs = new JavaPrefs();

    @FXML
    private Text status;




    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        System.out.println("Initializing Main View");

        System.out.println("Configuring chat...");
        // A Vvalue of 1.0 is the bottom, so every change in content height scrolls to the newest
        // message.
        chatcontainer.heightProperty().addListener(observable -> scrollchat.setVvalue(1.0));

        status.setText("Connecting...");
        status.setFill(Color.web("#24fc03"));

        this.onlineholder = onlinetitle;
        connectServer();

    }

    @FXML
    void close(){
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Are you sure you want to close it?");
        confirm.setHeaderText(null);
        confirm.setContentText("Are you sure you want to close it?");

        Optional<ButtonType> result = confirm.showAndWait();
        if(result.get() == ButtonType.OK) {
            // The offline event is sent before the socket closes, while the connection can still
            // deliver it.
            socket.emit("set-offline",prefs.getPreference("username"));

            socket.close();
            Platform.exit();
            System.exit(0);
        }
    }

    void connectServer(){
        try{
            URI uri = URI.create(JSONTools.serverUrl("https://chat-server.example/"));
            // Default client options; the socket is created here but connects only when open() is
            // called at the end.
            IO.Options options = IO.Options.builder().build();
            socket = IO.socket(uri,options);

            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    System.out.println("Connected");
                    Platform.runLater(() -> status.setText("Connected"));
                    // Runs on each connect event and announces this user's stored name to the
                    // server.
                    socket.emit("set-online",prefs.getPreference("username"));
                }
            });

            socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Platform.runLater(() -> {
                        status.setText("Disconnected");
                        status.setFill(Color.RED);
                    });
                    System.out.println("disconnecting...");
                }
            });

            socket.on("server-online",new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    // The first argument is expected to be a JSON array of usernames, as text.
                    System.out.println("Objects: "+objects[0]);
                    try{
                        users = (JSONArray)parser.parse(objects[0].toString());
                    } catch (ParseException e) {
                        // A malformed list is thrown from the socket's thread, and users keeps its
                        // previous value.
                        throw new RuntimeException(e);
                    }
                    System.out.println("Current online users: "+users);

                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            updateOnlineList();
                            System.out.println("Add user online");
                        }
                    });
                }
            });

            socket.on("server-offline", new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    System.out.println("Objects: "+objects[0]);
                    try{
                        users = (JSONArray)parser.parse(objects[0].toString());
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                    System.out.println("Current online users: "+users);
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            updateOnlineList();
                        }
                    });
                }
            });

            socket.on("server-message",new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    JSONParser parser = new JSONParser();
                    JSONObject data = null;
                    try{
                         // The payload must be a JSON object with "username" and "msg" fields.
                         data = (JSONObject)parser.parse(objects[0].toString());
                    }catch (ParseException e){
                        e.printStackTrace();
                    }
                    // The nodes are built here while still detached; only attaching them to
                    // chatcontainer is posted to the FX thread.
                    var flowPane = new FlowPane();
                    flowPane.setOrientation(Orientation.HORIZONTAL);
                    var user = new Text();
                    var msg = new Text();
                    user.setText(data.get("username").toString());
                    user.getStyleClass().add("user");
                    user.getStyleClass().add("text");
                    user.setFill(Color.web("#5c9990"));

                    msg.setText(data.get("msg").toString());
                    msg.setFill(Color.web("#fff"));
                    msg.getStyleClass().add("text");
                    // Binding the wrapping width to the container makes long messages wrap instead
                    // of widening the chat.
                    msg.wrappingWidthProperty().bind(chatcontainer.widthProperty());

                    flowPane.getChildren().add(user);
                    flowPane.getChildren().add(msg);

                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            chatcontainer.getChildren().add(flowPane);
                        }
                    });
                }
            });

            socket.on("server-file", new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    // The payload carries "filename", "username" and "file", where "file" is the
                    // Base64 content that the download button passes on.
                    JSONObject data = jsonTools.stringToJson(objects[0].toString());
                    String filename = (String) data.get("filename");
                    System.out.println("Filename: "+filename);
                    var flowPane = new FlowPane();
                    flowPane.setOrientation(Orientation.HORIZONTAL);
                    var user = new Text();
                    var msg = new Button();
                    user.setText(data.get("username")+": ");
                    user.getStyleClass().add("user");
                    user.getStyleClass().add("text");
                    user.setFill(Color.web("#5c9990"));

                    msg.setText(filename);
                    msg.wrapTextProperty().bind(chatcontainer.fillWidthProperty());
                    msg.getStyleClass().add("url");

                    msg.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent actionEvent) {

                                try {
                                    // Gets the owner window when clicked and passes the encoded
                                    // content and the file name to FileDownloader.download.
                                    downloader.download((Stage) chatcontainer.getScene().getWindow(),data.get("file").toString(),data.get("filename").toString());
                                } catch (IOException e) {
                                    throw new RuntimeException(e);
                                }

                        }
                    });

                    flowPane.getChildren().add(user);
                    flowPane.getChildren().add(msg);

                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            chatcontainer.getChildren().add(flowPane);

                        }
                    });

                }
            });


            // All listeners are registered before open(), so no early event is missed.
            socket.open();

        }catch (Exception e){
            // Any setup failure is only printed; the status stays at "Connecting...".
            e.printStackTrace();
        }

    }
    private void updateOnlineList(){
        // Rebuilds the list from scratch: it clears the container, puts the title back, then adds
        // one node per user.
        onlinecontainer.getChildren().clear();
        onlinecontainer.getChildren().add(onlineholder);
        for(Object user:users){
            System.out.println("User: "+user);
            // The user's own stored name is skipped, so only other people are listed.
            if(user.equals(prefs.getPreference("username"))) continue;
            Text usertext = new Text();
            usertext.setTextAlignment(TextAlignment.CENTER);
            usertext.setFill(Color.web("#fff"));
            usertext.getStyleClass().add("online-user");
            usertext.setText(user.toString());
            onlinecontainer.getChildren().add(usertext);
        }
    }

    @FXML
    void sendMsg() {
        // Empty input sends nothing.
        if(message.getText().equals("") || message.getText().equals(null)){
            return;
        }
        JSONObject obj = new JSONObject();
        obj.put("username", prefs.getPreference("username"));
        obj.put("msg",message.getText());

        // Nothing is added to the chat here; the text shows up only if a server-message event
        // arrives for it.
        socket.emit("message",obj.toJSONString());
        // The field is cleared after emitting.
        message.setText("");
    }

    @FXML
    void sendFile() throws IOException {
        System.out.println("Choosing file");
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Choose a file");

        File selected = fileChooser.showOpenDialog(status.getScene().getWindow());
        if(selected == null){
            return;
        }
        System.out.println(selected.getAbsolutePath());
        Base64Helper b64helper = new Base64Helper();
        // The size is in whole megabytes, so the check below rejects files from 3,145,728 bytes
        // upward, while for example 3,000,000 bytes counts as 2 and passes.
        long filesize = b64helper.getFileSize(selected);
        System.out.println(selected.getName());
        String encodedFile;
        if(filesize >= 3){
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("File limit exceeded");
            alert.setHeaderText("Warning");
            alert.setContentText("File is too large");
            alert.showAndWait();
            return;
        }
        // Encoding reads the file completely and also calls splitFile on it.
        encodedFile = b64helper.encodeFileToBase64Binary(selected);

        JSONObject data = new JSONObject();
        data.put("file",encodedFile);
        data.put("filename",selected.getName());
        data.put("username",prefs.getPreference("username"));
        // The JSONObject itself is emitted, whereas sendMsg emits a JSON string.
        socket.emit("file",data);

        System.out.println("File sent!");
    }

}
