// Stand-in for NeoForge's net.neoforged.neoforge.event.OnDatapackSyncEvent: only what this project calls.
package net.neoforged.neoforge.event;

public class OnDatapackSyncEvent extends net.neoforged.bus.api.Event {
    private final net.minecraft.server.players.PlayerList playerList;
    private final net.minecraft.server.level.ServerPlayer player;
    public OnDatapackSyncEvent(net.minecraft.server.players.PlayerList playerList, net.minecraft.server.level.ServerPlayer player) { this.playerList = playerList; this.player = player; }
    public OnDatapackSyncEvent() { this(null, null); }
    /** The player joining, or null when every player is sent the data again. */
    public net.minecraft.server.level.ServerPlayer getPlayer() { return player; }
    public net.minecraft.server.players.PlayerList getPlayerList() { return playerList; }
    private final java.util.Set<net.minecraft.world.item.crafting.RecipeType<?>> sentRecipes = new java.util.LinkedHashSet<>();
    /** Asks that the recipes of these types be sent to the client(s) with the data. */
    public void sendRecipes(net.minecraft.world.item.crafting.RecipeType<?>... types) { sentRecipes.addAll(java.util.List.of(types)); }
    /** The recipe types the listeners asked to send. */
    public java.util.Set<net.minecraft.world.item.crafting.RecipeType<?>> getRecipeTypes() { return sentRecipes; }
}
