package com.jaldedor.jjceffectsuppressor.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;

/**
 * The start, a single-player game: loads the mod as Forge would, logs one operator player in and runs standard input
 * line by line. "/command" runs as the player's command, "key CODE" presses and releases a GLFW key (J is 74),
 * "click LABEL" presses the open screen's button, "click X Y" clicks at a screen position, "mouse BUTTON" presses and
 * releases a mouse button (0 is left) and "bind NAME CODE" binds a key mapping to a GLFW key, as the Controls screen does.
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws IOException {
        // The first argument names the player; with no argument the name is "Player".
        run(args.length > 0 ? args[0] : "Player", new BufferedReader(new InputStreamReader(System.in)), System.out);
    }

    public static void run(String name, BufferedReader in, PrintStream out) throws IOException {
        Host host = new Host(Dist.CLIENT);
        ServerPlayer player = host.join(name, true);
        // Twenty ticks run before the first drain, so messages produced while joining are printed
        // before any input is read.
        host.tick(20);
        Host.drain(player).forEach(out::println);
        out.println(host.screenLine());
        // Every line, even a blank or unrecognised one, is echoed with "> ", then advances twenty
        // ticks and prints the drained messages and the screen line.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // Splitting on single spaces gives empty words for doubled spaces. "key  74" then
            // fails the length check and is ignored.
            String[] words = line.split(" ");
            out.println("> " + line);
            if (line.startsWith("/")) {
                host.command(player, line);
            } else if (words[0].equals("key") && words.length == 2 && words[1].matches("-?\\d+")) {
                host.key(Integer.parseInt(words[1]));
            } else if (words[0].equals("mouse") && words.length == 2 && words[1].matches("-?\\d+")) {
                host.mouse(Integer.parseInt(words[1]));
            } else if (words[0].equals("bind") && words.length == 3 && words[2].matches("-?\\d+")) {
                if (!host.bind(words[1], Integer.parseInt(words[2]))) out.println("No key mapping: " + words[1]);
            } else if (words[0].equals("click") && words.length == 3 && words[1].matches("-?\\d+") && words[2].matches("-?\\d+")) {
                host.click(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            } else if (words[0].equals("click") && words.length > 1) {
                // substring(6) drops "click ", so a label may contain spaces. "click OK" looks up
                // "OK".
                if (!host.click(line.substring(6))) out.println("No button: " + line.substring(6));
            }
            host.tick(20);
            Host.drain(player).forEach(out::println);
            out.println(host.screenLine());
        }
        // The player leaves only when input ends normally; an IOException from readLine skips
        // this.
        host.leave(player);
    }
}
