package com.lanrerex.network;

import com.lanrerex.HostSession;
import com.lanrerex.entity.LanrerexEntity;
import com.lanrerex.network.LanrerexNetwork.*;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

class ZzProbePacketsTest {
    @Test
    void probe() {
        HostSession s = new HostSession();
        s.run("/lanrerex spawn Alex", "tick 2");
        LanrerexEntity bot = null;
        for (Entity e : s.host.server.overworld().getAllEntities()) if (e instanceof LanrerexEntity b) bot = b;
        var p = s.host.player;
        String[] qa = {"FOLLOW","GUARD","EQUIP_BEST","STOP","BUILD_HOUSE","BUILD_PALACE","MINE_DIAMOND","MINE_GOLD","MINE_IRON","MINE_DEBRIS","FISH","COOK","STORE","GIVE","CHOP","FARM","LIGHT_AREA","RECOVER_LOOT","PATROL","EMOTE_WAVE","EMOTE_CHEER","SET_HOME","GO_HOME","OPEN_INVENTORY","SQUAD_FOLLOW","SQUAD_GUARD","SQUAD_STOP","DEPLOY_SQUAD","TP_HERE","GOTO_LOOK","BEATGAME","SCAN_2000","SQUAD_RECALL","EAT_NOW","SHARE_LOOT","TOGGLE_COOP","GIFT_HELD",""};
        for (String a : qa) {
            try {
                ServerPlayNetworking.receiveFromClient(p, new C2SUpdateBotConfigPacket(bot.getId(), "Alex", "", 0, 0, (byte) 0x7F, "", 1f, false, 1f, 3.5f, 0, bot.getAiFlags(), 0, 0, 0, true, bot.getSkillTierSetting().ordinal(), a));
                String out = s.run("tick 1");
                System.out.println("QA " + a + " -> task=" + bot.getTaskName() + " cls=" + (bot.getCurrentTask() == null ? null : bot.getCurrentTask().getClass().getSimpleName()) + " emote=" + bot.getActiveEmote() + " out=" + out.replace('\n', '|') + " undeliv=" + ServerPlayNetworking.takeUndelivered(p));
            } catch (Throwable t) {
                System.out.println("QA " + a + " THREW " + t);
                t.printStackTrace(System.out);
            }
        }
        for (int a = 0; a <= 9; a++) {
            try {
                ServerPlayNetworking.receiveFromClient(p, new C2SInventoryActionPacket(bot.getId(), a));
                String out = s.run("tick 1");
                System.out.println("INV " + a + " -> task=" + bot.getTaskName() + " menu=" + p.containerMenu + " out=" + out.replace('\n', '|') + " undeliv=" + ServerPlayNetworking.takeUndelivered(p));
            } catch (Throwable t) {
                System.out.println("INV " + a + " THREW " + t);
                t.printStackTrace(System.out);
            }
        }
    }
}
