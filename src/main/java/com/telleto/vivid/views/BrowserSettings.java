/*
 * Holds one static flag, false unless package code changes it.
 */
package com.telleto.vivid.views;

/**
 * The browser's settings.
 */
public class BrowserSettings {
    static boolean hidePageTitles = false;

    public static boolean hidePageTitles() {
        return hidePageTitles;
    }
}
