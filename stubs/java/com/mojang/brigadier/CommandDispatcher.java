// Stand-in for Brigadier's CommandDispatcher: only the members the mod and the stand-in host call.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/** The command tree: registers commands, parses and runs command lines, and completes them. */
public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
        new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
        new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(
        new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds (or merges) the literal under the root; returns the node built from {@code command}. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), new CommandContext<>(source, root, 0));
    }

    /** A literal child matching the next word exactly, else every argument child. */
    private List<CommandNode<S>> relevantNodes(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal instanceof LiteralCommandNode) return List.of(literal);
        return node.getChildren().stream().filter(c -> c instanceof ArgumentCommandNode).toList();
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContext<S> context) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = original.getCursor();
        for (CommandNode<S> child : relevantNodes(node, original)) {
            if (!child.canUse(context.getSource())) continue;
            CommandContext<S> ctx = context.copy();
            StringReader reader = new StringReader(original);
            try {
                if (child instanceof ArgumentCommandNode<S, ?> arg) {
                    // Only CommandSyntaxException is caught, so a RuntimeException thrown by an
                    // argument type escapes parse in this stub, whereas Brigadier turns it into a
                    // command syntax error.
                    ctx.withArgument(arg.getName(), arg.getType().parse(reader));
                } else {
                    reader.setCursor(cursor + child.getName().length());
                }
                if (reader.canRead() && reader.peek() != ' ') throw EXPECTED_SEPARATOR.createWithContext(reader);
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            ctx.withNode(child, cursor, reader.getCursor());
            CommandNode<S> target = child.getRedirect();
            // A redirect continues after a space; other nodes need a space and something after it.
            if (reader.canRead(target == null ? 2 : 1)) {
                reader.skip();
                if (target != null) {
                    ParseResults<S> sub = parseNodes(target, reader,
                        new CommandContext<>(context.getSource(), target, reader.getCursor()));
                    ctx.withChild(sub.context);
                    return new ParseResults<>(ctx, sub.reader, sub.exceptions);
                }
                potentials.add(parseNodes(child, reader, ctx));
            } else {
                potentials.add(new ParseResults<>(ctx, reader, Map.of()));
            }
        }
        if (potentials.isEmpty()) return new ParseResults<>(context, original, errors);
        // Prefer a parse that used all the input, then one without errors.
        potentials.sort(Comparator.comparing((ParseResults<S> p) -> p.reader.canRead())
            .thenComparing(p -> !p.exceptions.isEmpty()));
        return potentials.get(0);
    }

    /** Runs the parsed command and returns its result; throws when the input did not parse to a command. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.reader.canRead()) {
            if (parse.exceptions.size() == 1) throw parse.exceptions.values().iterator().next();
            throw (parse.context.getNodes().isEmpty() ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT)
                .createWithContext(parse.reader);
        }
        // Brigadier's redirect modifiers, forked sources and result consumers are not handled
        // here; only the command at the end of the context chain runs, once, with its own context.
        boolean found = false;
        int result = 0;
        for (CommandContext<S> c = parse.context; c != null; c = c.getChild()) {
            if (c.getChild() != null) {
                if (c.getChild().getNodes().isEmpty()) break;
            } else if (c.getCommand() != null) {
                found = true;
                result = c.getCommand().run(c);
            }
        }
        if (!found) throw UNKNOWN_COMMAND.createWithContext(parse.reader);
        return result;
    }

    /** Completions for the word at the end of the input, from every usable child of the node before it. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.reader.getString();
        int cursor = input.length();
        CommandContext<S> c = parse.context;
        while (c.getEnd() < cursor && c.getChild() != null) c = c.getChild();
        CommandNode<S> parent = c.getRootNode();
        int start = c.getStart();
        if (c.getEnd() < cursor) {
            if (!c.getNodes().isEmpty()) {
                parent = c.getNodes().get(c.getNodes().size() - 1).node();
                start = c.getEnd() + 1;
            }
        } else {
            for (CommandContext.ParsedNode<S> n : c.getNodes()) {
                if (n.start() <= cursor && cursor <= n.end()) {
                    start = n.start();
                    break;
                }
                parent = n.node();
            }
        }
        start = Math.min(start, cursor);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> node : parent.getChildren()) {
            if (!node.canUse(parse.context.getSource())) continue;
            SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
            try {
                if (node instanceof ArgumentCommandNode<S, ?> arg) {
                    // Providers receive the whole parsed context here, whereas Brigadier gives
                    // them a context built from the input cut at the cursor.
                    futures.add(arg.getCustomSuggestions() != null
                        ? arg.getCustomSuggestions().getSuggestions(parse.context, builder)
                        : arg.getType().listSuggestions(parse.context, builder));
                } else if (node.getName().toLowerCase(Locale.ROOT)
                        .startsWith(builder.getRemaining().toLowerCase(Locale.ROOT))) {
                    futures.add(builder.suggest(node.getName()).buildFuture());
                }
            } catch (CommandSyntaxException ignored) {
                // A provider that fails offers nothing.
            }
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
            .thenApply(v -> Suggestions.merge(futures.stream().map(CompletableFuture::join).toList()));
    }
}
