/*
 * Runs the IdentitiesManager command line in-process against a store file in a fresh temporary
 * directory, capturing what it prints. The test checks the --list output and reads the file back
 * independently through PStoreProvider, the way the user store GUI opens it. A second run removes
 * the user and lists the store again.
 */
package com.garnetor.wasp.tools.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnetor.wasp.tools.security.userstoretool.IUserStore;
import com.garnetor.wasp.tools.security.userstoretool.PStoreProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The user store command line on a store file, read back as the user store GUI opens it.
 */
public class IdentitiesManagerTest {

    @After
    public void tearDown() {
        // Clears this system property after each test so that a value left in it cannot reach
        // later tests.
        System.getProperties().remove("pstore.source.config.file");
    }

    /**
     * Captures System.out while main runs; the finally restores the real stream even when main
     * throws.
     */
    private static String run(String[] args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            IdentitiesManager.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void addedUserIsListedAndRemovedUserIsGone() throws Exception {
        // The directory is new and empty, so the first run has to create the store file.
        String file = new File(Files.createTempDirectory("userstore").toFile(), "pstore.xml").getPath();

        // A single run adds alice, sets her property "password" to "secret" (-p names it, -v gives
        // its value), and lists the store.
        String listing = run(new String[] {"--file=" + file, "-a", "alice", "-p", "password", "-v", "secret", "--list"});
        assertTrue(listing, listing.indexOf("user ID: alice") >= 0);
        assertTrue(listing, listing.indexOf("password") >= 0);
        // Reads the file with a separate provider, so the assertions cover what was written to
        // disk and not the tool's in-memory state.
        IUserStore userStore = new PStoreProvider().getPStoreFromFile(file).getUserStore();
        assertArrayEquals(new String[] {"alice"}, userStore.getUserIds());
        assertEquals("secret", userStore.getUserProperty("alice", "password"));

        listing = run(new String[] {"--file=" + file, "--rem=alice", "--list"});
        // The removed user must not appear anywhere in the listing.
        assertTrue(listing, listing.indexOf("alice") < 0);
    }
}
