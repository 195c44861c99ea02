/*
 * Fetches a playlist from a URL, then gives its entry URLs.
 */
package com.telleto.vivid;

import java.io.IOException;
import java.util.List;

public interface PlaylistParser {
    void parse(String url) throws IOException;

    List<String> getUrls();
}
