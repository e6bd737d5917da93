// Stand-in for the Paper server (a host program) written so ZendaLor can run here: command registration and lifecycle events.
package standin.server;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/** The Brigadier registrar the COMMANDS event hands out, and each plug-in's lifecycle manager. */
final class Registrar implements Commands {

    private final RootCommandNode<CommandSourceStack> root;

    Registrar(RootCommandNode<CommandSourceStack> root) {
        this.root = root;
    }

    @Override
    public Set<String> register(LiteralCommandNode<CommandSourceStack> node, @Nullable String description,
                                Collection<String> aliases) {
        // The description is ignored in this stub.
        Objects.requireNonNull(node, "node");
        Set<String> labels = new LinkedHashSet<>();
        // Only the bare label and aliases go on the root, with no plug-in-prefixed form as Paper
        // also registers.
        root.addChild(node);
        labels.add(node.getName());
        for (String alias : aliases) {
            if (root.getChild(alias) != null) {
                continue;
            }
            root.addChild(LiteralArgumentBuilder.<CommandSourceStack>literal(alias)
                    .requires(node.getRequirement())
                    .executes(node.getCommand())
                    .redirect(node)
                    .build());
            labels.add(alias);
        }
        return labels;
    }

    /** Who runs a command and from where. */
    record Source(CommandSender getSender, Location getLocation) implements CommandSourceStack {
    }

    /** A plug-in's lifecycle handlers, fired when the server reaches that point. */
    static final class Lifecycle implements LifecycleEventManager<Plugin> {

        private record Registered(LifecycleEventType<?, ?> type, LifecycleEventHandler<?> handler) {
        }

        private final List<Registered> handlers = new ArrayList<>();

        @Override
        public synchronized <E extends LifecycleEvent> void registerEventHandler(
                LifecycleEventType<? super Plugin, ? extends E> type, LifecycleEventHandler<? super E> handler) {
            handlers.add(new Registered(Objects.requireNonNull(type, "type"), Objects.requireNonNull(handler, "handler")));
        }

        /** Fires COMMANDS: each handler registers through the registrar. */
        @SuppressWarnings("unchecked")
        void fireCommands(Commands registrar) {
            ReloadableRegistrarEvent<Commands> event = () -> registrar;
            List<Registered> snapshot;
            synchronized (this) {
                snapshot = List.copyOf(handlers);
            }
            // Handlers for any other lifecycle type are stored but never fired by this stub.
            for (Registered registered : snapshot) {
                if (registered.type() == LifecycleEvents.COMMANDS) {
                    ((LifecycleEventHandler<ReloadableRegistrarEvent<Commands>>) registered.handler()).run(event);
                }
            }
        }
    }
}
