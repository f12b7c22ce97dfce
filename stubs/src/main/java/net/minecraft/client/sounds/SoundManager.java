// Stand-in for Minecraft's client (net.minecraft.client.sounds), not served by any registry: plays nothing; records each sound played.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        this.played.add(sound);
    }

    /** Every sound played, oldest first. */
    public List<SoundInstance> played() {
        return this.played;
    }
}
