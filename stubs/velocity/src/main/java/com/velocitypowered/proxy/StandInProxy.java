// Stand-in for the Velocity proxy itself: servers, events, commands, plugins and the console's players.
package com.velocitypowered.proxy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.player.TabCompleteEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.LoggerFactory;

/**
 * Does the host's part for the plugins it loads, and no more: no network, no Mojang session
 * check (the console says which players own their account) and no backend servers (being on a
 * server means the proxy says so).
 */
public final class StandInProxy implements ProxyServer, EventManager, CommandManager, PluginManager {

    public static final String LOBBY = "lobby";

    private final Path serverDir;
    private final Consumer<String> out;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Map<String, RegisteredServer> servers = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, LoadedPlugin> plugins = new ConcurrentHashMap<>();
    private final CommandSource console = new CommandSource() {
        @Override
        public void sendMessage(Component message) {
            print("[console] " + plain(message));
        }
    };

    private record Handler(Object listener, Method method) {
    }

    private record LoadedPlugin(Object instance, Optional<String> getVersion) implements PluginContainer, PluginDescription {
        @Override
        public PluginDescription getDescription() {
            return this;
        }
    }

    /** Every line the proxy shows goes to out. */
    public StandInProxy(Path serverDir, Consumer<String> out) {
        this.serverDir = serverDir;
        this.out = out;
        registerServer(new ServerInfo(LOBBY, new InetSocketAddress("127.0.0.1", 30066)));
    }

    /** A component as one line of plain text. */
    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component).replaceAll("\\s*\\n\\s*", " ");
    }

    void print(String line) {
        out.accept(line);
    }

    // --- Plugins ---

    /**
     * Creates the main class of every velocity-plugin.json the loader sees through Guice, registers
     * it for events and fires ProxyInitializeEvent.
     */
    public void loadPlugins(ClassLoader loader) throws IOException {
        // Plugins are created in the order the loader returns their descriptors, and their
        // dependencies are neither checked nor used for ordering as Velocity does.
        for (URL descriptor : Collections.list(loader.getResources("velocity-plugin.json"))) {
            JsonObject json;
            try (Reader reader = new InputStreamReader(descriptor.openStream(), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
            String id = json.get("id").getAsString();
            Path dataDirectory = serverDir.resolve("plugins").resolve(id).toAbsolutePath();
            // Only ProxyServer, the plugin's Logger and its @DataDirectory path are bound, while
            // Velocity's plugin module also binds the managers and the plugin's own container and
            // description, so a plugin that injects those cannot be created here.
            Injector injector = Guice.createInjector(binder -> {
                binder.bind(ProxyServer.class).toInstance(this);
                binder.bind(org.slf4j.Logger.class).toInstance(LoggerFactory.getLogger(id));
                binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
            });
            try {
                Object instance = injector.getInstance(loader.loadClass(json.get("main").getAsString()));
                plugins.put(id, new LoadedPlugin(instance, Optional.ofNullable(json.get("version")).map(v -> v.getAsString())));
                register(instance, instance);
            } catch (ClassNotFoundException e) {
                throw new IOException("Plugin " + id + " names a main class it does not hold", e);
            }
        }
        fire(new ProxyInitializeEvent());
    }

    /** The main-class instance of a loaded plugin, or null. */
    public Object plugin(String id) {
        LoadedPlugin loaded = plugins.get(id);
        return loaded == null ? null : loaded.instance();
    }

    @Override
    public Optional<PluginContainer> fromInstance(Object instance) {
        return plugins.values().stream().filter(p -> p.instance() == instance).map(p -> (PluginContainer) p).findFirst();
    }

    public void shutdown() {
        fire(new ProxyShutdownEvent());
        scheduler.shutdown();
    }

    // --- Events ---

    @Override
    public void register(Object plugin, Object listener) {
        // The plugin argument is ignored, and public one-parameter @Subscribe methods run in
        // registration order, as this stub's @Subscribe has no order or priority.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    /** Hands the event to each handler in registration order, running any task it returns. */
    public <E> E fire(E event) {
        // Each handler, and any EventTask it returns, runs on the calling thread before the event
        // comes back, whereas Velocity's fire returns a future and runs handlers on its own
        // threads.
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                Object task = handler.method().invoke(handler.listener(), event);
                if (task instanceof EventTask) {
                    ((EventTask) task).execute();
                }
            } catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
                System.err.println("Could not pass " + event.getClass().getSimpleName() + " to " + handler.listener().getClass().getName());
                (e instanceof InvocationTargetException ? e.getCause() : e).printStackTrace();
            }
        }
        return event;
    }

    @Override
    public EventManager getEventManager() {
        return this;
    }

    // --- Commands ---

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        return () -> () -> List.of(alias);
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        for (String alias : meta.getAliases()) {
            commands.put(alias.toLowerCase(), command);
        }
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    private record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }

    /** A command line without its slash, run as the source after CommandExecuteEvent allows it. */
    public void runCommand(CommandSource source, String line) {
        // Commands run with no permission check, unlike Velocity, which asks
        // SimpleCommand.hasPermission first.
        if (!fire(new CommandExecuteEvent(source, line)).getResult().isAllowed()) {
            return;
        }
        String[] words = line.trim().split(" +");
        Command command = commands.get(words[0].toLowerCase());
        if (command instanceof SimpleCommand) {
            ((SimpleCommand) command).execute(new Invocation(source, Arrays.copyOfRange(words, 1, words.length)));
        } else {
            source.sendMessage(Component.text("Unknown command"));
        }
    }

    // --- Servers and players ---

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name.toLowerCase()));
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        return List.copyOf(servers.values());
    }

    @Override
    public RegisteredServer registerServer(ServerInfo info) {
        // A name already taken is replaced silently, whereas Velocity returns the existing server
        // for the same info and throws for different info.
        RegisteredServer server = () -> info;
        servers.put(info.getName().toLowerCase(), server);
        return server;
    }

    @Override
    public void unregisterServer(ServerInfo info) {
        servers.remove(info.getName().toLowerCase());
    }

    @Override
    public int getPlayerCount() {
        return players.size();
    }

    /** The connected player of that name, or null. */
    public StandInPlayer player(String name) {
        return players.get(name.toLowerCase());
    }

    void removePlayer(StandInPlayer player) {
        players.remove(player.getUsername().toLowerCase(), player);
    }

    /** A client logs in; premium means it owns the Mojang account of that name. */
    public void join(String name, String ip, boolean premium) throws IOException {
        PreLoginEvent.PreLoginComponentResult result = fire(new PreLoginEvent(name)).getResult();
        if (!result.isAllowed()) {
            print("[" + name + "] disconnected: " + plain(result.getReasonComponent().orElseThrow()));
            return;
        }
        boolean online = result.isOnlineModeAllowed();
        if (online && !premium) {
            print("[" + name + "] disconnected: Online mode authentication failed: this client does not own the account " + name);
            return;
        }
        // Offline UUIDs follow Velocity's offline rule, but an online player here gets a UUID
        // derived from the name instead of the account's real one.
        UUID uuid = UUID.nameUUIDFromBytes(((online ? "OnlinePlayer:" : "OfflinePlayer:") + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(this, name, uuid, new InetSocketAddress(InetAddress.getByName(ip), 25565), online);
        players.put(name.toLowerCase(), player);
        // Velocity fires GameProfileRequestEvent and LoginEvent before PostLoginEvent, and this
        // stub goes straight to it.
        fire(new PostLoginEvent(player));
        // With no initial server the player stays connected without a server, while Velocity
        // disconnects such a player.
        fire(new PlayerChooseInitialServerEvent(player, servers.get(LOBBY))).getInitialServer()
                .ifPresent(server -> connect(player, server));
    }

    /** Moves the player to the server that ServerPreConnectEvent leaves, if any. */
    void connect(StandInPlayer player, RegisteredServer target) {
        if (!player.isActive()) {
            return;
        }
        Optional<RegisteredServer> server = fire(new ServerPreConnectEvent(player, target)).getResult().getServer();
        if (server.isEmpty() || !player.isActive() || server.get() == player.currentServer) {
            return;
        }
        player.currentServer = server.get();
        print("[" + player.getUsername() + "] connected to " + server.get().getServerInfo().getName());
        fire(new ServerConnectedEvent(player, server.get()));
    }

    /** The player's server kicks it: by default back to the lobby, or out when kicked from there. */
    void kick(StandInPlayer player, Component reason) {
        RegisteredServer from = player.currentServer;
        boolean fromLobby = from == servers.get(LOBBY);
        Component shown = reason != null ? reason : Component.text("Kicked from " + (from == null ? "the server" : from.getServerInfo().getName()));
        // The default result is null unless the kick is from the lobby, and null means back to the
        // lobby, while Velocity always supplies a concrete result.
        KickedFromServerEvent.ServerKickResult result = fire(new KickedFromServerEvent(player, reason,
                fromLobby ? KickedFromServerEvent.DisconnectPlayer.create(shown) : null)).getResult();
        if (result instanceof KickedFromServerEvent.DisconnectPlayer) {
            player.disconnect(((KickedFromServerEvent.DisconnectPlayer) result).getReasonComponent());
        } else {
            player.currentServer = null;
            connect(player, servers.get(LOBBY));
        }
    }

    // --- Console ---

    /** One console line: a player verb, else a console command. */
    public void console(String line) throws IOException {
        String[] words = line.trim().split(" +");
        String verb = words[0];
        boolean playerVerb = List.of("join", "say", "tab", "kick", "quit").contains(verb);
        if (!playerVerb) {
            runCommand(console, line.trim());
            return;
        }
        if (words.length < 2) {
            print("Usage: join <name> [ip] [premium] | say <name> <text...> | tab <name> <text...> | kick <name> [reason...] | quit <name>");
            return;
        }
        String name = words[1];
        String rest = String.join(" ", Arrays.copyOfRange(words, 2, words.length));
        if (verb.equals("join")) {
            List<String> options = new ArrayList<>(Arrays.asList(words).subList(2, words.length));
            boolean premium = options.remove("premium");
            join(name, options.isEmpty() ? "127.0.0.1" : options.get(0), premium);
            return;
        }
        StandInPlayer player = player(name);
        if (player == null) {
            print("No player " + name + " is connected");
            return;
        }
        switch (verb) {
            case "say" -> {
                if (rest.startsWith("/")) {
                    runCommand(player, rest.substring(1));
                } else if (fire(new PlayerChatEvent(player)).getResult().isAllowed()) {
                    print(name + ": " + rest);
                }
            }
            case "tab" -> {
                List<String> suggestions = new ArrayList<>();
                commands.keySet().stream().map(alias -> "/" + alias).filter(s -> s.startsWith(rest)).sorted().forEach(suggestions::add);
                print("[" + name + "] suggestions: " + String.join(", ", fire(new TabCompleteEvent(player, suggestions)).getSuggestions()));
            }
            case "kick" -> kick(player, rest.isEmpty() ? null : Component.text(rest));
            default -> player.leave(null);
        }
    }

    // --- The rest of the host ---

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ProxyConfig getConfiguration() {
        return () -> false;
    }

    @Override
    public ProxyVersion getVersion() {
        return new ProxyVersion("Velocity stand-in", "peyajauth stubs", "1.0");
    }
}
