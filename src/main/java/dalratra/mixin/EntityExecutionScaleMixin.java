/*
 * Gives every Minecraft entity a float execution scale, stored as one entity tag made of a fixed
 * prefix plus the value with three decimals. Reading returns 1.0 when no such tag exists or its
 * value cannot be parsed, and writing a value of about 1 leaves no tag.
 */
package dalratra.mixin;

import java.util.Locale;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import dalratra.ExecutionScaleAccess;

@Mixin(Entity.class)
public abstract class EntityExecutionScaleMixin implements ExecutionScaleAccess {
    // The execution scale is kept as an entity tag of the form "<prefix><value>".
    @Unique
    private static final String RELICS_EXECUTION_SCALE_PREFIX = "relics_of_damnation.scale.";

    @Override
    public float relicsOfDamnation$getExecutionScale() {
        // The first tag with the prefix decides the result. A malformed suffix returns 1.0 without
        // looking at any later tags.
        for (String tag : ((Entity) (Object) this).entityTags()) {
            if (tag.startsWith(RELICS_EXECUTION_SCALE_PREFIX)) {
                try {
                    return Float.parseFloat(tag.substring(RELICS_EXECUTION_SCALE_PREFIX.length()));
                } catch (NumberFormatException ignored) {
                    return 1.0F;
                }
            }
        }
        return 1.0F;
    }

    @Override
    public void relicsOfDamnation$setExecutionScale(float scale) {
        Entity entity = (Entity) (Object) this;
        // Old scale tags are removed first, so at most one remains. For example, setting 2.5
        // stores the suffix "2.500", while setting 1.0005 stores nothing and reads back as 1.0.
        entity.entityTags().removeIf(tag -> tag.startsWith(RELICS_EXECUTION_SCALE_PREFIX));
        // A scale of (about) 1 is the default and needs no tag.
        if (Math.abs(scale - 1.0F) > 0.001F) {
            // Locale.ROOT makes the decimal separator a dot, which Float.parseFloat can read back.
            entity.addTag(RELICS_EXECUTION_SCALE_PREFIX + String.format(Locale.ROOT, "%.3f", scale));
        }
    }
}
