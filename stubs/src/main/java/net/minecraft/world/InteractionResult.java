// Stand-in for Minecraft's net.minecraft.world.InteractionResult: only what this project calls.
package net.minecraft.world;

public sealed interface InteractionResult permits InteractionResult.Success, InteractionResult.Fail, InteractionResult.Pass, InteractionResult.TryEmptyHandInteraction {
    Success SUCCESS = new Success(true);
    Success SUCCESS_SERVER = new Success(false);
    Success CONSUME = new Success(false);
    Fail FAIL = new Fail();
    Pass PASS = new Pass();
    TryEmptyHandInteraction TRY_WITH_EMPTY_HAND = new TryEmptyHandInteraction();

    default boolean consumesAction() {
        return false;
    }

    /** The interaction happened; {@code swings} says whether the hand swings on the client. */
    final class Success implements InteractionResult {
        /**
         * Always false and null here; in Minecraft these come from the item context the Success
         * carries.
         */
        public boolean wasItemInteraction() { return false; }
        public net.minecraft.world.item.ItemStack heldItemTransformedTo() { return null; }
        private final boolean swings;

        Success(boolean swings) {
            this.swings = swings;
        }

        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    /** The interaction was refused. */
    final class Fail implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    /** Nothing happened; the next handler may act. */
    final class Pass implements InteractionResult {
    }

    /** The item did nothing; the block's empty-hand use runs instead. */
    final class TryEmptyHandInteraction implements InteractionResult {
    }
}
