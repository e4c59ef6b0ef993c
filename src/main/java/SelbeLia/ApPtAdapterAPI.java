/*
 * Launches and talks to a helper executable, ApPtAdapterAPI.exe, in the working directory. run()
 * first reads the file version of the accounting API DLL with PowerShell and writes
 * ApPtAdapterAPI.exe.config, which redirects that assembly to the installed version. It then
 * starts the executable, waits for it to exit and copies its buffered output to the parent's text.
 * sendLiveApiRequest connects to the helper on localhost port 18890, writes a request ending in an
 * <EOF> marker and reads until the reply holds the same marker; terminate sends a Terminate action
 * the same way.
 */
package SelbeLia;

import AccuServerBase.Utility;

import ApAdapterLive.ApAdapterLive_2;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * run() blocks until the helper executable exits, so the work is done on this thread's own run
 * rather than the caller's.
 */
class ApPtAdapterAPI extends Thread
{
	/**
	 * Receives every progress line through addToText and every error shown to the user through
	 * showMessageDialog.
	 */
	ApAdapterLive_2 parent;

	public ApPtAdapterAPI(ApAdapterLive_2 parent)
	{
		this.parent = parent;
	}

	@Override
	public void run()
	{		
		// The config is written before the executable starts, since the .NET runtime reads an
		// application's config only when it launches.
		updateAppConfigApiVersion();
		
		Runtime runtime = Runtime.getRuntime();
		// Relative path, resolved against the working directory, which is the same directory
		// user.dir points to when the config is written.
		String command = ".\\ApPtAdapterAPI.exe";
		
		Process process;
		try
		{
			process = runtime.exec(command);
			// Output is read only after the process has exited; the loop below stops as soon as no
			// more buffered characters are ready.
			process.waitFor();

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream(), "UTF-8"));

			while (reader.ready())
			{
				output("ApPtAdapterAPI - " + reader.readLine());
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}
	}

	private void updateAppConfigApiVersion()
	{		
		String dllPath = "C:\\Program Files (x86)\\Sage\\Peachtree\\API\\Sage.Peachtree.API.dll";
		// The PowerShell command prints just the DLL's FileVersion; backslashes are doubled before
		// the path is placed in the single-quoted argument.
		String command = String.format("powershell -Command \"(Get-Item '%s').VersionInfo.FileVersion\"", dllPath.replace("\\", "\\\\"));

		try
		{
			Process process = Runtime.getRuntime().exec(command);

			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String text = "";
			
			// Only the first output line is used; if PowerShell prints nothing, version is null,
			// the split throws and the catch below only logs it, so no config is written.
			String version = reader.readLine();

			String[] split = version.split("\\.");
			// Each dotted part is parsed as an int and joined again, so "2024.00.1.05" becomes
			// "2024.0.1.5"; a non-numeric part throws NumberFormatException and no config is
			// written.
			for (int i = 0; i < split.length; i++)
			{
				String thisSplit = split[i];
				int num = Integer.parseInt(thisSplit);
				
				text += num;
				if (i < split.length-1)
				{
					text += ".";
				}
			}

			System.out.println("Sage.Peachtree.API.dll version "+text);

			String userDir = System.getProperty("user.dir");
			// The file is named after the executable so the runtime picks it up as that program's
			// config; it is rewritten on every run.
			String configPath = userDir+"//ApPtAdapterAPI.exe.config";
			
			String configXml =
					"<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"
					+"<configuration>\n"
					+"	<startup>\n"
					+"		<supportedRuntime version=\"v4.0\" sku=\".NETFramework,Version=v4.8\" />\n"
					+"	</startup>\n"					
					+"	<runtime>\n"
					+"		<bypassTrustedAppStrongNames enabled=\"false\" />\n"
					+"		<assemblyBinding xmlns=\"urn:schemas-microsoft-com:asm.v1\">\n"
					+"			<dependentAssembly>\n"
					+"				<assemblyIdentity name=\"Sage.Peachtree.API\" publicKeyToken=\"d06c16dde04d83e4\" culture=\"neutral\" />\n"
					+"				<bindingRedirect oldVersion=\"0.0.0.0-2050.0.0.99\" newVersion=\""+text+"\" />\n"
					+"			</dependentAssembly>\n"
					+"		</assemblyBinding>\n"
					+"	</runtime>\n"
					+"</configuration>";
			
			Utility.writeXml(configPath, configXml);

			// Waits for PowerShell to finish only after its single line has been read and the
			// config written.
			process.waitFor();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Makes up to three attempts to connect to localhost:18890, sleeping 100 ms after each
	 * failure; timeout becomes the socket read timeout in milliseconds. Returns null after the
	 * third failure, having already shown a dialog.
	 */
	Socket getConnection(int timeout) throws Exception
	{
		int trys = 3;
		Socket socket = null;

		SocketFactory socketfactory = null;
		
		while ((socket == null)&&(trys > 0))
		{
			try
			{
				socketfactory = SocketFactory.getDefault();
				
				socket = socketfactory.createSocket("localhost", 18890);
			}
			catch (Exception exception)
			{
				output("Unable to create Socket for ApPtAdapterAPI"+exception.toString());
			}

			if (socket != null)
			{
				socket.setSoTimeout(timeout);

				boolean down = socket.isInputShutdown();
				if (down == true)
				{
					System.out.println("down");
				}
			}

			if (socket == null)
			{
				try
				{
					Thread.sleep(100);
				}
				catch(Exception ex){}

				// Attempts are counted only on failure, so a connected socket ends the loop at
				// once.
				trys--;
			}
		}

		if (socket == null)
		{
			parent.showMessageDialog("Unable to create Socket for ApPtAdapterAPI, make sure that ApPtAdapterAPI.exe is running and port 18890 is open.");
		}

		return socket;
	}

	/**
	 * Sends one request and returns the raw reply, including its trailing <EOF>; on a failed
	 * connection or any exception the text gathered so far, possibly empty, is still returned and
	 * checked.
	 */
	String sendLiveApiRequest(String request)
	{
		StringBuilder reply = new StringBuilder();
		Socket s = null;
		
		try
		{
			// With a 60 000 ms read timeout, a read blocking longer throws, which lands in the
			// catch below with a partial reply.
			s = getConnection(60000);

			if (s == null)
			{
				output("Unable to connect to sage50 ApPtAdapterAPI component");
			}
			else
			{
				OutputStream bout = new BufferedOutputStream(s.getOutputStream());
				OutputStreamWriter out = new OutputStreamWriter(bout, "UTF-8");
				out.write(request);
				// The marker tells the helper where the request ends, because the socket stays
				// open for the reply.
				out.write("<EOF>");
				out.flush();

				BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(),"UTF-8"));

				String EOF = "<EOF>";
				while (true)
				{
					char[] b = new char[1024];
					int totalRead = reader.read(b);

					if (totalRead > 0)
					{
						String thisData = new String(b, 0, totalRead);
						System.out.print(thisData);

						reply.append(thisData);
						
						// Searching the whole accumulated reply, not just this chunk, still finds
						// a marker that arrived split across two reads.
						int eof = reply.lastIndexOf(EOF);
						if (eof > -1)
						{
							break;
						}
					}
					else if (totalRead < 0)
					{
						// connection closed before the end marker arrived
						break;
					}
				}

				// Closing the writer closes the socket's output stream and with it the socket; on
				// the error path the socket is closed in the catch instead.
				out.close();
			}
		}
		catch(Exception ex)
		{
			output("Unable to connect to sage50 ApPtAdapterAPI component.\n"+ex.toString());
			try
			{
				if (s != null) s.close();
			}
			catch(IOException closeEx){}
		}

		String response = reply.toString();
		
		String statusCode = Utility.getElement("statusCode",response);
		// When the reply's statusCode is either access-denied value, the user is told in the log
		// and in a dialog to reopen the company and allow access.
		if ((statusCode.equals("APPLICATION_ACCESS_DENIED"))||(statusCode.equals("AuthResult Pending")))
		{
			parent.addToText("In Sage 50, reopen company and allow access for Pt Adapter Live ");
			parent.showMessageDialog("AccuPOS integration adapter application does not have access in Sage 50.\nIn Sage 50, reopen company and allow access for Pt Adapter Live");
		}
		
		return response;
    }

	public void terminate()
	{
		// Uses the same connection and marker framing as any other request; the reply is
		// discarded.
		String request = "<ApRequest><Action>Terminate</Action></ApRequest>";
		sendLiveApiRequest(request);
	}

	private void output(String text)
	{
		parent.addToText(text);
	}

}
