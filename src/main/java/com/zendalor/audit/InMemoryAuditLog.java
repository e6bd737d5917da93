/*
 * Keeps audit entries in a thread-safe in-memory list, with helpers that filter by correlation id
 * or type. Flush and close do nothing, so entries stay until clear is called.
 */
package com.zendalor.audit;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class InMemoryAuditLog implements AuditLog {

    /**
     * Copy-on-write lets the stream queries iterate a snapshot while other threads keep recording.
     */
    private final List<AuditEntry> entries = new CopyOnWriteArrayList<>();

    @Override
    public void record(AuditEntry entry) {
        entries.add(Objects.requireNonNull(entry, "entry"));
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    public List<AuditEntry> entries() {
        // Returns an unmodifiable copy, so records added later do not appear in it.
        return List.copyOf(entries);
    }

    public List<AuditEntry> forCorrelationId(UUID correlationId) {
        Objects.requireNonNull(correlationId, "correlationId");
        return entries.stream().filter(entry -> correlationId.equals(entry.correlationId())).toList();
    }

    public List<AuditEntry> ofType(AuditEntryType type) {
        Objects.requireNonNull(type, "type");
        return entries.stream().filter(entry -> entry.type() == type).toList();
    }

    public int size() {
        return entries.size();
    }

    public void clear() {
        entries.clear();
    }
}
