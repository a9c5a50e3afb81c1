/*
 * Provides static factory methods, one per task kind, each of which simply calls that task's
 * constructor with the given arguments. The class holds no state, and every call returns a new
 * task instance, so callers can enqueue fresh tasks without naming constructors.
 */
package com.lanrerex.ai.tasks;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Rotation;

public class Tasks {

    /**
     * A name string and a live entity select different AttackTask constructor overloads.
     */
    public static AttackTask attack(String t) {
        return new AttackTask(t);
    }

    public static AttackTask attackEntity(LivingEntity target) {
        return new AttackTask(target);
    }

    public static BodyguardTask guard() {
        return new BodyguardTask();
    }

    public static LumberjackTask chop(int count) {
        return new LumberjackTask(count);
    }

    public static FarmerTask farm(int count) {
        return new FarmerTask(count);
    }

    public static ChestStoreTask store() {
        return new ChestStoreTask();
    }

    public static FollowTask follow() {
        return new FollowTask();
    }

    public static GiveTask give() {
        return new GiveTask();
    }

    public static WanderTask wander() {
        return new WanderTask();
    }

    public static BeatGameTask beatGame() {
        return new BeatGameTask();
    }

    /**
     * The three buildHouse overloads pass either a random source, a fixed house type, or a type
     * plus rotation to the matching constructor.
     */
    public static BuildHouseTask buildHouse(BlockPos origin, Random rng) {
        return new BuildHouseTask(origin, rng);
    }

    public static BuildHouseTask buildHouse(BlockPos origin, HouseBuilder.HouseType type) {
        return new BuildHouseTask(origin, type);
    }

    public static BuildHouseTask buildHouse(BlockPos origin, HouseBuilder.HouseType type, Rotation rotation) {
        return new BuildHouseTask(origin, type, rotation);
    }

    /**
     * Both flags are passed through unchanged for GotoTask to interpret.
     */
    public static GotoTask gotoPos(BlockPos destination, boolean surfaceResolveY, boolean allowTerraform) {
        return new GotoTask(destination, surfaceResolveY, allowTerraform);
    }

    public static FishTask fish(int count) {
        return new FishTask(count);
    }

    public static TorchCaverTask lightArea(int count) {
        return new TorchCaverTask(count);
    }

    public static ChefSmeltTask cook() {
        return new ChefSmeltTask();
    }

    /**
     * Any radius is accepted here; PatrolTask clamps it to 8..64.
     */
    public static PatrolTask patrol(int radius) {
        return new PatrolTask(radius);
    }

    public static RecoverLootTask recoverLoot(BlockPos deathPos) {
        return new RecoverLootTask(deathPos);
    }
}
