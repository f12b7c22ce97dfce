// Stand-in for NeoForge 1.21.1 (net.neoforged.neoforge), not served by any registry: a plain in-memory host for the mod.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

/** Something that carries data attachments: one value per attachment type. */
public interface IAttachmentHolder {
    boolean hasData(AttachmentType<?> type);

    default <T> boolean hasData(Supplier<AttachmentType<T>> type) {
        return hasData(type.get());
    }

    /** The value, made from the type's default and kept when there is none yet. */
    <T> T getData(AttachmentType<T> type);

    default <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    /** Stores the value and returns the one it replaces, or null. */
    <T> T setData(AttachmentType<T> type, T data);

    default <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return setData(type.get(), data);
    }
}
