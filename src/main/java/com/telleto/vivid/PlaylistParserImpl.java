package com.telleto.vivid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a .pls or .m3u playlist over HTTP; relative entries are resolved against its URL.
 */
public class PlaylistParserImpl implements PlaylistParser {
    private final List<String> urls = new ArrayList<>();

    @Override
    public void parse(String url) throws IOException {
        urls.clear();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // .pls entries are "FileN=url"; .m3u entries are the lines that are not comments
                if (line.toLowerCase().startsWith("file") && line.indexOf('=') > 0)
                    line = line.substring(line.indexOf('=') + 1).trim();
                else if (line.isEmpty() || line.startsWith("#") || line.startsWith("[") || line.contains("="))
                    continue;
                urls.add(URI.create(url).resolve(line).toString());
            }
        }
    }

    @Override
    public List<String> getUrls() {
        return urls;
    }
}
