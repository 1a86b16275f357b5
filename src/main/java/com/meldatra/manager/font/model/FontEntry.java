/*
 * Base font record with a name, a size, and a uid taken from a static counter that increases with
 * each instance in the process.
 */
package com.meldatra.manager.font.model;

public class FontEntry {
	private static long nextId = 1;
	public final long uid = nextId++;
	public String name;
	public long size;
}
