/*
 * Fetches a URL and parses its body as a JSON object, or parses a given string, after redirecting
 * the fixed chat server address to the one in CHAT_SERVER when that variable is set. Parse
 * failures surface differently in each method.
 */
package com.syvedor.quantumedenschat.controllers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONTools {

    // CHAT_SERVER, where it is set, takes the place of the chat server address that the code names
    public static String serverUrl(String url){
        String server = System.getenv("CHAT_SERVER");
        return server == null ? url : url.replace("https://chat-server.example/", server);
    }

    public JSONObject getJson(String url) throws ParseException {
        try(Reader reader = new InputStreamReader(URI.create(serverUrl(url)).toURL().openStream(), StandardCharsets.UTF_8)){
            // A top-level JSON array or value fails this cast with ClassCastException.
            return (JSONObject) new JSONParser().parse(reader);
        } catch (IOException e) {
            // Network errors are wrapped, so callers declare only ParseException.
            throw new UncheckedIOException(e);
        }
    }

    public JSONObject stringToJson(String json){
        try{
            return (JSONObject) new JSONParser().parse(json);
        } catch (ParseException e) {
            // Bad JSON here becomes an unchecked IllegalArgumentException, unlike getJson.
            throw new IllegalArgumentException(e);
        }
    }
}
