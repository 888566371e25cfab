/*
 * Pairs a list entry with its new block flag; both fields are public and mutable.
 */
package com.milalia.eptt.core.common;

/**
 * A do-not-disturb (block) change for one list entry.
 */
public class DndState {
    public List.Entry entry;
    public boolean state;

    public DndState(List.Entry entry, boolean state) {
        this.entry = entry;
        this.state = state;
    }
}
