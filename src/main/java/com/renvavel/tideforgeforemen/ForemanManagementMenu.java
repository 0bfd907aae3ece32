package com.renvavel.tideforgeforemen;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraftforge.network.NetworkHooks;

public final class ForemanManagementMenu {
    public static final String SCREEN_TITLE = "Foremen Command Hall";
    /**
     * Hiring is refused once a player owns this many Foremen or the world holds MAX_WORLD_FOREMEN.
     */
    static final int MAX_PLAYER_FOREMEN = 5;
    static final int MAX_WORLD_FOREMEN = 64;

    private ForemanManagementMenu() {}

    public static void open(ServerPlayer player) {
        var nearby = ForemanDashboardMenu.nearbyManageable(player);
        // Focuses the first Foreman that nearbyManageable returns, or none when that list is
        // empty.
        open(player, nearby.isEmpty() ? null : nearby.get(0).m_20148_());
    }

    /** Opens the dashboard menu focused on the given Foreman, or on none when the id is null. */
    public static void open(ServerPlayer player, UUID focusedId) {
        ForemanDashboardMenu.DashboardSession session =
                new ForemanDashboardMenu.DashboardSession(focusedId);
        // Each opening builds a new session and a new data holder of the menu's DATA_COUNT slots,
        // and the writer sends no extra data to the client.
        NetworkHooks.openScreen(player,
                new SimpleMenuProvider((id, inventory, menuPlayer) -> new ForemanDashboardMenu(
                        id, inventory, session, new SimpleContainerData(ForemanDashboardMenu.DATA_COUNT), player),
                        Component.m_237113_(SCREEN_TITLE)),
                buffer -> {});
    }
}
