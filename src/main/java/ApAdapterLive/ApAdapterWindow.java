/*
 * Builds the adapter's Swing window and tray controls: a read-only text area, a status label, an
 * Adapter menu, and a tray icon whose popup offers Show, Setup and Exit. Other threads append to
 * the text through addToText and clearText. Setup is handed to the adapter, connection setup
 * writes Integrator.cfg itself, and both Exit entries go through warnExit. The constructor only
 * builds the window; makeTrayIcon then either shows it or hides it behind the tray icon.
 */
package ApAdapterLive;

import AccuServerBase.Utility;

import java.awt.BorderLayout;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/*
 * The adapter's window: its output text, a status line, the setup and connection actions,
 * the exit confirmation and the tray icon.
 */
public class ApAdapterWindow extends JFrame
{

    /**
     * Used by the menu actions to read the current address and to send log and output messages.
     */
    ApAdapterLive_2 adapter;

    JTextArea text = new JTextArea();

    JLabel status = new JLabel(" ");

    /**
     * Set only while an icon sits in the system tray; removeTrayIcon clears it, so a second call
     * does nothing.
     */
    TrayIcon trayIcon = null;

    public ApAdapterWindow(String title, ApAdapterLive_2 adapter)
    {
        super(title);
        this.adapter = adapter;
        text.setEditable(false);
        getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
        getContentPane().add(status, BorderLayout.SOUTH);

        JMenu menu = new JMenu("Adapter");
        menu.add(menuItem("Setup", new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                ApAdapterWindow.this.adapter.doSetup();
            }
        }));
        menu.add(menuItem("Connection Setup", new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                doConnectionSetup();
            }
        }));
        menu.add(menuItem("Exit", new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                warnExit();
            }
        }));
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        setJMenuBar(menuBar);
        // The window is sized here but not made visible.
        setSize(700, 450);
    }

    private JMenuItem menuItem(String label, ActionListener listener)
    {
        JMenuItem item = new JMenuItem(label);
        item.addActionListener(listener);
        return item;
    }

    /**
     * Queues the change on the Swing event thread, so worker threads can call it; lines from one
     * thread appear in call order, and moving the caret to the end keeps the newest line in view.
     */
    public void addToText(final String line)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                text.append(line + "\n");
                text.setCaretPosition(text.getDocument().getLength());
            }
        });
    }

    /**
     * Also queued on the event thread, so it runs after any addToText calls made earlier from the
     * same thread.
     */
    public void clearText()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                text.setText("");
            }
        });
    }

    /**
     * Unlike the text methods, this sets the label directly on the caller's thread.
     */
    public void setStatus(String line)
    {
        status.setText(line);
    }

    /**
     * Asks for the Integrator app's address and keeps it in Integrator.cfg; the connection follows it.
     */
    public void doConnectionSetup()
    {
        // The dialog opens with the current address filled in; Cancel returns null and a blank
        // entry is ignored, so neither one changes the file.
        String url = JOptionPane.showInputDialog(this, "Integrator address", adapter.getIntegratorUrl());
        if (url != null && !url.trim().isEmpty()) {
            try {
                // The file is rewritten, not appended, as UTF-8 holding the single trimmed
                // IntegratorUrl element; a write failure is only reported in the output.
                Utility.writeXml(adapter.userDir + File.separator + "Integrator.cfg", "<IntegratorUrl>" + url.trim() + "</IntegratorUrl>");
                adapter.addToText("Integrator address set to " + url.trim());
            } catch (IOException e) {
                adapter.addToText("Could not save Integrator.cfg: " + e.getMessage());
            }
        }
    }

    /**
     * Asks for confirmation, then ends the adapter.
     */
    public void warnExit()
    {
        int answer = JOptionPane.showConfirmDialog(this, "Exit the adapter? Sales will not be sent to Sage 50 while it is closed.",
                "AccuLINK", JOptionPane.YES_NO_OPTION);
        // Only Yes ends the process; No, or closing the dialog, keeps the adapter running.
        if (answer == JOptionPane.YES_OPTION) {
            System.exit(0);
        }
    }

    /**
     * Reads an image from the named jar on the class path, or from the class path itself.
     */
    public BufferedImage readImageFromJar(String jarName, String entryName)
    {
        try {
            // Each class path entry is compared by file name only, ignoring case, so the jar is
            // found in any folder; the first match is used.
            for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
                if (new File(path).getName().equalsIgnoreCase(jarName)) {
                    JarFile jar = new JarFile(path);
                    try {
                        // The image is read in full before the jar is closed in finally.
                        InputStream in = jar.getInputStream(jar.getJarEntry(entryName));
                        return ImageIO.read(in);
                    } finally {
                        jar.close();
                    }
                }
            }
            // Reached only when no class path entry has the jar's name; a missing resource makes
            // ImageIO.read throw, and the catch turns that into a logged null.
            return ImageIO.read(getClass().getResource("/" + entryName));
        } catch (Exception e) {
            adapter.addToLog(e);
            return null;
        }
    }

    /**
     * Hides the window behind a tray icon; where the desktop has no tray the window stays open.
     */
    public void makeTrayIcon()
    {
        // Without tray support the window is shown, because otherwise nothing would lead back to
        // it.
        if (!SystemTray.isSupported()) {
            setVisible(true);
            return;
        }
        PopupMenu popup = new PopupMenu();
        MenuItem show = new MenuItem("Show");
        show.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                setVisible(true);
            }
        });
        popup.add(show);
        MenuItem setup = new MenuItem("Setup");
        setup.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                adapter.doSetup();
            }
        });
        popup.add(setup);
        MenuItem exit = new MenuItem("Exit");
        exit.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                warnExit();
            }
        });
        popup.add(exit);
        try {
            // A null image from readImageFromJar makes the TrayIcon constructor throw, so a
            // missing icon also ends in the catch, and the window is shown.
            trayIcon = new TrayIcon(readImageFromJar("ApAdapterLive.jar", "AccuPOS.png"), getTitle(), popup);
            trayIcon.setImageAutoSize(true);
            SystemTray.getSystemTray().add(trayIcon);
            // The window is hidden only after the icon is in the tray, so a failure above still
            // leaves a way back to it.
            setVisible(false);
        } catch (Exception e) {
            adapter.addToLog(e);
            setVisible(true);
        }
    }

    public void removeTrayIcon()
    {
        if (trayIcon != null) {
            SystemTray.getSystemTray().remove(trayIcon);
            trayIcon = null;
        }
    }
}
