/*
 * Stand-in for krt refreshcontainerlib (served by no registry): the plain pull style, where the
 * content follows the finger at half its distance.
 */
package com.krt.refreshcontainerlib.extra;

public class OrdinaryRefreshStyle {

    /** How far the content moves for a pull of the given distance. */
    public float offset(float pulled) {
        return pulled / 2f;
    }
}
