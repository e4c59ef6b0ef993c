/*
 * Builds and runs an undecorated setup window whose layout comes from an XML file: the file is
 * shown as a page in an editor pane, and each Control entry in it creates a Swing component placed
 * at absolute pixel coordinates on that pane. The constructor first builds the bare pane, then the
 * controls, then fills them from the shared adapter.config and fills the company-site table from
 * adapter.config.sites. Site buttons edit that list in place or rebuild it from the companies the
 * adapter reports. saveConfiguration copies the controls back into adapter.config and has the
 * adapter save and reload it. The auto-update and tray-icon controls act at once rather than
 * waiting for a save, by writing AutoUpdate.cfg or changing the main window.
 */
package SelbeLia;

import AccuServerBase.Utility;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Every control field below stays null until loadFields finds a matching Control entry in the XML,
 * so each later use either checks for null or depends on the XML defining that control.
 */
public class ApPtConfig extends javax.swing.JFrame {
    /**
     * Shared owner of the configuration and services: config is read and written directly,
     * companyList is filled by getCompanies, and setupOpen is cleared when this window closes.
     */
    SelbeLia_2 adapter = null;
    javax.swing.JCheckBox preTestCheckBox = null;
    javax.swing.JCheckBox updateCustomersCheckBox = null;
    javax.swing.JScrollPane sitesScrollPane = null;
    CompanySitesTable companySitesTable = null;
    javax.swing.JButton setDefaultButton = null;
    javax.swing.JButton loadCompaniesButton = null;
    javax.swing.JButton addSiteButton = null;
    javax.swing.JButton removeSiteButton = null;    
    javax.swing.JTextField inventorySite = null;
    javax.swing.JTextField inventoryPath = null;
    javax.swing.JTextField salesAccount = null;    
    javax.swing.JTextField gratuityAccount = null;   
    javax.swing.JTextField cogsAccount = null;   
    javax.swing.JTextField inventoryAccount = null;
    javax.swing.JTextField adjustmentsAccount = null;
    javax.swing.JTextField accountsReceivableAccount = null;
    javax.swing.JTextField accountsPayableAccount = null;
    javax.swing.JTextField username = null;
    /**
     * Holds the yes and no live-accounting radio buttons, so selecting one clears the other; the
     * buttons are added later in loadFields.
     */
    javax.swing.ButtonGroup liveAccountingButtonGroup = new javax.swing.ButtonGroup();
    javax.swing.JRadioButton yesLiveAccountingButton = null;
    javax.swing.JRadioButton noLiveAccountingButton = null;
    javax.swing.ButtonGroup invoiceNumberButtonGroup = new javax.swing.ButtonGroup();
    javax.swing.JRadioButton noInvoiceButton = null;
    javax.swing.ButtonGroup paymentItemButtonGroup = new javax.swing.ButtonGroup();
    javax.swing.JPasswordField password = null;
    javax.swing.JRadioButton noPaymentButton = null;
    javax.swing.JPasswordField odbcPassword = null;
    javax.swing.JTextField odbcServer = null;
    javax.swing.JButton cancelButton = null;
    javax.swing.JButton exitButton = null;
    javax.swing.JCheckBox autoUpdateCheckBox = null;
    javax.swing.JCheckBox enableTrayIconCheckBox = null;
    javax.swing.JButton resetAutoUpdateButton = null;
        
	/**
	 * Default pixel widths for the five site-table columns; a ColumnWidthN entry in the XML
	 * overwrites entry N-1 before the widths are applied to the table.
	 */
	int[] companySitesColumnWidths = { 150, 150, 105, 450, 105 };

    /**
     * Plain Arial 12, created in loadFields and given to every control that method creates.
     */
    java.awt.Font font = null;
    int sourceX = 0;
    int sourceY = 0;
    /**
     * Window position and size, computed in loadFields from the Screen/Size element and reused for
     * the frame, main panel and editor pane.
     */
    int screenX = 0;
    int screenY = 0;
    int screenWide = 0;
    int screenHigh = 0;
    /**
     * Shows the XML page and is the parent of every control; controls are placed with setBounds,
     * so their positions are absolute pixels within the pane.
     */
    private javax.swing.JEditorPane htmlPane;
    public javax.swing.JPanel mainPanel;
    
    /**
     * The call order matters: initComponents creates mainPanel and htmlPane, which loadFields
     * needs; loadFields creates the controls, including the site table; only after that can
     * columns be set and values loaded into the controls.
     */
    public ApPtConfig(SelbeLia_2 parent,boolean modal) {
        adapter=parent;
        
        initComponents();
        
        // initComponents turns always-on-top on, and this switches it back off, so the setup
        // window can fall behind other windows.
        this.setAlwaysOnTop(false);
        
        // Reuses the main window's icon, so parent.textOut must already exist when this window is
        // built.
        this.setIconImage(parent.textOut.getIconImage());
                
        loadFields();
        // pack runs after loadFields has set preferred sizes from the XML, so the frame takes the
        // configured size rather than the 500-pixel defaults.
        pack();
        
        // The table exists only when the XML had a CompanySitesTable control; without it the table
        // steps are skipped.
        if (companySitesTable != null) {
            companySitesTable.setColumns();
            companySitesTable.getTableHeader().setReorderingAllowed(false);
        }
        loadCompanySitesTable();
        // Values are copied into the controls only now, after loadFields has created them; running
        // this earlier would find every field still null and fill nothing.
        loadScreenElements();
        
        //keybinding for escape key to close screen.
        getRootPane().registerKeyboardAction(new java.awt.event.ActionListener() {
            // Escape goes through close(), so adapter.setupOpen is cleared just as it is with the
            // Cancel button.
            public void actionPerformed(java.awt.event.ActionEvent e) {
                close();
            }
        }, javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
    /**
    * Close window method
    */       
    private void close()
    {
        // Disposes the frame, then clears adapter.setupOpen; Escape, Cancel and an Exit whose save
        // succeeds all end here.
        this.dispose();
        adapter.setupOpen = false;
    }
    /**
     * Copies current settings into whichever controls the XML created; an absent control is
     * skipped, and this screen then never reads or writes that setting. The tray checkbox shows
     * the inverse of config.noTrayIcon, and the auto-update checkbox shows the adapter's running
     * flag rather than a value in config.
     */
    private void loadScreenElements() {
        
        
        if (preTestCheckBox != null) {
            preTestCheckBox.setSelected(adapter.config.pretest);
        }
        if (autoUpdateCheckBox != null) {
            autoUpdateCheckBox.setSelected(adapter.autoUpdateActive);
        }
        if (enableTrayIconCheckBox != null) {
            enableTrayIconCheckBox.setSelected(!adapter.config.noTrayIcon);
        }
        if (adjustmentsAccount != null) {
            adjustmentsAccount.setText(adapter.config.inventoryAdjustmentsGlAccount);
        }
        if (salesAccount != null) {
            salesAccount.setText(adapter.config.salesAccount);
        }
        if (gratuityAccount != null) {
            gratuityAccount.setText(adapter.config.gratuityAccount);
        }
        if (cogsAccount != null) {
            cogsAccount.setText(adapter.config.cogsAccount);
        }
        if (inventoryAccount != null) {
            inventoryAccount.setText(adapter.config.inventoryAccount);
        }
        if (accountsReceivableAccount != null) {
            accountsReceivableAccount.setText(adapter.config.accountsReceivableAccount);
        }
        if (accountsPayableAccount != null) {
            accountsPayableAccount.setText(adapter.config.accountsPayableAccount);
        }
        if (username != null) {
            username.setText(adapter.config.userName);
        }
        if (password != null) {
            password.setText(adapter.config.password);
        }
        if (odbcPassword != null) {
            odbcPassword.setText(adapter.config.odbcPassword);
        }
        if (odbcServer != null) {
            odbcServer.setText(adapter.config.odbcServer);
        }
    }
    /**
     * Only swaps the reference; controls keep the values loaded from the previous adapter until
     * something reloads them.
     */
    public void setAdapter(SelbeLia_2 parent) {
        adapter = parent;
    }
    /**
     * Rebuilds the table's viewList as a new list holding the same Site objects, in the same
     * order, as adapter.config.sites, so table row i and config index i name one Site; setDefault
     * and removeCompanySite depend on that match. If config.sites is null, the old viewList is
     * kept. fireTableDataChanged makes the model re-read every row.
     */
    private void loadCompanySitesTable() {
        
        if (companySitesTable == null)
            return;        
        // Container.removeAll clears child components of the table, such as an active cell editor;
        // the rows themselves come from viewList.
        companySitesTable.removeAll();

        if (adapter.config.sites != null) {
            companySitesTable.viewList = new ArrayList<>();
            for (int count = 0; count < adapter.config.sites.size(); count++) {
                Site thisSite = adapter.config.sites.get(count);
                companySitesTable.viewList.add(thisSite);
            }
        }
        companySitesTable.model.fireTableDataChanged();
    }
    /**
     * adapter.getCompanies fills adapter.companyList, and the site list is then replaced with one
     * Site per company, built from its name, path and dbName with an empty third argument. Each
     * new Site is added to both config.sites and viewList, so the two lists share instances.
     * Example: two companies give exactly two rows, whatever the table held before.
     */
    public void loadCompaniesFromAccounting() {
        adapter.getCompanies();
        
        companySitesTable.removeAll();
        // Cleared in place, so other holders of adapter.config.sites see the same list; manually
        // added sites and any DEFAULT marking are lost here.
        adapter.config.sites.clear();
        companySitesTable.viewList = new ArrayList<>();
        
        for (int count=0;count<adapter.companyList.size();count++) {
            // Each companyList element is cast to AccountingCompany; an element of any other type
            // throws ClassCastException.
            AccountingCompany thisCompany = (AccountingCompany) adapter.companyList.get(count);
            Site site = new Site(thisCompany.name,thisCompany.path,"",thisCompany.dbName);
            adapter.config.sites.add(site);
            companySitesTable.viewList.add(site);
        }
        companySitesTable.model.fireTableDataChanged();  
    }    
    
    /**
     * Appends a blank Site to config, rebuilds the view from config, then scrolls to, selects and
     * opens an editor on the first column of the new last row. rowCount is read after the reload,
     * so rowCount-1 is the new row: with 3 sites before, rowCount is 4 and row 3 is edited.
     */
    public void addCompanySites() {

        Site newSite = new Site("","","","");

        adapter.config.sites.add(newSite);

        loadCompanySitesTable();
        
        int rowCount = companySitesTable.getRowCount();
        companySitesTable.scrollToBottom();
        companySitesTable.selectLastRow();
        companySitesTable.editCellAt(rowCount-1, 0);  //row, column
        companySitesTable.changeSelection(rowCount-1, 0, true, true);
        // Focus moves to the table so that typing goes straight into the editor opened above.
        companySitesTable.requestFocusInWindow();        
    }

    private void removeCompanySite() {

        // The selected row is used directly as an index into config.sites, which works because
        // rows mirror that list in order; the view is then rebuilt from config.
        int companySiteRow = companySitesTable.getSelectedRow();
        adapter.config.sites.remove(companySiteRow);
        loadCompanySitesTable();    
    }
    /**
     * Reads the Field children of the CompanySitesTable control: RowHeight sets the row height
     * from High, ColumnWidthN stores Wide into companySitesColumnWidths, and HeaderColor sets the
     * header background from Red, Green and Blue. Widths are applied once after the loop, so the
     * entries may appear in any order.
     */
    private void loadCompanySitesTableFields(String controlXml) {
        java.util.Vector controlsXml = Utility.getElementList("Field", controlXml);
        
        for (int i = 0; i < controlsXml.size(); i++) {
            String thisControlXml = (String) controlsXml.get(i);

            String type = Utility.getElement("Type", thisControlXml);
            int wide = Utility.getIntElement("Wide", thisControlXml);
            int high = Utility.getIntElement("High", thisControlXml);
            // RowHeight and HeaderColor are matched ignoring case, while the ColumnWidth prefix is
            // matched with startsWith and so must use exactly that case.
            if (type.compareToIgnoreCase("RowHeight") == 0)
                companySitesTable.setTableRowHeight(high);
            if (type.startsWith("ColumnWidth")) {
                // The 11 characters of the ColumnWidth prefix are stripped and the rest parsed:
                // ColumnWidth3 gives 3, stored at index 2. N must be 1 to 5 to fit the array, and
                // a missing or non-numeric suffix throws NumberFormatException.
                int colNumber = Integer.valueOf(type.substring(11)).intValue();
                colNumber = colNumber - 1;
                companySitesColumnWidths[colNumber] = wide;
            }
            if (type.compareToIgnoreCase("HeaderColor") == 0) {
                int red = Utility.getIntElement("Red", thisControlXml);
                int green = Utility.getIntElement("Green", thisControlXml);
                int blue = Utility.getIntElement("Blue", thisControlXml);

                java.awt.Color color = new java.awt.Color(red, green, blue);
                companySitesTable.setHeaderBackgroundColor(color);
            }
        }
        companySitesTable.setTableColumnWidth(companySitesColumnWidths);
        // invalidate and repaint make the new row height and column widths show without waiting
        // for another layout pass.
        this.invalidate();
        this.repaint();
    }    
    /**
     * Reads the XML named ApPtConfigScreen, sizes and places the window, loads the same file as
     * the editor pane's page, then walks every Control element and builds the matching component.
     * Types are matched ignoring case, and an unknown type creates nothing. The remove-site and
     * set-default buttons are linked to the table only if the CompanySitesTable entry came earlier
     * in the XML.
     */
    private void loadFields() {
        // Always true here, so the XML path is opened as a local file and Image entries are passed
        // to ImageIcon as file names.
        boolean useLocalFile = true;
        font = new java.awt.Font("Arial",java.awt.Font.PLAIN,12);
        setFont(font);
        
        String xmlPath = adapter.getTemplatePath("ApPtConfigScreen");
		String xml = Utility.getXml(xmlPath);

        String toolTipBackground = Utility.getElement("ToolTipBackground", xml);
        int red = Utility.getIntElement("Red", toolTipBackground);
        int green = Utility.getIntElement("Green", toolTipBackground);
        int blue = Utility.getIntElement("Blue", toolTipBackground);

        java.awt.Color toolTipBackgroundColor = new java.awt.Color(red, green, blue);
        
        // The border is optional: with no Border element the panel gets none; otherwise Thickness
        // gives the line width in pixels.
        String borderXml = Utility.getElement("Border",xml);
        if ((borderXml != null) && (borderXml.length() > 0)) {
            red = Utility.getIntElement("Red",borderXml);
            green = Utility.getIntElement("Green",borderXml );
            blue = Utility.getIntElement("Blue",borderXml );
            java.awt.Color borderColor = new java.awt.Color(red, green, blue);
            int thick = Utility.getIntElement("Thickness",borderXml);
            
            mainPanel.setBorder(new javax.swing.border.LineBorder(borderColor,thick));
        }
        //Screen size and position; "Center" centers the screen on that axis.
        String screenXml = Utility.getElement("Screen",xml);
        
        String sizeXml = Utility.getElement("Size",screenXml);
        screenWide = Utility.getIntElement("Wide",sizeXml);
        screenHigh = Utility.getIntElement("High",sizeXml);

        // X and Y are read from inside Size, next to Wide and High, rather than directly from
        // Screen.
        String xText = Utility.getElement("X",sizeXml);
        String yText = Utility.getElement("Y",sizeXml);
        java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
        java.awt.Dimension screenSize = toolkit.getScreenSize();
        // Centering example: on a 1920-pixel-wide screen with Wide 800, X becomes (1920-800)/2 =
        // 560. Any text other than Center is read as an integer position.
        if (xText.compareToIgnoreCase("Center") == 0) {
            screenX = (screenSize.width-screenWide)/2;
        } else {
            screenX = Utility.getIntElement("X",sizeXml);                    
        }
        if (yText.compareToIgnoreCase("Center") == 0) {
            screenY = (screenSize.height-screenHigh)/2;
        } else {
            screenY = Utility.getIntElement("Y",sizeXml);                    
        }

        // The same size goes to the frame, the panel and the pane, so the pack() in the
        // constructor keeps the configured size rather than the 500-pixel defaults from
        // initComponents.
        this.setBounds(screenX, screenY, screenWide, screenHigh);
        this.setPreferredSize(new java.awt.Dimension(screenWide,screenHigh));
        mainPanel.setPreferredSize(new java.awt.Dimension(screenWide,screenHigh));
        htmlPane.setBounds(0,0,screenWide,screenHigh);
        htmlPane.setPreferredSize(new java.awt.Dimension(screenWide,screenHigh));
        htmlPane.setEditable(false);
        
        try {
            // The file that lists the controls is also shown as the pane's page, so the page
            // content is drawn beneath the controls added below.
            if (useLocalFile) {
                File file = new File(xmlPath);
                URI uri = file.toURI();
                htmlPane.setPage(uri.toURL());
            } else {
                URL url = new URL(xmlPath);
                htmlPane.setPage(url);
            }
            htmlPane.revalidate();
        } catch (Exception ex) {
            // A page that fails to load is only logged through the adapter; the controls are still
            // built on the empty pane.
            adapter.addToLog(ex);
        }
        java.util.Vector controlsXml = Utility.getElementList("Control", xml);
        
        int len = controlsXml.size();
        for (int i = 0; i < len; i++) {
            String thisControlXml = (String) controlsXml.get(i);
            
            String type = Utility.getElement("Type", thisControlXml);
            int xPos = Utility.getIntElement("X", thisControlXml);
            int yPos = Utility.getIntElement("Y", thisControlXml);
            int wide = Utility.getIntElement("Wide", thisControlXml);
            int high = Utility.getIntElement("High",thisControlXml);
            // Html text, when present, is wrapped in html tags so that Swing renders it as HTML
            // inside the control.
            String fieldHtml = Utility.getElement("Html",thisControlXml);
            String toolTipText = Utility.getElement("ToolTip",thisControlXml);
            if (type.compareToIgnoreCase("PreTestCheckBox") == 0) {
                String imageName = Utility.getElement("Image", thisControlXml);
                // With an Image entry the checkbox uses that image as its icon and CheckedImage,
                // when given, as its selected icon; without one a plain checkbox is built.
                if ((imageName != null) && (imageName.length() > 0)) {
                    if (useLocalFile) {
                        preTestCheckBox = new javax.swing.JCheckBox(new javax.swing.ImageIcon(imageName));
                    }
                    String checkedImageName = Utility.getElement("CheckedImage", thisControlXml);
                    if ((checkedImageName != null) && (checkedImageName.length() > 0))
                        preTestCheckBox.setSelectedIcon(new javax.swing.ImageIcon(checkedImageName));
                } else {
                    preTestCheckBox = new javax.swing.JCheckBox();
                }
                
                // TextHorizontalAlign and TextVerticalAlign set where the text sits relative to
                // the icon; any other value leaves Swing's default position.
                String align = Utility.getElement("TextHorizontalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Left") == 0)
                    preTestCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
                if (align.compareToIgnoreCase("Right") == 0)
                    preTestCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);                
                if (align.compareToIgnoreCase("Center") == 0)
                    preTestCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
                align = Utility.getElement("TextVerticalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Top") == 0)
                    preTestCheckBox.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
                if (align.compareToIgnoreCase("Bottom") == 0)
                    preTestCheckBox.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);                
                if (align.compareToIgnoreCase("Center") == 0)
                    preTestCheckBox.setVerticalTextPosition(javax.swing.SwingConstants.CENTER);    
               
                htmlPane.add(preTestCheckBox);
                if (toolTipText != null)
                    preTestCheckBox.setToolTipText(toolTipText);
				preTestCheckBox.setFont(font);
				// No fill and no border, so the page drawn in the pane shows through around the
				// checkbox.
				preTestCheckBox.setContentAreaFilled(false);
				preTestCheckBox.setBorder(null);                    
                preTestCheckBox.setBounds(xPos, yPos, wide, high);  
                if ((fieldHtml != null) && (fieldHtml.length() > 0)) {
                    preTestCheckBox.setText("<html>" + fieldHtml + "</html>");
                }                
            } else
            if (type.compareToIgnoreCase("UpdateCustomersCheckBox") == 0) {
                String imageName = Utility.getElement("Image", thisControlXml);
                if ((imageName != null) && (imageName.length() > 0)) {
                    if (useLocalFile)
                        updateCustomersCheckBox = new javax.swing.JCheckBox(new javax.swing.ImageIcon(imageName));
                    String checkedImageName = Utility.getElement("CheckedImage", thisControlXml);
                    if ((checkedImageName != null) && (checkedImageName.length() > 0))
                        updateCustomersCheckBox.setSelectedIcon(new javax.swing.ImageIcon(checkedImageName));
                } else {
                    updateCustomersCheckBox = new javax.swing.JCheckBox();
                }
                
                String align = Utility.getElement("TextHorizontalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Left") == 0)
                    updateCustomersCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
                if (align.compareToIgnoreCase("Right") == 0)
                    updateCustomersCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);                
                if (align.compareToIgnoreCase("Center") == 0)
                    updateCustomersCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
                align = Utility.getElement("TextVerticalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Top") == 0)
                    updateCustomersCheckBox.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
                if (align.compareToIgnoreCase("Bottom") == 0)
                    updateCustomersCheckBox.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);                
                if (align.compareToIgnoreCase("Center") == 0)
                    updateCustomersCheckBox.setVerticalTextPosition(javax.swing.SwingConstants.CENTER);    
               
                htmlPane.add(updateCustomersCheckBox);
                if (toolTipText != null)
                    updateCustomersCheckBox.setToolTipText(toolTipText);
				updateCustomersCheckBox.setFont(font);
				updateCustomersCheckBox.setContentAreaFilled(false);
				updateCustomersCheckBox.setBorder(null);                    
                updateCustomersCheckBox.setBounds(xPos, yPos, wide, high);  
                if ((fieldHtml != null) && (fieldHtml.length() > 0)) {
                    updateCustomersCheckBox.setText("<html>" + fieldHtml + "</html>");
                }                
            } else
            if (type.compareToIgnoreCase("CompanySitesTable") == 0) {
                // The table is wrapped in a scroll pane, and the scroll pane, not the table, is
                // placed on the pane at the control's bounds. makeModel runs before the Field
                // entries are applied, and those entries set the row height, column widths and
                // header colour on the table.
                companySitesTable = new CompanySitesTable(this);
                sitesScrollPane = new javax.swing.JScrollPane(companySitesTable);
                
                htmlPane.add(sitesScrollPane);
                if (toolTipText != null)
                    companySitesTable.setToolTipText(toolTipText);
                companySitesTable.setFont(font);
                
                sitesScrollPane.setBounds(xPos, yPos, wide, high);                
                companySitesTable.makeModel();
                companySitesTable.repaint();
                loadCompanySitesTableFields(thisControlXml);
            } 
            // The table is given this button through setRemoveButton only when the table control
            // appeared earlier in the XML.
            if (type.compareToIgnoreCase("RemoveSiteButton") == 0) {
                String imageName = Utility.getElement("Image", thisControlXml);
                if ((imageName != null) && (imageName.length() > 0)) {
                    if (useLocalFile) 
                        removeSiteButton = new javax.swing.JButton(new javax.swing.ImageIcon(imageName));
                } else {
                    removeSiteButton = new javax.swing.JButton();
                }
                
                if (toolTipText != null)
                    removeSiteButton.setToolTipText(toolTipText);
				removeSiteButton.setFont(font);
                if ((fieldHtml != null) && (fieldHtml.length() > 0)) {
                    removeSiteButton.setText("<html>" + fieldHtml + "</html>");
                }
                removeSiteButton.setBounds(xPos, yPos, wide, high);
                removeSiteButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        removeCompanySite();
                    }
                });
                if (companySitesTable != null)
                    companySitesTable.setRemoveButton(removeSiteButton);
            }        
            // Like the remove button, this one reaches the table through setPathButton only when
            // the table already exists.
            if (type.compareToIgnoreCase("SetDefaultButton") == 0) {
                String imageName = Utility.getElement("Image", thisControlXml);
                if ((imageName != null) && (imageName.length() > 0)) {
                    if (useLocalFile) 
                        setDefaultButton = new javax.swing.JButton(new javax.swing.ImageIcon(imageName));
                } else {
                    setDefaultButton = new javax.swing.JButton();
                }
                if (toolTipText != null)
                    setDefaultButton.setToolTipText(toolTipText);
				setDefaultButton.setFont(font);
                if ((fieldHtml != null) && (fieldHtml.length() > 0)) {
                    setDefaultButton.setText("<html>" + fieldHtml + "</html>");
                }
                setDefaultButton.setBounds(xPos, yPos, wide, high);
                setDefaultButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        setDefault();
                    }
                });
                if (companySitesTable != null)
                    companySitesTable.setPathButton(setDefaultButton);
            }
            if (type.compareToIgnoreCase("LoadCompanies") == 0) {
                String imageName = Utility.getElement("Image", thisControlXml);
                if ((imageName != null) && (imageName.length() > 0)) {
                    if (useLocalFile) 
                        loadCompaniesButton = new javax.swing.JButton(new javax.swing.ImageIcon(imageName));
                } else {
                    loadCompaniesButton = new javax.swing.JButton();
                }
                
                if (toolTipText != null)
                    loadCompaniesButton.setToolTipText(toolTipText);
                htmlPane.add(loadCompaniesButton);
				loadCompaniesButton.setFont(font);
                if ((fieldHtml != null) && (fieldHtml.length() > 0)) {
                    loadCompaniesButton.setText("<html>" + fieldHtml + "</html>");
                }                  
                loadCompaniesButton.setBounds(xPos, yPos, wide, high);   
                loadCompaniesButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        loadCompaniesFromAccounting();
                    }
                });             
			}
            // Always a plain button; no Image entry is read for this type.
            if (type.compareToIgnoreCase("AddSite") == 0) {
                addSiteButton = new javax.swing.JButton();
                if (toolTipText != null)
                    addSiteButton.setToolTipText(toolTipText);
                htmlPane.add(addSiteButton);
				addSiteButton.setFont(font);
                if ((fieldHtml != null) && (fieldHtml.length() > 0)) {
                    addSiteButton.setText("<html>" + fieldHtml + "</html>");
                }
                addSiteButton.setBounds(xPos, yPos, wide, high);
                addSiteButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        addCompanySites();
                    }
                });
            } else
            if (type.compareToIgnoreCase("InventorySite") == 0) {
                inventorySite = new javax.swing.JTextField();
                htmlPane.add(inventorySite);
                if (toolTipText != null)
                    inventorySite.setToolTipText(toolTipText);
				inventorySite.setFont(font);
				inventorySite.setBorder(null);
                inventorySite.setBounds(xPos, yPos, wide, high);
                // Display-only: the user cannot edit it, and saveConfiguration does not read it.
                inventorySite.setEditable(false);
            } else
            if (type.compareToIgnoreCase("AdjustmentsAccount") == 0) {
                adjustmentsAccount = new javax.swing.JTextField();
                htmlPane.add(adjustmentsAccount);
                if (toolTipText != null)
                    adjustmentsAccount.setToolTipText(toolTipText);
				adjustmentsAccount.setFont(font);
				adjustmentsAccount.setBorder(null);
                adjustmentsAccount.setBounds(xPos, yPos, wide, high);
				// Selecting all is deferred with invokeLater so it runs after the focus change has
				// been fully handled; a mouse click that gives focus would otherwise place the
				// caret and clear the selection. The other text fields below use the same pattern.
				adjustmentsAccount.addFocusListener(new java.awt.event.FocusAdapter() {
					public void focusGained(java.awt.event.FocusEvent evt) {
						javax.swing.SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								adjustmentsAccount.selectAll();
							}
						});
					}
				});
            } else
            if (type.compareToIgnoreCase("SalesAccount") == 0) {
                salesAccount = new javax.swing.JTextField();
                htmlPane.add(salesAccount);
                if (toolTipText != null)
                    salesAccount.setToolTipText(toolTipText);
				salesAccount.setFont(font);
				salesAccount.setBorder(null);
                salesAccount.setBounds(xPos, yPos, wide, high);    
                salesAccount.addFocusListener(new java.awt.event.FocusAdapter() {
					public void focusGained(java.awt.event.FocusEvent evt) {
						javax.swing.SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								salesAccount.selectAll();
							}
						});
					}
				});
            } else
            if (type.compareToIgnoreCase("GratuityAccount") == 0) {
                gratuityAccount = new javax.swing.JTextField();
                htmlPane.add(gratuityAccount);
                if (toolTipText != null)
                    gratuityAccount.setToolTipText(toolTipText);
				gratuityAccount.setFont(font);
				gratuityAccount.setBorder(null);
                gratuityAccount.setBounds(xPos, yPos, wide, high);     
				gratuityAccount.addFocusListener(new java.awt.event.FocusAdapter() {
					public void focusGained(java.awt.event.FocusEvent evt) {
						javax.swing.SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								gratuityAccount.selectAll();
							}
						});
					}
				});				
            } else if (type.compareToIgnoreCase("CogsAccount") == 0) {
                cogsAccount = new javax.swing.JTextField();
                htmlPane.add(cogsAccount);
                if (toolTipText != null)
                    cogsAccount.setToolTipText(toolTipText);
				cogsAccount.setFont(font);
				cogsAccount.setBorder(null);
                cogsAccount.setBounds(xPos, yPos, wide, high); 
				cogsAccount.addFocusListener(new java.awt.event.FocusAdapter() {
					public void focusGained(java.awt.event.FocusEvent evt) {
						javax.swing.SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								cogsAccount.selectAll();
							}
						});
					}
				});               
            } else
            if (type.compareToIgnoreCase("InventoryAccount") == 0) {
                inventoryAccount = new javax.swing.JTextField();
                htmlPane.add(inventoryAccount);
                if (toolTipText != null)
                    inventoryAccount.setToolTipText(toolTipText);
				inventoryAccount.setFont(font);
				inventoryAccount.setBorder(null);
                inventoryAccount.setBounds(xPos, yPos, wide, high);
				inventoryAccount.addFocusListener(new java.awt.event.FocusAdapter() {
					public void focusGained(java.awt.event.FocusEvent evt) {
						javax.swing.SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								inventoryAccount.selectAll();
							}
						});
					}
				});				
            } else if (type.compareToIgnoreCase("ArAccount") == 0) {
                accountsReceivableAccount = new javax.swing.JTextField();
                // The AR and AP fields are filled from config when created and filled again by
                // loadScreenElements.
                accountsReceivableAccount.setText(adapter.config.accountsReceivableAccount);
                htmlPane.add(accountsReceivableAccount);
                if (toolTipText != null)
                    accountsReceivableAccount.setToolTipText(toolTipText);
				accountsReceivableAccount.setFont(font);
				accountsReceivableAccount.setBorder(null);
                accountsReceivableAccount.setBounds(xPos, yPos, wide, high);
				accountsReceivableAccount.addFocusListener(new java.awt.event.FocusAdapter() {
					public void focusGained(java.awt.event.FocusEvent evt) {
						javax.swing.SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								accountsReceivableAccount.selectAll();
							}
						});
					}
				});                
            } else if (type.compareToIgnoreCase("ApAccount") == 0) {
                accountsPayableAccount = new javax.swing.JTextField();
                accountsPayableAccount.setText(adapter.config.accountsPayableAccount);
                htmlPane.add(accountsPayableAccount);
                if (toolTipText != null)
                    accountsPayableAccount.setToolTipText(toolTipText);
				accountsPayableAccount.setFont(font);
				accountsPayableAccount.setBorder(null);
                accountsPayableAccount.setBounds(xPos, yPos, wide, high);
				accountsPayableAccount.addFocusListener(new java.awt.event.FocusAdapter() {
					public void focusGained(java.awt.event.FocusEvent evt) {
						javax.swing.SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								accountsPayableAccount.selectAll();
							}
						});
					}
				});                   
            } else if (type.compareToIgnoreCase("YesLiveAccountingButton") == 0) {
                    // Joined to liveAccountingButtonGroup with the matching no button, so at most
                    // one of the pair can be selected.
                    yesLiveAccountingButton = new javax.swing.JRadioButton();
                    String align = Utility.getElement("TextHorizontalAlign", thisControlXml);
                    if (align.compareToIgnoreCase("Left") == 0)
                        yesLiveAccountingButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
                    if (align.compareToIgnoreCase("Right") == 0)
                        yesLiveAccountingButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);                
                    if (align.compareToIgnoreCase("Center") == 0)
                        yesLiveAccountingButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
                    align = Utility.getElement("TextVerticalAlign", thisControlXml);
                    if (align.compareToIgnoreCase("Top") == 0)
                        yesLiveAccountingButton.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
                    if (align.compareToIgnoreCase("Bottom") == 0)
                        yesLiveAccountingButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);                
                    if (align.compareToIgnoreCase("Center") == 0)
                        yesLiveAccountingButton.setVerticalTextPosition(javax.swing.SwingConstants.CENTER);
                    
                    liveAccountingButtonGroup.add(yesLiveAccountingButton);
                    htmlPane.add(yesLiveAccountingButton);
					yesLiveAccountingButton.setFont(font);
					yesLiveAccountingButton.setContentAreaFilled(false);
					yesLiveAccountingButton.setBorder(null);  
                    if ((fieldHtml != null) && (fieldHtml.length() > 0)) {
                        yesLiveAccountingButton.setText("<html>" + fieldHtml + "</html>");
                    }                    
                    yesLiveAccountingButton.setBounds(xPos, yPos, wide, high);                    
            } else if (type.compareToIgnoreCase("NoLiveAccountingButton") == 0) {
                    noLiveAccountingButton = new javax.swing.JRadioButton();
                    String align = Utility.getElement("TextHorizontalAlign", thisControlXml);
                    if (align.compareToIgnoreCase("Left") == 0)
                        noLiveAccountingButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
                    if (align.compareToIgnoreCase("Right") == 0)
                        noLiveAccountingButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);                
                    if (align.compareToIgnoreCase("Center") == 0)
                        noLiveAccountingButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
                    align = Utility.getElement("TextVerticalAlign", thisControlXml);
                    if (align.compareToIgnoreCase("Top") == 0)
                        noLiveAccountingButton.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
                    if (align.compareToIgnoreCase("Bottom") == 0)
                        noLiveAccountingButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);                
                    if (align.compareToIgnoreCase("Center") == 0)
                        noLiveAccountingButton.setVerticalTextPosition(javax.swing.SwingConstants.CENTER);
                    
                    liveAccountingButtonGroup.add(noLiveAccountingButton);
                    htmlPane.add(noLiveAccountingButton);
					noLiveAccountingButton.setFont(font);
					noLiveAccountingButton.setContentAreaFilled(false);
					noLiveAccountingButton.setBorder(null);  
                    if ((fieldHtml != null) && (fieldHtml.length() > 0)) {
                        noLiveAccountingButton.setText("<html>" + fieldHtml + "</html>");
                    }                    
                    noLiveAccountingButton.setBounds(xPos, yPos, wide, high);                    
            } else
            if (type.compareToIgnoreCase("UserName") == 0) {
                username = new javax.swing.JTextField();
                htmlPane.add(username);
                if (toolTipText != null)
                    username.setToolTipText(toolTipText);
				username.setFont(font);
				username.setBorder(null);
                username.setBounds(xPos, yPos, wide, high);
                username.addFocusListener(new java.awt.event.FocusAdapter() {
					public void focusGained(java.awt.event.FocusEvent evt) {
						javax.swing.SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								username.selectAll();
							}
						});
					}
				});            
            } else if (type.compareToIgnoreCase("Password") == 0) {
                // A JPasswordField masks the typed characters; saveConfiguration copies its text
                // into config.password.
                password = new javax.swing.JPasswordField();
                htmlPane.add(password);
                if (toolTipText != null)
                    password.setToolTipText(toolTipText);
				password.setFont(font);
				password.setBorder(null);
                password.setBounds(xPos, yPos, wide, high);
                password.addFocusListener(new java.awt.event.FocusAdapter() {
					public void focusGained(java.awt.event.FocusEvent evt) {
						javax.swing.SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								password.selectAll();
							}
						});
					}
				});            
            } else if (type.compareToIgnoreCase("ODBCPassword") == 0) {
                odbcPassword = new javax.swing.JPasswordField();
                htmlPane.add(odbcPassword);
                if (toolTipText != null)
                    odbcPassword.setToolTipText(toolTipText);
                odbcPassword.setFont(font);
                odbcPassword.setBorder(null);
                odbcPassword.setBounds(xPos, yPos, wide, high);
                odbcPassword.addFocusListener(new java.awt.event.FocusAdapter() {
                    public void focusGained(java.awt.event.FocusEvent evt) {
                        javax.swing.SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                odbcPassword.selectAll();
                            }
                        });
                    }
                });
                
                // Document filter restricting the odbc password to 8 characters
                ((javax.swing.text.AbstractDocument) odbcPassword.getDocument()).setDocumentFilter(new javax.swing.text.DocumentFilter() {
                    // Maximum number of characters the ODBC password field accepts.
                    private int limit = 8;
                    @Override
                    public void insertString(javax.swing.text.DocumentFilter.FilterBypass fb, int offset,
                            String string, javax.swing.text.AttributeSet attr) throws javax.swing.text.BadLocationException {
                        // Plain inserts are accepted only if the result stays within the limit:
                        // with 7 characters present, one more is accepted, while two are dropped
                        // without a message.
                        if ((fb.getDocument().getLength() + string.length()) <= limit) {
                            super.insertString(fb, offset, string, attr);
                        }
                    }

                    @Override
                    public void replace(javax.swing.text.DocumentFilter.FilterBypass fb, int offset, int length, String text, javax.swing.text.AttributeSet attrs) throws javax.swing.text.BadLocationException {
                        // Typing arrives here as a one-character replace; text longer than one
                        // character is treated as a paste, and an over-limit paste shows a message
                        // while an over-limit keystroke is silently dropped. Example: 6 characters
                        // with 2 selected, pasting 4 gives 6-2+4 = 8 and is accepted; pasting 5
                        // gives 9 and is rejected with the message. An empty replacement, as when
                        // deleting, always fits.
                        if (text.length() > 1) {
                            if (((fb.getDocument().getLength() - length) + text.length()) <= limit) {
                                super.replace(fb, offset, length, text, attrs);
                            } else {
                                adapter.showMessageDialog("Pasted odbc password is longer than 8 charecters");
                            }
                        } else {
                            if (((fb.getDocument().getLength() - length) + text.length()) <= limit) {
                                super.replace(fb, offset, length, text, attrs);
                            }
                        } 
                    }
                });
            } else if (type.compareToIgnoreCase("ODBCServer") == 0) {
                odbcServer = new javax.swing.JTextField();
                htmlPane.add(odbcServer);
                if (toolTipText != null)
                    odbcServer.setToolTipText(toolTipText);
                odbcServer.setFont(font);
                odbcServer.setBorder(null);
                odbcServer.setBounds(xPos, yPos, wide, high);
                odbcServer.addFocusListener(new java.awt.event.FocusAdapter() {
                    public void focusGained(java.awt.event.FocusEvent evt) {
                        javax.swing.SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                odbcServer.selectAll();
                            }
                        });
                    }
                });
            } else if (type.compareToIgnoreCase("NoInvoiceNumberButton") == 0) {
                    // Alone in invoiceNumberButtonGroup, so once selected it cannot be cleared by
                    // clicking another button of the same group.
                    noInvoiceButton = new javax.swing.JRadioButton();
                    String align = Utility.getElement("TextHorizontalAlign", thisControlXml);
                    if (align.compareToIgnoreCase("Left") == 0)
                        noInvoiceButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
                    if (align.compareToIgnoreCase("Right") == 0)
                        noInvoiceButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);                
                    if (align.compareToIgnoreCase("Center") == 0)
                        noInvoiceButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
                    align = Utility.getElement("TextVerticalAlign", thisControlXml);
                    if (align.compareToIgnoreCase("Top") == 0)
                        noInvoiceButton.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
                    if (align.compareToIgnoreCase("Bottom") == 0)
                        noInvoiceButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);                
                    if (align.compareToIgnoreCase("Center") == 0)
                        noInvoiceButton.setVerticalTextPosition(javax.swing.SwingConstants.CENTER);
                    
                    invoiceNumberButtonGroup.add(noInvoiceButton);
                    htmlPane.add(noInvoiceButton);
					noInvoiceButton.setFont(font);
					noInvoiceButton.setContentAreaFilled(false);
					noInvoiceButton.setBorder(null);  
                    if ((fieldHtml != null) && (fieldHtml.length() > 0)) {
                        noInvoiceButton.setText("<html>" + fieldHtml + "</html>");
                    }                    
                    noInvoiceButton.setBounds(xPos, yPos, wide, high);                    
            } else if (type.compareToIgnoreCase("NoPaymentItemButton") == 0) {
                    noPaymentButton = new javax.swing.JRadioButton();
                    String align = Utility.getElement("TextHorizontalAlign", thisControlXml);
                    if (align.compareToIgnoreCase("Left") == 0)
                        noPaymentButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
                    if (align.compareToIgnoreCase("Right") == 0)
                        noPaymentButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);                
                    if (align.compareToIgnoreCase("Center") == 0)
                        noPaymentButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
                    align = Utility.getElement("TextVerticalAlign", thisControlXml);
                    if (align.compareToIgnoreCase("Top") == 0)
                        noPaymentButton.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
                    if (align.compareToIgnoreCase("Bottom") == 0)
                        noPaymentButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);                
                    if (align.compareToIgnoreCase("Center") == 0)
                        noPaymentButton.setVerticalTextPosition(javax.swing.SwingConstants.CENTER);
                    
                    paymentItemButtonGroup.add(noPaymentButton);
                    htmlPane.add(noPaymentButton);
					noPaymentButton.setFont(font);
					noPaymentButton.setContentAreaFilled(false);
					noPaymentButton.setBorder(null);  
                    if ((fieldHtml != null) && (fieldHtml.length() > 0)) {
                        noPaymentButton.setText("<html>" + fieldHtml + "</html>");
                    }                    
                    noPaymentButton.setBounds(xPos, yPos, wide, high);                    
            } else       
            if (type.compareToIgnoreCase("Cancel") == 0) {
                String imageName = Utility.getElement("Image", thisControlXml);
                if ((imageName != null) && (imageName.length() > 0)) {
                    if (useLocalFile) 
                        cancelButton = new javax.swing.JButton(new javax.swing.ImageIcon(imageName));
                } else {
                    cancelButton = new javax.swing.JButton();
                }
                
                htmlPane.add(cancelButton);
                if (toolTipText != null)
                    cancelButton.setToolTipText(toolTipText);
				cancelButton.setFont(font);
                if ((fieldHtml != null) && (fieldHtml.length() > 0)) {
                    cancelButton.setText("<html>" + fieldHtml + "</html>");
                }                  
                cancelButton.setBounds(xPos, yPos, wide, high);           
                cancelButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        close();
                    }
                });
            } else
            if (type.compareToIgnoreCase("ODBCTest") == 0) {
                // Saves first, so the connection test uses the values now on screen; the test runs
                // whether or not saveConfiguration returned true.
                javax.swing.JButton odbcTestButton = new javax.swing.JButton();
                htmlPane.add(odbcTestButton);
                if (toolTipText != null)
                    odbcTestButton.setToolTipText(toolTipText);
				odbcTestButton.setFont(font);
                if ((fieldHtml != null) && (fieldHtml.length() > 0)) {
                    odbcTestButton.setText("<html>" + fieldHtml + "</html>");
                }                  
                odbcTestButton.setBounds(xPos, yPos, wide, high);           
                odbcTestButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        saveConfiguration();
                        adapter.testOdbcConnection();
                    }
                });
			} else
            if (type.compareToIgnoreCase("ConnectionSetup") == 0) {
                // Hands the work to the main window's connection setup and does not save or reload
                // anything here.
                javax.swing.JButton connectionSetupBtn = new javax.swing.JButton();
                htmlPane.add(connectionSetupBtn);
                if (toolTipText != null)
                    connectionSetupBtn.setToolTipText(toolTipText);
				connectionSetupBtn.setFont(font);
                if ((fieldHtml != null) && (fieldHtml.length() > 0)) {
                    connectionSetupBtn.setText("<html>" + fieldHtml + "</html>");
                }                  
                connectionSetupBtn.setBounds(xPos, yPos, wide, high);           
                connectionSetupBtn.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        adapter.textOut.doConnectionSetup();
                    }
                });
			} else
            if (type.compareToIgnoreCase("ExitButton") == 0) {
                String imageName = Utility.getElement("Image", thisControlXml);
                if ((imageName != null) && (imageName.length() > 0)) {
                    if (useLocalFile) 
                        exitButton = new javax.swing.JButton(new javax.swing.ImageIcon(imageName));
                } else {
                    exitButton = new javax.swing.JButton();
                }
                
                htmlPane.add(exitButton);
                if (toolTipText != null)
                    exitButton.setToolTipText(toolTipText);
				exitButton.setFont(font);
                if ((fieldHtml != null) && (fieldHtml.length() > 0)) {
                    exitButton.setText("<html>" + fieldHtml + "</html>");
                }                  
                exitButton.setBounds(xPos, yPos, wide, high);           
                exitButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        // Closes only when saveConfiguration returns true, so a missing default
                        // site keeps the window open after the warning.
                        if (saveConfiguration())
                            close();
                    }
                });
            } else 
            if (type.compareToIgnoreCase("Label") == 0) {
                // One label is built per Label entry, and none is kept in a field, so labels
                // cannot be changed later.
                javax.swing.JLabel label = new javax.swing.JLabel();
                htmlPane.add(label);
                if (toolTipText != null)
                    label.setToolTipText(toolTipText);
				label.setFont(font);
				label.setBorder(null);
                label.setBounds(xPos, yPos, wide, high);
                if ((fieldHtml != null) && (fieldHtml.length() > 0)) {
                    label.setText("<html>" + fieldHtml + "</html>");
                }
            } else if (type.compareToIgnoreCase("EnableTrayIconCheckBox") == 0) {
                enableTrayIconCheckBox = new javax.swing.JCheckBox();
                
                String align = Utility.getElement("TextHorizontalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Left") == 0)
                    enableTrayIconCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
                if (align.compareToIgnoreCase("Right") == 0)
                    enableTrayIconCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);                
                if (align.compareToIgnoreCase("Center") == 0)
                    enableTrayIconCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
                align = Utility.getElement("TextVerticalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Top") == 0)
                    enableTrayIconCheckBox.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
                if (align.compareToIgnoreCase("Bottom") == 0)
                    enableTrayIconCheckBox.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);                
                if (align.compareToIgnoreCase("Center") == 0)
                    enableTrayIconCheckBox.setVerticalTextPosition(javax.swing.SwingConstants.CENTER);                    
                htmlPane.add(enableTrayIconCheckBox);
                if (toolTipText != null)
                    enableTrayIconCheckBox.setToolTipText(toolTipText);
                enableTrayIconCheckBox.setFont(font);
                enableTrayIconCheckBox.setContentAreaFilled(false);
                enableTrayIconCheckBox.setBorder(null);
                enableTrayIconCheckBox.setBounds(xPos, yPos, wide, high);
                if ((fieldHtml != null) && (fieldHtml.length() > 0)) {
                    enableTrayIconCheckBox.setText("<html>" + fieldHtml + "</html>");
                }
                // Acts immediately and only sets adapter.config.noTrayIcon in memory; this
                // listener does not save the configuration.
                enableTrayIconCheckBox.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        adapter.config.noTrayIcon = !enableTrayIconCheckBox.isSelected();
                        // Checked: a tray icon is created and the main window's close listener is
                        // removed. Unchecked: the main window stops closing by default and uses
                        // the adapter's close listener instead, takes an image read from a jar as
                        // its icon, loses the tray icon and is shown, so it stays reachable
                        // without a tray.
                        if (enableTrayIconCheckBox.isSelected()) {
                            adapter.textOut.makeTrayIcon();
                            adapter.textOut.removeWindowListener(adapter.onWindowCloseEventListener);
                        } else {
                            adapter.textOut.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
                            adapter.textOut.addWindowListener(adapter.onWindowCloseEventListener);
                            java.awt.image.BufferedImage image = adapter.textOut.readImageFromJar("ApAdapterLive.jar", "AccuPOS.png");
                            adapter.textOut.setIconImage(image);
                            adapter.textOut.removeTrayIcon();
                            adapter.textOut.setVisible(true);
                        }
                    }
                });
            } else if (type.compareToIgnoreCase("AutoUpdateCheckBox") == 0) {
                autoUpdateCheckBox = new javax.swing.JCheckBox();
                
                String align = Utility.getElement("TextHorizontalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Left") == 0)
                    autoUpdateCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
                if (align.compareToIgnoreCase("Right") == 0)
                    autoUpdateCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);                
                if (align.compareToIgnoreCase("Center") == 0)
                    autoUpdateCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
                align = Utility.getElement("TextVerticalAlign", thisControlXml);
                if (align.compareToIgnoreCase("Top") == 0)
                    autoUpdateCheckBox.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
                if (align.compareToIgnoreCase("Bottom") == 0)
                    autoUpdateCheckBox.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);                
                if (align.compareToIgnoreCase("Center") == 0)
                    autoUpdateCheckBox.setVerticalTextPosition(javax.swing.SwingConstants.CENTER);                    
                htmlPane.add(autoUpdateCheckBox);
                if (toolTipText != null)
                    autoUpdateCheckBox.setToolTipText(toolTipText);
                autoUpdateCheckBox.setFont(font);
                autoUpdateCheckBox.setContentAreaFilled(false);
                autoUpdateCheckBox.setBorder(null);
                autoUpdateCheckBox.setBounds(xPos, yPos, wide, high);
                if ((fieldHtml != null) && (fieldHtml.length() > 0)) {
                    autoUpdateCheckBox.setText("<html>" + fieldHtml + "</html>");
                }
                autoUpdateCheckBox.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        // Starts or stops the adapter's auto update before anything is written, so
                        // the running state changes even if the file write below fails.
                        if (autoUpdateCheckBox.isSelected()) {
                            adapter.startAutoUpdate();
                        } else {
                            adapter.stopAutoUpdate();
                        }
                        
                        //Save configuration
                        String configXml = Utility.getXml("AutoUpdate.cfg");

                        if (configXml != null && !configXml.isEmpty()) {
                            // The file text is edited by swapping the tag holding the opposite
                            // value: checking the box turns
                            // <autoUpdateActive>false</autoUpdateActive> into the true form, and
                            // the rest of the file, including the timestamp, is kept. If that
                            // exact tag is absent, the text is written back unchanged.
                            configXml = configXml.replace("<autoUpdateActive>"+!autoUpdateCheckBox.isSelected()+"</autoUpdateActive>",
                                    "<autoUpdateActive>"+autoUpdateCheckBox.isSelected()+"</autoUpdateActive>");
                        } else {
                            // With no existing content, a fresh file is written holding the fixed
                            // starting timestamp and the new state.
                            configXml = "<timestampModifedFrom>1999-12-31 00:00:00.000</timestampModifedFrom>\r\n"
                                    + "<autoUpdateActive>"+autoUpdateCheckBox.isSelected()+"</autoUpdateActive>";
                        }
                        
                        try {
                            Utility.writeXml("AutoUpdate.cfg", configXml);
                            // The adapter flag changes only when the write succeeds; on
                            // IOException the trace is printed and the flag keeps its old value.
                            adapter.autoUpdateActive = autoUpdateCheckBox.isSelected();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else if (type.compareToIgnoreCase("ResetAutoUpdateButton") == 0) {
                resetAutoUpdateButton = new javax.swing.JButton();
                if (toolTipText != null)
                    resetAutoUpdateButton.setToolTipText(toolTipText);
                htmlPane.add(resetAutoUpdateButton);
				resetAutoUpdateButton.setFont(font);
                if ((fieldHtml != null) && (fieldHtml.length() > 0)) {
                    resetAutoUpdateButton.setText("<html>" + fieldHtml + "</html>");
                }                    
                resetAutoUpdateButton.setBounds(xPos, yPos, wide, high);           
                resetAutoUpdateButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
						// Overwrites AutoUpdate.cfg with the fixed starting timestamp and the
						// current auto-update state, then sets the adapter's timestamp to the same
						// value. It reads autoUpdateCheckBox, so the XML must also define
						// AutoUpdateCheckBox.
						adapter.addToText("Auto update reset timestamp to 1999-12-31.\n" 
							+ "The adapter will import Items/Customers modified or added from 1999-12-31.");
                        //Save configuration
                        String configXml = "<timestampModifedFrom>1999-12-31 00:00:00.000</timestampModifedFrom>\r\n"
                                + "<autoUpdateActive>"+autoUpdateCheckBox.isSelected()+"</autoUpdateActive>";
                        
                        try {
                            Utility.writeXml("AutoUpdate.cfg", configXml);
                            // Timestamp.valueOf parses the same text that was written to the file,
                            // so memory and file hold the same starting point.
                            adapter.timestampModifedFrom = java.sql.Timestamp.valueOf("1999-12-31 00:00:00.000");
                            adapter.autoUpdateActive = autoUpdateCheckBox.isSelected();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }    
        }
    }   

    //set company path and site as default
    void setDefault()
    {

        // The selected row indexes config.sites directly, because the table mirrors that list in
        // order. Every site already named DEFAULT is first cleared to an empty name, so exactly
        // one DEFAULT remains: with names DEFAULT, East and an empty name, and row 2 selected, the
        // result is an empty name, East, DEFAULT.
        int companySiteRow = companySitesTable.getSelectedRow();
        
        int len = adapter.config.sites.size();
        for (int i = 0; i < len; i++) {
            Site site = adapter.config.sites.get(i);
            if (site.siteName.equals("DEFAULT"))
                site.siteName = "";
        }
        adapter.config.sites.get(companySiteRow).siteName = "DEFAULT";
        loadCompanySitesTable(); 
    }
    
    /**
     * Commits any open cell edit, checks the default-site rule, copies each present control into
     * adapter.config, drops blank sites, then has the adapter save and reload. It returns false
     * only when the default check fails, and then no control value has been copied.
     */
    private boolean saveConfiguration() {

        // Stopping the editor commits the value still being typed before the sites are read;
        // without it, the last edit would not be included in the save.
        if (companySitesTable.isEditing())
            companySitesTable.getCellEditor().stopCellEditing();
        
        int len = adapter.config.sites.size();
        
        // With two or more sites, the loop stops at the first DEFAULT and starts the authorization
        // check for its path; hasSite only reflects named sites seen before that point. The
        // warning appears only when no site is DEFAULT and every name is empty. Example: names
        // empty, North, empty give hasSite true and no warning, although none is DEFAULT.
        if (len > 1){
            boolean defaultSet = false;
            boolean hasSite = false;
            for (int i = 0; i < len; i++) {
                final Site site = adapter.config.sites.get(i);
                if (site.siteName.equals("DEFAULT")){
                    // Check app authorization on a separate thread.
                    new Thread(new Runnable() {
                        public void run() {
                            adapter.checkAppAuthorization(site.path);
                        }
                    }).start();
                    defaultSet = true;
                    break;
                }
                if (!site.siteName.isEmpty())
                    hasSite = true;
            }
            //Show warning if no default set and multiple sites exist.
            if (!defaultSet && !hasSite) {
                JOptionPane.showMessageDialog(this, "There is no default company selected.", "Setup Incomplete", JOptionPane.WARNING_MESSAGE);
                return false;
            }
        } else if (len == 1) {
            //Set default site when only one company exists.
            if (adapter.config.sites.get(0).siteName.trim().isEmpty()) {
                // A lone site keeps any non-blank name; only an empty or whitespace-only name is
                // replaced with DEFAULT.
                adapter.config.sites.get(0).siteName = "DEFAULT";
            }
        }
        
        // Controls the XML did not define leave their config values as they were.
        if (adjustmentsAccount != null)
            adapter.config.inventoryAdjustmentsGlAccount = adjustmentsAccount.getText();        
        if (salesAccount != null)
            adapter.config.salesAccount = salesAccount.getText();        
        if (gratuityAccount != null)
            adapter.config.gratuityAccount = gratuityAccount.getText();        
        if (cogsAccount != null)
            adapter.config.cogsAccount = cogsAccount.getText();        
        if (inventoryAccount != null)
            adapter.config.inventoryAccount = inventoryAccount.getText();        
        if (accountsReceivableAccount != null)
            adapter.config.accountsReceivableAccount = accountsReceivableAccount.getText();        
        if (accountsPayableAccount != null)
            adapter.config.accountsPayableAccount = accountsPayableAccount.getText();        
        if (username != null)
            adapter.config.userName = username.getText();        
        if (password != null)
            adapter.config.password = password.getText();
        if (odbcPassword != null)
            adapter.config.odbcPassword = odbcPassword.getText();
        if (odbcServer != null)
            adapter.config.odbcServer = odbcServer.getText();
        if (preTestCheckBox != null)
            adapter.config.pretest = preTestCheckBox.isSelected();
        
        // A site with both an empty name and an empty path is removed, and i steps back so the
        // element that moved into slot i is checked too. Example: sites A, blank, blank, B;
        // removing index 1 shifts the second blank into index 1, and the i-- makes the loop check
        // it again. A site with a path but no name stays.
        for (int i = 0; i < adapter.config.sites.size(); i++) {
            Site thisSite = adapter.config.sites.get(i);
            if (thisSite.siteName.isEmpty() && thisSite.path.isEmpty()) {
                adapter.config.sites.remove(i);
                i--;
            }
        }
        // Saves through the adapter and then reloads through it, after all in-memory changes
        // above.
        adapter.saveConfiguration();
        adapter.loadConfiguration();
        return true;
    }
    /**
     * Creates new form ApPtConfig
     */
    public ApPtConfig() {
        // Builds only the bare frame: no adapter is set and no XML is read, so none of the
        // controls exist; main uses this.
        initComponents();
    }

    /**
     * Initializes the form.
     */
    private void initComponents() {

        // Gives the frame a BorderLayout panel holding htmlPane, starting undecorated and always
        // on top, with 500-pixel default sizes that loadFields later replaces.
        mainPanel = new javax.swing.JPanel();
        htmlPane = new javax.swing.JEditorPane();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setAlwaysOnTop(true);
        // setUndecorated must come before pack, since pack makes the frame displayable and Swing
        // rejects this change on a displayable frame.
        setUndecorated(true);

        mainPanel.setMinimumSize(new java.awt.Dimension(500, 400));
        mainPanel.setPreferredSize(new java.awt.Dimension(500, 500));
        mainPanel.setLayout(new java.awt.BorderLayout());

        htmlPane.setEditable(false);
        htmlPane.setPreferredSize(new java.awt.Dimension(500, 400));
        mainPanel.add(htmlPane, java.awt.BorderLayout.CENTER);

        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        pack();
    }

    private void exitForm(java.awt.event.WindowEvent evt) {                          
        // Disposes the frame without clearing adapter.setupOpen, unlike close().
        this.dispose();
    }                         

    private void jDialog1formWindowClosed(java.awt.event.WindowEvent evt) {                                          
        // Also disposes without touching adapter.setupOpen.
        this.dispose();
    }                                         

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Opens the bare frame from the no-argument constructor, which has no adapter and
                // no controls from the XML.
                new ApPtConfig().setVisible(true);
            }
        });
    }
    /**
     * Scrolls sitesScrollPane so the area just past the last row becomes visible. It starts from
     * the cell rectangle of row viewList.size(), one past the last row, and shifts it down one row
     * height; if the viewport already contains that rectangle, nothing moves.
     */
    public void scrollToBottom() {
        int col=0;
        int row=companySitesTable.viewList.size();

        // Passing true includes the intercell spacing in the rectangle, so the row height measured
        // below is the full step between rows.
        java.awt.Rectangle cellrect=companySitesTable.getCellRect(row,col,true);
        int cellhigh=(int)Math.round(cellrect.getHeight());
        cellrect.y+=cellhigh;

        java.awt.Rectangle viewrect=sitesScrollPane.getViewport().getViewRect();

        if (viewrect.contains(cellrect)) {
            return;
        }

        java.awt.Rectangle union=viewrect.union(cellrect);
        // x and y put the viewport's right and bottom edges on those of the union of view and
        // target, and y adds one more row height. Example: view at y 0 with height 200, target at
        // y 300 with height 20: the union height is 320, so y = 0+320-200+20 = 140.
        int x=(int)(union.getX()+union.getWidth()-viewrect.getWidth());
        int y=(int)(union.getY()+union.getHeight()-viewrect.getHeight())+cellhigh;
        
        sitesScrollPane.getViewport().setViewPosition(new java.awt.Point(x, y));
    }
}
