// Part of the stand-in for the Paper server (see README).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * A small server: a main thread named "Server thread" ticking 20 times a second, plugins loaded from
 * plugins/*.jar, players on simulated connections and a console on standard input. Tests use the same
 * methods as the console.
 */
public final class StandInServer implements Server {
    static final Logger LOG = logger("Server");
    private static final String USAGE = "Console: <command> | join <name> [ping-ms] [op] | quit <name> | "
            + "as <name> <command> | click <name> <slot> | view <name> | tab <command> | stop";
    private static final double[] TPS_WINDOWS = {60, 300, 900};

    private final File folder;
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Queue<Runnable> mainQueue = new ConcurrentLinkedQueue<>();
    private final StandInSender console = new StandInSender.Console();
    private final Thread main = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private volatile long tick;
    private volatile double[] tps = {20, 20, 20};
    private final long[] tickNanos = new long[100];

    private StandInServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(new File(args.length > 0 ? args[0] : "run"));
        System.out.println(USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; server.running && (line = in.readLine()) != null; ) {
            try {
                server.console(line.strip());
            } catch (RuntimeException e) {
                System.out.println(e.getMessage() == null ? USAGE : e.getMessage());
            }
        }
        if (server.running) server.stop();
    }

    /** Starts the main thread and enables every plugin jar in folder/plugins. */
    public static StandInServer start(File folder) {
        StandInServer server = new StandInServer(folder);
        Bukkit.setServer(server);
        server.main.start();
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            // Plugins are enabled in file-name order, and depend, softdepend and loadbefore are
            // not read; Paper orders plugins by those entries.
            Arrays.sort(jars);
            server.sync(() -> {
                for (File jar : jars) {
                    try {
                        // Each jar gets its own loader whose parent is the server's, so a plugin
                        // cannot reach another plugin's classes here, unlike Paper, where a plugin
                        // can load classes of the plugins it depends on.
                        server.enable(describe(jar), new URLClassLoader(new URL[]{jar.toURI().toURL()},
                                StandInServer.class.getClassLoader()));
                    } catch (Exception e) {
                        LOG.log(Level.SEVERE, "Could not load " + jar, e);
                    }
                }
                return null;
            });
        }
        return server;
    }

    private static Map<?, ?> describe(File jar) throws IOException {
        try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
            return new Yaml().load(in);
        }
    }

    /** Loads the plugin that a plugin.yml (name, main, commands) describes from the loader and enables it. */
    public JavaPlugin enable(Map<?, ?> description, ClassLoader loader) {
        return sync(() -> {
            String name = (String) description.get("name");
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                    .getDeclaredConstructor().newInstance();
            Map<String, PluginCommand> own = new HashMap<>();
            if (description.get("commands") instanceof Map<?, ?> declared) {
                for (Object command : declared.keySet()) {
                    // Only the names of declared commands are used; aliases, permission, usage and
                    // description from plugin.yml are not applied here, while Paper applies them.
                    PluginCommand pluginCommand = new PluginCommand(command.toString().toLowerCase(Locale.ROOT));
                    own.put(pluginCommand.getName(), pluginCommand);
                }
            }
            plugin.init(this, name, new File(folder, "plugins/" + name), loader, own, logger(name));
            // A later plugin's command with the same name replaces the earlier one here; in Paper
            // the first keeps the plain name and the other is reached only with its plugin-name
            // prefix.
            commands.putAll(own);
            pluginManager.plugins.add(plugin);
            LOG.info("Enabling " + name);
            // onLoad is never called here; Paper calls it for every plugin before any plugin is
            // enabled.
            plugin.onEnable();
            return plugin;
        });
    }

    /** Runs a console line: a command of the stand-in or, with or without a slash, a server command. */
    public void console(String line) {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "" -> {
            }
            case "stop" -> stop();
            case "join" -> join(words[1], words.length > 2 ? Integer.parseInt(words[2].split(" ")[0]) : 0,
                    words.length > 2 && words[2].endsWith(" op"));
            case "quit" -> quit(words[1]);
            case "as" -> command(player(words[1]), words[2]);
            case "click" -> click(words[1], Integer.parseInt(words[2]));
            case "view" -> System.out.println(((StandInInventory) player(words[1]).getOpenInventory().getTopInventory()).render());
            case "tab" -> System.out.println(tabComplete(console, line.substring(4)));
            default -> command(console, line);
        }
    }

    public StandInSender console() {
        return console;
    }

    public StandInPlayer join(String name, int ping, boolean op) {
        return sync(() -> {
            StandInPlayer player = new StandInPlayer(this, name, ping, op);
            players.add(player);
            LOG.info(name + " joined the game (ping " + ping + " ms" + (op ? ", op)" : ")"));
            // Only the join event fires; Paper first runs the login events, such as
            // AsyncPlayerPreLoginEvent and PlayerLoginEvent, where a plugin can refuse the player.
            pluginManager.callEvent(new PlayerJoinEvent(player));
            return player;
        });
    }

    public void quit(String name) {
        sync(() -> {
            StandInPlayer player = player(name);
            // The player leaves the online list before the quit event fires, so listeners no
            // longer find it through getOnlinePlayers; in Paper the player is still listed while
            // PlayerQuitEvent runs.
            players.remove(player);
            LOG.info(name + " left the game");
            pluginManager.callEvent(new PlayerQuitEvent(player));
            player.disconnect();
            return null;
        });
    }

    private StandInPlayer player(String name) {
        Player player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name + " is online.");
        return (StandInPlayer) player;
    }

    /** Runs a command line as the sender on the main thread; returns what the sender received meanwhile. */
    public List<String> command(StandInSender sender, String line) {
        return sync(() -> {
            int before = sender.received().size();
            String[] words = line.strip().replaceFirst("^/", "").split("\\s+");
            PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
            if (command == null) {
                sender.sendMessage("Unknown command. " + USAGE);
            } else {
                try {
                    command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, "Unhandled exception executing '" + line + "'", t);
                    sender.sendMessage("An internal error occurred while attempting to perform this command");
                }
            }
            List<String> received = sender.received();
            return received.subList(before, received.size());
        });
    }

    /** What the command's tab completer suggests for the line typed so far. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of()
                : sync(() -> command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    /** A click by the player on a slot of the menu it has open. */
    public void click(String name, int slot) {
        sync(() -> {
            StandInPlayer player = player(name);
            // Only the event is fired; nothing moves items afterwards, whereas in Paper an
            // uncancelled click changes the inventory.
            pluginManager.callEvent(new InventoryClickEvent(player.getOpenInventory(), player, slot));
            return null;
        });
    }

    /** Waits until the main thread has run this many more ticks. */
    public void waitTicks(int ticks) {
        long until = tick + ticks;
        while (tick < until && running) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Disables every plugin, newest first, then ends the main thread. */
    public void stop() {
        sync(() -> {
            List<Plugin> enabled = new ArrayList<>(pluginManager.plugins);
            for (int i = enabled.size() - 1; i >= 0; i--) {
                LOG.info("Disabling " + enabled.get(i).getName());
                try {
                    ((JavaPlugin) enabled.get(i)).onDisable();
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, "Error disabling " + enabled.get(i).getName(), t);
                }
            }
            scheduler.shutdown();
            HandlerList.unregisterAll();
            players.forEach(StandInPlayer::disconnect);
            players.clear();
            running = false;
            return null;
        });
        try {
            main.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    long currentTick() {
        return tick;
    }

    /** Runs the job on the main thread and waits for its result. */
    public <T> T sync(Callable<T> job) {
        FutureTask<T> task = new FutureTask<>(job);
        execute(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        }
    }

    /** Runs the job now when on the main thread, otherwise hands it to the main thread's next tick. */
    void execute(Runnable job) {
        if (Thread.currentThread() == main) job.run();
        else mainQueue.add(job);
    }

    private void loop() {
        long last = System.nanoTime();
        long next = last;
        while (running) {
            long start = System.nanoTime();
            if (tick > 0) {
                double seconds = (start - last) / 1e9;
                double[] updated = tps.clone();
                for (int i = 0; i < updated.length; i++) {
                    double keep = Math.exp(-seconds / TPS_WINDOWS[i]);
                    updated[i] = updated[i] * keep + (1 / seconds) * (1 - keep);
                }
                tps = updated;
            }
            last = start;
            tick++;
            for (Runnable job; (job = mainQueue.poll()) != null; ) job.run();
            scheduler.heartbeat(tick);
            for (StandInPlayer player : players) {
                try {
                    player.tickNetwork();
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Connection of " + player.getName() + " failed", e);
                }
            }
            synchronized (tickNanos) {
                tickNanos[(int) (tick % tickNanos.length)] = System.nanoTime() - start;
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep <= 0) {
                next = System.nanoTime();
                continue;
            }
            try {
                Thread.sleep(Duration.ofNanos(sleep));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                System.out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players);
    }

    @Override
    public Player getPlayer(String name) {
        Player best = getPlayerExact(name);
        for (StandInPlayer player : players) {
            // Among names starting with the prefix, the first player in join order wins here;
            // Bukkit picks the one whose name is closest in length to the query.
            if (best == null && player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) {
                best = player;
            }
        }
        return best;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer player : players) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : players) {
            if (player.getUniqueId().equals(id)) return player;
        }
        return null;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StandInInventory(owner, size, title);
    }

    @Override
    public double[] getTPS() {
        return tps.clone();
    }

    @Override
    public double getAverageTickTime() {
        synchronized (tickNanos) {
            long counted = Math.min(tick, tickNanos.length);
            long sum = 0;
            for (int i = 0; i < counted; i++) sum += tickNanos[i];
            return counted == 0 ? 0 : sum / 1e6 / counted;
        }
    }
}
