// Stand-in for the Paper server (a host program) written so ZendaLor can run here: the region and async schedulers.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/** One main thread serves every region here, so global, region and entity tasks all run on it. */
final class Schedulers {

    private Schedulers() {
    }

    static Consumer<TickTask> body(Consumer<ScheduledTask> work) {
        Objects.requireNonNull(work, "work");
        return work::accept;
    }

    static final class Global implements GlobalRegionScheduler {
        private final MainThread main;

        Global(MainThread main) {
            this.main = main;
        }

        @Override
        public void execute(Plugin plugin, Runnable work) {
            Objects.requireNonNull(work, "work");
            // The plug-in is not checked here; Paper throws IllegalPluginAccessException when a
            // disabled plug-in schedules work.
            main.schedule(new TickTask(plugin, null, task -> work.run(), null, 1, 0));
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> work, long delayTicks) {
            // No check on delayTicks is made here; Paper's global scheduler throws
            // IllegalArgumentException when the delay is below one tick.
            return main.schedule(new TickTask(plugin, null, body(work), null, delayTicks, 0));
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> work, long initialDelayTicks,
                                            long periodTicks) {
            if (periodTicks < 1) {
                throw new IllegalArgumentException("period must be at least one tick");
            }
            // Only the period is checked; Paper also throws IllegalArgumentException when
            // initialDelayTicks is below one.
            return main.schedule(new TickTask(plugin, null, body(work), null, initialDelayTicks, periodTicks));
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            main.cancelOwned(plugin);
        }
    }

    static final class Region implements RegionScheduler {
        private final MainThread main;

        Region(MainThread main) {
            this.main = main;
        }

        @Override
        public void execute(Plugin plugin, Location location, Runnable work) {
            Objects.requireNonNull(location, "location");
            Objects.requireNonNull(work, "work");
            main.schedule(new TickTask(plugin, null, task -> work.run(), null, 1, 0));
        }
    }

    /** The scheduler of one entity: its tasks follow it, and retire when it leaves. */
    static final class Entity implements EntityScheduler {
        private final MainThread main;
        private final UUID entity;
        private final BooleanSupplier present;

        Entity(MainThread main, UUID entity, BooleanSupplier present) {
            this.main = main;
            this.entity = entity;
            this.present = present;
        }

        @Override
        public @Nullable ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> work, @Nullable Runnable retired) {
            if (!present.getAsBoolean()) {
                return null;
            }
            return main.schedule(new TickTask(plugin, entity, body(work), retired, 1, 0));
        }
    }

    static final class Async implements AsyncScheduler {
        private final AsyncPool pool;

        Async(AsyncPool pool) {
            this.pool = pool;
        }

        @Override
        public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> work) {
            return pool.schedule(new TickTask(plugin, null, body(work), null, 0, 0), 0, 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            pool.cancelOwned(plugin);
        }
    }
}
