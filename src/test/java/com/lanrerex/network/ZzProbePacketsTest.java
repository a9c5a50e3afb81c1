package com.lanrerex.network;

import com.lanrerex.HostSession;
import com.lanrerex.entity.LanrerexEntity;
import com.lanrerex.network.LanrerexNetwork.*;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

class ZzProbePacketsTest {
    @Test
    void probe() {
        HostSession s = new HostSession();
        System.out.println("P0 " + s.run("/lanrerex spawn Alex", "tick 2"));
        LanrerexEntity bot = null;
        for (Entity e : s.host.server.overworld().getAllEntities()) if (e instanceof LanrerexEntity b) bot = b;
        var p = s.host.player;
        var prev = ServerPlayNetworking.CLIENT_SINK;
        ServerPlayNetworking.CLIENT_SINK = (pl, pay) -> { System.out.println("P-S2C " + pay); if (prev != null) prev.accept(pl, pay); };
        ServerPlayNetworking.receiveFromClient(p, new C2SConfirmBlueprintBuildPacket(bot.getId(), true, "tower", new BlockPos(6, 64, 6), 2));
        System.out.println("P1 " + s.run("tick") + " task=" + bot.getTaskName());
        ServerPlayNetworking.receiveFromClient(p, new C2SSyncAiStatusPacket(true, false, true));
        System.out.println("P2 " + s.run("tick") + " ready=" + com.lanrerex.event.RoamerEvents.isPlayerAiReady(p));
        System.out.println("P3 " + s.run("Alex, how are you", "tick", "tick"));
        System.out.println("P4 " + s.run("hey alex how are you?", "tick", "tick"));
        ServerPlayNetworking.receiveFromClient(p, new C2SSyncAiStatusPacket(false, false, false));
        ServerPlayNetworking.CLIENT_SINK = prev;
    }
}
