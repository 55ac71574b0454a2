// Stand-in for Minecraft's game rule (host class, not rebuilt): its id, category, kind and default,
// and how its value is written and read back as text.
package net.minecraft.world.level.gamerules;

import com.mojang.serialization.DataResult;

public final class GameRule<T> {
    private final String id;
    private final GameRuleCategory category;
    private final GameRuleType type;
    private final T defaultValue;

    GameRule(String id, GameRuleCategory category, GameRuleType type, T defaultValue) {
        this.id = id;
        this.category = category;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String id() {
        return id;
    }

    public String getDescriptionId() {
        return "gamerule.minecraft." + id;
    }

    public GameRuleCategory category() {
        return category;
    }

    public GameRuleType gameRuleType() {
        return type;
    }

    /** The command argument a number rule is typed with; a toggle has none (null). */
    public com.mojang.brigadier.arguments.ArgumentType<?> argument() {
        return type == GameRuleType.INT ? com.mojang.brigadier.arguments.IntegerArgumentType.integer(0, Integer.MAX_VALUE) : null;
    }

    public T defaultValue() {
        return defaultValue;
    }

    public String serialize(T value) {
        return String.valueOf(value);
    }

    /** "true"/"false" for a toggle, a whole number for a number rule; anything else is an error. */
    @SuppressWarnings("unchecked")
    public DataResult<T> deserialize(String text) {
        if (type == GameRuleType.BOOL) {
            if (text.equals("true") || text.equals("false")) return DataResult.success((T) Boolean.valueOf(text));
            return DataResult.error("Not a boolean: " + text);
        }
        try {
            return DataResult.success((T) Integer.valueOf(Integer.parseInt(text.trim())));
        } catch (NumberFormatException e) {
            return DataResult.error("Not a number: " + text);
        }
    }
}
