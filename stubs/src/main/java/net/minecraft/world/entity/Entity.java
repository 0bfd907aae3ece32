// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/**
 * Holds position, box, motion, names, persistent data and capabilities for one entity, moves it
 * with a simple block-collision pass of its own, and writes it to and from a tag; ids come from
 * one counter shared by every instance.
 */
public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final double GRAVITY = 0.08D;

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData f_19804_;
    public float f_19789_;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private AABB bb;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private boolean onGround;
    protected boolean horizontalCollision;
    private boolean removed;
    private boolean invulnerable;
    @Nullable
    private Component customName;
    private boolean customNameVisible;
    @Nullable
    private CompoundTag persistentData;
    @Nullable
    private Map<ResourceLocation, ICapabilityProvider> capabilities;
    protected float stepHeight = 0.6F;
    // The block that carried the entity after its last move, when on the ground.
    @Nullable
    private BlockPos supportingBlock;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
        m_6034_(0.0D, 0.0D, 0.0D);
    }

    // Subclasses define their synched data here.
    protected void m_8097_() {
    }

    public int m_19879_() {
        return id;
    }

    // Used by the client's mirror of a player.
    public void setId(int id) {
        this.id = id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Nullable
    public MinecraftServer m_20194_() {
        return level == null ? null : level.m_7654_();
    }

    // ---- position and shape ----

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /**
     * Width and height come fixed from the type here; in the game they follow the entity's current
     * dimensions, which change with pose.
     */
    public float getBbWidth() {
        return type.width();
    }

    public float m_20206_() {
        return type.height();
    }

    /**
     * Eye height is always 0.85 of the type's height here (1.53 for a 1.8-tall type); in the game
     * it depends on pose and class, and a standing player's is 1.62.
     */
    public float m_20192_() {
        return m_20206_() * 0.85F;
    }

    public Vec3 m_146892_() {
        return new Vec3(x, y + m_20192_(), z);
    }

    public AABB m_20191_() {
        return bb;
    }

    public float m_146908_() {
        return yRot;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
    }

    public void m_5618_(float bodyRot) {
    }

    public void m_5616_(float headRot) {
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        double half = getBbWidth() / 2.0D;
        this.bb = new AABB(x - half, y, z - half, x + half, y + m_20206_(), z + half);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_146922_(yRot);
        setXRot(xRot);
        m_6034_(x, y, z);
    }

    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    public double m_20238_(Vec3 point) {
        return m_20275_(point.f_82479_, point.f_82480_, point.f_82481_);
    }

    // The unit vector the entity looks along.
    public Vec3 lookVector() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    /**
     * partialTicks is ignored: the ray starts at the current eye position, while the game
     * interpolates eye and look between the previous and current tick.
     */
    public HitResult m_19907_(double distance, float partialTicks, boolean fluids) {
        Vec3 eye = m_146892_();
        Vec3 look = lookVector();
        Vec3 end = new Vec3(eye.f_82479_ + look.f_82479_ * distance, eye.f_82480_ + look.f_82480_ * distance,
                eye.f_82481_ + look.f_82481_ * distance);
        return level.m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // ---- movement ----

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public boolean m_20096_() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    /**
     * Always false here, whatever the entity's state; the game answers from whether a vehicle is
     * set.
     */
    public boolean m_20159_() {
        return false;
    }

    public boolean m_20072_() {
        return touchesBlock(Blocks.f_49990_);
    }

    public boolean m_20077_() {
        return touchesBlock(Blocks.f_49991_);
    }

    private boolean touchesBlock(net.minecraft.world.level.block.Block block) {
        if (level == null) {
            return false;
        }
        AABB box = bb;
        int x0 = (int) Math.floor(box.f_82288_ + 0.001D);
        int x1 = (int) Math.floor(box.f_82291_ - 0.001D);
        int y0 = (int) Math.floor(box.f_82289_ + 0.001D);
        int y1 = (int) Math.floor(box.f_82292_ - 0.001D);
        int z0 = (int) Math.floor(box.f_82290_ + 0.001D);
        int z1 = (int) Math.floor(box.f_82293_ - 0.001D);
        for (int bx = x0; bx <= x1; bx++) {
            for (int by = y0; by <= y1; by++) {
                for (int bz = z0; bz <= z1; bz++) {
                    if (level.m_8055_(new BlockPos(bx, by, bz)).m_60713_(block)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Moves by the given offset, stopping at block collision boxes axis by axis (y first), and
    // stepping up onto a low ledge when walking on the ground.
    public void move(double dx, double dy, double dz) {
        List<AABB> obstacles = collisionBoxes(bb.m_82377_(Math.abs(dx) + 1.0D, Math.abs(dy) + 1.0D, Math.abs(dz) + 1.0D));
        double wantedX = dx;
        double wantedY = dy;
        double wantedZ = dz;
        AABB box = bb;
        dy = clipY(obstacles, box, dy);
        box = offset(box, 0, dy, 0);
        dx = clipX(obstacles, box, dx);
        box = offset(box, dx, 0, 0);
        dz = clipZ(obstacles, box, dz);
        box = offset(box, 0, 0, dz);
        boolean landed = wantedY < 0 && dy != wantedY;
        boolean stepped = false;
        if ((onGround || landed) && (dx != wantedX || dz != wantedZ) && stepHeight > 0) {
            AABB step = bb;
            double up = clipY(obstacles, step, stepHeight);
            step = offset(step, 0, up, 0);
            double sx = clipX(obstacles, step, wantedX);
            step = offset(step, sx, 0, 0);
            double sz = clipZ(obstacles, step, wantedZ);
            step = offset(step, 0, 0, sz);
            double down = clipY(obstacles, step, -up);
            step = offset(step, 0, down, 0);
            if (sx * sx + sz * sz > dx * dx + dz * dz + 1.0E-7D) {
                box = step;
                dx = sx;
                dz = sz;
                dy = up + down;
                stepped = true;
            }
        }
        horizontalCollision = dx != wantedX || dz != wantedZ;
        if (landed || stepped) {
            onGround = true;
        } else if (dy != 0) {
            onGround = false;
        }
        if (onGround) {
            if (f_19789_ > 0.0F) {
                fallOn(f_19789_);
            }
            f_19789_ = 0.0F;
        } else if (dy < 0) {
            f_19789_ -= (float) dy;
        }
        Vec3 motion = deltaMovement;
        m_20334_(dx != wantedX ? 0.0D : motion.f_82479_, landed || (wantedY > 0 && dy != wantedY) ? 0.0D : motion.f_82480_,
                dz != wantedZ ? 0.0D : motion.f_82481_);
        double half = getBbWidth() / 2.0D;
        x = (box.f_82288_ + box.f_82291_) / 2.0D;
        y = box.f_82289_;
        z = (box.f_82290_ + box.f_82293_) / 2.0D;
        bb = new AABB(x - half, y, z - half, x + half, y + m_20206_(), z + half);
        // As in the game, the box moved back by this step finds the block an entity whose centre
        // has just passed an edge still stands on.
        BlockPos under = onGround ? support(bb) : null;
        supportingBlock = !onGround || under != null ? under : support(offset(bb, -dx, 0, -dz));
    }

    // Called when the entity lands after falling the given distance.
    protected void fallOn(float distance) {
    }

    private static AABB offset(AABB box, double dx, double dy, double dz) {
        return new AABB(box.f_82288_ + dx, box.f_82289_ + dy, box.f_82290_ + dz,
                box.f_82291_ + dx, box.f_82292_ + dy, box.f_82293_ + dz);
    }

    private static double clipY(List<AABB> obstacles, AABB box, double dy) {
        for (AABB o : obstacles) {
            if (o.f_82291_ <= box.f_82288_ || o.f_82288_ >= box.f_82291_ || o.f_82293_ <= box.f_82290_ || o.f_82290_ >= box.f_82293_) {
                continue;
            }
            if (dy > 0 && o.f_82289_ >= box.f_82292_ - 1.0E-7D) {
                dy = Math.min(dy, o.f_82289_ - box.f_82292_);
            } else if (dy < 0 && o.f_82292_ <= box.f_82289_ + 1.0E-7D) {
                dy = Math.max(dy, o.f_82292_ - box.f_82289_);
            }
        }
        return dy;
    }

    private static double clipX(List<AABB> obstacles, AABB box, double dx) {
        for (AABB o : obstacles) {
            if (o.f_82292_ <= box.f_82289_ || o.f_82289_ >= box.f_82292_ || o.f_82293_ <= box.f_82290_ || o.f_82290_ >= box.f_82293_) {
                continue;
            }
            if (dx > 0 && o.f_82288_ >= box.f_82291_ - 1.0E-7D) {
                dx = Math.min(dx, o.f_82288_ - box.f_82291_);
            } else if (dx < 0 && o.f_82291_ <= box.f_82288_ + 1.0E-7D) {
                dx = Math.max(dx, o.f_82291_ - box.f_82288_);
            }
        }
        return dx;
    }

    private static double clipZ(List<AABB> obstacles, AABB box, double dz) {
        for (AABB o : obstacles) {
            if (o.f_82292_ <= box.f_82289_ || o.f_82289_ >= box.f_82292_ || o.f_82291_ <= box.f_82288_ || o.f_82288_ >= box.f_82291_) {
                continue;
            }
            if (dz > 0 && o.f_82290_ >= box.f_82293_ - 1.0E-7D) {
                dz = Math.min(dz, o.f_82290_ - box.f_82293_);
            } else if (dz < 0 && o.f_82293_ <= box.f_82290_ + 1.0E-7D) {
                dz = Math.max(dz, o.f_82293_ - box.f_82290_);
            }
        }
        return dz;
    }

    // getOnPos: the block that carries the entity, at 0.2 below its feet; without one, the block
    // there under its centre.
    public BlockPos m_20097_() {
        return supportingBlock == null ? BlockPos.m_274561_(x, y - 0.2D, z)
                : new BlockPos(supportingBlock.m_123341_(), (int) Math.floor(y - 0.2D), supportingBlock.m_123343_());
    }

    // The block under the box nearest the entity's centre, or null.
    @Nullable
    private BlockPos support(AABB box) {
        BlockPos found = null;
        double nearest = Double.MAX_VALUE;
        for (AABB o : collisionBoxes(new AABB(box.f_82288_, box.f_82289_ - 1.0E-6D, box.f_82290_,
                box.f_82291_, box.f_82289_, box.f_82293_))) {
            double cx = (o.f_82288_ + o.f_82291_) / 2.0D;
            double cz = (o.f_82290_ + o.f_82293_) / 2.0D;
            double distance = (cx - x) * (cx - x) + (cz - z) * (cz - z);
            if (o.f_82292_ >= box.f_82289_ - 1.0E-4D && o.f_82289_ < box.f_82289_ && o.f_82291_ > box.f_82288_
                    && o.f_82288_ < box.f_82291_ && o.f_82293_ > box.f_82290_ && o.f_82290_ < box.f_82293_
                    && distance < nearest) {
                nearest = distance;
                found = BlockPos.m_274561_(cx, o.f_82292_ - 0.5D, cz);
            }
        }
        return found;
    }

    // The collision boxes of the blocks inside the area, in world coordinates.
    public List<AABB> collisionBoxes(AABB area) {
        List<AABB> boxes = new ArrayList<>();
        if (level == null) {
            return boxes;
        }
        int x0 = (int) Math.floor(area.f_82288_);
        int x1 = (int) Math.floor(area.f_82291_);
        int y0 = (int) Math.floor(area.f_82289_);
        int y1 = (int) Math.floor(area.f_82292_);
        int z0 = (int) Math.floor(area.f_82290_);
        int z1 = (int) Math.floor(area.f_82293_);
        for (int bx = x0; bx <= x1; bx++) {
            for (int by = y0; by <= y1; by++) {
                for (int bz = z0; bz <= z1; bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    BlockState state = level.m_8055_(pos);
                    VoxelShape shape = state.m_60812_(level, pos);
                    if (shape.m_83281_()) {
                        continue;
                    }
                    for (AABB part : shape.m_83299_()) {
                        boxes.add(new AABB(part.f_82288_ + bx, part.f_82289_ + by, part.f_82290_ + bz,
                                part.f_82291_ + bx, part.f_82292_ + by, part.f_82293_ + bz));
                    }
                }
            }
        }
        return boxes;
    }

    // Plain physics for entities without their own: gravity, drag, collision.
    protected void applyPhysics() {
        Vec3 motion = deltaMovement;
        boolean water = m_20072_();
        if (water) {
            f_19789_ = 0.0F;
        }
        move(motion.f_82479_, motion.f_82480_, motion.f_82481_);
        motion = deltaMovement;
        double drag = water ? 0.8D : 0.98D;
        double friction = onGround ? 0.5D : drag;
        m_20334_(motion.f_82479_ * friction, (motion.f_82480_ - (water ? GRAVITY / 4 : GRAVITY)) * drag,
                motion.f_82481_ * friction);
    }

    // ---- life ----

    public boolean m_6084_() {
        return !removed;
    }

    public boolean m_213877_() {
        return removed;
    }

    // Removes the entity from the world.
    public void m_146870_() {
        removed = true;
        if (level != null) {
            level.removeEntity(this);
        }
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    /**
     * Always false here; the game compares the scoreboard teams of both entities.
     */
    public boolean m_7307_(Entity other) {
        return false;
    }

    // The host calls this on a right-click of the entity.
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /**
     * Plays nothing here; the game broadcasts the sound at the entity unless it is silent.
     */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
    }

    // Called by the level once per server tick.
    public void tick() {
        // Gravity, drag and collision run for every entity here; the game's base tick moves
        // nothing, and each moving kind does its own.
        applyPhysics();
    }

    // ---- names ----

    @Nullable
    public Component m_7770_() {
        return customName;
    }

    public boolean m_8077_() {
        return customName != null;
    }

    public void m_6593_(@Nullable Component name) {
        this.customName = name;
    }

    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    public Component m_7755_() {
        return customName != null ? customName : type.m_20676_();
    }

    // ---- permissions and commands ----

    public boolean m_20310_(int level) {
        return false;
    }

    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, m_20182_(), this.level, m_20310_(4) ? 4 : m_20310_(2) ? 2 : 0,
                m_7755_().getString(), m_7755_(), m_20194_());
    }

    // ---- capabilities ----

    // The providers that mods attach through AttachCapabilitiesEvent, gathered on the first read.
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        // Providers are gathered on the first read here; Forge gathers them once while the entity
        // is constructed, so attach handlers run earlier in the game.
        if (capabilities == null) {
            AttachCapabilitiesEvent<Entity> event = new AttachCapabilitiesEvent<>(this);
            MinecraftForge.EVENT_BUS.post(event);
            capabilities = event.getCapabilities();
        }
        for (ICapabilityProvider provider : capabilities.values()) {
            LazyOptional<T> value = provider.getCapability(capability, null);
            if (value.resolve().isPresent()) return value;
        }
        return LazyOptional.empty();
    }

    // ---- saving ----

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    protected void m_7380_(CompoundTag tag) {
    }

    protected void m_7378_(CompoundTag tag) {
    }

    // Writes the whole entity: type id, position, rotation, motion, UUID, name, persistent data,
    // then the subclass data through m_7380_.
    public CompoundTag saveEntity() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", type.id());
        // Vectors go in as separate indexed keys (Pos0, Pos1, Pos2) and the name as plain text;
        // the game writes each vector as one list tag and the name as JSON, so the two layouts do
        // not match.
        putDoubles(tag, "Pos", x, y, z);
        putDoubles(tag, "Motion", deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_);
        putDoubles(tag, "Rotation", yRot, xRot);
        tag.m_128379_("OnGround", onGround);
        tag.m_128362_("UUID", uuid);
        tag.m_128379_("Invulnerable", invulnerable);
        if (customName != null) {
            tag.m_128359_("CustomName", customName.getString());
        }
        tag.m_128379_("CustomNameVisible", customNameVisible);
        if (persistentData != null) {
            tag.m_128365_("ForgeData", persistentData);
        }
        m_7380_(tag);
        return tag;
    }

    public void loadEntity(CompoundTag tag) {
        double[] pos = doubles(tag, "Pos", 3);
        double[] motion = doubles(tag, "Motion", 3);
        double[] rotation = doubles(tag, "Rotation", 2);
        m_7678_(pos[0], pos[1], pos[2], (float) rotation[0], (float) rotation[1]);
        m_20334_(motion[0], motion[1], motion[2]);
        onGround = tag.m_128471_("OnGround");
        if (tag.m_128403_("UUID")) {
            uuid = tag.m_128342_("UUID");
        }
        invulnerable = tag.m_128471_("Invulnerable");
        customName = tag.m_128441_("CustomName") ? Component.m_237113_(tag.m_128461_("CustomName")) : null;
        customNameVisible = tag.m_128471_("CustomNameVisible");
        persistentData = tag.m_128441_("ForgeData") ? tag.m_128469_("ForgeData") : null;
        m_7378_(tag);
    }

    private static void putDoubles(CompoundTag tag, String key, double... values) {
        for (int i = 0; i < values.length; i++) {
            tag.m_128347_(key + i, values[i]);
        }
    }

    private static double[] doubles(CompoundTag tag, String key, int count) {
        double[] values = new double[count];
        for (int i = 0; i < count; i++) {
            values[i] = tag.m_128459_(key + i);
        }
        return values;
    }

    public Packet<ClientGamePacketListener> m_5654_() {
        // Returns null here; the game builds a packet that spawns the entity on clients.
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", " + String.format("%.2f, %.2f, %.2f", x, y, z) + "]";
    }
}
