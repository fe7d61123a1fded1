/*
 * Gives ArrayList the Vector-style member names, each member delegating to plain list calls.
 */
package com.solsario.sequelink.util;

import java.util.ArrayList;

/**
 * An unsynchronised vector: an ArrayList with the Vector-named members the driver uses.
 */
public class UnSyncVector extends ArrayList {
    public void addElement(Object o) {
        add(o);
    }

    public Object elementAt(int index) {
        return get(index);
    }

    public Object lastElement() {
        // On an empty list, get(-1) throws IndexOutOfBoundsException.
        return get(size() - 1);
    }

    public void removeAllElements() {
        clear();
    }

    public void removeElementAt(int index) {
        remove(index);
    }

    /**
     * Trims from the end, then pads with nulls; growing from size 2 to size 5 adds three null
     * elements.
     */
    public void setSize(int newSize) {
        while (size() > newSize) {
            remove(size() - 1);
        }
        while (size() < newSize) {
            add(null);
        }
    }
}
