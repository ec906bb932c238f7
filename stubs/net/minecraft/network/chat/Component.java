// Stand-in for Minecraft 1.21.11's Component, not the real game: only the members this mod calls.
package net.minecraft.network.chat;

public interface Component {
	static MutableComponent literal(String text) {
		return new MutableComponent(text, null);
	}

	static MutableComponent translatable(String key) {
		return new MutableComponent(null, key);
	}

	/**
	 * The text as shown: a translatable one is looked up in the loaded language files.
	 */
	String getString();
}
