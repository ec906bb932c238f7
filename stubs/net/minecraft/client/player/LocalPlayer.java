// Stand-in for Minecraft 1.21.11's LocalPlayer, not the real game: the client's copy of its server twin.
package net.minecraft.client.player;

import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
	private final ServerPlayer twin;

	public LocalPlayer(ClientLevel level, ServerPlayer twin) {
		super(level, twin.getScoreboardName());
		this.twin = twin;
		setUUID(twin.getUUID());
		setYRot(twin.getYRot());
		setXRot(twin.getXRot());
		syncFromServer();
	}

	@Override
	public boolean isSpectator() {
		return twin.isSpectator();
	}

	/**
	 * Position, held items and tags follow the server; the view's rotation is the client's own.
	 */
	public void syncFromServer() {
		setPos(twin.position());
		setItemInHand(InteractionHand.MAIN_HAND, twin.getMainHandItem());
		setItemInHand(InteractionHand.OFF_HAND, twin.getOffhandItem());
		Set<String> tags = entityTags();
		tags.clear();
		tags.addAll(twin.entityTags());
	}
}
