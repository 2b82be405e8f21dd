/*
 * Shows the kettle brewing receipts in JEI as their own recipe category, adds info pages to the
 * witchery and divine items, and lists the cauldron and campfire as catalysts. JEI calls
 * registerCategories, registerRecipes and registerRecipeCatalysts, and the shared KETTLE type ties
 * the category, the receipts from Receipts.all() and the catalysts together. For each receipt,
 * KettleCategory lays out input slots for the base, each need and the vessel, plus one output
 * slot. It then draws the needs, brewing terms and optional night note as text. choices and base
 * turn a receipt's needs and base into the item stacks those slots show.
 */
package com.melnevex.magic.school.witchery.jei;

import com.melnevex.magic.school.divine.DivineContent;
import com.melnevex.magic.school.divine.Power;
import com.melnevex.magic.school.divine.ShrineBlock;
import com.melnevex.magic.school.witchery.Receipts;
import com.melnevex.magic.school.witchery.WitcheryContent;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredBlock;

@JeiPlugin
public final class WitcheryJeiPlugin implements IModPlugin {

    /**
     * Identifies this plugin to JEI, so it must not clash with another plugin's id.
     */
    private static final Identifier UID = Identifier.fromNamespaceAndPath("melnevex_magic", "witchery_jei");

    /**
     * The same instance is returned by KettleCategory.getRecipeType and passed to addRecipes and
     * addRecipeCatalyst. Receipts only appear under the category and its catalysts because all
     * three use this type.
     */
    public static final RecipeType<Receipts.Receipt> KETTLE =
            RecipeType.create("melnevex_magic", "kettle", Receipts.Receipt.class);

    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper gui = registration.getJeiHelpers().getGuiHelper();
        // The cauldron item becomes the category's tab icon, and the recipe arrow is kept for draw
        // to paint between the inputs and the output.
        registration.addRecipeCategories(new KettleCategory(
                gui.createDrawableItemLike(Items.CAULDRON),
                gui.getRecipeArrow()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Every receipt is registered under KETTLE, so each one is laid out by
        // KettleCategory.setRecipe and drawn by draw.
        registration.addRecipes(KETTLE, Receipts.all());
        info(registration, Items.CAULDRON, "kettle");
        info(registration, WitcheryContent.DRYING_RACK_ITEM.get(), "drying_rack");
        info(registration, WitcheryContent.DRIED_HERBS.get(), "dried_herbs");
        info(registration, WitcheryContent.BITTERBARK.get(), "bitterbark");
        info(registration, WitcheryContent.MURKY_BREW.get(), "murky_brew");
        info(registration, WitcheryContent.TAGLOCK_KIT.get(), "taglock_kit");
        info(registration, WitcheryContent.TAGLOCK.get(), "taglock");
        info(registration, WitcheryContent.KEEPSAKE.get(), "keepsake");
        info(registration, WitcheryContent.PROTECTION_POPPET.get(), "protection_poppet");
        info(registration, WitcheryContent.WITCH_BOTTLE_ITEM.get(), "witch_bottle");
        // Each shrine's page names its power's offerings, way and taboo.
        for (DeferredBlock<ShrineBlock> shrine : DivineContent.SHRINES) {
            Power power = shrine.get().power();
            // Passes four arguments to the shrine_info text: the power's title and three keys
            // built from its langKey. A langKey of "k" gives "k.offerings", "k.way" and "k.taboo",
            // so each power needs all three translations.
            registration.addIngredientInfo(shrine.get().asItem(), Component.translatable(
                    "jei.melnevex_magic.shrine_info",
                    power.title(),
                    Component.translatable(power.langKey() + ".offerings"),
                    Component.translatable(power.langKey() + ".way"),
                    Component.translatable(power.langKey() + ".taboo")));
        }
        info(registration, DivineContent.PRAYER_BEADS.get(), "prayer_beads");
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Listing both items means looking up uses of either a cauldron or a campfire opens the
        // kettle receipts.
        registration.addRecipeCatalyst(Items.CAULDRON, KETTLE);
        registration.addRecipeCatalyst(Items.CAMPFIRE, KETTLE);
    }

    /** Adds the info page {@code jei.melnevex_magic.<key>_info} to {@code item}. */
    private static void info(IRecipeRegistration registration, ItemLike item, String key) {
        // The key is wrapped into a translation key, so "taglock" becomes
        // "jei.melnevex_magic.taglock_info".
        registration.addIngredientInfo(item.asItem(),
                Component.translatable("jei.melnevex_magic." + key + "_info"));
    }

    /**
     * Every item that satisfies a need: all members of a virtue's tag, or the
     * single herb.
     */
    static List<ItemStack> choices(Receipts.Need need) {
        // A virtue is checked before a herb, so a need with both shows only the tag's items. A
        // need with neither, or a virtue whose tag has no items, gives an empty list and an empty
        // slot.
        List<ItemStack> out = new ArrayList<>();
        if (need.virtue() != null) {
            // getTagOrEmpty yields nothing, rather than failing, when the tag has no entries.
            for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(need.virtue().tag())) {
                out.add(new ItemStack(holder.value()));
            }
        } else if (need.herb() != null) {
            out.add(new ItemStack(need.herb().get()));
        }
        return out;
    }

    static ItemStack base(Receipts.Base base) {
        // The switch expression must cover every Base constant, so adding a base will not compile
        // until it has an item here.
        return new ItemStack(switch (base) {
            case WATER -> Items.WATER_BUCKET;
            case MILK -> Items.MILK_BUCKET;
            case HONEY -> Items.HONEY_BOTTLE;
        });
    }

    static final class KettleCategory implements IRecipeCategory<Receipts.Receipt> {
        /**
         * With 176 pixels of width, the output slot at x 154 still fits. The 58 pixels of height
         * leave room for the three text rows at y 26, 36 and 46.
         */
        private static final int W = 176;
        private static final int H = 58;

        private final IDrawable icon;
        private final IDrawable arrow;

        KettleCategory(IDrawable icon, IDrawable arrow) {
            this.icon = icon;
            this.arrow = arrow;
        }

        @Override
        public RecipeType<Receipts.Receipt> getRecipeType() {
            return KETTLE;
        }

        @Override
        public Component getTitle() {
            return Component.translatable("jei.melnevex_magic.kettle");
        }

        @Override
        public int getWidth() {
            return W;
        }

        @Override
        public int getHeight() {
            return H;
        }

        @Override
        public IDrawable getIcon() {
            return icon;
        }

        /** Base, one slot per need, the vessel, then the result. */
        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, Receipts.Receipt r, IFocusGroup focuses) {
            // The base sits at x 4 and needs start at x 30, 18 pixels apart, with the vessel 8
            // pixels past the last need. With two needs the slots are at 30 and 48, x ends at 66,
            // and the vessel lands at 74.
            builder.addInputSlot(4, 4).setStandardSlotBackground().add(WitcheryJeiPlugin.base(r.base()));
            int x = 30;
            for (Receipts.Need need : r.needs()) {
                builder.addInputSlot(x, 4).setStandardSlotBackground()
                        .addItemStacks(choices(need));
                x += 18;
            }
            builder.addInputSlot(x + 8, 4).setStandardSlotBackground()
                    .add(new ItemStack(r.vessel().item()));
            // The cups are the output count
            builder.addOutputSlot(154, 4).setOutputSlotBackground()
                    .add(new ItemStack(r.result().get(), r.cups()));
        }

        /** Writes the needs, the brewing terms and, if required, the night note. */
        @Override
        public void draw(Receipts.Receipt r, IRecipeSlotsView slots, GuiGraphicsExtractor g,
                         double mouseX, double mouseY) {
            // Painted at x 126, between the input slots and the output slot at 154.
            arrow.draw(g, 126, 4);
            Font font = Minecraft.getInstance().font;
            // Each need reads as its word, joined by commas.
            List<Component> words = new ArrayList<>();
            for (Receipts.Need n : r.needs()) {
                words.add(n.word());
            }
            // Needs with words A, B and C join to "A, B, C". A receipt with no needs leaves this
            // component empty.
            MutableComponent needs = Component.empty();
            for (int i = 0; i < words.size(); i++) {
                if (i > 0) {
                    needs.append(Component.literal(", "));
                }
                needs.append(words.get(i));
            }
            // The translation fills its first placeholder with the base's word and its second with
            // the joined needs.
            g.text(font, Component.translatable("jei.melnevex_magic.kettle.needs",
                    r.base().word(), needs), 4, 26, 0xFF404040, false);
            // The arguments go in the order bloom, tuft, steep, which must match the placeholders
            // in the terms text.
            g.text(font, Component.translatable("jei.melnevex_magic.kettle.terms",
                    r.bloom(), r.tuft(), r.steep()), 4, 36, 0xFF404040, false);
            // The third text row is drawn only for receipts that must be brewed at night.
            if (r.night()) {
                g.text(font, Component.translatable("jei.melnevex_magic.kettle.night"),
                        4, 46, 0xFF404040, false);
            }
        }

        @Override
        public Identifier getIdentifier(Receipts.Receipt r) {
            // A receipt with id "x" becomes melnevex_magic:kettle/x, so receipt ids must be unique
            // and valid as an identifier path.
            return Identifier.fromNamespaceAndPath("melnevex_magic", "kettle/" + r.id());
        }
    }
}
