// Stand-in for Brigadier: the source and parsed arguments of one command run.
package com.mojang.brigadier.context;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = new LinkedHashMap<>(arguments);
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        if (!arguments.containsKey(name)) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Object value = arguments.get(name);
        // A primitive class such as int.class never matches here, unlike Brigadier, which checks
        // against its wrapper type.
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + clazz);
        }
        return clazz.cast(value);
    }
}
