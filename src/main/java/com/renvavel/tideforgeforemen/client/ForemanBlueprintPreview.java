/*
 * Keeps the latest blueprint projection sent by the server in one volatile field and draws it two
 * ways. It draws it in the world as translucent boxes with outlines for each block's shape, plus a
 * bounding outline. It also draws it on the HUD as a three-line status panel. accept replaces or
 * clears the state, and onLogout clears it. Every reader goes through usablePreview, which also
 * drops the state once the current level's dimension no longer matches. Collision blocks are
 * tinted red and the rest green.
 */
package com.renvavel.tideforgeforemen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvavel.tideforgeforemen.BlueprintPreviewPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.debug.DebugRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "tideforge_foremen", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ForemanBlueprintPreview {
    /**
     * Shape parts beyond this count are not drawn for that block.
     */
    private static final int MAX_SHAPE_BOXES_PER_BLOCK = 16;
    /**
     * Readers copy this once into a local, so a whole frame uses a single state even if accept
     * swaps it meanwhile.
     */
    private static volatile PreviewState preview;

    private ForemanBlueprintPreview() {}

    public static void accept(BlueprintPreviewPacket packet) {
        // A clear packet discards the projection whatever its other fields hold.
        if (packet.clear()) {
            preview = null;
            return;
        }
        // Each packet replaces the previous projection entirely; nothing is merged.
        preview = new PreviewState(
                packet.dimension(), packet.blueprintName(), packet.totalBlocks(), packet.loadedBlocks(),
                packet.collisionBlocks(), packet.minimum(), packet.maximum(), packet.blocks());
    }

    @SubscribeEvent
    public static void renderWorld(RenderLevelStageEvent event) {
        // The event fires for several stages, and drawing happens once, after translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        PreviewState state = usablePreview();
        Minecraft minecraft = Minecraft.m_91087_();
        if (state == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_) return;

        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        Vec3 camera = event.getCamera().m_90583_();
        pose.m_85836_();
        // The pose is shifted by minus the camera, so world coordinates can be drawn directly. The
        // finally block pops it again.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        try {
            List<ProjectedBox> boxes = new ArrayList<>();
            for (BlueprintPreviewPacket.PreviewBlock block : state.blocks()) {
                BlockPos position = block.position();
                // Grown by 0.01 only for frustum culling and as the fallback box.
                AABB blockBox = new AABB(position).m_82400_(0.01D);
                if (!event.getFrustum().m_113029_(blockBox)) continue;
                // Collision gives (1, 0.12, 0.10), red. Otherwise it is (0.12, 1, 0.34), green.
                float red = block.collision() ? 1F : 0.12F;
                float green = block.collision() ? 0.12F : 1F;
                float blue = block.collision() ? 0.10F : 0.34F;
                VoxelShape shape = projectedShape(block.blockId(), position);
                List<AABB> parts = shape.m_83299_();
                int partsCount = Math.min(parts.size(), MAX_SHAPE_BOXES_PER_BLOCK);
                // With no shape parts, the fallback is the culling box shrunk by 0.07, which
                // leaves an inset of 0.06 per side.
                if (partsCount == 0) {
                    boxes.add(new ProjectedBox(blockBox.m_82406_(0.07D), red, green, blue));
                    continue;
                }
                for (int index = 0; index < partsCount; index++) {
                    // Shape parts are relative to the block, so they are moved to its position.
                    AABB localBounds = parts.get(index).m_82338_(position);
                    boxes.add(new ProjectedBox(inset(localBounds), red, green, blue));
                }
            }
            for (ProjectedBox box : boxes) {
                // The helper subtracts the camera position itself, so add it back here.
                DebugRenderer.m_269311_(pose, buffers, box.bounds().m_82383_(camera), box.red(), box.green(), box.blue(), 0.16F);
            }
            // The filled boxes (alpha 0.16) are finished before the outline buffer is taken, so
            // both layers are drawn.
            buffers.m_109912_(RenderType.m_269313_());
            VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());
            for (ProjectedBox box : boxes) {
                LevelRenderer.m_109646_(pose, lines, box.bounds(), box.red(), box.green(), box.blue(), 0.72F);
            }
            // The bounds span the whole blueprint: maximum +1 covers the last block's far faces,
            // and 0.03 extra lifts the outline off the block outlines.
            LevelRenderer.m_109646_(pose, lines, new AABB(
                    state.minimum().m_123341_(), state.minimum().m_123342_(), state.minimum().m_123343_(),
                    state.maximum().m_123341_() + 1D, state.maximum().m_123342_() + 1D, state.maximum().m_123343_() + 1D).m_82400_(0.03D),
                    0.25F, 0.85F, 1F, 0.75F);
        } finally {
            // Runs even if drawing throws, so the pose is restored and both batches are ended.
            pose.m_85849_();
            buffers.m_109912_(RenderType.m_269313_());
            buffers.m_109912_(RenderType.m_110504_());
        }
    }

    private static AABB inset(AABB bounds) {
        // Each box shrinks by 20% of its smallest side, at most 0.035. A full block gives 0.2,
        // capped to 0.035. A side of 0.0625 gives 0.0125. max(0, ...) stops a negative inset.
        double dimensionSmallest = Math.min(bounds.f_82291_ - bounds.f_82288_,
                Math.min(bounds.f_82292_ - bounds.f_82289_, bounds.f_82293_ - bounds.f_82290_));
        double safeAmount = Math.min(0.035D, Math.max(0D, dimensionSmallest * 0.20D));
        return bounds.m_82406_(safeAmount);
    }

    /**
     * Returns the shape of the block's default state at the position. It falls back to a full cube
     * without a level, for an unresolved id or Blocks.f_50016_, for an empty shape, or when the
     * lookup throws.
     */
    private static VoxelShape projectedShape(ResourceLocation blockId, BlockPos position) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return Shapes.m_83144_();
        Block block = ForgeRegistries.BLOCKS.getValue(blockId);
        if (block == null || block == Blocks.f_50016_) return Shapes.m_83144_();
        try {
            VoxelShape shape = block.m_49966_().m_60808_(minecraft.f_91073_, position);
            return shape.m_83281_() ? Shapes.m_83144_() : shape;
        } catch (RuntimeException | LinkageError ignored) {
            // Unknown mod shapes and cross-version edge cases must not break the
            // client; fall back to a full block.
            return Shapes.m_83144_();
        }
    }

    @SubscribeEvent
    public static void renderStatus(RenderGuiEvent.Post event) {
        PreviewState state = usablePreview();
        Minecraft minecraft = Minecraft.m_91087_();
        if (state == null || minecraft.f_91066_.f_92062_) return;
        // All zeros with no blocks means the packet carries bounds only. The panel then reports
        // cyan limits instead of counts.
        boolean packetFallback = state.totalBlocks() == 0 && state.loadedBlocks() == 0 && state.blocks().isEmpty();
        // Example: 40 blocks sent, 50 loaded and 60 total gives "40/50 loaded · 60 total". One
        // collision reads "Red · 1 collision".
        String loaded = packetFallback ? "Bounds only · no world mutation" : state.blocks().size() + "/" + state.loadedBlocks() + " loaded";
        if (!packetFallback && state.totalBlocks() != state.loadedBlocks()) loaded += " · " + state.totalBlocks() + " total";
        String collisions = packetFallback
                ? "Cyan · authorized work limit"
                : state.collisionBlocks() == 0
                ? "Green · site clear"
                : "Red · " + state.collisionBlocks() + " collision" + (state.collisionBlocks() == 1 ? "" : "s");
        drawPanel(event.getGuiGraphics(), minecraft.f_91062_, state.blueprintName(), loaded, collisions);
    }

    private static void drawPanel(GuiGraphics graphics, Font font, String name, String loaded, String collisions) {
        String title = "Foreman projection · " + name;
        int width = Math.max(font.m_92895_(title), Math.max(font.m_92895_(loaded), font.m_92895_(collisions))) + 12;
        int left = 6;
        int top = 6;
        graphics.m_280509_(left, top, left + width, top + 38, 0xB010171D);
        graphics.m_280509_(left, top, left + 2, top + 38, 0xFF43D9F7);
        graphics.m_280056_(font, title, left + 7, top + 4, 0xFF8CEBFF, false);
        graphics.m_280056_(font, loaded, left + 7, top + 15, 0xFFE6F5F7, false);
        graphics.m_280056_(font, collisions, left + 7, top + 26,
                collisions.startsWith("Green") ? 0xFF55FF77 : collisions.startsWith("Cyan") ? 0xFF55E6FF : 0xFFFF5555, false);
    }

    private static PreviewState usablePreview() {
        PreviewState current = preview;
        Minecraft minecraft = Minecraft.m_91087_();
        // A missing level or player hides the projection without discarding it.
        if (current == null || minecraft.f_91073_ == null || minecraft.f_91074_ == null) return null;
        // A dimension mismatch discards the projection, which then stays gone until another packet
        // arrives.
        if (!current.dimension().equals(minecraft.f_91073_.m_46472_().m_135782_())) {
            preview = null;
            return null;
        }
        return current;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Keeps a projection from carrying over to the next connection.
        preview = null;
    }

    /**
     * The packet's fields, held together so one read gives a consistent set.
     */
    private record PreviewState(ResourceLocation dimension, String blueprintName, int totalBlocks, int loadedBlocks,
                                int collisionBlocks, BlockPos minimum, BlockPos maximum,
                                List<BlueprintPreviewPacket.PreviewBlock> blocks) {}

    /**
     * A world-space box plus the colour used for both its fill and its outline.
     */
    private record ProjectedBox(AABB bounds, float red, float green, float blue) {}
}
