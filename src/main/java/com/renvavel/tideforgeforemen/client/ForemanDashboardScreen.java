/*
 * Fixed-size dashboard screen whose controls are buttons, each tagged with a numeric action id.
 * m_7856_ lays out page arrows around seven roster slots, four rows of three actions and five
 * recruit buttons, and records each one in actions. A press passes only its id to click.
 * refreshButtons runs at the end of m_7856_ and on each m_181908_, reading f_97732_ to set button
 * flags and labels. m_7286_ paints panels and text from the same f_97732_ values plus the entity
 * found through selectedEntityId. The ids used in m_7856_ and refreshButtons must stay in step.
 */
package com.renvavel.tideforgeforemen.client;

import com.renvavel.tideforgeforemen.ForemanCitizenActivity;
import com.renvavel.tideforgeforemen.ForemanDashboardMenu;
import com.renvavel.tideforgeforemen.ForemanEntity;
import com.renvavel.tideforgeforemen.ForemanJobStatus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;

public final class ForemanDashboardScreen
        extends AbstractContainerScreen<ForemanDashboardMenu> {

    /**
     * The constructor copies these into f_97726_ and f_97727_, and the layout math reads those
     * fields; for example fullW = 720 − 190 − 42 = 488.
     */
    private static final int WIDTH = 720;
    private static final int HEIGHT = 390;
    /**
     * Both m_7856_ and m_7286_ start the right-hand column at PORTRAIT_W + 26, so headings and
     * buttons share one x.
     */
    private static final int PORTRAIT_W = 190;

    /**
     * Holds each button made by addAction, with its id and original label, so refreshButtons can
     * find it and restore that label.
     */
    private final List<ActionButton> actions = new ArrayList<>();

    public ForemanDashboardScreen(
            ForemanDashboardMenu menu,
            Inventory inventory,
            Component title
    ) {
        super(menu, inventory, title);
        f_97726_ = WIDTH;
        f_97727_ = HEIGHT;
        // Moves the inventory label out of view
        f_97731_ = 10000;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Emptied first so that, if m_7856_ runs again, the list holds only the buttons made by
        // this call.
        actions.clear();

        int right = f_97735_ + PORTRAIT_W + 26;
        int fullW = f_97726_ - PORTRAIT_W - 42;
        int gap = 6;
        int y = f_97736_ + 78;

        // The top row has id 16 at the left edge, roster ids 9–15 in between, and id 17 flush with
        // the right edge at right + 488 − 28.
        addAction(16, right, y, 28, 22, "‹");
        // The seven slots share what two 28-pixel arrows and eight 6-pixel gaps leave: (488 − 56 −
        // 48) / 7 = 54. Slot i therefore starts at right + 34 + i·60, and the last slot ends at
        // right + 448, before the arrow at right + 460.
        int rosterW = (fullW - 28 - 28 - gap * 8) / 7;
        for (int i = 0; i < 7; i++) {
            addAction(9 + i, right + 28 + gap + i * (rosterW + gap), y,
                    rosterW, 22, "Crew");
        }
        addAction(17, right + fullW - 28, y, 28, 22, "›");

        // Each row splits fullW into three buttons of (488 − 12) / 3 = 158 pixels, which leaves 2
        // pixels spare. What a press sends depends on the Action id, not on the button's position.
        addRow(right, fullW, f_97736_ + 135,
                action(7, "Living City"),
                action(18, "Build Guide"),
                action(24, "Build Jobs"));
        addRow(right, fullW, f_97736_ + 164,
                action(19, "Inventory"),
                action(25, "Autonomy"),
                action(6, "Building Gadget"));
        addRow(right, fullW, f_97736_ + 193,
                action(20, "Survival"),
                action(21, "Creative (Op)"),
                action(22, "Spawn Shield"));
        addRow(right, fullW, f_97736_ + 222,
                action(8, "World Programs"),
                action(23, "Cultures"),
                action(26, "Close"));

        // This row sits at f_97736_ + 348, which is 16 pixels below the heading m_7286_ draws at
        // f_97727_ − 58.
        int recruitY = f_97736_ + f_97727_ - 42;
        String[] specs = {"Builder", "Engineer", "Defense", "Nuclear", "Space"};
        // Each button is (488 − 24) / 5 = 92 pixels wide. specs[i] gets id 1 + i, so reordering
        // the array changes which id each label sends.
        int recruitW = (fullW - gap * 4) / specs.length;
        for (int i = 0; i < specs.length; i++) {
            addAction(1 + i, right + i * (recruitW + gap), recruitY,
                    recruitW, 22, "+ " + specs[i]);
        }
        // Called here so the flags and labels are already correct before the first m_181908_ call.
        refreshButtons();
    }

    private Action action(int id, String label) {
        return new Action(id, label);
    }

    private void addRow(
            int x,
            int fullW,
            int y,
            Action... row
    ) {
        int gap = 6;
        // Integer division drops the remainder. An empty row would divide by zero.
        int width = (fullW - gap * (row.length - 1)) / row.length;
        for (int i = 0; i < row.length; i++) {
            addAction(row[i].id(), x + i * (width + gap), y,
                    width, 22, row[i].label());
        }
    }

    private void addAction(
            int id,
            int x,
            int y,
            int width,
            int height,
            String label
    ) {
        // The press handler captures id, so the button keeps sending the same id whatever label
        // refreshButtons gives it later.
        Button button = Button.m_253074_(Component.m_237113_(label),
                pressed -> click(id))
                .m_252987_(x, y, width, height)
                .m_253136_();
        m_142416_(button);
        actions.add(new ActionButton(id, button, label));
    }

    private void click(int id) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Does nothing unless f_91074_ and f_91072_ are both non-null. Beyond f_97732_.f_38840_,
        // the id is the only value passed on.
        if (minecraft.f_91074_ != null
                && minecraft.f_91072_ != null) {
            minecraft.f_91072_.m_105208_(
                    f_97732_.f_38840_,
                    id
            );
        }
    }

    @Override
    public void m_181908_() {
        // Calling refreshButtons here keeps flags and labels following f_97732_ while the screen
        // stays open.
        super.m_181908_();
        refreshButtons();
    }

    private void refreshButtons() {
        for (ActionButton candidate : actions) {
            Button button = candidate.button();
            int id = candidate.id();
            // Ids 9–15 map to roster slots 0–6. When a slot's entity does not resolve, both flags
            // become false and the previous label is kept. When it resolves, the label is the
            // entity's name cut to 10 characters, so an 11-character name keeps its first 9
            // characters plus an ellipsis.
            if (id >= 9 && id < 16) {
                Entity entity =
                        entity(f_97732_.rosterEntityId(id - 9));
                button.f_93624_ = entity != null;
                button.f_93623_ = entity != null;
                if (entity != null) {
                    button.m_93666_(Component.m_237113_(shortName(
                            entity.m_7755_().getString(),
                            10
                    )));
                }
                continue;
            }
            // Id 16's f_93623_ is true only above page 0, and id 17's only below maxPage(); on
            // page 2 with maxPage() 2, only id 16's is true. Id 21 also needs operator(). Ids
            // missing from this chain keep their current flag.
            if (id == 16) {
                button.f_93623_ = f_97732_.page() > 0;
            } else if (id == 17) {
                button.f_93623_ = f_97732_.page() < f_97732_.maxPage();
            } else if (id == 21) {
                button.f_93623_ = f_97732_.hasSelection()
                        && f_97732_.operator();
            } else if (id >= 18 && id <= 20 || id == 25) {
                button.f_93623_ = f_97732_.hasSelection();
            }

            // Ids 20, 21 and 25 get state-dependent labels while something is selected. Without a
            // selection, they fall through to their default label.
            if (id == 25 && f_97732_.hasSelection()) {
                button.m_93666_(Component.m_237113_(
                        "Autonomy: "
                                + f_97732_.selectedDutyMode()
                                .displayName
                ));
            } else if (id == 20
                    && f_97732_.hasSelection()) {
                // Adds a check mark when the work mode id is "survival"; id 21 does the same for
                // "creative". At most one of the two is marked.
                button.m_93666_(Component.m_237113_(
                        (f_97732_.selectedWorkMode()
                                .id
                                .equals("survival")
                                ? "✓ "
                                : "")
                                + "Survival"
                ));
            } else if (id == 21
                    && f_97732_.hasSelection()) {
                button.m_93666_(Component.m_237113_(
                        (f_97732_.selectedWorkMode()
                                .id
                                .equals("creative")
                                ? "✓ "
                                : "")
                                + "Creative (Op)"
                ));
            } else if (!(id >= 9 && id < 16)) {
                // Reapplied on every pass, which also removes a state label left over after the
                // selection clears.
                button.m_93666_(Component.m_237113_(
                        candidate.defaultLabel()
                ));
            }
        }
    }

    @Override
    public void m_88315_(
            GuiGraphics guiGraphics,
            int mouseX,
            int mouseY,
            float partialTicks
    ) {
        m_280273_(guiGraphics);
        super.m_88315_(
                guiGraphics,
                mouseX,
                mouseY,
                partialTicks
        );
        m_280072_(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(
            GuiGraphics g,
            float partialTicks,
            int mouseX,
            int mouseY
    ) {
        // Painted back to front. With the 720×390 size, the frame reaches 2 pixels past the box
        // and the header band covers the top 42 pixels. The portrait panel spans x + 15 to x +
        // 190. The right panel spans x + 204 to x + 706 and ends at y + 336, above the recruit
        // buttons at y + 348.
        int x = f_97735_;
        int y = f_97736_;
        g.m_280509_(
                x - 2,
                y - 2,
                x + f_97726_ + 2,
                y + f_97727_ + 2,
                0xf0000000
        );
        g.m_280509_(
                x,
                y,
                x + f_97726_,
                y + f_97727_,
                0xfa09131c
        );
        g.m_280509_(
                x,
                y,
                x + f_97726_,
                y + 42,
                0xff172c3a
        );
        g.m_280509_(
                x,
                y + 42,
                x + 5,
                y + f_97727_,
            0xffe5a43a
        );
        g.m_280509_(
                x + 15,
                y + 56,
                x + PORTRAIT_W,
                y + f_97727_ - 18,
                0xff12232e
        );
        g.m_280509_(
                x + PORTRAIT_W + 14,
                y + 56,
                x + f_97726_ - 14,
                y + f_97727_ - 54,
                0xff101e28
        );
        g.m_280056_(
                f_96547_,
                "FOREMEN COMMAND HALL",
                x + 16,
                y + 16,
                0xffffdf9b,
                true
        );
        g.m_280056_(
                f_96547_,
                "Real workers · real inventories · real world jobs",
                x + 220,
                y + 16,
                0xff7fdce8,
                false
            );

        // Without a selected entity, one placeholder line is drawn at x + 102, roughly the
        // midpoint of the portrait panel.
        ForemanEntity selected = selected();
        if (selected != null) {
            InventoryScreen.m_274545_(
                    g,
                    x + 102,
                    y + 287,
                    62,
                    x + 102 - mouseX,
                    y + 120 - mouseY,
                    selected
            );
            g.m_280653_(
                    f_96547_,
                    selected.m_7755_(),
                    x + 102,
                    y + 68,
                    0xfff5ce74
            );
            g.m_280137_(
                    f_96547_,
                    f_97732_.selectedSpecialty().displayName,
                    x + 102,
                    y + 84,
                    0xff8edcf0
            );
            ForemanCitizenActivity activity =
                    f_97732_.selectedActivity();
            g.m_280056_(
                    f_96547_,
                    "NOW",
                    x + 28,
                    y + 312,
                    0xff7fdce8,
                    true
            );
            g.m_280056_(
                    f_96547_,
                    activity.displayName,
                    x + 28,
                    y + 326,
                    f_97732_.selectedBusy()
                            ? 0xffffd36b
                            : 0xffc7d7df,
                    false
            );
            g.m_280056_(
                    f_96547_,
                    "Mode: "
                            + f_97732_.selectedWorkMode()
                                .id,
                    x + 28,
                    y + 340,
                    0xffa9bbc6,
                    false
            );
        } else {
            g.m_280137_(
                    f_96547_,
                    "No nearby Foreman selected",
                    x + 102,
                    y + 170,
                    0xffa9bbc6
            );
        }

        // Uses the same offset as right in m_7856_, so these headings line up with the button
        // columns.
        int right = x + PORTRAIT_W + 26;
        g.m_280056_(
                f_96547_,
                "NEARBY CREW · " + f_97732_.nearbyCount(),
                right,
                y + 61,
                0xff8edcf0,
                true
            );
        g.m_280056_(
                f_96547_,
            "DIRECT ACTIONS",
            right,
            y + 116,
            0xffffd37c,
                true
        );
        ForemanJobStatus status =
                f_97732_.selectedJobStatus();
        // For example, if name() were WORKING with jobCursor() 3 and jobTotal() 20, the text is
        // "Job working · 3/20". The count is dropped when jobTotal() is zero or less.
        String jobText = status == null
                ? "No assigned physical build"
                : "Job " + status.name()
                .toLowerCase();
        if (status != null
                && f_97732_.jobTotal() > 0) {
            jobText += " · " + f_97732_.jobCursor()
                    + "/" + f_97732_.jobTotal();
        }
        g.m_280056_(
                f_96547_,
                jobText,
                right,
                y + 264,
                status == null
                    ? 0xffa9bbc6
                    : 0xffffd36b,
                false
        );
        // The 18 is fixed in the text. The colour follows cityEnabled() independently of
        // hasCity().
        String cityText = f_97732_.hasCity()
            ? "Living city: "
            + f_97732_.cityPhase().displayName
            + " · "
            + f_97732_.completedBuildings()
            + "/18 built"
            : "No nearby chartered living city";
        g.m_280056_(
            f_96547_,
            cityText,
            right,
            y + 280,
            f_97732_.cityEnabled() ? 0xff7ddb91
                : 0xffa9bbc6,
            false
        );
        g.m_280056_(
            f_96547_,
            "Select a worker for direct controls. "
                + "Living cities keep working "
                + "while their chunks are loaded.",
            right,
            y + 298,
            0xffa9bbc6,
            false
        );
        g.m_280056_(
                f_96547_,
                "RECRUIT A PERSISTENT SPECIALIST",
                    right,
                    y + f_97727_ - 58,
                    0xff8edcf0,
                    true
        );
    }

    @Override
    protected void m_280003_(
            GuiGraphics guiGraphics,
            int mouseX,
            int mouseY
    ) {
    }

    private ForemanEntity selected() {
        // Returns null for a negative or unresolved id, for any other entity type, and when
        // foreman.m_6084_() is false.
        return entity(f_97732_.selectedEntityId())
                instanceof ForemanEntity foreman
                && foreman.m_6084_()
                ? foreman
                : null;
    }

    private Entity entity(int id) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns null without a lookup when f_91073_ is absent or the id is negative, so a
        // negative id from f_97732_ reads as nothing.
        return minecraft.f_91073_ != null && id >= 0
                ? minecraft.f_91073_.m_6815_(id)
                : null;
    }

    private static String shortName(
            String name,
            int length
    ) {
        // Names up to length characters pass unchanged. Longer names become their first length − 1
        // characters plus an ellipsis, so with 10 the result is at most 10 characters. Math.max
        // keeps at least one character when length is 0 or 1.
        return name.length() <= length
                ? name
                : name.substring(
                0,
                Math.max(1, length - 1)
        ) + "…";
    }

    private record Action(int id, String label) {
    }

    /**
     * defaultLabel is the creation-time label, which refreshButtons restores when no state label
     * applies.
     */
    private record ActionButton(
            int id,
            Button button,
            String defaultLabel
    ) {
    }
}
