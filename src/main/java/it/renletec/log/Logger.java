package it.renletec.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Centralized logging facility
 *
 */
public class Logger {
    /**
     * Severity tag written into each entry. When console printing is on, only ERROR goes to
     * stderr.
     */
    public enum Verbosity {
        INFO, DEBUG, ERROR
    }
    
    /**
     * Eagerly created single shared instance. The constructor is private, so getInstance is the
     * only way to reach it.
     */
    private static Logger Instance = new Logger();
    
    public static Logger getInstance() {
    	return Instance;
    }

    /**
     * Uses the default locale's default date-time style for the timestamp prefix.
     */
    private DateFormat df = DateFormat.getInstance();
    private ArrayList<String> lines = new ArrayList<String>();
    private List<LogListener> listeners = new CopyOnWriteArrayList<LogListener>();

    private boolean record = false;
    private boolean printConsole = false; 
    
    private Logger() {
    }
    
    /**
     * Log message
     *
     * @param verb The verbosity of the log message
     * @param msg The message string
     * @param th Reference to a throwable to be logged
     */
    protected void log(Verbosity verb, String msg, Throwable th) {
        // Each entry reads "[timestamp] LEVEL: text". Continuation lines are tab-indented so a
        // multi-line message stays grouped under one header.
        Date now = new Date();
        StringBuffer sb = new StringBuffer();
        
        sb.append('[');
        // the formatter is shared by every logging thread
        synchronized (df) {
        	sb.append(df.format(now));
        }
        sb.append("] ");
        
        sb.append(verb.toString());
        sb.append(": ");
        
        if (msg != null) {
            // Every embedded newline gets a tab after it. For example, "a\nb" becomes "a\n\tb".
            sb.append(msg.replace("\n", "\n\t"));
            sb.append('\n');
        }
        
        // The stack trace is captured as text so it becomes part of the same entry and reaches
        // listeners too.
        if (th != null) {
            StringWriter sw = new StringWriter();
        	PrintWriter pw = new PrintWriter(sw);
        	th.printStackTrace(pw);
        	sb.append(sw.toString().replace("\n", "\n\t"));
        	sb.append('\n');
        }
        
        // now save the string
        String logStr = sb.toString();

        // Recorded entries are only ever appended here, so the list grows for as long as recording
        // stays on.
        if (record) {
            lines.add(logStr);
        }

        if (printConsole) {
            // INFO and DEBUG go to stdout, ERROR to stderr.
            if (verb != Verbosity.ERROR) {
                System.out.print(logStr);
            } else {
                System.err.print(logStr);
            }
        }
        
        // notify listeners
        notifyLogListeners(logStr);
    }
    
    /**
     * Log error message
     *
     * @param msg Error message
     */
    public void error(String msg) {
        log(Verbosity.ERROR, msg, null);
    }
    
    /**
     * Log error
     *
     * @param msg Error description
     * @param th Reference to a throwable to be logged 
     */
    public void error(String msg, Throwable th) {
    	log(Verbosity.ERROR, msg, th);
    }
        
    /**
     * Log a throwable as error
     * 
     * @param th Reference to a throwable to be logged
     */
    public void error(Throwable th) {
        // With a null message the entry holds only the header followed by the stack trace.
        log(Verbosity.ERROR, null, th);
    }

    /**
     * Log debug message
     * @param msg Message to be logged
     */
    public void debug(String msg) {
        log(Verbosity.DEBUG, msg, null);
    }
    
    
    /**
     * Log debug message
     * @param msg Message to be logged
     * @param th Throwable to be logged
     */
    public void debug(String msg, Throwable th) {
    	log(Verbosity.DEBUG, msg, th);
    }

    /**
     * Log throwable as debug message
     * @param th Throwable to be logged
     */
    public void debug(Throwable th) {
    	log(Verbosity.DEBUG, null, th);
    }

    /**
     * Log info message
     * @param msg Message to be logged
     */
    public void info(String msg) {
        log(Verbosity.INFO, msg, null);
    }

    /**
     * Info log message and throwable
     * @param msg Message to be logged
     * @param th Throwable to be logged
     */
    public void info(String msg, Throwable th) {
        log(Verbosity.INFO, msg, th);
    }
    
    /**
     * Log throwable as an info message
     * @param th Throwable to be logged
     */
    public void info(Throwable th) {
    	log(Verbosity.INFO, null, th);
    }
    
    /**
     * Enable or disable recording of the logging output.
     *
     * @param en Enable or disable
     */
    public void setRecord(boolean en) {
        record = en;
    }
    
    /**
     * Returns a value indicating whether it is currently recording the logging output.
     *
     * @return True if the logger is currently recording the logging output, false
     *          otherwise
     */
    public boolean getRecord() {
        return record;
    }

    /**
     * Enable or disable printing the logging output to the system console.
     *
     * @param en Enable or disable
     */
    public void setPrintConsole(boolean en) {
        printConsole = en;
    }

    /**
     * Return a value indicating whether the logger is currently printing the
     * logging output to the system console.
     *
     * @return True if logger is printing to the system console, false otherwise.
     */
    public boolean getPrintConsole() {
        return printConsole;
    }

    /**
     * Register log listener
     * 
     * @param ll Log listener
     */
    public void registerLogListener(LogListener ll) {
		// Duplicate registrations are ignored, so each listener gets a message once.
		if (!listeners.contains(ll)) {
			listeners.add(ll);
		}
	}

	/**
	 * Unregister log listener
	 * 
	 * @param ll Log listener
	 */
	public void unregisterLogListener(LogListener ll) {
        listeners.remove(ll);
	}

    /**
     * Notify log listeners
     * 
     * @param msg Log message
     */
	private void notifyLogListeners(String msg) {
		// Listeners run synchronously on the logging thread, in registration order, after
		// recording and console output. A listener that throws stops the later ones.
		for (LogListener ll: listeners) {
			ll.logWritten(this, msg);
		}
	}
}
