package com.renvavel.tideforgeforemen;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.StandInModLoader;

/**
 * Starts the mod on the stand-in host as the console start does: the mod is loaded once per test
 * run, and each host is a fresh server on a flat world in a temporary folder with one logged-in
 * player ("Dev", an operator unless told otherwise).
 */
final class TestHost implements AutoCloseable {
    static {
        StandInModLoader.loadMods();
    }

    final Path world;
    MinecraftServer server;
    ServerPlayer player;

    TestHost() {
        this(true);
    }

    TestHost(boolean op) {
        try {
            world = Files.createTempDirectory("tideforge-world");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        start(op);
    }

    private void start(boolean op) {
        server = new MinecraftServer(world);
        server.start();
        player = server.login("Dev", op);
        Minecraft.m_91087_().attachPlayer(player);
    }

    ServerLevel level() {
        return player.m_284548_();
    }

    /** Runs a command line (with its slash) as the player; returns the command's result. */
    int command(String line) {
        return server.m_129892_().m_230957_(player.m_20203_(), line);
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            Minecraft.m_91087_().clientTick();
        }
    }

    /** The player's chat lines so far, joined by newlines. */
    String chat() {
        return String.join("\n", player.chatLog);
    }

    /** Stops the server (saving everything) and starts a new one on the same world folder. */
    void restart() {
        Minecraft.m_91087_().detachPlayer();
        server.stop();
        start(true);
    }

    /** Like restart(), with {@code edit} run on the saved world folder while the server is stopped. */
    void restart(java.util.function.Consumer<Path> edit) {
        Minecraft.m_91087_().detachPlayer();
        server.stop();
        edit.accept(world);
        start(true);
    }

    @Override
    public void close() {
        Minecraft.m_91087_().detachPlayer();
        server.stop();
        try (Stream<Path> files = Files.walk(world)) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
