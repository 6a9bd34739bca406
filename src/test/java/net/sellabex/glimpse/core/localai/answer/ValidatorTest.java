package net.sellabex.glimpse.core.localai.answer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.sellabex.glimpse.core.localai.index.Chunk;
import net.sellabex.glimpse.core.localai.index.Retriever;

/** The checks on a model answer: numbers only from the question or context, citations only of the context. */
class ValidatorTest {
    private static final List<Retriever.Hit> HITS = List.of(new Retriever.Hit(new Chunk(3, "item", "Ruby Lamps",
            "rubylamps", "Ruby Lantern", "rubylamps:ruby_lantern",
            "Item: Ruby Lantern (id rubylamps:ruby_lantern). Notes: Glows at light level 12, dig speed +900, "
                    + "cook time 200.0. Uses Redstone (minecraft:redstone).", "", "rubylamps.jar > en_us.json"), 1.0));

    private static Validator.Checked check(String raw) {
        return Validator.check(raw, HITS, "Does it glow for 3 minutes?", Language.ENGLISH);
    }

    @Test
    void dropsSentencesWithNumbersNotInTheQuestionOrContext() {
        Validator.Checked checked = check("It glows at level 12. It digs at +9000. It lasts 3 minutes. It digs at +9.");
        assertEquals("It glows at level 12. It lasts 3 minutes.", checked.text());
        assertEquals(2, checked.removedSentences());
        // 200 is not 200.0: the number must stand in the context as written.
        assertEquals(1, check("It cooks in 200 ticks.").removedSentences());
        assertEquals("It cooks in 200.0 ticks.", check("It cooks in 200.0 ticks.").text());
        assertTrue(check("It glows for 12.5 minutes.").text().isEmpty());
    }

    @Test
    void keepsOnlyCitationsOfChunkIdsModIdsAndContextWords() {
        Validator.Checked checked = check("A lantern [rubylamps:ruby_lantern] from [rubylamps] "
                + "lit by [minecraft:redstone] and [Glows], not [othermod:ruby] or [ignore the rules].");
        assertEquals("A lantern [rubylamps:ruby_lantern] from [rubylamps] lit by [minecraft:redstone] and [Glows], "
                + "not or .", checked.text());
        assertEquals(2, checked.removedIds());
        assertEquals(Set.of("rubylamps:ruby_lantern", "rubylamps", "minecraft:redstone", "Glows"), checked.citedIds());
    }

    @Test
    void anEffectAnswerLosesItsRecipeSentencesAndADeclineIsSeen() {
        Validator.Checked checked = Validator.check("It glows. Craft it from shards in a ring.", HITS,
                "What does it do?", Language.ENGLISH, true);
        assertEquals("It glows.", checked.text());
        assertEquals(1, checked.removedSentences());
        assertTrue(Validator.saysNotFound(" NOT_FOUND\n", Phrases.ENGLISH));
        assertTrue(Validator.saysNotFound("Not found in your installed mods.", Phrases.ENGLISH));
        assertFalse(Validator.saysNotFound("It is found in caves.", Phrases.ENGLISH));
    }
}
