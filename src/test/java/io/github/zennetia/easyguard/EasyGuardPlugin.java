package io.github.zennetia.easyguard;

import org.bukkit.plugin.java.JavaPlugin;

/** Stands for the jar under the plugin's former name: only its main class matters. */
public class EasyGuardPlugin extends JavaPlugin {
}
