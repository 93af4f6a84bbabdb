// Stand-in for Brigadier's CommandContext: only the members the mod and the stand-in host call.
package com.mojang.brigadier.context;

import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

/**
 * One level of a parsed command: the source, the nodes parsed from {@code rootNode} on (with their
 * text ranges), the argument values by name and the command to run. A redirect starts a child level.
 * The dispatcher fills it while parsing.
 */
public class CommandContext<S> {
    /** A parsed node and the input range [start, end) it took. */
    public record ParsedNode<S>(CommandNode<S> node, int start, int end) {}

    private final S source;
    private final CommandNode<S> rootNode;
    private final int start;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private final List<ParsedNode<S>> nodes = new ArrayList<>();
    private Command<S> command;
    private CommandContext<S> child;

    public CommandContext(S source, CommandNode<S> rootNode, int start) {
        this.source = source;
        this.rootNode = rootNode;
        this.start = start;
    }

    public S getSource() { return source; }

    /** The value of argument {@code name}; IllegalArgumentException when absent or of another type. */
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        if (!MethodType.methodType(clazz).wrap().returnType().isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                + value.getClass().getSimpleName() + ", not " + clazz);
        }
        @SuppressWarnings("unchecked") V v = (V) value;
        return v;
    }

    public CommandContext<S> copy() {
        CommandContext<S> c = new CommandContext<>(source, rootNode, start);
        c.arguments.putAll(arguments);
        c.nodes.addAll(nodes);
        c.command = command;
        c.child = child;
        return c;
    }

    public void withArgument(String name, Object value) { arguments.put(name, value); }

    /** Records a parsed node; its command becomes the one to run. */
    public void withNode(CommandNode<S> node, int from, int to) {
        nodes.add(new ParsedNode<>(node, from, to));
        command = node.getCommand();
    }

    public void withChild(CommandContext<S> child) { this.child = child; }

    public CommandContext<S> getChild() { return child; }

    public Command<S> getCommand() { return command; }

    public List<ParsedNode<S>> getNodes() { return nodes; }

    public CommandNode<S> getRootNode() { return rootNode; }

    public int getStart() { return start; }

    /** End of the last parsed node, or the start when none. */
    public int getEnd() { return nodes.isEmpty() ? start : nodes.get(nodes.size() - 1).end(); }
}
