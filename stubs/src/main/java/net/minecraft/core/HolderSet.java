// Stand-in for Minecraft's net.minecraft.core.HolderSet: only what this project calls.
package net.minecraft.core;

/** A set of registry entries, such as a tag's members. */
public class HolderSet<T> {
    private final java.util.List<Holder<T>> contents;

    protected HolderSet(java.util.List<Holder<T>> contents) {
        this.contents = java.util.List.copyOf(contents);
    }

    public static <T> HolderSet<T> direct(java.util.List<Holder<T>> contents) {
        return new HolderSet<>(contents);
    }

    public boolean contains(Holder<T> holder) {
        for (Holder<T> h : contents) {
            if (h.equals(holder) || (h.unwrapKey().isPresent() && h.unwrapKey().equals(holder.unwrapKey()))) return true;
        }
        return false;
    }

    public int size() {
        return contents.size();
    }

    public java.util.stream.Stream<Holder<T>> stream() {
        return contents.stream();
    }

    /** The members of a tag. */
    public static class Named<T> extends HolderSet<T> {
        private final net.minecraft.tags.TagKey<T> key;

        public Named(net.minecraft.tags.TagKey<T> key, java.util.List<Holder<T>> contents) {
            super(contents);
            this.key = key;
        }

        public net.minecraft.tags.TagKey<T> key() {
            return key;
        }
    }
}
