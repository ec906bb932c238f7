// Stand-in for Minecraft 1.21.11's MutableComponent, not the real game: only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
	private final String literal;
	private final String key;

	MutableComponent(String literal, String key) {
		this.literal = literal;
		this.key = key;
	}

	/**
	 * Nothing here renders, so the style is not kept.
	 */
	public MutableComponent withStyle(ChatFormatting... formats) {
		return this;
	}

	@Override
	public String getString() {
		return literal != null ? literal : Language.getInstance().getOrDefault(key);
	}
}
