// Stand-in for Brigadier: holds the command tree, parses and runs command strings, lists completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        String input = parse.getInput();
        if (!parse.isComplete()) {
            // Any recorded error is thrown here. Brigadier throws a child's parse error only when
            // exactly one child failed, and otherwise reports an unknown command or an unknown
            // argument.
            if (parse.getError() != null) {
                throw parse.getError();
            }
            SimpleCommandExceptionType type = parse.getNodes().isEmpty() ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT;
            StringReader at = new StringReader(input);
            at.setCursor(parse.getCursor());
            throw type.createWithContext(at);
        }
        List<CommandNode<S>> nodes = parse.getNodes();
        Command<S> command = nodes.isEmpty() ? null : nodes.get(nodes.size() - 1).getCommand();
        if (command == null) {
            StringReader at = new StringReader(input);
            at.setCursor(input.length());
            throw UNKNOWN_COMMAND.createWithContext(at);
        }
        // Only the last parsed node's command runs, once. Brigadier's dispatcher also follows
        // redirects and forks, and with a fork it returns the number of successful runs.
        return command.run(new CommandContext<>(parse.getSource(), input, parse.getArguments()));
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), source, new ArrayList<>(), new ArrayList<>(), new LinkedHashMap<>());
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader reader, S source, List<CommandNode<S>> path,
                                       List<Integer> starts, Map<String, Object> args) {
        int start = reader.getCursor();
        ParseResults<S> best = null;
        CommandSyntaxException firstError = null;
        for (CommandNode<S> child : relevantNodes(node, reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader r = new StringReader(reader);
            Map<String, Object> a = new LinkedHashMap<>(args);
            try {
                Object value = child.parse(r);
                if (r.canRead() && r.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw EXPECTED_SEPARATOR.createWithContext(r);
                }
                if (!(child instanceof LiteralCommandNode)) {
                    a.put(child.getName(), value);
                }
            } catch (CommandSyntaxException e) {
                if (firstError == null) {
                    firstError = e;
                }
                continue;
            }
            List<CommandNode<S>> p = new ArrayList<>(path);
            p.add(child);
            List<Integer> st = new ArrayList<>(starts);
            st.add(start);
            ParseResults<S> result;
            if (r.canRead(2)) {
                r.skip();
                result = parseNodes(child, r, source, p, st, a);
            } else {
                result = new ParseResults<>(source, reader.getString(), p, st, a, r.getCursor(), null);
            }
            if (result.isComplete() && result.getError() == null) {
                return result;
            }
            if (best == null || result.getCursor() > best.getCursor()) {
                best = result;
            }
        }
        if (best != null) {
            return best;
        }
        return new ParseResults<>(source, reader.getString(), path, starts, args, start, firstError);
    }

    // A literal matching the next word is tried alone; otherwise the argument children are tried.
    private List<CommandNode<S>> relevantNodes(CommandNode<S> node, StringReader reader) {
        String remaining = reader.getRemaining();
        int space = remaining.indexOf(ARGUMENT_SEPARATOR_CHAR);
        String word = space < 0 ? remaining : remaining.substring(0, space);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getLiteral().equals(word)) {
                    return List.of(child);
                }
            } else {
                arguments.add(child);
            }
        }
        return arguments;
    }

    // Completions for the end of the parsed input: the node being typed is suggested by its parent.
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getInput();
        List<CommandNode<S>> nodes = parse.getNodes();
        CommandNode<S> parent;
        int start;
        if (parse.isComplete() && !nodes.isEmpty()) {
            parent = nodes.size() > 1 ? nodes.get(nodes.size() - 2) : root;
            start = parse.getNodeStarts().get(nodes.size() - 1);
        } else {
            parent = nodes.isEmpty() ? root : nodes.get(nodes.size() - 1);
            start = parse.getCursor();
            if (start < input.length() && input.charAt(start) == ARGUMENT_SEPARATOR_CHAR) {
                start++;
            }
        }
        CommandContext<S> context = new CommandContext<>(parse.getSource(), input, parse.getArguments());
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.getSource())) {
                continue;
            }
            try {
                // Each provider's future is joined on the calling thread, so a slow provider
                // blocks the caller. Brigadier instead combines the futures without waiting for
                // them.
                all.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join());
            } catch (CommandSyntaxException ignored) {
                // A provider that cannot suggest adds nothing.
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(input, all));
    }
}
