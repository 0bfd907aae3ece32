// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level.block.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeHooks;

/**
 * Slot 0 input, 1 fuel, 2 result. Each tick: burns fuel (ForgeHooks.getBurnTime) when an input
 * has a SMELTING recipe whose result fits, advances cooking while lit, and after 200 lit ticks
 * moves one result into slot 2. The block's LIT property follows the burning state.
 */
public class FurnaceBlockEntity extends BaseContainerBlockEntity implements net.minecraft.world.Container {
    /**
     * Every smelt takes 200 ticks here; in the game the cook time comes from the recipe.
     */
    public static final int COOK_TIME = 200;
    private int litTime;
    private int litDuration;
    private int cookingProgress;

    public FurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 3);
    }

    @Override
    public void tickBlockEntity() {
        if (level == null || level.f_46443_) return;
        boolean wasLit = litTime > 0;
        boolean changed = false;
        if (litTime > 0) litTime--;
        ItemStack input = m_8020_(0);
        ItemStack result = input.m_41619_() ? ItemStack.f_41583_ : smeltingResult(input);
        boolean canCook = !result.m_41619_() && fits(result);
        if (litTime <= 0 && canCook) {
            ItemStack fuel = m_8020_(1);
            int burn = fuel.m_41619_() ? 0 : ForgeHooks.getBurnTime(fuel, RecipeType.f_44108_);
            if (burn > 0) {
                litTime = burn;
                litDuration = burn;
                fuel.m_41774_(1);
                // Used-up fuel leaves the slot empty here; the game puts the fuel's crafting
                // remainder there, such as a bucket left by a lava bucket.
                if (fuel.m_41619_()) items.set(1, ItemStack.f_41583_);
                changed = true;
            }
        }
        if (litTime > 0 && canCook) {
            cookingProgress++;
            if (cookingProgress >= COOK_TIME) {
                cookingProgress = 0;
                ItemStack out = m_8020_(2);
                if (out.m_41619_()) items.set(2, result.m_41777_());
                else out.m_41769_(result.m_41613_());
                input.m_41774_(1);
                // No experience or used recipe is recorded for the smelt, unlike the game, which
                // records them.
                if (input.m_41619_()) items.set(0, ItemStack.f_41583_);
                changed = true;
            }
        } else if (litTime <= 0 && cookingProgress > 0) {
            cookingProgress = Math.max(0, cookingProgress - 2);
        } else if (!canCook) {
            cookingProgress = 0;
        }
        boolean lit = litTime > 0;
        if (lit != wasLit) {
            BlockState state = level.m_8055_(m_58899_());
            if (state.m_61138_(AbstractFurnaceBlock.f_48684_)) {
                level.m_7731_(m_58899_(), state.m_61124_(AbstractFurnaceBlock.f_48684_, lit), 3);
            }
            changed = true;
        }
        if (changed) m_6596_();
    }

    private boolean fits(ItemStack result) {
        ItemStack out = m_8020_(2);
        if (out.m_41619_()) return true;
        return ItemStack.m_150942_(out, result) && out.m_41613_() + result.m_41613_() <= out.m_41741_();
    }

    /** The result of the first SMELTING recipe in the level's recipe manager whose ingredient accepts the stack. */
    private ItemStack smeltingResult(ItemStack input) {
        RecipeManager recipes = level.m_7465_();
        if (recipes == null) return ItemStack.f_41583_;
        for (ResourceLocation id : (Iterable<ResourceLocation>) recipes.m_44073_()::iterator) {
            Optional<? extends Recipe<?>> recipe = recipes.m_44043_(id);
            if (recipe.isEmpty() || recipe.get().m_6671_() != RecipeType.f_44108_) continue;
            for (Ingredient ingredient : recipe.get().m_7527_()) {
                if (!ingredient.m_43947_() && ingredient.test(input)) return recipe.get().m_8043_(level.m_9598_());
            }
        }
        return ItemStack.f_41583_;
    }

    @Override
    protected void saveData(CompoundTag tag) {
        super.saveData(tag);
        tag.m_128405_("BurnTime", litTime);
        // The game saves no burn duration and recomputes it from the fuel slot; it also saves a
        // total cook time, which this stub lacks.
        tag.m_128405_("BurnDuration", litDuration);
        tag.m_128405_("CookTime", cookingProgress);
    }

    @Override
    public void loadData(CompoundTag tag) {
        super.loadData(tag);
        litTime = tag.m_128451_("BurnTime");
        litDuration = tag.m_128451_("BurnDuration");
        cookingProgress = tag.m_128451_("CookTime");
    }
}
