/*
 * Declares one no-argument release method with no result.
 */
package com.telleto.vivid;

public interface Releasable {
    public void release();
}
