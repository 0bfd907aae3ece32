// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    // The open menu, or null when none is open.
    @Nullable
    public AbstractContainerMenu f_36096_;
    private boolean sneaking;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        m_20084_(profile.getId());
        m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder m_36340_() {
        return new AttributeSupplier.Builder()
                .m_22266_(Attributes.f_22276_)
                .m_22266_(Attributes.f_22284_)
                .m_22266_(Attributes.f_22278_)
                .m_22268_(Attributes.f_22279_, 0.1D)
                .m_22268_(Attributes.f_22281_, 1.0D);
    }

    public GameProfile m_36316_() {
        return profile;
    }

    /** Every chat line this player received, oldest first (the host prints them too). */
    public final List<String> chatLog = new ArrayList<>();

    public Inventory m_150109_() {
        return inventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(profile.getName());
    }

    public void m_213846_(Component message) {
        chatLog.add(message.getString());
        System.out.println("[chat] " + message.getString());
    }

    /**
     * Always false in this stub, so no player is ever a spectator here; in Minecraft this method
     * is abstract and the game mode decides.
     */
    public boolean m_5833_() {
        return false;
    }

    /**
     * Always false in this stub, so no player is ever in creative mode here; in Minecraft the game
     * mode decides.
     */
    public boolean m_7500_() {
        return false;
    }

    public boolean m_6144_() {
        return sneaking;
    }

    public void setShiftKeyDown(boolean sneaking) {
        this.sneaking = sneaking;
    }

    @Override
    public float m_20192_() {
        // This stub gives the standing eye height in every pose, while Minecraft lowers it when
        // the player crouches, swims or sleeps.
        return 1.62F;
    }

    // Creative and spectator players take no damage (except from the void) and do not fall.
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if ((m_7500_() || m_5833_()) && !"out_of_world".equals(source.type())) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_7023_(Vec3 input) {
        if (m_7500_() || m_5833_()) {
            m_20334_(0.0D, 0.0D, 0.0D);
            f_19789_ = 0.0F;
            return;
        }
        super.m_7023_(input);
    }

    // ---- equipment comes from the inventory ----

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return inventory.m_8020_(inventorySlot(slot));
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        inventory.m_6836_(inventorySlot(slot), stack);
    }

    private int inventorySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.f_35977_;
            case OFFHAND -> Inventory.OFFHAND_SLOT;
            case FEET -> Inventory.ARMOR_START;
            case LEGS -> Inventory.ARMOR_START + 1;
            case CHEST -> Inventory.ARMOR_START + 2;
            case HEAD -> Inventory.ARMOR_START + 3;
        };
    }

    public boolean m_36298_(BlockState state) {
        return !state.m_60834_() || state.m_60734_().canHarvestWith(m_21205_());
    }

    // ---- interaction ----

    // A right-click on an entity: PlayerInteractEvent.EntityInteract first (a cancel gives its
    // result), then the entity's own handling, then the held item's interaction with a living one.
    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        if (m_5833_()) {
            return InteractionResult.PASS;
        }
        InteractionResult canceled = ForgeHooks.onInteractEntity(this, target, hand);
        if (canceled != null) {
            return canceled;
        }
        ItemStack stack = m_21120_(hand);
        InteractionResult result = target.m_6096_(this, hand);
        if (result.consumesAction()) {
            return result;
        }
        if (!stack.m_41619_() && target instanceof LivingEntity living) {
            return stack.m_41720_().m_6880_(stack, this, living, hand);
        }
        return InteractionResult.PASS;
    }

    // ---- items and menus ----

    // Throws the stack from the eyes along the look direction; it cannot be picked up for 40 ticks.
    @Nullable
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) {
        if (stack.m_41619_()) {
            return null;
        }
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20186_() + m_20192_() - 0.3D, m_20189_(), stack);
        item.setPickUpDelay(40);
        Vec3 look = lookVector();
        item.m_20334_(look.f_82479_ * 0.3D, look.f_82480_ * 0.3D + 0.1D, look.f_82481_ * 0.3D);
        if (!m_9236_().f_46443_) {
            m_9236_().m_7967_(item);
        }
        return item;
    }

    public OptionalInt m_5893_(@Nullable MenuProvider provider) {
        return OptionalInt.empty();
    }

    public void m_6915_() {
        if (f_36096_ != null) {
            f_36096_.m_6877_(this);
        }
        // Minecraft puts the player's own inventory menu back here, so its open menu is never
        // null; this stub leaves no menu open.
        f_36096_ = null;
    }

    // A dying player drops its whole inventory.
    @Override
    protected void m_7472_(DamageSource source, int lootingLevel, boolean hitByPlayer) {
        // This stub drops every slot on any death without checking the keepInventory game rule,
        // which Minecraft honours.
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            spawnAtLocation(inventory.m_8016_(slot));
        }
    }

    // ---- saving ----

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.save());
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128379_("Instabuild", abilities.f_35937_);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.load(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        abilities.f_35937_ = tag.m_128471_("Instabuild");
    }
}
