package com.jaldedor.jjceffectsuppressor.example;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Does the host's part, as Forge and a server would: loads JujutsuCraft and this mod, starts a server with an
 * overworld, logs players in, runs their commands and ticks the server. Used by the start and by the tests;
 * the mods load once per JVM, as in a game, and each Host is a new server.
 */
public final class Host {
    public final MinecraftServer server;
    /** The game client of a single-player host; null on a dedicated server. */
    public final Minecraft client;
    public final IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
    private static boolean modsLoaded;
    private boolean clientJoined;
    private double mouseX;
    private double mouseY;

    public Host(Dist dist) {
        FMLEnvironment.dist = dist;
        if (!modsLoaded) {
            modsLoaded = true;
            loadMods("net/mcreator/jujutsucraft", "com/jaldedor/jjceffectsuppressor");
        }
        server = new MinecraftServer();
        client = dist == Dist.CLIENT ? new Minecraft() : null;
        if (client != null) {
            modBus.post(new RegisterKeyMappingsEvent(client.f_91066_));
        }
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    public ServerLevel overworld() {
        return server.m_129783_();
    }

    /** A player joins the overworld and logs in; an operator may run op-only commands. The first is this game's client. */
    public ServerPlayer join(String name, boolean operator) {
        ServerPlayer player = new ServerPlayer(server, overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name));
        server.m_6846_().addPlayer(player);
        server.m_6846_().setOp(player, operator);
        if (!clientJoined) {
            clientJoined = true;
            SimpleChannel.clientPlayer = player;
            if (client != null) {
                client.f_91073_ = new ClientLevel();
                client.f_91074_ = new LocalPlayer(client.f_91073_, player.m_36316_());
                client.f_91073_.m_7967_(client.f_91074_);
            }
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void leave(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().removePlayer(player);
    }

    public int command(ServerPlayer player, String line) {
        return server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
    }

    /** Runs n server ticks: levels advance, then the server, player and living tick events fire as in vanilla. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            for (ResourceKey<Level> dimension : List.of(Level.f_46428_, Level.f_46429_, Level.f_46430_)) {
                ServerLevel level = server.m_129880_(dimension);
                level.tickTime();
                List<Entity> entities = new ArrayList<>();
                level.m_8583_().forEach(entities::add);
                for (Entity entity : entities) {
                    if (entity instanceof ServerPlayer player) {
                        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
                    }
                    if (entity instanceof LivingEntity living && !living.m_213877_()) {
                        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(living));
                    }
                    if (entity instanceof ServerPlayer player) {
                        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
                    }
                }
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            if (client != null) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            }
        }
    }

    /** A physical key press and release: an open screen gets it, otherwise the key mappings bound to it fire. */
    public void key(int code) {
        if (client.f_91080_ != null) {
            client.f_91080_.m_7933_(code, 0, 0);
            return;
        }
        press(InputConstants.m_84827_(code, 0));
    }

    /** A mouse button press and release (0 is left): an open screen gets it where the mouse is, otherwise the key mappings bound to it fire. */
    public void mouse(int button) {
        if (client.f_91080_ != null) {
            client.f_91080_.m_6375_(mouseX, mouseY, button);
            return;
        }
        press(InputConstants.Type.MOUSE.m_84895_(button));
    }

    /** The key or mouse button goes down, the game ticks once, and it goes up again. */
    private void press(InputConstants.Key key) {
        InputConstants.setDown(key, true);
        KeyMapping.set(key, true);
        KeyMapping.click(key);
        tick(1);
        InputConstants.setDown(key, false);
        KeyMapping.set(key, false);
    }

    /** Binds the key mapping with this name to a GLFW key, as the game's Controls screen does; false when there is none. */
    public boolean bind(String name, int code) {
        for (KeyMapping mapping : client.f_91066_.f_92059_) {
            if (mapping.m_90860_().equals(name)) {
                mapping.setKey(InputConstants.Type.KEYSYM.m_84895_(code));
                return true;
            }
        }
        return false;
    }

    /** A left click at a position of the open screen, after the mouse moved there. */
    public void click(double x, double y) {
        if (client.f_91080_ == null) return;
        mouseX = x;
        mouseY = y;
        client.f_91080_.m_88315_(new GuiGraphics(), (int) x, (int) y, 0.0F);
        client.f_91080_.m_6375_(x, y, 0);
    }

    /** Clicks the middle of the open screen's first active button with this label; false when there is none. */
    public boolean click(String label) {
        if (client.f_91080_ == null) return false;
        for (AbstractWidget widget : client.f_91080_.children()) {
            if (widget instanceof Button && widget.f_93623_ && widget.f_93624_ && widget.getMessage().getString().equals(label)) {
                click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
                return true;
            }
        }
        return false;
    }

    /** The open screen's title and its buttons' labels, or "(no screen)". */
    public String screenLine() {
        Screen screen = client.f_91080_;
        if (screen == null) return "(no screen)";
        StringBuilder line = new StringBuilder(screen.getTitle().getString() + ":");
        for (AbstractWidget widget : screen.children()) {
            if (widget instanceof Button && widget.f_93624_) line.append(" [").append(widget.getMessage().getString()).append("]");
        }
        return line.toString();
    }

    /** Takes what the player was told since the last call, one string a message. */
    public static List<String> drain(Entity entity) {
        List<String> out = new ArrayList<>();
        for (Component message : entity.messages()) {
            out.add(message.getString());
        }
        entity.messages().clear();
        return out;
    }

    /** Forge's part: constructs each @Mod class and registers the @Mod.EventBusSubscriber classes of this dist. */
    private void loadMods(String... packages) {
        List<Class<?>> classes = new ArrayList<>();
        for (String pkg : packages) {
            classes.addAll(scan(pkg));
        }
        for (Class<?> cls : classes) {
            Mod mod = cls.getAnnotation(Mod.class);
            if (mod == null) continue;
            ModList.get().addLoaded(mod.value());
            try {
                cls.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not construct mod " + mod.value(), e);
            }
        }
        for (Class<?> cls : classes) {
            Mod.EventBusSubscriber subscriber = cls.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber == null || !List.of(subscriber.value()).contains(FMLEnvironment.dist)) continue;
            (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(cls);
        }
    }

    private static List<Class<?>> scan(String pkg) {
        List<Class<?>> out = new ArrayList<>();
        try {
            for (URL url : Collections.list(Host.class.getClassLoader().getResources(pkg))) {
                Path dir = Paths.get(url.toURI());
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        String name = pkg + "/" + dir.relativize(file).toString().replace(File.separatorChar, '/');
                        if (!name.endsWith(".class")) continue;
                        out.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, Host.class.getClassLoader()));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not scan " + pkg, e);
        }
        return out;
    }
}
