/*
 * Reads a whole file as UTF-8 text and binds it with fastjson, either as a JSON array to a list of
 * the given class or as one JSON value to a single instance.
 */
package com.pelbevia.client.tools.util;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class JSONUtil {

    public static <T> List<T> jsonToList(String jsonFilePath, Class<T> voClass) throws IOException {
        String jsonContent = readFile(jsonFilePath);
        return JSON.parseArray(jsonContent, voClass);
    }

    public static <T> T jsonToObject(String jsonFilePath, Class<T> voClass) throws IOException {
        String jsonContent = readFile(jsonFilePath);
        return JSON.parseObject(jsonContent, voClass);
    }

    /**
     * Both public methods go through here, so a missing or unreadable file surfaces to them as an
     * IOException.
     */
    private static String readFile(String filePath) throws IOException {
        return new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
    }
}
