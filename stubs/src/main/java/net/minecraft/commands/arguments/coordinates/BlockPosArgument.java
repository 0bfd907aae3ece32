// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static BlockPosArgument m_118239_() {
        return new BlockPosArgument();
    }

    public static BlockPos m_264582_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        BlockPos pos = context.getArgument(name, Coordinates.class).m_119568_(context.getSource());
        ServerLevel level = context.getSource().m_81372_();
        if (!level.m_46805_(pos)) throw new CommandSyntaxException("That position is not loaded");
        if (level.m_151570_(pos)) throw new CommandSyntaxException("That position is out of this world!");
        return pos;
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        int start = reader.getCursor();
        for (int axis = 0; axis < 3; axis++) {
            if (axis > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw reader.error("Incomplete (expected 3 coordinates)");
                }
                reader.skip();
            }
            // The game also accepts local ^ coordinates here, whereas this stub treats a leading ^
            // as a bad integer and fails.
            if (!reader.canRead()) throw reader.error("Expected integer");
            if (reader.peek() == '~') {
                reader.skip();
                relative[axis] = true;
                values[axis] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0;
            } else {
                values[axis] = reader.readInt() + 0.5;
            }
        }
        return new Coordinates(values, relative);
    }
}
