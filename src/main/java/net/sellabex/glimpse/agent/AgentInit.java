/*
 * Runs the agent's one-time setup for a server folder, checking the folder and the absence of a
 * config before anything is written. Only after AgentSetup.write succeeds does it print to out:
 * kept scripts, the guessed command, the mods found and four numbered steps. Every refusal or
 * write failure goes to err and returns EXIT_FAILED, with nothing printed to out.
 */
package net.sellabex.glimpse.agent;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;

import net.sellabex.glimpse.core.agentsetup.AgentSetup;

/**
 * The body of {@code corvus-agent --init}: writes the agent's files into the server's folder
 * through {@link AgentSetup}, then prints what was found and the next steps. Returns the exit code.
 */
final class AgentInit
{
    static final String VERSION = "5.5.1.1";

    /**
     * The jar name handed to AgentSetup.write, which names it in the files it produces; it carries
     * the same version string as VERSION.
     */
    static final String JAR_NAME = "corvus-agent-5.5.1.1.jar";

    static final String CONFIG_NAME = "corvus-agent.json";

    static final String BAT_NAME = "start-with-corvus.bat";

    static final String SH_NAME = "start-with-corvus.sh";

    static final int TOKEN_CHARACTERS = 48;

    /**
     * Holds only static members and run, so no instance is ever made.
     */
    private AgentInit()
    {
    }

    static int run(Path serverDir, PrintStream out, PrintStream err, SecureRandom random)
    {
        // A missing path and a regular file are both refused here, before any other check.
        if (!Files.isDirectory(serverDir))
        {
            err.println("--init: " + serverDir + " is not a folder. Give the server's folder, such as --init .");
            return AgentMain.EXIT_FAILED;
        }

        Path config = serverDir.resolve(CONFIG_NAME);
        // An existing config is never overwritten, since it holds the token already handed out;
        // this check runs before AgentSetup, so no script is touched either.
        if (Files.exists(config))
        {
            err.println("--init: " + config + " already exists, so nothing was written. Delete it first if "
                    + "you want a new one (the old token stops working with it).");
            return AgentMain.EXIT_FAILED;
        }

        AgentSetup.Result result;
        try
        {
            // The random source is passed through to AgentSetup rather than created here, so the
            // caller chooses it.
            result = AgentSetup.write(serverDir, JAR_NAME, random);
        }
        catch (IOException e)
        {
            err.println("--init: the files could not be written: " + e.getMessage());
            return AgentMain.EXIT_FAILED;
        }

        // Scripts that were already in the folder are reported first, so the user knows their own
        // versions are still the ones in place.
        for (String name : result.scriptsKept())
        {
            out.println("Kept the existing " + name + " (it was not overwritten).");
        }

        AgentSetup.Guess guess = result.guess();
        out.println("Wrote " + config + " (managed mode).");
        out.println("Server command: " + String.join(" ", guess.command()));
        if (guess.note() != null)
        {
            out.println(guess.note());
        }
        // The same brandsFound flag picks both this message and the first next step, so the two
        // always agree.
        if (result.brandsFound())
        {
            out.println("Mods found in " + serverDir.resolve("mods") + ": "
                    + String.join(", ", result.brands()) + ".");
        }
        else
        {
            out.println("No Corvus mod was found in the mods folder, so \"brands\" holds the placeholder "
                    + "tsubomi.");
        }
        out.println();
        out.println("Next steps:");
        if (result.brandsFound())
        {
            out.println("  1. \"brands\" in corvus-agent.json lists the mods found above. Change it only if this server");
            out.println("     should run others. The names are: cherry, ouka, tsubomi, halia.");
        }
        else
        {
            out.println("  1. Open corvus-agent.json in a text editor. Keep only the brands this server runs in \"brands\".");
            out.println("     The names are: cherry, ouka, tsubomi, halia. Tsubomi is only a placeholder.");
        }
        // A placeholder command means the folder gave no usable start command, so step 2 asks for
        // one instead of asking to check it.
        if (guess.placeholder())
        {
            out.println("  2. The server command could not be read from this folder. Set \"serverCommand\" to the");
            out.println("     command that starts your server, as a list such as [\"java\", \"-Xmx4G\", \"-jar\", ...].");
        }
        else
        {
            out.println("  2. Check that \"serverCommand\" is the command you use to start the server.");
        }
        out.println("  3. From now on start the server with " + BAT_NAME + " (or " + SH_NAME + " on Linux or macOS),");
        out.println("     not with the old .bat file. The agent starts the server and watches it from there.");
        out.println("  4. The agent syncs the mods every 10 minutes while it runs, and whenever it is asked. "
                + "The token in corvus-agent.json is only used if you set \"listenPort\" above 0.");
        return AgentMain.EXIT_OK;
    }
}
