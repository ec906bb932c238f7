// Stand-in for Minecraft 1.21.11's Attributes, not the real game: the attributes this mod modifies.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
	public static final Attribute ATTACK_DAMAGE = new Attribute("attack_damage");
	public static final Attribute ATTACK_SPEED = new Attribute("attack_speed");

	private Attributes() {
	}
}
