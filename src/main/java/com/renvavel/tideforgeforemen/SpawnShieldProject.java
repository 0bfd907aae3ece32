/*
 * Holds the mutable state of one Spawn Shield project and persists it to and from a CompoundTag.
 * The site setters, setCenter, setSupply and confirmField, do nothing once a build job id is
 * attached, which freezes the site during construction. reset is the one method that clears the
 * job link. Every mutator ends in touch, which stamps the time and replaces the note.
 */
package com.renvavel.tideforgeforemen;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Server-owned Spawn Shield project state: site, stockpile, three-specialist
 * crew, linked build job and verified field configuration.
 */
public final class SpawnShieldProject {
    private final UUID id;
    private final UUID ownerId;
    private ResourceLocation dimension;
    private BlockPos center;
    private boolean centerConfirmed;
    private BlockPos supply;
    private boolean supplyConfirmed;
    private UUID builderId;
    private UUID engineerId;
    private UUID defenseId;
    private UUID buildJobId;
    private BlockPos fieldProjector;
    /**
     * This value is never null: confirmField maps null to an empty string and load reads a string
     * value.
     */
    private String fieldFingerprint = "";
    private SpawnShieldPhase phase;
    private boolean previewReviewed;
    private long updatedAt;
    private String note;

    /**
     * The supply point starts at the center and stays unconfirmed. A negative time is clamped, so
     * now = -5 is stored as 0.
     */
    public SpawnShieldProject(UUID id, UUID ownerId, ResourceLocation dimension, BlockPos center, long now) {
        this.id = id;
        this.ownerId = ownerId;
        this.dimension = dimension;
        this.center = center.m_7949_();
        this.supply = center.m_7949_();
        this.phase = SpawnShieldPhase.SURVEY;
        this.updatedAt = Math.max(0L, now);
        this.note = "Choose the field center, stockpile, and crew.";
    }

    public UUID id() {
        return id;
    }

    public UUID ownerId() {
        return ownerId;
    }

    public ResourceLocation dimension() {
        return dimension;
    }

    public BlockPos center() {
        return center;
    }

    public boolean centerConfirmed() {
        return centerConfirmed;
    }

    public BlockPos supply() {
        return supply;
    }

    public boolean supplyConfirmed() {
        return supplyConfirmed;
    }

    public Optional<UUID> builderId() {
        return Optional.ofNullable(builderId);
    }

    public Optional<UUID> engineerId() {
        return Optional.ofNullable(engineerId);
    }

    public Optional<UUID> defenseId() {
        return Optional.ofNullable(defenseId);
    }

    public Optional<UUID> buildJobId() {
        return Optional.ofNullable(buildJobId);
    }

    public Optional<BlockPos> fieldProjector() {
        return Optional.ofNullable(fieldProjector);
    }

    public String fieldFingerprint() {
        return fieldFingerprint;
    }

    public SpawnShieldPhase phase() {
        return phase;
    }

    public boolean previewReviewed() {
        return previewReviewed;
    }

    public long updatedAt() {
        return updatedAt;
    }

    public String note() {
        return note;
    }

    public boolean hasCompleteCrew() {
        return builderId != null && engineerId != null && defenseId != null;
    }

    /**
     * Any specialty other than the three crew roles returns empty.
     */
    public Optional<UUID> assigned(ForemanSpecialty specialty) {
        return Optional.ofNullable(switch (specialty) {
            case BUILDER -> builderId;
            case ENGINEER -> engineerId;
            case DEFENSE -> defenseId;
            default -> null;
        });
    }

    /**
     * Choosing a new center keeps the crew but discards the supply choice, the preview review and
     * the field verification, and sends the phase back to SURVEY.
     */
    public void setCenter(ResourceLocation dimension, BlockPos center, long now) {
        if (buildJobId != null) {
            return;
        }
        this.dimension = dimension;
        this.center = center.m_7949_();
        this.centerConfirmed = true;
        this.supply = center.m_7949_();
        this.supplyConfirmed = false;
        this.previewReviewed = false;
        this.fieldProjector = null;
        this.fieldFingerprint = "";
        this.phase = SpawnShieldPhase.SURVEY;
        touch(now, "Center selected; inspect the hologram before quoting.");
    }

    public void setSupply(BlockPos supply, long now) {
        if (buildJobId != null) {
            return;
        }
        this.supply = supply.m_7949_();
        this.supplyConfirmed = true;
        touch(now, "Survival stockpile selected.");
    }

    /**
     * Unlike the site setters, crew assignment is allowed while a job is attached. Passing a null
     * id clears the role, and any other specialty throws.
     */
    public void assign(ForemanSpecialty specialty, UUID foremanId, long now) {
        switch (specialty) {
            case BUILDER -> builderId = foremanId;
            case ENGINEER -> engineerId = foremanId;
            case DEFENSE -> defenseId = foremanId;
            default -> throw new IllegalArgumentException("Spawn Shield does not assign " + specialty.id);
        }
        touch(now, specialty.displayName + " assigned.");
    }

    public void reviewedPreview(long now) {
        previewReviewed = true;
        touch(now, "Projection reviewed; quote still requires confirmation.");
    }

    /**
     * A null projector clears the stored anchor, and a null fingerprint is stored as an empty
     * string.
     */
    public void confirmField(BlockPos projector, String configurationFingerprint, long now) {
        if (buildJobId != null) {
            return;
        }
        fieldProjector = projector == null ? null : projector.m_7949_();
        fieldFingerprint = configurationFingerprint == null ? "" : configurationFingerprint;
        touch(now, "Engineer verified the owner-authorized field configuration.");
    }

    /**
     * This runs even when a job is attached. It clears the crew, the job link and the field data,
     * and leaves the center unconfirmed.
     */
    public void reset(ResourceLocation dimension, BlockPos center, long now) {
        this.dimension = dimension;
        this.center = center.m_7949_();
        this.centerConfirmed = false;
        this.supply = center.m_7949_();
        this.supplyConfirmed = false;
        builderId = null;
        engineerId = null;
        defenseId = null;
        buildJobId = null;
        fieldProjector = null;
        fieldFingerprint = "";
        phase = SpawnShieldPhase.SURVEY;
        previewReviewed = false;
        touch(now, "New Spawn Shield project ready for an Engineer survey.");
    }

    /**
     * Reattaching the same job id updates the phase and note. A different id is ignored while a
     * job is already linked.
     */
    public void attachJob(UUID jobId, SpawnShieldPhase phase, long now, String note) {
        if (buildJobId != null && !buildJobId.equals(jobId)) {
            return;
        }
        buildJobId = jobId;
        transition(phase, now, note);
    }

    /**
     * A null phase is stored as BLOCKED, so the phase field never becomes null through this path.
     */
    public void transition(SpawnShieldPhase phase, long now, String note) {
        this.phase = phase == null ? SpawnShieldPhase.BLOCKED : phase;
        touch(now, note);
    }

    private void touch(long now, String note) {
        updatedAt = Math.max(0L, now);
        this.note = note == null ? "" : note;
    }

    /**
     * Crew, job and projector entries are written only when set; load checks for each one's
     * presence before reading it.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", id);
        tag.m_128362_("Owner", ownerId);
        tag.m_128359_("Dimension", dimension.toString());
        tag.m_128356_("Center", center.m_121878_());
        tag.m_128379_("CenterConfirmed", centerConfirmed);
        tag.m_128356_("Supply", supply.m_121878_());
        tag.m_128379_("SupplyConfirmed", supplyConfirmed);
        if (builderId != null) {
            tag.m_128362_("Builder", builderId);
        }
        if (engineerId != null) {
            tag.m_128362_("Engineer", engineerId);
        }
        if (defenseId != null) {
            tag.m_128362_("Defense", defenseId);
        }
        if (buildJobId != null) {
            tag.m_128362_("BuildJob", buildJobId);
        }
        if (fieldProjector != null) {
            tag.m_128356_("FieldProjector", fieldProjector.m_121878_());
        }
        tag.m_128359_("FieldFingerprint", fieldFingerprint);
        tag.m_128359_("Phase", phase.name());
        tag.m_128379_("PreviewReviewed", previewReviewed);
        tag.m_128356_("UpdatedAt", updatedAt);
        tag.m_128359_("Note", note);
        return tag;
    }

    static SpawnShieldProject load(CompoundTag tag) {
        // The constructor fills in defaults that are then overwritten from the tag. An unparseable
        // dimension throws instead of producing a project.
        var dimension = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        if (dimension == null) {
            throw new IllegalArgumentException("Invalid Spawn Shield dimension");
        }
        SpawnShieldProject project = new SpawnShieldProject(
                tag.m_128342_("Id"),
                tag.m_128342_("Owner"),
                dimension,
                BlockPos.m_122022_(tag.m_128454_("Center")),
                tag.m_128454_("UpdatedAt")
        );
        project.centerConfirmed = tag.m_128471_("CenterConfirmed");
        project.supply = BlockPos.m_122022_(tag.m_128454_("Supply"));
        project.supplyConfirmed = tag.m_128471_("SupplyConfirmed");
        project.builderId = tag.m_128403_("Builder") ? tag.m_128342_("Builder") : null;
        project.engineerId = tag.m_128403_("Engineer") ? tag.m_128342_("Engineer") : null;
        project.defenseId = tag.m_128403_("Defense") ? tag.m_128342_("Defense") : null;
        project.buildJobId = tag.m_128403_("BuildJob") ? tag.m_128342_("BuildJob") : null;
        project.fieldProjector = tag.m_128441_("FieldProjector") ? BlockPos.m_122022_(tag.m_128454_("FieldProjector")) : null;
        project.fieldFingerprint = tag.m_128461_("FieldFingerprint");
        // An unrecognised stored phase comes back as SURVEY through fromId.
        project.phase = SpawnShieldPhase.fromId(tag.m_128461_("Phase"));
        project.previewReviewed = tag.m_128471_("PreviewReviewed");
        project.note = tag.m_128461_("Note");
        return project;
    }
}
