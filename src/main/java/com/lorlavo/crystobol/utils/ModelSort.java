/*
 * A Comparable whose compareTo treats every object as equal, returning 0.
 */
package com.lorlavo.crystobol.utils;

public class ModelSort implements Comparable {
    @Override
    public int compareTo(Object o) {
        return 0;
    }
}
