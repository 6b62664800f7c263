package com.belratix.app.model;

/**
 * The state of the running game that the engine reads.
 */
public class GameContext {
	private static final GameContext instance = new GameContext();

	// Version of the content CDN, empty until the game sets it. "1020" is the content bundled with the app.
	public String contentCdnVersion = "";

	public static GameContext instance() {
		return instance;
	}
}
