/*
 * Keeps the latest master table projection list from the server in one static field: receive
 * replaces it whole, projections reads it and clear resets it to empty.
 */
package io.github.midetia.blueprint.client;

import io.github.midetia.blueprint.network.construction.MasterTableProjectionsPayload;

import java.util.List;

public final class MasterTableClientState {
    /**
     * Starts as an empty list, so readers get a list rather than null before any payload arrives.
     */
    private static List<MasterTableProjectionsPayload.Entry> projections = List.of();

    private MasterTableClientState() {
    }

    public static void receive(MasterTableProjectionsPayload payload) {
        projections = payload.projections();
    }

    public static List<MasterTableProjectionsPayload.Entry> projections() {
        return projections;
    }

    public static void clear() {
        projections = List.of();
    }
}
