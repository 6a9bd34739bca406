package net.sellabex.glimpse.core.localai.answer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sellabex.glimpse.core.localai.index.Chunk;
import net.sellabex.glimpse.core.localai.index.JarIndex;
import net.sellabex.glimpse.core.localai.index.Retriever;
import net.sellabex.glimpse.core.localai.runtime.LlamaClient;

/**
 * Turns one question into one answer. Deliberately free of any llama.cpp or
 * HTTP type: the model is injected as a {@link Model}.
 *
 * <p>The rules that give trust:</p>
 * <ul>
 *   <li>A recipe question about a real item is answered from the file, no
 *       matter what the model is up to.</li>
 *   <li>A recipe or acquisition question about an item that is not installed
 *       gets the fixed sentence and no model call: guessing would put an
 *       invented answer on the screen.</li>
 *   <li>No chunk means no model call either — an answer built on nothing comes
 *       out fluent and wrong.</li>
 *   <li>If the model call throws, the engine still shows the best passage with
 *       its source rather than an error.</li>
 * </ul>
 */
public final class AnswerEngine {

    /** Fixed for every query: same question, same chunks, same answer. */
    public static final long SEED = 42L;
    /**
     * Both limits go to every retrieval, in answer and in mixedAnswer alike.
     */
    static final int MAX_CHUNKS = 8;
    static final int MAX_CONTEXT_CHARS = 9000;

    public interface Model {
        /** The completion text. Throwing is a supported outcome. */
        String complete(List<LlamaClient.Message> messages, long seed) throws IOException;

        /** Stream the completion, reporting each delta. Default: one chunk. */
        default String stream(List<LlamaClient.Message> messages, long seed,
                Consumer<String> onToken) throws IOException {
            // The default hands the whole completion to onToken as a single delta, after the call
            // returns.
            String text = complete(messages, seed);
            onToken.accept(text);
            return text;
        }
    }

    /** One earlier question and its answer, oldest first. */
    public record Turn(String question, String answer) {
    }

    public enum Intent {
        RECIPE,
        /** How an item is obtained rather than built: loot, drops, structures. */
        ACQUIRE,
        /** What is installed, by which file, at which version. */
        INSTALLED,
        /** Whether two mods can run together, and why not. */
        CONFLICT,
        /** Which key opens what. */
        KEYBIND,
        /** What a command does. */
        COMMAND,
        OTHER
    }

    /** What actually happened on the way to the answer. */
    public enum Outcome {
        /** Nothing in the installed mods answers the question. */
        NOT_FOUND,
        /** Answered from the file, deterministically, no model call. */
        RECIPE,
        /** The item exists but has no recipe to copy from the file. */
        ITEM_WITHOUT_RECIPE,
        /** Answered by listing a file the user installed, no model call. */
        FROM_INDEX,
        /** A model call, and it succeeded. */
        MODEL,
        /** A recipe from the file and an effect from the model, in one answer. */
        MIXED,
        /**
         * The question was real, chunks existed, and the model was not running
         * or its call failed. Not {@link #NOT_FOUND} on purpose: the best passage
         * is shown instead.
         */
        MODEL_UNAVAILABLE,
        /** The model's answer came back in the wrong language and was not shown. */
        UNCHECKED
    }

    /**
     * @param sources the sources printed after "Read from"
     */
    public record Answer(Outcome outcome, Intent intent, String text,
                         List<String> sources, String languageCode, List<String> notes) {
    }

    // ── Intent classification (deterministic) ───────────────────────────

    // Matched in several languages at once.
    private static final Pattern RECIPE_Q = Pattern.compile(
            "(?i)craft|recipe|\\bmake\\b|how to make|how do i make"
                    + "|作り方|作る|作成|クラフト|レシピ|製作"
                    + "|rezept|herstell|fabriqu|receta|ricetta|tarif|resep"
                    + "|przepis|рецепт|nasıl yapılır|وصفة|만드|제작|制作");

    private static final Pattern ACQUIRE_Q = Pattern.compile(
            "(?i)how (do|can) i get|how to get|obtain|where (do|can) i (find|get)"
                    + "|\\bdrop|\\bloot|入手|手に入|どこ|bekomm|obtenir|conseguir"
                    + "|dapat|zdobyć|получить|elde|الحصول|얻|획득");

    private static final Pattern INSTALLED_Q = Pattern.compile(
            "(?i)install|version|which mods|what mods|mods do i|mod list"
                    + "|入って|バージョン|導入");

    private static final Pattern CONFLICT_Q = Pattern.compile(
            "(?i)refuse|conflict|incompatib|breaks|run together|cannot run"
                    + "|can't run|同時|一緒|非対応|konflikt|conflit|conflicto"
                    + "|çakış|bertentangan");

    private static final Pattern KEYBIND_Q = Pattern.compile(
            "(?i)keybind|key bind|hotkey|\\bkeys?\\b|controls"
                    + "|キー|tasten|touche|tecla|tuş|tombol|klawisz|клавиш");

    private static final Pattern COMMAND_Q = Pattern.compile(
            "(?i)command|コマンド|commande|befehl|comando|komut|perintah"
                    + "|polecen|команд");

    private static final Pattern EFFECT_Q = Pattern.compile(
            "(?i)what (does|do|is|are) |\\beffect|\\bdoes\\b|\\bstrikes?\\b|\\bmines?\\b"
                    + "|効果|どんな|どう(な|いう)|何をする");

    /**
     * A null question throws NullPointerException from Pattern.matcher.
     */
    public static Intent classify(String question) {
        // Order decides which intent wins when several patterns match.
        if (RECIPE_Q.matcher(question).find()) return Intent.RECIPE;
        if (ACQUIRE_Q.matcher(question).find()) return Intent.ACQUIRE;
        // CONFLICT is tested before INSTALLED. "Can these installed mods run together?" matches
        // both patterns and must be treated as a conflict question.
        if (CONFLICT_Q.matcher(question).find()) return Intent.CONFLICT;
        if (INSTALLED_Q.matcher(question).find()) return Intent.INSTALLED;
        if (KEYBIND_Q.matcher(question).find()) return Intent.KEYBIND;
        if (COMMAND_Q.matcher(question).find()) return Intent.COMMAND;
        return Intent.OTHER;
    }

    // ── The engine ──────────────────────────────────────────────────────

    /** {@code phrases} is looked up by language so the fixed sentences always
     *  match the question's language, whatever the model had to say. */
    public static Answer answer(String question, JarIndex.Built index, Model model,
                                Function<String, Phrases> phrasesFor) {
        // No history and a no-op token consumer, so nothing is streamed to the caller.
        return answer(question, index, model, phrasesFor, List.of(), token -> {
        });
    }

    /**
     * Recognise a question about an item's *effect*. {@link #EFFECT_Q} covers
     * English and Japanese only.
     */
    static boolean asksEffect(String question) {
        return EFFECT_Q.matcher(question).find();
    }

    /**
     * The real entry point. {@code history} is the player's earlier questions
     * in this conversation, oldest first; it only shapes the model's reply.
     *
     * <p>A question that needs both a recipe and an effect gets both — the
     * recipe from the file, the effect from the model. That is the exception
     * to "a recipe question about a real item never reaches the model", and
     * Outcome.MIXED records it happened.</p>
     */
    public static Answer answer(String question, JarIndex.Built index, Model model,
                                Function<String, Phrases> phrasesFor,
                                List<Turn> history, Consumer<String> onToken) {
        Language language = Language.detect(question);
        Phrases phrases = phrasesFor.apply(language.code());
        Intent intent = classify(question);
        List<String> notes = new ArrayList<>();

        // An empty index ends here, before any item lookup or retrieval, and the model is never
        // called.
        if (index.chunks().isEmpty()) {
            return new Answer(Outcome.NOT_FOUND, intent, phrases.notFound(),
                    List.of(), language.code(), List.of("no mod jars were found"));
        }

        // Facts that are names and lists, answered from the file.
        if (intent == Intent.RECIPE || intent == Intent.ACQUIRE) {
            Chunk item = findItem(question, index.chunks());
            // With no literal item match there is no model call, even when a model is running.
            if (item == null) {
                return new Answer(Outcome.NOT_FOUND, intent, phrases.notFound(),
                        List.of(), language.code(),
                        List.of("no item in the installed mods matches the question"));
            }
            // Without a model the effect half is dropped, and the question gets the plain recipe
            // answer from the file.
            if (intent == Intent.RECIPE && asksEffect(question) && model != null) {
                return mixedAnswer(question, index, item, model, phrases, language,
                        history, onToken);
            }
            return itemAnswer(question, intent, item, index.chunks(), phrases, language);
        }

        // What is installed: the first chunk's listing is the answer, one source
        // line, no model call.
        if (intent == Intent.INSTALLED) {
            // get(0) cannot fail because of the empty check above. The answer depends on the index
            // putting its listing first.
            Chunk manifest = index.chunks().get(0);
            String text = Sanitizer.clean(manifest.text()).text()
                    + "\n" + phrases.readFrom() + " " + manifest.source();
            return new Answer(Outcome.FROM_INDEX, intent, text, List.of(manifest.source()),
                    language.code(), List.of("listed from the mods folder, not generated"));
        }

        // Two installed mods and whether they run together: a mod's own
        // incompatibility list is an authoritative answer, not a hypothesis.
        if (intent == Intent.CONFLICT) {
            Chunk mod = namedMod(question, index.chunks());
            // When no installed mod is named, the question falls through to retrieval rather than
            // ending as NOT_FOUND.
            if (mod != null) {
                String text = Sanitizer.clean(incompatibilityOf(mod)).text()
                        + "\n" + phrases.readFrom() + " " + mod.source();
                return new Answer(Outcome.FROM_INDEX, intent, text,
                        List.of(mod.source()), language.code(),
                        List.of("listed from the mod's own file, not generated"));
            }
        }

        List<Retriever.Hit> hits = Retriever.retrieve(index.chunks(), index.bm25(),
                question, MAX_CHUNKS, MAX_CONTEXT_CHARS);
        if (hits.isEmpty()) {
            return new Answer(Outcome.NOT_FOUND, intent, phrases.notFound(),
                    List.of(), language.code(), List.of("retrieval returned no chunk"));
        }
        // hits is non-empty here, which fallback needs for hits.get(0).
        if (model == null) {
            return fallback(intent, hits, phrases, language, "model not running");
        }
        return modelAnswer(question, hits, intent, language, phrases, model,
                history, onToken, "", Outcome.MODEL);
    }

    /**
     * Answer both halves of one question: the recipe from the file, the
     * effect from the model.
     */
    private static Answer mixedAnswer(String question, JarIndex.Built index, Chunk item,
                                      Model model, Phrases phrases, Language language,
                                      List<Turn> history, Consumer<String> onToken) {
        // recipePart may be ITEM_WITHOUT_RECIPE. The combined answer is still MIXED, and the notes
        // carry the effect half's own outcome.
        Answer recipePart = itemAnswer(question, Intent.RECIPE, item,
                index.chunks(), phrases, language);

        List<Retriever.Hit> hits = Retriever.retrieve(index.chunks(), index.bm25(),
                question, MAX_CHUNKS, MAX_CONTEXT_CHARS);
        String focus = "The crafting recipe is shown separately: answer only what the "
                + "question asks about what the item does, and do not describe its recipe.";
        // OTHER keeps the "may be incomplete" line off the effect half. The non-empty focus
        // switches the validator into mixedEffect mode. No chunk means no model call here either:
        // the effect half is then not found.
        Answer effect = hits.isEmpty()
                ? new Answer(Outcome.NOT_FOUND, Intent.OTHER, phrases.notFound(), List.of(),
                        language.code(), List.of("retrieval returned no chunk"))
                : modelAnswer(question, hits, Intent.OTHER, language, phrases,
                        model, history, onToken, focus, Outcome.MODEL);

        List<String> notes = new ArrayList<>(recipePart.notes());
        notes.add("mixed question: recipe from the file, effect from the model ("
                + effect.outcome() + ")");
        // The effect text is appended whatever its outcome, so a fallback, NOT_FOUND or UNCHECKED
        // sentence can follow the recipe.
        String text = recipePart.text() + "\n" + effect.text();
        // Recipe sources come first; duplicates from the effect half are dropped without
        // reordering.
        Set<String> sources = new LinkedHashSet<>(recipePart.sources());
        sources.addAll(effect.sources());
        return new Answer(Outcome.MIXED, Intent.RECIPE, text,
                List.copyOf(sources), language.code(), notes);
    }

    private static Answer modelAnswer(String question, List<Retriever.Hit> hits,
                                      Intent intent, Language language, Phrases phrases,
                                      Model model, List<Turn> history,
                                      Consumer<String> onToken, String focus, Outcome success) {
        List<String> notes = new ArrayList<>();
        List<LlamaClient.Message> messages =
                Prompt.build(language, hits, question, history, focus);

        String raw;
        try {
            // RuntimeException is caught as well, so any failure of the injected model becomes the
            // best-passage fallback instead of propagating.
            raw = model.stream(messages, SEED, onToken);
        } catch (IOException | RuntimeException e) {
            return fallback(intent, hits, phrases, language,
                    "model call failed: " + e.getClass().getSimpleName());
        }

        // The model itself saying the question is not on these chunks is an
        // answer to show, not something for the validator to repair.
        if (Validator.saysNotFound(raw, phrases)) {
            return new Answer(Outcome.NOT_FOUND, intent, phrases.notFound(),
                    sourcesOf(hits, List.of()), language.code(), notes);
        }

        // Callers pass "" for an ordinary question, so only mixedAnswer turns this on.
        boolean mixedEffect = !focus.isEmpty();
        Validator.Checked checked = Validator.check(raw, hits, question, language, mixedEffect);

        if (!checked.languageOk()) {
            // One retry in the language that was asked, at the fixed seed,
            // and the same validator — if it drifts twice it is not shown.
            notes.add("language drift in the first answer; asked again");
            try {
                // The rejected answer goes back as the assistant turn, followed by a corrective
                // user turn. The retry uses complete, not stream, so onToken has already seen the
                // first attempt and gets nothing from the second.
                List<LlamaClient.Message> again = new ArrayList<>(messages);
                again.add(new LlamaClient.Message("assistant", raw));
                again.add(new LlamaClient.Message("user",
                        "Answer again in " + language.englishName() + " only. "
                                + "Use the same facts and ids."));
                String second = model.complete(again, SEED);
                checked = Validator.check(second, hits, question, language, mixedEffect);
            } catch (IOException | RuntimeException e) {
                // A failed retry counts as still in the wrong language, which leads to UNCHECKED
                // below.
                checked = new Validator.Checked("", 0, 0, false, Set.of());
            }
        }
        if (!checked.languageOk()) {
            return new Answer(Outcome.UNCHECKED, intent, phrases.unchecked(),
                    List.of(), language.code(),
                    List.of("the answer stayed in the wrong language and was not shown"));
        }
        // An answer emptied by the checks becomes NOT_FOUND, not the fallback passage.
        if (checked.text().isEmpty()) {
            // Everything was repaired away: nothing is invented in its place.
            notes.add("every sentence was removed by the checks");
            return new Answer(Outcome.NOT_FOUND, intent, phrases.notFound(),
                    sourcesOf(hits, List.of()), language.code(), notes);
        }
        if (checked.removedIds() > 0 || checked.removedSentences() > 0) {
            notes.add("removed " + checked.removedIds() + " unsupported id(s) and "
                    + checked.removedSentences() + " sentence(s)");
        }

        List<String> sources = sourcesOf(hits, List.copyOf(checked.citedIds()));
        String text = checked.text()
                + "\n" + phrases.readFrom() + " " + String.join("; ", sources);
        // Only these two intents carry the incompleteness line.
        if (intent == Intent.COMMAND || intent == Intent.KEYBIND) {
            text += "\n" + phrases.mayBeIncomplete();
        }
        return new Answer(success, intent, text, sources, language.code(), notes);
    }

    /**
     * The mod a question is about, matched as a whole word on its installed name.
     */
    static Chunk namedMod(String question, List<Chunk> chunks) {
        // The first matching mod chunk in index order wins, not the longest name. Chunks without a
        // modId are skipped.
        String lower = question.toLowerCase(Locale.ROOT);
        for (Chunk chunk : chunks) {
            if (chunk.kind().equals("mod") && chunk.modId() != null
                    && Retriever.containsWord(lower,
                    chunk.mod().toLowerCase(Locale.ROOT))) {
                return chunk;
            }
        }
        return null;
    }

    /** The recorded facts about an incompatibility, verbatim. Never phrased by
     *  a model: a fluent sentence here would be one wrong word from an
     *  instruction to delete a mod. */
    static String incompatibilityOf(Chunk mod) {
        // Non-greedy and newline-free, so it stops at the first period on that line. "Incompatible
        // with: a, b." is returned whole, including the period.
        Matcher m =
                Pattern.compile("Incompatible with: [^\\n]*?\\.").matcher(mod.text());
        if (m.find()) return m.group();
        // This sentence is fixed English whatever language the question was in.
        return mod.mod() + " declares no incompatible mods in its manifest.";
    }

    /** Prefer the longest name found literally in the question. */
    static Chunk findItem(String question, List<Chunk> chunks) {
        String q = normalise(question);
        Chunk best = null;
        int bestLength = 0;
        for (Chunk chunk : chunks) {
            if (!chunk.kind().equals("item")) continue;
            int matched = 0;
            if (chunk.ident() != null) {
                String path = normalise(chunk.ident().substring(chunk.ident().indexOf(':') + 1));
                if (path.length() >= 5 && q.contains(path)) matched = Math.max(matched, path.length());
            }
            String title = normalise(chunk.title());
            if (title.length() >= 5 && q.contains(title)) matched = Math.max(matched, title.length());
            // Indexed items may carry their Japanese name: matching it lets a
            // Japanese question find the item.
            Matcher ja = JAPANESE_NAME.matcher(chunk.text());
            if (ja.find()) {
                String jaName = normalise(ja.group(1));
                if (jaName.length() >= 2 && q.contains(jaName)) matched = Math.max(matched, jaName.length());
            }
            if (matched > bestLength) {
                best = chunk;
                bestLength = matched;
            }
        }
        return best;
    }

    /**
     * Captures up to the first period followed by a space or the end of the text.
     */
    private static final Pattern JAPANESE_NAME = Pattern.compile("Japanese name: (.+?)\\.(?: |$)");

    private static Answer itemAnswer(String question, Intent intent, Chunk item,
                                     List<Chunk> chunks, Phrases phrases, Language language) {
        List<String> notes = new ArrayList<>();
        String recipe = recipeOf(item.text());
        String summary = Sanitizer.clean(summaryOf(item.text())).text();
        Set<String> sources = new LinkedHashSet<>();
        sources.add(item.source());

        StringBuilder text = new StringBuilder();
        Outcome outcome;
        if (intent == Intent.RECIPE) {
            if (recipe != null) {
                outcome = Outcome.RECIPE;
                text.append(phrases.recipeLead()).append(' ')
                        .append(Sanitizer.clean(recipe).text());
            } else {
                outcome = Outcome.ITEM_WITHOUT_RECIPE;
                text.append(phrases.noRecipe()).append(' ').append(summary);
            }
        } else {
            // For ACQUIRE, the outcome still records whether a recipe exists. The summary comes
            // first, then the recipe or the no-recipe phrase, then any drops.
            outcome = recipe != null ? Outcome.RECIPE : Outcome.ITEM_WITHOUT_RECIPE;
            text.append(summary);
            if (recipe != null) {
                text.append(' ').append(phrases.recipeLead()).append(' ')
                        .append(Sanitizer.clean(recipe).text());
            } else {
                text.append(' ').append(phrases.noRecipe());
            }
            // Loot entries that drop this item.
            List<Chunk> drops = new ArrayList<>();
            for (Chunk candidate : chunks) {
                if (candidate.kind().equals("loot") && candidate.ident() != null
                        && item.ident() != null
                        && candidate.text().contains("(" + item.ident() + ")")) {
                    drops.add(candidate);
                }
            }
            if (!drops.isEmpty()) {
                text.append(' ').append(phrases.dropsFrom());
                for (Chunk drop : drops) {
                    text.append(' ').append(drop.ident()).append(';');
                    sources.add(drop.source());
                }
                // Drops the trailing ';' left by the last drop.
                text.setLength(text.length() - 1);
            }
        }
        text.append('\n').append(phrases.readFrom()).append(' ')
                .append(String.join("; ", sources));
        return new Answer(outcome, intent, text.toString(), List.copyOf(sources),
                language.code(), notes);
    }

    private static Answer fallback(Intent intent, List<Retriever.Hit> hits, Phrases phrases,
                                   Language language, String why) {
        // Requires at least one hit. Only the top passage and its single source are shown.
        Retriever.Hit top = hits.get(0);
        String text = phrases.modelOffline() + "\n"
                + Sanitizer.clean(top.chunk().text()).text() + "\n"
                + phrases.readFrom() + " " + top.chunk().source();
        return new Answer(Outcome.MODEL_UNAVAILABLE, intent, text,
                List.of(top.chunk().source()), language.code(), List.of(why));
    }

    // ── Helpers ─────────────────────────────────────────────────────────

    /** Source strings for the ids the answer actually cited, else the top hits. */
    static List<String> sourcesOf(List<Retriever.Hit> hits, List<String> cited) {
        // Cited ids are matched only against hits that carry an ident. When none match, the first
        // three hits stand in. Glob sources are removed after that, so the result can still be
        // empty.
        Set<String> out = new LinkedHashSet<>();
        for (Retriever.Hit hit : hits) {
            if (hit.chunk().ident() != null && cited.contains(hit.chunk().ident())) {
                out.add(hit.chunk().source());
            }
        }
        if (out.isEmpty()) {
            for (int i = 0; i < Math.min(3, hits.size()); i++) {
                out.add(hits.get(i).chunk().source());
            }
        }
        // Sources with a glob in them are not something the player can look
        // up, so they are left out of "Read from".
        out.removeIf(src -> src.contains("*"));
        return List.copyOf(out);
    }

    /** The part of an item chunk before its recipe. */
    static String summaryOf(String text) {
        // Cuts at whichever marker comes first. Both markers need the leading space, so a marker
        // at the very start of the text is not found.
        int cut = text.length();
        for (String marker : List.of(" How to craft:", " Crafting recipe:")) {
            int at = text.indexOf(marker);
            if (at >= 0 && at < cut) cut = at;
        }
        return text.substring(0, cut).strip();
    }

    /**
     * Only " How to craft: " yields a recipe. Text after " Crafting recipe:" is cut from the
     * summary but never returned here.
     */
    static String recipeOf(String text) {
        int at = text.indexOf(" How to craft: ");
        if (at < 0) return null;
        return text.substring(at + " How to craft: ".length()).strip();
    }

    static String normalise(String text) {
        // Strips everything but letters and digits, spaces and underscores included, so
        // "Iron_Sword" and "iron sword" both become "ironsword".
        return text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

}
