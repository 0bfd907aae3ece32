// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    protected MoveControl f_21342_;
    protected PathNavigation f_21344_;
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    private final LookControl lookControl;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    @Nullable
    private LivingEntity target;
    private boolean persistenceRequired;
    private BlockPos restrictCenter = BlockPos.f_121853_;
    private float restrictRadius = -1.0F;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21342_ = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.f_21344_ = m_6037_(level);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            dropChances.put(slot, 0.085F);
        }
        if (level != null && !level.f_46443_) {
            m_8099_();
        }
    }

    public static AttributeSupplier.Builder m_21552_() {
        return new AttributeSupplier.Builder()
                .m_22266_(Attributes.f_22276_)
                .m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_)
                .m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22281_)
                .m_22268_(Attributes.f_22277_, 16.0D);
    }

    protected void m_8099_() {
    }

    protected PathNavigation m_6037_(Level level) {
        return new PathNavigation(this, level);
    }

    public PathNavigation m_21573_() {
        return f_21344_;
    }

    public MoveControl m_21566_() {
        return f_21342_;
    }

    public LookControl m_21563_() {
        return lookControl;
    }

    public int m_8132_() {
        return 40;
    }

    // Each server tick: target and goal selectors, navigation, then the move and look controls.
    @Override
    protected void serverAiStep() {
        setJumping(false);
        setMoveInput(0.0F, 0.0F, 0.0F);
        f_21346_.tick();
        f_21345_.tick();
        f_21344_.tick();
        f_21342_.m_8126_();
        lookControl.tick();
    }

    // ---- target ----

    @Nullable
    public LivingEntity m_5448_() {
        return target;
    }

    // The change goes through LivingChangeTargetEvent: a cancel keeps the old target, and a
    // listener may replace the new one.
    public void m_6710_(@Nullable LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return;
        }
        this.target = event.getNewTarget();
    }

    /**
     * Deals only the attack damage attribute, unlike the game's method, which also adds weapon
     * enchantment damage, knockback and fire.
     */
    public boolean m_7327_(Entity target) {
        float damage = (float) m_21133_(Attributes.f_22281_);
        return target.m_6469_(new DamageSource("mob", this, this), damage);
    }

    // ---- persistence and restriction ----

    public void m_21530_() {
        persistenceRequired = true;
    }

    public void m_21446_(BlockPos center, int radius) {
        restrictCenter = center;
        restrictRadius = radius;
    }

    public void m_147271_() {
        restrictRadius = -1.0F;
    }

    public boolean hasRestriction() {
        return restrictRadius != -1.0F;
    }

    public BlockPos restrictCenter() {
        return restrictCenter;
    }

    public boolean isWithinRestriction() {
        return !hasRestriction() || restrictCenter.m_123331_(m_20183_()) < (double) (restrictRadius * restrictRadius);
    }

    // ---- equipment drops ----

    public void m_21409_(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    @Override
    protected void m_7472_(DamageSource source, int lootingLevel, boolean hitByPlayer) {
        super.m_7472_(source, lootingLevel, hitByPlayer);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = m_6844_(slot);
            float chance = dropChances.get(slot);
            // Ignores hitByPlayer and lootingLevel and takes no durability off; in the game an
            // item with a chance of 1 or less drops only on a player kill, and looting raises the
            // odds.
            if (!stack.m_41619_() && chance > 0.0F && (chance > 1.0F || m_217043_().m_188501_() < chance)) {
                spawnAtLocation(stack);
                m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }

    // ---- interaction and spawning ----

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Goes straight to m_6071_, unlike the game's method, which first handles leads, name tags
        // and spawn eggs.
        if (!m_6084_()) {
            return InteractionResult.PASS;
        }
        return m_6071_(player, hand);
    }

    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Nullable
    public SpawnGroupData m_6518_(Level level, DifficultyInstance difficulty, MobSpawnType reason,
            @Nullable SpawnGroupData spawnData, @Nullable CompoundTag dataTag) {
        // Returns spawnData untouched, unlike the game's method, which also gives a random
        // follow-range bonus and may make the mob left-handed.
        return spawnData;
    }

    // ---- saving ----

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // One DropChance_ float per slot differs from the game's ArmorDropChances and
            // HandDropChances lists, so drop chances saved by the game are not read back.
            tag.m_128350_("DropChance_" + slot.name(), dropChances.get(slot));
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            String key = "DropChance_" + slot.name();
            if (tag.m_128441_(key)) {
                dropChances.put(slot, tag.m_128457_(key));
            }
        }
    }
}
