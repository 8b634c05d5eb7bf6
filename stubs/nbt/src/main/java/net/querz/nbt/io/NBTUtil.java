// Stand-in for net.querz.nbt.io.NBTUtil of Querz's NBT library; hands the work on to org.cloudburstmc.nbt.
package net.querz.nbt.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import net.querz.nbt.tag.Tag;
import org.cloudburstmc.nbt.NBTInputStream;
import org.cloudburstmc.nbt.NBTOutputStream;
import org.cloudburstmc.nbt.NbtType;

/** Reads and writes big-endian NBT files. */
public final class NBTUtil {

    private NBTUtil() {
    }

    /** Reads a gzip-compressed or plain NBT file. */
    public static NamedTag read(File file) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            in.mark(2);
            boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
            in.reset();
            DataInputStream data = new DataInputStream(gzip ? new GZIPInputStream(in) : in);
            // The root header is read here, as cloudburst's readTag() drops the name.
            NbtType<?> type = NbtType.byId(data.readUnsignedByte());
            String name = data.readUTF();
            Object value = new NBTInputStream(data).readValue(type);
            return new NamedTag(name, Tag.fromNbt(value));
        }
    }

    /** Writes a gzip-compressed NBT file. */
    public static void write(NamedTag tag, File file) throws IOException {
        Object value = tag.getTag().toNbt();
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(new FileOutputStream(file))))) {
            data.writeByte(NbtType.byClass(value.getClass()).getId());
            data.writeUTF(tag.getName() == null ? "" : tag.getName());
            new NBTOutputStream(data).writeValue(value);
        }
    }
}
