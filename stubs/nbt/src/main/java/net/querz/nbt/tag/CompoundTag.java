// Stand-in for net.querz.nbt.tag.CompoundTag of Querz's NBT library.
package net.querz.nbt.tag;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtMapBuilder;

/** A mutable compound tag: named child tags in insertion order. */
public class CompoundTag extends Tag<Map<String, Tag<?>>> {

    public CompoundTag() {
        super(new LinkedHashMap<>());
    }

    public boolean containsKey(String key) {
        return getValue().containsKey(key);
    }

    public Tag<?> get(String key) {
        return getValue().get(key);
    }

    /** Returns the child compound named key, or null if there is none. */
    public CompoundTag getCompoundTag(String key) {
        Tag<?> tag = get(key);
        return tag instanceof CompoundTag ? (CompoundTag) tag : null;
    }

    public Tag<?> put(String key, Tag<?> tag) {
        return getValue().put(Objects.requireNonNull(key), Objects.requireNonNull(tag));
    }

    public Tag<?> remove(String key) {
        return getValue().remove(key);
    }

    @Override
    public NbtMap toNbt() {
        NbtMapBuilder builder = NbtMap.builder();
        getValue().forEach((key, tag) -> builder.put(key, tag.toNbt()));
        return builder.build();
    }

    static CompoundTag fromNbt(NbtMap map) {
        CompoundTag compound = new CompoundTag();
        map.forEach((key, value) -> compound.put(key, Tag.fromNbt(value)));
        return compound;
    }
}
