/*
 * Declares pause and resume hooks plus a check of whether the object is attached.
 */
package com.telleto.vivid;

public interface Lifecycle {

    void pause();
    void resume();
    boolean isAttached();
}
