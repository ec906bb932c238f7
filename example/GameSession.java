// The example, not part of the mod: a stand-in game session played from a command file, one
// command a line. It does the host's part only: it starts the stand-in server (stubs/) with one
// level and one player, and the client that watches them, loads the mod through fabric.mod.json
// as the stand-in loader does, then plays the file and prints what comes of each command.
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.TreeSet;

import dalratra.RelicsOfDamnation;
import net.fabricmc.loader.impl.ModLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

/**
 * One session owns one server, its overworld, one named player and one client watching that
 * player, and every command line acts on these same objects, so positions, held items, cooldowns,
 * summoned entities and the printed-message count carry over from line to line.
 */
public final class GameSession {
	/**
	 * Field initializers run top to bottom: level is taken from server and player is built in
	 * level, so moving these lines above server would dereference null.
	 */
	private final MinecraftServer server = new MinecraftServer();
	private final ServerLevel level = server.overworld();
	private final ServerPlayer player = new ServerPlayer(level, "Player");
	private final Minecraft client = new Minecraft();
	/**
	 * Index of the first received message not yet printed; status prints from here to the end and
	 * advances it, so each message is printed once however many status commands follow.
	 */
	private int messagesShown;
	/**
	 * Counts extra summoned players so their names stay distinct: the first becomes Player2
	 * because the pre-increment turns 0 into 1 before 1 is added.
	 */
	private int otherPlayers;

	private GameSession() {
		// The player joins the level before the client objects are made; the client level must
		// exist before the LocalPlayer, which is built inside it.
		level.addFreshEntity(player);
		client.level = new ClientLevel(level, player);
		client.player = new LocalPlayer(client.level, player);
	}

	public static void main(String[] args) throws IOException {
		// Mods are loaded before anything from RelicsOfDamnation is read and before the session
		// exists, so the tab and the items are in place when the first command runs.
		ModLoader.loadMods();
		CreativeModeTab tab = RelicsOfDamnation.RELICS_TAB;
		// The tab's item list is built before it is read, so the printed list shows what the tab
		// holds.
		tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
		System.out.println("tab \"" + tab.getDisplayName().getString() + "\": "
				+ tab.getDisplayItems().stream().map(stack -> stack.getHoverName().getString()).toList());
		GameSession session = new GameSession();
		// args[0] is the command file and all its lines are read at once. Blank lines and lines
		// starting with "#" are skipped; the rest are echoed with "> " and, after trimming, split
		// on runs of whitespace, so "tp  0 1  2" gives the words tp, 0, 1, 2.
		for (String line : Files.readAllLines(Path.of(args[0]))) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			try {
				session.run(line.trim().split("\\s+"));
			} catch (IllegalArgumentException | IndexOutOfBoundsException exception) {
				System.out.println("error: " + exception.getMessage());
			}
		}
	}

	private void run(String[] words) {
		// Words beyond those a command reads are ignored. A command with too few words fails when
		// the absent index is read, after its earlier steps have already run.
		switch (words[0]) {
			case "summon" -> summon(words);
			// setblock x y z name: the coordinates must be integers, and the block is placed in
			// its default state.
			case "setblock" -> level.setBlockAndUpdate(new BlockPos(integer(words[1]), integer(words[2]), integer(words[3])),
					block(words[4]).defaultBlockState());
			case "tp" -> {
				// tp x y z [yaw pitch] moves only the server player; the optional angles turn both
				// the server and the client player through turn.
				player.setPos(number(words[1]), number(words[2]), number(words[3]));
				if (words.length > 4) {
					turn(number(words[4]), number(words[5]));
				}
			}
			case "look" -> {
				// look x y z aims from the player's eye position at the given point. Yaw is
				// atan2(-dx, dz) and pitch is -atan2(dy, horizontal distance), both in degrees. A
				// point straight along +z at eye height gives yaw 0 and pitch 0, one along +x
				// gives yaw -90, and one above the eyes gives a negative pitch.
				Vec3 toward = new Vec3(number(words[1]), number(words[2]), number(words[3])).subtract(player.getEyePosition());
				turn(Math.toDegrees(Math.atan2(-toward.x, toward.z)), Math.toDegrees(-Math.atan2(toward.y, toward.horizontalDistance())));
			}
			case "give" -> {
				// The name is turned into an id with RelicsOfDamnation.id before the lookup. A
				// null result is reported as an unknown item, and a found item replaces whatever
				// the main hand held.
				Item item = BuiltInRegistries.ITEM.getValue(RelicsOfDamnation.id(words[1]));
				if (item == null) {
					throw new IllegalArgumentException("unknown item " + words[1]);
				}
				player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
			}
			// Upper-casing with Locale.ROOT maps "survival" to SURVIVAL whatever the default
			// locale; a name that is not a GameType constant throws IllegalArgumentException from
			// valueOf.
			case "gamemode" -> player.setGameMode(GameType.valueOf(words[1].toUpperCase(Locale.ROOT)));
			// Prints the InteractionResult of using the main-hand stack, so a refused use shows as
			// its failure result.
			case "use" -> System.out.println(player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND));
			case "release" -> player.releaseUsingItem();
			case "tick" -> {
				// tick n: each tick runs the server before the client, so the client sees the
				// state the server just produced; n of zero or less does nothing.
				for (int i = integer(words[1]); i > 0; i--) {
					server.tickServer();
					client.tick();
				}
			}
			case "status" -> status();
			case "stop" -> {
				// The status after stopping shows what the server left behind.
				server.stopServer();
				status();
			}
			default -> throw new IllegalArgumentException("unknown command " + words[0]);
		}
	}

	/**
	 * summon type x y z [health]: only zombie, armor_stand and player are known.
	 */
	private void summon(String[] words) {
		Entity entity = switch (words[1]) {
			case "zombie" -> EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
			case "armor_stand" -> EntityType.ARMOR_STAND.create(level, EntitySpawnReason.COMMAND);
			case "player" -> new ServerPlayer(level, "Player" + (++otherPlayers + 1));
			default -> throw new IllegalArgumentException("unknown entity type " + words[1]);
		};
		entity.setPos(number(words[2]), number(words[3]), number(words[4]));
		// The optional sixth word sets max health and then health to the same value, so the entity
		// starts full at that amount.
		if (words.length > 5 && entity instanceof LivingEntity living) {
			living.setMaxHealth((float) number(words[5]));
			living.setHealth((float) number(words[5]));
		}
		// The entity joins the level only after its position and health are set.
		level.addFreshEntity(entity);
		System.out.println("summoned " + describe(entity));
	}

	/**
	 * tp and look turn the player on both sides; the camera shake turns only the client's.
	 */
	private void turn(double yaw, double pitch) {
		// The server player and the client player are separate objects, so each is turned. Head
		// yaw is set with body yaw so that both face the same way.
		for (LivingEntity side : new LivingEntity[] {player, client.player}) {
			side.setYRot((float) yaw);
			side.setXRot((float) pitch);
			side.setYHeadRot((float) yaw);
		}
	}

	private void status() {
		StringBuilder cooldowns = new StringBuilder();
		// Cooldowns are asked per stack, so every registered item is tried with a fresh stack.
		// Each one cooling is printed as its id path and percent; for example, a percent of 0.25
		// prints " name 25%".
		for (Identifier id : BuiltInRegistries.ITEM.keySet()) {
			ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(id));
			if (player.getCooldowns().isOnCooldown(stack)) {
				cooldowns.append(String.format(Locale.ROOT, " %s %.0f%%", id.getPath(), 100.0F * player.getCooldowns().getCooldownPercent(stack, 0.0F)));
			}
		}
		// Server and client angles are printed side by side, so a turn that reaches only the
		// client shows as a difference between yaw and view yaw.
		System.out.printf(Locale.ROOT, "  player at %s yaw %.2f pitch %.2f, view yaw %.2f pitch %.2f, health %.1f, using %s, cooldowns:%s%n",
				player.position(), player.getYRot(), player.getXRot(), client.player.getYRot(), client.player.getXRot(),
				player.getHealth(), player.isUsingItem() ? player.getUseItem().getHoverName().getString() : "nothing",
				cooldowns.length() == 0 ? " none" : cooldowns);
		for (; messagesShown < player.receivedMessages().size(); messagesShown++) {
			System.out.println("  message: " + player.receivedMessages().get(messagesShown).getString());
		}
		int displays = 0;
		// Display entities are only counted and the player itself is left out; every other entity
		// gets a describe line.
		for (Entity entity : level.getAllEntities()) {
			if (entity instanceof Display) {
				displays++;
			} else if (entity != player) {
				System.out.println("  " + describe(entity));
			}
		}
		System.out.println("  displays: " + displays);
		System.out.println("  sounds: " + level.playedSounds());
		System.out.println("  particles: " + level.sentParticles());
		// Sounds and particles are cleared after printing, so each status shows only those since
		// the previous status.
		level.playedSounds().clear();
		level.sentParticles().clear();
	}

	private String describe(Entity entity) {
		StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "%s #%d at %s", entity.getType(), entity.getId(), entity.position()));
		if (entity instanceof LivingEntity living) {
			line.append(String.format(Locale.ROOT, " health %.1f %s", living.getHealth(), living.isAlive() ? "alive" : "dead"));
		}
		// Server and client scoreboards are read separately because a team can exist on only one
		// side, so both are printed.
		PlayerTeam team = server.getScoreboard().getPlayersTeam(entity.getScoreboardName());
		PlayerTeam clientTeam = client.level.getScoreboard().getPlayersTeam(entity.getScoreboardName());
		// Tags are copied into a TreeSet so they print sorted and the line reads the same from run
		// to run.
		return line.append(" tags ").append(new TreeSet<>(entity.entityTags()))
				.append(" glowing ").append(entity.hasGlowingTag())
				.append(" team ").append(team == null ? "none" : team.getName())
				.append(" client-team ").append(clientTeam == null ? "none" : clientTeam.getName())
				.toString();
	}

	private static Block block(String name) {
		try {
			// Reads a public static field of Blocks by the upper-cased name, so "stone" reads
			// Blocks.STONE; an absent field becomes an unknown-block error.
			return (Block) Blocks.class.getField(name.toUpperCase(Locale.ROOT)).get(null);
		} catch (ReflectiveOperationException exception) {
			throw new IllegalArgumentException("unknown block " + name);
		}
	}

	private static double number(String word) {
		// A parse failure throws NumberFormatException, which main reports as an error.
		return Double.parseDouble(word);
	}

	private static int integer(String word) {
		return Integer.parseInt(word);
	}
}
