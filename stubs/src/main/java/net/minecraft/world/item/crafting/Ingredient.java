// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Accepts a stack whose item is one of the listed items or in one of the listed item tags. */
public class Ingredient implements Predicate<ItemStack> {
    static final Ingredient EMPTY = new Ingredient(List.of(), List.of());

    private final List<Item> items;
    private final List<TagKey<Item>> tags;

    private Ingredient(List<Item> items, List<TagKey<Item>> tags) {
        this.items = items;
        this.tags = tags;
    }

    /** Reads {"item": id}, {"tag": id} or an array of those (any of them matches). */
    static Ingredient fromJson(JsonElement json) {
        List<Item> items = new ArrayList<>();
        List<TagKey<Item>> tags = new ArrayList<>();
        List<JsonElement> parts = new ArrayList<>();
        if (json.isJsonArray()) json.getAsJsonArray().forEach(parts::add);
        else parts.add(json);
        for (JsonElement part : parts) {
            JsonObject object = part.getAsJsonObject();
            // An entry with both keys takes the item here, unlike Minecraft, which rejects it.
            if (object.has("item")) {
                ResourceLocation id = new ResourceLocation(object.get("item").getAsString());
                if (!ForgeRegistries.ITEMS.containsKey(id)) throw new JsonParseException("Unknown item '" + id + "'");
                items.add(ForgeRegistries.ITEMS.getValue(id));
            } else if (object.has("tag")) {
                tags.add(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation(object.get("tag").getAsString())));
            } else {
                throw new JsonParseException("An ingredient entry needs either a tag or an item");
            }
        }
        if (items.isEmpty() && tags.isEmpty()) throw new JsonParseException("Item array cannot be empty");
        return new Ingredient(List.copyOf(items), List.copyOf(tags));
    }

    @Override
    public boolean test(ItemStack stack) {
        // A null stack matches an empty ingredient here, unlike Minecraft, which gives false for
        // null.
        if (stack == null || stack.m_41619_()) return m_43947_();
        if (items.contains(stack.m_41720_())) return true;
        for (TagKey<Item> tag : tags) if (stack.m_204117_(tag)) return true;
        return false;
    }

    public boolean m_43947_() {
        return items.isEmpty() && tags.isEmpty();
    }

    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        items.forEach(item -> parts.add(item.toString()));
        tags.forEach(tag -> parts.add("#" + tag.f_203868_()));
        return "Ingredient" + parts;
    }
}
