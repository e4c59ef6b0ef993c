/*
 * Drives the adapter's setup screen as a user would. The screen is opened through the first menu
 * of the adapter window; buttons are found by their text and clicked on the Swing event thread;
 * table cells get synthetic mouse presses; and blocking option dialogs are answered from a watcher
 * thread. Each test wraps its steps in try/finally and calls restore(). restore() disposes every
 * setup window, writes back the config and auto-update files captured on the first open(), reloads
 * the configuration and starts or stops auto update to match. Assertions check the screen, the
 * adapter's in-memory config and the files on disk.
 */
package SelbeLia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import AccuServerBase.Utility;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/*
 * The setup screen, opened from the adapter window's Setup action and driven through its own controls.
 */
class SetupScreenTest
{

    /**
     * Adapter configuration file that Save and Exit writes and restore() writes back.
     */
    static final String CFG = new File(Demo.WORK, "ApPtAdapter.cfg").getPath();

    /**
     * Auto-update settings file changed by the auto update check box and the reset button.
     */
    static final String AUTO_CFG = new File(Demo.WORK, "AutoUpdate.cfg").getPath();

    /**
     * Null until the first open() of the run; from then on it holds the file contents that
     * restore() puts back after every test.
     */
    static String savedCfg;

    static String savedAutoCfg;

    @Test
    void loadCompaniesAddRemoveAndSetDefault() throws Exception
    {
        ApPtConfig screen = open();
        try {
            CompanySitesTable table = screen.companySitesTable;
            // Fills the table from the company list: one row, with the company name in column 1,
            // its path in column 3 and an empty default mark in column 0.
            click(screen, "Load Companies");
            assertEquals(1, table.getRowCount());
            assertEquals("Demo Garden Supply", table.getValueAt(0, 1));
            assertEquals("DemoCompany", table.getValueAt(0, 3));
            assertEquals("", table.getValueAt(0, 0));

            // Adds an empty row and starts editing its first cell.
            click(screen, "Add Site");
            assertEquals(2, table.getRowCount());
            assertTrue(table.isEditing() && table.getEditingRow() == 1 && table.getEditingColumn() == 0, "the new row is open for typing");
            edt(() -> type((JTextComponent) table.getEditorComponent(), "STORE2"));
            edt(() -> clickCell(table, 1, 3));
            edt(() -> type((JTextComponent) table.getEditorComponent(), "C:\\Sage\\Store2"));
            // Stopping the edit commits the typed name and path into config.sites.
            edt(() -> table.getCellEditor().stopCellEditing());
            assertEquals("STORE2", adapter().config.sites.get(1).siteName);
            assertEquals("C:\\Sage\\Store2", adapter().config.sites.get(1).path);

            // Column 2 holds the make-default button; only one row carries DEFAULT at a time.
            edt(() -> clickCell(table, 1, 2));
            assertEquals("DEFAULT", table.getValueAt(1, 0));
            edt(() -> clickCell(table, 0, 2));
            assertEquals("DEFAULT", table.getValueAt(0, 0));
            assertEquals("", table.getValueAt(1, 0), "the previous default is cleared");

            // Column 4 holds the remove button, which deletes the row from both the table and the
            // config.
            edt(() -> clickCell(table, 1, 4));
            assertEquals(1, table.getRowCount());
            assertEquals(1, adapter().config.sites.size());
            assertEquals("Demo Garden Supply", table.getValueAt(0, 1));
        } finally {
            restore();
        }
    }

    @Test
    void fieldsShowSettingsAndExitSavesThem() throws Exception
    {
        ApPtConfig screen = open();
        try {
            // The fields start with the values from the saved configuration file.
            assertEquals("Admin", screen.username.getText());
            assertEquals("garden", new String(screen.password.getPassword()));
            assertEquals("Demo50", new String(screen.odbcPassword.getPassword()));
            assertEquals("localhost", screen.odbcServer.getText());
            assertEquals("40000-GS", screen.salesAccount.getText());
            assertEquals("89000", screen.adjustmentsAccount.getText());

            // Several sites with neither a default nor a site name: a warning and nothing saved
            click(screen, "Load Companies");
            click(screen, "Add Site");
            // Two sites with no default and no name: the warning dialog is answered, and the file
            // is still byte-for-byte what it was.
            assertEquals("There is no default company selected.", answer(() -> button(screen, "Save and Exit").doClick(), null));
            assertEquals(savedCfg, Utility.getXml(CFG));
            assertTrue(screen.isShowing(), "the screen stays open for a default to be set");

            // The empty site is dropped, the rest saved and loaded again
            ApPtConfig second = open();
            // Marks row 0 as default so that the save can go through.
            edt(() -> clickCell(second.companySitesTable, 0, 2));
            click(second, "Pre-test");
            edt(() -> second.gratuityAccount.setText("24000"));
            // The field is cleared and then typed into, so the length limit acts on typed input:
            // "Peach12345" keeps only its first 8 characters.
            edt(() -> second.odbcPassword.setText(""));
            edt(() -> type(second.odbcPassword, "Peach12345"));
            assertEquals("Peach123", new String(second.odbcPassword.getPassword()), "at most 8 characters");
            // Kept by reference, so the identity check after saving shows that a new config object
            // was loaded.
            Configuration before = adapter().config;
            click(second, "Save and Exit");
            assertFalse(second.isShowing());
            String cfg = Utility.getXml(CFG);
            // One SITE element: the empty added site was dropped on save.
            assertEquals(1, Utility.getElementList("SITE", cfg).size());
            assertTrue(cfg.contains("<SITENAME>DEFAULT</SITENAME>"));
            assertTrue(cfg.contains("<gratuityAccount>24000</gratuityAccount>"));
            assertTrue(cfg.contains("<PreTest>true</PreTest>"), "the pre-test box is saved as shown");
            assertTrue(before != adapter().config, "the adapter loads the saved file");
            assertEquals("Peach123", adapter().config.odbcPassword);
            // An empty site name resolves to the default site's path.
            assertEquals("DemoCompany", adapter().config.getCompanyPath(""));

            // A single site without a name becomes the DEFAULT
            ApPtConfig third = open();
            click(third, "Load Companies");
            edt(() -> third.gratuityAccount.setText("25000"));
            click(third, "Save and Exit");
            cfg = Utility.getXml(CFG);
            assertTrue(cfg.contains("<gratuityAccount>25000</gratuityAccount>") && cfg.contains("<SITENAME>DEFAULT</SITENAME>"));

            // Cancel and Escape close without saving
            String kept = Utility.getXml(CFG);
            ApPtConfig fourth = open();
            edt(() -> fourth.gratuityAccount.setText("99999"));
            click(fourth, "Cancel");
            assertFalse(fourth.isShowing());
            ApPtConfig fifth = open();
            edt(() -> fifth.gratuityAccount.setText("99999"));
            // Escape is sent as a KEY_PRESSED event redispatched to the focused field, the way a
            // key press would arrive.
            edt(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(fifth.gratuityAccount,
                    new KeyEvent(fifth.gratuityAccount, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
            assertFalse(fifth.isShowing());
            assertEquals(kept, Utility.getXml(CFG));
            // The config still holds the value from the third save, not the 99999 typed later.
            assertEquals("25000", adapter().config.gratuityAccount);
        } finally {
            restore();
        }
    }

    @Test
    void odbcTestReportsSuccessAndFailure() throws Exception
    {
        ApPtConfig screen = open();
        try {
            // Log length before the test, so that only the new entries are searched.
            int logged = log().length();
            click(screen, "Test ODBC");
            assertTrue(log().substring(logged).contains("ODBC Connection Successful!"));

            edt(() -> screen.odbcPassword.setText(""));
            // A wrong password makes the connection fail, and the dialog's message is compared in
            // full.
            edt(() -> type(screen.odbcPassword, "wrong"));
            assertEquals("Could not obtain ODBC connection. Make sure the password was set correctly and matching the ODBC password in Sage 50 US.",
                    answer(() -> button(screen, "Test ODBC").doClick(), null));
        } finally {
            restore();
        }
    }

    @Test
    void connectionSetupKeepsTheIntegratorAddress() throws Exception
    {
        ApPtConfig screen = open();
        File integratorCfg = new File(Demo.WORK, "Integrator.cfg");
        try {
            // The input dialog's prompt comes back as the message; the typed address is saved as
            // the only content of Integrator.cfg.
            assertEquals("Integrator address", answer(() -> button(screen, "Integrator Connection").doClick(), "ws://localhost:8025"));
            assertEquals("<IntegratorUrl>ws://localhost:8025</IntegratorUrl>", Utility.getXml(integratorCfg.getPath()));
        } finally {
            // Deleted so that later runs start without that file.
            integratorCfg.delete();
            restore();
        }
    }

    @Test
    void trayIconCheckBoxSwitchesBetweenTrayAndWindow() throws Exception
    {
        ApPtConfig screen = open();
        SelbeLia_2 adapter = adapter();
        try {
            assertFalse(screen.enableTrayIconCheckBox.isSelected());
            // The check box is found by the phrase in its text; ticking it clears noTrayIcon and
            // removes the close listener.
            click(screen, "system tray");
            assertFalse(adapter.config.noTrayIcon);
            assertFalse(Arrays.asList(adapter.textOut.getWindowListeners()).contains(adapter.onWindowCloseEventListener));
            // No system tray is available in the test environment, so the window stays visible.
            assertTrue(adapter.textOut.isVisible(), "no system tray under Xvfb: the window stays");

            click(screen, "system tray");
            assertTrue(adapter.config.noTrayIcon);
            // Unticking re-adds the close listener and sets the window to ignore its close button.
            assertTrue(Arrays.asList(adapter.textOut.getWindowListeners()).contains(adapter.onWindowCloseEventListener));
            assertEquals(WindowConstants.DO_NOTHING_ON_CLOSE, adapter.textOut.getDefaultCloseOperation());
            assertNotNull(adapter.textOut.getIconImage());
            assertTrue(adapter.textOut.isVisible());
        } finally {
            restore();
        }
    }

    @Test
    void autoUpdateCheckBoxAndReset() throws Exception
    {
        ApPtConfig screen = open();
        SelbeLia_2 adapter = adapter();
        // restore() does not reload this timestamp, so it is saved here and put back in the
        // finally block.
        Timestamp from = adapter.timestampModifedFrom;
        try {
            assertTrue(screen.autoUpdateCheckBox.isSelected());
            // Unticking clears the timer and writes false to the auto-update file; ticking again
            // recreates the timer and writes true.
            click(screen, "Auto update from");
            assertNull(adapter.autoUpdateTimer);
            assertFalse(adapter.autoUpdateActive);
            assertTrue(Utility.getXml(AUTO_CFG).contains("<autoUpdateActive>false</autoUpdateActive>"));

            click(screen, "Auto update from");
            assertNotNull(adapter.autoUpdateTimer);
            assertTrue(adapter.autoUpdateActive);
            assertTrue(Utility.getXml(AUTO_CFG).contains("<autoUpdateActive>true</autoUpdateActive>"));

            click(screen, "Reset Auto Update");
            // Reset writes a fixed starting timestamp to the file and also to the adapter's field.
            assertTrue(Utility.getXml(AUTO_CFG).contains("<timestampModifedFrom>1999-12-31 00:00:00.000</timestampModifedFrom>"));
            assertEquals(Timestamp.valueOf("1999-12-31 00:00:00"), adapter.timestampModifedFrom);
        } finally {
            adapter.timestampModifedFrom = from;
            restore();
        }
    }

    static SelbeLia_2 adapter() throws Exception
    {
        return Demo.adapter();
    }

    /**
     * Opens the screen with the window's Adapter > Setup action and returns it.
     */
    static ApPtConfig open() throws Exception
    {
        SelbeLia_2 adapter = adapter();
        // Captured only once per run, so the files restored are those from before any test changed
        // them.
        if (savedCfg == null) {
            savedCfg = Utility.getXml(CFG);
            savedAutoCfg = Utility.getXml(AUTO_CFG);
        }
        // The Setup item sits in the popup of the first menu in the window's menu bar.
        JMenu menu = adapter.textOut.getJMenuBar().getMenu(0);
        edt(() -> find(menu.getPopupMenu(), AbstractButton.class, "Setup").doClick());
        // The first showing setup window found is returned; the check fails if the action opened
        // none.
        for (Window window : Window.getWindows()) {
            if (window instanceof ApPtConfig && window.isShowing()) {
                return (ApPtConfig) window;
            }
        }
        throw new AssertionError("no setup screen");
    }

    static void restore() throws Exception
    {
        SelbeLia_2 adapter = adapter();
        for (Window window : Window.getWindows()) {
            if (window instanceof ApPtConfig) {
                // Disposes all setup windows, showing or hidden.
                edt(() -> window.dispose());
            }
        }
        adapter.setupOpen = false;
        Utility.writeXml(CFG, savedCfg);
        Utility.writeXml(AUTO_CFG, savedAutoCfg);
        // Reloading after writing the files back makes the in-memory config match them again.
        adapter.loadConfiguration();
        // The timer is started or stopped to match the restored file, undoing any check box change
        // made by the test.
        adapter.autoUpdateActive = Utility.getBooleanElement("autoUpdateActive", savedAutoCfg);
        if (adapter.autoUpdateActive) {
            adapter.startAutoUpdate();
        } else {
            adapter.stopAutoUpdate();
        }
    }

    static void click(ApPtConfig screen, String text) throws Exception
    {
        edt(() -> button(screen, text).doClick());
    }

    static AbstractButton button(ApPtConfig screen, String text)
    {
        // Depth-first search for the first button whose text contains the given text.
        return find(screen, AbstractButton.class, text);
    }

    /**
     * Presses the mouse on a cell of the table as a user does (the table draws its row buttons there).
     */
    static void clickCell(CompanySitesTable table, int row, int column)
    {
        // The events hit the centre of the cell, where the table draws its row buttons.
        Rectangle cell = table.getCellRect(row, column, false);
        // Pressed, released and clicked are sent in order; the release carries no button-down mask
        // because the button is already up.
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
            table.dispatchEvent(new MouseEvent(table, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_RELEASED ? 0 : MouseEvent.BUTTON1_DOWN_MASK,
                    cell.x + cell.width / 2, cell.y + cell.height / 2, 1, false, MouseEvent.BUTTON1));
        }
    }

    /**
     * Types the text one key at a time, as the keyboard does.
     */
    static void type(JTextComponent field, String text)
    {
        for (char c : text.toCharArray()) {
            // Each character is a separate insertion, so any length limit on the field applies as
            // the keys arrive.
            field.replaceSelection(String.valueOf(c));
        }
    }

    static String log()
    {
        // Reads the whole log; callers take a substring from a length recorded earlier.
        return Utility.getXml(new File(Demo.WORK, "ApAdapterLive.log").getPath());
    }

    /**
     * Runs the action on the Swing thread and answers the blocking dialog it opens (typing the
     * answer, if any, and pressing its first button); returns the dialog's message.
     */
    static String answer(Runnable action, String typed) throws Exception
    {
        // Polls up to 300 times at 100 ms intervals, about 30 seconds in all, for a showing modal
        // dialog.
        FutureTask<String> watcher = new FutureTask<String>(() ->
        {
            for (int i = 0; i < 300; i++) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && ((JDialog) window).isModal() && window.isShowing()) {
                        JOptionPane pane = find((JDialog) window, JOptionPane.class, null);
                        // The click runs on the event thread, which keeps dispatching events while
                        // the modal dialog blocks the action.
                        SwingUtilities.invokeLater(() ->
                        {
                            if (typed != null) {
                                find(pane, JTextField.class, null).setText(typed);
                            }
                            // The first button in the pane, such as OK, closes the dialog and lets
                            // the action return.
                            find(pane, AbstractButton.class, null).doClick();
                        });
                        // The message is read and returned as soon as the click is scheduled.
                        return String.valueOf(pane.getMessage());
                    }
                }
                Thread.sleep(100);
            }
            // Null when no modal dialog appears within the polling time.
            return null;
        });
        // The watcher starts before the action because the action blocks until the dialog is
        // closed.
        new Thread(watcher).start();
        edt(action);
        // Waits at most 30 seconds for the watcher's result.
        return watcher.get(30, TimeUnit.SECONDS);
    }

    static void edt(Runnable action) throws Exception
    {
        // Blocks until the action has run on the event thread; an exception the action throws
        // comes back wrapped in InvocationTargetException.
        SwingUtilities.invokeAndWait(action);
    }

    static <T> T find(Container root, Class<T> type, String text)
    {
        for (Component child : root.getComponents()) {
            // With text null, any instance of the type matches; otherwise only buttons whose text
            // contains it match. The search is depth-first in component order.
            if (type.isInstance(child) && (text == null || (child instanceof AbstractButton && ((AbstractButton) child).getText().contains(text)))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when nothing matches; callers dereference the result directly.
        return null;
    }
}
