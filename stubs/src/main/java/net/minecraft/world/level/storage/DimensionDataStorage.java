// Stand-in for Minecraft in this project: a level's saved data, by kind.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Map<Identifier, SavedData> data = new HashMap<>();
    private final Map<Identifier, SavedDataType<?>> types = new HashMap<>();
    // read from the world's save, decoded by its kind's codec when the kind is first asked for
    private final Map<Identifier, Tag> saved = new HashMap<>();

    /** The data of this kind: read from the save by the kind's codec, else made fresh by its constructor, the first time. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        types.put(type.id(), type);
        return (T) data.computeIfAbsent(type.id(), id -> {
            Tag tag = saved.remove(id);
            // The game reads each kind of saved data from its own file in the level's data folder.
            // This stub reads only the tags that were handed to load.
            return tag == null ? type.constructor().get()
                    : type.codec().parse(NbtOps.INSTANCE, tag).result().orElseGet(type.constructor());
        });
    }

    /** Stand-in: every kind's data through its codec, by id (kinds not asked for since the load are kept as read). */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        saved.forEach((id, value) -> tag.put(id.toString(), value));
        data.forEach((id, value) -> tag.put(id.toString(), encode(types.get(id), value)));
        return tag;
    }

    /** Stand-in: takes the data of a saved world (as written by save). */
    public void load(CompoundTag tag) {
        for (String key : tag.keySet()) {
            Identifier id = Identifier.tryParse(key);
            if (id != null) {
                saved.put(id, tag.get(key));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends SavedData> Tag encode(SavedDataType<T> type, SavedData value) {
        return type.codec().encodeStart(NbtOps.INSTANCE, (T) value).result().orElseGet(CompoundTag::new);
    }
}
