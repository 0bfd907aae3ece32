// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The recipes of data/<ns>/recipes/**.json (crafting_shaped, crafting_shapeless, smelting), loaded
 * at server start and on reload. Other recipe types are skipped; a bad file is logged and skipped.
 */
public class RecipeManager implements PreparableReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);
    private Map<ResourceLocation, Recipe<?>> recipes = Map.of();

    @Override
    public void reloadFrom(ResourceManager manager) {
        Items.bootstrap();
        Map<ResourceLocation, Recipe<?>> loaded = new LinkedHashMap<>();
        manager.listJson("recipes").forEach((id, text) -> {
            try {
                Recipe<?> recipe = parse(id, JsonParser.parseString(text).getAsJsonObject());
                if (recipe != null) loaded.put(id, recipe);
            } catch (RuntimeException e) {
                LOGGER.error("Parsing error loading recipe {}: {}", id, e.getMessage());
            }
        });
        recipes = loaded;
        LOGGER.info("Loaded {} recipes", loaded.size());
    }

    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) {
        return Optional.ofNullable(recipes.get(id));
    }

    public Stream<ResourceLocation> m_44073_() {
        return recipes.keySet().stream();
    }

    private static Recipe<?> parse(ResourceLocation id, JsonObject json) {
        String type = json.get("type").getAsString();
        switch (type.contains(":") ? type : "minecraft:" + type) {
            case "minecraft:crafting_shaped" -> {
                List<String> pattern = new ArrayList<>();
                json.getAsJsonArray("pattern").forEach(row -> pattern.add(row.getAsString()));
                JsonObject keys = json.getAsJsonObject("key");
                List<Ingredient> cells = new ArrayList<>();
                // The pattern is not checked here, unlike Minecraft, which rejects rows of unequal
                // width, more than three rows or columns, and key symbols the pattern never uses,
                // and trims empty edge rows and columns.
                for (String row : pattern) {
                    for (char symbol : row.toCharArray()) {
                        if (symbol == ' ') {
                            cells.add(Ingredient.EMPTY);
                            continue;
                        }
                        JsonElement key = keys.get(String.valueOf(symbol));
                        if (key == null) throw new JsonParseException("Pattern references symbol '" + symbol + "' but it's not defined in the key");
                        cells.add(Ingredient.fromJson(key));
                    }
                }
                return new JsonRecipe(id, RecipeType.f_44107_, cells, result(json.get("result")), 0);
            }
            case "minecraft:crafting_shapeless" -> {
                List<Ingredient> ingredients = new ArrayList<>();
                json.getAsJsonArray("ingredients").forEach(part -> ingredients.add(Ingredient.fromJson(part)));
                if (ingredients.isEmpty()) throw new JsonParseException("No ingredients for shapeless recipe");
                return new JsonRecipe(id, RecipeType.f_44107_, ingredients, result(json.get("result")), 0);
            }
            case "minecraft:smelting" -> {
                int time = json.has("cookingtime") ? json.get("cookingtime").getAsInt() : 200;
                return new JsonRecipe(id, RecipeType.f_44108_, List.of(Ingredient.fromJson(json.get("ingredient"))),
                        result(json.get("result")), time);
            }
            // Any other type is skipped without a log line, unlike Minecraft, which loads every
            // registered type and logs an unknown one as a parsing error.
            default -> {
                return null;
            }
        }
    }

    /** "result": an item id, or {"item": id, "count": n}. */
    private static ItemStack result(JsonElement json) {
        String itemId = json.isJsonPrimitive() ? json.getAsString() : json.getAsJsonObject().get("item").getAsString();
        int count = json.isJsonObject() && json.getAsJsonObject().has("count") ? json.getAsJsonObject().get("count").getAsInt() : 1;
        ResourceLocation id = new ResourceLocation(itemId);
        if (!ForgeRegistries.ITEMS.containsKey(id)) throw new JsonParseException("Unknown item '" + id + "'");
        Item item = ForgeRegistries.ITEMS.getValue(id);
        return new ItemStack(item, count);
    }
}
