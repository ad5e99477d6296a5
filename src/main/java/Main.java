/*
 * Command-line tool that clones and destroys storage shares on a remote server over SSH. main
 * reads global options, then calls the public static method of Main named by the first remaining
 * argument, passing it the rest. login opens the one SSH session kept in a static field, and exec
 * needs it. exec sends a bundled JavaScript file to the server and returns the result from its
 * JSON reply. clone snapshots a share and clones it; destroy removes a clone and the snapshot it
 * came from.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Main {
	private static boolean verbose = false;
	/**
	 * Defaults to the local user name unless -l is given.
	 */
	private static String login = System.getProperty("user.name");
	/**
	 * Null means login will prompt for the password.
	 */
	private static char[] password = null;
	private static int port = 22;
	
	private static Session session;

	public static void main(String[] args) {
		
		// Following getopt convention, letters followed by ':' take a value: -l, -P and -p do, and
		// -v does not.
		Getopt getopt = new Getopt("zfssaadm", args, "l:P:p:v");
		int opt;
		while ((opt = getopt.getopt()) != -1) {
			switch (opt) {
				case 'l': login = getopt.getOptarg(); break;
				case 'P': password = getopt.getOptarg().toCharArray(); break;
				case 'p': port = Integer.parseInt(getopt.getOptarg()); break;
				case 'v': verbose = true; break;
			}
		}
		args = getopt.getRemainingArgs();
		
		if (args.length < 1) {
			System.err.println("Usage: zfssaadm version");
			System.err.println("       zfssaadm [-v] [-l login] [-P password] [-p port] clone [-n newmountpoint] server:mountpoint");
			System.err.println("       zfssaadm [-v] [-l login] [-P password] [-p port] destroy [-F] server:mountpoint");
			System.exit(2);
		}
		
		String command = args[0];
		// Drops the subcommand name so the chosen method receives only its own arguments.
		args = shiftLeft(args, 1);
		
		try {
			Method method = Main.class.getMethod(command, String[].class);
			method.invoke(null, new Object[] { args });
		} catch (Exception e) {
			Throwable t;
			// Method.invoke wraps what the subcommand throws, so the chain is walked to its root
			// cause to print the real message. A NoSuchMethodException from getMethod means the
			// name matched no subcommand.
			for (t = e; t.getCause() != null; t = t.getCause());
			if (t instanceof NoSuchMethodException)
				System.err.println(String.format("zfssaadm: unknown subcommand -- '%s'", command));
			else
				System.err.println(String.format("zfssaadm: %s", t.getMessage()));
			System.exit(1);
		} finally {
			if (session != null)
				session.disconnect();
		}
	}

	private static String[] shiftLeft(String[] args, int i) {
		String[] targs = new String[args.length - i];
		System.arraycopy(args, i, targs, 0, targs.length);
		return targs;
	}
	
	/**
	 * A password given with -P is used as is. Otherwise it is read without echo from the console,
	 * or as a plain line from stdin when there is no console. Strict host key checking means the
	 * server must already be listed in ~/.ssh/known_hosts. The connect timeout is 30000 ms.
	 */
	private static void login(String host) throws Exception {
		if (password == null) {
			Console console = System.console();
			if (console == null) {
				System.out.println(String.format("zfssaadm %s password read", getVersion()));
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				password = in.readLine().toCharArray();
			}
			else {
				password = console.readPassword("Password:");
			}
		}
		
		JSch jsch = new JSch();
		jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
		session = jsch.getSession(login, host, port);
		Properties config = new Properties();
		config.put("StrictHostKeyChecking", "yes");
		session.setConfig(config);
		session.setPassword(new String(password));
		session.connect(30000);
	}

	private static String getVersion() {
		return "1.0.9";
	}
	
	public static void version(String[] args) throws Exception {
		System.out.println(getVersion());
	}
	
	public static void clone(String[] args) throws Exception {
		// By default the snapshot and the clone are both named after the current time in
		// milliseconds, mounted at /export/<name>.
		String name = String.format("%d", System.currentTimeMillis());
		String newmountpoint = String.format("/export/%s", name);
		Getopt getopt = new Getopt("clone", args, "n:");
		int opt;
		while ((opt = getopt.getopt()) != -1)  {
			switch (opt) {
				case 'n': 
					newmountpoint = getopt.getOptarg();
					if (!newmountpoint.startsWith("/export/"))
						throw new Exception("mountpoint must be under /export");
					// The name is the last path segment, so -n /export/db/test gives the name
					// "test".
					int i = newmountpoint.lastIndexOf('/');
					if (i == -1)
						throw new Exception(String.format("invalid mountpoint -- '%s'", newmountpoint)); 
					name = newmountpoint.substring(i + 1);
					break;
				default: break;
			}
		}
		args = getopt.getRemainingArgs();
		if (args.length != 1) {
			System.err.println("Usage: zfssaadm [options] clone [-n newmountpoint] server:mountpoint");
			System.exit(2);
		}
		String resource = args[0];
		// "host:/export/data" gives server "host" and mountpoint "/export/data".
		String[] fields = resource.split(":");
		String server = fields[0];
		String mountpoint = fields[1];
		login(server);

		// The lookup script gets {"mountpoint": ...} and returns an array of matching shares;
		// exactly one is required.
		JsonArray shares = exec("lookup", toJsonObject(String.format("mountpoint=%s", mountpoint))).getAsJsonArray();
		switch (shares.size()) {
			case 0: throw new Exception(String.format("No share with mountpoint %s on host %s", mountpoint, server));
			case 1: {
				// The origin field is removed, so the share object passed to the later scripts
				// does not carry it.
				shares.get(0).getAsJsonObject().remove("origin");
				boolean snapped = false;
				try {
					exec("snapshot", shares, new JsonPrimitive(name));
					snapped = true;
					JsonArray clonedShares = exec("clone", shares, new JsonPrimitive(name), new JsonPrimitive(name)).getAsJsonArray();
					for (int i = 0; i < clonedShares.size(); i++)
						System.out.println(clonedShares.get(i).getAsJsonObject().getAsJsonPrimitive("mountpoint").getAsString());
				} catch (Exception e) {
					// If cloning fails after the snapshot was made, the snapshot is removed as
					// best effort. Cleanup errors are ignored so that the original failure is the
					// one rethrown.
					try {
						if (snapped)
							exec("destroySnapshot", shares, new JsonPrimitive(name));
					} catch (Exception e2) { }
					throw e;
				}
			}
			break;
			default:
				throw new Exception(String.format("Multiple shares on host %s with mountpoint %s", server, mountpoint));
		}
	}
	
	public static void destroy(String[] args) throws Exception {
		boolean force = false;
		Getopt getopt = new Getopt("destroy", args, "F");
		int opt;
		while ((opt = getopt.getopt()) != -1) {
			switch (opt) {
				case 'F': force = true; break;
				default: break;
			}
		}
		args = getopt.getRemainingArgs();
		if (args.length != 1) {
			System.err.println("Usage: zfssaadm [options] destroy [-F] server:mountpoint");
			System.exit(2);
		}
		String resource = args[0];
		String[] fields = resource.split(":");
		String server = fields[0];
		String mountpoint = fields[1];
		// Without a console, -F is required. With a console, the user is asked unless -F is given,
		// and a "no" returns before connecting.
		if (System.console() == null) {
			if (!force)
				throw new Exception("must use '-F' to destroy share");
		} else if (!force && !ask("Destroy share %s:%s? ", server, mountpoint)) {
			return;
		}
		login(server);
		
		JsonArray clonedShares = exec("lookup", toJsonObject(String.format("mountpoint=%s", mountpoint))).getAsJsonArray();
		switch (clonedShares.size()) {
			case 0: throw new Exception(String.format("No share with mountpoint %s on host %s", mountpoint, server));
			case 1: {
				JsonObject clonedShare = clonedShares.get(0).getAsJsonObject();
				// Only a clone has an origin object, which holds the project, share and snapshot
				// it was cloned from.
				if (!clonedShare.get("origin").isJsonObject())
					throw new Exception(String.format("Share with mountpoint %s on host %s is not a clone share; can not be destroyed", mountpoint, server));
				JsonObject origin = clonedShare.getAsJsonObject("origin");
				clonedShare.remove("origin");
				// Refuses to destroy a share that the dependents script reports as having
				// dependents.
				if (exec("dependents", clonedShares).getAsJsonPrimitive().getAsBoolean())
					throw new Exception(String.format("Share with mountpoint %s on host %s has dependents; can not be destroyed", mountpoint, server));
				
				exec("destroyShare", clonedShares);
				
				// Rebuilds the descriptor of the origin share from the clone's pool and the
				// origin's project and share, so that the snapshot the clone came from can be
				// destroyed.
				JsonObject share = new JsonObject();
				share.addProperty("pool", clonedShare.getAsJsonPrimitive("pool").getAsString());
				share.addProperty("project", origin.getAsJsonPrimitive("project").getAsString());
				share.addProperty("share", origin.getAsJsonPrimitive("share").getAsString());
	
				JsonArray shares = new JsonArray();
				shares.add(share);
				
				exec("destroySnapshot", shares, new JsonPrimitive(origin.getAsJsonPrimitive("snapshot").getAsString()));
			}
			break;
			default: 
				throw new Exception(String.format("Multiple shares on host %s with mountpoint %s", server, mountpoint));
		}
	}
	
	// Placeholders ${n} in a script are replaced by the JSON of the n-th argument
	private final static Pattern VARIABLE = Pattern.compile("\\$\\{([0-9]+?)\\}");
	/**
	 * Builds the script text by joining json2.js and <script>.js from the classpath, in that
	 * order. Each ${n} is replaced with the JSON text of args[n], so ${0} with the string "x"
	 * becomes "x" in quotes. The text is written to the stdin of an exec channel, and the reply
	 * must be a JSON object with either "error" or "result".
	 */
	private static JsonElement exec(String script, JsonElement... args) throws Exception {
		if (verbose) {
			System.out.printf("SCRIPT %s", script);
			for (int i = 0; i < args.length; i++)
				System.out.printf(" %s", args[i]);
			System.out.println();
		}
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		
		CharArrayWriter writer = new CharArrayWriter();
		for (String js : new String[] { "json2", script }) {
			InputStream in = cl.getResourceAsStream(js + ".js");
			if (in == null)
				throw new IllegalArgumentException(String.format("unknown script %s", js));
			int c;
			while ((c = in.read()) != -1)
				writer.write(c);
			in.close();
		}

		Matcher matcher = VARIABLE.matcher(writer.toString());
		StringBuffer buf = new StringBuffer();
		while (matcher.find()) {
			int i = Integer.parseInt(matcher.group(1));
			// Any placeholder that names an argument not passed fails the call.
			if (i < 0 || i >= args.length)
				throw new IllegalArgumentException();
			// quoteReplacement keeps '$' and '\' in the JSON text literal instead of treating them
			// as group references.
			matcher.appendReplacement(buf, Matcher.quoteReplacement(args[i].toString()));
		}
		matcher.appendTail(buf);
		
		Process proc = new ChannelExecProcess((ChannelExec) session.openChannel("exec"), "script");
		OutputStream stdin = proc.getOutputStream();
		stdin.write(buf.toString().getBytes());
		stdin.close();
		
		// Stdout is read on its own thread, started before waiting for exit and joined afterwards,
		// so the whole output is in hand.
		StreamAccumulator stdout = new StreamAccumulator(proc.getInputStream());
		stdout.start();

		int exitValue = proc.waitFor();
		stdout.join();
		proc.destroy();
		
		String output = null;
		try {	
			output = stdout.result().trim();
		} catch (Throwable t) {
			throw new IOException(t.getMessage());
		}
		// On a nonzero exit status, the trimmed output becomes the error message.
		if (exitValue != 0)
			throw new IOException(output);
		
		JsonObject jo = new JsonParser().parse(new StringReader(output)).getAsJsonObject();
		if (jo.has("error"))
			throw new IOException(jo.get("error").getAsJsonObject().getAsJsonPrimitive("message").getAsString());
		
		return jo.get("result");
	}
	
	/**
	 * Turns "a=1,b=2" into {"a":"1","b":"2"}; each comma-separated part must contain '='.
	 */
	private static JsonObject toJsonObject(String props) {
		JsonObject jo = new JsonObject();
		for (String prop : props.split(",")) {
			String[] fields = prop.split("=");
			jo.addProperty(fields[0], fields[1]);
		}
		return jo;
	}
	
	/**
	 * Prompts until the answer is y or yes (true), or n, no or empty (false), ignoring case; any
	 * other answer is asked again.
	 */
	private static boolean ask(String format, Object... args) {
		boolean answer = false;
		for (;;) {
			String input = System.console().readLine(format, args);
			if (input.equalsIgnoreCase("y") || input.equalsIgnoreCase("yes")) {
				answer = true;
				break;
			}
			else if (input.length() == 0 || input.equalsIgnoreCase("n") || input.equalsIgnoreCase("no")) {
				break;
			}
			System.err.println("Please answer yes or no");
		}
		return answer;
	}
	
}
