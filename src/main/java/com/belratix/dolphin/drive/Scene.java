package com.belratix.dolphin.drive;

public class Scene {
	public boolean dirty;

	// Marks the scene to be drawn again.
	public void dirtyScene() {
		dirty = true;
	}
}
