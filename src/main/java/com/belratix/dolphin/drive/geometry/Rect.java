/*
 * Holds a rectangle's position and size as public, mutable floats.
 */
package com.belratix.dolphin.drive.geometry;

public class Rect {
	public float x;
	public float y;
	public float width;
	public float height;

	public Rect(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
