/*
 * Keeps one configuration object per concrete class: register stores an instance under its runtime
 * class, and get looks it up by that class and casts it.
 */
package com.d0x7.utils.config;

import com.google.common.collect.Maps;
import lombok.Getter;

import java.util.Map;

public abstract class Config {

    private static final Map<Class<? extends Config>, Config> configs = Maps.newHashMap();

    @Getter
    private String version;

    public Config(String version) {
        this.version = version;
    }

    public abstract void createDefaults();

    public static void register(Config config) {
        configs.put(config.getClass(), config);
    }

    public static <T extends Config> T get(Class<T> clazz) {
        return clazz.cast(configs.get(clazz));
    }

}
