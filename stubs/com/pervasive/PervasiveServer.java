// Stand-in for the Pervasive PSQL database engine behind Sage 50: an H2 TCP server on port 1583 holding the demo company's database DEMOGARDEN, made from a SQL script when it is not there yet.
package com.pervasive;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

public class PervasiveServer
{
    static final String DATABASE = "DEMOGARDEN";
    static final String USER = "Peachtree";
    static final String PASSWORD = "Demo50";

    // Creates baseDir/DEMOGARDEN from the script if it is missing, then serves baseDir on port 1583 (to this machine only); stop it with the returned Server's stop()
    public static Server start(String baseDir, String script) throws SQLException, IOException
    {
        File dir = new File(baseDir).getAbsoluteFile();
        if (!new File(dir, DATABASE + ".mv.db").exists())
        {
            String url = "jdbc:h2:" + new File(dir, DATABASE).getPath() + ";DATABASE_TO_UPPER=FALSE";
            try (Connection conn = DriverManager.getConnection(url, USER, PASSWORD);
                 Reader reader = new FileReader(script, java.nio.charset.StandardCharsets.UTF_8))
            {
                RunScript.execute(conn, reader);
            }
        }
        return Server.createTcpServer("-tcpPort", "1583", "-baseDir", dir.getPath()).start();
    }

    // Arguments: [base folder, default ./db] [SQL script, default stubs/demo/DemoGarden.sql]; runs until killed
    public static void main(String[] args) throws Exception
    {
        String baseDir = args.length > 0 ? args[0] : "db";
        String script = args.length > 1 ? args[1] : "stubs/demo/DemoGarden.sql";
        Server server = start(baseDir, script);
        System.out.println("Pervasive stand-in: " + server.getURL() + ", databases in " + new File(baseDir).getAbsolutePath());
    }
}
