package com.zendalor.gui;

import com.zendalor.domain.model.LawyerRecord;
import com.zendalor.i18n.Placeholders;
import com.zendalor.util.MoneyFormat;
import com.zendalor.util.Pagination;
import com.zendalor.util.Rates;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * What the directory looks like: one page of advocates, each a head carrying
 * their win rate, wins, losses, settled count, reputation and their fee — and
 * under it the price of retaining them.
 *
 * @param pageSize how many advocates sit on one screen
 * @param lawyers  every advocate, in the order they are shown
 * @param money    renders their fees
 */
public record LawyerDirectoryViewModel(List<LawyerRow> lawyers, int pageSize, MoneyFormat money) {

    /**
     * Six rows of nine. The page controls take the last row: slots 45, 49 and 53.
     */
    public static final int SIZE = 54;

    /**
     * 45 heads fill the top five rows, slots 0 to 44, and stay clear of the control row that
     * starts at 45.
     */
    public static final int DEFAULT_PAGE_SIZE = 5 * 9;

    /** Where the notice shows when the page has no advocates: the middle of the grid. */
    public static final int EMPTY_SLOT = 22;

    /**
     * One advocate at the bar.
     *
     * @param playerId       who the advocate is
     * @param name           their display name
     * @param specialization the area of law they take
     * @param fee            what retaining them costs
     * @param record         their standing: win rate, wins, losses, settled, reputation
     */
    public record LawyerRow(UUID playerId, String name, String specialization, double fee,
                            LawyerRecord record) {
        /**
         * Every field but fee must be present; fee is a primitive, so it can never be null.
         */
        public LawyerRow {
            Objects.requireNonNull(playerId, "playerId");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(specialization, "specialization");
            Objects.requireNonNull(record, "record");
        }
    }

    /**
     * A page size below one is rejected. The list is copied, so later changes by the caller don't
     * reach the directory, and List.copyOf throws on a null row.
     */
    public LawyerDirectoryViewModel {
        Objects.requireNonNull(lawyers, "lawyers");
        if (pageSize < 1) {
            throw new IllegalArgumentException("a page must hold at least one advocate, was " + pageSize);
        }
        lawyers = List.copyOf(lawyers);
    }

    /** A directory with the default page size. */
    public static LawyerDirectoryViewModel of(List<LawyerRow> lawyers, MoneyFormat money) {
        return new LawyerDirectoryViewModel(lawyers, DEFAULT_PAGE_SIZE, money);
    }

    public int size() {
        return SIZE;
    }

    public int totalItems() {
        return lawyers.size();
    }

    public GuiText title() {
        return GuiText.of("gui.title.bar-directory");
    }

    /** One page of heads, or a notice when the page is empty, over the page controls. */
    public List<GuiEntry> entries(int page) {
        List<GuiEntry> entries = new ArrayList<>();

        List<LawyerRow> visible = Pagination.page(lawyers, page, pageSize);
        // An empty page still gets the controls below, so the viewer can page back.
        if (visible.isEmpty()) {
            entries.add(GuiEntry.of(EMPTY_SLOT, "GRAY_STAINED_GLASS_PANE", GuiText.of("lawyer.list.empty")));
        }
        // A head's slot is its index on the page. at() relies on this same mapping to turn a click
        // back into a row.
        for (int index = 0; index < visible.size(); index++) {
            entries.add(itemFor(index, visible.get(index)));
        }

        entries.addAll(PageControls.forPage(SIZE, page, lawyers.size(), pageSize));
        return List.copyOf(entries);
    }

    /** The advocate seated at {@code slot} on {@code page}, when there is one. */
    public Optional<LawyerRow> at(int slot, int page) {
        // Slots outside the head range, such as the controls at 45 to 53, answer empty before the
        // page is ever sliced.
        if (slot < 0 || slot >= pageSize) {
            return Optional.empty();
        }
        List<LawyerRow> visible = Pagination.page(lawyers, page, pageSize);
        return slot < visible.size() ? Optional.of(visible.get(slot)) : Optional.empty();
    }

    private GuiEntry itemFor(int slot, LawyerRow row) {
        // The fee shows twice: once in the item name and again on the last lore line as the
        // retaining price.
        GuiText name = GuiText.of("gui.item.lawyer",
                Placeholders.of("lawyer", row.name())
                        .with("specialization", row.specialization())
                        .with("fee", money.format(row.fee())));
        LawyerRecord record = row.record();
        // The lore lines always come in this order. Win rate and reputation go through the same
        // percent formatting.
        List<GuiText> lore = List.of(
                GuiText.of("stats.lawyer.win-rate", Placeholders.of("rate", Rates.percent(record.winRate()))),
                GuiText.of("stats.lawyer.wins", Placeholders.of("count", record.wins())),
                GuiText.of("stats.lawyer.losses", Placeholders.of("count", record.losses())),
                GuiText.of("stats.lawyer.settled", Placeholders.of("count", record.settled())),
                GuiText.of("stats.lawyer.reputation",
                        Placeholders.of("reputation", Rates.percent(record.reputation()))),
                GuiText.of("gui.item.retain", Placeholders.of("amount", money.format(row.fee()))));
        return new GuiEntry(slot, "PLAYER_HEAD", name, lore);
    }
}
