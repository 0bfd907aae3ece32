// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: a player (messages go to its chat) or the console (messages go to stdout). */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, int permissionLevel, Entity entity, boolean silent) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.entity = entity;
        this.silent = silent;
    }

    /** The source of an entity (Entity.m_20203_). */
    public CommandSourceStack(Entity entity, Vec3 position, Level level, int permissionLevel, String textName,
            Component displayName, MinecraftServer server) {
        // textName and displayName are dropped here, whereas the game keeps them as the source's
        // names.
        this(server, level instanceof ServerLevel serverLevel ? serverLevel : null, position, permissionLevel, entity, false);
    }

    public CommandSourceStack m_81324_() {
        return new CommandSourceStack(server, level, position, permissionLevel, entity, true);
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public ServerLevel m_81372_() {
        return level;
    }

    public Vec3 m_81371_() {
        return position;
    }

    public void m_81352_(Component message) {
        if (!silent) deliver(message);
    }

    /**
     * broadcastToAdmins is ignored here, whereas in the game true also sends the message to other
     * operators.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) deliver(message.get());
    }

    private void deliver(Component message) {
        if (entity instanceof ServerPlayer player) {
            player.m_213846_(message);
        } else if (entity == null) {
            System.out.println(message.getString());
        }
    }
}
