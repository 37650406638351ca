/*
 * Loads a Config subclass from a JSON file with Jackson, creating the file from the class's
 * defaults when it is absent.
 */
package com.d0x7.utils.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class ConfigUtils {

    private static final ObjectMapper objectMapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * Reads the file as JSON; a missing file is first written with the class's defaults.
     */
    public static <T extends Config> T loadConfigurationFile(File file, Class<T> clazz) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException, InstantiationException, IOException {
        if (file.exists()) {
            return objectMapper.readValue(file, clazz);
        }
        // Needs a no-argument constructor; without one this throws NoSuchMethodException.
        T config = clazz.getDeclaredConstructor().newInstance();
        config.createDefaults();
        // The file is written before returning, so the next load reads it instead of regenerating
        // defaults.
        objectMapper.writeValue(file, config);
        return config;
    }

}
