/*
 * Registers the mod's content from static initializers and hooks its managers into the server
 * lifecycle. Four weapons with mainhand attribute modifiers, a set of plain single-stack items
 * registered through vfxItem, a creative tab and the sound events are all registered when the
 * class loads. Static fields initialize in declaration order, so a field that reads another, as
 * the tab icon reads CEMETERY_SCEPTER, must come after it. onInitialize then attaches each
 * manager's per-tick hook to the end of every server tick and its cleanup to server shutdown.
 */
package dalratra;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemAttributeModifiers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelicsOfDamnation implements ModInitializer {
	/**
	 * Namespace for every identifier built by id, so changing it renames all items, sounds and the
	 * tab; the Famine lore translation keys spell this string out by hand and would have to
	 * follow.
	 */
	public static final String MOD_ID = "relics-of-damnation-aojdsjwl";

	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	/**
	 * For example, id("war") yields relics-of-damnation-aojdsjwl:war.
	 */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}

	public static final ResourceKey<Item> CEMETERY_SCEPTER_KEY = ResourceKey.create(Registries.ITEM, id("cemetery_scepter"));
	/**
	 * The item id, the Properties id and the key must agree, which is why one key is built first
	 * and reused. ADD_VALUE adds 9 to attack damage only while the scepter is in the main hand;
	 * attack speed is left at the player's base.
	 */
	public static final Item CEMETERY_SCEPTER = Registry.register(
			BuiltInRegistries.ITEM,
			CEMETERY_SCEPTER_KEY,
			new CemeteryScepterItem(new Item.Properties()
					.setId(CEMETERY_SCEPTER_KEY)
					.stacksTo(1)
					.rarity(Rarity.EPIC)
					.attributes(ItemAttributeModifiers.builder()
							.add(
									Attributes.ATTACK_DAMAGE,
									new AttributeModifier(id("cemetery_scepter_attack"), 9.0D, AttributeModifier.Operation.ADD_VALUE),
									EquipmentSlotGroup.MAINHAND
							)
							.build()))
	);
	public static final ResourceKey<Item> WAR_KEY = ResourceKey.create(Registries.ITEM, id("war"));
	/**
	 * With the player's base attack speed of 4.0, the -2.4 modifier leaves 1.6 attacks per second,
	 * alongside +14 damage.
	 */
	public static final Item WAR = Registry.register(
			BuiltInRegistries.ITEM,
			WAR_KEY,
			new WarItem(new Item.Properties()
					.setId(WAR_KEY)
					.stacksTo(1)
					.rarity(Rarity.EPIC)
					.attributes(ItemAttributeModifiers.builder()
							.add(
									Attributes.ATTACK_DAMAGE,
									new AttributeModifier(id("war_attack"), 14.0D, AttributeModifier.Operation.ADD_VALUE),
									EquipmentSlotGroup.MAINHAND
							)
							.add(
									Attributes.ATTACK_SPEED,
									new AttributeModifier(id("war_speed"), -2.4D, AttributeModifier.Operation.ADD_VALUE),
									EquipmentSlotGroup.MAINHAND
							)
							.build()))
	);
	public static final ResourceKey<Item> FAMINE_KEY = ResourceKey.create(Registries.ITEM, id("famine"));
	/**
	 * The -2.8 speed modifier leaves 4.0 - 2.8 = 1.2 attacks per second, so Famine swings slower
	 * than War for less damage (+9).
	 */
	public static final Item FAMINE = Registry.register(
			BuiltInRegistries.ITEM,
			FAMINE_KEY,
			new FamineItem(new Item.Properties()
					.setId(FAMINE_KEY)
					.stacksTo(1)
					.rarity(Rarity.EPIC)
					.attributes(ItemAttributeModifiers.builder()
							.add(
									Attributes.ATTACK_DAMAGE,
									new AttributeModifier(id("famine_attack"), 9.0D, AttributeModifier.Operation.ADD_VALUE),
									EquipmentSlotGroup.MAINHAND
							)
							.add(
									Attributes.ATTACK_SPEED,
									new AttributeModifier(id("famine_speed"), -2.8D, AttributeModifier.Operation.ADD_VALUE),
									EquipmentSlotGroup.MAINHAND
							)
							.build()))
	);
	public static final ResourceKey<Item> CONQUEST_KEY = ResourceKey.create(Registries.ITEM, id("conquest"));
	/**
	 * Only damage is modified (+11), so Conquest keeps the base attack speed of 4.0.
	 */
	public static final Item CONQUEST = Registry.register(
			BuiltInRegistries.ITEM,
			CONQUEST_KEY,
			new ConquestItem(new Item.Properties()
					.setId(CONQUEST_KEY)
					.stacksTo(1)
					.rarity(Rarity.EPIC)
					.attributes(ItemAttributeModifiers.builder()
							.add(
									Attributes.ATTACK_DAMAGE,
									new AttributeModifier(id("conquest_attack"), 11.0D, AttributeModifier.Operation.ADD_VALUE),
									EquipmentSlotGroup.MAINHAND
							)
							.build()))
	);
	/**
	 * These plain items share one registration path and, unlike the four weapons, are not listed
	 * in the creative tab.
	 */
	public static final Item WAR_VFX_CIRCLE_OUTER = vfxItem("war_circle_outer");
	public static final Item WAR_VFX_CIRCLE_INNER = vfxItem("war_circle_inner");
	public static final Item WAR_VFX_CIRCLE_SIGILS = vfxItem("war_circle_sigils");
	public static final Item WAR_VFX_LINK = vfxItem("war_energy_link");
	public static final Item WAR_VFX_MANA_CORE = vfxItem("war_mana_core");
	public static final Item WAR_VFX_MANA_SHELL = vfxItem("war_mana_shell");
	public static final Item WAR_VFX_MANA_FRAGMENT = vfxItem("war_mana_fragment");
	public static final Item WAR_VFX_SHOCKWAVE = vfxItem("war_shockwave");
	public static final Item FAMINE_VFX_CIRCLE = vfxItem("famine_circle");
	public static final Item FAMINE_VFX_BEAM_CORE = vfxItem("famine_beam_core");
	public static final Item FAMINE_VFX_BEAM_BODY = vfxItem("famine_beam_body");
	public static final Item FAMINE_VFX_BEAM_OUTER = vfxItem("famine_beam_outer");
	public static final Item FAMINE_VFX_BEAM_STRAND = vfxItem("famine_beam_strand");
	public static final Item CONQUEST_VFX_TARGET = vfxItem("conquest_target_circle");
	public static final Item CONQUEST_VFX_CHARGE = vfxItem("conquest_charge");
	public static final Item CONQUEST_VFX_SIGIL = vfxItem("conquest_impact_sigil");
	public static final Item CONQUEST_VFX_CRACKS = vfxItem("conquest_cracked_ground");
	public static final Item CONQUEST_VFX_FRACTURES = vfxItem("conquest_radial_fractures");
	public static final Item CONQUEST_VFX_SHOCKWAVE = vfxItem("conquest_shockwave");

	/**
	 * Each call builds its own key from the path, registers a stack-of-one Item with no other
	 * properties, and returns the registered instance.
	 */
	private static Item vfxItem(String path) {
		ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id(path));
		return Registry.register(
				BuiltInRegistries.ITEM,
				key,
				new Item(new Item.Properties().setId(key).stacksTo(1))
		);
	}

	public static final ResourceKey<CreativeModeTab> RELICS_TAB_KEY = ResourceKey.create(
			Registries.CREATIVE_MODE_TAB,
			id("relics_of_damnation")
	);
	/**
	 * The icon is a supplier, but CEMETERY_SCEPTER must already be non-null when the lambda is
	 * created, which declaration order guarantees. The title key carries no namespace, and only
	 * the four weapons are listed, in this order.
	 */
	public static final CreativeModeTab RELICS_TAB = Registry.register(
			BuiltInRegistries.CREATIVE_MODE_TAB,
			RELICS_TAB_KEY,
			CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)
					.title(Component.translatable("itemGroup.relics_of_damnation"))
					.icon(CEMETERY_SCEPTER::getDefaultInstance)
					.displayItems((parameters, output) -> {
						output.accept(CEMETERY_SCEPTER);
						output.accept(WAR);
						output.accept(FAMINE);
						output.accept(CONQUEST);
					})
					.build()
	);

	public static final SoundEvent COFFIN_DOOR_OPEN = sound("coffin_door_open");
	public static final SoundEvent COFFIN_DOOR_CLOSE = sound("coffin_door_close");
	public static final SoundEvent SPIKE_IMPACT = sound("spike_impact");
	public static final SoundEvent COFFIN_EXPLOSION = sound("coffin_explosion");
	public static final SoundEvent RITUAL_START = sound("cemetery_scepter_sfx");
	public static final SoundEvent WAR_RITUAL = sound("war_ritual_sfx");
	public static final SoundEvent FAMINE_ACTIVATE = sound("famine_activate");
	public static final SoundEvent FAMINE_CHANNEL_LOOP = sound("famine_channel_loop");
	public static final SoundEvent FAMINE_DRAIN_PULSE = sound("famine_drain_pulse");
	public static final SoundEvent FAMINE_RECOVERY = sound("famine_recovery");
	public static final SoundEvent FAMINE_SNAP = sound("famine_snap");
	public static final SoundEvent FAMINE_FINISH = sound("famine_finish");
	public static final SoundEvent WAR_MANA_IMPACT = sound("war_mana_impact");
	public static final SoundEvent WAR_CIRCLE_LOCK = sound("war_circle_lock");
	public static final SoundEvent WAR_FINAL_IMPACT = sound("war_final_impact");
	public static final SoundEvent WAR_DISINTEGRATION = sound("war_disintegration");
	/**
	 * Index 0 holds famine_stage_1, so callers must index 0 through 6; any index outside that
	 * range throws.
	 */
	public static final SoundEvent[] FAMINE_STAGE_ACCENTS = new SoundEvent[] {
			sound("famine_stage_1"),
			sound("famine_stage_2"),
			sound("famine_stage_3"),
			sound("famine_stage_4"),
			sound("famine_stage_5"),
			sound("famine_stage_6"),
			sound("famine_stage_7")
	};
	public static final SoundEvent CONQUEST_TAKEOFF_PROPULSION = sound("conquest_takeoff_propulsion");
	public static final SoundEvent CONQUEST_LANDING_CRASH = sound("conquest_landing_crash");

	/**
	 * The event id and the registry id are the same identifier, and a variable-range event lets
	 * the distance it carries scale with playback volume.
	 */
	private static SoundEvent sound(String path) {
		Identifier soundId = id(path);
		return Registry.register(BuiltInRegistries.SOUND_EVENT, soundId, SoundEvent.createVariableRangeEvent(soundId));
	}

	@Override
	public void onInitialize() {
		// Fabric runs listeners in registration order, so every server tick ends with the
		// execution, war, famine and conquest managers ticking in that sequence.
		ServerTickEvents.END_SERVER_TICK.register(ExecutionManager::tickServer);
		ServerTickEvents.END_SERVER_TICK.register(server -> WarManager.tickServer(server));
		ServerTickEvents.END_SERVER_TICK.register(server -> FamineManager.tickServer(server));
		ServerTickEvents.END_SERVER_TICK.register(server -> ConquestManager.tickServer(server));
		// When the server begins stopping, each manager's cleanupServer runs in the same order as
		// the tick hooks.
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			ExecutionManager.cleanupServer(server);
			WarManager.cleanupServer(server);
			FamineManager.cleanupServer(server);
			ConquestManager.cleanupServer(server);
		});

		LOGGER.info("Relics Of Damnation awakens: Death, War, and Famine registered");
	}
}
