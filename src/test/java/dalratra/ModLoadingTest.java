/*
 * Checks, with one TestGame, that starting the mod through its fabric.mod.json registers what the
 * mod declares and applies its mixins. It counts the mod's items and sounds and checks the
 * creative tab's contents and name, the translated names and tooltips, the mixin interfaces on a
 * spawned zombie, and the listeners on three events. ModLoader.loadMods does its work only once
 * per JVM, so these counts come from a single load however many TestGames earlier tests built.
 */
package dalratra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

class ModLoadingTest {
	@Test
	void loadingThroughFabricModJsonRegistersTheModAndAppliesItsMixins() throws ReflectiveOperationException {
		TestGame game = new TestGame();

		// Only entries in the mod's own namespace are counted, so vanilla entries in the same
		// registries do not change the totals.
		assertEquals(23, count(BuiltInRegistries.ITEM.keySet()));
		assertEquals(25, count(BuiltInRegistries.SOUND_EVENT.keySet()));
		CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(RelicsOfDamnation.id("relics_of_damnation"));
		// The tab's items are only filled in by buildContents, so it must run before
		// getDisplayItems is read; the list also checks their order.
		tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
		assertEquals(List.of(RelicsOfDamnation.CEMETERY_SCEPTER, RelicsOfDamnation.WAR, RelicsOfDamnation.FAMINE,
				RelicsOfDamnation.CONQUEST), tab.getDisplayItems().stream().map(ItemStack::getItem).toList());
		assertEquals("Relics of Damnation", tab.getDisplayName().getString());
		assertEquals(RelicsOfDamnation.CEMETERY_SCEPTER, tab.getIconItem().getItem());

		Item famine = RelicsOfDamnation.FAMINE;
		ItemStack stack = new ItemStack(famine);
		List<String> tooltip = new ArrayList<>();
		// Each tooltip line is turned into its plain string as it is handed over, which gives the
		// two lines in order.
		famine.appendHoverText(stack, Item.TooltipContext.EMPTY, TooltipDisplay.DEFAULT,
				line -> tooltip.add(line.getString()), TooltipFlag.NORMAL);
		assertEquals("Famine", stack.getHoverName().getString());
		assertEquals(List.of("Drains the life of what it gazes upon.", "Each pulse hungers more than the last."), tooltip);
		assertEquals("The coffin rises for its victim.",
				Component.translatable("message.relics_of_damnation.execution_started").getString());

		// Both mixins are applied: the interfaces are on the game's classes and the synced war
		// data is defined on every living entity as it is built.
		Zombie zombie = game.spawn(EntityType.ZOMBIE, 0, 0, 3, 20);
		assertInstanceOf(ExecutionScaleAccess.class, zombie);
		((ExecutionScaleAccess) zombie).relicsOfDamnation$setExecutionScale(0.5F);
		assertEquals(0.5F, ((ExecutionScaleAccess) zombie).relicsOfDamnation$getExecutionScale());
		assertInstanceOf(WarRitualAccess.class, zombie);
		assertEquals("", ((WarRitualAccess) zombie).relicsOfDamnation$getWarPhase());

		// These are counted through the Event's private list, so they are the listeners the mod
		// registered during the single load.
		assertEquals(4, listeners(ServerTickEvents.END_SERVER_TICK));
		assertEquals(1, listeners(ServerLifecycleEvents.SERVER_STOPPING));
		assertEquals(1, listeners(ClientTickEvents.END_CLIENT_TICK));
	}

	private static long count(Iterable<Identifier> ids) {
		long count = 0;
		for (Identifier id : ids) {
			if (id.getNamespace().equals(RelicsOfDamnation.MOD_ID)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Reads the Event's private listeners list by reflection; its size is the number of register
	 * calls made on that event.
	 */
	private static int listeners(Event<?> event) throws ReflectiveOperationException {
		Field listeners = Event.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		return ((List<?>) listeners.get(event)).size();
	}
}
