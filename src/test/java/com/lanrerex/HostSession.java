package com.lanrerex;

import host.LanrerexHost;
import java.util.ArrayList;
import java.util.List;

/** Starts the host example in-process and drives it with the same lines a person would type. */
public final class HostSession {
    public final List<String> out = new ArrayList<>();
    public final LanrerexHost host = LanrerexHost.start(out::add);

    /** Runs the lines and returns what was printed meanwhile, one string a line. */
    public String run(String... lines) {
        int from = out.size();
        for (String line : lines) {
            host.run(line);
        }
        return String.join("\n", out.subList(from, out.size()));
    }
}
