import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CLI as a user runs it, in a JVM of its own, against the stand-in appliance in stubs/.
 */
class MainTest {
	@TempDir
	static Path home;
	static String port;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the server pick a free port. For a returned line such as [localhost]:40123
		// followed by the key, the text between the first colon and the first space is 40123.
		String line = Appliance.start(0, "root", "secret", "stubs/appliance.json");
		port = line.substring(line.indexOf(':') + 1, line.indexOf(' '));
		Files.createDirectories(home.resolve(".ssh"));
		Files.writeString(home.resolve(".ssh/known_hosts"), line + "\n");
	}

	// Runs Main in the given home with the given stdin, and returns its exit value, stdout and stderr.
	static String[] run(Path home, String stdin, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "Main"));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).start();
		process.getOutputStream().write(stdin.getBytes());
		// Closing stdin before reading any output gives the child end of input at once.
		process.getOutputStream().close();
		String out = new String(process.getInputStream().readAllBytes());
		String err = new String(process.getErrorStream().readAllBytes());
		return new String[] { String.valueOf(process.waitFor()), out, err };
	}

	static String[] login(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("-l", "root", "-P", "secret", "-p", port));
		command.addAll(List.of(args));
		return run(home, "", command.toArray(new String[0]));
	}

	static void fails(String message, String[] result) {
		// Each failure must exit with 1, print nothing on stdout, and give only the message after
		// a zfssaadm: prefix on stderr, ending in a newline.
		assertArrayEquals(new String[] { "1", "", "zfssaadm: " + message + "\n" }, result);
	}

	@Test
	void version() throws Exception {
		assertArrayEquals(new String[] { "0", "1.0.9\n", "" }, run(home, "", "version"));
	}

	@Test
	void usageAndUnknownSubcommand() throws Exception {
		String[] usage = run(home, "");
		assertEquals("2", usage[0]);
		assertTrue(usage[2].startsWith("Usage: zfssaadm version\n"));
		fails("unknown subcommand -- 'nope'", run(home, "", "nope"));
	}

	@Test
	void clonePrintsNewMountpoint() throws Exception {
		String[] result = login("clone", "localhost:/export/data");
		assertEquals("0", result[0]);
		assertTrue(result[1].matches("/export/\\d+\n"), result[1]);
		result = login("-v", "clone", "-n", "/export/c1", "localhost:/export/data");
		// With -v each script is echoed as a SCRIPT line before the mountpoint, starting with the
		// lookup of the source.
		assertTrue(result[1].startsWith("SCRIPT lookup {\"mountpoint\":\"/export/data\"}\nSCRIPT snapshot "), result[1]);
		assertTrue(result[1].endsWith("\n/export/c1\n"), result[1]);
	}

	@Test
	void destroyRemovesCloneAndSnapshot() throws Exception {
		assertEquals("/export/c2\n", login("clone", "-n", "/export/c2", "localhost:/export/data")[1]);
		assertArrayEquals(new String[] { "0", "", "" }, login("destroy", "-F", "localhost:/export/c2"));
		fails("No share with mountpoint /export/c2 on host localhost", login("destroy", "-F", "localhost:/export/c2"));
		// The origin snapshot is gone too, so its name can be taken again.
		assertEquals("/export/c2\n", login("clone", "-n", "/export/c2", "localhost:/export/data")[1]);
	}

	@Test
	void cloneErrors() throws Exception {
		fails("mountpoint must be under /export", login("clone", "-n", "/tmp/x", "localhost:/export/data"));
		fails("No share with mountpoint /export/none on host localhost", login("clone", "localhost:/export/none"));
		fails("Multiple shares on host localhost with mountpoint /export/home", login("clone", "localhost:/export/home"));
		// The snapshot taken before the failed clone is removed, so a second try fails the same way.
		for (int i = 0; i < 2; i++)
			fails("'home' already exists", login("clone", "-n", "/export/home", "localhost:/export/data"));
	}

	@Test
	void destroyErrors() throws Exception {
		// A share loaded from the data file is refused as not a clone, and d1 is refused once d2
		// has been cloned from it.
		fails("Share with mountpoint /export/data on host localhost is not a clone share; can not be destroyed", login("destroy", "-F", "localhost:/export/data"));
		login("clone", "-n", "/export/d1", "localhost:/export/data");
		login("clone", "-n", "/export/d2", "localhost:/export/d1");
		fails("Share with mountpoint /export/d1 on host localhost has dependents; can not be destroyed", login("destroy", "-F", "localhost:/export/d1"));
		fails("must use '-F' to destroy share", login("destroy", "localhost:/export/d2"));
	}

	@Test
	void passwordAndHostKey(@TempDir Path stranger) throws Exception {
		// Without -P the password is read from stdin, and stdout then starts with the version and
		// password read line, before the mountpoint.
		String[] result = run(home, "secret\n", "-p", port, "-l", "root", "clone", "-n", "/export/p1", "localhost:/export/data");
		assertEquals("zfssaadm 1.0.9 password read\n/export/p1\n", result[1]);
		result = login("-P", "wrong", "clone", "localhost:/export/data");
		assertTrue(result[2].startsWith("zfssaadm: Auth fail"), result[2]);
		// A home whose known_hosts lacks the appliance's key
		fails("reject HostKey: [localhost]:" + port, run(stranger, "", "-P", "secret", "-p", port, "clone", "localhost:/export/data"));
	}
}
