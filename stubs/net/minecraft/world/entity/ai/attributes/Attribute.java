// Stand-in for Minecraft 1.21.11's Attribute, not the real game.
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String name) {
}
