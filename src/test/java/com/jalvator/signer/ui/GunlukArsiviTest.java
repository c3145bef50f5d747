package com.jalvator.signer.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

class GunlukArsiviTest {

    @Test
    void logZipHoldsTheLogAndItsRotatedDays(@TempDir Path dir) throws Exception {
        File log = Files.writeString(dir.resolve("spring.log"), "bugünün günlüğü").toFile();
        Files.write(dir.resolve("spring.log.2026-12-14.0.gz"), new byte[] {1, 2});
        Files.write(dir.resolve("spring.log.2026-12-13.0.gz"), new byte[] {3});
        Files.write(dir.resolve("baska.log.2026-12-14.0.gz"), new byte[] {4});

        List<File> eskiler = ReflectionTestUtils.invokeMethod(MainFrame.class, "dondurulmusGunlukler", log);
        byte[] zip = ReflectionTestUtils.invokeMethod(MainFrame.class, "zipLogFile", log, eskiler);

        Map<String, String> girdiler = new HashMap<>();
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                girdiler.put(e.getName(), new String(z.readAllBytes(), "UTF-8"));
            }
        }
        assertEquals(Map.of("spring.log", "bugünün günlüğü", "spring.log.2026-12-14.0.gz", "\u0001\u0002",
                "spring.log.2026-12-13.0.gz", "\u0003"), girdiler);
    }
}
