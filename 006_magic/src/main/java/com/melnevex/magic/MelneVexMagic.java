package com.melnevex.magic;

import com.melnevex.magic.cast.SpellTriggers;
import com.melnevex.magic.gametest.FabricGameTests;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.net.MagicNetwork;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.MagicRules;
import com.melnevex.magic.school.ElementConditions;
import com.melnevex.magic.school.ElementsContent;
import com.melnevex.magic.school.SchoolGlyphs;
import com.melnevex.magic.school.divine.Divine;
import com.melnevex.magic.school.eldritch.Eldritch;
import com.melnevex.magic.school.electric.ElectricContent;
import com.melnevex.magic.school.mind.Mind;
import com.melnevex.magic.school.necromancy.Necromancy;
import com.melnevex.magic.school.oneiromancy.Oneiromancy;
import com.melnevex.magic.school.pestilence.Pestilence;
import com.melnevex.magic.school.space.SpaceContent;
import com.melnevex.magic.school.time.TimeContent;
import com.melnevex.magic.school.voids.VoidContent;
import com.melnevex.magic.school.witchery.Witchery;
import com.melnevex.magic.school.xenomancy.Xenomancy;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

/** Mod entry: MelneVex Magic. */
@Mod(MelneVexMagic.MOD_ID)
public final class MelneVexMagic {

    /**
     * This namespace must match the "melnevex_magic" prefix in the translation keys the items and
     * the desk build, such as "message.melnevex_magic.wand.empty".
     */
    public static final String MOD_ID = "melnevex_magic";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Every call only queues work on the mod bus or the game bus. The glyph registry comes first,
     * since every school's glyph register is created against it.
     */
    public MelneVexMagic(ModContainer container, IEventBus modBus) {
        // The glyph registry is set up first because the common and school glyph registers are
        // created against it.
        Glyphs.register(modBus);
        CommonGlyphs.register(modBus);
        SchoolGlyphs.register(modBus);

        // The spell component, wand, scroll and rune desk; then the element blocks and conditions.
        MagicContent.register(modBus);
        ElementsContent.register(modBus);
        ElementConditions.register(modBus);

        // Progress: the grimoire attachment and the practice game rules.
        Grimoire.register(modBus);
        MagicRules.register(modBus);

        // The schools with content of their own.
        SpaceContent.register(modBus);
        TimeContent.register(modBus);
        VoidContent.register(modBus);
        ElectricContent.register(modBus);
        Divine.register(modBus);
        Witchery.register(modBus);
        Pestilence.register(modBus);
        Mind.register(modBus);
        Oneiromancy.register(modBus);
        Necromancy.register(modBus);
        Xenomancy.register(modBus);
        Eldritch.register(modBus);
        FabricGameTests.install(modBus);

        // Spells fired by worn gear and weapons, and the payloads.
        SpellTriggers.register();
        // This takes no mod bus: it adds its level-tick listener to the game bus,
        // NeoForge.EVENT_BUS.
        com.melnevex.magic.bend.Bends.register();
        // Only a listener is added here, so the payloads are registered later, when the mod bus
        // posts its registration event.
        modBus.addListener(MagicNetwork::register);

        // The count is every School constant, so COMMON is counted along with the schools.
        LOGGER.info("MelneVex_Magic {} initialized ({} schools)",
                container.getModInfo().getVersion(), com.melnevex.magic.glyph.School.values().length);
    }
}
