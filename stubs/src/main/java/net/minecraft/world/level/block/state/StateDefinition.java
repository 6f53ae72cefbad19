// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: the properties of an owner
// and its canonical (interned) states.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> propertiesByName;
    private final Factory<O, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new ConcurrentHashMap<>();

    private StateDefinition(O owner, Map<String, Property<?>> propertiesByName, Factory<O, S> factory) {
        this.owner = owner;
        this.propertiesByName = propertiesByName;
        this.factory = factory;
    }

    // Null when the owner has no property of that name.
    public Property<?> getProperty(String name) {
        return propertiesByName.get(name);
    }

    public Collection<Property<?>> getProperties() {
        return propertiesByName.values();
    }

    // The state with the first possible value of every property.
    public S any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : propertiesByName.values()) {
            values.put(property, property.getPossibleValues().get(0));
        }
        return getOrCreate(values);
    }

    // Every state, varying the last property fastest.
    public List<S> getPossibleStates() {
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> property : propertiesByName.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(combo);
                    extended.put(property, value);
                    next.add(extended);
                }
            }
            combos = next;
        }
        List<S> result = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> combo : combos) {
            result.add(getOrCreate(combo));
        }
        return result;
    }

    // Returns the one shared state for a complete, valid set of values.
    public S getOrCreate(Map<Property<?>, Comparable<?>> values) {
        if (!values.keySet().equals(Set.copyOf(propertiesByName.values()))) {
            throw new IllegalArgumentException("State values " + values.keySet() + " do not match properties of " + owner);
        }
        Map<Property<?>, Comparable<?>> ordered = new LinkedHashMap<>();
        for (Property<?> property : propertiesByName.values()) {
            Comparable<?> value = values.get(property);
            if (!property.getPossibleValues().contains(value)) {
                throw new IllegalArgumentException("Value " + value + " is not allowed for property " + property.getName());
            }
            ordered.put(property, value);
        }
        Map<Property<?>, Comparable<?>> key = Collections.unmodifiableMap(ordered);
        // States are made on first request here; Minecraft builds every one when the definition is
        // created.
        return states.computeIfAbsent(key, k -> factory.create(owner, k));
    }

    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /**
         * Only duplicate names are checked here; Minecraft's builder also throws for a name
         * outside a-z, 0-9 and underscore, and for a property with fewer than two values.
         */
        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                for (Property<?> existing : properties) {
                    if (existing.getName().equals(property.getName())) {
                        throw new IllegalArgumentException("Duplicate property " + property.getName() + " for " + owner);
                    }
                }
                properties.add(property);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            Map<String, Property<?>> byName = new TreeMap<>();
            for (Property<?> property : properties) {
                byName.put(property.getName(), property);
            }
            return new StateDefinition<>(owner, Collections.unmodifiableMap(new LinkedHashMap<>(byName)), factory);
        }
    }
}
