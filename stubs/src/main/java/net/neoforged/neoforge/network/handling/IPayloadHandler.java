// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadHandler, written from this mod's callers.
package net.neoforged.neoforge.network.handling;

/** Handles one received (decoded) payload. */
@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
