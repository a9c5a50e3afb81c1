// Stand-in for Minecraft in this project: the damage type keys, each with its built-in type.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DamageTypes {
    public static final ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("damage_type"));
    private static final Map<ResourceKey<DamageType>, Holder.Reference<DamageType>> TYPES = new LinkedHashMap<>();

    public static final ResourceKey<DamageType> IN_FIRE = create("in_fire", "inFire", 0.1F);
    public static final ResourceKey<DamageType> CAMPFIRE = create("campfire", "inFire", 0.1F);
    public static final ResourceKey<DamageType> LIGHTNING_BOLT = create("lightning_bolt", "lightningBolt", 0.1F);
    public static final ResourceKey<DamageType> ON_FIRE = create("on_fire", "onFire", 0.0F);
    public static final ResourceKey<DamageType> LAVA = create("lava", "lava", 0.1F);
    public static final ResourceKey<DamageType> HOT_FLOOR = create("hot_floor", "hotFloor", 0.1F);
    public static final ResourceKey<DamageType> IN_WALL = create("in_wall", "inWall", 0.0F);
    public static final ResourceKey<DamageType> CRAMMING = create("cramming", "cramming", 0.0F);
    public static final ResourceKey<DamageType> DROWN = create("drown", "drown", 0.0F);
    public static final ResourceKey<DamageType> STARVE = create("starve", "starve", 0.0F);
    public static final ResourceKey<DamageType> CACTUS = create("cactus", "cactus", 0.1F);
    public static final ResourceKey<DamageType> FALL = create("fall", "fall", 0.0F);
    public static final ResourceKey<DamageType> FLY_INTO_WALL = create("fly_into_wall", "flyIntoWall", 0.0F);
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = create("out_of_world", "outOfWorld", 0.0F);
    public static final ResourceKey<DamageType> GENERIC = create("generic", "generic", 0.0F);
    public static final ResourceKey<DamageType> MAGIC = create("magic", "magic", 0.0F);
    public static final ResourceKey<DamageType> WITHER = create("wither", "wither", 0.0F);
    public static final ResourceKey<DamageType> DRAGON_BREATH = create("dragon_breath", "dragonBreath", 0.0F);
    public static final ResourceKey<DamageType> SWEET_BERRY_BUSH = create("sweet_berry_bush", "sweetBerryBush", 0.1F);
    public static final ResourceKey<DamageType> FREEZE = create("freeze", "freeze", 0.0F);
    public static final ResourceKey<DamageType> GENERIC_KILL = create("generic_kill", "genericKill", 0.0F);
    public static final ResourceKey<DamageType> MOB_ATTACK = create("mob_attack", "mob", 0.1F);
    public static final ResourceKey<DamageType> PLAYER_ATTACK = create("player_attack", "player", 0.1F);
    public static final ResourceKey<DamageType> ARROW = create("arrow", "arrow", 0.1F);
    public static final ResourceKey<DamageType> TRIDENT = create("trident", "trident", 0.1F);
    public static final ResourceKey<DamageType> MOB_PROJECTILE = create("mob_projectile", "mob", 0.1F);
    public static final ResourceKey<DamageType> FIREBALL = create("fireball", "fireball", 0.1F);
    public static final ResourceKey<DamageType> UNATTRIBUTED_FIREBALL = create("unattributed_fireball", "onFire", 0.1F);
    public static final ResourceKey<DamageType> THROWN = create("thrown", "thrown", 0.1F);
    public static final ResourceKey<DamageType> EXPLOSION = create("explosion", "explosion", 0.1F);
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = create("player_explosion", "explosion.player", 0.1F);
    public static final ResourceKey<DamageType> SONIC_BOOM = create("sonic_boom", "sonic_boom", 0.0F);
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = create("indirect_magic", "indirectMagic", 0.0F);

    private DamageTypes() {
    }

    private static ResourceKey<DamageType> create(String name, String msgId, float exhaustion) {
        ResourceKey<DamageType> key = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace(name));
        // Each type keeps only a message id and an exhaustion value, whereas Minecraft's damage
        // types also carry difficulty scaling, effects and a death message type. TYPES must be
        // declared before the constants above, because each constant's initialiser writes into it.
        TYPES.put(key, new Holder.Reference<>(key, new DamageType(msgId, exhaustion)));
        return key;
    }

    /** The built-in type registered under a key. */
    public static Holder.Reference<DamageType> holder(ResourceKey<DamageType> key) {
        // Minecraft's DamageTypes holds only keys, and the types themselves come from registry
        // data. Here the lookup goes to the fixed table filled when the constants initialise, and
        // it throws IllegalArgumentException for any key created elsewhere, such as one from a
        // data pack.
        Holder.Reference<DamageType> h = TYPES.get(key);
        if (h == null) {
            throw new IllegalArgumentException("Unknown damage type " + key);
        }
        return h;
    }
}
