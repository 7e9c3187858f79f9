/* Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestions (Brigadier can't be fetched here): the completion texts offered for one argument. */
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> texts;

    public Suggestions(List<String> texts) {
        this.texts = List.copyOf(texts);
    }

    public List<String> getList() {
        return texts;
    }
}
