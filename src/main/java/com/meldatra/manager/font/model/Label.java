/*
 * Text label with a uid taken from a static counter that increases with each instance.
 */
package com.meldatra.manager.font.model;

public class Label {
    private static long nextId = 1;
    public final long uid = nextId++;
    public String text;
}
