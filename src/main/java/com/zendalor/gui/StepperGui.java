package com.zendalor.gui;

import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

/**
 * Puts {@link StepperViewModel} on screen and holds the value between
 * adjustments, reporting each click to its owner.
 */
public final class StepperGui extends BccGui {

    private final String titleKey;
    private final BiConsumer<Player, StepperChoice> onChoice;

    /**
     * This is not final: each adjustment swaps in the model returned by adjusted, and model()
     * hands back the latest one.
     */
    private StepperViewModel model;

    public StepperGui(GuiRenderer renderer, Locale locale, String titleKey, StepperViewModel model,
                      BiConsumer<Player, StepperChoice> onChoice) {
        super(renderer, locale);
        this.titleKey = Objects.requireNonNull(titleKey, "titleKey");
        this.model = Objects.requireNonNull(model, "model");
        this.onChoice = Objects.requireNonNull(onChoice, "onChoice");
    }

    /** The model as the viewer has left it. */
    public StepperViewModel model() {
        return model;
    }

    /** Move the value by {@code delta} units and redraw the screen. */
    public void adjust(long delta) {
        // The model is replaced before refresh, so the redraw and the title show the new value.
        model = model.adjusted(delta);
        refresh();
    }

    @Override
    public Component title() {
        // The title is rendered from the current model on every call, not fixed when the GUI is
        // built.
        return renderer().render(locale(), model.title(titleKey));
    }

    @Override
    public int size() {
        return model.size();
    }

    @Override
    public void render(Inventory target) {
        place(target, model.entries());
    }

    @Override
    public void onClick(int slot, ClickType click, Player viewer) {
        Objects.requireNonNull(click, "click");
        Objects.requireNonNull(viewer, "viewer");
        // Clicks are only reported here. An Adjust changes nothing until onChoice calls adjust
        // with its delta.
        model.choiceAt(slot).ifPresent(choice -> onChoice.accept(viewer, choice));
    }
}
