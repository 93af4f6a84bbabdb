// Stand-in for Brigadier's RootCommandNode: only the members the mod and the stand-in host call.
package com.mojang.brigadier.tree;

/** The dispatcher's nameless root; its children are the top-level commands. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super("", null, s -> true, null);
    }
}
