// Stand-in for Brigadier, written for ZendaLor's build from the plug-in's own calls.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** The completions offered for one position of a line, sorted by text and without repeats. */
public class Suggestions {

    private static final Suggestions EMPTY = new Suggestions(List.of());

    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        Map<String, Suggestion> byText = new LinkedHashMap<>();
        for (Suggestion suggestion : list) {
            byText.putIfAbsent(suggestion.getText(), suggestion);
        }
        List<Suggestion> sorted = new ArrayList<>(byText.values());
        sorted.sort(Comparator.comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER));
        this.list = List.copyOf(sorted);
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** All of {@code parts} together, for the line {@code input}. */
    public static Suggestions merge(String input, Collection<Suggestions> parts) {
        List<Suggestion> all = new ArrayList<>();
        for (Suggestions part : parts) {
            all.addAll(part.list);
        }
        return new Suggestions(all);
    }

    public List<Suggestion> getList() {
        return list;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
