// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.fml.StandInModLoader;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The console host: loads the mods, starts a flat world in the folder named by the first argument,
 * logs one local operator in ("Dev"), then reads one line at a time from standard input.
 */
public final class Main {
    private static MinecraftServer server;
    private static ServerPlayer player;
    private static boolean stopped;

    private Main() {
    }

    /**
     * Unlike Minecraft's dedicated server entry point, which parses named options and starts a
     * server that reads its console on its own thread, this takes the world folder and an optional
     * --no-op flag by position and runs every input line itself, one at a time, on the calling
     * thread.
     */
    public static void main(String[] args) throws Exception {
        StandInModLoader.loadMods();
        server = new MinecraftServer(Path.of(args.length > 0 ? args[0] : "world"));
        server.start();
        login("Dev", args.length < 2 || !args[1].equals("--no-op"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !stopped && (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                run(line);
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        if (!stopped) server.stop();
    }

    private static void login(String name, boolean op) {
        player = server.login(name, op);
        Minecraft.m_91087_().attachPlayer(player);
    }

    private static void run(String line) {
        if (line.startsWith("/")) {
            System.out.println("result: " + server.m_129892_().m_230957_(player.m_20203_(), line));
            return;
        }
        String[] a = line.split("\\s+");
        ServerLevel level = player == null ? server.m_129783_() : player.m_284548_();
        switch (a[0]) {
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) {
                    server.tickServer();
                    Minecraft.m_91087_().clientTick();
                }
            }
            case "use" -> System.out.println("result: " + ServerPlayerGameMode.useItem(player, InteractionHand.MAIN_HAND));
            case "useon" -> System.out.println("result: " + ServerPlayerGameMode.useItemOn(player, InteractionHand.MAIN_HAND,
                    pos(a, 1), a.length > 4 ? Direction.valueOf(a[4].toUpperCase()) : Direction.UP));
            case "interact" -> {
                Entity target = level.m_6815_(Integer.parseInt(a[1]));
                System.out.println(target == null ? "no entity " + a[1] : "result: " + player.interactOn(target, InteractionHand.MAIN_HAND));
            }
            case "attack" -> System.out.println("result: " + level.m_6815_(Integer.parseInt(a[1]))
                    .m_6469_(new DamageSource("player", player, player), (float) player.m_21133_(Attributes.f_22281_)));
            case "sneak" -> player.setShiftKeyDown(a[1].equals("on"));
            case "hold" -> player.m_150109_().f_35977_ = Integer.parseInt(a[1]);
            case "swap" -> {
                Inventory inventory = player.m_150109_();
                ItemStack held = inventory.selected();
                inventory.m_6836_(inventory.f_35977_, inventory.m_8020_(Inventory.OFFHAND_SLOT));
                inventory.m_6836_(Inventory.OFFHAND_SLOT, held);
            }
            case "give" -> {
                Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(a[1]));
                ItemStack stack = new ItemStack(item, a.length > 2 ? Integer.parseInt(a[2]) : 1);
                if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
            }
            case "inv" -> {
                Inventory inventory = player.m_150109_();
                System.out.println("selected: " + inventory.f_35977_);
                for (int i = 0; i < inventory.m_6643_(); i++) print(i, inventory.m_8020_(i));
            }
            case "setblock" -> level.m_7731_(pos(a, 1), block(a[4]).m_49966_(), 3);
            case "fill" -> {
                BlockPos from = pos(a, 1), to = pos(a, 4);
                for (int x = Math.min(from.m_123341_(), to.m_123341_()); x <= Math.max(from.m_123341_(), to.m_123341_()); x++)
                    for (int y = Math.min(from.m_123342_(), to.m_123342_()); y <= Math.max(from.m_123342_(), to.m_123342_()); y++)
                        for (int z = Math.min(from.m_123343_(), to.m_123343_()); z <= Math.max(from.m_123343_(), to.m_123343_()); z++)
                            level.m_7731_(new BlockPos(x, y, z), block(a[7]).m_49966_(), 3);
            }
            case "block" -> {
                BlockPos p = pos(a, 1);
                BlockEntity blockEntity = level.m_7702_(p);
                System.out.println(ForgeRegistries.BLOCKS.getKey(level.m_8055_(p).m_60734_())
                        + (blockEntity == null ? "" : " " + blockEntity.m_187480_()));
            }
            case "summon" -> {
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(a[1]));
                Entity entity = type.m_20615_(level);
                entity.m_7678_(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]), 0.0F, 0.0F);
                level.m_7967_(entity);
                System.out.println("summoned " + entity.m_19879_());
            }
            case "entities" -> {
                double radius = a.length > 1 ? Double.parseDouble(a[1]) : 32.0D;
                for (Entity entity : level.allEntities()) {
                    if (player.m_20280_(entity) <= radius * radius) {
                        System.out.printf("%d %s \"%s\" %.1f %.1f %.1f%n", entity.m_19879_(),
                                ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()), entity.m_7755_().getString(),
                                entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
                    }
                }
            }
            case "tp" -> player.m_6021_(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            case "time" -> level.setDayTime(Long.parseLong(a[1]));
            case "op", "deop" -> server.setOp(player.m_36316_(), a[0].equals("op"));
            case "break" -> System.out.println("result: " + ServerPlayerGameMode.destroyBlock(player, pos(a, 1)));
            case "dim" -> {
                ServerLevel target = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(a[1])));
                if (target == null) System.out.println("unknown dimension " + a[1]);
                else player.changeLevel(target, player.m_20185_(), player.m_20186_(), player.m_20189_());
            }
            case "login" -> login(a.length > 1 ? a[1] : "Dev", true);
            case "logout" -> {
                Minecraft.m_91087_().detachPlayer();
                server.logout(player);
                player = null;
            }
            case "menu" -> {
                AbstractContainerMenu menu = player.f_36096_;
                if (menu == null) {
                    System.out.println("no menu is open");
                    return;
                }
                System.out.println("menu: " + menu.getClass().getSimpleName() + " #" + menu.f_38840_);
                for (int i = 0; i < menu.slots.size(); i++) print(i, menu.slots.get(i).m_7993_());
            }
            case "click" -> {
                player.f_36096_.m_150399_(Integer.parseInt(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 0,
                        a.length > 3 && a[3].equals("shift") ? ClickType.QUICK_MOVE : ClickType.PICKUP, player);
                if (player.f_36096_ != null) player.f_36096_.m_38946_();
            }
            case "button" -> {
                System.out.println("result: " + player.f_36096_.m_6366_(player, Integer.parseInt(a[1])));
                if (player.f_36096_ != null) player.f_36096_.m_38946_();
            }
            case "close" -> player.m_6915_();
            case "screen" -> System.out.print(Minecraft.m_91087_().describeScreen());
            case "press" -> System.out.println(Minecraft.m_91087_().pressWidget(line.substring(6).strip()));
            case "save" -> server.save();
            case "reload" -> server.reload();
            case "stop" -> {
                server.stop();
                stopped = true;
            }
            default -> System.out.println("unknown line: " + line);
        }
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static Block block(String id) {
        return ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id));
    }

    private static void print(int slot, ItemStack stack) {
        if (stack.m_41619_()) return;
        StringBuilder out = new StringBuilder().append("  [").append(slot).append("] ")
                .append(ForgeRegistries.ITEMS.getKey(stack.m_41720_())).append(" x").append(stack.m_41613_())
                .append(" \"").append(stack.m_41786_().getString()).append('"');
        List<Component> tooltip = stack.m_41651_(player, TooltipFlag.f_256752_);
        for (Component line : tooltip.subList(1, tooltip.size())) out.append("\n       ").append(line.getString());
        System.out.println(out);
    }
}
