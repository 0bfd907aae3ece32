// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public interface Component {
    // The text of this component alone (literal text, or the key of a translatable one).
    String ownText();

    List<ChatFormatting> getFormatting();

    List<Component> m_7360_();

    default String getString() {
        StringBuilder out = new StringBuilder(this instanceof MutableComponent m && m.isTranslatable()
                ? Language.translate(ownText()) : ownText());
        for (Component sibling : m_7360_()) out.append(sibling.getString());
        return out.toString();
    }

    default MutableComponent m_6881_() {
        MutableComponent copy = MutableComponent.create(ownText(), this instanceof MutableComponent m && m.isTranslatable());
        for (ChatFormatting format : getFormatting()) copy.m_130940_(format);
        for (Component sibling : m_7360_()) copy.m_7220_(sibling.m_6881_());
        return copy;
    }

    static MutableComponent m_237113_(String text) {
        return MutableComponent.create(text, false);
    }

    static MutableComponent m_237115_(String key) {
        return MutableComponent.create(key, true);
    }

    static MutableComponent m_237119_() {
        return MutableComponent.create("", false);
    }

    class Serializer {
        public static String m_130703_(Component component) {
            return toJsonTree(component).toString();
        }

        public static MutableComponent m_130701_(String json) {
            return fromJsonTree(JsonParser.parseString(json));
        }

        private static JsonElement toJsonTree(Component component) {
            JsonObject json = new JsonObject();
            boolean translatable = component instanceof MutableComponent m && m.isTranslatable();
            json.addProperty(translatable ? "translate" : "text", component.ownText());
            for (ChatFormatting format : component.getFormatting()) {
                if (format.m_126664_()) json.addProperty("color", format.m_126666_());
                else if (format != ChatFormatting.RESET) json.addProperty(format.m_126666_(), true);
            }
            if (!component.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.m_7360_()) extra.add(toJsonTree(sibling));
                json.add("extra", extra);
            }
            return json;
        }

        private static MutableComponent fromJsonTree(JsonElement json) {
            if (json.isJsonPrimitive()) return m_237113_(json.getAsString());
            if (json.isJsonArray()) {
                MutableComponent result = null;
                for (JsonElement part : json.getAsJsonArray()) {
                    MutableComponent next = fromJsonTree(part);
                    if (result == null) result = next;
                    else result.m_7220_(next);
                }
                if (result == null) throw new JsonParseException("Unexpected empty array of components");
                return result;
            }
            if (!json.isJsonObject()) throw new JsonParseException("Don't know how to turn " + json + " into a Component");
            JsonObject object = json.getAsJsonObject();
            MutableComponent result;
            // Only text and translate objects are read here; Minecraft also reads score, selector,
            // keybind and nbt objects, which throw here, and the translate arguments under "with".
            if (object.has("text")) result = m_237113_(object.get("text").getAsString());
            else if (object.has("translate")) result = m_237115_(object.get("translate").getAsString());
            else throw new JsonParseException("Don't know how to turn " + json + " into a Component");
            if (object.has("color")) {
                // A colour that no ChatFormatting names is dropped here, whereas Minecraft also
                // takes #RRGGBB hex colours.
                ChatFormatting color = ChatFormatting.m_126657_(object.get("color").getAsString());
                if (color != null) result.m_130940_(color);
            }
            for (ChatFormatting format : new ChatFormatting[] {ChatFormatting.BOLD, ChatFormatting.ITALIC}) {
                if (object.has(format.m_126666_()) && object.get(format.m_126666_()).getAsBoolean()) result.m_130940_(format);
            }
            if (object.has("extra")) {
                for (JsonElement part : object.getAsJsonArray("extra")) result.m_7220_(fromJsonTree(part));
            }
            return result;
        }
    }
}
