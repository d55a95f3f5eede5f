package com.evvovo.beachseacoastlivewallpaper;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Ncdr's main, as the README runs it to make the assets: on Linux its backslash paths are parts
 * of file names in the folder that holds basedir.
 */
public class NcdrTest {

    @Test
    public void mainMovesAFoldersImagesIntoEncryptedAssetsThatTheAppReadsBack() throws Throwable {
        File dir = Files.createTempDirectory("ncdr").toFile();
        File drawable = new File(dir, "p\\res\\drawable");
        assertTrue(drawable.mkdir());
        byte[] picture = "a picture of the sea".getBytes("UTF8");
        Files.write(new File(drawable, "ground_1_set1_vert.png").toPath(), picture);
        Files.write(new File(drawable, "ic_launcher.png").toPath(), picture);

        Ncdr.main(new String[]{new File(dir, "p").getPath()});

        String encrypted = Ncdr.encryptName("ground_1_set1_vert.png");
        File asset = new File(dir, "p\\assets\\" + encrypted);
        assertEquals("ground_1_set1_vert.png", Ncdr.decryptName(encrypted));
        assertArrayEquals(picture, Ncdr.decodeFile(new FileInputStream(asset)));
        assertFalse(new File(drawable, "ground_1_set1_vert.png").exists());
        // Launcher icons stay where they are, and nothing else is written.
        assertTrue(new File(drawable, "ic_launcher.png").exists());
        assertEquals(1, dir.list((folder, name) -> name.startsWith("p\\assets\\")).length);
    }
}
