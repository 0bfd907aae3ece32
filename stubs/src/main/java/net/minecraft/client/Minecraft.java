// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

// The client half of the one process: mirrors the logged-in server player, keeps the current
// screen and posts the render events; GuiGraphics records text instead of drawing pixels.
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public final Font f_91062_ = new Font();
    public MultiPlayerGameMode f_91072_;
    public final Options f_91066_ = new Options();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    // 1920x1080 at GUI scale 2: screens are 960x540.
    private final Window window = new Window(1920, 1080, 2);
    // Container id of the menu that the current screen shows (-1: none), so the screen closes when the
    // server closes that menu.
    private int screenContainerId = -1;
    private GuiGraphics lastHud = new GuiGraphics();
    private GuiGraphics lastScreen = new GuiGraphics();
    // Renderers built from the registered providers, one per entity type, and what the last frame
    // drew with them: each entity within 64 blocks with its texture.
    private final Map<EntityType<?>, EntityRenderer<Entity>> entityRenderers = new HashMap<>();
    private List<String> lastEntities = List.of();

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public void m_91152_(Screen screen) {
        if (screen != null) {
            ScreenEvent.Opening event = new ScreenEvent.Opening(screen);
            if (MinecraftForge.EVENT_BUS.post(event)) return;
            screen = event.getNewScreen();
        }
        Screen old = f_91080_;
        if (old != null && old != screen) old.m_7861_();
        f_91080_ = screen;
        screenContainerId = -1;
        if (screen != null) screen.initScreen(this, window.m_85445_(), window.m_85446_());
    }

    // ---- helpers for the start program and the rest of the stand-in ----

    public void attachPlayer(ServerPlayer player) {
        f_91074_ = new LocalPlayer(player);
        f_91073_ = new ClientLevel(player.m_284548_());
        f_91072_ = new MultiPlayerGameMode();
    }

    public void detachPlayer() {
        if (f_91074_ == null) return;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        m_91152_(null);
        f_91074_ = null;
        f_91073_ = null;
        f_91072_ = null;
    }

    // Called by MenuScreens.openScreenFor when the server opens a menu for the local player.
    public void openMenuScreen(Screen screen, AbstractContainerMenu menu) {
        Screen before = f_91080_;
        m_91152_(screen);
        if (f_91080_ != null && f_91080_ != before) screenContainerId = menu.f_38840_;
    }

    // Follows the server side: dimension changes and menus closed by the server.
    private void sync() {
        if (f_91074_ == null) return;
        ServerPlayer player = f_91074_.serverPlayer();
        if (f_91073_ == null || f_91073_.serverLevel() != player.m_284548_()) {
            f_91073_ = new ClientLevel(player.m_284548_());
        }
        if (screenContainerId >= 0 && (player.f_36096_ == null || player.f_36096_.f_38840_ != screenContainerId)) {
            m_91152_(null);
        }
    }

    // One client tick: the current screen ticks (container screens refresh their buttons).
    public void clientTick() {
        sync();
        if (f_91080_ != null) f_91080_.m_86600_();
    }

    public void renderFrame() {
        sync();
        GuiGraphics hud = new GuiGraphics();
        if (f_91073_ != null && f_91074_ != null) {
            PoseStack pose = new PoseStack();
            Camera camera = new Camera(f_91074_.serverPlayer().m_146892_());
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(
                    RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, pose, camera, new Frustum()));
            if (pose.depth() != 0) System.out.println("[client] pose stack left unbalanced: depth " + pose.depth());
            lastEntities = renderEntities(f_91074_.serverPlayer());
            if (!f_91066_.f_92062_ && !MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(window, hud))) {
                MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(window, hud));
            }
        }
        lastHud = hud;
        GuiGraphics graphics = new GuiGraphics();
        if (f_91080_ != null) {
            Screen screen = f_91080_;
            screen.m_88315_(graphics, -1, -1, 0.0F);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics));
        }
        lastScreen = graphics;
    }

    // Renders a frame and lists the screen's title, widgets and drawn text, then the HUD text.
    public String describeScreen() {
        clientTick();
        renderFrame();
        StringBuilder out = new StringBuilder();
        if (f_91080_ == null) {
            out.append("screen: none\n");
        } else {
            out.append("screen: ").append(f_91080_.m_96636_().getString())
                    .append(" [").append(f_91080_.getClass().getSimpleName()).append("]\n");
            List<AbstractWidget> widgets = f_91080_.widgets();
            for (int i = 0; i < widgets.size(); i++) {
                AbstractWidget widget = widgets.get(i);
                out.append("  [").append(i).append("] ").append(widget.m_6035_().getString());
                if (!widget.f_93624_) out.append(" (hidden)");
                else if (!widget.f_93623_) out.append(" (inactive)");
                out.append('\n');
            }
            for (GuiGraphics.DrawnText text : lastScreen.texts()) {
                out.append("  text: ").append(text.text()).append('\n');
            }
            for (GuiGraphics.DrawnItem item : lastScreen.items()) {
                out.append("  item: ").append(item.stack().m_41786_().getString())
                        .append(" x").append(item.stack().m_41613_()).append('\n');
            }
        }
        for (String entity : lastEntities) {
            out.append("entity: ").append(entity).append('\n');
        }
        for (GuiGraphics.DrawnText text : lastHud.texts()) {
            out.append("hud: ").append(text.text()).append('\n');
        }
        return out.toString();
    }

    // The entities that a frame draws, with the texture that each one's renderer binds; a texture
    // absent from the resources is marked as missing.
    @SuppressWarnings("unchecked")
    private List<String> renderEntities(ServerPlayer self) {
        List<String> drawn = new ArrayList<>();
        for (Entity entity : f_91073_.serverLevel().allEntities()) {
            if (entity == self || entity.m_213877_() || entity.m_20280_(self) > 64.0D * 64.0D) continue;
            EntityRenderer<Entity> renderer = entityRenderers.computeIfAbsent(entity.m_6095_(),
                    type -> EntityRenderers.create((EntityType<Entity>) type));
            if (renderer == null) continue;
            ResourceLocation texture = renderer.m_5478_(entity);
            boolean present = Minecraft.class.getResource("/assets/" + texture.m_135827_() + "/" + texture.m_135815_()) != null;
            drawn.add(entity.m_7755_().getString() + " · " + texture + (present ? "" : " (missing texture)"));
        }
        return drawn;
    }

    // Presses a visible, active widget of the current screen, chosen by index or by label.
    public String pressWidget(String key) {
        sync();
        if (f_91080_ == null) return "no screen is open";
        List<AbstractWidget> widgets = f_91080_.widgets();
        AbstractWidget widget = null;
        if (key.matches("\\d+")) {
            int index = Integer.parseInt(key);
            if (index < widgets.size()) widget = widgets.get(index);
        } else {
            for (AbstractWidget candidate : widgets) {
                if (candidate.f_93624_ && candidate.m_6035_().getString().equalsIgnoreCase(key)) {
                    widget = candidate;
                    break;
                }
            }
            if (widget == null) {
                String lower = key.toLowerCase();
                for (AbstractWidget candidate : widgets) {
                    if (candidate.f_93624_ && candidate.m_6035_().getString().toLowerCase().contains(lower)) {
                        widget = candidate;
                        break;
                    }
                }
            }
        }
        if (widget == null) return "no widget " + key;
        String label = widget.m_6035_().getString();
        if (!widget.f_93624_ || !widget.f_93623_) return "widget " + label + " is not active";
        if (!(widget instanceof AbstractButton button)) return "widget " + label + " cannot be pressed";
        button.m_5691_();
        sync();
        return "pressed " + label;
    }
}
