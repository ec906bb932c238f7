// Stand-in for Minecraft 1.21.11's Language, not the real game: en_us files read from the class path.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonParser;

public class Language {
	private static final Language INSTANCE = new Language();
	private final Map<String, String> entries = new HashMap<>();

	public static Language getInstance() {
		return INSTANCE;
	}

	/**
	 * Reads assets/NAMESPACE/lang/en_us.json, where present.
	 */
	public static void loadNamespace(String namespace) {
		String path = "assets/" + namespace + "/lang/en_us.json";
		try (InputStream in = ClassLoader.getSystemResourceAsStream(path)) {
			if (in != null) {
				JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
						.entrySet().forEach(entry -> INSTANCE.entries.put(entry.getKey(), entry.getValue().getAsString()));
			}
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}

	/**
	 * A missing key reads as the key itself, as in the game.
	 */
	public String getOrDefault(String key) {
		return entries.getOrDefault(key, key);
	}
}
