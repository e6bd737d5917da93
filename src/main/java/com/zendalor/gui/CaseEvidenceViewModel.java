/*
 * Immutable description of the evidence chest for one case: for each page, one item per exhibit in
 * slots 0 onward plus page controls, along with the reverse lookup from slot to exhibit. The
 * exhibits and the lodged counts are copied at construction, so the view doesn't change if the
 * caller's collections do. Each item's material and status label come from GuiLabels, and its lore
 * shows the weight and, when positive, how many times the exhibit was lodged.
 */
package com.zendalor.gui;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.Evidence;
import com.zendalor.i18n.Placeholders;
import com.zendalor.util.Pagination;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Qué se pinta en la lista de evidencias de una causa; {@code lodged} dice, por id de evidencia,
 * cuántas veces se ha presentado.
 */
public record CaseEvidenceViewModel(
        CaseId caseId, List<Evidence> exhibits, Map<Long, Integer> lodged, int pageSize) {

    public static final int SIZE = 54;

    public static final int DEFAULT_PAGE_SIZE = 45;

    public static final int EMPTY_SLOT = 22;

    public CaseEvidenceViewModel {
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(exhibits, "exhibits");
        Objects.requireNonNull(lodged, "lodged");
        // Map.copyOf rejects null keys and values, so a null count fails here rather than when an
        // item is drawn.
        lodged = Map.copyOf(lodged);
        if (pageSize < 1) {
            throw new IllegalArgumentException("a page must hold at least one exhibit, was " + pageSize);
        }
        exhibits = List.copyOf(exhibits);
    }

    public static CaseEvidenceViewModel of(
            CaseId caseId, List<Evidence> exhibits, Map<Long, Integer> lodged) {
        return new CaseEvidenceViewModel(caseId, exhibits, lodged, DEFAULT_PAGE_SIZE);
    }

    public int size() {
        return SIZE;
    }

    public int totalItems() {
        return exhibits.size();
    }

    public GuiText title() {
        return GuiText.of("gui.title.evidence", Placeholders.of("case", caseId.display()));
    }

    public List<GuiEntry> entries(int page) {
        List<GuiEntry> entries = new ArrayList<>();
        List<Evidence> visible = Pagination.page(exhibits, page, pageSize);

        if (visible.isEmpty()) {
            entries.add(GuiEntry.of(EMPTY_SLOT, "GRAY_STAINED_GLASS_PANE", GuiText.of("evidence.list.empty")));
        }
        for (int index = 0; index < visible.size(); index++) {
            Evidence exhibit = visible.get(index);
            // An exhibit missing from lodged counts as 0, which leaves the lodged line out of its
            // lore.
            entries.add(itemFor(index, exhibit, lodged.getOrDefault(exhibit.id(), 0)));
        }

        entries.addAll(PageControls.forPage(SIZE, page, exhibits.size(), pageSize));
        return List.copyOf(entries);
    }

    /** La evidencia del slot pulsado, si en esa página hay una. */
    public Optional<Evidence> at(int slot, int page) {
        // Slots at or past pageSize are never exhibits; for example, slot 45 with the default page
        // size returns empty without slicing the list.
        if (slot < 0 || slot >= pageSize) {
            return Optional.empty();
        }
        List<Evidence> visible = Pagination.page(exhibits, page, pageSize);
        // A slot below pageSize can still be empty when the page holds fewer exhibits than
        // pageSize.
        return slot < visible.size() ? Optional.of(visible.get(slot)) : Optional.empty();
    }

    private static GuiEntry itemFor(int slot, Evidence exhibit, int held) {
        GuiText name = GuiText.of(
                        "gui.item.evidence",
                        Placeholders.of("evidence", exhibit.id())
                                .with("description", exhibit.description()))
                .withNested("status", GuiLabels.forEvidenceStatus(exhibit.status()));

        List<GuiText> lore = new ArrayList<>();
        lore.add(GuiText.of("gui.item.evidence-weight", Placeholders.of("weight", exhibit.weight())));
        // Only positive counts are shown; 0 and negative values add no line.
        if (held > 0) {
            lore.add(GuiText.of("gui.item.evidence-lodged", Placeholders.of("count", held)));
        }
        return new GuiEntry(slot, GuiLabels.materialFor(exhibit.status()), name, List.copyOf(lore));
    }
}
