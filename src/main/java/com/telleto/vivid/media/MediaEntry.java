/*
 * Describes one site for the browser: its URL and title, plus an optional script and user agent,
 * and flags for how its media is handled. All fields are set only through the constructors and
 * read through the getters.
 */
package com.telleto.vivid.media;

/**
 * A site the browser knows: its address and how its media is handled.
 */
public class MediaEntry {
    String url;
    String title;
    String script;
    String userAgent;
    /**
     * With the two-argument constructor, free and requiresConfirmation are true, the other flags
     * false and script and userAgent null.
     */
    boolean free = true;
    boolean requiresConfirmation = true;
    boolean needsHls;
    boolean needsStreaming;
    boolean allowsAllRequests;

    public MediaEntry(String url, String title) {
        this.url = url;
        this.title = title;
    }

    /**
     * Delegates to the two-argument constructor, then overwrites every default with the given
     * values.
     */
    public MediaEntry(String url, String title, String script, String userAgent, boolean free, boolean requiresConfirmation,
                      boolean needsHls, boolean needsStreaming, boolean allowsAllRequests) {
        this(url, title);
        this.script = script;
        this.userAgent = userAgent;
        this.free = free;
        this.requiresConfirmation = requiresConfirmation;
        this.needsHls = needsHls;
        this.needsStreaming = needsStreaming;
        this.allowsAllRequests = allowsAllRequests;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getScript() {
        return script;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public boolean isFree() {
        return free;
    }

    public boolean requiresConfirmation() {
        return requiresConfirmation;
    }

    public boolean needsHls() {
        return needsHls;
    }

    public boolean needsStreaming() {
        return needsStreaming;
    }

    public boolean allowsAllRequests() {
        return allowsAllRequests;
    }
}
