/*
 * Writes audit entries as one JSON object per line into a file per UTC day under the audit
 * directory of the data folder. record serialises the entry on the caller's thread and queues the
 * append on a single daemon writer thread. That thread alone touches the open file and its date.
 * flush waits for the queue to reach a marker task. close queues the file close, shuts the
 * executor down and waits up to ten seconds. Entries refused after close, or whose write fails, go
 * to the plugin log so the line is still kept.
 */
package com.zendalor.audit;

import com.zendalor.platform.PluginLog;
import com.zendalor.util.Money;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jspecify.annotations.Nullable;

public final class JsonlAuditLog implements AuditLog {

    private static final String THREAD_NAME = "bcc-audit";

    private static final String FILE_PREFIX = "economy-";

    private static final String FILE_SUFFIX = ".jsonl";

    private static final long CLOSE_TIMEOUT_SECONDS = 10L;

    private static final long FLUSH_TIMEOUT_SECONDS = 5L;

    private final Path directory;

    private final PluginLog log;

    private final ExecutorService writer;

    /**
     * Date of the file in openFile; only the writer thread reads or changes these two fields, so
     * they need no locking.
     */
    private @Nullable LocalDate openDate;

    private @Nullable Writer openFile;

    /**
     * Volatile so that a close from another thread sees an earlier close and returns early.
     */
    private volatile boolean closed;

    public JsonlAuditLog(Path dataFolder, PluginLog log) {
        this.directory = Objects.requireNonNull(dataFolder, "dataFolder").resolve("audit");
        this.log = Objects.requireNonNull(log, "log");
        this.writer = Executors.newSingleThreadExecutor(JsonlAuditLog::newWriterThread);
        try {
            // A failure here is only logged; fileOpenFor creates the directory again before
            // opening each new file.
            Files.createDirectories(directory);
        } catch (IOException fault) {
            log.severe("could not create the economy audit directory at " + directory, fault);
        }
    }

    private static Thread newWriterThread(Runnable task) {
        Thread thread = new Thread(task, THREAD_NAME);
        // Daemon, so a writer thread that is still running cannot keep the JVM from exiting.
        thread.setDaemon(true);
        return thread;
    }

    /**
     * The name is economy-, then the ISO yyyy-MM-dd form of the date, then .jsonl, inside the
     * audit directory.
     */
    public Path fileFor(LocalDate date) {
        Objects.requireNonNull(date, "date");
        return directory.resolve(
                FILE_PREFIX + DateTimeFormatter.ISO_LOCAL_DATE.format(date) + FILE_SUFFIX);
    }

    public Path directory() {
        return directory;
    }

    @Override
    public void record(AuditEntry entry) {
        Objects.requireNonNull(entry, "entry");
        // Serialised before queuing, so the fallback log line below already has the text and the
        // writer thread only does I/O.
        String line = toJson(entry);
        // The file is picked by the UTC day of the entry's own timestamp, not by when the append
        // runs, so an entry stamped before midnight goes into that earlier day's file.
        LocalDate date = LocalDate.ofInstant(entry.at(), ZoneOffset.UTC);
        try {
            writer.execute(() -> append(date, line));
        } catch (RejectedExecutionException refused) {
            // Thrown once close has shut the executor down.
            log.severe("the economy audit log is closed; this entry could only be kept here: " + line);
        }
    }

    @Override
    public void flush() {
        awaitQueue();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // Queued behind every pending append, and shutdown still runs queued tasks, so those lines
        // reach the file before it is closed.
        writer.execute(this::closeOpenFile);
        writer.shutdown();
        try {
            if (!writer.awaitTermination(CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                log.warn("the economy audit log was still writing after " + CLOSE_TIMEOUT_SECONDS + "s");
                // Interrupts the writer and discards tasks still queued, so those lines are lost.
                writer.shutdownNow();
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            writer.shutdownNow();
        }
    }

    private void awaitQueue() {
        // The single writer runs tasks in order, so once this marker completes every append queued
        // before it has run.
        CompletableFuture<Void> drained = new CompletableFuture<>();
        try {
            writer.execute(() -> drained.complete(null));
            drained.get(FLUSH_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (RejectedExecutionException refused) {
            log.warn("the economy audit log could not be flushed: it is already closed");
        } catch (TimeoutException | ExecutionException fault) {
            log.warn("the economy audit log did not flush within " + FLUSH_TIMEOUT_SECONDS + "s");
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void append(LocalDate date, String line) {
        try {
            Writer target = fileOpenFor(date);
            target.write(line);
            target.write(System.lineSeparator());
            // Flushed per line, so each entry is on disk even if the process stops without close.
            target.flush();
        } catch (IOException fault) {
            log.severe("could not write to the economy audit log; the entry is here instead: " + line, fault);
        }
    }

    private Writer fileOpenFor(LocalDate date) throws IOException {
        Writer current = openFile;
        // The open writer is reused while entries stay on the same day; a different day closes it
        // and opens that day's file.
        if (current != null && date.equals(openDate)) {
            return current;
        }
        closeOpenFile();
        Files.createDirectories(directory);
        // CREATE with APPEND keeps earlier lines whenever a day's file is reopened, for example
        // after a restart or when an entry for an earlier day arrives after a later one.
        Writer opened = Files.newBufferedWriter(fileFor(date), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        openFile = opened;
        openDate = date;
        return opened;
    }

    private void closeOpenFile() {
        Writer current = openFile;
        // The fields are cleared before the close attempt, so a writer whose close failed is never
        // reused.
        openFile = null;
        openDate = null;
        if (current == null) {
            return;
        }
        try {
            current.close();
        } catch (IOException fault) {
            log.severe("could not close an economy audit file cleanly", fault);
        }
    }

    /**
     * Builds a flat object with fields in fixed order: caseId is a bare number, amount is a
     * number, and an absent value becomes JSON null. For example, an entry with no case and no
     * actor contains "caseId":null,"actor":null.
     */
    static String toJson(AuditEntry entry) {
        StringBuilder out = new StringBuilder(256);
        out.append('{');
        text(out, "at", entry.at().toString()).append(',');
        text(out, "correlationId", entry.correlationId().toString()).append(',');
        text(out, "type", entry.type().name()).append(',');
        key(out, "caseId").append(
                entry.relatedCase().map(caseId -> Long.toString(caseId.value())).orElse("null"))
                .append(',');
        nullableText(out, "actor", entry.actingParty().map(UUID::toString).orElse(null)).append(',');
        nullableText(out, "payer", entry.payingParty().map(UUID::toString).orElse(null)).append(',');
        nullableText(out, "payee", entry.beneficiary().map(UUID::toString).orElse(null)).append(',');
        key(out, "amount").append(number(entry.amount())).append(',');
        text(out, "outcome", entry.outcome()).append(',');
        nullableText(out, "detail", entry.detail());
        out.append('}');
        return out.toString();
    }

    private static String number(double amount) {
        // NaN and the infinities have no JSON form, so they are written as 0.
        if (!Double.isFinite(amount)) {
            return "0";
        }
        // toPlainString avoids exponent notation, so a rounded value of 1.0E7 is written as
        // 10000000 rather than 1.0E+7.
        return BigDecimal.valueOf(Money.round(amount)).toPlainString();
    }

    private static StringBuilder key(StringBuilder out, String name) {
        return escape(out, name).append(':');
    }

    private static StringBuilder text(StringBuilder out, String name, String value) {
        return escape(key(out, name), value);
    }

    private static StringBuilder nullableText(StringBuilder out, String name, @Nullable String value) {
        key(out, name);
        // A null value becomes the literal null without quotes; anything else is quoted and
        // escaped.
        return value == null ? out.append("null") : escape(out, value);
    }

    private static StringBuilder escape(StringBuilder out, String value) {
        out.append('"');
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            switch (character) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (character < 0x20) {
                        out.append(String.format(Locale.ROOT, "\\u%04x", (int) character));
                    } else {
                        out.append(character);
                    }
                }
            }
        }
        return out.append('"');
    }
}
