// Stand-in for Minecraft's Property: a named block state property with its possible values, each with
// the name block state JSON writes it under.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract Collection<T> getPossibleValues();

    public abstract String getName(T value);

    /** The value named so, if the property has it. */
    public abstract Optional<T> getValue(String value);

    @Override
    public String toString() {
        return name;
    }
}
