/*
 * Turns a string of Morse symbols into a JavaFX animation that blinks a circle's fill. Each
 * character becomes a small sequence of timed pauses, and each pause sets the fill to its colour
 * the moment it starts. The caller receives the SequentialTransition and decides whether to loop
 * and play it.
 */
package com.syvedor.quantumedenschat.controllers;

import javafx.animation.Animation;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.beans.property.ObjectProperty;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

public class MorseConverter {

    public SequentialTransition convertMorseToPauseTransitions(String morsecode,Circle morselight){

        // Holds one child sequence per character, played in string order.
        SequentialTransition morseanimation = new SequentialTransition();
        char [] morsearray = morsecode.toCharArray();
        for(char morse: morsearray){
            SequentialTransition sequentialTransition = new SequentialTransition();
            switch (morse){
                case '-':

                    //long green = dash
                    PauseTransition changetogreen0 = createPauseTransition(morselight.fillProperty(),Color.GREEN,1500);
                    PauseTransition changetoblack0 = createPauseTransition(morselight.fillProperty(),Color.BLACK,500);
                    sequentialTransition.getChildren().addAll(changetogreen0,changetoblack0);
                    break;
                case '.':

                    //short green = dot
                    PauseTransition changetogreen1 = createPauseTransition(morselight.fillProperty(),Color.GREEN,500);
                    PauseTransition changetoblack1 = createPauseTransition(morselight.fillProperty(),Color.BLACK,500);
                    sequentialTransition.getChildren().addAll(changetogreen1,changetoblack1);
                    break;

                case ' ':
                    // A space is 2000 ms of black with no green, which keeps the symbols on either
                    // side apart.
                    PauseTransition changetoblack2 = createPauseTransition(morselight.fillProperty(),Color.BLACK,2000);
                    sequentialTransition.getChildren().addAll(changetoblack2);
                    break;
                // Any character other than '-', '.' or a space lands here, so letters and other
                // symbols also blink red.
                default:

                    //red stands for end of morse
                    PauseTransition changetored = createPauseTransition(morselight.fillProperty(),Color.RED,2000);
                    PauseTransition changetoblack3 = createPauseTransition(morselight.fillProperty(),Color.BLACK,500);
                    sequentialTransition.getChildren().addAll(changetored,changetoblack3);
                    break;
            }
            morseanimation.getChildren().addAll(sequentialTransition);
        }

        return morseanimation;
    }

    /**
     * The pause itself changes nothing; a listener sets the colour, and the duration only controls
     * how long that colour holds before the next pause starts.
     */
    private PauseTransition createPauseTransition(ObjectProperty<Paint> colorBlinker,Color color,double milliseconds){
        PauseTransition changeColor = new PauseTransition(new Duration(milliseconds));
        // Fires whenever the status becomes RUNNING, so the colour is applied again on each pass
        // of a looping parent.
        changeColor.statusProperty().addListener((status, was, now) -> {
            if(now == Animation.Status.RUNNING){
                colorBlinker.set(color);
            }
        });
        return changeColor;
    }
}
