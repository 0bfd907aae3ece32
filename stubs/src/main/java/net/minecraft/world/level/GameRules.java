// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * A server's game rules: the boolean rules that mods register by name with their default, read with
 * /gamerule <rule> and set with /gamerule <rule> <true|false> (kept while the server runs).
 */
public class GameRules {
    private static final Map<String, Boolean> DEFAULTS = new LinkedHashMap<>();
    private final Map<String, Boolean> values = new LinkedHashMap<>();

    public static synchronized void register(String name, boolean defaultValue) {
        DEFAULTS.put(name, defaultValue);
    }

    public boolean getBoolean(String name) {
        return values.getOrDefault(name, DEFAULTS.getOrDefault(name, false));
    }

    /** The /gamerule command (permission level 2), with one literal per registered rule. */
    public static synchronized void registerCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.m_82127_("gamerule").requires(source -> source.m_6761_(2));
        for (String name : DEFAULTS.keySet()) {
            command.then(Commands.m_82127_(name)
                    .executes(context -> {
                        boolean value = context.getSource().m_81377_().gameRules().getBoolean(name);
                        context.getSource().m_288197_(() -> Component.m_237113_("Gamerule " + name + " is currently set to: " + value), false);
                        return value ? 1 : 0;
                    })
                    .then(Commands.m_82129_("value", StringArgumentType.word()).executes(context -> {
                        String value = StringArgumentType.getString(context, "value");
                        if (!value.equals("true") && !value.equals("false")) {
                            context.getSource().m_81352_(Component.m_237113_("Invalid boolean, expected 'true' or 'false' but found '" + value + "'"));
                            return 0;
                        }
                        context.getSource().m_81377_().gameRules().values.put(name, Boolean.parseBoolean(value));
                        context.getSource().m_288197_(() -> Component.m_237113_("Gamerule " + name + " is now set to: " + value), true);
                        return 1;
                    })));
        }
        dispatcher.register(command);
    }
}
