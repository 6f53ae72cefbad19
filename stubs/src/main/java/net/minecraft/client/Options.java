// Stand-in for Minecraft's net.minecraft.client.Options, written from this mod's callers.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Client settings: the registered key mappings and key categories (filled by RegisterKeyMappingsEvent). */
public class Options {
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private final List<KeyMapping.Category> categories = new ArrayList<>();

    public synchronized void addKeyMapping(KeyMapping mapping) {
        for (KeyMapping existing : keyMappings) {
            if (existing == mapping || existing.getName().equals(mapping.getName())) {
                throw new IllegalStateException("Duplicate key mapping " + mapping.getName());
            }
        }
        keyMappings.add(mapping);
    }

    public synchronized void addCategory(KeyMapping.Category category) {
        if (categories.contains(category)) {
            throw new IllegalStateException("Duplicate key category " + category.id());
        }
        categories.add(category);
    }

    /**
     * Returns an unmodifiable copy, so later registrations do not show in a list already returned;
     * vanilla Options has no such method and exposes the mappings as its public keyMappings array
     * field instead.
     */
    public synchronized List<KeyMapping> keyMappings() {
        return Collections.unmodifiableList(new ArrayList<>(keyMappings));
    }

    public synchronized List<KeyMapping.Category> categories() {
        return Collections.unmodifiableList(new ArrayList<>(categories));
    }
}
