package com.talnelix.module;

/**
 * What the viewer opens. The fragment creates its module once the engine is up, and the module
 * hands its launch on to the engine.
 */
public abstract class Module {
	/**
	 * How a link came to be launched: from outside the app, or from the recents or favourites
	 * list. toInt gives the code that the engine takes.
	 */
	public enum LaunchMethod {
		ExternalLink, Recents, Favorites;

		public int toInt() {
			return ordinal();
		}
	}

	public abstract void create();
}
