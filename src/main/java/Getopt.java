/**
 * java-getopt's Getopt, stopping at the first non-option so that a subcommand's words are left
 * to it.
 */
public class Getopt extends gnu.getopt.Getopt {
	public Getopt(String progname, String[] args, String optstring) {
		super(progname, args, "+" + optstring);
	}

	public String[] getRemainingArgs() {
		return java.util.Arrays.copyOfRange(argv, optind, argv.length);
	}
}
