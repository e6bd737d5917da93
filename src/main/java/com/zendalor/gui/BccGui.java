package com.zendalor.gui;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * Base de cada pantalla del plugin: crea su inventario con un holder propio, lo pinta desde el
 * modelo y atiende las pulsaciones en {@link #onClick}.
 */
public abstract class BccGui {

    private final GuiRenderer renderer;
    private final Locale locale;
    /**
     * Created once per screen and pointing back to it, so the holder identifies this screen for
     * its whole life.
     */
    private final BccGuiHolder holder = new BccGuiHolder(this);

    /**
     * Stays null until the first call to inventory().
     */
    private @Nullable Inventory inventory;

    protected BccGui(GuiRenderer renderer, Locale locale) {
        this.renderer = Objects.requireNonNull(renderer, "renderer");
        this.locale = Objects.requireNonNull(locale, "locale");
    }

    /** Título del inventario, ya resuelto contra el catálogo de mensajes. */
    public abstract Component title();

    /** Tamaño del cofre. */
    public abstract int size();

    /**
     * Pinta las entradas sobre el inventario. Llamado al crearlo por primera vez y al invocar
     * {@link #refresh()}.
     */
    public abstract void render(Inventory target);

    /** Atiende una pulsación en el slot dado. */
    public abstract void onClick(int slot, ClickType click, Player viewer);

    /** Se invoca al cerrarse el inventario; por defecto no hace nada. */
    public void onClose(Player viewer) {
        // Even the default rejects a null viewer.
        Objects.requireNonNull(viewer, "viewer");
    }

    /** ¿Acepta la pantalla ítems del jugador? Por defecto, no. */
    public boolean acceptsItems() {
        return false;
    }

    /** ¿Es {@code slot} una ranura donde se puede soltar un ítem? Por defecto, ninguna. */
    public boolean isDepositSlot(int slot) {
        return false;
    }

    /** Holder estable de la pantalla, con el que se reconoce su inventario. */
    public final BccGuiHolder holder() {
        return holder;
    }

    /** Idioma de la pantalla. */
    protected final Locale locale() {
        return locale;
    }

    /** Renderer de componentes. */
    protected final GuiRenderer renderer() {
        return renderer;
    }

    /**
     * Crea (si no existe) el inventario y lo rellena. Las llamadas siguientes devuelven la misma
     * instancia.
     */
    public final Inventory inventory() {
        Inventory existing = inventory;
        if (existing != null) {
            return existing;
        }
        // size() and title() are read only here. Later changes do not affect an inventory that
        // already exists.
        Inventory created = Bukkit.createInventory(holder, size(), title());
        // Assigned before render, so a render that calls inventory() gets this instance instead of
        // creating a second one.
        inventory = created;
        render(created);
        return created;
    }

    /** Vuelve a rellenar el inventario desde el modelo, creándolo si aún no existe. */
    public final void refresh() {
        // On the very first call inventory() has already rendered, so the screen is cleared and
        // rendered again.
        Inventory target = inventory();
        // Clearing first removes items whose slots the new entries no longer cover.
        target.clear();
        render(target);
    }

    /**
     * Coloca entradas en sus ranuras, ignorando las que caen más allá del tamaño del inventario. No
     * valida que las ranuras sean únicas.
     */
    protected final void place(Inventory target, List<GuiEntry> entries) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(entries, "entries");
        for (GuiEntry entry : entries) {
            // Entries beyond the inventory size are skipped silently rather than failing.
            if (entry.slot() >= target.getSize()) {
                continue;
            }
            // A later entry in the same slot overwrites an earlier one.
            target.setItem(entry.slot(), toItem(entry));
        }
    }

    private ItemStack toItem(GuiEntry entry) {
        return ItemBuilder.of(entry.material())
                .name(renderer.render(locale, entry.name()))
                .lore(renderer.renderAll(locale, entry.lore()))
                .build();
    }
}
