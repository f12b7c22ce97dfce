// Stand-in for Mojang's Brigadier (com.mojang.brigadier), not served by any registry: the node whose children are suggested at a cursor, and where the suggestion starts.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public class SuggestionContext<S> {
    public final CommandNode<S> parent;
    public final int startPos;

    public SuggestionContext(CommandNode<S> parent, int startPos) {
        this.parent = parent;
        this.startPos = startPos;
    }
}
