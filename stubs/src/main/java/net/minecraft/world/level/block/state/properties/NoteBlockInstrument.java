// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.NoteBlockInstrument: only what this project calls.
package net.minecraft.world.level.block.state.properties;

public enum NoteBlockInstrument {
    HARP, BASEDRUM, SNARE, HAT, BASS, FLUTE, BELL, GUITAR, CHIME, XYLOPHONE, IRON_XYLOPHONE, COW_BELL, DIDGERIDOO, BIT, BANJO, PLING;

    public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }

    public boolean isTunable() { return true; }

    public net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> getSoundEvent() {
        // Builds a new direct holder on each call, unlike Minecraft, whose note block sounds are
        // registered references.
        return net.minecraft.core.Holder.direct(net.minecraft.sounds.SoundEvent.createVariableRangeEvent(
                net.minecraft.resources.Identifier.withDefaultNamespace("block.note_block." + getSerializedName())));
    }
}
