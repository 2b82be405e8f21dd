// Stand-in for NeoForge's net.neoforged.neoforge.client.event.sound.PlaySoundEvent: only what this project calls.
package net.neoforged.neoforge.client.event.sound;

public class PlaySoundEvent extends net.neoforged.bus.api.Event {
    private net.minecraft.client.resources.sounds.SoundInstance sound;

    public PlaySoundEvent(net.minecraft.client.resources.sounds.SoundInstance sound) { this.sound = sound; }

    public net.minecraft.client.resources.sounds.SoundInstance getSound() { return sound; }

    public void setSound(net.minecraft.client.resources.sounds.SoundInstance sound) { this.sound = sound; }
}
