package net.sellabex.glimpse.core.localai.answer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.sellabex.glimpse.core.localai.index.Bm25;
import net.sellabex.glimpse.core.localai.index.Chunk;
import net.sellabex.glimpse.core.localai.index.JarIndex;
import net.sellabex.glimpse.core.localai.runtime.LlamaClient;

/** The answer language: detected from the question, checked on the answer, and asked once more on drift. */
class LanguageTest {

    @Test
    void detectsTheQuestionsLanguageByScriptThenFunctionWords() {
        assertEquals("ja", Language.detect("ルビーランタンの作り方は?").code());
        assertEquals("zh", Language.detect("红宝石灯怎么做").code());
        assertEquals("ko", Language.detect("루비 랜턴은 어떻게 만드나요").code());
        assertEquals("ru", Language.detect("Как сделать фонарь?").code());
        assertEquals("de", Language.detect("Wie bekomme ich die Laterne?").code());
        assertEquals("fr", Language.detect("Comment fabriquer la lanterne?").code());
        assertEquals(Language.ENGLISH, Language.detect("Ruby Lantern?"));
        assertEquals(Language.ENGLISH, Language.detect(null));
        assertEquals("German", Language.detect("Was ist das und wie geht das?").englishName());
    }

    @Test
    void anAnswerDriftsOnlyWhenItReadsAsAnotherLanguage() {
        Language german = Language.of("de");
        assertFalse(german.matches("It is made from the shards and it is in the chest."));
        assertTrue(german.matches("Die Laterne ist aus Rubin und leuchtet."));
        assertTrue(german.matches("Ruby Lantern [rubylamps:ruby_lantern]."));
        assertFalse(german.matches("ルビーランタン"));
        assertTrue(Language.of("ja").matches("紅玉のランタン"));
        assertFalse(Language.of("zh").matches("ルビーのランタン"));
    }

    @Test
    void aDriftedAnswerIsAskedAgainOnceAndHiddenIfItDriftsTwice() {
        List<Chunk> chunks = List.of(new Chunk(0, "item", "Ruby Lamps", "rubylamps", "Ruby Lantern",
                "rubylamps:ruby_lantern", "Item: Ruby Lantern (id rubylamps:ruby_lantern). Glows.", "", "src"));
        JarIndex.Built index = new JarIndex.Built(chunks, new Bm25(chunks), 1, List.of());
        String question = "Was macht die Ruby Lantern?";
        List<List<LlamaClient.Message>> calls = new ArrayList<>();
        String english = "It is a lantern and it is made of the ruby that is in the mod.";
        AnswerEngine.Model alwaysEnglish = (messages, seed) -> {
            calls.add(messages);
            return english;
        };
        AnswerEngine.Answer hidden = AnswerEngine.answer(question, index, alwaysEnglish, code -> Phrases.ENGLISH);
        assertEquals(AnswerEngine.Outcome.UNCHECKED, hidden.outcome());
        assertEquals(2, calls.size());
        assertEquals("Answer again in German only. Use the same facts and ids.",
                calls.get(1).get(calls.get(1).size() - 1).content());

        List<String> replies = new ArrayList<>(List.of(english, "Die Laterne [rubylamps:ruby_lantern] leuchtet."));
        AnswerEngine.Answer second = AnswerEngine.answer(question, index, (messages, seed) -> replies.remove(0),
                code -> Phrases.ENGLISH);
        assertEquals(AnswerEngine.Outcome.MODEL, second.outcome());
        assertTrue(second.text().startsWith("Die Laterne [rubylamps:ruby_lantern] leuchtet."), second.text());
    }
}
