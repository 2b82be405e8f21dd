/*
 * Registers the effect glyphs of all sixteen magic schools on the mod event bus. It does this by
 * calling each school's own register method in turn, and keeps no state of its own.
 */
package com.melnevex.magic.school;

import com.melnevex.magic.school.air.AirGlyphs;
import com.melnevex.magic.school.divine.DivineGlyphs;
import com.melnevex.magic.school.earth.EarthGlyphs;
import com.melnevex.magic.school.eldritch.EldritchGlyphs;
import com.melnevex.magic.school.electric.ElectricGlyphs;
import com.melnevex.magic.school.fire.FireGlyphs;
import com.melnevex.magic.school.mind.MindGlyphs;
import com.melnevex.magic.school.necromancy.NecroGlyphs;
import com.melnevex.magic.school.oneiromancy.OneiroGlyphs;
import com.melnevex.magic.school.pestilence.PestilenceGlyphs;
import com.melnevex.magic.school.space.SpaceGlyphs;
import com.melnevex.magic.school.time.TimeGlyphs;
import com.melnevex.magic.school.voids.VoidGlyphs;
import com.melnevex.magic.school.water.WaterGlyphs;
import com.melnevex.magic.school.witchery.WitcheryGlyphs;
import com.melnevex.magic.school.xenomancy.XenoGlyphs;

import net.neoforged.bus.api.IEventBus;

/** Groups each school's effect glyphs registration. */
public final class SchoolGlyphs {

    /**
     * Must be given the mod bus and run before the registry events fire. A school left out here
     * never gets its glyphs registered.
     */
    public static void register(IEventBus modBus) {
        EarthGlyphs.register(modBus);
        WaterGlyphs.register(modBus);
        FireGlyphs.register(modBus);
        // Attaches the air school's single deferred register, which holds gust, draft, breathe and
        // bubble.
        AirGlyphs.register(modBus);
        SpaceGlyphs.register(modBus);
        TimeGlyphs.register(modBus);
        VoidGlyphs.register(modBus);
        ElectricGlyphs.register(modBus);
        DivineGlyphs.register(modBus);
        WitcheryGlyphs.register(modBus);
        PestilenceGlyphs.register(modBus);
        MindGlyphs.register(modBus);
        OneiroGlyphs.register(modBus);
        NecroGlyphs.register(modBus);
        XenoGlyphs.register(modBus);
        EldritchGlyphs.register(modBus);
    }

    /**
     * The class holds only a static method, so it is never instantiated.
     */
    private SchoolGlyphs() {}
}
