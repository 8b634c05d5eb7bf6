// Stand-in for net.querz.nbt.tag.Tag of Querz's NBT library; values are held as org.cloudburstmc.nbt objects.
package net.querz.nbt.tag;

import org.cloudburstmc.nbt.NbtMap;

/**
 * A named-binary-tag value. Compounds are {@link CompoundTag}s; every other value is kept
 * as the object org.cloudburstmc.nbt reads and writes (Integer, byte[], NbtList, ...).
 */
public abstract class Tag<T> {

    private final T value;

    protected Tag(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    /** Returns this tag as an org.cloudburstmc.nbt value (used by NBTUtil). */
    public abstract Object toNbt();

    /** Wraps an org.cloudburstmc.nbt value; compounds become CompoundTags (used by NBTUtil). */
    public static Tag<?> fromNbt(Object value) {
        if (value instanceof NbtMap) {
            return CompoundTag.fromNbt((NbtMap) value);
        }
        return new ValueTag<>(value);
    }

    /** Any non-compound value, passed through unchanged. */
    private static final class ValueTag<T> extends Tag<T> {

        ValueTag(T value) {
            super(value);
        }

        @Override
        public Object toNbt() {
            return getValue();
        }
    }
}
