/*
 * Adds mob-level lines to Jade's hover tooltip for living entities. One stateless provider is
 * registered against every living entity and does its own filtering. On each hover it reads the
 * mob's data through RpgData.mob and adds nothing for unscaled mobs. For scaled mobs it adds a
 * gold level line, tagged champion or elite, then one line per affix.
 */
package com.melnevex.adventure.integration.jade;

import com.melnevex.adventure.rpg.Affix;
import com.melnevex.adventure.rpg.MobInfo;
import com.melnevex.adventure.rpg.RpgData;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade integration: hovering over a scaled mob appends its level line (level number, elite /
 * champion tag) and each affix with its description to the tooltip, read from {@link RpgData#mob}.
 */
@WailaPlugin("melnevex_adventure")
public final class AdventureJadePlugin implements IWailaPlugin {

    /**
     * Returned by the provider's getUid, so this one identifier names the provider to Jade.
     */
    static final Identifier UID = Identifier.fromNamespaceAndPath("melnevex_adventure", "mob_level");

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // Registering against LivingEntity covers every living entity, so appendTooltip must skip
        // the ones that carry no level.
        registration.registerEntityComponent(MobLevel.INSTANCE, LivingEntity.class);
    }

    /**
     * A single-constant enum acts as the one shared provider instance and holds no state.
     */
    enum MobLevel implements IEntityComponentProvider {
        INSTANCE;

        @Override
        public Identifier getUid() { return UID; }

        @Override
        public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
            MobInfo info = RpgData.mob(accessor.getEntity());
            // Unscaled mobs get no lines at all, not even a level.
            if (!info.scaled()) {
                return;
            }
            MutableComponent line = Component.translatable("jade.melnevex_adventure.level", info.level())
                    .withStyle(ChatFormatting.GOLD);
            // Champion is checked first, so a mob flagged both champion and elite shows only the
            // champion tag.
            if (info.champion()) {
                line.append(Component.translatable("jade.melnevex_adventure.champion")
                        .withStyle(ChatFormatting.YELLOW));
            } else if (info.elite()) {
                line.append(Component.translatable("jade.melnevex_adventure.elite")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            tooltip.add(line);
            // Each affix gives one line: its name in the affix's own colour, a dark-grey " - ",
            // then a grey description whose key is the name key plus ".desc" (key "k" reads
            // "k.desc").
            for (Affix a : Affix.of(info.affixes())) {
                tooltip.add(Component.translatable(a.langKey()).withColor(a.color())
                        .append(Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY))
                        .append(Component.translatable(a.langKey() + ".desc").withStyle(ChatFormatting.GRAY)));
            }
        }
    }
}
