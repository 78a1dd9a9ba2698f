/*
 * Acts as the command-line entry point: the first argument selects version, service or help, and
 * help is also used when no argument is given, while any other command prints nothing. service
 * needs three file paths; hostname, port and backlog are applied only when all three further
 * arguments are present, otherwise the Service keeps its own settings.
 */
package splg;

import java.io.File;

public class Main {

	public static void main(String[] args) throws Exception {
		String cmd = "help";
		if (args.length > 0) {
			cmd = args[0];
		}
		if (cmd.equals("version")) {
			System.out.println(Version.get());
		} else if (cmd.equals("service")) {
			Service service = new Service(new File(args[1]), new File(args[2]), new File(args[3]));
			if (args.length >= 7) {
				service.setHostname(args[4]);
				service.setPort(Integer.parseInt(args[5]));
				service.setBacklog(Integer.parseInt(args[6]));
			}
			service.run();
		} else if (cmd.equals("help")) {
			System.out.println("splg-grouper.jar <cmd> [<arg> ...]");
			System.out.println("  version");
			System.out.println("    - Displays the version of the module");
			System.out.println("  service <licfile> <defdir/file> <sldir/file> [<hostname> <port> <backlog>]");
			System.out.println("    - Starts the REST interface of the grouper");

		}
	}

}
