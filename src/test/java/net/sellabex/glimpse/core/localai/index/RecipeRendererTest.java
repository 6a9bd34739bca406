package net.sellabex.glimpse.core.localai.index;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.sellabex.glimpse.core.json.MiniJson;

/** Recipes as text: numbers as the file writes them, the shaped grid, and names for ids. */
class RecipeRendererTest {
    private static final RecipeRenderer.Names NAMES = new RecipeRenderer.Names(List.of(new JarMod("r.jar", 1,
            "rubylamps", "Ruby Lamps", "1", "", Map.of(), List.of(), null, List.of("rubylamps"),
            Map.of("item.rubylamps.ruby_shard", "Ruby Shard", "tag.item.c.gems.ruby", "Rubies"), Map.of(),
            List.of(), List.of(), List.of(), List.of(), List.of())));

    private static String render(String json) {
        return RecipeRenderer.render("rubylamps", "x", MiniJson.parseObject(json), NAMES).text();
    }

    @Test
    void keepsNumbersAsTheFileWritesThem() {
        assertEquals("Smelting recipe: Redstone (minecraft:redstone) -> 2x Ruby Shard (cook time 200, xp 0.35).",
                render("{\"type\":\"minecraft:smelting\",\"ingredient\":\"minecraft:redstone\","
                        + "\"result\":{\"id\":\"rubylamps:ruby_shard\",\"count\":2},\"cookingtime\":200,\"experience\":0.35}"));
        assertEquals("Blasting recipe: Rubies (#c:gems/ruby) -> 1x Ruby Shard (cook time default, xp 0).",
                render("{\"type\":\"minecraft:blasting\",\"ingredient\":{\"tag\":\"c:gems/ruby\"},"
                        + "\"result\":\"rubylamps:ruby_shard\"}"));
    }

    @Test
    void drawsTheShapedGridWithItsLegend() {
        assertEquals("Shaped crafting recipe, pattern of 2 row(s) by 3 column(s), rows top to bottom (_ = empty slot): "
                + "[S S S] | [S _ _]. Legend: S = Ruby Shard (rubylamps:ruby_shard) or Stick (minecraft:stick). "
                + "Makes 1x Ruby Lantern.", render("{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"SSS\",\"S\"],"
                        + "\"key\":{\"S\":[\"rubylamps:ruby_shard\",{\"item\":\"minecraft:stick\"}]},"
                        + "\"result\":{\"id\":\"rubylamps:ruby_lantern\"}}"));
    }
}
