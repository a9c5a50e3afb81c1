// Stand-in for Mod Menu in this project: what a mod's "modmenu" entrypoint offers to the mod list.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
