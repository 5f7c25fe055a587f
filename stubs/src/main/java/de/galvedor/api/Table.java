/*
 * Stand-in for the core plugin's addon table: rows by key.
 */
package de.galvedor.api;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface Table {

    CompletableFuture<Optional<Row>> get(String key);

    /** Stores the row, replacing one with the same key. */
    CompletableFuture<Void> put(Row row);
}
