// Stand-in for NeoForge's net.neoforged.neoforge.transfer.item.WorldlyContainerWrapper: only what this project calls.
package net.neoforged.neoforge.transfer.item;

/** The slots a sided container opens on one face, seen as an item resource handler. */
public class WorldlyContainerWrapper extends VanillaContainerWrapper {
    private final net.minecraft.world.WorldlyContainer sided;
    private final net.minecraft.core.Direction side;

    public WorldlyContainerWrapper(net.minecraft.world.WorldlyContainer container, net.minecraft.core.Direction side) {
        super(container);
        this.sided = container;
        this.side = side;
    }

    @Override protected int slot(int index) { return sided.getSlotsForFace(side)[index]; }

    @Override protected boolean canTake(int slot, net.minecraft.world.item.ItemStack held) { return sided.canTakeItemThroughFace(slot, held, side); }

    @Override public int size() { return sided.getSlotsForFace(side).length; }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        return sided.canPlaceItemThroughFace(slot(index), resource.toStack(), side);
    }
}
