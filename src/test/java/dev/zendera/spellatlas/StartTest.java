package dev.zendera.spellatlas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The start's way: a command typed by the logged-in player, and the English reply it gets. */
class StartTest {
    @Test
    void showPrintsTheCountsInEnglish() {
        String name = TestHost.player();
        List<String> chat = TestHost.chat("/spellatlas show " + name);
        assertEquals(1, chat.size(), "one reply: " + chat);
        assertTrue(chat.getFirst().matches(name + " has found \\d+ of \\d+ spells\\."), chat.getFirst());
    }
}
