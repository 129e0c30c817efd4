/*
 * Resolves the flash addresses for the configured layout. It reads the configuration's layout file
 * as a JSON array of FlashLayoutData, picks the entry whose name equals the configured layout, and
 * decodes that entry's address strings to longs. Each step reports failure as Optional.empty, and
 * the public method stops at the first empty result. So an unreadable file, malformed or empty
 * JSON, an unknown layout name or a bad address all give an empty Optional, with the I/O, JSON and
 * number errors logged rather than thrown.
 */
package com.mitatro.jct.firmwaregenerator.jsonparser;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.mitatro.jct.firmwaregenerator.FirmwareFileConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FlashLayoutParser {
    private static final Log logger = LogFactory.getLog(FlashLayoutParser.class);
    
    public Optional<List<Long>> getFlashAddressesByLayoutName(FirmwareFileConfiguration configuration) {
        Optional<List<FlashLayoutData>> flashLayoutList = readJSONObjectFromFile(configuration.getFlashAddressLayoutFile());
        
        if (!flashLayoutList.isPresent()) {
            return Optional.empty();
        }
                
        Optional<List<String>> listOfAddresses = getFlashAddressesByLayoutName(configuration.getLayout(), flashLayoutList.get());
        
        if (!listOfAddresses.isPresent()) {
            return Optional.empty();
        }
        
        return convertListOfStringToLong(listOfAddresses.get());
    }
    
    Optional<List<FlashLayoutData>> readJSONObjectFromFile(File fileName) {
        try (JsonReader flashLayoutReader = new JsonReader(new BufferedReader(Files.newBufferedReader(fileName.toPath(),
                StandardCharsets.UTF_8)))) {
            // The TypeToken keeps the generic element type at runtime, so Gson builds
            // FlashLayoutData objects instead of generic maps.
            Type listType = new TypeToken<Collection<FlashLayoutData>>() {}.getType();
            Collection<FlashLayoutData> flashLayoutList = new Gson().fromJson(flashLayoutReader, listType);
            
            // An empty document yields no layouts
            if (flashLayoutList == null) {
                return Optional.empty();
            }
            
            // Copied into an ArrayList because Gson returns a Collection while callers expect a
            // List.
            return Optional.of(new ArrayList<>(flashLayoutList));
        } catch (final JsonIOException | JsonSyntaxException | IOException e) {
            logger.error("Error reading Json File: " + e);
            return Optional.empty();
        }
    }
    
    Optional<List<Long>> convertListOfStringToLong(List<String> listOfAddresses) {
        try {
            // Long.decode accepts decimal, hex with 0x, 0X or # and octal with a leading 0, so
            // "0x08004000" becomes 134234112 and "010" becomes 8; a single undecodable entry makes
            // the whole result empty.
            List<Long> ret = listOfAddresses.stream().map(Long::decode).collect(Collectors.toList());
            return Optional.of(ret);
        } catch (NumberFormatException nfe) {
            logger.error("Error parsing json, String -> Long:");
            return Optional.empty();
        }
    }

    Optional<List<String>> getFlashAddressesByLayoutName(String layoutVariant, List<FlashLayoutData> flashlayout) {
        for (FlashLayoutData layout : flashlayout) {
            // The comparison is case-sensitive, and with duplicate names the first entry in file
            // order wins.
            if (layout.getLayoutName().equals(layoutVariant)) {
                return Optional.of(layout.getFlashAddresses());
            }
        }

        return Optional.empty();
    }
}
