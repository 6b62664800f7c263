package com.belratix.dolphin.drive;

public class DriveEngine {
	// The scene being drawn.
	public static Scene currentScene = new Scene();
}
