// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;

/**
 * Adds attributes, health, equipment, effects, damage, death with drops, and input-driven movement
 * on top of the entity base; tick runs effects, then the AI and travel step, then lava and void
 * damage, or counts down a dead entity.
 */
public abstract class LivingEntity extends Entity {
    private final Map<Attribute, Double> attributes = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();
    private final RandomSource random = RandomSource.m_216327_();
    private float health;
    private boolean dead;
    protected int deathTime;
    @Nullable
    private LivingEntity lastHurtByMob;
    private float yBodyRot;
    private float yHeadRot;
    // Movement input for this tick (set by the move control): sideways, up and forwards.
    protected float xxa;
    protected float yya;
    protected float zza;
    protected boolean jumping;
    private float speed;
    private int noJumpDelay;
    @Nullable
    private List<ItemEntity> capturedDrops;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.get(type);
        if (supplier != null) {
            attributes.putAll(supplier.values());
        }
        this.health = m_21233_();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot, ItemStack.f_41583_);
        }
    }

    public RandomSource m_217043_() {
        return random;
    }

    // ---- attributes and health ----

    public double m_21133_(Attribute attribute) {
        Double value = attributes.get(attribute);
        return value != null ? value : attribute.defaultValue();
    }

    public float getHealth() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(m_21233_(), health));
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    // ---- rotation ----

    @Override
    public void m_5618_(float bodyRot) {
        this.yBodyRot = bodyRot;
    }

    @Override
    public void m_5616_(float headRot) {
        this.yHeadRot = headRot;
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public boolean m_21255_() {
        // Always false here; the game reads a synched flag.
        return false;
    }

    // ---- equipment ----

    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.get(slot);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? m_21205_() : m_21206_();
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    // ---- effects ----

    public Collection<MobEffectInstance> m_21220_() {
        return effects.values();
    }

    // Adds (or replaces) an effect; it runs down one tick at a time.
    public boolean m_7292_(MobEffectInstance effect) {
        // Replaces outright here; the game merges a new instance into an existing one of the same
        // effect, keeping the stronger or longer, and can refuse it.
        effects.put(effect.m_19544_(), effect);
        return true;
    }

    private void tickEffects() {
        Iterator<MobEffectInstance> it = effects.values().iterator();
        while (it.hasNext()) {
            if (!it.next().tickDown()) {
                it.remove();
            }
        }
    }

    // ---- combat ----

    @Nullable
    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    public boolean m_6779_(LivingEntity target) {
        if (target == null || !target.m_6084_()) {
            return false;
        }
        return !(target instanceof Player player) || !player.m_5833_() && !player.m_7500_();
    }

    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) {
            return false;
        }
        Vec3 from = m_146892_();
        Vec3 to = other.m_146892_();
        if (m_20280_(other) > 128.0D * 128.0D) {
            return false;
        }
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .m_6662_() == HitResult.Type.MISS;
    }

    // Hurts the entity: LivingAttackEvent first (a cancel stops it), armor reduces the amount,
    // and the entity dies when its health reaches zero.
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || isInvulnerable() || !m_6084_() || amount <= 0.0F) {
            return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) {
            return false;
        }
        double armor = m_21133_(Attributes.f_22284_);
        // Armor here ignores the damage dealt and toughness, and there is no hurt cooldown; the
        // game lessens armor against big hits and ignores hits within ten ticks of the last unless
        // they are stronger, then deals only the difference.
        float dealt = (float) (amount * (1.0D - Math.min(20.0D, armor) / 25.0D));
        if (source.m_7639_() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            double resistance = m_21133_(Attributes.f_22278_);
            if (resistance < 1.0D) {
                double dx = m_20185_() - attacker.m_20185_();
                double dz = m_20189_() - attacker.m_20189_();
                double length = Math.max(1.0E-4D, Math.sqrt(dx * dx + dz * dz));
                double strength = 0.4D * (1.0D - resistance);
                Vec3 motion = m_20184_();
                m_20334_(motion.f_82479_ / 2 + dx / length * strength, m_20096_() ? 0.4D * (1.0D - resistance) : motion.f_82480_,
                        motion.f_82481_ / 2 + dz / length * strength);
            }
        }
        m_21153_(health - dealt);
        if (health <= 0.0F) {
            m_6667_(source);
        }
        return true;
    }

    @Override
    protected void fallOn(float distance) {
        int damage = (int) Math.ceil(distance - 3.0F);
        if (damage > 0 && !m_9236_().f_46443_) {
            m_6469_(new DamageSource("fall", null, null), damage);
        }
    }

    // Death: LivingDeathEvent (a cancel keeps the entity alive), then the drops are collected,
    // offered to LivingDropsEvent and added to the level unless it is canceled.
    public void m_6667_(DamageSource source) {
        if (dead || m_213877_()) {
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            if (health <= 0.0F) {
                health = 1.0F;
            }
            return;
        }
        dead = true;
        health = 0.0F;
        if (!m_9236_().f_46443_) {
            capturedDrops = new ArrayList<>();
            // Looting is always 0 here; the game reads it from the killer's weapon.
            m_7472_(source, 0, source.m_7639_() instanceof Player);
            List<ItemEntity> drops = capturedDrops;
            capturedDrops = null;
            if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops))) {
                for (ItemEntity drop : drops) {
                    m_9236_().m_7967_(drop);
                }
            }
        }
    }

    protected void m_7472_(DamageSource source, int lootingLevel, boolean hitByPlayer) {
    }

    // Drops a stack at the entity's feet (kept for LivingDropsEvent while dying).
    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack) {
        if (stack.m_41619_() || m_9236_().f_46443_) {
            return null;
        }
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), stack);
        if (capturedDrops != null) {
            capturedDrops.add(item);
        } else {
            m_9236_().m_7967_(item);
        }
        return item;
    }

    // ---- movement ----

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setMoveInput(float strafe, float up, float forward) {
        this.xxa = strafe;
        this.yya = up;
        this.zza = forward;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public void m_6135_() {
        Vec3 motion = m_20184_();
        m_20334_(motion.f_82479_, 0.42D, motion.f_82481_);
        setOnGround(false);
    }

    // Applies this tick's movement input: acceleration along the facing, then the move with
    // collisions, then gravity and friction.
    public void m_7023_(Vec3 input) {
        boolean water = m_20072_() || m_20077_();
        double accel = water ? 0.02D + speed * 0.1D : m_20096_() ? speed * 0.225D : 0.02D;
        double forward = input.f_82481_;
        double strafe = input.f_82479_;
        double length = Math.sqrt(forward * forward + strafe * strafe);
        Vec3 motion = m_20184_();
        if (length > 1.0E-4D) {
            if (length > 1.0D) {
                forward /= length;
                strafe /= length;
            }
            double yaw = Math.toRadians(m_146908_());
            double sin = Math.sin(yaw);
            double cos = Math.cos(yaw);
            double ax = (strafe * cos - forward * sin) * accel;
            double az = (forward * cos + strafe * sin) * accel;
            motion = new Vec3(motion.f_82479_ + ax, motion.f_82480_ + input.f_82480_ * accel, motion.f_82481_ + az);
            setDeltaMovement(motion);
        }
        if (water) {
            f_19789_ = 0.0F;
        }
        move(motion.f_82479_, motion.f_82480_, motion.f_82481_);
        motion = m_20184_();
        if (water) {
            m_20334_(motion.f_82479_ * 0.8D, motion.f_82480_ * 0.8D - 0.005D, motion.f_82481_ * 0.8D);
        } else {
            // Ground friction is a flat 0.5 here; the game multiplies the slipperiness of the
            // block below by 0.91, giving 0.546 on most blocks.
            double friction = m_20096_() ? 0.5D : 0.91D;
            m_20334_(motion.f_82479_ * friction, (motion.f_82480_ - 0.08D) * 0.98D, motion.f_82481_ * friction);
        }
    }

    // One step of living behaviour: the server AI (for mobs), jumping, then travel.
    public void m_8107_() {
        if (noJumpDelay > 0) {
            noJumpDelay--;
        }
        if (!m_9236_().f_46443_) {
            serverAiStep();
        }
        if (jumping) {
            if (m_20072_() || m_20077_()) {
                Vec3 motion = m_20184_();
                m_20334_(motion.f_82479_, Math.min(0.2D, motion.f_82480_ + 0.04D), motion.f_82481_);
            } else if (m_20096_() && noJumpDelay == 0) {
                m_6135_();
                noJumpDelay = 10;
            }
        } else {
            noJumpDelay = 0;
        }
        m_7023_(new Vec3(xxa, yya, zza));
    }

    protected void serverAiStep() {
    }

    @Override
    public void tick() {
        if (isDeadOrDying()) {
            if (++deathTime >= 20 && !(this instanceof Player)) {
                m_146870_();
            }
            return;
        }
        tickEffects();
        m_8107_();
        if (m_20077_()) {
            m_6469_(new DamageSource("lava", null, null), 4.0F);
        }
        if (m_20186_() < m_9236_().m_141937_() - 64) {
            m_6469_(new DamageSource("out_of_world", null, null), 4.0F);
        }
    }

    // ---- saving ----

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", health);
        // Equipment goes under one key per slot here; the game saves hand and armor items as two
        // lists, so the layouts differ.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = equipment.get(slot);
            if (!stack.m_41619_()) {
                tag.m_128365_("Equipment_" + slot.name(), stack.m_41739_(new CompoundTag()));
            }
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) {
            health = tag.m_128457_("Health");
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            String key = "Equipment_" + slot.name();
            equipment.put(slot, tag.m_128441_(key) ? ItemStack.m_41712_(tag.m_128469_(key)) : ItemStack.f_41583_);
        }
    }
}
