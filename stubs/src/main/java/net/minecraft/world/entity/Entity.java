// Stand-in for Minecraft in this project: base class of every entity in a level.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionHand;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base entity for this stub world: it keeps position, motion, rotation, bounding box, flags, fire,
 * air, riders and tags in plain fields and advances them in baseTick. move sweeps the box against
 * block collision shapes one axis at a time, Y then X then Z, and can step up. teleport either
 * moves the entity within its level or hands a reloaded copy to another level, and the
 * nether-portal timer in baseTick uses it. saveWithoutId and load use the same keys, then defer to
 * the subclass hooks.
 */
public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final Direction[] HORIZONTALS = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() {
            return destroy;
        }
    }

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private float yRot;
    private float xRot;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public double fallDistance;
    public int tickCount;
    // Position and turn at the start of this tick, for smooth drawing between ticks.
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    public float moveDist;
    public boolean needsSync;
    private int remainingFireTicks;
    private int ticksFrozen;
    private int airSupply = 300;
    // Ticks spent standing in a nether portal, and ticks left before a portal may be used again.
    private int portalTime;
    private int portalCooldown;
    private static final int PORTAL_COOLDOWN = 300;
    @Nullable private RemovalReason removalReason;
    @Nullable private Component customName;
    private boolean customNameVisible;
    private Pose pose = Pose.STANDING;
    /**
     * The flags live in this plain byte here, not in the synched entity data as in Minecraft, so
     * setting one sends nothing to clients.
     */
    private byte sharedFlags;
    private final Set<String> tags = new HashSet<>();
    @Nullable private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    protected static final int FLAG_SHIFT_KEY_DOWN = 1;
    protected static final int FLAG_SPRINTING = 3;
    protected static final int FLAG_SWIMMING = 4;
    protected static final int FLAG_INVISIBLE = 5;
    protected static final int FLAG_FALL_FLYING = 7;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        this.bb = dimensions.makeBoundingBox(Vec3.ZERO);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        refreshDimensions();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    // ---- identity ----
    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public RandomSource getRandom() {
        return random;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    // ---- ticking ----
    public void tick() {
        baseTick();
    }

    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
        if (remainingFireTicks > 0) {
            if (fireImmune() || isInWater()) {
                remainingFireTicks = 0;
            } else {
                remainingFireTicks--;
            }
        }
        if (getY() < level.getMinY() - 64) {
            discard();
        }
        if (!isRemoved() && level instanceof ServerLevel sl) {
            handleNetherPortal(sl);
        }
    }

    /** Ticks an entity must stand in a nether portal before it is carried to the other dimension. */
    public int getPortalWaitTime() {
        return 80;
    }

    /** Overworld <-> nether after the wait time in a portal: x and z / 8 into the nether, * 8 back, on the ground there. */
    private void handleNetherPortal(ServerLevel sl) {
        if (!isInsideNetherPortal()) {
            portalTime = 0;
            if (portalCooldown > 0) portalCooldown--;
            return;
        }
        if (portalCooldown > 0) {
            // Just after a trip a portal does nothing; the cooldown runs down only outside portals.
            portalCooldown = PORTAL_COOLDOWN;
            return;
        }
        if (isPassenger() || ++portalTime < getPortalWaitTime()) {
            return;
        }
        portalTime = 0;
        boolean inNether = Level.NETHER.equals(level.dimension());
        if (!inNether && !Level.OVERWORLD.equals(level.dimension())) return;
        ServerLevel target = sl.getServer() == null ? null : sl.getServer().getLevel(inNether ? Level.OVERWORLD : Level.NETHER);
        if (target == null) return;
        double scale = inNether ? 8.0 : 1.0 / 8.0;
        double x = getX() * scale;
        double z = getZ() * scale;
        // The arrival Y is the top of the motion-blocking heightmap at the scaled column, and no
        // portal is searched for or built there, unlike Minecraft, which places the entity at a
        // found or newly made portal.
        double y = target.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
        teleport(new TeleportTransition(target, new Vec3(x, y, z), Vec3.ZERO, getYRot(), getXRot(),
                arrived -> arrived.portalCooldown = PORTAL_COOLDOWN));
    }

    private boolean isInsideNetherPortal() {
        AABB box = getBoundingBox().deflate(1.0E-7);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++) {
            for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY); y++) {
                for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++) {
                    if (level.getBlockState(p.set(x, y, z)).getBlock() instanceof NetherPortalBlock) return true;
                }
            }
        }
        return false;
    }

    // ---- position and movement ----
    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    /** Y at the given fraction of the entity's height. */
    public double getY(double scale) {
        return position.y + getBbHeight() * scale;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition.getX() >> 4, blockPosition.getZ() >> 4);
    }

    public int getBlockX() {
        return blockPosition.getX();
    }

    public int getBlockY() {
        return blockPosition.getY();
    }

    public int getBlockZ() {
        return blockPosition.getZ();
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public void setOldPosAndRot() {
        xOld = xo = getX();
        yOld = yo = getY();
        zOld = zo = getZ();
        yRotO = getYRot();
        xRotO = getXRot();
    }

    /** Position between the last tick's and this tick's. */
    public Vec3 getPosition(float partialTicks) {
        return new Vec3(Mth.lerp(partialTicks, xo, getX()), Mth.lerp(partialTicks, yo, getY()), Mth.lerp(partialTicks, zo, getZ()));
    }

    /** Sets the position directly (no teleport side effects). */
    public final void setPosRaw(double x, double y, double z) {
        // Here this also rebuilds the bounding box through setPos, while in Minecraft setPosRaw
        // leaves the box alone and only setPos refreshes it.
        setPos(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
        this.bb = dimensions.makeBoundingBox(position);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        resetFallDistance();
    }

    /** Same level: moves in place; other level: the entity leaves this level and a copy joins the target. */
    @Nullable
    public Entity teleport(TeleportTransition transition) {
        ServerLevel target = transition.newLevel();
        Vec3 pos = transition.position();
        if (target == level) {
            snapTo(pos.x, pos.y, pos.z, transition.yRot(), transition.xRot());
            setDeltaMovement(transition.deltaMovement());
            resetFallDistance();
            transition.postTeleportTransition().onTransition(this);
            return this;
        }
        Entity copy = type.create(target, EntitySpawnReason.DIMENSION_TRAVEL);
        if (copy == null) {
            return null;
        }
        copy.restoreFrom(this);
        copy.snapTo(pos.x, pos.y, pos.z, transition.yRot(), transition.xRot());
        copy.setDeltaMovement(transition.deltaMovement());
        // Passengers are not taken along: the removal dismounts them, while Minecraft carries them
        // to the new level.
        removeAfterChangingDimensions();
        target.addFreshEntity(copy);
        transition.postTeleportTransition().onTransition(copy);
        return copy;
    }

    /** Copies the saved state of another entity (used for changing dimension). */
    public void restoreFrom(Entity other) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, other.registryAccess());
        other.saveWithoutId(out);
        load(TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), out.buildResult()));
    }

    protected void removeAfterChangingDimensions() {
        remove(RemovalReason.CHANGED_DIMENSION);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public void addDeltaMovement(Vec3 add) {
        this.deltaMovement = deltaMovement.add(add);
    }

    public void push(double x, double y, double z) {
        this.deltaMovement = deltaMovement.add(x, y, z);
        this.needsSync = true;
    }

    public boolean noPhysics;

    /** Moves by the motion, stopping at block collision boxes (axis by axis, with step-up). */
    public void move(MoverType type, Vec3 motion) {
        if (noPhysics) {
            setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
            return;
        }
        AABB start = getBoundingBox();
        Vec3 done = collide(start, motion);
        boolean blockedX = done.x != motion.x;
        boolean blockedZ = done.z != motion.z;
        boolean landing = motion.y < 0.0 && done.y != motion.y;
        float step = maxUpStep();
        if (step > 0.0F && (blockedX || blockedZ) && (landing || onGround)) {
            Vec3 up = collide(start, new Vec3(0.0, step, 0.0));
            Vec3 across = collide(start.move(up), new Vec3(motion.x, 0.0, motion.z));
            Vec3 down = collide(start.move(up).move(across), new Vec3(0.0, -(up.y + 1.0E-3), 0.0));
            Vec3 stepped = up.add(across).add(down);
            if (stepped.x * stepped.x + stepped.z * stepped.z > done.x * done.x + done.z * done.z + 1.0E-7) {
                done = stepped;
            }
        }
        AABB end = start.move(done);
        setPos((end.minX + end.maxX) / 2.0, end.minY, (end.minZ + end.maxZ) / 2.0);
        horizontalCollision = done.x != motion.x || done.z != motion.z;
        verticalCollision = done.y != motion.y;
        boolean wasOnGround = onGround;
        onGround = verticalCollision && motion.y < 0.0;
        if (onGround) {
            if (fallDistance > 0.0 && !wasOnGround) {
                causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            }
            resetFallDistance();
        } else if (done.y < 0.0) {
            fallDistance -= done.y;
        }
        Vec3 m = getDeltaMovement();
        setDeltaMovement(done.x != motion.x ? 0.0 : m.x, verticalCollision ? 0.0 : m.y, done.z != motion.z ? 0.0 : m.z);
    }

    private Vec3 collide(AABB box, Vec3 motion) {
        double dy = collideAxis(box, 1, motion.y);
        box = box.move(0.0, dy, 0.0);
        double dx = collideAxis(box, 0, motion.x);
        box = box.move(dx, 0.0, 0.0);
        double dz = collideAxis(box, 2, motion.z);
        return new Vec3(dx, dy, dz);
    }

    /** How far the box may travel along one axis before hitting a block's collision bounds. */
    private double collideAxis(AABB box, int axis, double delta) {
        if (delta == 0.0) {
            return 0.0;
        }
        AABB swept = box.expandTowards(new Vec3(axis == 0 ? delta : 0.0, axis == 1 ? delta : 0.0, axis == 2 ? delta : 0.0));
        int x0 = Mth.floor(swept.minX) - 1;
        int x1 = Mth.floor(swept.maxX);
        int y0 = Mth.floor(swept.minY) - 1;
        int y1 = Mth.floor(swept.maxY);
        int z0 = Mth.floor(swept.minZ) - 1;
        int z1 = Mth.floor(swept.maxZ);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    p.set(x, y, z);
                    VoxelShape shape = level.getBlockState(p).getCollisionShape(level, p);
                    if (shape.isEmpty()) {
                        continue;
                    }
                    // Each shape is reduced to its outer bounds here, so a block whose shape has
                    // gaps stops the entity like one solid box; Minecraft collides with every box
                    // of the shape and also with entity boxes and the world border.
                    double bMinX = x + shape.min(Direction.Axis.X);
                    double bMaxX = x + shape.max(Direction.Axis.X);
                    double bMinY = y + shape.min(Direction.Axis.Y);
                    double bMaxY = y + shape.max(Direction.Axis.Y);
                    double bMinZ = z + shape.min(Direction.Axis.Z);
                    double bMaxZ = z + shape.max(Direction.Axis.Z);
                    boolean overlapX = box.maxX > bMinX + 1.0E-7 && box.minX < bMaxX - 1.0E-7;
                    boolean overlapY = box.maxY > bMinY + 1.0E-7 && box.minY < bMaxY - 1.0E-7;
                    boolean overlapZ = box.maxZ > bMinZ + 1.0E-7 && box.minZ < bMaxZ - 1.0E-7;
                    if (axis == 0 && overlapY && overlapZ) {
                        if (delta > 0.0 && box.maxX <= bMinX + 1.0E-7) {
                            delta = Math.min(delta, bMinX - box.maxX);
                        } else if (delta < 0.0 && box.minX >= bMaxX - 1.0E-7) {
                            delta = Math.max(delta, bMaxX - box.minX);
                        }
                    } else if (axis == 1 && overlapX && overlapZ) {
                        if (delta > 0.0 && box.maxY <= bMinY + 1.0E-7) {
                            delta = Math.min(delta, bMinY - box.maxY);
                        } else if (delta < 0.0 && box.minY >= bMaxY - 1.0E-7) {
                            delta = Math.max(delta, bMaxY - box.minY);
                        }
                    } else if (axis == 2 && overlapX && overlapY) {
                        if (delta > 0.0 && box.maxZ <= bMinZ + 1.0E-7) {
                            delta = Math.min(delta, bMinZ - box.maxZ);
                        } else if (delta < 0.0 && box.minZ >= bMaxZ - 1.0E-7) {
                            delta = Math.max(delta, bMaxZ - box.minZ);
                        }
                    }
                }
            }
        }
        return delta;
    }

    public float maxUpStep() {
        return 0.0F;
    }

    public boolean isSpectator() {
        return false;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) {
            this.xRot = Mth.clamp(xRot % 360.0F, -90.0F, 90.0F);
        }
    }

    public Direction getDirection() {
        int i = Mth.floor(getYRot() / 90.0F + 0.5F) & 3;
        return HORIZONTALS[i];
    }

    /** What the entity looks at within the distance: the first block hit, or a miss. */
    public HitResult pick(double distance, float partialTicks, boolean hitFluids) {
        Vec3 from = getEyePosition(partialTicks);
        Vec3 to = from.add(getViewVector(partialTicks).scale(distance));
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    public Vec3 getViewVector(float partialTicks) {
        // partialTicks is ignored here, so this is always the current view direction, while
        // Minecraft interpolates the rotation from the previous tick.
        return calculateViewVector(getXRot(), getYRot());
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float f = xRot * ((float) Math.PI / 180F);
        float f1 = -yRot * ((float) Math.PI / 180F);
        float f2 = Mth.cos(f1);
        float f3 = Mth.sin(f1);
        float f4 = Mth.cos(f);
        float f5 = Mth.sin(f);
        return new Vec3(f3 * f4, -f5, f2 * f4);
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public void resetFallDistance() {
        this.fallDistance = 0.0;
    }

    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    // ---- size ----
    public AABB getBoundingBox() {
        return bb;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public void refreshDimensions() {
        this.dimensions = getDimensions(getPose());
        this.eyeHeight = dimensions.eyeHeight();
        this.bb = dimensions.makeBoundingBox(position);
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    public double getEyeY() {
        return position.y + eyeHeight;
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTicks) {
        // partialTicks is ignored here, giving the current eye position, while Minecraft
        // interpolates from the previous tick's position.
        return getEyePosition();
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    // ---- pose and flags ----
    public Pose getPose() {
        return pose;
    }

    /** A new pose brings the box for that pose. */
    public void setPose(Pose pose) {
        if (this.pose != pose) {
            this.pose = pose;
            refreshDimensions();
        }
    }

    public boolean hasPose(Pose pose) {
        return this.pose == pose;
    }

    protected boolean getSharedFlag(int flag) {
        return (sharedFlags & (1 << flag)) != 0;
    }

    protected void setSharedFlag(int flag, boolean set) {
        if (set) {
            sharedFlags = (byte) (sharedFlags | (1 << flag));
        } else {
            sharedFlags = (byte) (sharedFlags & ~(1 << flag));
        }
    }

    public boolean isShiftKeyDown() {
        return getSharedFlag(FLAG_SHIFT_KEY_DOWN);
    }

    public void setShiftKeyDown(boolean down) {
        setSharedFlag(FLAG_SHIFT_KEY_DOWN, down);
    }

    public boolean isDiscrete() {
        return isShiftKeyDown();
    }

    public boolean isCrouching() {
        return hasPose(Pose.CROUCHING);
    }

    public boolean isSprinting() {
        return getSharedFlag(FLAG_SPRINTING);
    }

    public void setSprinting(boolean sprinting) {
        setSharedFlag(FLAG_SPRINTING, sprinting);
    }

    public boolean isSwimming() {
        return getSharedFlag(FLAG_SWIMMING);
    }

    public void setSwimming(boolean swimming) {
        setSharedFlag(FLAG_SWIMMING, swimming);
    }

    // ---- fluids, fire, air ----
    public boolean isInWater() {
        // Only the fluid in the block at the entity's feet counts here, in this check and in
        // isInLava; Minecraft measures fluid height over the whole bounding box during the tick.
        return level.getFluidState(blockPosition).is(FluidTags.WATER);
    }

    public boolean isUnderWater() {
        return level.getFluidState(BlockPos.containing(getX(), getEyeY(), getZ())).is(FluidTags.WATER);
    }

    public boolean isInLava() {
        return level.getFluidState(blockPosition).is(FluidTags.LAVA);
    }

    public boolean isInWall() {
        BlockPos eye = BlockPos.containing(getX(), getEyeY(), getZ());
        return !level.getBlockState(eye).getCollisionShape(level, eye).isEmpty();
    }

    public boolean onClimbable() {
        return level.getBlockState(blockPosition).is(BlockTags.CLIMBABLE);
    }

    public boolean fireImmune() {
        return type.fireImmune();
    }

    public boolean isOnFire() {
        return !fireImmune() && remainingFireTicks > 0;
    }

    public void igniteForSeconds(float seconds) {
        igniteForTicks(Mth.floor(seconds * 20.0F));
    }

    public void igniteForTicks(int ticks) {
        if (remainingFireTicks < ticks) {
            remainingFireTicks = ticks;
        }
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    public void setTicksFrozen(int ticks) {
        this.ticksFrozen = ticks;
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int air) {
        this.airSupply = air;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    // ---- damage ----
    public DamageSources damageSources() {
        return level.damageSources();
    }

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Only removal grants immunity in this stub; Minecraft also checks the invulnerable flag
        // and fire immunity against fire damage.
        return isRemoved();
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isPushable() {
        return false;
    }

    public boolean canBeCollidedWith(@Nullable Entity entity) {
        return false;
    }

    public boolean isAlliedTo(@Nullable Entity other) {
        return other != null && considersEntityAsAlly(other);
    }

    protected boolean considersEntityAsAlly(Entity other) {
        return false;
    }

    // ---- removal ----
    public boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public final void discard() {
        remove(RemovalReason.DISCARDED);
    }

    protected void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        if (reason.shouldDestroy()) {
            stopRiding();
        }
        for (Entity p : new ArrayList<>(passengers)) {
            p.stopRiding();
        }
    }

    // ---- names ----
    public Component getName() {
        Component custom = getCustomName();
        return custom != null ? custom : getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    @Nullable
    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(@Nullable Component name) {
        this.customName = name;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public boolean isInvisible() {
        return getSharedFlag(FLAG_INVISIBLE);
    }

    public void setInvisible(boolean invisible) {
        setSharedFlag(FLAG_INVISIBLE, invisible);
    }

    /** Invisible entities are hidden from players, spectators see them. */
    public boolean isInvisibleTo(Player player) {
        // Teams are not consulted here; in Minecraft a teammate on a team that can see friendly
        // invisibles still sees the entity.
        return isInvisible() && !player.isSpectator();
    }

    /** A status event sent to the entity's client copy (hurt flash, attack swing…); nothing to show here. */
    public void handleEntityEvent(byte event) {
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    // ---- riding ----
    public boolean isPassenger() {
        return vehicle != null;
    }

    @Nullable
    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public boolean startRiding(Entity entity, boolean force, boolean sendEvent) {
        // force and sendEvent are ignored, and no canRide or canAddPassenger check runs, unlike
        // Minecraft.
        if (entity == this || entity == vehicle || entity.isRemoved()) {
            return false;
        }
        if (isPassenger()) {
            stopRiding();
        }
        setPose(Pose.STANDING);
        this.vehicle = entity;
        entity.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            Entity v = vehicle;
            vehicle = null;
            v.passengers.remove(this);
        }
    }

    // ---- sounds, items ----
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    @Nullable
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack.copy());
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    public void saveWithoutId(ValueOutput output) {
        output.putDouble("PosX", position.x);
        output.putDouble("PosY", position.y);
        output.putDouble("PosZ", position.z);
        output.putDouble("MotionX", deltaMovement.x);
        output.putDouble("MotionY", deltaMovement.y);
        output.putDouble("MotionZ", deltaMovement.z);
        output.putFloat("Yaw", yRot);
        output.putFloat("Pitch", xRot);
        output.putDouble("fall_distance", fallDistance);
        output.putShort("Fire", (short) remainingFireTicks);
        output.putShort("Air", (short) airSupply);
        output.putBoolean("OnGround", onGround);
        output.putString("UUID", uuid.toString());
        if (customName != null) {
            // The custom name is saved as plain text and read back as a literal, so its styling is
            // lost, while Minecraft stores the whole component.
            output.putString("CustomName", customName.getString());
        }
        if (customNameVisible) {
            output.putBoolean("CustomNameVisible", true);
        }
        if (!tags.isEmpty()) {
            // Tags are joined into one newline-separated string here, where Minecraft saves them
            // as a list.
            output.putString("Tags", String.join("\n", tags));
        }
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        setPos(input.getDoubleOr("PosX", 0.0), input.getDoubleOr("PosY", 0.0), input.getDoubleOr("PosZ", 0.0));
        setDeltaMovement(input.getDoubleOr("MotionX", 0.0), input.getDoubleOr("MotionY", 0.0), input.getDoubleOr("MotionZ", 0.0));
        setYRot(input.getFloatOr("Yaw", 0.0F));
        setXRot(input.getFloatOr("Pitch", 0.0F));
        fallDistance = input.getDoubleOr("fall_distance", 0.0);
        remainingFireTicks = input.getShortOr("Fire", (short) 0);
        airSupply = input.getShortOr("Air", (short) 300);
        onGround = input.getBooleanOr("OnGround", false);
        input.getString("UUID").ifPresent(s -> {
            try {
                uuid = UUID.fromString(s);
            } catch (IllegalArgumentException ignored) {
            }
        });
        customName = input.getString("CustomName").map(s -> (Component) Component.literal(s)).orElse(null);
        customNameVisible = input.getBooleanOr("CustomNameVisible", false);
        tags.clear();
        input.getString("Tags").ifPresent(s -> {
            for (String t : s.split("\n")) {
                if (!t.isEmpty()) {
                    tags.add(t);
                }
            }
        });
        readAdditionalSaveData(input);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName().getString() + "/" + id + " @ " + getX() + ", " + getY() + ", " + getZ() + "]";
    }

    /** A right-click by a player; plain entities don't react. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }
}
