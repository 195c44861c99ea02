/*
 * Holds a playlist's id, name and restricted flag, all set once in the constructor and never
 * changed here.
 */
package com.telleto.vivid.playlist;

public class PlaylistEntry {
    String id;
    String name;
    boolean restricted;

    public PlaylistEntry(String id, String name, boolean restricted) {
        this.id = id;
        this.name = name;
        this.restricted = restricted;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isRestricted() {
        return restricted;
    }
}
