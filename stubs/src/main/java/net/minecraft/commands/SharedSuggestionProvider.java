// Stand-in for Minecraft 1.20.1: net.minecraft.commands.SharedSuggestionProvider, as the mod uses it. Not the real class.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> m_82981_(Stream<String> options, SuggestionsBuilder builder) {
        String rest = builder.getRemainingLowerCase();
        options.filter(o -> o.toLowerCase(Locale.ROOT).startsWith(rest)).forEach(builder::suggest);
        return builder.buildFuture();
    }
}
