package com.ralvavan.playerscreen.screenview.sprites;

/**
 * Position, size and scale shared by the sprites the player view draws.
 */
public abstract class AFSpriteRenderable {

	public float x;
	public float y;
	public float width;
	public float height;
	public float zoom;
}
