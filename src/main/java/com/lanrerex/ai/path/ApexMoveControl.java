/*
 * Steers the bot each tick toward the operation held by vanilla MoveControl: strafe, move-to, jump
 * or wait. Every tick reads the bot's movement-speed attribute and its custom speed multiplier,
 * bounds both, and multiplies them with the speed modifier to get the speed sent to the bot.
 * Strafe and move-to requests are reset to WAIT as soon as they are applied, so a caller must
 * repeat the request on each tick it wants movement. Yaw turns toward the target are capped per
 * tick by rotlerp.
 */
package com.lanrerex.ai.path;

import com.lanrerex.core.NumericGuard;
import com.lanrerex.entity.LanrerexEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;

/**
 * Low-level steering that replaces the vanilla {@link MoveControl} tick while keeping
 * deterministic, capped yaw turns toward the next waypoint.
 */
public final class ApexMoveControl extends MoveControl {
    private final LanrerexEntity bot;

    public ApexMoveControl(LanrerexEntity bot) {
        super(bot);
        this.bot = bot;
    }

    /** Pure: normalized strafe output with speed modifier. */
    public record StrafeOutput(float speed, float zza, float xxa) {}

    /**
     * Works out strafe speed as modifier × attribute × multiplier. Each is bounded through
     * NumericGuard.clampFinite, with 1.0, 0.29 and 1.0 as the fallback arguments. Both inputs are
     * limited to -1..1 and scaled down when the diagonal exceeds length 1. For example, forward 1
     * and right 1 give a magnitude of about 1.414, so each is normalised to about 0.707, and
     * modifier 1.0 × attribute 0.29 × multiplier 1.0 gives speed 0.29.
     */
    public static StrafeOutput computeStrafeOutput(
            float strafeForwards,
            float strafeRight,
            double speedModifier,
            float baseAttr,
            float customMult) {
        float safeMod = NumericGuard.clampFinite((float) speedModifier, 0.0f, 4.0f, 1.0f);
        float safeAttr = NumericGuard.clampFinite(baseAttr, 0.0f, 2.0f, 0.29f);
        float safeMult = NumericGuard.clampFinite(customMult, 0.5f, 1.8f, 1.0f);
        float speed = safeMod * safeAttr * safeMult;
        float fwd = NumericGuard.clampFinite(strafeForwards, -1.0f, 1.0f, 0.0f);
        float right = NumericGuard.clampFinite(strafeRight, -1.0f, 1.0f, 0.0f);
        float mag = (float) Math.sqrt(fwd * fwd + right * right);
        if (mag > 1.0f) {
            fwd /= mag;
            right /= mag;
        }
        return new StrafeOutput(speed, fwd, right);
    }

    /**
     * Clears every movement input and the pending operation, so the next tick falls through to the
     * idle branch.
     */
    public void halt() {
        this.operation = Operation.WAIT;
        this.strafeForwards = 0.0f;
        this.strafeRight = 0.0f;
        bot.setZza(0.0f);
        bot.setXxa(0.0f);
        bot.setSpeed(0.0f);
    }

    @Override
    public void tick() {
        float customMult = NumericGuard.clampFinite(
                bot.getMoveSpeedMultiplier(),
                0.5f,
                1.8f,
                1.0f);
        float baseAttr = NumericGuard.clampFinite(
                (float) bot.getAttributeValue(Attributes.MOVEMENT_SPEED),
                0.0f,
                2.0f,
                0.29f);

        if (this.operation == Operation.STRAFE) {
            StrafeOutput strafe = computeStrafeOutput(
                    this.strafeForwards, this.strafeRight, this.speedModifier, baseAttr, customMult);
            bot.setSpeed(strafe.speed());
            bot.setZza(strafe.zza());
            bot.setXxa(strafe.xxa());
            // The strafe is applied once, and it repeats only if the caller sets it again.
            this.operation = Operation.WAIT;
            return;
        }

        if (this.operation == Operation.MOVE_TO) {
            // The operation is reset before the checks below, so an early return still leaves no
            // stale move-to behind.
            this.operation = Operation.WAIT;
            bot.setXxa(0.0f);

            if (!Double.isFinite(this.wantedX)
                    || !Double.isFinite(this.wantedY)
                    || !Double.isFinite(this.wantedZ)) {
                // A non-finite wanted position halts the bot fully instead of steering toward NaN
                // or infinity.
                halt();
                return;
            }

            double dx = this.wantedX - bot.getX();
            double dz = this.wantedZ - bot.getZ();
            double dy = this.wantedY - bot.getY();
            double distSq = dx * dx + dy * dy + dz * dz;
            // Within about 0.016 blocks (0.00025 squared), forward input is cleared and neither
            // yaw nor speed is changed.
            if (!Double.isFinite(distSq) || distSq < 0.00025) {
                bot.setZza(0.0f);
                return;
            }

            double horizSq = dx * dx + dz * dz;
            // Skipping yaw when the horizontal offset is tiny stops atan2 from spinning the bot on
            // a nearly vertical move.
            if (horizSq > 1.0e-4) {
                // atan2 in radians is converted to degrees, and subtracting 90 turns the math
                // angle into Minecraft yaw. A target due +Z gives 90 - 90 = 0.
                float targetYaw = (float)(Mth.atan2(dz, dx) * 57.2957763671875) - 90.0f;
                if (Float.isFinite(targetYaw)) {
                    // The body turns at most 48 degrees per tick and the body at most 42, so a
                    // turn of 180 degrees takes several ticks.
                    bot.setYRot(this.rotlerp(bot.getYRot(), targetYaw, 48.0f));
                    bot.setYHeadRot(bot.getYRot());
                    bot.yBodyRot = this.rotlerp(bot.yBodyRot, bot.getYRot(), 42.0f);
                }
            }

            float safeMod = NumericGuard.clampFinite((float) this.speedModifier, 0.0f, 4.0f, 1.0f);
            float finalSpeed = safeMod * baseAttr * customMult;
            bot.setSpeed(finalSpeed);

            // Swim upward when the waypoint is above and close horizontally
            if (bot.isInWater() && dy > 0.45 && horizSq < 2.25) {
                bot.getJumpControl().jump();
            }
            return;
        }

        if (this.operation == Operation.JUMPING) {
            // While airborne the jump keeps its ground speed, and the operation returns to WAIT
            // only after landing.
            bot.setXxa(0.0f);
            float safeMod = NumericGuard.clampFinite((float) this.speedModifier, 0.0f, 4.0f, 1.0f);
            bot.setSpeed(safeMod * baseAttr * customMult);
            if (bot.onGround()) {
                this.operation = Operation.WAIT;
            }
            return;
        }

        // In WAIT or any unhandled operation, both movement inputs are zeroed.
        bot.setZza(0.0f);
        bot.setXxa(0.0f);
    }
}
