// Stand-in for Minecraft's SharedSuggestionProvider: what a command source offers to suggestions.
package net.minecraft.commands;

import java.util.Collection;

public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();
}
