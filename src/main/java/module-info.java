/**
 * Declares the module's library dependencies, exports both packages, and opens them for reflective
 * access.
 */
module com.syvedor.quantumedenschat {
    requires javafx.controls;
    requires javafx.fxml;
    requires java.prefs;
    requires socket.io.client;
    requires engine.io.client;
    requires json.simple;
    exports com.syvedor.quantumedenschat;
    exports com.syvedor.quantumedenschat.controllers;
    // The FXML loader reaches controller fields and handlers by reflection, so it needs these
    // packages opened.
    opens com.syvedor.quantumedenschat to javafx.fxml;
    opens com.syvedor.quantumedenschat.controllers to javafx.fxml,java.prefs;
}
