/*
 * Stand-in for the live-message service client (there is no message server here). control keeps
 * the room that it names; a run delivers messages through receive, in the server's place, and
 * fetchMessage hands out those of the kept room received since the last fetch.
 */
package com.CCMsgSdk;

import java.util.ArrayList;
import java.util.List;

public class CCMsgSdk {
    private static final CCMsgSdk INSTANCE = new CCMsgSdk();

    private final List<String> messages = new ArrayList<>();
    private String room;

    public static CCMsgSdk shareInstance() {
        return INSTANCE;
    }

    /** Joins the room that url names: 0, or -1 for no room. */
    public synchronized int control(String url, int type) {
        if (url == null || url.isEmpty()) {
            return -1;
        }
        room = url;
        return 0;
    }

    /** Stand-in only: the server's delivery of one message to a room. */
    public synchronized void receive(String toRoom, String message) {
        if (toRoom != null && toRoom.equals(room)) {
            messages.add(message);
        }
    }

    public synchronized List<String> fetchMessage() {
        List<String> fetched = new ArrayList<>(messages);
        messages.clear();
        return fetched;
    }
}
