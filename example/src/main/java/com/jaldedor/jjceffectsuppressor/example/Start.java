package com.jaldedor.jjceffectsuppressor.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;

/** The start: loads the mod as Forge would, logs one operator player in and runs standard input line by line. */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws IOException {
        run(args.length > 0 ? args[0] : "Player", new BufferedReader(new InputStreamReader(System.in)), System.out);
    }

    public static void run(String name, BufferedReader in, PrintStream out) throws IOException {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer player = host.join(name, true);
        host.tick(20);
        Host.drain(player).forEach(out::println);
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.startsWith("/")) {
                out.println("> " + line);
                host.command(player, line);
            }
            host.tick(20);
            Host.drain(player).forEach(out::println);
        }
        host.leave(player);
    }
}
