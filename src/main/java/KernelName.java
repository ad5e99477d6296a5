/**
 * Three kernel names, spelled as Java constant identifiers.
 */
public enum KernelName {
	SunOS,
	Linux,
	Windows_NT
}
