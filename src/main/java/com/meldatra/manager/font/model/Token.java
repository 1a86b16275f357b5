/*
 * Holds an arbitrary payload, with a uid taken from a static counter and a reference count that
 * starts at 1.
 */
package com.meldatra.manager.font.model;

public class Token {
    private static long nextUid = 1;
    public final long uid = nextUid++;
    /** 引用计数 */
    public int refCount = 1;
    public Object payload;
}
