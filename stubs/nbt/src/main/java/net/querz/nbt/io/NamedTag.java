// Stand-in for net.querz.nbt.io.NamedTag of Querz's NBT library.
package net.querz.nbt.io;

import net.querz.nbt.tag.Tag;

/** A root tag together with its name. */
public class NamedTag {

    private final String name;
    private final Tag<?> tag;

    public NamedTag(String name, Tag<?> tag) {
        this.name = name;
        this.tag = tag;
    }

    public String getName() {
        return name;
    }

    public Tag<?> getTag() {
        return tag;
    }
}
