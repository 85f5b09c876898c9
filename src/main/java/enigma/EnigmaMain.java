package enigma;

/**
 * Command-line entry point.
 */
public class EnigmaMain {
	private static EnigmaLogic logic;

	public static void main(String[] origArgs) throws Exception {
		boolean error_messages = true;
		String filename = null;
		String[] args = null;

		// Read arguments
		boolean display_help = false;
		if (origArgs.length == 0)
			display_help = true;
		int i = 0;
		for (String str : origArgs) {
			i++;
			// Once a file name is seen, every later word, options included, goes to the script.
			if (filename != null)
				// Every word after the file name is the program's
				args[i] = str;
			else if (str.equals("-h") || str.equals("--help")) {
				display_help = true;
				break;
			}
			else if (str.equals("-v") || str.equals("--version")) {
				String version = "0.1";
				System.out.println("Enigma " + version + "\n" +
								   "Copyright (C) 2010  Alex Example <alex@enigma.example>\n" +
								   "License GPLv3+: GNU GPL version 3 or later\n" +
								   "<http://gnu.org/licenses/gpl.html>\n" +
								   "This is free software: you are free to change and redistribute it.\n" +
								   "There is NO WARRANTY, to the extent permitted by law.");
				System.exit(0);
			}
			else if (str.equals("-q") || str.equals("--quiet")) {
				// Turn off error messages
				error_messages = false;
				// (Do not halt immediately because there might be other arguments)
			}
			else if (filename == null) {
				// Parse possible escaping backslashes
				if (str.codePointAt(0) == 92) { // 92 == '\'
					str = str.substring(1);
				}

				// Set filename
				filename = str;
				// Sized for the words after the file name: "s.en x y" gives i = 1 and length 2.
				args = new String[origArgs.length - i];
				// (-1 because i is incremented before the next argument is stored)
				i = -1;
			}
		}

		if (display_help) {
			System.out.println("Usage: enigma [OPTION]... FILE [ARGUMENT]...\n" + 
							   "Runs Enigma programs\n\n" +
							   "Options:\n" +
							   "  -q, --quiet     Do not print error messages\n" +
							   "  -h, --help      Show this help and exit\n" +
							   "  -v, --version   Show version information and exit");
			System.exit(0);
		}

		logic = new EnigmaLogic(error_messages);
		logic.parseFile(filename, args);
	}
}
