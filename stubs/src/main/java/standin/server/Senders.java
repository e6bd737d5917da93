// Stand-in for the Paper server (a host program) written so ZendaLor can run here: the console and offline players.
package standin.server;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.ConsoleCommandSender;
import org.jspecify.annotations.Nullable;

final class Senders {

    private Senders() {
    }

    /** The console: holds every permission; its messages print under its name. */
    static final class Console implements ConsoleCommandSender {
        private final StandinServer server;

        Console(StandinServer server) {
            this.server = server;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            server.deliver(getName(), message);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void sendMessage(Identity source, Component message, MessageType type) {
            sendMessage(message);
        }
    }

    /** A player who is not online: an id, and the name when the server has met them. */
    record Offline(StandinServer server, UUID getUniqueId, @Nullable String getName) implements OfflinePlayer {
        @Override
        public boolean isOnline() {
            return server.getPlayer(getUniqueId) != null;
        }
    }

    /** A plug-in's name, version and authors. */
    record Meta(String getName, String getVersion, List<String> getAuthors) implements PluginMeta {
    }
}
