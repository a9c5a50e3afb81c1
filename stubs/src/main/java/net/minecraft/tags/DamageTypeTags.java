// Stand-in for Minecraft in this project: the damage type tags, with their plain contents.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

/**
 * Contents are fixed in code here from the damage types this stub knows; the game loads them from
 * data packs.
 */
public final class DamageTypeTags {
    public static final TagKey<DamageType> IS_FIRE = create("is_fire", DamageTypes.IN_FIRE, DamageTypes.CAMPFIRE,
            DamageTypes.ON_FIRE, DamageTypes.LAVA, DamageTypes.HOT_FLOOR, DamageTypes.FIREBALL, DamageTypes.UNATTRIBUTED_FIREBALL,
            DamageTypes.LIGHTNING_BOLT);
    public static final TagKey<DamageType> IS_DROWNING = create("is_drowning", DamageTypes.DROWN);
    public static final TagKey<DamageType> IS_FREEZING = create("is_freezing", DamageTypes.FREEZE);
    public static final TagKey<DamageType> IS_FALL = create("is_fall", DamageTypes.FALL);
    public static final TagKey<DamageType> IS_EXPLOSION = create("is_explosion", DamageTypes.EXPLOSION, DamageTypes.PLAYER_EXPLOSION);
    public static final TagKey<DamageType> IS_PROJECTILE = create("is_projectile", DamageTypes.ARROW, DamageTypes.TRIDENT,
            DamageTypes.MOB_PROJECTILE, DamageTypes.FIREBALL, DamageTypes.UNATTRIBUTED_FIREBALL, DamageTypes.THROWN);
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = create("bypasses_invulnerability",
            DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC_KILL);
    public static final TagKey<DamageType> BYPASSES_SHIELD = create("bypasses_shield", DamageTypes.ON_FIRE, DamageTypes.IN_WALL,
            DamageTypes.CRAMMING, DamageTypes.DROWN, DamageTypes.FLY_INTO_WALL, DamageTypes.GENERIC, DamageTypes.WITHER,
            DamageTypes.DRAGON_BREATH, DamageTypes.STARVE, DamageTypes.FALL, DamageTypes.FREEZE, DamageTypes.MAGIC,
            DamageTypes.INDIRECT_MAGIC, DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC_KILL, DamageTypes.SONIC_BOOM,
            DamageTypes.LAVA, DamageTypes.HOT_FLOOR, DamageTypes.CACTUS, DamageTypes.SWEET_BERRY_BUSH);
    public static final TagKey<DamageType> BYPASSES_ARMOR = create("bypasses_armor", DamageTypes.ON_FIRE, DamageTypes.IN_WALL,
            DamageTypes.CRAMMING, DamageTypes.DROWN, DamageTypes.FLY_INTO_WALL, DamageTypes.GENERIC, DamageTypes.WITHER,
            DamageTypes.DRAGON_BREATH, DamageTypes.STARVE, DamageTypes.FALL, DamageTypes.FREEZE, DamageTypes.MAGIC,
            DamageTypes.INDIRECT_MAGIC, DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC_KILL, DamageTypes.SONIC_BOOM);

    private DamageTypeTags() {
    }

    @SafeVarargs
    private static TagKey<DamageType> create(String name, ResourceKey<DamageType>... members) {
        TagKey<DamageType> tag = TagKey.create(DamageTypes.REGISTRY, Identifier.withDefaultNamespace(name));
        for (ResourceKey<DamageType> key : members) {
            // The tag stores the looked-up DamageType value, so membership here depends on the
            // instance DamageTypes.holder returns; the game tests tags through holders.
            tag.add(DamageTypes.holder(key).value());
        }
        return tag;
    }
}
