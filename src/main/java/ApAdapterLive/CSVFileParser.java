/*
 * Parses CSV text one character at a time with a small state machine: quoted says whether the
 * reader is inside quotes, cell collects the current cell, and a newline outside quotes closes the
 * row. Cells come back as raw strings, with no type conversion.
 */
package ApAdapterLive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/*
 * Reads a CSV file into a list of rows, each row a list of its cells; the first row is the header.
 * Quoted cells may hold commas, doubled quotes and line breaks.
 */
public class CSVFileParser
{

    public ArrayList parse(File file, String encoding, ApAdapterWindow window) throws IOException
    {
        if (window != null) {
            window.setStatus("Reading " + file.getName());
        }
        ArrayList rows = new ArrayList();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
        try {
            ArrayList<String> row = new ArrayList<String>();
            StringBuilder cell = new StringBuilder();
            boolean quoted = false;
            boolean started = false;
            int c;
            while ((c = reader.read()) != -1) {
                started = true;
                if (quoted) {
                    if (c == '"') {
                        // Peeks one character: a second quote is an escaped quote, and anything
                        // else is pushed back. Example: x,"a ""b""",y gives the cells x, a "b" and
                        // y.
                        reader.mark(1);
                        if (reader.read() == '"') {
                            cell.append('"');
                        } else {
                            reader.reset();
                            quoted = false;
                        }
                    } else {
                        cell.append((char) c);
                    }
                } else if (c == '"') {
                    // A quote opens quoting even in mid-cell, so ab"c,d" yields the single cell
                    // abc,d.
                    quoted = true;
                } else if (c == ',') {
                    row.add(cell.toString());
                    cell.setLength(0);
                } else if (c == '\n') {
                    row.add(cell.toString());
                    cell.setLength(0);
                    rows.add(row);
                    row = new ArrayList<String>();
                    started = false;
                } else if (c != '\r') {
                    cell.append((char) c);
                }
            }
            // Adds a last line that has no trailing newline; an empty file gives an empty list.
            if (started) {
                row.add(cell.toString());
                rows.add(row);
            }
        } finally {
            reader.close();
        }
        return rows;
    }
}
