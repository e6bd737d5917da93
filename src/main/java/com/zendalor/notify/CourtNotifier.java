package com.zendalor.notify;

import com.zendalor.domain.event.DomainEvent;
import com.zendalor.domain.model.ReleaseReason;
import com.zendalor.gui.GuiLabels;
import com.zendalor.i18n.Placeholders;
import com.zendalor.platform.EventPublisher;
import com.zendalor.platform.PluginLog;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Turns domain events into notices for the players involved and for those holding
 * the notifying permissions.
 *
 * <p>The wording is rendered here rather than in the domain, so that each reader is
 * told in their own language.
 */
public final class CourtNotifier implements EventPublisher {

    private final CourtNotices notices;
    private final PluginLog log;

    /**
     * @param notices delivers the notices
     * @param log     where a release with an unknown reason is reported
     */
    public CourtNotifier(final CourtNotices notices, final PluginLog log) {
        this.notices = Objects.requireNonNull(notices, "notices");
        this.log = Objects.requireNonNull(log, "log");
    }

    @Override
    public boolean publish(final DomainEvent event) {
        Objects.requireNonNull(event, "event");
        // The switch has no default, so it must name every kind of event. A new kind fails to
        // compile here until it is given a case.
        switch (event) {
            case DomainEvent.CaseOpened opened -> announceCase(opened);
            case DomainEvent.LawyerLicensed admitted -> notices.tell(
                    admitted.lawyer(),
                    "lawyer.approved-notice");
            case DomainEvent.LawyerDisbarred struck -> announceDisbarment(struck);
            case DomainEvent.VerdictDelivered delivered -> announceVerdict(delivered);
            case DomainEvent.PlayerReleased released -> announceRelease(released);
            case DomainEvent.CaseStateChanged ignored -> {
                // not announced
            }
            case DomainEvent.CaseOpening ignored -> {
                // not announced
            }
            case DomainEvent.PlayerJailing ignored -> {
                // not announced
            }
        }
        // This is always true, so a notice never stops an event from going ahead.
        return true;
    }

    private void announceCase(final DomainEvent.CaseOpened opened) {
        // The names are resolved now and shared by every reader.
        notices.announce("zendalor.notify", "case.opened.broadcast",
                Placeholders.of("case", opened.caseId().display())
                        .with("plaintiff", notices.nameOf(opened.plaintiff()))
                        .with("defendant", notices.nameOf(opened.defendant())));
    }

    private void announceDisbarment(final DomainEvent.LawyerDisbarred disbarred) {
        notices.tell(disbarred.lawyer(), "lawyer.disbarred-notice",
                Placeholders.of("reason", disbarred.reason()));
        notices.announce("zendalor.notify", "lawyer.disbarred-broadcast",
                Placeholders.of("player", notices.nameOf(disbarred.lawyer()))
                        .with("reason", disbarred.reason()));
    }

    private void announceVerdict(final DomainEvent.VerdictDelivered delivered) {
        // Only the verdict word is rendered per reader. The case and the defendant's name are the
        // same for everyone.
        notices.announce("zendalor.notify", "verdict.delivered-broadcast",
                reader -> Placeholders.of("case", delivered.caseId().display())
                        .with("defendant", notices.nameOf(delivered.defendant()))
                        .with("verdict", notices.word(
                                reader, GuiLabels.forVerdict(delivered.verdict()))));
    }

    private void announceRelease(final DomainEvent.PlayerReleased released) {
        final Optional<ReleaseReason> reason = reasonOf(released.reason());

        // a pardoned inmate is not sent the release notice
        if (!reason.filter(ReleaseReason.PARDONED::equals).isPresent()) {
            notices.tell(released.inmate(), "jail.released-notice");
        }
        // An unknown reason still tells the inmate, as above, but nothing is announced to the
        // managers.
        if (reason.isEmpty()) {
            return;
        }

        final ReleaseReason resolved = reason.get();
        // The name is resolved once and used for every reader.
        final String name = notices.nameOf(released.inmate());

        // the reason is rendered per reader, in each reader's own language
        if (resolved == ReleaseReason.EXPIRED) {
            notices.announce("zendalor.jail.manage", "jail.expired",
                    Placeholders.of("player", name));
        } else {
            notices.announce("zendalor.jail.manage", "jail.released",
                    reader -> Placeholders.of("player", name)
                            .with("reason", notices.word(reader, GuiLabels.nameOf(resolved))));
        }
    }

    /**
     * One release reason, read from the string form the event carries.
     *
     * <p>An unknown reason is logged and read as empty rather than thrown.
     */
    private Optional<ReleaseReason> reasonOf(final String name) {
        try {
            // Locale.ROOT keeps the upper-casing independent of the server's default locale. For
            // example, "pardoned" becomes "PARDONED" even under a Turkish locale.
            return Optional.of(ReleaseReason.valueOf(name.toUpperCase(Locale.ROOT)));
        } catch (final IllegalArgumentException unknown) {
            log.severe("a release carried an unknown reason: " + name, unknown);
            return Optional.empty();
        }
    }
}
