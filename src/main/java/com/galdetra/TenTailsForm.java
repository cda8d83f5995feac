/*
 * Lists three forms; load parses a saved name and falls back to FIRST for unknown names.
 */
package com.galdetra;

public enum TenTailsForm {
    FIRST, SECOND, THIRD;

    static TenTailsForm load(String name) {
        try { return valueOf(name); } catch (IllegalArgumentException ignored) { return FIRST; }
    }
}
