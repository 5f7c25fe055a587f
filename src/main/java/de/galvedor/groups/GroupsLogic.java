/*
 * Static helpers turn configured permission entries and remote group names into local permission
 * and group state. parsePerm reads one entry, wanted folds entries into a lowercase-keyed desired
 * map, and diff compares that map with what is actually set. mapGroups resolves remote names to
 * local ids and highest picks one of them by priority; no state is kept between calls.
 */
package de.galvedor.groups;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class GroupsLogic {

    private GroupsLogic() {}

    /** A parsed permission entry ("-node" or "!node" turns it off instead of granting). */
    record Perm(String key, boolean value) {}

    /**
     * The prefix is dropped and the rest trimmed again, so " - fly " gives Perm("fly", false); a
     * lone "-" gives an empty key, which wanted skips.
     */
    static Perm parsePerm(String p) {
        p = p.trim();
        if (p.startsWith("-") || p.startsWith("!")) {
            return new Perm(p.substring(1).trim(), false);
        }
        return new Perm(p, true);
    }

    /**
     * Map group names onto local group ids via {@code groupMap}.
     * Names with no mapping fall back to {@code fallback} when it is set and
     * not blank, otherwise they are dropped; {@code default} is never listed.
     */
    static Set<String> mapGroups(Set<String> remote, Map<String, List<String>> groupMap,
                                  String fallback) {
        Set<String> out = new LinkedHashSet<>();
        for (String name : remote) {
            // Names are lowercased before lookup, so groupMap keys only match if they are
            // lowercase.
            String target = name.toLowerCase(Locale.ROOT);
            if (target.equals("default")) continue;

            List<String> mapped = groupMap.get(target);
            if (mapped != null) {
                out.addAll(mapped);
            } else if (fallback != null && !fallback.isBlank()) {
                out.add(fallback);
            }
        }
        // A mapping or the fallback may itself be "default"; it is never listed.
        out.remove("default");
        return out;
    }

    /** Result of comparing the actually-set permissions against the desired set. */
    record Diff(List<String> add, List<String> remove, List<String> change) {
        boolean empty() { return add.isEmpty() && remove.isEmpty() && change.isEmpty(); }
    }

    static Diff diff(Map<String, Boolean> actual, Map<String, Boolean> desired) {
        List<String> add = new ArrayList<>();
        List<String> remove = new ArrayList<>();
        List<String> change = new ArrayList<>();
        desired.forEach((k, v) -> {
            // False values get a "-" prefix, the form parsePerm reads back; actual {a=true}
            // against desired {a=false, b=true} gives change ["-a"] and add ["b"].
            if (!actual.containsKey(k)) add.add((v ? "" : "-") + k);
            else if (!actual.get(k).equals(v)) change.add((v ? "" : "-") + k);
        });
        actual.keySet().forEach(k -> {
            // Removals are bare keys, with no sign.
            if (!desired.containsKey(k)) remove.add(k);
        });
        return new Diff(add, remove, change);
    }

    /** Build the desired permission map from permission entries. */
    static Map<String, Boolean> wanted(List<String> entries) {
        Map<String, Boolean> map = new LinkedHashMap<>();
        for (String e : entries) {
            Perm p = parsePerm(e);
            // A later entry overwrites an earlier one for the same key, so ["fly", "-fly"] yields
            // fly=false.
            if (!p.key().isEmpty()) map.put(p.key().toLowerCase(Locale.ROOT), p.value());
        }
        return map;
    }

    /** Pick the highest-priority group from a set of ids. */
    static String highest(Set<String> groups, Map<String, Integer> priorities) {
        String best = "default";
        int bestPrio = Integer.MIN_VALUE;
        for (String g : groups) {
            // Unmapped groups count as priority 0, and strict > keeps the first of equal
            // priorities in set order; an empty set returns "default".
            int p = priorities.getOrDefault(g, 0);
            if (p > bestPrio) { bestPrio = p; best = g; }
        }
        return best;
    }
}
