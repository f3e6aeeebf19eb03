/*
 * Entry point that passes its arguments straight to QuantumEdens.main.
 */
package com.syvedor.quantumedenschat;

public class Main {
    public static void main(String[] args){
        QuantumEdens.main(args);
    }
}
