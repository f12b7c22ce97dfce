// Stand-in for Minecraft 1.21.1 (net.minecraft.server.packs), not served by any registry: client assets or server data.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES("assets"),
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    /** The folder of a pack that holds this kind: assets or data. */
    public String getDirectory() {
        return directory;
    }
}
