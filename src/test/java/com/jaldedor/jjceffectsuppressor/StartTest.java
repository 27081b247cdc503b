/*
 * Feeds the example Start driver a scripted session of menu clicks, chat commands, a key binding
 * and a key press, and captures everything it prints as UTF-8 text. It then checks that chosen
 * input lines are echoed with a "> " prefix and followed directly by the expected replies, so both
 * the reply text and its order are tested.
 */
package com.jaldedor.jjceffectsuppressor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldedor.jjceffectsuppressor.example.Start;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class StartTest {

    /** Start: the README's client walk claims the technique, then the README's commands get the mod's replies and a bound quick-cast key reaches the server. */
    @Test
    void startRunsReadmeWalkAndCommands() throws Exception {
        String input = "click 300 200\nclick Striker\nclick Malevolent Shrine | Burst\nclick Confirm: Malevolent Shrine\n"
                + "/jjcrpg profile\n/jakesteams create Red\n/jjcrpg quest swarm\n"
                + "click Close\nbind key.jjc_effect_suppressor.quick_move_1 82\n/jjcbinddebug\nkey 82\n";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The PrintStream flushes automatically, and both it and the decode below use UTF-8, so
        // the captured bytes read back as the printed text.
        Start.run("Starter", new BufferedReader(new StringReader(input)), new PrintStream(bytes, true, StandardCharsets.UTF_8));
        String out = bytes.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("> click Confirm: Malevolent Shrine\nSelected innate technique: Malevolent Shrine. "
                + "This technique is now claimed for this world.\nJJC RPG Menu: [Profile]"), out);
        assertTrue(out.contains("> /jjcrpg profile\nGrade: Grade 4 | Level: 1/100 | XP: 0/100 | Cursed Residue: 0\n"), out);
        assertTrue(out.contains("> /jakesteams create Red\nCreated Jake's Team: Red\n"), out);
        // Only the text up to the coordinates is pinned, so any coordinate values pass.
        assertTrue(out.contains("> /jjcrpg quest swarm\nCurse Swarm accepted. Coordinates: "), out);
        assertTrue(out.contains("> key 82\nJJC CT bind: slot 1, action 1, move 100:1\nJJC CT bind: slot 1, action 2, move 100:1\n"), out);
    }
}
