/*
 * Stand-in for the material-intro library, which no registry serves: only what this app calls.
 */
package com.heinrichreimersoftware.materialintro.app;

/**
 * Decides whether the user may leave the slide at a position forward or backward.
 */
public interface NavigationPolicy {
    boolean canGoForward(int position);

    boolean canGoBackward(int position);
}
