/*
 * Writes the adapter's log. Each call opens the file at path in append mode, writes a line that
 * starts with the local date and time, and closes the file again, so no handle stays open between
 * calls.
 */
package ApAdapterLive;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * Appends time-stamped lines and exception traces to the adapter's log file.
 */
public class ApAdapterLogger
{

    String path;

    public ApAdapterLogger(String path)
    {
        this.path = path;
    }

    public synchronized void log(String text)
    {
        try {
            // If the file cannot be opened, the error goes to standard error and never reaches the
            // caller.
            PrintWriter writer = new PrintWriter(new FileWriter(path, true));
            writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + text);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void log(Exception e)
    {
        try {
            PrintWriter writer = new PrintWriter(new FileWriter(path, true));
            writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + e);
            // The trace follows the time-stamped line in the same file; synchronized keeps output
            // from one instance from interleaving.
            e.printStackTrace(writer);
            writer.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
