package com.lanrerex.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** Offers the mod's config screen to the mod list. */
public class LanrerexModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return ClientGuiHooks::createConfigScreen;
    }
}
