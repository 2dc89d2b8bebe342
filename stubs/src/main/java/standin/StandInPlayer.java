// Stand-in for a Minecraft player (stubs/): what the plugin sends is printed under the player's name.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

class StandInPlayer extends StandInEntity implements Player {
    private final String name;
    private final StandInServer server;
    boolean op;
    Player killer;

    StandInPlayer(UUID uuid, String name, Location location, StandInServer server) {
        super(uuid, location);
        this.name = name;
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        server.print(name, message);
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public boolean isOp() {
        return op;
    }
}
