// Stand-in for a Minecraft server (no server is served here): it loads one plugin from its jar's
// plugin.yml, enables it, then reads console lines (see the README): players join, run commands and
// chat, the console runs commands, and each message is printed with its receiver.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

/**
 * Acts as the Bukkit server, plugin manager and scoreboard manager at once, so each of those
 * getters returns this object; players, event handlers and commands sit in its lists and maps, and
 * run() returns only the lines printed while handling its one line.
 */
public class StandInServer implements Server, PluginManager, ScoreboardManager {
	private static final Pattern PLAYER_LINE = Pattern.compile("(\\w+): (.*)");

	private record Handler(Plugin plugin, EventPriority priority, Listener listener, Method method) {}

	private final File folder;
	private final List<StandInPlayer> players = new ArrayList<StandInPlayer>();
	private final List<Handler> handlers = new ArrayList<Handler>();
	private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
	private final StandInScoreboard mainScoreboard = new StandInScoreboard();
	private final List<String> output = new ArrayList<String>();
	private JavaPlugin plugin;
	private int lastEntityId;

	private final CommandSender console = new CommandSender() {
		@Override
		public void sendMessage(String message) {
			print("[to console] " + message);
		}

		@Override
		public boolean hasPermission(String name) {
			return true;
		}

		@Override
		public String getName() {
			return "CONSOLE";
		}
	};

	/** A server whose plugins live in folder/plugins. */
	public StandInServer(File folder) {
		this.folder = folder;
		Bukkit.setServer(this);
	}

	/** Loads the plugin jar (or classes folder) in a class loader of its own, and enables it. */
	@SuppressWarnings("unchecked")
	public void load(File jar) throws Exception {
		ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
		Map<String, Object> description;
		try(InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
		for(Map.Entry<String, Map<String, Object>> command : declared.entrySet()) {
			commands.put(command.getKey(), new PluginCommand((String) command.getValue().get("usage")));
		}
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(folder, "plugins/" + description.get("name")), commands);
		plugin.onEnable();
	}

	public void stop() {
		plugin.onDisable();
	}

	public JavaPlugin getPlugin() {
		return plugin;
	}

	/** Handles one console line and gives back what it printed. */
	public List<String> run(String line) {
		int start = output.size();
		Matcher playerLine = PLAYER_LINE.matcher(line);
		if(line.startsWith("join ")) {
			join(line.substring(5));
		} else if(line.equals("list")) {
			list();
		} else if(line.startsWith("tab ")) {
			Matcher tabLine = PLAYER_LINE.matcher(line.substring(4));
			CommandSender sender = tabLine.matches() ? online(tabLine.group(1)) : console;
			if(sender != null) {
				tab(sender, tabLine.matches() ? tabLine.group(2).substring(1) : line.substring(4));
			}
		} else if(playerLine.matches()) {
			Player p = online(playerLine.group(1));
			String text = playerLine.group(2);
			if(p != null && text.startsWith("/")) {
				command(p, text.substring(1));
			} else if(p != null) {
				AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(p, text);
				callEvent(event);
				// Handlers run here on the calling thread and the line is printed whatever they
				// did, where Bukkit fires this event asynchronously and sends no chat a handler
				// cancelled.
				print("[chat] " + String.format(event.getFormat(), p.getName(), text));
			}
		} else {
			command(console, line);
		}
		return new ArrayList<String>(output.subList(start, output.size()));
	}

	/** The online player of that name; when there is none, says so and gives null. */
	private Player online(String name) {
		Player p = getPlayer(name);
		if(p == null) {
			print("[server] " + name + " is not online");
		}
		return p;
	}

	void print(String line) {
		System.out.println(line);
		output.add(line);
	}

	private void join(String name) {
		if(getPlayer(name) != null) {
			print("[server] " + name + " is already online");
			return;
		}
		StandInPlayer p = new StandInPlayer(this, name, ++lastEntityId);
		players.add(p);
		print("[server] " + name + " joined the game");
		callEvent(new PlayerJoinEvent(p));
	}

	/** The tab list: each online player between their team's prefix and suffix, in team-name order. */
	private void list() {
		Map<String, String> lines = new TreeMap<String, String>();
		for(StandInPlayer p : players) {
			StandInScoreboard.StandInTeam team = mainScoreboard.getEntryTeam(p.getName());
			lines.put((team == null ? "" : team.name) + " " + p.getName(), team == null ? p.getName() : team.prefix + p.getName() + team.suffix);
		}
		for(String entry : lines.values()) {
			print("[list] " + entry);
		}
	}

	/** Runs the command line (split on spaces); false gets the usage, an exception an error. */
	private void command(CommandSender sender, String line) {
		String[] words = line.split(" ");
		PluginCommand command = commands.get(words[0].toLowerCase());
		if(command == null) {
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
			return;
		}
		try {
			if(!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
				sender.sendMessage(command.getUsage().replace("<command>", words[0]));
			}
		} catch(RuntimeException e) {
			sender.sendMessage("An internal error occurred while attempting to perform this command");
			e.printStackTrace();
		}
	}

	/** Prints what the command's TabCompleter offers for the last word. */
	private void tab(CommandSender sender, String line) {
		String[] words = line.split(" ", -1);
		PluginCommand command = commands.get(words[0].toLowerCase());
		if(command != null && command.getExecutor() instanceof TabCompleter completer) {
			// A null list from the completer is not replaced by matching online player names, as
			// Bukkit's PluginCommand does.
			print("[tab] " + String.join(" ", completer.onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))));
		}
	}

	/** Hands the event to each handler of its type, in priority order; a failure is printed. */
	private void callEvent(Object event) {
		List<Handler> sorted = new ArrayList<Handler>(handlers);
		sorted.sort(Comparator.comparing(Handler::priority));
		for(Handler handler : sorted) {
			// Handlers marked ignoreCancelled still receive cancelled events here, unlike Bukkit,
			// which skips them.
			if(handler.method().getParameterTypes()[0].isInstance(event)) {
				try {
					handler.method().invoke(handler.listener(), event);
				} catch(InvocationTargetException | IllegalAccessException e) {
					System.err.println("Could not pass " + event.getClass().getSimpleName() + " to " + handler.method());
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void registerEvents(Listener listener, Plugin plugin) {
		for(Method method : listener.getClass().getMethods()) {
			EventHandler annotation = method.getAnnotation(EventHandler.class);
			if(annotation != null && method.getParameterCount() == 1) {
				handlers.add(new Handler(plugin, annotation.priority(), listener, method));
			}
		}
	}

	/** What HandlerList.unregisterAll(plugin) does: drops each handler the plugin registered. */
	public void unregisterAll(Plugin plugin) {
		handlers.removeIf(handler -> handler.plugin() == plugin);
	}

	@Override
	public Collection<? extends Player> getOnlinePlayers() {
		return new ArrayList<StandInPlayer>(players);
	}

	@Override
	public Player getPlayer(String name) {
		// Only an exact, case-insensitive name matches here, where Bukkit's getPlayer(String) also
		// falls back to the online player whose name best matches as a prefix.
		for(StandInPlayer p : players) {
			if(p.getName().equalsIgnoreCase(name)) {
				return p;
			}
		}
		return null;
	}

	@Override
	public ScoreboardManager getScoreboardManager() {
		return this;
	}

	@Override
	public PluginManager getPluginManager() {
		return this;
	}

	@Override
	public Scoreboard getMainScoreboard() {
		return mainScoreboard;
	}

	@Override
	public Scoreboard getNewScoreboard() {
		return new StandInScoreboard();
	}

	/** Arguments: the plugin jar, then the server's folder (the current one when left out). */
	public static void main(String[] args) throws Exception {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
		StandInServer server = new StandInServer(new File(args.length > 1 ? args[1] : "."));
		server.load(new File(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while((line = in.readLine()) != null && !line.equals("stop")) {
			server.run(line);
		}
		server.stop();
	}
}
