/*
 * Stand-in for the image preview library's load callback (served by no registry). The preview
 * screen passes it along with each image; the app's loader calls none of its members, so it has none.
 */
package com.previewlibrary.loader;

public interface MySimpleTarget {
}
