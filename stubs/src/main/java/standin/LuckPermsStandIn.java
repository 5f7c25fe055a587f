/*
 * Stand-in for the LuckPerms plugin: groups, users and tracks with their nodes, held in memory,
 * behind the real net.luckperms API. java.lang.reflect.Proxy answers each API interface with the
 * same-named methods written here, so only the members that awd-groups calls exist; any other
 * throws UnsupportedOperationException.
 *
 * Storage: plugins/LuckPerms/data.json, read at start and written whole on every save or delete,
 * in the shape of awd-groups' own backup: groups (name -> nodes), tracks (name -> group names),
 * users (uuid -> name, primaryGroup, nodes); a node is {key, value, expiry?, context?} with the
 * expiry in epoch seconds.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.context.Context;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilder;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.DisplayNameNode;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.WeightNode;
import net.luckperms.api.track.Track;
import net.luckperms.api.track.TrackManager;

public final class LuckPermsStandIn {

    private static final Map<NodeType<?>, Class<? extends Node>> NODE_CLASSES = Map.of(
            NodeType.PERMISSION, PermissionNode.class, NodeType.INHERITANCE, InheritanceNode.class,
            NodeType.WEIGHT, WeightNode.class, NodeType.PREFIX, PrefixNode.class,
            NodeType.DISPLAY_NAME, DisplayNameNode.class);

    private final File file;
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Track> tracks = new LinkedHashMap<>();
    private final Map<UUID, User> users = new LinkedHashMap<>();

    private LuckPermsStandIn(File file) {
        this.file = file;
    }

    /** Loads the data file and registers the API, as the plugin does when it enables. */
    static void start(File folder) throws Exception {
        LuckPermsStandIn lp = new LuckPermsStandIn(new File(folder, "data.json"));
        lp.load();
        // The provider's register method is internal to the API, meant for the plugin alone.
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, proxy(LuckPerms.class, lp));
    }

    // ------------------------------------------------------------------------------------------
    // LuckPerms, and the managers and builder registry, all answered by this object
    // ------------------------------------------------------------------------------------------

    public GroupManager getGroupManager() {
        return proxy(GroupManager.class, this);
    }

    public UserManager getUserManager() {
        return proxy(UserManager.class, this);
    }

    public TrackManager getTrackManager() {
        return proxy(TrackManager.class, this);
    }

    public NodeBuilderRegistry getNodeBuilderRegistry() {
        return proxy(NodeBuilderRegistry.class, this);
    }

    /** Everything is in memory already, so there is nothing to refresh or load. */
    public CompletableFuture<Void> runUpdateTask() {
        return CompletableFuture.completedFuture(null);
    }

    public CompletableFuture<Void> loadAllGroups() {
        return runUpdateTask();
    }

    public CompletableFuture<Void> loadAllTracks() {
        return runUpdateTask();
    }

    public synchronized Group getGroup(String name) {
        return groups.get(name.toLowerCase(Locale.ROOT));
    }

    public CompletableFuture<Optional<Group>> loadGroup(String name) {
        return CompletableFuture.completedFuture(Optional.ofNullable(getGroup(name)));
    }

    public synchronized Set<Group> getLoadedGroups() {
        return new LinkedHashSet<>(groups.values());
    }

    public synchronized CompletableFuture<Group> createAndLoadGroup(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        groups.computeIfAbsent(key, k -> proxy(Group.class, new Holder(k)));
        return save().thenApply(done -> groups.get(key));
    }

    public CompletableFuture<Void> saveGroup(Group group) {
        return save();
    }

    public synchronized CompletableFuture<Void> deleteGroup(Group group) {
        groups.remove(group.getName());
        return save();
    }

    public synchronized Set<Track> getLoadedTracks() {
        return new LinkedHashSet<>(tracks.values());
    }

    public synchronized CompletableFuture<Track> createAndLoadTrack(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        tracks.computeIfAbsent(key, k -> proxy(Track.class, new TrackData(k, new ArrayList<>())));
        return save().thenApply(done -> tracks.get(key));
    }

    public CompletableFuture<Void> saveTrack(Track track) {
        return save();
    }

    public synchronized CompletableFuture<Void> deleteTrack(Track track) {
        tracks.remove(track.getName());
        return save();
    }

    public synchronized CompletableFuture<Set<UUID>> getUniqueUsers() {
        return CompletableFuture.completedFuture(new LinkedHashSet<>(users.keySet()));
    }

    public synchronized CompletableFuture<User> loadUser(UUID uuid) {
        return CompletableFuture.completedFuture(users.computeIfAbsent(uuid, id -> proxy(User.class, new Holder(id.toString()))));
    }

    public synchronized User getUser(UUID uuid) {
        return users.get(uuid);
    }

    public CompletableFuture<Void> saveUser(User user) {
        return save();
    }

    public NodeBuilder<?, ?> forKey(String key) {
        return proxy(NodeBuilder.class, new Builder(key));
    }

    public WeightNode.Builder forWeight() {
        return proxy(WeightNode.Builder.class, new Builder(null));
    }

    public DisplayNameNode.Builder forDisplayName() {
        return proxy(DisplayNameNode.Builder.class, new Builder(null));
    }

    public PrefixNode.Builder forPrefix() {
        return proxy(PrefixNode.Builder.class, new Builder(null));
    }

    public InheritanceNode.Builder forInheritance() {
        return proxy(InheritanceNode.Builder.class, new Builder(null));
    }

    // ------------------------------------------------------------------------------------------
    // storage
    // ------------------------------------------------------------------------------------------

    private synchronized void load() throws IOException {
        JsonObject root = file.isFile()
                ? JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonObject()
                : new JsonObject();
        for (var e : section(root, "groups").entrySet()) {
            Holder group = new Holder(e.getKey().toLowerCase(Locale.ROOT));
            e.getValue().getAsJsonArray().forEach(n -> group.nodes.add(node(n.getAsJsonObject())));
            groups.put(group.name, proxy(Group.class, group));
        }
        // Like the plugin, there is always a default group.
        groups.computeIfAbsent("default", k -> proxy(Group.class, new Holder(k)));
        for (var e : section(root, "tracks").entrySet()) {
            List<String> members = new ArrayList<>();
            e.getValue().getAsJsonArray().forEach(g -> members.add(g.getAsString()));
            tracks.put(e.getKey(), proxy(Track.class, new TrackData(e.getKey(), members)));
        }
        for (var e : section(root, "users").entrySet()) {
            JsonObject u = e.getValue().getAsJsonObject();
            Holder user = new Holder(e.getKey());
            if (u.has("name")) user.username = u.get("name").getAsString();
            if (u.has("primaryGroup")) user.primaryGroup = u.get("primaryGroup").getAsString();
            u.getAsJsonArray("nodes").forEach(n -> user.nodes.add(node(n.getAsJsonObject())));
            users.put(UUID.fromString(e.getKey()), proxy(User.class, user));
        }
    }

    private static JsonObject section(JsonObject root, String name) {
        return root.has(name) ? root.getAsJsonObject(name) : new JsonObject();
    }

    private synchronized CompletableFuture<Void> save() {
        JsonObject root = new JsonObject();
        JsonObject groupsJson = new JsonObject();
        groups.forEach((name, group) -> groupsJson.add(name, json(group.data().toCollection())));
        root.add("groups", groupsJson);
        JsonObject tracksJson = new JsonObject();
        tracks.forEach((name, track) -> {
            JsonArray members = new JsonArray();
            track.getGroups().forEach(members::add);
            tracksJson.add(name, members);
        });
        root.add("tracks", tracksJson);
        JsonObject usersJson = new JsonObject();
        users.forEach((uuid, user) -> {
            JsonObject u = new JsonObject();
            u.addProperty("name", user.getUsername());
            u.addProperty("primaryGroup", user.getPrimaryGroup());
            u.add("nodes", json(user.data().toCollection()));
            usersJson.add(uuid.toString(), u);
        });
        root.add("users", usersJson);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.writeString(file.toPath(), new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root), StandardCharsets.UTF_8);
            return CompletableFuture.completedFuture(null);
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private static Node node(JsonObject o) {
        Map<String, String> context = new LinkedHashMap<>();
        if (o.has("context")) o.getAsJsonObject("context").entrySet().forEach(c -> context.put(c.getKey(), c.getValue().getAsString()));
        return node(o.get("key").getAsString(), !o.has("value") || o.get("value").getAsBoolean(),
                o.has("expiry") ? Instant.ofEpochSecond(o.get("expiry").getAsLong()) : null, context);
    }

    private static JsonElement json(Collection<Node> nodes) {
        JsonArray array = new JsonArray();
        for (Node node : nodes) {
            NodeData data = (NodeData) ((Handler) Proxy.getInvocationHandler(node)).target();
            JsonObject o = new JsonObject();
            o.addProperty("key", data.key());
            o.addProperty("value", data.value());
            if (data.expiry() != null) o.addProperty("expiry", data.expiry().getEpochSecond());
            if (!data.context().isEmpty()) {
                JsonObject context = new JsonObject();
                data.context().forEach(context::addProperty);
                o.add("context", context);
            }
            array.add(o);
        }
        return array;
    }

    // ------------------------------------------------------------------------------------------
    // the model behind the proxies
    // ------------------------------------------------------------------------------------------

    /** A node's type follows from its key, as in the plugin. */
    static NodeType<?> type(String key) {
        if (key.startsWith("group.")) return NodeType.INHERITANCE;
        if (key.matches("weight\\.-?\\d+")) return NodeType.WEIGHT;
        if (key.matches("prefix\\.-?\\d+\\..*")) return NodeType.PREFIX;
        if (key.startsWith("displayname.")) return NodeType.DISPLAY_NAME;
        return NodeType.PERMISSION;
    }

    static Node node(String key, boolean value, Instant expiry, Map<String, String> context) {
        return proxy(NODE_CLASSES.get(type(key)), new NodeData(key, value, expiry, context));
    }

    record NodeData(String key, boolean value, Instant expiry, Map<String, String> context) {
        public String getKey() { return key; }
        public boolean getValue() { return value; }
        public NodeType<?> getType() { return type(key); }
        public boolean hasExpiry() { return expiry != null; }
        public Instant getExpiry() { return expiry; }
        public boolean hasExpired() { return expiry != null && expiry.isBefore(Instant.now()); }
        public ImmutableContextSet getContexts() { return proxy(ImmutableContextSet.class, new Contexts(context)); }
    }

    record Contexts(Map<String, String> map) {
        public boolean isEmpty() { return map.isEmpty(); }

        public Set<Context> toSet() {
            Set<Context> set = new LinkedHashSet<>();
            map.forEach((key, value) -> set.add(proxy(Context.class, new Pair(key, value))));
            return set;
        }
    }

    record Pair(String key, String value) {
        public String getKey() { return key; }
        public String getValue() { return value; }
    }

    /** One builder for every node kind; the key is made at build from what was set. */
    static final class Builder {
        private String key;
        private boolean value = true;
        private String prefix;
        private int priority;

        Builder(String key) {
            this.key = key;
        }

        public Builder value(boolean value) { this.value = value; return this; }
        public Builder weight(int weight) { key = "weight." + weight; return this; }
        public Builder displayName(String name) { key = "displayname." + name; return this; }
        public Builder prefix(String prefix) { this.prefix = prefix; return this; }
        public Builder priority(int priority) { this.priority = priority; return this; }
        public Builder group(String group) { key = "group." + group.toLowerCase(Locale.ROOT); return this; }

        public Node build() {
            return node(prefix != null ? "prefix." + priority + "." + prefix : key, value, null, Map.of());
        }
    }

    /** A group or a user with its nodes; a user also has a name and a primary group. */
    static final class Holder {
        private final String name;
        private final List<Node> nodes = new ArrayList<>();
        private String username;
        private String primaryGroup = "default";

        Holder(String name) {
            this.name = name;
        }

        public String getName() { return name; }
        public String getUsername() { return username; }
        public synchronized String getPrimaryGroup() { return primaryGroup; }
        /**
         * Any name is stored and SUCCESS always returned, whereas LuckPerms refuses a group the
         * user does not inherit and reports an unchanged one as already had.
         */
        public synchronized DataMutateResult setPrimaryGroup(String group) { primaryGroup = group; return DataMutateResult.SUCCESS; }
        public NodeMap data() { return proxy(NodeMap.class, this); }
        public synchronized Collection<Node> toCollection() { return List.copyOf(nodes); }

        public synchronized DataMutateResult add(Node node) {
            if (nodes.contains(node)) return DataMutateResult.FAIL_ALREADY_HAS;
            nodes.add(node);
            return DataMutateResult.SUCCESS;
        }

        public synchronized DataMutateResult remove(Node node) {
            return nodes.remove(node) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS;
        }

        public synchronized void clear() { nodes.clear(); }
        public synchronized void clear(Predicate<? super Node> test) { nodes.removeIf(test); }
    }

    record TrackData(String name, List<String> groups) {
        public String getName() { return name; }
        public synchronized List<String> getGroups() { return List.copyOf(groups); }

        public synchronized DataMutateResult appendGroup(Group group) {
            if (groups.contains(group.getName())) return DataMutateResult.FAIL_ALREADY_HAS;
            groups.add(group.getName());
            return DataMutateResult.SUCCESS;
        }
    }

    static <T> T proxy(Class<T> type, Object target) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new Handler(target)));
    }

    /** Hands each call to the target's public method of the same name and parameters. */
    record Handler(Object target) implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("equals") && method.getParameterCount() == 1) {
                return args[0] != null && Proxy.isProxyClass(args[0].getClass()) && equals(Proxy.getInvocationHandler(args[0]));
            }
            Method own;
            try {
                own = target.getClass().getMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
                if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
                throw new UnsupportedOperationException(method.getName() + " is not part of the LuckPerms stand-in");
            }
            try {
                Object result = own.invoke(target, args);
                // A builder returns itself; the caller must get the proxy back.
                return result == target ? proxy : result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
