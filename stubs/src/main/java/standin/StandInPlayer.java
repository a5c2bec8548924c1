// Stand-in for a Minecraft server's player (no server is served here): a name, an entity id, a
// scoreboard and the permission attachments made for it. Its messages go to the console.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public class StandInPlayer implements Player {
	private final StandInServer server;
	private final String name;
	private final int entityId;
	private Scoreboard scoreboard;
	private final List<PermissionAttachment> attachments = new ArrayList<PermissionAttachment>();

	StandInPlayer(StandInServer server, String name, int entityId) {
		this.server = server;
		this.name = name;
		this.entityId = entityId;
		this.scoreboard = server.getMainScoreboard();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getEntityId() {
		return entityId;
	}

	@Override
	public Scoreboard getScoreboard() {
		return scoreboard;
	}

	@Override
	public void setScoreboard(Scoreboard scoreboard) {
		this.scoreboard = scoreboard;
	}

	@Override
	public void sendMessage(String message) {
		server.print("[to " + name + "] " + message);
	}

	/** True only where an attachment sets the node true; the attachment made last wins. */
	@Override
	public boolean hasPermission(String node) {
		for(int i = attachments.size() - 1; i >= 0; i--) {
			Boolean value = attachments.get(i).getPermissions().get(node);
			if(value != null) {
				return value;
			}
		}
		return false;
	}

	@Override
	public PermissionAttachment addAttachment(Plugin plugin) {
		PermissionAttachment attachment = new PermissionAttachment();
		attachments.add(attachment);
		return attachment;
	}
}
