package com.lanrerex.ai;

import com.lanrerex.HostSession;
import com.lanrerex.entity.LanrerexEntity;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class ZzGatherDebugTest {
    @Test
    void debug() {
        HostSession s = new HostSession();
        s.run("/lanrerex spawn Alex");
        LanrerexEntity bot = null;
        for (var e : s.host.server.overworld().getAllEntities()) if (e instanceof LanrerexEntity b) bot = b;
        var lvl = s.host.server.overworld();
        for (String line : System.getProperty("dbg.lines", "").split("\\|")) {
            if (line.startsWith("hand ")) {
                String[] w = line.split(" ");
                System.out.println(s.run("/give Steve " + w[1] + (w.length > 2 ? " " + w[2] : "")));
                var inv = s.host.player.getInventory();
                for (int i = 0; i < 36; i++) if (net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(inv.getItem(i).getItem()).toString().equals(w[1])) inv.setSelectedSlot(i);
                System.out.println(s.run("use entity " + bot.getId() + " sneak"));
            } else System.out.println(s.run(line));
        }
        for (int i = 0; i < Integer.getInteger("dbg.ticks", 400); i++) {
            String o = s.run("tick 1"); if (!o.isBlank() && !o.contains("chematic")) System.out.println("  > " + o);
            if (i % 10 == 0 || Boolean.getBoolean("dbg.every")) {
                StringBuilder sb = new StringBuilder();
                for (String p : System.getProperty("dbg.pos", "").split(";")) {
                    if (p.isBlank()) continue;
                    String[] c = p.trim().split(" ");
                    sb.append(p).append("=").append(lvl.getBlockState(new BlockPos(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2])))).append(" ");
                }
                if (Boolean.getBoolean("dbg.air")) for (int y = 61; y <= 65; y++) for (int x = -2; x <= 4; x++) for (int z = -2; z <= 4; z++) { var st = lvl.getBlockState(new BlockPos(x, y, z)); if ((y < 64) == st.isAir() && !(y>=64 && st.isAir())) sb.append(x+","+y+","+z+"="+st.getBlock()+" "); }
                System.out.println("t" + i + " " + bot.position() + " " + bot.getTaskName() + " hand=" + bot.getMainHandItem() + " nav=" + bot.getNavigation().isDone() + " dm=" + bot.getDeltaMovement() + " yrot=" + bot.getYRot() + " " + sb);
            }
        }
        System.out.println(s.run("bots"));
    }
}
