/*
 * Runs external commands as child processes and logs each command line and its output to svn.log
 * in the working directory. A single instance is made when the class initializes: the config
 * resource picks an entry key by matching the os.name property, and the class named under that key
 * is loaded reflectively. The constructor reads the same config for an optional shell prefix,
 * which buildArguments puts before every command. execute starts the process, drains stdout and
 * stderr on two reader threads, waits for the exit status and both readers, then returns a Message
 * built from all three.
 */
package org.bravanor.mavenplugins.version;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Properties;

import org.bravanor.mavenplugins.version.exception.CommandLineInterfaceException;

public class CommandLineInterface {
    private static final String CONFIGFILE = "org/bravanor/mavenplugins/version/cli/config.properties";

    private static final String OS = System.getProperty("os.name");

    private String[] shell;

    /**
     * Static fields initialize in textual order, so OS is already set when create() runs here;
     * declared above OS, getConfigKey would compare against null. An exception from create()
     * surfaces as ExceptionInInitializerError on the first use of the class.
     */
    private static final CommandLineInterface CLI = create();

    protected CommandLineInterface() {
        Properties properties = getConfig();
        String key = getConfigKey(properties);
        // The prefix comes from the "<key>.shell" entry, e.g. "cmd /c" gives ["cmd", "/c"];
        // splitting is on single spaces, so doubled spaces leave empty elements.
        String shell = (String) properties.get(key + ".shell");
        if( shell == null) {
            this.shell = new String[0];
        } else {
            this.shell = shell.trim().split(" ");
        }
        write("\n--- session ---\n");
    }

    public static CommandLineInterface getCommandLineInterface() {
        return CLI;
    }

    protected String[] buildArguments(String... args) {
        // Shell prefix first, then the command: prefix ["cmd", "/c"] with args ["svn", "info"]
        // gives ["cmd", "/c", "svn", "info"]; with no prefix the args are copied unchanged into a
        // new array.
        String[] arguments = new String[args.length + shell.length] ;
        System.arraycopy(shell, 0, arguments, 0, shell.length);
        System.arraycopy(args, 0, arguments, shell.length, args.length);
        return arguments;
    }

    public Message execute(String... args) throws CommandLineInterfaceException {
        String[] arguments = buildArguments(args);

        write(asString(arguments));

        Runtime runtime = Runtime.getRuntime();
        Process process;
        try {
            process = runtime.exec(arguments);
        } catch (IOException x) {
            throw new CommandLineInterfaceException("unable to execute " + asString(arguments));
        }
        // Both streams are read while the process runs, so a child that fills one pipe is not left
        // blocked waiting for it to be emptied.
        InputStreamGobbler stdout = new InputStreamGobbler(process.getInputStream());
        InputStreamGobbler err = new InputStreamGobbler(process.getErrorStream());
        stdout.start();
        err.start();
        int status;
        try {
            status = process.waitFor();
            // kill() waits until each reader has reached the end of its stream, so everything the
            // process wrote has been read.
            stdout.kill();
            err.kill();
        } catch (InterruptedException x) {
            throw new CommandLineInterfaceException("command process killed", x);
        }
        Message message = new Message(status, stdout.getResult(),
                err.getResult());

        write(message.getMessage());
        return message;
    }

    public String asString(String[] values) {
        // Each value is wrapped in double quotes and preceded by a space, e.g. ["svn", "info"]
        // becomes "svn" "info" once the leading space is cut; an empty array makes substring(1)
        // throw StringIndexOutOfBoundsException.
        String str = "";
        for (String value : values) {
            str = str + " " + "\"" + value + "\"";
        }
        return str.substring(1);
    }

    private static CommandLineInterface create() {
        Properties properties = getConfig();
        String key = getConfigKey(properties);
        if( key == null) {
            return new CommandLineInterface();
        } else {
            // The named class must extend CommandLineInterface and have an accessible no-argument
            // constructor; its constructor chain reruns the config lookup for the shell prefix.
            return createClass((String) properties.get(key + ".cli"));
        }
    }

    private static String getConfigKey(Properties properties) {
        // The "os" entry lists candidate keys separated by commas, without trimming, and the first
        // key whose "<key>.name" equals os.name wins; with none matching, "default" is returned,
        // so the result is never null.
        String[] keys = ((String) properties.get("os")).split(",");

        for (String key : keys) {
            String osName = (String) properties.get(key + ".name");
            if (osName != null && osName.trim().equals(OS)) {
                return key;
            }
        }
        return "default";

    }

    /**
     * A resource that is not on the classpath gives a null stream, and Properties.load then throws
     * the NullPointerException reported here as not found. The stream is closed after loading.
     */
    private static Properties getConfig() throws CommandLineInterfaceException {
        Properties properties = new Properties();

        try (InputStream in = CommandLineInterface.class.getClassLoader()
                .getResourceAsStream(CONFIGFILE)) {
            properties.load(in);
        } catch (IOException x) {
            throw new CommandLineInterfaceException("unable to load "
                    + CONFIGFILE, x);
        } catch (NullPointerException x) {
            throw new CommandLineInterfaceException(
                    "unable to find " + CONFIGFILE, x);
        }
        return properties;
    }

    private static CommandLineInterface createClass(String className) {
        try {
            return (CommandLineInterface) Class
                    .forName(className).newInstance();
        } catch (ClassNotFoundException x) {
            throw new CommandLineInterfaceException("unable to find class "
                    + className + " specified for OS " + OS + " in " + CONFIGFILE
                    + " in classpath", x);
        } catch (IllegalAccessException x) {
            throw new CommandLineInterfaceException("no constructor found in"
                    + " class " + className + " specified for OS " + OS + " in "
                    + CONFIGFILE + "", x);
        } catch (InstantiationException x) {
            throw new CommandLineInterfaceException("unable instantiate class "
                    + className + " specified for OS " + OS + " in " + CONFIGFILE
                    + "", x);
        } catch (ClassCastException x) {
            throw new CommandLineInterfaceException("class " + className
                    + " specified for os " + OS + " in " + CONFIGFILE
                    + " is not of type " + CommandLineInterface.class.getName(), x);
        }
    }

    public void deleteLog() {
        (new File("svn.log")).delete();
    }
    
    /**
     * Opens, appends and closes svn.log on every call, so each entry is written out at once and
     * nothing stays open between calls; the relative name puts the file in the process working
     * directory.
     */
    private void write(String message) throws CommandLineInterfaceException {
        File file = new File("svn.log");
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file, true));
            writer.write(message);
        } catch( IOException x) {
            throw new CommandLineInterfaceException("unable to write debug log " + file.getAbsolutePath(), x);
        } finally {
            close(writer);
        }
    }

    private void close(Writer writer) {
        if( writer == null) {
            return;
        }
        try {
            writer.close();
        } catch( IOException x) {
            throw new RuntimeException(x);
        }
    }

}
