/*
 * Runs the changelog generator end to end against throwaway package roots and checks the
 * debian/changelog it writes or the exit code it stops with. Each test builds a root with a
 * debian/control file and optionally a Git history made of empty commits and tags. It then starts
 * the main class in a separate JVM with that root as the working directory and inspects the
 * result.
 */
package dpkg.changelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as its users do: its main class in a child JVM, from a package root.
 */
public class DpkgChangelogTest {

    private static final String CONTROL = "Source: hello\nMaintainer: Jane Doe <jane@example.org>\nStandards-Version: 4.5.0\n";
    /**
     * A regex, not literal text: the sign-off line with the maintainer from CONTROL, then weekday,
     * day, month, year, time and zone offset.
     */
    private static final String TRAILER = "\n -- Jane Doe <jane@example.org>  \\w{3}, \\d{1,2} \\w{3} \\d{4} \\d\\d:\\d\\d:\\d\\d [+-]\\d{4}\n\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesOneEntryPerTagBelowASnapshot() throws Exception {
        Path root = packageRoot(CONTROL);
        // Because the whole file must match below, this old content proves the changelog is
        // rewritten rather than appended to.
        Files.writeString(root.resolve("debian/changelog"), "old changelog\n");
        try (Git git = Git.init().setDirectory(root.toFile()).call()) {
            commit(git, "initial import");
            git.tag().setName("v1.0").setAnnotated(true).setMessage("release 1.0").call();
            commit(git, "fix parser");
            commit(git, "add option");
            commit(git, "release 1.1");
            // A lightweight tag beside the annotated v1.0 expects both kinds to open a version
            // entry.
            git.tag().setName("v1.1").setAnnotated(false).call();
            commit(git, "start 1.2");
            commit(git, "more work");
        }
        assertEquals(0, run(root));
        String changelog = Files.readString(root.resolve("debian/changelog"));
        // Entries run newest first, and each lists the commits after the previous tag, omitting
        // the tagged commit itself. Trace: v1.1 gets "add option" and "fix parser" but not
        // "release 1.1". v1.0 has nothing left, hence "No informations". Untagged head work gets
        // Standards-Version plus a 14-digit stamp.
        Matcher m = Pattern.compile(
                "hello \\(4\\.5\\.0\\+\\d{14}\\) unstable; urgency=medium\n\n   \\* more work\n   \\* start 1\\.2\n" + TRAILER
                + "hello \\(1\\.1\\) unstable; urgency=medium\n\n   \\* add option\n   \\* fix parser\n" + TRAILER
                + "hello \\(1\\.0\\) unstable; urgency=medium\n\n   \\* No informations\n" + TRAILER).matcher(changelog);
        assertTrue(changelog, m.matches());
    }

    @Test
    public void debianRevisionMarksOnlyTheLeadingEntry() throws Exception {
        Path root = packageRoot(CONTROL);
        try (Git git = Git.init().setDirectory(root.toFile()).call()) {
            commit(git, "release 1.1.0");
            git.tag().setName("v1.1.0").call();
            commit(git, "release 1.2.0");
            git.tag().setName("v1.2.0").call();
        }
        // The revision suffix lands only on the newest entry, so v1.1.0 keeps its bare version.
        assertEquals(0, run(root, "--debian-revision", "1"));
        String changelog = Files.readString(root.resolve("debian/changelog"));
        assertTrue(changelog, changelog.startsWith("hello (1.2.0-1) unstable;"));
        assertTrue(changelog, changelog.contains("\nhello (1.1.0) unstable;"));
    }

    @Test
    public void missingInputsStopWithTheirOwnExitCodes() throws Exception {
        // Codes follow the check order: no debian directory gives 1, no control file 2, control
        // without Maintainer 3, no Git history 4.
        assertEquals(1, run(folder.newFolder().toPath()));
        Path noControl = folder.newFolder().toPath();
        Files.createDirectory(noControl.resolve("debian"));
        assertEquals(2, run(noControl));
        assertEquals(3, run(packageRoot("Source: hello\nStandards-Version: 4.5.0\n")));
        Path noCommits = packageRoot(CONTROL);
        Files.writeString(noCommits.resolve("debian/changelog"), "old changelog\n");
        assertEquals(4, run(noCommits));
        // Failing at step 4 must leave the existing changelog untouched.
        assertEquals("old changelog\n", Files.readString(noCommits.resolve("debian/changelog")));
    }

    private Path packageRoot(String control) throws Exception {
        Path root = folder.newFolder().toPath();
        Files.createDirectory(root.resolve("debian"));
        Files.writeString(root.resolve("debian/control"), control);
        return root;
    }

    private static void commit(Git git, String message) throws Exception {
        git.commit().setAllowEmpty(true).setMessage(message).call();
    }

    private static int run(Path root, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), DpkgChangelog.class.getName()));
        command.addAll(List.of(args));
        // Discarding output keeps a full pipe from blocking the child, and the working directory
        // is how the program finds debian/.
        Process process = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        return process.waitFor();
    }

}
