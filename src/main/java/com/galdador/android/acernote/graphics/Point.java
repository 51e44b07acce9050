/*
 * Holds a shape point's coordinates; the copy constructor gives a separate point with equal
 * values.
 */
package com.galdador.android.acernote.graphics;

/**
 * A mutable point of a shape, in page pixels.
 */
public class Point {
    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Point(Point src) {
        this(src.x, src.y);
    }
}
