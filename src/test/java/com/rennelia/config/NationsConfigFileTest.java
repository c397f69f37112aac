/*
 * Checks NationsConfig.load against a rennelia-server.json under a temporary config root, for an
 * empty file, a missing file and a file with only a few keys. After each load the file on disk is
 * read back, so the test covers both the in-memory values and the full file the loader writes out.
 * NationsConfig.get() is a shared static, so the last load of "{}" puts defaults back for any
 * later test in the same run.
 */
package com.rennelia.config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** config/rennelia/rennelia-server.json: written when absent, an empty file read as defaults, missing keys filled. */
class NationsConfigFileTest {
    @TempDir Path root;

    /**
     * Builds root/name/rennelia/rennelia-server.json. A null content creates nothing, which gives
     * the missing-file case, while any string, even an empty one, is written along with its
     * directories.
     */
    private Path file(String name, String content) throws IOException {
        Path f = root.resolve(name).resolve("rennelia").resolve("rennelia-server.json");
        if (content != null) {
            Files.createDirectories(f.getParent());
            Files.writeString(f, content);
        }
        return f;
    }

    private static JsonObject read(Path f) throws IOException {
        return JsonParser.parseString(Files.readString(f)).getAsJsonObject();
    }

    /**
     * Reads the defaults from the written JSON, section by section; claimsPerMember is not among
     * them and is checked through NationsConfig.get() instead.
     */
    private static void assertDefaults(JsonObject j) {
        assertTrue(j.getAsJsonObject("chat").get("showNationPrefix").getAsBoolean());
        assertTrue(j.getAsJsonObject("nations").get("allowNationCreation").getAsBoolean());
        assertEquals(0, j.getAsJsonObject("nations").get("maxNations").getAsInt());
        assertEquals(50, j.getAsJsonObject("claims").get("baseClaimsPerNation").getAsInt());
        assertEquals(500, j.getAsJsonObject("claims").get("maxClaimsCap").getAsInt());
        assertFalse(j.getAsJsonObject("claims").get("restrictClaiming").getAsBoolean());
        assertEquals(168, j.getAsJsonObject("war").get("maxDurationHours").getAsInt());
        assertEquals(72, j.getAsJsonObject("war").get("inactivityHours").getAsInt());
    }

    @Test
    void settingsFileWithKeysMissingOrEmpty() throws IOException {
        Path empty = file("empty", "");
        // load takes the directory that holds the rennelia folder, two levels above the file.
        NationsConfig.load(empty.getParent().getParent());
        assertEquals(10, NationsConfig.get().claims.claimsPerMember);
        assertDefaults(read(empty));

        Path absent = file("absent", null);
        NationsConfig.load(absent.getParent().getParent());
        assertDefaults(read(absent));

        // Only two keys are given. The rest must come out as defaults both in memory and in the
        // rewritten file, and the zero inactivity must stay zero (0 ms) rather than fall back to
        // 72 hours.
        Path partial = file("partial", "{\"claims\": {\"claimsPerMember\": 3}, \"war\": {\"inactivityHours\": 0}}");
        NationsConfig.load(partial.getParent().getParent());
        NationsConfig c = NationsConfig.get();
        assertEquals(3, c.claims.claimsPerMember);
        assertEquals(50, c.claims.baseClaimsPerNation);
        assertEquals(500, c.claims.maxClaimsCap);
        assertEquals(168, c.war.maxDurationHours);
        assertEquals(0L, NationsConfig.warInactivityMs());
        assertTrue(c.chat.showNationPrefix);
        assertTrue(c.nations.allowNationCreation);
        JsonObject written = read(partial);
        assertEquals(3, written.getAsJsonObject("claims").get("claimsPerMember").getAsInt());
        assertEquals(50, written.getAsJsonObject("claims").get("baseClaimsPerNation").getAsInt());
        assertTrue(written.getAsJsonObject("chat").get("showNationPrefix").getAsBoolean());

        NationsConfig.load(file("reset", "{}").getParent().getParent()); // back to defaults
        assertEquals(10, NationsConfig.get().claims.claimsPerMember);
    }
}
