/*
 * A lift car that carries water in a tank, with the water's litres counted as extra kilograms in
 * the car's side mass. The server keeps the exact amount in a double and mirrors it into a synced
 * float that clients read, while the tank size lives only in synced data. Both are saved and
 * loaded with the entity, and water is always kept within zero and the tank size.
 */
package com.melnevex.tech.travel.waterlift;

import com.melnevex.tech.travel.lift.LiftCar;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class BalanceCar extends LiftCar {

    /**
     * Client-side copy of the water, rounded to float precision.
     */
    private static final EntityDataAccessor<Float> DATA_WATER =
            SynchedEntityData.defineId(BalanceCar.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_TANK =
            SynchedEntityData.defineId(BalanceCar.class, EntityDataSerializers.INT);

    /**
     * Exact litres, meaningful on the server; clients read the synced float instead.
     */
    private double water;

    public BalanceCar(EntityType<? extends BalanceCar> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(DATA_WATER, 0.0F);
        data.define(DATA_TANK, 400);
    }

    /** Litres carried: synced as a float to the client, kept exact on the server. */
    public double water() {
        // Clients never receive this field, so they fall back to the synced float.
        return level().isClientSide() ? (double) entityData.get(DATA_WATER) : water;
    }

    public int tankL() {

        return entityData.get(DATA_TANK);
    }

    /** Sets the tank size; water above the new size is dropped. */
    void setTank(int litres) {
        entityData.set(DATA_TANK, litres);
        // Shrinking the tank clamps the water through setWater: a 400 L tank holding 350 L, cut to
        // 300, keeps 300 L.
        if (water > litres) setWater(litres);
    }

    void setWater(double litres) {

        // Clamps to the current tank size, so with a 400 L tank, 500 becomes 400 and -5 becomes 0.
        water = Math.clamp(litres, 0.0, tankL());
        // Resyncs only when the float value moves by more than 0.001 L, so tiny changes do not
        // mark entity data dirty every tick.
        if (Math.abs((float) entityData.get(DATA_WATER) - (float) water) > 1.0E-3) {
            entityData.set(DATA_WATER, (float) water);
        }
    }

    public double dryKg() {
        // Mass of the car alone, without its water.
        return super.sideKg();
    }

    /** The car's side mass includes the water it carries. */
    @Override
    public double sideKg() {
        return super.sideKg() + water();
    }

    @Override
    protected Component aboardMessage() {
        return Component.translatable("message.melnevex_tech.balance.aboard");
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putDouble("water_l", water);
        out.putInt("tank_l", tankL());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        // The tank is restored before the water so that setWater clamps against the saved size;
        // missing keys default to a 400 L tank and 0 L of water.
        entityData.set(DATA_TANK, in.getIntOr("tank_l", 400));
        setWater(in.getDoubleOr("water_l", 0.0));
    }
}
