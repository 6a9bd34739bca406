package net.sellabex.glimpse.core.localai.answer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sellabex.glimpse.core.TestJars;
import net.sellabex.glimpse.core.localai.index.JarIndex;

/** Which questions never reach the model, and what a failed model call still shows. */
class AnswerEngineTest {

    @Test
    void answersFactsFromTheJarsAndFallsBackToThePassageWhenTheModelFails(@TempDir Path mods) throws Exception {
        Files.write(mods.resolve("rubylamps.jar"), TestJars.zip(
                "fabric.mod.json", "{\"id\":\"rubylamps\",\"name\":\"Ruby Lamps\",\"version\":\"1.2.0\"}".getBytes(StandardCharsets.UTF_8),
                "assets/rubylamps/lang/en_us.json", "{\"item.rubylamps.ruby_lantern\":\"Ruby Lantern\"}".getBytes(StandardCharsets.UTF_8)));
        JarIndex.Built index = JarIndex.build(mods);
        AnswerEngine.Model broken = (messages, seed) -> {
            throw new IOException("the server went away");
        };

        AnswerEngine.Answer missing = AnswerEngine.answer("How do I craft a Diamond Drill?", index, broken, c -> Phrases.ENGLISH);
        assertEquals(AnswerEngine.Outcome.NOT_FOUND, missing.outcome());
        AnswerEngine.Answer noRecipe = AnswerEngine.answer("How do I craft a Ruby Lantern?", index, broken, c -> Phrases.ENGLISH);
        assertEquals(AnswerEngine.Outcome.ITEM_WITHOUT_RECIPE, noRecipe.outcome());
        AnswerEngine.Answer listed = AnswerEngine.answer("Which mods are installed?", index, broken, c -> Phrases.ENGLISH);
        assertEquals(AnswerEngine.Outcome.FROM_INDEX, listed.outcome());
        assertTrue(listed.text().contains("Ruby Lamps (mod id rubylamps), version 1.2.0, file rubylamps.jar"), listed.text());

        AnswerEngine.Answer offline = AnswerEngine.answer("What does the Ruby Lantern do?", index, broken, c -> Phrases.ENGLISH);
        assertEquals(AnswerEngine.Outcome.MODEL_UNAVAILABLE, offline.outcome());
        assertTrue(offline.text().startsWith(Phrases.ENGLISH.modelOffline() + "\nItem: Ruby Lantern (id rubylamps:ruby_lantern)"),
                offline.text());
        assertEquals(AnswerEngine.Outcome.NOT_FOUND, AnswerEngine.answer("What does the Ruby Lantern do?", index,
                (messages, seed) -> "NOT_FOUND", c -> Phrases.ENGLISH).outcome());

        // Recipe and effect, with no chunk retrieved for the effect: the model is not called.
        AnswerEngine.Answer mixed = AnswerEngine.answer("How do I make a rubylantern, and what does it do?", index, broken,
                c -> Phrases.ENGLISH);
        assertEquals(AnswerEngine.Outcome.MIXED, mixed.outcome());
        assertTrue(mixed.notes().contains("mixed question: recipe from the file, effect from the model (NOT_FOUND)"),
                mixed.notes().toString());
    }
}
