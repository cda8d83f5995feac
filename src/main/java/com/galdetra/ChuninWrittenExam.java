/*
 * Builds each candidate's written paper from a JSON question pool and checks whether a session may
 * finish that paper. paper loads and validates every question, shuffles each question's four
 * choices with the player's random source, and records where the correct choice ended up. It then
 * shuffles the whole pool and keeps the first nine. ready checks the stored session for nine
 * questions, nine answers, fewer than five strikes and no disqualification.
 */
package com.galdetra;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

final class ChuninWrittenExam {
    static final int QUESTION_COUNT = 9;
    static final int STRIKE_LIMIT = 5;
    private static final ResourceLocation POOL = new ResourceLocation("galdetra", "chunin/questions.json");

    private ChuninWrittenExam() {}

    static ListTag paper(ServerPlayer player) {
        ArrayList<CompoundTag> loaded = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        HashSet<String> prompts = new HashSet<>();
        // A missing resource, malformed JSON, an absent field or a failed check below all end up
        // as one IllegalStateException naming POOL.
        try (InputStreamReader reader = new InputStreamReader(
                player.f_8924_.m_177941_().m_215593_(POOL).m_215507_(), StandardCharsets.UTF_8)) {
            JsonArray array = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("questions");
            for (JsonElement element : array) {
                JsonObject json = element.getAsJsonObject();
                String id = json.get("id").getAsString();
                String prompt = json.get("prompt").getAsString();
                JsonArray choicesJson = json.getAsJsonArray("choices");
                int answer = json.get("answer").getAsInt();
                // The set add calls return false on a repeat, so a duplicate id or prompt is
                // rejected like a blank field. The answer must be between 1 and 4.
                if (id.isBlank() || prompt.isBlank() || !ids.add(id) || !prompts.add(prompt)
                        || choicesJson.size() != 4 || answer < 1 || answer > 4) {
                    throw new IllegalArgumentException("Invalid or duplicate written-exam question: " + id);
                }
                ArrayList<String> choices = new ArrayList<>();
                choicesJson.forEach(choice -> choices.add(choice.getAsString()));
                if (new HashSet<>(choices).size() != 4 || choices.stream().anyMatch(String::isBlank)) {
                    throw new IllegalArgumentException("Invalid choices: " + id);
                }
                // The correct text is captured before shuffling and found again afterward.
                // Example: answer 2 over [A,B,C,D] is B; if the shuffle gives [D,A,C,B], Correct
                // is stored as 4.
                String correct = choices.get(answer - 1);
                shuffle(choices, player);
                CompoundTag stored = new CompoundTag();
                stored.m_128359_("Id", id);
                stored.m_128359_("Prompt", prompt);
                ListTag visibleChoices = new ListTag();
                choices.forEach(choice -> visibleChoices.add(StringTag.m_129297_(choice)));
                stored.m_128365_("Choices", visibleChoices);
                stored.m_128405_("Correct", choices.indexOf(correct) + 1);
                stored.m_128359_("Explanation", json.get("explanation").getAsString());
                loaded.add(stored);
            }
            // A pool of exactly nine is rejected, so at least ten questions are needed.
            if (loaded.size() <= QUESTION_COUNT) {
                throw new IllegalArgumentException("Question pool must contain more than nine questions");
            }
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Cannot load " + POOL, exception);
        }
        // Shuffling the whole pool and taking the first nine gives a random nine-question subset
        // with no repeats.
        shuffle(loaded, player);
        ListTag questions = new ListTag();
        for (int index = 0; index < QUESTION_COUNT; index++) questions.add(loaded.get(index));
        return questions;
    }

    private static <T> void shuffle(List<T> values, ServerPlayer player) {
        // Walks from the last index down and swaps each position with a random position from 0 up
        // to and including itself.
        for (int index = values.size() - 1; index > 0; index--) {
            Collections.swap(values, index, player.m_217043_().m_188503_(index + 1));
        }
    }

    static boolean ready(CompoundTag session) {
        // Example: four strikes still pass, five do not.
        return session.m_128437_("Questions", 10).size() == QUESTION_COUNT
                && session.m_128451_("WrittenAnswered") == QUESTION_COUNT
                && session.m_128451_("CheatStrikes") < STRIKE_LIMIT
                && !session.m_128471_("Disqualified");
    }
}
