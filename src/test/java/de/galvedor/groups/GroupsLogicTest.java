/*
 * The rules that plan, apply and sync rest on, each branch once.
 */
package de.galvedor.groups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GroupsLogicTest {

    @Test
    void parsePermReadsSignsAndTrims() {
        // A leading '-' or '!' makes the node false, and the spaces around sign and key are
        // dropped: ' - fly ' gives fly = false.
        assertEquals(new GroupsLogic.Perm("fly", false), GroupsLogic.parsePerm(" - fly "));
        assertEquals(new GroupsLogic.Perm("fly", false), GroupsLogic.parsePerm("!fly"));
        assertEquals(new GroupsLogic.Perm("fly", true), GroupsLogic.parsePerm(" fly"));
    }

    @Test
    void wantedLowercasesSkipsEmptyKeysAndLetsTheLastEntryWin() {
        // Keys are lowercased, a bare '-' leaves an empty key that is skipped, and '-fly' after
        // 'Fly' overrides it, so fly ends false.
        assertEquals(Map.of("fly", false, "a.b", true), GroupsLogic.wanted(List.of("Fly", "-", "A.B", "-fly")));
    }

    @Test
    void diffSplitsIntoAddRemoveAndChange() {
        Map<String, Boolean> actual = new LinkedHashMap<>(Map.of("a", true, "old", true));
        // a is held true but wanted false, so it is a change '-a'; b is missing and wanted false,
        // so '-b' is added; old is not wanted, so it is removed.
        GroupsLogic.Diff diff = GroupsLogic.diff(actual, Map.of("a", false, "b", false));
        assertEquals(List.of("-b"), diff.add());
        assertEquals(List.of("old"), diff.remove());
        assertEquals(List.of("-a"), diff.change());
        assertFalse(diff.empty());
        assertTrue(GroupsLogic.diff(Map.of("a", true), Map.of("a", true)).empty());
    }

    @Test
    void mapGroupsMapsFallsBackAndNeverListsDefault() {
        Map<String, List<String>> map = Map.of("premium", List.of("vip", "spieler"), "guest", List.of("default"));
        // Premium maps despite its case, default is never listed and guest maps only to default,
        // which leaves vip and spieler.
        assertEquals(Set.of("vip", "spieler"), GroupsLogic.mapGroups(Set.of("Premium", "default", "guest"), map, null));
        // An unmapped group gets the fallback; the next line shows that a blank fallback gives no
        // group.
        assertEquals(Set.of("spieler"), GroupsLogic.mapGroups(Set.of("builder"), map, "spieler"));
        assertEquals(Set.of(), GroupsLogic.mapGroups(Set.of("builder"), map, " "));
    }

    @Test
    void highestPicksTheHeaviestFirstOnTiesAndDefaultWhenEmpty() {
        Map<String, Integer> weights = Map.of("vip", 20, "mod", 50, "team", 50);
        // mod and team tie at 50; the LinkedHashSet yields mod first, so mod wins.
        assertEquals("mod", GroupsLogic.highest(new LinkedHashSet<>(List.of("vip", "mod", "team")), weights));
        assertEquals("vip", GroupsLogic.highest(Set.of("unknown", "vip"), weights));
        assertEquals("unknown", GroupsLogic.highest(Set.of("unknown"), weights));
        assertEquals("default", GroupsLogic.highest(Set.of(), weights));
    }
}
