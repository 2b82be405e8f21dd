// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

public abstract class PlayerEvent extends LivingEvent {
    private final Player player;

    public PlayerEvent(Player player) {
        super(player);
        this.player = player;
    }

    @Override
    public Player getEntity() {
        return player;
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        private final boolean endConquered;

        public PlayerRespawnEvent(Player player, boolean endConquered) {
            super(player);
            this.endConquered = endConquered;
        }

        public boolean isEndConquered() {
            return endConquered;
        }
    }

    public static class PlayerChangedDimensionEvent extends PlayerEvent {
        /**
         * No getters here; NeoForge reads these through getFrom and getTo.
         */
        private final ResourceKey<Level> from;
        private final ResourceKey<Level> to;

        public PlayerChangedDimensionEvent(Player player, ResourceKey<Level> from, ResourceKey<Level> to) {
            super(player);
            this.from = from;
            this.to = to;
        }
    }

    public static class Clone extends PlayerEvent {
        private final Player original;
        private final boolean wasDeath;

        public Clone(Player newPlayer, Player original, boolean wasDeath) {
            super(newPlayer);
            this.original = original;
            this.wasDeath = wasDeath;
        }

        public Player getOriginal() {
            return original;
        }

        public boolean isWasDeath() {
            return wasDeath;
        }
    }

    /**
     * No speed, state or position and not cancellable here, unlike NeoForge's BreakSpeed.
     */
    public static class BreakSpeed extends PlayerEvent {
        public BreakSpeed(Player player) {
            super(player);
        }
    }

    public static class ItemSmeltedEvent extends PlayerEvent {
        private net.minecraft.world.item.ItemStack smelting = net.minecraft.world.item.ItemStack.EMPTY;
        /**
         * Always ItemStack.EMPTY here; NeoForge gives the smelted stack.
         */
        public net.minecraft.world.item.ItemStack getSmelting() { return smelting; }
        public ItemSmeltedEvent(Player player) {
            super(player);
        }
    }

    public static class SaveToFile extends PlayerEvent {
        public SaveToFile(Player player) {
            super(player);
        }
    }
}
