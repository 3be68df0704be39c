/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.talmevik;

public class M3U8Entry {
}
