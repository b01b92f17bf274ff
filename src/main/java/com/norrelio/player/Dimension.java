package com.norrelio.player;

/**
 * A width and a height in pixels.
 */
public class Dimension {
	public int width;
	public int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public Dimension(Dimension other) {
		this(other.width, other.height);
	}
}
