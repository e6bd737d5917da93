/*
 * Contract shared by audit sinks: record accepts one entry, while flush and close are lifecycle
 * calls.
 */
package com.zendalor.audit;

public interface AuditLog {

    void record(AuditEntry entry);

    void flush();

    void close();
}
