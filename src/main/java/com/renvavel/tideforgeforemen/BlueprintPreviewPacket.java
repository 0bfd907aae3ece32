/*
 * Carries a blueprint preview from server to client: either a clear order, or a plan's name,
 * dimension, block counts, bounding corners and up to MAX_RENDERED_BLOCKS sample blocks. encode
 * and decode share one field order, and handle passes the decoded packet to the client preview on
 * the main thread.
 */
package com.renvavel.tideforgeforemen;

import com.renvavel.tideforgeforemen.client.ForemanBlueprintPreview;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record BlueprintPreviewPacket(
        boolean clear,
        ResourceLocation dimension,
        String blueprintName,
        int totalBlocks,
        int loadedBlocks,
        int collisionBlocks,
        BlockPos minimum,
        BlockPos maximum,
        List<PreviewBlock> blocks
) {
    private static final ResourceLocation EMPTY_DIMENSION = new ResourceLocation("minecraft", "overworld");

    public record PreviewBlock(BlockPos position, ResourceLocation blockId, boolean collision) {
    }

    /**
     * Turns a null name into an empty one and a null list into an empty list. It copies the list
     * so later changes by the caller do not reach the packet. Oversized lists are refused here as
     * well as in decode.
     */
    public BlueprintPreviewPacket {
        blueprintName = blueprintName == null ? "" : blueprintName;
        blocks = blocks == null ? List.of() : List.copyOf(blocks);
        if (blocks.size() > BlueprintPreviewPolicy.MAX_RENDERED_BLOCKS) {
            throw new IllegalArgumentException("Blueprint preview exceeds safe render cap");
        }
    }

    /**
     * A cleared packet carries only its flag over the wire, and decode rebuilds these fixed
     * placeholder fields.
     */
    public static BlueprintPreviewPacket cleared() {
        return new BlueprintPreviewPacket(true, EMPTY_DIMENSION, "", 0, 0, 0,
                BlockPos.f_121853_, BlockPos.f_121853_, List.of());
    }

    public static void encode(BlueprintPreviewPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.clear);
        if (packet.clear) {
            return;
        }
        // Fields after the flag must stay in the order decode reads them, and the 160 given with
        // the name must match the limit decode passes.
        buffer.m_130085_(packet.dimension);
        buffer.m_130072_(packet.blueprintName, 160);
        buffer.m_130130_(packet.totalBlocks);
        buffer.m_130130_(packet.loadedBlocks);
        buffer.m_130130_(packet.collisionBlocks);
        buffer.m_130064_(packet.minimum);
        buffer.m_130064_(packet.maximum);
        buffer.m_130130_(packet.blocks.size());
        for (PreviewBlock block : packet.blocks) {
            buffer.m_130064_(block.position);
            buffer.m_130085_(block.blockId);
            buffer.writeBoolean(block.collision);
        }
    }

    public static BlueprintPreviewPacket decode(FriendlyByteBuf buffer) {
        if (buffer.readBoolean()) {
            return cleared();
        }
        ResourceLocation dimension = buffer.m_130281_();
        String name = buffer.m_130136_(160);
        int total = nonNegative(buffer.m_130242_(), "total block count");
        int loaded = nonNegative(buffer.m_130242_(), "loaded block count");
        int collisions = nonNegative(buffer.m_130242_(), "collision block count");
        BlockPos minimum = buffer.m_130135_();
        BlockPos maximum = buffer.m_130135_();
        int count = nonNegative(buffer.m_130242_(), "rendered block count");
        // The count is checked before the list is sized by it, so a corrupt length cannot force a
        // large allocation.
        if (count > BlueprintPreviewPolicy.MAX_RENDERED_BLOCKS) {
            throw new IllegalArgumentException("Blueprint preview payload exceeds safe render cap");
        }
        List<PreviewBlock> blocks = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            blocks.add(new PreviewBlock(buffer.m_130135_(), buffer.m_130281_(),
                    buffer.readBoolean()));
        }
        return new BlueprintPreviewPacket(false, dimension, name, total, loaded, collisions,
                minimum, maximum, blocks);
    }

    private static int nonNegative(int value, String field) {
        if (value < 0) throw new IllegalArgumentException("Negative " + field);
        return value;
    }

    public static void handle(BlueprintPreviewPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        // enqueueWork moves the work onto the main thread, and DistExecutor runs the preview only
        // on the client, so a server never calls the client preview class. The nested lambda is
        // the Supplier of Runnable that unsafeRunWhenOn takes.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> ForemanBlueprintPreview.accept(packet)));
        ctx.setPacketHandled(true);
    }
}
