/*
 * One item class serves five guild tools, and each override switches on its Kind to run the
 * surveyor, marshal or radiation helpers or to open menus from other classes. m_7203_ and m_6225_
 * act only for a ServerPlayer, and m_6880_ acts only when the target is a ForemanEntity. When no
 * foreman is passed in directly, nearestOwned and nearestForeman pick one from nearby, which lists
 * live foremen around the player sorted by distance. Management access rests on the same checks
 * throughout: guild residency, isOwnedBy with the player's m_20148_(), or m_20310_(2).
 */
package com.renvavel.tideforgeforemen;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class ForemanGuildToolItem extends Item {
    /**
     * Each constant picks one branch in the three arrow switches below, which are statements
     * rather than expressions, so a constant added without a case would silently do nothing.
     */
    public enum Kind { SURVEYOR, ENGINEER, MARSHAL, RADIATION, ORBITAL }

    private final Kind kind;

    public ForemanGuildToolItem(Kind kind, Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The stack is read before the side check so that both return paths hand back the same
        // held stack.
        ItemStack stack = player.m_21120_(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            switch (kind) {
                case SURVEYOR -> useSurveyor(serverPlayer);
                // nearestOwned returns null when no matching foreman is in range, and that null is
                // passed straight to the menu.
                case ENGINEER -> SettlementProgressMenu.open(serverPlayer, nearestOwned(serverPlayer, ForemanSpecialty.ENGINEER));
                case MARSHAL -> cycleMarshal(serverPlayer, nearestOwned(serverPlayer, ForemanSpecialty.DEFENSE));
                // The radiation meter accepts the nearest foreman of any specialty or owner,
                // because it only reads exposure.
                case RADIATION -> reportRadiation(serverPlayer, nearestForeman(serverPlayer));
                case ORBITAL -> CultureMenu.open(serverPlayer, nearestOwned(serverPlayer, ForemanSpecialty.SPACE));
            }
            return InteractionResultHolder.m_19090_(stack);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (kind == Kind.SURVEYOR && context.m_43723_() instanceof ServerPlayer player) {
            // The box runs from -24 to +24 in x and z and from -4 to +16 in y around the block
            // from m_7494_(); counting both ends gives 49×21×49, which matches the label.
            var origin = context.m_8083_().m_7494_();
            BlueprintPreviewService.showBounds(player, origin.m_7918_(-24, -4, -24), origin.m_7918_(24, 16, 24),
                    "Guild survey · 49×21×49");
            player.m_213846_(Component.m_237113_(
                    "Cyan survey projected. Right-click the Surveyor's Staff in air to hand this city to Building Gadgets 2.")
                    .m_130940_(ChatFormatting.AQUA));
            return InteractionResult.SUCCESS;
        }
        return super.m_6225_(context);
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity entity,
                                                  InteractionHand hand) {
        if (!(player instanceof ServerPlayer serverPlayer) || !(entity instanceof ForemanEntity foreman)) {
            return InteractionResult.PASS;
        }
        // Guild residents may be managed by anyone, but most branches below re-check ownership or
        // m_20310_(2) before opening owner-only screens.
        boolean manageable = foreman.isGuildResident() || foreman.isOwnedBy(player.m_20148_()) || player.m_20310_(2);
        if (!manageable) return InteractionResult.FAIL;

        switch (kind) {
            case SURVEYOR -> {
                // A resident Builder that the player does not own falls through to the relations
                // menu rather than the planner.
                if (foreman.specialty() == ForemanSpecialty.BUILDER
                        && (foreman.isOwnedBy(player.m_20148_()) || player.m_20310_(2)))
                    ForemanPlanner.open(serverPlayer, foreman);
                else
                    NpcRelationsMenu.open(serverPlayer, foreman);
            }
            case ENGINEER -> {
                if (foreman.isOwnedBy(player.m_20148_()) || player.m_20310_(2)) {
                    SettlementProgressMenu.open(serverPlayer, foreman);
                } else {
                    NpcRelationsMenu.open(serverPlayer, foreman);
                }
            }
            // cycleMarshal re-checks specialty and ownership, so clicking a non-Defense foreman
            // reports that none is in range.
            case MARSHAL -> cycleMarshal(serverPlayer, foreman);
            case RADIATION -> reportRadiation(serverPlayer, foreman);
            case ORBITAL -> CultureMenu.open(serverPlayer, foreman);
        }
        return InteractionResult.SUCCESS;
    }

    private static void useSurveyor(ServerPlayer player) {
        // Squared distances are compared against 192.0 squared (36864.0), which avoids a square
        // root; min keeps the closest city in the player's dimension.
        MajorCityRecord capital = CivilizationSavedData.get(player.f_8924_).cities().stream()
                .filter(c -> c.dimension().equals(player.m_284548_().m_46472_().m_135782_()))
                .filter(c -> c.center().m_123331_(player.m_20183_()) <= 192.0 * 192.0)
                .min(Comparator.comparingDouble(c -> c.center().m_123331_(player.m_20183_()))).orElse(null);
        // With no capital in range, the command menu opens as a fallback so that the player can
        // pick a Builder by hand.
        if (capital == null) {
            ForemanManagementMenu.open(player);
            player.m_213846_(Component.m_237113_(
                    "No discovered capital is within 192 blocks; select a Builder in the Command Hall.")
                    .m_130940_(ChatFormatting.YELLOW));
            return;
        }
        var result = NativeModToolBridge.bindBuildingGadget(player, capital);
        player.m_213846_(Component.m_237113_(result.message())
                .m_130940_(result.success() ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        // On failure, the same 49×21×49 box is projected around the capital's center so that the
        // player still sees the survey area.
        if (!result.success()) {
            BlueprintPreviewService.showBounds(player, capital.center().m_7918_(-24, -4, -24),
                    capital.center().m_7918_(24, 16, 24), capital.name() + " · guild survey");
        }
    }

    private static void cycleMarshal(ServerPlayer player, ForemanEntity foreman) {
        // A null foreman from nearestOwned and a foreman of the wrong specialty get the same
        // message; the 32 blocks quoted in it match the radius used in nearby.
        if (foreman == null || foreman.specialty() != ForemanSpecialty.DEFENSE) {
            player.m_213846_(Component.m_237113_(
                    "No manageable Defense Foreman is within 32 blocks.")
                    .m_130940_(ChatFormatting.YELLOW));
            return;
        }
        if (!foreman.isOwnedBy(player.m_20148_()) && !player.m_20310_(2)) {
            NpcRelationsMenu.open(player, foreman);
            return;
        }
        // The next mode depends on the specialty, so nextFor decides the cycle order and its
        // wrap-around.
        ForemanDutyMode next = foreman.dutyMode().nextFor(foreman.specialty());
        foreman.setDutyMode(next);
        player.m_213846_(Component.m_237113_(foreman.m_7755_().getString() + " duty: " + next.displayName)
                .m_130940_(ChatFormatting.RED));
    }

    private static void reportRadiation(ServerPlayer player, ForemanEntity foreman) {
        boolean playerRadiated = ForemanHazardPolicy.isRadiated(player);
        player.m_213846_(Component.m_237113_(playerRadiated
                ? "Radiation meter: your accumulated exposure is unsafe."
                : "Radiation meter: no meaningful accumulated dose detected on you.")
                .m_130940_(playerRadiated ? ChatFormatting.RED : ChatFormatting.GREEN));
        if (foreman != null) {
            boolean radiated = ForemanHazardPolicy.isRadiated(foreman);
            player.m_213846_(Component.m_237113_(foreman.m_7755_().getString() + ": "
                            + (radiated ? "unsafe exposure" : "clear"))
                    .m_130940_(radiated ? ChatFormatting.RED : ChatFormatting.GREEN));
        }
    }

    private static ForemanEntity nearestOwned(ServerPlayer player, ForemanSpecialty specialty) {
        // Because nearby is already sorted ascending, findFirst yields the closest foreman that
        // passes both filters.
        return nearby(player).stream()
                .filter(foreman -> foreman.specialty() == specialty)
                .filter(foreman -> foreman.isOwnedBy(player.m_20148_()) || player.m_20310_(2))
                .findFirst().orElse(null);
    }

    private static ForemanEntity nearestForeman(ServerPlayer player) {
        return nearby(player).stream().findFirst().orElse(null);
    }

    private static List<ForemanEntity> nearby(ServerPlayer player) {
        // The query box is m_20191_() expanded by 32.0, and only entities passing m_6084_ are
        // kept; sorting by player::m_20280_ puts the closest first for the findFirst callers.
        return player.m_284548_().m_6443_(ForemanEntity.class,
                        player.m_20191_().m_82400_(32.0), LivingEntity::m_6084_).stream()
                .sorted(Comparator.comparingDouble(player::m_20280_))
                .toList();
    }
}
