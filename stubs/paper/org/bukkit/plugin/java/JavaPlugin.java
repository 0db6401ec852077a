// Stand-in for Paper's API (the host), which no registry serves here: only what the plugin and the example server use.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginMeta;
import org.yaml.snakeyaml.Yaml;

/** Base class of a plugin's main class. The server calls init before onEnable. */
public abstract class JavaPlugin implements Plugin {
    private final LifecycleEventManager lifecycle = new LifecycleEventManager();
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private volatile FileConfiguration config;

    public final void init(Server server, PluginMeta meta, File dataFolder) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                server.print("[" + record.getLevel() + "] [" + meta.getName() + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return server;
    }

    @Override
    public PluginMeta getPluginMeta() {
        return meta;
    }

    public LifecycleEventManager getLifecycleManager() {
        return lifecycle;
    }

    /** Copies the config.yml resource into the data folder unless one is there. */
    public void saveDefaultConfig() {
        Path target = dataFolder.toPath().resolve("config.yml");
        if (Files.exists(target)) {
            return;
        }
        // Without a /config.yml resource the stream is null and Files.copy throws
        // NullPointerException, where Paper's saveResource throws IllegalArgumentException for the
        // missing resource.
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            Files.createDirectories(target.getParent());
            Files.copy(in, target);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Read from the data folder's config.yml on first use after a (re)load. */
    public FileConfiguration getConfig() {
        // Only the data folder's file is read; unlike Paper, the config.yml packed with the plugin
        // is not set as defaults, so keys missing from the file are not filled in from it.
        if (config == null) {
            Path file = dataFolder.toPath().resolve("config.yml");
            Map<?, ?> root = Map.of();
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    Object loaded = new Yaml().load(reader);
                    root = loaded instanceof Map<?, ?> map ? map : Map.of();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            config = new FileConfiguration(root);
        }
        return config;
    }

    public void reloadConfig() {
        config = null;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
