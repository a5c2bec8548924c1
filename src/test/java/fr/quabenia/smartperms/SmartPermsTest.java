/*
 * Drives the SmartPerms plugin end to end through StandInServer. Each test gets a new server
 * folder, loads the plugin's compiled classes, feeds console and player lines through run, then
 * checks either the printed lines or settings.yml as read back from disk. Each printed line starts
 * with a tag for where it went, such as "[to console]", "[to Alice]", "[list]", "[chat]" or
 * "[tab]". The server field and the folder are rebuilt before every test by start. One test also
 * calls start again by hand to restart the plugin over the same folder.
 */
package fr.quabenia.smartperms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

/**
 * Each test starts the stand-in server in a new folder with the plugin loaded from target/classes,
 * then types console lines as the README describes them.
 */
public class SmartPermsTest {

	/**
	 * Head the plugin puts before its success messages, with § color codes as Minecraft chat uses
	 * them. Errors, help and listings in these tests come without it.
	 */
	private static final String PREFIX = "§8[§bSmartPerms§8] ";
	/**
	 * Reply expected when a player lacks the node for a subcommand. The tests use it to show that
	 * a node was taken back or never reached that player.
	 */
	private static final String NO_PERMISSION = "§cYou do not have permission to do that.";

	/**
	 * JUnit gives each test a new empty folder and deletes it afterwards, so settings.yml and
	 * config.yml never carry over from one test to the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StandInServer server;

	/**
	 * Also called by hand after server.stop() in the restart test, which builds a second server
	 * over the same folder and its saved files.
	 */
	@Before
	public void start() throws Exception {
		server = new StandInServer(folder.getRoot());
		// Loads the plugin from the build output, so the classes must be compiled before the tests
		// run. The data folder ends up at plugins/SmartPerms under the root, which is where
		// settingsFile looks.
		server.load(new File("target/classes"));
	}

	/** Runs the lines and gives back what the last one printed. */
	private List<String> run(String... lines) {
		// Starts empty, so run with no lines returns an empty list.
		List<String> out = new ArrayList<String>();
		for(String line : lines) {
			// Each call replaces out, so what earlier lines printed, such as joins, is dropped.
			// For example, run("join Alice", "list") gives back only the [list] lines.
			out = server.run(line);
		}
		return out;
	}

	private File settingsFile() {
		return new File(folder.getRoot(), "plugins/SmartPerms/settings.yml");
	}

	/**
	 * Reads the file from disk again on every call, so each assertion sees what the plugin last
	 * saved rather than a cached copy.
	 */
	private YamlConfiguration settings() {
		return YamlConfiguration.loadConfiguration(settingsFile());
	}

	@Test
	public void enableWritesStarterGroupsAndDisableClearsRanks() throws Exception {
		assertTrue(new File(folder.getRoot(), "plugins/SmartPerms/config.yml").exists());
		// The keys come back in file order, so this checks that the starter groups were written as
		// Player, Moderator, Admin, Owner. The order list checked next runs the other way round.
		assertEquals(Arrays.asList("Player", "Moderator", "Admin", "Owner"), new ArrayList<String>(settings().getConfigurationSection("config.groups").getKeys(false)));
		assertTrue(settings().getBoolean("config.groups.Player.default"));
		assertEquals(Arrays.asList("Owner", "Admin", "Moderator", "Player"), settings().getStringList("config.settings.order"));
		assertEquals("[to console] §7There are §b4 §7groups:", run("smartperms group list").get(0));

		run("join Alice");
		// Rank is loaded through the plugin's own class loader. A class from another loader could
		// be a separate class with its own static field. getField works here because ranks is
		// public.
		Field ranks = server.getPlugin().getClass().getClassLoader().loadClass("fr.quabenia.smartperms.team.Rank").getField("ranks");
		assertNotNull(ranks.get(null));
		server.stop();
		// Stopping the server disables the plugin, and that step is expected to set the static
		// ranks map to null. The non-null check before it shows the field was filled once Alice
		// joined.
		assertNull(ranks.get(null));
	}

	@Test
	public void restartKeepsAnEditedConfigAndTheGroupsLeft() throws Exception {
		// Owner is deleted before the restart, so the check afterwards shows that the groups left
		// are read back rather than the starter set being written again.
		run("sp delgroup Owner");
		server.stop();
		File config = new File(folder.getRoot(), "plugins/SmartPerms/config.yml");
		YamlConfiguration messages = YamlConfiguration.loadConfiguration(config);
		// The hand-edited reply must outlive the restart. The plugin has to keep the existing
		// config.yml and answer sp reload with the commands.reload text exactly as written.
		messages.set("commands.reload", "Done.");
		messages.save(config);

		start();
		assertEquals(Arrays.asList("[to console] Done."), run("sp reload"));
		assertFalse(settings().contains("config.groups.Owner"));
	}

	@Test
	public void joinMovesAPlayerOfAnUndefinedGroupToTheDefaultOneAndGrantsItsNodes() throws Exception {
		YamlConfiguration edited = settings();
		// Gone is not one of the groups, so Carol is expected to be moved to the default group,
		// Player, when she joins.
		edited.set("config.users.Carol.Gone", "");
		// An empty map under Dave's name gives him no group at all. The last assertion expects him
		// to get the default group's nodes on join anyway.
		edited.set("config.users.Dave", new HashMap<String, Object>());
		// &s is expected to turn into a space, so the tag reads "§7[P] " in front of the name, as
		// the list check shows.
		edited.set("config.groups.Player.prefix", "&7[P]&s");
		edited.set("config.groups.Player.permissions", Arrays.asList("smartperms.grouplist.view"));
		edited.save(settingsFile());
		// The plugin did not make this team. The check afterwards expects the plugin's own team
		// handling to leave it on the main scoreboard.
		server.getMainScoreboard().registerNewTeam("other");

		// Bob joins before the reload and Carol after it, so both the first load and a reloaded
		// settings file are exercised.
		run("join Bob", "sp reload", "join Carol");
		assertEquals(Arrays.asList("Player"), new ArrayList<String>(settings().getConfigurationSection("config.users.Carol").getKeys(false)));
		assertEquals(Arrays.asList("[list] §7[P] Bob", "[list] §7[P] Carol"), run("list"));
		assertEquals("[to Carol] §7There are §b4 §7groups:", run("Carol: /sp group list").get(0));
		assertNotNull(server.getMainScoreboard().getTeam("other"));
		assertEquals("[to Dave] §7There are §b4 §7groups:", run("join Dave", "Dave: /sp group list").get(0));
	}

	@Test
	public void chatFollowsTheGroupFormat() {
		run("join Alice", "join Bob", "sp useradd Alice Admin", "sp chat Admin &c%player%:&s%msg%");
		// "Alice: R&D" comes out as "§cAlice: R&D ". This shows that & inside the message is not
		// read as a color code, while &s in the format still becomes a space.
		assertEquals(Arrays.asList("[chat] §cAlice: R&D "), run("Alice: R&D"));
		// Bob stays in Player, which has no chat format set. His expected line uses another
		// layout: §7, then the name, " > " and §f before the message.
		assertEquals(Arrays.asList("[chat] §7Bob > §fhi"), run("Bob: hi"));
		// The chat event builds the shown line with String.format. A % in the message must
		// therefore go in as an argument rather than into the pattern, or formatting would fail.
		assertEquals(Arrays.asList("[chat] §7Bob > §f100% sure"), run("Bob: 100% sure"));
	}

	@Test
	public void helpAnswersNoWordOrOneWordOtherThanReload() {
		List<String> help = run("sp");
		// Thirteen help lines are expected. The same list comes back for no word, a single unknown
		// word, a subcommand that is short of its arguments, and an unknown subcommand with extra
		// words.
		assertEquals(13, help.size());
		assertEquals("[to console] §b/sp addgroup <group> <true|false> §7- create a group, true makes it the default", help.get(0));
		assertEquals(help, run("sp list"));
		assertEquals(help, run("join Alice", "sp useradd Alice"));
		assertEquals(help, run("sp foo a b c"));
	}

	@Test
	public void reloadAppliesAHandEditOfSettings() throws Exception {
		run("join Alice");
		YamlConfiguration edited = settings();
		// Player gets smartperms.group.addgroup and Alice's entry is emptied, both by hand. For
		// the later addgroup to succeed, reload must read the file again and grant the nodes to
		// players already online.
		edited.set("config.groups.Player.permissions", Arrays.asList("smartperms.group.addgroup"));
		edited.set("config.users.Alice", new HashMap<String, Object>());
		edited.save(settingsFile());
		assertEquals(Arrays.asList("[to console] §aSmartPerms reloaded."), run("sp reload"));
		assertEquals(Arrays.asList("[to Alice] " + PREFIX + "§aThe group VIP has been created."), run("Alice: /sp addgroup VIP false"));
	}

	@Test
	public void groupListNamesEachGroup() {
		// A count line comes first, then each group in file order.
		assertEquals(Arrays.asList("[to console] §7There are §b4 §7groups:", "[to console] §7- §bPlayer", "[to console] §7- §bModerator", "[to console] §7- §bAdmin", "[to console] §7- §bOwner"), run("sp group list"));
	}

	@Test
	public void addgroupCreatesTheGroupAndTrueMakesItTheDefault() {
		// true makes VIP the default, and the checks that follow show Player loses the flag, so
		// only one group is default. A new group starts with tabpriority "1".
		assertEquals(Arrays.asList("[to console] " + PREFIX + "§aThe group VIP has been created."), run("sp addgroup VIP true"));
		assertTrue(settings().getBoolean("config.groups.VIP.default"));
		assertFalse(settings().getBoolean("config.groups.Player.default"));
		assertEquals("1", settings().getString("config.groups.VIP.tabpriority"));

		assertEquals(Arrays.asList("[to console] §cThe group Admin already exists."), run("sp addgroup Admin false"));
		// Only the exact words true and false are accepted. yes is refused and nothing is written.
		assertEquals(Arrays.asList("[to console] §cThe last word must be true or false."), run("sp addgroup Staff yes"));
		assertFalse(settings().contains("config.groups.Staff"));
	}

	@Test
	public void delgroupMovesMembersToTheDefaultGroupAndSwapsTheirNodes() {
		// Alice, in Admin, holds permissions.view. Once Admin is deleted she must fall back to
		// Player and hold grouplist.view instead, so deletion takes away the old group's nodes and
		// grants the default group's.
		run("join Alice", "sp addpermission Admin smartperms.group.permissions.view", "sp addpermission Player smartperms.grouplist.view", "sp useradd Alice Admin");
		assertEquals(Arrays.asList("[to console] " + PREFIX + "§aThe group Admin has been deleted."), run("sp delgroup Admin"));
		assertFalse(settings().contains("config.groups.Admin"));
		assertTrue(settings().contains("config.users.Alice.Player"));
		assertEquals(Arrays.asList("[to Alice] " + NO_PERMISSION), run("Alice: /sp permissions Player"));
		// Three groups now that Admin is gone, and her new Player node lets her list them.
		assertEquals("[to Alice] §7There are §b3 §7groups:", run("Alice: /sp group list").get(0));

		assertEquals(Arrays.asList("[to console] §cThe default group cannot be deleted."), run("sp delgroup Player"));
		assertEquals(Arrays.asList("[to console] §cThe group Admin does not exist."), run("sp delgroup Admin"));
	}

	@Test
	public void defaultMakesTheGroupTheDefaultOne() {
		assertEquals(Arrays.asList("[to console] " + PREFIX + "§aThe group Moderator is now the default group."), run("sp default Moderator true"));
		assertTrue(settings().getBoolean("config.groups.Moderator.default"));
		assertFalse(settings().getBoolean("config.groups.Player.default"));

		// The word is matched case by case, so TRUE is refused.
		assertEquals(Arrays.asList("[to console] §cThe last word must be true or false."), run("sp default Admin TRUE"));
		// Passing false for the group that is already default is refused rather than clearing the
		// flag.
		assertEquals(Arrays.asList("[to console] §cThis group is already the default group."), run("sp default Moderator false"));
		assertEquals(Arrays.asList("[to console] §cThe group Staff does not exist."), run("sp default Staff true"));
	}

	@Test
	public void addpermissionGrantsTheNodeToOnlineMembers() {
		run("join Alice", "sp addpermission Admin smartperms.grouplist.view");
		// The node went to Admin while Alice is in Player, so it must not reach her.
		assertEquals(Arrays.asList("[to Alice] " + NO_PERMISSION), run("Alice: /sp group list"));
		assertEquals(Arrays.asList("[to console] " + PREFIX + "§aThe permission smartperms.grouplist.view has been added to Player."), run("sp addpermission Player smartperms.grouplist.view"));
		assertEquals("[to Alice] §7There are §b4 §7groups:", run("Alice: /sp group list").get(0));
		run("sp addpermission Player smartperms.grouplist.view");
		// Each starter group's permissions list is expected to begin with an empty entry. The node
		// lands second, and a second add of the same node stores no copy.
		assertEquals(Arrays.asList("", "smartperms.grouplist.view"), settings().getStringList("config.groups.Player.permissions"));
	}

	@Test
	public void delpermissionTakesTheNodeBackEvenAfterAReload() {
		// The node is granted before sp reload and removed after it. Alice losing it depends on
		// the grant made before the reload still being found afterwards.
		run("join Alice", "sp addpermission Player smartperms.grouplist.view", "sp reload");
		assertEquals(Arrays.asList("[to console] " + PREFIX + "§aThe permission smartperms.grouplist.view has been removed from Player."), run("sp delpermission Player smartperms.grouplist.view"));
		assertEquals(Arrays.asList("[to Alice] " + NO_PERMISSION), run("Alice: /sp group list"));
		assertEquals(Arrays.asList(""), settings().getStringList("config.groups.Player.permissions"));
	}

	@Test
	public void permissionsListsTheNodesOfTheGroup() {
		run("sp addpermission Admin a.b");
		// Admin's list also shows the leading empty entry, as an empty "- " line.
		assertEquals(Arrays.asList("[to console] §7Permissions of §bAdmin§7:", "[to console] §7- §b", "[to console] §7- §ba.b"), run("sp permissions Admin"));
		assertEquals(Arrays.asList("[to console] §cThe group Staff does not exist."), run("sp permissions Staff"));
	}

	@Test
	public void prefixRedrawsTheTagOfEachMember() {
		run("join Alice", "join Bob", "sp useradd Alice Admin");
		// &s shows as a space in both the echoed prefix and the tag. Bob, still in Player, shows
		// with no tag at all.
		assertEquals(Arrays.asList("[to console] " + PREFIX + "§aThe prefix of Admin is now §c[Admin] "), run("sp prefix Admin &c[Admin]&s"));
		assertEquals(Arrays.asList("[list] §c[Admin] Alice", "[list] Bob"), run("list"));
		// A prefix containing a space spans two words of the command, which must be joined back
		// together.
		run("sp prefix Admin &c[Big Boss]");
		assertEquals("[list] §c[Big Boss] Alice", run("list").get(0));
	}

	@Test
	public void suffixRedrawsTheTagOfEachMember() {
		run("join Alice", "sp useradd Alice Admin");
		assertEquals(Arrays.asList("[to console] " + PREFIX + "§aThe suffix of Admin is now §7*"), run("sp suffix Admin &7*"));
		assertEquals(Arrays.asList("[list] Alice§7*"), run("list"));
	}

	@Test
	public void chatStoresTheFormatAndPreviewsIt() {
		// The preview puts CONSOLE in place of %player% and "Lorem ipsum" in place of %msg%. The
		// stored format keeps a trailing space after the words it was joined from.
		assertEquals(Arrays.asList("[to console] " + PREFIX + "§aThe chat format of Admin is now: §cCONSOLE: Lorem ipsum "), run("sp chat Admin &c%player%: %msg%"));
		assertEquals("&c%player%: %msg% ", settings().getString("config.groups.Admin.chatformat"));
		assertEquals(Arrays.asList("[to console] §cThe group Staff does not exist."), run("sp chat Staff a b"));
	}

	@Test
	public void useraddMovesThePlayerAndSwapsNodes() {
		run("join Alice", "join Bob", "sp addpermission Player smartperms.grouplist.view", "sp addpermission Admin smartperms.group.useradd", "sp prefix Admin &c[A]");
		// The moved player is told first, then the sender.
		assertEquals(Arrays.asList("[to Alice] " + PREFIX + "§aYou have been put in the group Admin by CONSOLE.", "[to console] " + PREFIX + "§aAlice is now in the group Admin."), run("sp useradd Alice Admin"));
		assertEquals(Arrays.asList("[list] §c[A]Alice", "[list] Bob"), run("list"));
		// Leaving Player takes grouplist.view away from Alice.
		assertEquals(Arrays.asList("[to Alice] " + NO_PERMISSION), run("Alice: /sp group list"));
		// Alice now holds smartperms.group.useradd from Admin and may move herself. Moving oneself
		// gets a different reply.
		assertEquals(Arrays.asList("[to Alice] " + PREFIX + "§aYou are now in the group Moderator."), run("Alice: /sp useradd Alice Moderator"));
		// Moving replaces the user's entry, so only one group key is left.
		assertEquals(Arrays.asList("Moderator"), new ArrayList<String>(settings().getConfigurationSection("config.users.Alice").getKeys(false)));

		assertEquals(Arrays.asList("[to console] §cBob is already in the group Player."), run("sp useradd Bob Player"));
		assertEquals(Arrays.asList("[to console] §cThe group Staff does not exist."), run("sp useradd Bob Staff"));
		// Even with the group word missing, an offline name gets this error rather than the help.
		assertEquals(Arrays.asList("[to console] §cThe player Carl is not online."), run("sp useradd Carl"));
		assertEquals(Arrays.asList("[to console] §cThe player Carl is not online."), run("sp useradd Carl Admin"));
	}

	@Test
	public void userdelSendsThePlayerBackToTheDefaultGroup() {
		run("join Alice", "join Bob", "sp addpermission Admin smartperms.group.addgroup", "sp useradd Alice Admin", "sp useradd Bob Admin");
		// userdel names the group to leave and sends the player to the default group. The player
		// is told first, then the sender.
		assertEquals(Arrays.asList("[to Alice] " + PREFIX + "§aYou have been sent back to the group Player by CONSOLE.", "[to console] " + PREFIX + "§aThe group Player is now the group of Alice."), run("sp userdel Alice Admin"));
		assertEquals(Arrays.asList("Player"), new ArrayList<String>(settings().getConfigurationSection("config.users.Alice").getKeys(false)));
		assertEquals(Arrays.asList("[to Alice] " + NO_PERMISSION), run("Alice: /sp addgroup X false"));
		// Bob is still in Admin, so he keeps its node while Alice has lost it.
		assertEquals(Arrays.asList("[to Bob] " + PREFIX + "§aThe group X has been created."), run("Bob: /sp addgroup X false"));

		assertEquals(Arrays.asList("[to console] §cAlice is not in the group Admin."), run("sp userdel Alice Admin"));
		assertEquals(Arrays.asList("[to console] §cAlice is in the default group and cannot be removed from it."), run("sp userdel Alice Player"));
		run("sp addpermission Player smartperms.group.userdel");
		// Once Player holds smartperms.group.userdel, Alice gets past the permission check and
		// reaches the online check.
		assertEquals(Arrays.asList("[to Alice] §cThe player Carl is not online."), run("Alice: /sp userdel Carl Player"));
		assertEquals(Arrays.asList("[to console] §cThe player Carl is not online."), run("sp userdel Carl Admin"));
	}

	@Test
	public void tabCompletesSubcommandsGroupsPlayersAndWords() {
		run("join Alice", "join Bob");
		// Completions that match the typed start are printed joined by single spaces, here in
		// alphabetical order.
		assertEquals(Arrays.asList("[tab] default delgroup delpermission"), run("tab sp de"));
		assertEquals(Arrays.asList("[tab] list"), run("tab Alice: /sp group "));
		// Matching ignores case, so "a" offers Admin.
		assertEquals(Arrays.asList("[tab] Admin"), run("tab sp prefix a"));
		assertEquals(Arrays.asList("[tab] Alice Bob"), run("tab sp useradd "));
		assertEquals(Arrays.asList("[tab] false true"), run("tab sp addgroup VIP "));
		// For the permission argument a quoted placeholder is offered rather than real nodes.
		assertEquals(Arrays.asList("[tab] 'your permission'"), run("tab sp addpermission Admin "));
	}
}
