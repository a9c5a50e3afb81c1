// Stand-in for Minecraft in this project: default attribute suppliers per entity type.
package net.minecraft.world.entity.ai.attributes;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

import java.util.HashMap;
import java.util.Map;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        SUPPLIERS.put(EntityType.PLAYER, Player.createAttributes().build());
        AttributeSupplier monster = Monster.createMonsterAttributes().build();
        // Every hostile type listed here shares one generic monster supplier, unlike vanilla,
        // where types such as the zombie or blaze have their own values.
        for (EntityType<?> t : new EntityType<?>[]{EntityType.BLAZE, EntityType.CREEPER, EntityType.ENDERMAN, EntityType.EVOKER,
                EntityType.PIGLIN, EntityType.SKELETON, EntityType.WITCH, EntityType.ZOMBIE, EntityType.ZOMBIFIED_PIGLIN}) {
            SUPPLIERS.put(t, monster);
        }
        SUPPLIERS.put(EntityType.WARDEN, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 500.0)
                .add(Attributes.ATTACK_DAMAGE, 30.0).add(Attributes.KNOCKBACK_RESISTANCE, 1.0).build());
        SUPPLIERS.put(EntityType.ENDER_DRAGON, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 200.0).build());
        SUPPLIERS.put(EntityType.IRON_GOLEM, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 100.0)
                .add(Attributes.ATTACK_DAMAGE, 15.0).add(Attributes.KNOCKBACK_RESISTANCE, 1.0).build());
        SUPPLIERS.put(EntityType.ALLAY, Mob.createMobAttributes().add(Attributes.ATTACK_DAMAGE, 2.0).build());
        SUPPLIERS.put(EntityType.VILLAGER, Mob.createMobAttributes().build());
    }

    private DefaultAttributes() {
    }

    /** The loader's registered defaults for modded types, else the built-in ones, else plain living ones. */
    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier modded = FabricDefaultAttributeRegistry.get(type);
        if (modded != null) {
            return modded;
        }
        AttributeSupplier s = SUPPLIERS.get(type);
        // An unlisted type with no loader defaults gets plain living attributes here; vanilla's
        // lookup gives null for it.
        return s != null ? s : LivingEntity.createLivingAttributes().build();
    }
}
