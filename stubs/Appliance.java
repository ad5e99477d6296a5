// Stand-in for the storage appliance, for tests and tries: an SSH server on 127.0.0.1 whose exec
// command "script" runs JavaScript with the built-ins run, get, set, list, choices and print, on
// pools, projects, filesystem shares and snapshots held in memory, loaded from a JSON data file.
// It serves only what the CLI's scripts use.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class Appliance extends AbstractCommandSupport {
	// pool -> project -> {mountpoint, shares: share -> {mountpoint?, origin?, snapshots: snapshot -> {}}}
	private static JsonObject pools;

	// Context depth: 0 root, 1 shares, 2 project, 3 share, 4 snapshots, 5 snapshot; names[depth]
	// names what is selected at 2, 3 and 5.
	private String pool = pools.keySet().iterator().next();
	private String[] names = new String[6];
	private int depth;
	private String[] pending;
	private StringBuilder out = new StringBuilder();
	private Context cx;
	private Scriptable scope;

	private Appliance(String command) {
		super(command, null);
	}

	/** Starts the server and returns its known_hosts line. */
	public static String start(int port, String login, String password, String data) throws IOException {
		pools = JsonParser.parseReader(new FileReader(data)).getAsJsonObject().getAsJsonObject("pools");
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(port);
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(Paths.get("target/appliance.key"));
		sshd.setKeyPairProvider(keys);
		sshd.setPasswordAuthenticator((user, pass, session) -> user.equals(login) && pass.equals(password));
		sshd.setCommandFactory((channel, command) -> new Appliance(command));
		sshd.start();
		return String.format("[localhost]:%d %s", sshd.getPort(), PublicKeyEntry.toString(keys.loadKeys(null).iterator().next().getPublic()));
	}

	public static void main(String[] args) throws Exception {
		System.out.println(start(Integer.parseInt(args[0]), args[1], args[2], args[3]));
		Thread.currentThread().join();
	}

	@Override
	public void run() {
		int status = 1;
		try {
			if (getCommand().equals("script"))
				status = script(new String(getInputStream().readAllBytes()));
			else
				out.append("error: unknown command ").append(getCommand()).append('\n');
			getOutputStream().write(out.toString().getBytes());
			getOutputStream().flush();
		} catch (IOException e) {
			status = 1;
		}
		onExit(status);
	}

	private int script(String text) {
		synchronized (Appliance.class) {
			cx = Context.enter();
			try {
				scope = cx.initStandardObjects();
				define("run", a -> { run(a[0]); return null; });
				define("get", a -> get(a[0]));
				define("set", a -> { set(a[0], a[1]); return null; });
				define("list", a -> names(kids(depth)));
				define("choices", a -> { need(a[0].equals("pool")); return names(pools); });
				define("print", a -> { out.append(String.join(" ", a)).append('\n'); return null; });
				cx.evaluateString(scope, text, "script", 1, null);
				return 0;
			} catch (RhinoException e) {
				Object v = e instanceof JavaScriptException ? ((JavaScriptException) e).getValue() : null;
				out.append("error: ").append(v instanceof Scriptable ? ScriptableObject.getProperty((Scriptable) v, "message") : e.details()).append('\n');
				return 1;
			} finally {
				Context.exit();
			}
		}
	}

	private void define(String name, Function<String[], JsonElement> f) {
		ScriptableObject.putProperty(scope, name, new LambdaFunction(scope, name, 0, (c, s, t, a) -> {
			String[] v = new String[a.length];
			for (int i = 0; i < a.length; i++)
				v[i] = Context.toString(a[i]);
			JsonElement r = f.apply(v);
			return r == null ? null : js(r);
		}));
	}

	private Object js(JsonElement e) {
		return cx.evaluateString(scope, "(" + e + ")", "json", 1, null);
	}

	private JavaScriptException fail(String code, String format, Object... args) {
		JsonObject e = new JsonObject();
		e.addProperty("code", code);
		e.addProperty("message", String.format(format, args));
		return new JavaScriptException(js(e), "script", 0);
	}

	private void need(boolean ok) {
		if (!ok)
			throw fail("EINVAL", "invalid command or property in this context");
	}

	// The collection a select at this depth picks from: projects, a project's shares or a share's snapshots.
	private JsonObject kids(int d) {
		JsonObject o = pools.getAsJsonObject(pool);
		if (d >= 2)
			o = o.getAsJsonObject(names[2]).getAsJsonObject("shares");
		if (d >= 4)
			o = o.getAsJsonObject(names[3]).getAsJsonObject("snapshots");
		return o;
	}

	private static JsonArray names(JsonObject o) {
		JsonArray a = new JsonArray();
		o.keySet().forEach(a::add);
		return a;
	}

	private void add(JsonObject to, String name, JsonObject o) {
		if (to.has(name))
			throw fail("EEXIST", "'%s' already exists", name);
		to.add(name, o);
	}

	private void run(String command) {
		Iterator<String> w = List.of(command.trim().split("\\s+")).iterator();
		while (w.hasNext()) {
			String word = w.next();
			switch (word) {
				case "cd": depth = w.next().equals("/") ? 0 : Math.max(0, depth - 1); break;
				case "shares": depth = 1; break;
				case "snapshots": need(depth == 3); depth = 4; break;
				case "select": {
					String name = w.next();
					need(depth == 1 || depth == 2 || depth == 4);
					if (!kids(depth).has(name))
						throw fail("ENOENT", "'%s' not found", name);
					names[++depth] = name;
					break;
				}
				case "snapshot": {
					need(depth == 4);
					add(kids(4), w.next(), new JsonObject());
					break;
				}
				case "clone": need(depth == 5); pending = new String[] { w.next(), w.next() }; break;
				case "commit": {
					need(pending != null);
					JsonObject share = new JsonObject();
					share.add("origin", origin());
					share.add("snapshots", new JsonObject());
					add(kids(1).getAsJsonObject(pending[0]).getAsJsonObject("shares"), pending[1], share);
					pending = null;
					break;
				}
				case "confirm": {
					need(w.next().equals("destroy") && (depth == 2 || depth == 4));
					String name = w.next();
					if (kids(depth).remove(name) == null)
						throw fail("ENOENT", "'%s' not found", name);
					break;
				}
				default: throw fail("EINVAL", "invalid command '%s'", word);
			}
		}
	}

	private JsonObject origin() {
		JsonObject o = new JsonObject();
		o.addProperty("pool", pool);
		o.addProperty("project", names[2]);
		o.addProperty("share", names[3]);
		o.addProperty("snapshot", names[5]);
		return o;
	}

	private JsonElement get(String property) {
		if (depth == 3) {
			JsonObject share = kids(2).getAsJsonObject(names[3]);
			if (property.equals("mountpoint"))
				return share.has("mountpoint") ? share.get("mountpoint") : new JsonPrimitive(kids(1).getAsJsonObject(names[2]).get("mountpoint").getAsString() + "/" + names[3]);
			if (property.equals("origin"))
				return share.has("origin") ? share.get("origin") : new JsonPrimitive("");
		}
		need(depth == 5 && property.equals("numclones"));
		int n = 0;
		for (Map.Entry<String, JsonElement> project : kids(1).entrySet())
			for (Map.Entry<String, JsonElement> share : project.getValue().getAsJsonObject().getAsJsonObject("shares").entrySet())
				if (origin().equals(share.getValue().getAsJsonObject().get("origin")))
					n++;
		return new JsonPrimitive(n);
	}

	private void set(String property, String value) {
		need(depth == 1 && property.equals("pool"));
		if (!pools.has(value))
			throw fail("ENOENT", "pool '%s' not found", value);
		pool = value;
	}
}
