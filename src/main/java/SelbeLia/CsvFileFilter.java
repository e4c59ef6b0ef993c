package SelbeLia;

import java.io.File;
import java.io.FileFilter;

/*
 * Accepts the *.csv files of a folder.
 */
public class CsvFileFilter implements FileFilter
{

    @Override
    public boolean accept(File file)
    {
        return file.isFile() && file.getName().toLowerCase().endsWith(".csv");
    }
}
