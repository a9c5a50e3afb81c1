// Stand-in for Brigadier: how far a command string was parsed, and into which nodes.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

/**
 * Keeps one error and a flat argument map, unlike Brigadier's ParseResults, which holds a context
 * builder, a reader and a map of errors per node.
 */
public class ParseResults<S> {
    private final S source;
    private final String input;
    private final List<CommandNode<S>> nodes;
    private final List<Integer> nodeStarts;
    private final Map<String, Object> arguments;
    private final int cursor;
    private final CommandSyntaxException error;

    public ParseResults(S source, String input, List<CommandNode<S>> nodes, List<Integer> nodeStarts,
                        Map<String, Object> arguments, int cursor, CommandSyntaxException error) {
        this.source = source;
        this.input = input;
        this.nodes = List.copyOf(nodes);
        this.nodeStarts = List.copyOf(nodeStarts);
        this.arguments = arguments;
        this.cursor = cursor;
        this.error = error;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public List<CommandNode<S>> getNodes() {
        return nodes;
    }

    public List<Integer> getNodeStarts() {
        return nodeStarts;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public int getCursor() {
        return cursor;
    }

    public CommandSyntaxException getError() {
        return error;
    }

    public boolean isComplete() {
        return cursor == input.length();
    }
}
