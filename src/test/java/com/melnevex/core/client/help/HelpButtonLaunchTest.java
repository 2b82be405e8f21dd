package com.melnevex.core.client.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.melnevex.adventure.client.screen.GearScreen;
import com.melnevex.adventure.gear.GearMenu;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.locale.Language;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The "?" button of a container screen (the gear screen's) closes its menu, on the server too, and opens the guide at the screen's topic; a left click on a tab turns to its topic. */
class HelpButtonLaunchTest {

    @Test
    void theHelpButtonOpensTheGuideAtTheScreensTopic() {
        Launcher launcher = Launcher.start(true);
        Minecraft mc = Minecraft.getInstance();
        // Each guide topic is titled by its id, so the tabs can be told apart.
        Language base = Language.getInstance();
        // Guide keys come back as their last segment, so each tab reads as its topic id; other
        // keys fall through.
        Language.inject(new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return key.startsWith("guide.") ? key.substring(key.lastIndexOf('.') + 1) : base.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return base.has(key);
            }
        });
        try {
            // Opens the gear screen as the radial menu would.
            RadialMenu.entries().stream().filter(e -> e.id().equals("melnevex_adventure:gear")).findFirst().orElseThrow().open().accept(null);
            GearScreen gear = assertInstanceOf(GearScreen.class, mc.screen, launcher.problems().toString());
            assertInstanceOf(GearMenu.class, launcher.player().containerMenu);
            // The help button is found by its "?" label.
            AbstractWidget help = gear.children().stream().filter(w -> w instanceof AbstractWidget a && a.getMessage().getString().equals("?"))
                    .map(AbstractWidget.class::cast).findFirst().orElseThrow();
            // Clicks four pixels inside the button; button 0 is the left one.
            gear.mouseClicked(new MouseButtonEvent(help.getX() + 4, help.getY() + 4, new MouseButtonInfo(0, 0)), false);

            DocumentationScreen guide = assertInstanceOf(DocumentationScreen.class, mc.screen);
            // The gear menu was closed first, and the server was told: its player's gear menu is closed too.
            assertSame(launcher.player().inventoryMenu, launcher.player().containerMenu);
            GuiGraphicsExtractor g = new GuiGraphicsExtractor(guide.width, guide.height);
            guide.extractRenderState(g, 0, 0, 0f);
            // The chosen topic's tab is the one drawn bright (beside the header's letters): the adventure guide.
            List<String> chosen = g.texts().stream().filter(t -> t.color() == -923952 && t.text().length() > 1)
                    .map(GuiGraphicsExtractor.DrawnText::text).toList();
            assertEquals(List.of("adventure"), chosen, g.texts().toString());

            // A left click on another topic's tab turns the guide to that topic.
            GuiGraphicsExtractor.DrawnText other = g.texts().stream().filter(t -> t.color() == -3293275).findFirst().orElseThrow();
            guide.mouseClicked(new MouseButtonEvent(other.x(), other.y(), new MouseButtonInfo(0, 0)), false);
            GuiGraphicsExtractor after = new GuiGraphicsExtractor(guide.width, guide.height);
            guide.extractRenderState(after, 0, 0, 0f);
            assertEquals(List.of(other.text()), after.texts().stream().filter(t -> t.color() == -923952 && t.text().length() > 1)
                    .map(GuiGraphicsExtractor.DrawnText::text).toList(), after.texts().toString());
        } finally {
            // Language, container and screen are put back so later tests start from the same
            // state.
            Language.inject(base);
            launcher.player().closeContainer();
            mc.setScreen(null);
        }
    }
}
