/*
 * Draws a hazard panel in the top-right corner listing the local player's infection percentage and
 * each m_21220_ effect that ForemanHazardPolicy.isRadiationEffect accepts. The infection value is
 * read by reflection from the mod loaded as infectionmod. While that value is readable, the
 * highest-priority RenderGuiEvent.Pre handler saves that mod's HUD position setting and switches
 * it to "hidden". The lowest-priority Pre handler and the Post handler put it back through
 * restoreLegacyHud. Static fields shared by the handlers hold the reflected handles, which are
 * looked up once, along with the saved position and a pending flag.
 */
package com.renvavel.tideforgeforemen.client;

import com.renvavel.tideforgeforemen.ForemanHazardPolicy;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "tideforge_foremen",
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT
)
public final class ForemanHazardOverlay {
    private static final String INFECTION_MOD = "infectionmod";
    /**
     * A setting that already equals this value is never recorded or overwritten.
     */
    private static final String HIDDEN_POSITION = "hidden";
    /**
     * Filled once by initializeInfectionLookup. If any of these stays null, infectionPercent
     * returns NaN.
     */
    private static Capability<?> infectionCapability;
    private static Field infectionValueField;
    private static ForgeConfigSpec.ConfigValue<?> infectionHudPosition;
    private static boolean infectionLookupAttempted;
    /**
     * Together with suppressingLegacyHud, records a pending change that restoreLegacyHud writes
     * back and then clears.
     */
    private static Object priorHudPosition;
    private static boolean suppressingLegacyHud;

    private ForemanHazardOverlay() {
    }

    // Temporarily hides the infection mod's own HUD while this overlay shows its value
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void suppressLegacyHud(RenderGuiEvent.Pre event) {
        LocalPlayer player =
                Minecraft.m_91087_().f_91074_;
        // Applies the same finite-reading test render uses before it adds the infection line.
        if (player == null
                || !Double.isFinite(infectionPercent(player))) {
            return;
        }
        try {
            @SuppressWarnings({"rawtypes", "unchecked"})
            ForgeConfigSpec.ConfigValue<Object> value =
                    (ForgeConfigSpec.ConfigValue<Object>)
                            (ForgeConfigSpec.ConfigValue) infectionHudPosition;
            // Returns while a change is already pending, so the saved prior value is never
            // replaced by "hidden".
            if (value == null
                    || suppressingLegacyHud) {
                return;
            }
            Object current = value.get();
            // Non-String values and a setting already at "hidden" are left alone, so nothing is
            // recorded for restoring.
            if (!(current instanceof String)
                    || HIDDEN_POSITION.equals(current)) {
                return;
            }
            priorHudPosition = current;
            value.set(HIDDEN_POSITION);
            suppressingLegacyHud = true;
        } catch (RuntimeException | LinkageError ignored) {
            // Undoes a change only if suppressingLegacyHud was already set.
            restoreLegacyHud();
        }
    }

    /**
     * Lowest priority makes this run after the other Pre handlers, so the setting is back before
     * the Pre dispatch ends.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void restoreLegacyHud(
            RenderGuiEvent.Pre event
    ) {
        restoreLegacyHud();
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        // Clears any swap still pending before drawing.
        restoreLegacyHud();
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null
                || minecraft.f_91066_.f_92062_
                || minecraft.f_91080_ != null) {
            return;
        }

        List<HazardLine> lines = new ArrayList<>();
        double infection = infectionPercent(player);
        // Readings below 10 add no line, and NaN fails isFinite. 35 and 65 pick the colour, so
        // 42.4 shows "Infection 42%" in the colour for 35 up to 65.
        if (Double.isFinite(infection)
                && infection >= 10.0D) {
            int color = infection >= 65.0D
                    ? 0xffff5555
                    : infection >= 35.0D
                    ? 0xffffaa00
                    : 0xffffff55;
            lines.add(new HazardLine(
                    "Infection "
                            + Math.round(infection) + "%",
                    color
            ));
        }

        // Sorting by the id string fixes the line order. The level is one more than m_19564_(), so
        // 1 gives "II".
        player.m_21220_().stream()
                .filter(ForemanHazardPolicy
                        ::isRadiationEffect)
                .sorted(Comparator.comparing(
                        instance -> effectId(instance)
                                .toString()
                ))
                .forEach(instance -> {
                    ResourceLocation id =
                            effectId(instance);
                    String source =
                            readableSource(id);
                    int level =
                            instance.m_19564_() + 1;
                    lines.add(new HazardLine(
                            "Radiation · "
                                    + source + " "
                                    + roman(level),
                            0xffff6b55
                    ));
                });
        if (lines.isEmpty()) {
            return;
        }
        drawPanel(
                event.getGuiGraphics(),
                minecraft.f_91062_,
                event.getWindow().m_85445_(),
                lines
        );
    }

    private static ResourceLocation effectId(
            MobEffectInstance instance
    ) {
        ResourceLocation id =
                BuiltInRegistries.f_256974_.m_7981_(
                        instance.m_19544_()
                );
        // A null registry result becomes minecraft:unknown, so sorting and readableSource never
        // see null.
        return id == null
                ? new ResourceLocation(
                "minecraft",
                "unknown"
        ) : id;
    }

    private static String readableSource(
            ResourceLocation id
    ) {
        return switch (id.m_135827_()) {
            case "voltaic" -> "Voltaic";
            case "nuclearscience" -> "Nuclear Science";
            case "create_new_age" -> "Create New Age";
            case "createnuclear" -> "Create Nuclear";
            case "alexscaves" -> "Alex's Caves";
            default -> titleCase(id.m_135827_());
        };
    }

    private static String titleCase(String value) {
        // Underscores become spaces and empty pieces are skipped, so "deep__rot" gives "Deep Rot".
        // Only each word's first letter is upper-cased.
        String[] parts =
                value.replace('_', ' ').split(" ");
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (!result.isEmpty()) {
                result.append(' ');
            }
            result.append(
                    part.substring(0, 1)
                            .toUpperCase(Locale.ROOT)
            ).append(part.substring(1));
        }
        return result.toString();
    }

    private static String roman(int level) {
        // Levels outside 1–5, including 0 and negatives, are written in decimal; 6 gives "6".
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> Integer.toString(level);
        };
    }

    private static void drawPanel(
            GuiGraphics graphics,
            Font font,
            int screenWidth,
            List<HazardLine> lines
    ) {
        // Width is the widest text plus 12, and height is 11 per line plus 7, with the panel
        // placed 6 pixels from the top and right. Two lines with the widest at 80 pixels give
        // 92×29 at x = 427 − 92 − 6 = 329 on a 427-wide screen.
        int width = lines.stream()
                .mapToInt(line -> font.m_92895_(line.text()))
                .max()
                .orElse(0) + 12;
        int height = lines.size() * 11 + 7;
        int x = screenWidth - width - 6;
        int y = 6;
        graphics.m_280509_(
                x,
                y,
                x + width,
                y + height,
                0xb0101514
        );
        graphics.m_280509_(
                x,
                y,
                x + 2,
                y + height,
                0xff65c466
        );
        for (int index = 0; index < lines.size(); index++) {
            HazardLine line = lines.get(index);
            graphics.m_280056_(
                    font,
                    line.text(),
                    x + 7,
                    y + 4 + index * 11,
                    line.color(),
                    false
            );
        }
    }

    private static double infectionPercent(
            LocalPlayer player
    ) {
        // NaN means unavailable, and callers test for it with Double.isFinite. The loaded check
        // runs first, so no reflective lookup is tried without that mod.
        if (!ModList.get()
                .isLoaded(INFECTION_MOD)) {
            return Double.NaN;
        }
        initializeInfectionLookup();
        // The HUD position handle is required even though the read does not use it. As a result,
        // the infection line appears only when suppression is also possible.
        if (infectionCapability == null
                || infectionValueField == null
                || infectionHudPosition == null) {
            return Double.NaN;
        }
        try {
            Object data = player.getCapability(
                            infectionCapability)
                    .resolve()
                    .orElse(null);
            // Missing capability data or any reflective failure gives NaN instead of an exception.
            return data == null
                    ? Double.NaN
                    : infectionValueField.getDouble(data);
        } catch (IllegalAccessException
                 | RuntimeException
                 | LinkageError ignored) {
            return Double.NaN;
        }
    }

    private static void initializeInfectionLookup() {
        if (infectionLookupAttempted) {
            return;
        }
        // Set before the attempt, so a failed lookup is not repeated on later frames.
        infectionLookupAttempted = true;
        try {
            Class<?> variables = Class.forName(
                    "net.klinok.infectionmod.network.InfectionmodModVariables"
            );
            Object capability = variables
                    .getField("PLAYER_VARIABLES_CAPABILITY")
                    .get(null);
            // A value of an unexpected type leaves its handle null without throwing.
            if (capability instanceof Capability<?>
                    typedCapability) {
                infectionCapability = typedCapability;
            }
            Class<?> data = Class.forName(
                    "net.klinok.infectionmod.network.InfectionmodModVariables$PlayerVariables"
            );
            infectionValueField =
                    data.getField("InfParam");

            Class<?> config = Class.forName(
                    "net.klinok.infectionmod.ConfigConfiguration"
            );
            Object value = config.getField("HUD_POS")
                    .get(null);
            if (value instanceof ForgeConfigSpec
                    .ConfigValue<?> position) {
                infectionHudPosition = position;
            }
        } catch (ReflectiveOperationException
                 | RuntimeException
                 | LinkageError ignored) {
            // A lookup that throws leaves none of the three handles set.
            infectionCapability = null;
            infectionValueField = null;
            infectionHudPosition = null;
        }
    }

    private static void restoreLegacyHud() {
        if (!suppressingLegacyHud) {
            return;
        }
        try {
            // Writes back only when a prior value was saved. The finally block clears the pending
            // state even if set throws, so a later frame can suppress again.
            if (infectionHudPosition != null
                    && priorHudPosition != null) {
                @SuppressWarnings({"rawtypes", "unchecked"})
                ForgeConfigSpec.ConfigValue<Object> value =
                        (ForgeConfigSpec.ConfigValue<Object>)
                                (ForgeConfigSpec.ConfigValue)
                                        infectionHudPosition;
                value.set(priorHudPosition);
            }
        } catch (RuntimeException | LinkageError ignored) {
        } finally {
            priorHudPosition = null;
            suppressingLegacyHud = false;
        }
    }

    private record HazardLine(String text, int color) {
    }
}
