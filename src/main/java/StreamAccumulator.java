/*
 * Drains a stream into memory on its own thread. Call result after join: it rethrows any read
 * failure, or else decodes the bytes in the platform charset.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads a stream to its end on its own thread.
 */
public class StreamAccumulator extends Thread {
	private InputStream in;
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Throwable error;

	public StreamAccumulator(InputStream in) {
		this.in = in;
	}

	@Override
	public void run() {
		try {
			in.transferTo(out);
		} catch (Throwable t) {
			error = t;
		}
	}

	public String result() throws Throwable {
		if (error != null)
			throw error;
		return out.toString();
	}
}
