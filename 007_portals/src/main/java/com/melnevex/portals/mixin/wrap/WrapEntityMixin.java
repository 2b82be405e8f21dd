package com.melnevex.portals.mixin.wrap;

import com.melnevex.portals.wrap.PlanetWrap;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * In a wrapped level, a non-player entity's raw X/Z position is shifted by the tile as it is set,
 * keeping it inside the tile.
 */
@Mixin(Entity.class)
public abstract class WrapEntityMixin {
    @Shadow
    public abstract Level level();

    /** The entity's tile, unless it is a player or carries one. */
    @Unique
    private @Nullable WrapTile melnevex$tile() {
        final Entity self = (Entity) (Object) this;
        // Players are skipped here; their wrapping happens after move packets are handled.
        if (self instanceof Player) {
            return null;
        }
        final WrapTile tile = Wrapped.of(this.level());
        // An entity carrying a player is left untranslated so the vehicle and its rider are moved
        // together by the player wrap rather than split.
        return tile == null || PlanetWrap.carriesPlayer(self) ? null : tile;
    }

    /**
     * Ordinal 0 is the first double parameter, X; ordinal 2 is Z, so Y is never shifted.
     */
    @ModifyVariable(method = "setPosRaw", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private double melnevex$x(final double x) {
        final WrapTile tile = this.melnevex$tile();
        // The shift is added to the incoming coordinate, so a shift of zero leaves the position as
        // given.
        return tile == null ? x : x + tile.shiftX(x);
    }

    @ModifyVariable(method = "setPosRaw", at = @At("HEAD"), argsOnly = true, ordinal = 2)
    private double melnevex$z(final double z) {
        final WrapTile tile = this.melnevex$tile();
        return tile == null ? z : z + tile.shiftZ(z);
    }
}
