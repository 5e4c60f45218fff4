// Stand-in for Minecraft's ComponentSerialization: chat text sent through a buffer, in vanilla's JSON
// text form ({"text"} or {"translate", "fallback", "with"}, with "extra" siblings and a "color").
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
        StreamCodec.of((buf, text) -> buf.writeUtf(toJson(text).toString(), 262144), buf -> fromJson(JsonParser.parseString(buf.readUtf(262144))));

    private ComponentSerialization() {
    }

    private static JsonElement toJson(Component component) {
        MutableComponent text = (MutableComponent) component;
        JsonObject json = new JsonObject();
        if (text.key() == null) {
            json.addProperty("text", text.text());
        } else {
            json.addProperty("translate", text.key());
            if (text.fallback() != null) json.addProperty("fallback", text.fallback());
            JsonArray with = new JsonArray();
            for (Object arg : text.args()) {
                if (arg instanceof Component c) with.add(toJson(c));
                else with.add(String.valueOf(arg));
            }
            json.add("with", with);
        }
        if (!text.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            text.getSiblings().forEach(s -> extra.add(toJson(s)));
            json.add("extra", extra);
        }
        // The colour goes out as a JSON integer here, where vanilla's JSON text form writes a
        // colour name or a "#RRGGBB" string.
        if (text.getStyle().getColor() != null) json.addProperty("color", text.getStyle().getColor());
        return json;
    }

    private static Component fromJson(JsonElement element) {
        JsonObject json = element.getAsJsonObject();
        MutableComponent text;
        if (json.has("translate")) {
            JsonArray with = json.getAsJsonArray("with");
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = with.get(i).isJsonObject() ? fromJson(with.get(i)) : with.get(i).getAsString();
            }
            text = json.has("fallback") ? Component.translatableWithFallback(json.get("translate").getAsString(), json.get("fallback").getAsString(), args)
                : Component.translatable(json.get("translate").getAsString(), args);
        } else {
            text = Component.literal(json.get("text").getAsString());
        }
        if (json.has("extra")) json.getAsJsonArray("extra").forEach(e -> text.append(fromJson(e)));
        if (json.has("color")) text.withColor(json.get("color").getAsInt());
        return text;
    }
}
