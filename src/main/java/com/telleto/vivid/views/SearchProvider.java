package com.telleto.vivid.views;

/**
 * What a tab searches with, where it has its own search.
 */
public interface SearchProvider {
    void search(String query);
}
