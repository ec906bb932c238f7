// Stand-in for Fabric Loader's mod start-up, not the real Fabric Loader: it reads each
// fabric.mod.json on the class path and runs its entrypoints.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.locale.Language;

public final class ModLoader {
	private static boolean loaded;

	private ModLoader() {
	}

	public static synchronized void loadMods() {
		if (loaded) {
			return;
		}
		loaded = true;
		List<JsonObject> mods = readMods();
		for (JsonObject mod : mods) {
			Language.loadNamespace(mod.get("id").getAsString());
		}
		for (JsonObject mod : mods) {
			for (Object entrypoint : create(mod, "main")) {
				((ModInitializer) entrypoint).onInitialize();
			}
		}
		// Client entrypoints run on every load here, unlike Fabric Loader, which runs them only on
		// a physical client.
		for (JsonObject mod : mods) {
			for (Object entrypoint : create(mod, "client")) {
				((ClientModInitializer) entrypoint).onInitializeClient();
			}
		}
	}

	/**
	 * Every fabric.mod.json on the class path, parsed.
	 */
	static List<JsonObject> readMods() {
		List<JsonObject> mods = new ArrayList<>();
		try {
			Enumeration<URL> urls = ClassLoader.getSystemResources("fabric.mod.json");
			while (urls.hasMoreElements()) {
				try (InputStreamReader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
					mods.add(JsonParser.parseReader(reader).getAsJsonObject());
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return mods;
	}

	private static List<Object> create(JsonObject mod, String kind) {
		List<Object> instances = new ArrayList<>();
		JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
		if (entrypoints == null || !entrypoints.has(kind)) {
			return instances;
		}
		for (JsonElement name : entrypoints.getAsJsonArray(kind)) {
			try {
				// Only a no-argument constructor is used, unlike Fabric Loader, which also accepts
				// field or method references.
				instances.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException("Cannot create entrypoint " + name.getAsString(), e);
			}
		}
		return instances;
	}
}
