/*
 * Adapts a JSch exec channel to java.lang.Process. The constructor sets the command, keeps the
 * channel's three streams and connects. The getters then hand back those same streams, and waitFor
 * polls until the channel closes before it reads the exit status.
 */
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Process running a command over a JSch exec channel.
 */
public class ChannelExecProcess extends Process {
	private ChannelExec channel;
	private OutputStream stdin;
	private InputStream stdout;
	private InputStream stderr;

	public ChannelExecProcess(ChannelExec channel, String command) throws JSchException, IOException {
		this.channel = channel;
		channel.setCommand(command);
		// The streams are taken before connect so that no output is lost.
		stdin = channel.getOutputStream();
		stdout = channel.getInputStream();
		stderr = channel.getErrStream();
		channel.connect();
	}

	@Override
	public OutputStream getOutputStream() {
		return stdin;
	}

	@Override
	public InputStream getInputStream() {
		return stdout;
	}

	@Override
	public InputStream getErrorStream() {
		return stderr;
	}

	@Override
	public int waitFor() throws InterruptedException {
		while (!channel.isClosed())
			Thread.sleep(10);
		return exitValue();
	}

	@Override
	public int exitValue() {
		// JSch gives -1 until the remote exit status has arrived, so this is meaningful only after
		// waitFor returns.
		return channel.getExitStatus();
	}

	@Override
	public void destroy() {
		channel.disconnect();
	}
}
