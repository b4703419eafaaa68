/*
 * Builds debian/changelog from the working directory's debian/control and its git history. run
 * checks that debian/ and debian/control exist and pulls the Source, Standards-Version and
 * Maintainer fields from control. It then maps tagged commits to tag names and walks the log from
 * newest to oldest, grouping commit subjects into Version entries. Each entry is rendered through
 * the bundled changelog template, and the joined text replaces debian/changelog. Failures end the
 * process with exit codes 1 to 4.
 */
package dpkg.changelog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;

import picocli.CommandLine;

import resources.Template;

/**
 * Create debian changelog file an commits as change
 */
@CommandLine.Command(name = "dpkg-changelog")
public class DpkgChangelog implements Runnable {

    private static final String GIT_DIR = "./";
    private static final String DEBIAN_DIR = "./debian/";
    private static final Pattern PATTERN_PACKAGE = Pattern.compile("^Source:\\s*(.+)\\s*$");
    private static final Pattern PATTERN_VERSION = Pattern.compile("^Standards-Version:\\s*(.+)\\s*$");
    private static final Pattern PATTERN_MAINTAINER = Pattern.compile("^Maintainer:\\s*(.+)\\s*$");
    /**
     * Both formatters are shared static instances: SDF_CHANGELOG gives the date line form used by
     * Debian changelogs, and SDF_TIMESTAMP a 14-digit stamp that sorts as text.
     */
    private static final SimpleDateFormat SDF_CHANGELOG = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
    private static final SimpleDateFormat SDF_TIMESTAMP = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    public static void main(String[] args) {
        // picocli fills --debian-revision into the field and calls run, and its return code
        // becomes the exit status; error paths inside run call System.exit themselves.
        int code = new CommandLine(new DpkgChangelog()).execute(args);
        System.exit(code);
    }

    /**
     * Optional; when set, it is joined with a hyphen to the newest entry's version only.
     */
    @CommandLine.Option(names = "--debian-revision", required = false)
    private String debianRevision;

    @Override
    public void run() {
        try {
            File debian = new File(DEBIAN_DIR);
            if (!debian.isDirectory()) {
                System.out.println("Directory debian not found");
                System.exit(1);
            }
            File controle = new File(debian, "control");
            if (!controle.isFile()) {
                System.out.println("File control not found");
                System.exit(2);
            }
            System.out.println("Reading control :");
            List<String> lines = readAllLine(controle);
            // The package name comes from the Source field, and the first matching line wins.
            String packageName = getValue(lines, PATTERN_PACKAGE);
            if (packageName == null) {
                System.out.println("Can't read Package");
                System.exit(3);
            }
            String version = getValue(lines, PATTERN_VERSION);
            if (version == null) {
                System.out.println("Can't read Standards-Version");
                System.exit(3);
            }
            String maintainer = getValue(lines, PATTERN_MAINTAINER);
            if (maintainer == null) {
                System.out.println("Can't read Maintainer");
                System.exit(3);
            }
            System.out.println("Package    : " + packageName);
            System.out.println("Version    : " + version);
            System.out.println("Maintainer : " + maintainer);
            if (debianRevision != null) {
                System.out.println("Using debian revision: " + debianRevision);
            }
            System.out.println("Reading git log");
            // Gets a Git handle for the repository at the current directory; the handle supplies
            // both the tag list and the log.
            Git git = Git.init().setDirectory(new File(GIT_DIR)).call();
            HashMap<ObjectId, String> tagsIds = new HashMap<>();
            // Keys are commit ids. Annotated tags are peeled to the commit they point at, and
            // lightweight tags have no peeled id, so their own id is already the commit. Either
            // way, the keys match the ids seen in the log. If two tags name one commit, the later
            // one in the list wins.
            for(Ref ref : git.tagList().call()) {
                ref = git.getRepository().peel(ref);
                if(ref.getPeeledObjectId() != null) {
                    tagsIds.put(ref.getPeeledObjectId(), Repository.shortenRefName(ref.getName()));
                } else {
                    tagsIds.put(ref.getObjectId(), Repository.shortenRefName(ref.getName()));
                }
            }
            LinkedList<Version> versions = new LinkedList<>();
            // The leading entry stands for untagged work. For example, Standards-Version 4.5.0
            // becomes 4.5.0+ followed by the current yyyyMMddHHmmss, dated now, with no commit id.
            version += "+" + SDF_TIMESTAMP.format(new Date());
            versions.add(new Version(version, new Date(), null));
            // The log runs newest first from HEAD, so commits before the first tagged one feed the
            // leading entry. A tagged commit opens a new Version that collects the older commits
            // after it, and the tagged commit's own subject is not recorded.
            for (RevCommit commit : git.log().call()) {
                if (tagsIds.containsKey(commit.getId())) {
                    versions.add(new Version(tagsIds.get(commit.getId()), commit.getAuthorIdent().getWhen(), commit.getId()));
                } else {
                    versions.getLast().addChange(commit.getShortMessage());
                }
            }
            if (!versions.isEmpty()) {
                // Drops the timestamped entry when no commit came before the first tagged one, for
                // example when HEAD itself is tagged, so the changelog then starts at the latest
                // tag.
                if (versions.get(0).isEmpty()) {
                    versions.removeFirst();
                }
            }
            // Older tag entries keep their bare versions.
            if (debianRevision != null && !versions.isEmpty()) {
                versions.getFirst().setDebianRevision(debianRevision);
            }
            StringBuilder changelogBuilder = new StringBuilder();
            for (Version v : versions) {
                // Each entry gets its own freshly loaded template instance.
                Template template = loadTemplate();
                template.append("PACKAGE", packageName);
                template.append("VERSION", v.getVersion());
                template.append("MAINTAINER", maintainer);
                template.append("DATE", SDF_CHANGELOG.format(v.getDate()));
                // An entry with no commits still gets one placeholder bullet, so no section is
                // left without a log line.
                if (v.isEmpty()) {
                    template.append("LOG", "   * No informations\n");
                } else {
                    // Each subject becomes one indented bullet under LOG, in log order, newest
                    // first.
                    for (String change : v.getChanges()) {
                        template.append("LOG", "   * " + change + "\n");
                    }
                }
                changelogBuilder.append(template.getContent());
            }
            File changelog = new File(debian, "changelog");
            // The changelog is always rebuilt from scratch, once all it needs was read.
            if (changelog.exists()) {
                System.out.println("File changelog exist, deleting");
                changelog.delete();
            }
            System.out.println("Write changelog to file");
            // Writes UTF-8, the same encoding used to read control and the template.
            Files.write(changelog.toPath(), changelogBuilder.toString().getBytes(StandardCharsets.UTF_8));
            System.out.println("Done");
        } catch (IOException | GitAPIException ex) {
            // Any IO or git failure is logged with its stack trace and exits with code 4. Codes 1
            // to 3 cover a missing directory, a missing file and a missing field.
            Logger.getLogger(DpkgChangelog.class.getName()).log(Level.SEVERE, null, ex);
            System.exit(4);
        }
    }

    private static Template loadTemplate() throws IOException {
        StringBuilder sb = new StringBuilder();
        // The resource name is resolved relative to the dpkg.changelog package on the classpath.
        // It is decoded as UTF-8 and copied one char at a time until read returns -1.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(DpkgChangelog.class.getResourceAsStream("changelog"), StandardCharsets.UTF_8))) {
            for (int c = br.read(); c != -1; c = br.read()) {
                sb.append((char) c);
            }
        }
        return Template.build(sb.toString());
    }

    /**
     * Returns group 1 of the first line where the pattern finds a match, or null when no line
     * matches; run turns null into exit code 3.
     */
    private static String getValue(List<String> lines, Pattern pattern) {
        for (String line : lines) {
            Matcher m = pattern.matcher(line);
            if (m.find()) {
                return m.group(1);
            }
        }
        return null;
    }

    private static List<String> readAllLine(File file) throws IOException {
        // Returns the lines without their terminators.
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

}
