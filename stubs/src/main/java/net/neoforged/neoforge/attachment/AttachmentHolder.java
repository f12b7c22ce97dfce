// Stand-in for NeoForge 1.21.1 (net.neoforged.neoforge), not served by any registry: a plain in-memory host for the mod.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Keeps the attachments of one holder in memory. Serializable ones are saved and loaded through
 * their codecs under their registry ids.
 */
public abstract class AttachmentHolder implements IAttachmentHolder {
    public static final String ATTACHMENTS_NBT_KEY = "neoforge:attachments";

    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    @Override
    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        T value = (T) attachments.get(type);
        if (value == null) {
            value = type.defaultValue.get();
            attachments.put(type, value);
        }
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) {
        return (T) attachments.put(type, Objects.requireNonNull(data));
    }

    /** The serializable attachments as one tag, or null when there are none. */
    @Nullable
    public final CompoundTag serializeAttachments() {
        CompoundTag out = new CompoundTag();
        attachments.forEach((type, value) -> {
            if (type.codec == null) return;
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            encode(type, value).ifPresent(tag -> out.put(id.toString(), tag));
        });
        return out.isEmpty() ? null : out;
    }

    protected final void deserializeAttachments(CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(key));
            if (type == null || type.codec == null) continue;
            decode(type, tag.get(key));
        }
    }

    /**
     * Copies the attachments of a player that died or left the End to its new self: only those
     * marked copyOnDeath after a death, all serializable ones otherwise. Values go through their
     * codec, so the new holder gets its own copy.
     */
    protected static void copyAttachments(AttachmentHolder from, AttachmentHolder to, boolean death) {
        from.attachments.forEach((type, value) -> {
            if (type.codec == null || death && !type.copyOnDeath) return;
            from.encode(type, value).ifPresent(tag -> to.decode(type, tag));
        });
    }

    @SuppressWarnings("unchecked")
    private java.util.Optional<Tag> encode(AttachmentType<?> type, Object value) {
        return ((Codec<Object>) type.codec).encodeStart(NbtOps.INSTANCE, value).result();
    }

    private <T> void decode(AttachmentType<T> type, Tag tag) {
        type.codec.parse(NbtOps.INSTANCE, tag).result().ifPresent(value -> attachments.put(type, value));
    }
}
