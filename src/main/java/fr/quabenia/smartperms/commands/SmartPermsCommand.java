/*
 * Runs the plugin's one admin command and its tab completion for managing groups, their tags, chat
 * formats, permissions and members. onCommand picks a branch first by how many arguments there
 * are, then by the first argument. Each branch checks its own permission node and checks the group
 * or the online player against the ranks file. It then writes through the ranks file, moves
 * permissions on the affected players and refreshes scoreboards. Message text comes from the
 * plugin's main configuration through s, and group names are read again from "config.groups" on
 * every command and every completion.
 */
package fr.quabenia.smartperms.commands;

import fr.quabenia.smartperms.SmartPerms;
import fr.quabenia.smartperms.file.RanksFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

/**
 * Serves as both the executor and the tab completer. The field initialisers call
 * SmartPerms.getInstance() during construction, so the plugin instance and its ranks file must
 * already exist when this object is created.
 */
public class SmartPermsCommand implements CommandExecutor, TabCompleter {

    /**
     * The ranks file as it was when this object was built. The userdel branch uses it for
     * updatePlayers and onTabComplete uses it to read group names; the other branches fetch the
     * ranks file from the plugin instance on each use.
     */
    RanksFile cfg = SmartPerms.getInstance().getRanksFile();

    /**
     * Static, so it is taken once when the class is first initialised and shared by every
     * instance. Both s and sendHelpMsg read message text from it.
     */
    private static FileConfiguration config = SmartPerms.getInstance().getConfig();
    /**
     * Set only when the command sender is a Player. A console sender leaves it holding whatever an
     * earlier call stored, or null if no player has run the command yet.
     */
    private Player p;
    /**
     * A list of group names taken once at construction. onCommand and onTabComplete each build
     * their own local list with the same name, so those methods never read this field.
     */
    private List<String> groups = SmartPerms.getInstance().getRanksFile().getGroups();

    /**
     * Sends the no-permission message without the prefix and returns true. Callers can then write
     * "return noPermission(p)" in one step, and Bukkit does not print the command's usage line.
     */
    public boolean noPermission(Player p){
        p.sendMessage(s("commands.no-permission"));
        return true;
    }

    /**
     * Reads a message by its path in the main config and replaces every & with §, the marker the
     * game uses for colour codes, so "&cNo" becomes "§cNo". If the key is absent, getString
     * returns null and the replace call throws.
     */
    public String s(String key){
        return config.getString(key).replace("&", "§");
    }

    /**
     * Branches are checked in this order: reload with one argument, help for zero or one argument,
     * then more than three, exactly two and exactly three. Every handled case returns true,
     * including refusals. A two-argument call that matches no subcommand returns false, and Bukkit
     * then shows the usage from the plugin description.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player) {
            p = (Player) sender;
        }
        // Rebuilt on every call, so a group added or deleted since construction is seen right
        // away. getKeys(false) returns only the direct children of "config.groups", which are the
        // group names, not their nested settings.
        List<String> groups = new ArrayList<String>();
        ConfigurationSection cs = SmartPerms.getInstance().getRanksFile().getConfigurationSection("config.groups");
        for (String groupKey : cs.getKeys(false)) {
            groups.add(groupKey);
        }
        // Only success messages get this prefix. Error and refusal messages are sent without it.
        String prefix = s("messaging.prefix");
        // Reload is tested before the general one-argument case, because otherwise "reload" would
        // fall into the help branch below.
        if(args.length == 1 && args[0].equalsIgnoreCase("reload")){
            if (!sender.hasPermission("smartperms.reload")) {
                return noPermission(p);
            }
            sender.sendMessage(s("commands.reload"));
            SmartPerms.getInstance().reloadPlugin();
            return true;
        }
        else if(args.length == 0 || args.length == 1){
            sendHelpMsg(sender);
            return true;
        }
        else if(args.length > 3){
            if(args[0].equalsIgnoreCase("chat")){
                if(!sender.hasPermission("smartperms.chatformat.change")){
                    return noPermission(p);
                }
                String groupName = args[1];
                String msg = "";
                // Each argument from index 2 is appended followed by one space.
                // ["chat","vip","&a%player%:","%msg%"] becomes "&a%player%: %msg% ", trailing
                // space included, and is stored exactly like that.
                for(int i = 2; i < args.length; i++){
                    msg += args[i] + " ";
                }
                if(groups.contains(groupName)){
                    SmartPerms.getInstance().getRanksFile().setChatFormat(groupName, msg);
                    // The preview replaces &s before &, so "&s" becomes a space rather than "§s".
                    // It then shows %player% as the sender's name and %msg% as sample filler text.
                    // Only the preview is changed; the format passed to setChatFormat keeps its
                    // raw codes.
                    sender.sendMessage(prefix + s("commands.chat.success").replace("{group}", groupName).replace("{format}", msg.replace("&s", " ").replace("&", "§").replace("%player%", sender.getName()).replace("%msg%", "Lorem ipsum")));
                    return true;
                }
                else{
                    sender.sendMessage(s("commands.not-created").replace("{group}", groupName));
                    return true;
                }
            }
            else if(args[0].equalsIgnoreCase("prefix")){
                if(!sender.hasPermission("smartperms.prefix.change")){
                    return noPermission(p);
                }
                String groupName = args[1];
                String msg = "";
                for(int i = 2; i < args.length; i++){
                    msg += args[i] + " ";
                }
                if(groups.contains(groupName)){
                    SmartPerms.getInstance().getRanksFile().setPrefix(groupName, msg);
                    // For each member of the group, the member's stored data is refreshed, then
                    // their own scoreboard, then their entry on every online player's scoreboard.
                    // The work grows as the number of members times the number of online players.
                    for(Player groupPlayer : SmartPerms.getInstance().getRanksFile().getGroupPlayers(groupName)){
                        SmartPerms.getInstance().getRanksFile().updatePlayers(groupPlayer);
                        SmartPerms.getInstance().updateScoreboard(groupPlayer);
                        for(Player all : Bukkit.getOnlinePlayers()){
                            SmartPerms.getInstance().updateScoreboard(all, groupPlayer);
                        }
                    }
                    // Same preview rules as the chat branch. Here the raw text, with its trailing
                    // space, has already been stored with setPrefix.
                    sender.sendMessage(prefix + s("commands.prefix.success").replace("{group}", groupName).replace("{format}", msg.replace("&s", " ").replace("&", "§").replace("%player%", sender.getName()).replace("%msg%", "Lorem ipsum")));
                    return true;
                }
                else{
                    sender.sendMessage(s("commands.not-created").replace("{group}", groupName));
                    return true;
                }
            }
            else if(args[0].equalsIgnoreCase("suffix")){
                if(!sender.hasPermission("smartperms.suffix.change")){
                    return noPermission(p);
                }
                String groupName = args[1];
                String msg = "";
                for(int i = 2; i < args.length; i++){
                    msg += args[i] + " ";
                }
                if(groups.contains(groupName)){
                    // Same flow as the prefix branch, but writes the suffix.
                    SmartPerms.getInstance().getRanksFile().setSuffix(groupName, msg);
                    for(Player groupPlayer : SmartPerms.getInstance().getRanksFile().getGroupPlayers(groupName)){
                        SmartPerms.getInstance().getRanksFile().updatePlayers(groupPlayer);
                        SmartPerms.getInstance().updateScoreboard(groupPlayer);
                        for(Player all : Bukkit.getOnlinePlayers()){
                            SmartPerms.getInstance().updateScoreboard(all, groupPlayer);
                        }
                    }
                    // Unlike the prefix branch with more than three arguments, this one also turns
                    // &s into a space in the message template itself, before {format} is filled
                    // in.
                    sender.sendMessage(prefix + s("commands.suffix.success").replace("{group}", groupName).replace("&s", " ").replace("{format}", msg.replace("&s", " ").replace("&", "§").replace("%player%", sender.getName()).replace("%msg%", "Lorem ipsum")));
                    return true;
                }
                else{
                    sender.sendMessage(s("commands.not-created").replace("{group}", groupName));
                    return true;
                }

            }
            else{
                // Any other first word with more than three arguments shows help instead of
                // returning false.
                sendHelpMsg(sender);
                return true;
            }
        }
        else if (args.length == 2){
            // Matches only "group list". The count comes from the list built from the ranks file
            // at the start of this call.
            if(args[0].equalsIgnoreCase("group") && args[1].equalsIgnoreCase("list")){
                if(!sender.hasPermission("smartperms.grouplist.view")){
                    return noPermission(p);
                }
                sender.sendMessage(s("commands.grouplist.main").replace("{groups}", groups.size() + ""));
                for(String group : groups){
                    sender.sendMessage(s("commands.grouplist.groups").replace("{group}", group));
                }
                return true;
            }

            else if(args[0].equalsIgnoreCase("useradd")){
                if(!sender.hasPermission("smartperms.group.useradd")){
                    return noPermission(p);
                }
                if(Bukkit.getPlayer(args[1]) == null){
                    sender.sendMessage(s("commands.not-online").replace("{player}", args[1]));
                    return true;
                }
                sendHelpMsg(sender);
                return true;
            }
            else if(args[0].equalsIgnoreCase("userdel")){
                if(!sender.hasPermission("smartperms.group.userdel")){
                    return noPermission(p);
                }
                if(Bukkit.getPlayer(args[1]) == null){
                    sender.sendMessage(s("commands.not-online").replace("{player}", args[1]));
                    return true;
                }
                sendHelpMsg(sender);
                return true;
            }
            else if(args[0].equalsIgnoreCase("delgroup")){
                if(!sender.hasPermission("smartperms.group.delgroup")){
                    return noPermission(p);
                }
                String groupName = args[1];
                // existGroup is used here instead of the local list, so this check reads the ranks
                // file directly.
                if(!SmartPerms.getInstance().getRanksFile().existGroup(groupName)){
                    sender.sendMessage(s("commands.not-created").replace("{group}", groupName));
                    return true;
                }
                // The current default group cannot be deleted, since its members would have
                // nowhere to fall back to.
                if(groupName.equals(SmartPerms.getInstance().getRanksFile().getDefaultGroup())){
                    sender.sendMessage(s("commands.not-default"));
                    return true;
                }
                else{
                    // Each member is moved to the default group and loses each permission the
                    // deleted group granted.
                    for(Player all : SmartPerms.getInstance().getRanksFile().getGroupPlayers(groupName)){
                        SmartPerms.getInstance().getRanksFile().addUserGroup(all, SmartPerms.getInstance().getRanksFile().getDefaultGroup());
                        for(String permission : SmartPerms.getInstance().getRanksFile().getGroupPermissions(groupName)){
                            SmartPerms.getInstance().getRanksFile().removePermission(all, permission);

                        }

                    }
                    // Every default-group member, including the players just moved, is granted the
                    // default group's permissions. removeGroup runs only after this, so the loops
                    // above can still read the deleted group's members and permissions.
                    for(Player all : SmartPerms.getInstance().getRanksFile().getGroupPlayers(SmartPerms.getInstance().getRanksFile().getDefaultGroup())){
                        for(String permission : SmartPerms.getInstance().getRanksFile().getGroupPermissions(SmartPerms.getInstance().getRanksFile().getDefaultGroup())){
                            SmartPerms.getInstance().getRanksFile().addPermission(all, permission);
                        }
                    }

                   sender.sendMessage(prefix + s("commands.delgroup.success").replace("{group}", groupName));
                    SmartPerms.getInstance().getRanksFile().removeGroup(groupName);
                    return true;
                }
            }
            else if(args[0].equalsIgnoreCase("permissions")){
                if(!sender.hasPermission("smartperms.group.permissions.view")){
                    return noPermission(p);
                }
                String groupName = args[1];
                if(!SmartPerms.getInstance().getRanksFile().existGroup(groupName)){
                    sender.sendMessage(s("commands.not-created").replace("{group}", groupName));
                    return true;
                }
                else {
                    // A group with no permissions gets its own message instead of an empty header.
                    List<String> perms = SmartPerms.getInstance().getRanksFile().getGroupPermissions(groupName);
                    if (perms.size() == 0) {
                        sender.sendMessage(s("commands.permissions.no-group-permissions"));
                        return true;
                    } else {
                        sender.sendMessage(s("commands.permissions.main").replace("{group}", groupName));
                        for (String perm : perms) {
                            sender.sendMessage(s("commands.permissions.permissions").replace("{permissions}", perm));
                        }
                        return true;
                    }
                }
            }
        }
        else if(args.length == 3){
            if(args[0].equalsIgnoreCase("prefix")){
                if(!sender.hasPermission("smartperms.prefix.change")){
                    return noPermission(p);
                }
                String groupName = args[1];
                String msg = args[2];
                if(groups.contains(groupName)){
                    // Unlike the branch for more than three arguments, the prefix is stored with
                    // &s already turned into spaces.
                    SmartPerms.getInstance().getRanksFile().setPrefix(groupName, msg.replace("&s", " "));
                    for(Player groupPlayer : SmartPerms.getInstance().getRanksFile().getGroupPlayers(groupName)){
                        SmartPerms.getInstance().getRanksFile().updatePlayers(groupPlayer);
                        SmartPerms.getInstance().updateScoreboard(groupPlayer);
                        for(Player all : Bukkit.getOnlinePlayers()){
                            SmartPerms.getInstance().updateScoreboard(all, groupPlayer);
                        }
                    }
                    sender.sendMessage(prefix + s("commands.prefix.success").replace("{group}", groupName).replace("&s", " ").replace("{format}", msg.replace("&s", " ").replace("&", "§").replace("%player%", sender.getName()).replace("%msg%", "Lorem ipsum")));
                    return true;
                }
                else{
                    sender.sendMessage(s("commands.not-created").replace("{group}", groupName));
                    return true;
                }
            }
            else if(args[0].equalsIgnoreCase("suffix")){
                if(!sender.hasPermission("smartperms.suffix.change")){
                    return noPermission(p);
                }
                String groupName = args[1];
                String msg = args[2];
                if(groups.contains(groupName)){
                    // Same as the prefix branch above: &s becomes a space before the suffix is
                    // stored.
                    SmartPerms.getInstance().getRanksFile().setSuffix(groupName, msg.replace("&s", " "));
                    for(Player groupPlayer : SmartPerms.getInstance().getRanksFile().getGroupPlayers(groupName)){
                        SmartPerms.getInstance().getRanksFile().updatePlayers(groupPlayer);
                        SmartPerms.getInstance().updateScoreboard(groupPlayer);
                        for(Player all : Bukkit.getOnlinePlayers()){
                            SmartPerms.getInstance().updateScoreboard(all, groupPlayer);
                        }
                    }
                    sender.sendMessage(prefix + s("commands.suffix.success").replace("{group}", groupName).replace("&s", " ").replace("{format}", msg.replace("&s", " ").replace("&", "§").replace("%player%", sender.getName()).replace("%msg%", "Lorem ipsum")));
                    return true;
                }
                else{
                    sender.sendMessage(s("commands.not-created").replace("{group}", groupName));
                    return true;
                }

            }
            else if(args[0].equalsIgnoreCase("chat")){
                if(!sender.hasPermission("smartperms.chatformat.change")){
                    return noPermission(p);
                }
                String groupName = args[1];
                String msg = "";
                // With exactly three arguments this loop runs once, so msg becomes args[2] plus a
                // trailing space. Any &s stays in the stored format and is only replaced in the
                // preview.
                for(int i = 2; i < args.length; i++){
                    msg += args[i] + " ";
                }
                if(groups.contains(groupName)){
                    SmartPerms.getInstance().getRanksFile().setChatFormat(groupName, msg);
                    sender.sendMessage(prefix + s("commands.chat.success").replace("{group}", groupName).replace("&s", " ").replace("{format}", msg.replace("&s", " ").replace("&", "§").replace("%player%", sender.getName()).replace("%msg%", "Lorem ipsum")));
                    return true;
                }
                else{
                    sender.sendMessage(s("commands.not-created").replace("{group}", groupName));
                    return true;
                }

            }
            else if(args[0].equalsIgnoreCase("addpermission")){
                if(!sender.hasPermission("smartperms.group.addpermission")){
                    return noPermission(p);
                }
                String groupName = args[1];
                String permission = args[2];
                if(groups.contains(groupName)){
                    // The success message is sent before anything is checked or written, so it
                    // appears even when the group already had the permission.
                    sender.sendMessage(prefix + s("commands.addpermission.success").replace("{permission}", permission).replace("{group}", groupName));
                    for(Player all : SmartPerms.getInstance().getRanksFile().getGroupPlayers(groupName)){
                        SmartPerms.getInstance().getRanksFile().addPermission(all, permission);
                    }
                    List<String> permissionsGroup = SmartPerms.getInstance().getRanksFile().getGroupPermissions(groupName);
                    // If the permission is already listed, the players have been granted it above
                    // but the file is left as it is.
                    if(permissionsGroup.contains(args[2])){
                        return true;
                    }
                    // The list returned for the group is changed here and then written back in
                    // full under the group's permissions key.
                    permissionsGroup.add(permission);
                    for(Player all : SmartPerms.getInstance().getRanksFile().getGroupPlayers(groupName)){
                        SmartPerms.getInstance().getRanksFile().addPermission(all, permission);
                    }
                    // The key is cleared and saved, then set to the full updated list and saved
                    // again. The file on disk ends up holding the new list.
                    SmartPerms.getInstance().getRanksFile().set("config.groups." + groupName + ".permissions", null);
                    SmartPerms.getInstance().getRanksFile().save();
                    SmartPerms.getInstance().getRanksFile().set("config.groups." + groupName + ".permissions", permissionsGroup);
                    SmartPerms.getInstance().getRanksFile().save();
                    return true;
                }
                else{
                    sender.sendMessage(s("commands.not-created").replace("{group}", groupName));
                    return true;
                }
            }
            else if(args[0].equalsIgnoreCase("delpermission")){
                if(!sender.hasPermission("smartperms.group.delpermission")){
                    return noPermission(p);
                }
                String groupName = args[1];
                String permission = args[2];
                if(groups.contains(groupName)){
                    // As with addpermission, the message and the removal from online members come
                    // before the check against the stored list.
                    sender.sendMessage(prefix + s("commands.delpermission.success").replace("{permission}", permission).replace("{group}", groupName));
                    for(Player all : SmartPerms.getInstance().getRanksFile().getGroupPlayers(groupName)){
                        SmartPerms.getInstance().getRanksFile().removePermission(all, permission);
                    }
                    List<String> permissionsGroup = SmartPerms.getInstance().getRanksFile().getGroupPermissions(groupName);
                    // A permission the group does not list has still been removed from its members
                    // above, but the file is left as it is.
                    if(!permissionsGroup.contains(args[2])){
                        return true;
                    }
                    // List.remove(Object) drops only the first matching entry.
                    permissionsGroup.remove(permission);
                    for(Player all : SmartPerms.getInstance().getRanksFile().getGroupPlayers(groupName)){
                        SmartPerms.getInstance().getRanksFile().removePermission(all, permission);
                    }
                    SmartPerms.getInstance().getRanksFile().set("config.groups." + groupName + ".permissions", null);
                    SmartPerms.getInstance().getRanksFile().save();
                    SmartPerms.getInstance().getRanksFile().set("config.groups." + groupName + ".permissions", permissionsGroup);
                    SmartPerms.getInstance().getRanksFile().save();
                    return true;
                }
                else{
                    sender.sendMessage(s("commands.not-created").replace("{group}", groupName));
                    return true;
                }
            }
            else if(args[0].equalsIgnoreCase("default")){
                // "default <group> true" makes the group the default. "false" only reports status,
                // because the current default cannot be changed from here.
                if(!sender.hasPermission("smartperms.group.setdefault")){
                    return noPermission(p);
                }
                String groupName = args[1];
                if(!groups.contains(groupName)){
                    sender.sendMessage(s("commands.not-created").replace("{group}", groupName));
                    return true;
                }
                boolean defaut = false;
                // Only the exact lowercase words are accepted. Boolean.parseBoolean would also
                // read "TRUE" as true, but this check rejects it first.
                if(!args[2].equals("false") && !args[2].equals("true")){
                    sender.sendMessage(s("commands.default.synthax-default"));
                    return true;
                }
                defaut = Boolean.parseBoolean(args[2]);
                // Whether true or false was given, naming the group that is already the default
                // stops here with a message.
                if (groupName.equals(SmartPerms.getInstance().getRanksFile().getDefaultGroup())) {
                    sender.sendMessage(s("commands.default.default"));
                    return true;
                }
               else {
                    if (defaut) {
                        sender.sendMessage(prefix + s("commands.default.success").replace("{group}", groupName));
                        // The current default is cleared before the new one is set, using these
                        // two ranks-file calls in this order.
                        SmartPerms.getInstance().getRanksFile().removeDefaultGroup();
                        SmartPerms.getInstance().getRanksFile().setDefaultGroup(groupName);
                    }
                    else{
                        // When false is given and isDefaultGroup reports the group is not a
                        // default, the already-false message is sent. Otherwise nothing is sent.
                        if(!SmartPerms.getInstance().getRanksFile().isDefaultGroup(groupName)){
                            sender.sendMessage(s("commands.default.already-false"));
                            return true;
                        }
                    }
                }
                return true;
            }
            // addgroup refuses a name that is already a key under "config.groups". The third
            // argument must be exactly "true" or "false", as with default.
            if(args[0].equalsIgnoreCase("addgroup")){
                if(!sender.hasPermission("smartperms.group.addgroup")){
                    return noPermission(p);
                }
                String groupName = args[1];
                if(groups.contains(groupName)){
                    sender.sendMessage(s("commands.already-created").replace("{group}", groupName));
                    return true;
                }
                boolean defaut = false;
                if(!args[2].equals("false") && !args[2].equals("true")){
                    sender.sendMessage(s("commands.addgroup.synthax-default"));
                    return true;
                }
                defaut = Boolean.parseBoolean(args[2]);
                sender.sendMessage(prefix + s("commands.addgroup.success").replace("{group}", groupName));
                // When the new group is to be the default, the plugin instance clears the existing
                // default before addGroup runs.
                if(defaut){
                    SmartPerms.getInstance().removeDefaultGroup();
                }
                SmartPerms.getInstance().addGroup(groupName, defaut);
                return true;
            }
            else if(args[0].equalsIgnoreCase("useradd")){
                if(!sender.hasPermission("smartperms.group.useradd")){
                    return noPermission(p);
                }
                // Bukkit.getPlayer finds only online players, so an offline target is refused
                // before any lookup in the ranks file.
                if(Bukkit.getPlayer(args[1]) == null){
                    sender.sendMessage(s("commands.not-online").replace("{player}", args[1]));
                    return true;
                }
                // The target's current group is captured before any change, so its permissions can
                // be taken away after the move.
                String userGroup = SmartPerms.getInstance().getRanksFile().getGroup(Bukkit.getPlayer(args[1]));
                if(groups.contains(args[2])){
                    // Moving a player into the group they are already in stops with a message and
                    // changes nothing.
                    if(SmartPerms.getInstance().getRanksFile().getGroup(Bukkit.getPlayer(args[1])).equals(args[2])){
                        sender.sendMessage(s("commands.useradd.already-in-group").replace("{target}", args[1]).replace("{group}", args[2]));
                        return true;
                    }
                    // This compares object identity: it is true only when the sender is the target
                    // Player, and then one self message replaces the two separate ones.
                    if(Bukkit.getPlayer(args[1]) == sender){
                        sender.sendMessage(prefix + s("commands.useradd.sender-self").replace("{group}", args[2]));
                    }
                    else{
                        Bukkit.getPlayer(args[1]).sendMessage(prefix + s("commands.useradd.target-success").replace("{group}", args[2]).replace("{sender}", sender.getName()));
                        sender.sendMessage(prefix + s("commands.useradd.sender-success").replace("{target}", args[1]).replace("{group}", args[2]));
                    }
                    // Old group permissions are removed, the group is changed, then the new
                    // group's permissions are granted. Doing it in this order stops a permission
                    // the two groups share from being lost.
                    for(String permission : SmartPerms.getInstance().getRanksFile().getGroupPermissions(userGroup)){
                        SmartPerms.getInstance().getRanksFile().removePermission(Bukkit.getPlayer(args[1]), permission);
                    }
                    SmartPerms.getInstance().getRanksFile().addUserGroup(Bukkit.getPlayer(args[1]), args[2]);
                    // The users key is built from args[1] as typed, not from the player's own
                    // name, so its letter case follows what the sender entered.
                    SmartPerms.getInstance().getRanksFile().set("config.users." + args[1] + "." + args[2], "");
                    SmartPerms.getInstance().getRanksFile().save();
                    for(String permission : SmartPerms.getInstance().getRanksFile().getGroupPermissions(args[2])){
                        SmartPerms.getInstance().getRanksFile().addPermission(Bukkit.getPlayer(args[1]), permission);
                    }
                    // The target's own scoreboard is refreshed, then the target's entry on every
                    // online player's scoreboard.
                    SmartPerms.getInstance().updateScoreboard(Bukkit.getPlayer(args[1]));
                    for(Player all : Bukkit.getOnlinePlayers()){
                        SmartPerms.getInstance().updateScoreboard(all, Bukkit.getPlayer(args[1]));
                    }
                    return true;
                }
                else{
                    sender.sendMessage(s("commands.not-created").replace("{group}", args[2]));
                    return true;
                }
            }
            else if(args[0].equalsIgnoreCase("userdel")){
                if(!sender.hasPermission("smartperms.group.userdel")){
                    return noPermission(p);
                }
                if(Bukkit.getPlayer(args[1]) == null){
                    sender.sendMessage(s("commands.not-online").replace("{player}", args[1]));
                    return true;
                }
                String userGroup = SmartPerms.getInstance().getRanksFile().getGroup(Bukkit.getPlayer(args[1]));
                if(groups.contains(args[2])){
                    // The group named must be the target's current group. The default group is
                    // refused because removing someone from it leaves no group to fall back to.
                    if(!SmartPerms.getInstance().getRanksFile().getGroup(Bukkit.getPlayer(args[1])).equals(args[2])){
                        sender.sendMessage(s("commands.userdel.not-in-group").replace("{target}", args[1]).replace("{group}", args[2]));
                        return true;
                    }
                    if(SmartPerms.getInstance().getRanksFile().getGroup(Bukkit.getPlayer(args[1])).equals(SmartPerms.getInstance().getRanksFile().getDefaultGroup())){
                        sender.sendMessage(s("commands.userdel.cannot-remove-default").replace("{target}", args[1]));
                        return true;
                    }
                    if(Bukkit.getPlayer(args[1]) == sender){
                        // When the sender targets themself, the useradd self message is reused,
                        // filled in with the default group's name.
                        sender.sendMessage(prefix + s("commands.useradd.sender-self").replace("{group}", SmartPerms.getInstance().getRanksFile().getDefaultGroup()));
                    }
                    else{
                        Bukkit.getPlayer(args[1]).sendMessage(prefix + s("commands.userdel.target-success").replace("{default}", SmartPerms.getInstance().getRanksFile().getDefaultGroup()).replace("{sender}", sender.getName()));
                        sender.sendMessage(prefix + s("commands.userdel.sender-success").replace("{default}", SmartPerms.getInstance().getRanksFile().getDefaultGroup()).replace("{target}", args[1]));
                    }
                    // The old group's permissions are taken from the target before they leave it; the
                    // default group's permissions are granted to the default group's members
                    // afterwards.
                    for(String permission : SmartPerms.getInstance().getRanksFile().getGroupPermissions(userGroup)){
                        SmartPerms.getInstance().getRanksFile().removePermission(Bukkit.getPlayer(args[1]), permission);
                    }
                    // The target is removed from the named group and their stored data is
                    // refreshed through the ranks file captured at construction.
                    SmartPerms.getInstance().getRanksFile().removeUserGroup(args[2], Bukkit.getPlayer(args[1]));
                    cfg.updatePlayers(Bukkit.getPlayer(args[1]));
                    for(Player all : SmartPerms.getInstance().getRanksFile().getGroupPlayers(SmartPerms.getInstance().getRanksFile().getDefaultGroup())){
                        for(String permission : SmartPerms.getInstance().getRanksFile().getGroupPermissions(SmartPerms.getInstance().getRanksFile().getDefaultGroup())){
                            SmartPerms.getInstance().getRanksFile().addPermission(all, permission);
                        }
                    }
                    return true;
                }
                else{
                    sender.sendMessage(s("commands.not-created").replace("{group}", args[2]));
                    return true;
                }
            }
        }
        return false;
    }

    private void sendHelpMsg(CommandSender sender){
        // Each line of the "messaging.help" list is sent on its own, with & turned into §. A
        // missing list gives getStringList's empty list, so nothing is sent.
        List<String> helpMsg = config.getStringList("messaging.help");
        for(String msg : helpMsg){
            sender.sendMessage(msg.replace("&", "§"));
        }
    }




    /**
     * The group and player lists are rebuilt on every keystroke completion. copyPartialMatches
     * keeps the candidates that start with the typed text, ignoring case, and the result is
     * sorted. An empty list, not null, is returned when nothing fits, which stops Bukkit from
     * offering player names by default.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // These are the first-position subcommands offered, matching the words onCommand checks as
        // args[0].
        String[] arg0 = {"addgroup", "delgroup", "default", "addpermission", "delpermission", "permissions", "group", "prefix", "suffix", "chat", "useradd", "userdel", "reload"};
        List<String> tab = new ArrayList<String>();
        List<String> groups = new ArrayList<String>();
        List<String> players = new ArrayList<String>();
        // Names of online players, offered for the player argument of useradd and userdel.
        for(Player p : Bukkit.getOnlinePlayers()){
            players.add(p.getName());
        }
        // Group names come from the captured ranks file under "config.groups", so new groups show
        // up without rebuilding this object.
        ConfigurationSection cs = cfg.getConfigurationSection("config.groups");
        for(String group : cs.getKeys(false)){
            groups.add(group);
        }
        if (args.length == 1) {
            StringUtil.copyPartialMatches(args[0], Arrays.asList(arg0), tab);
            Collections.sort(tab);
            return tab;
        }
        else if (args.length == 2){
            if(args[0].equalsIgnoreCase("group")){
                StringUtil.copyPartialMatches(args[1], Arrays.asList("list"), tab);
                Collections.sort(tab);
                return tab;
            }
            else if (args[0].equalsIgnoreCase("addgroup")){
                // "groupName" is a hint shown to the user, not an existing value, since addgroup
                // expects a new name here.
                StringUtil.copyPartialMatches(args[1], Arrays.asList("groupName"), tab);
                Collections.sort(tab);
                return tab;
            }
            else if(args[0].equalsIgnoreCase("delgroup") || args[0].equalsIgnoreCase("default") || args[0].equalsIgnoreCase("addpermission") || args[0].equalsIgnoreCase("delpermission") || args[0].equalsIgnoreCase("permissions") || args[0].equalsIgnoreCase("prefix") || args[0].equalsIgnoreCase("suffix") || (args[0].equalsIgnoreCase("chat"))){
                StringUtil.copyPartialMatches(args[1], groups, tab);
                Collections.sort(tab);
                return tab;
            }
            else if(args[0].equalsIgnoreCase("useradd") || args[0].equalsIgnoreCase("userdel")){
                StringUtil.copyPartialMatches(args[1], players, tab);
                Collections.sort(tab);
                return tab;
            }
        }
        else if(args.length == 3){
            if(args[0].equalsIgnoreCase("addgroup") || args[0].equalsIgnoreCase("default")){
                // This offers the only two words that addgroup and default accept as their third
                // argument.
                StringUtil.copyPartialMatches(args[2], Arrays.asList("true", "false"), tab);
                Collections.sort(tab);
                return tab;
            }
            else if(args[0].equalsIgnoreCase("addpermission") || args[0].equalsIgnoreCase("delpermission")){
                // The quoted text is only a hint. A real permission node is typed over it.
                StringUtil.copyPartialMatches(args[2], Arrays.asList("'your permission'"), tab);
                Collections.sort(tab);
                return tab;
            }
            else if(args[0].equalsIgnoreCase("useradd") || args[0].equalsIgnoreCase("userdel")){
                StringUtil.copyPartialMatches(args[2], groups, tab);
                Collections.sort(tab);
                return tab;
            }
            else if(args[0].equalsIgnoreCase("prefix") || (args[0].equalsIgnoreCase("suffix")) || (args[0].equalsIgnoreCase("chat"))){
                // Only a hint again. For prefix, suffix and chat, the third argument is free text
                // in which &s stands for a space.
                StringUtil.copyPartialMatches(args[2], Arrays.asList("'your tag'"), tab);
                Collections.sort(tab);
                return tab;
            }
        }
        // Any other position, or any unknown subcommand, gets an empty list.
        return tab;
    }
}
