/*
 * Shows a list of Site objects as an editable five-column table: site name, company name, a path
 * button, path, and a remove button. The inner model reads and writes the Site fields directly, so
 * a row index is an index into viewList. makeModel must run before setColumns, and both buttons
 * must be supplied first because the button editors call methods on them. A selected row is
 * highlighted and, in a selected text column, its cell is put into edit with all text selected.
 * Two Runnables wait, then call setCellFocus or the frame's scrollToBottom.
 */
package SelbeLia;

import ApAdapterLive.ApAdapterLogger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

public class CompanySitesTable extends JTable
{
	/**
	 * Used only by CellSelect and ScrollSleep to log an interrupted sleep.
	 */
	public ApAdapterLogger logger;

	/**
	 * Rows of Site objects; while null the model reports zero rows and getValueAt returns no field
	 * data.
	 */
	ArrayList viewList = null;

	CompanySitesModel model = null;

	JButton pathButton = null;
	JButton removeButton = null;

	/**
	 * Indexed by model column, so addColumn and removeColumn can put back the same TableColumn
	 * objects later.
	 */
	TableColumn[] columns = null;

	/**
	 * Maps each model column to its view position; every entry stays -1 until setColumns fills it
	 * with 0 to 4.
	 */
	int [] position = null;

	ApPtConfig program = null;                     // frame

	/**
	 * Sizes the model's column count and both arrays; ColumnWidths needs at least this many
	 * entries.
	 */
	int columnCount = 5;                         // number of attributes showing

	/**
	 * Preferred pixel widths by model column: site, company, path button, path, remove button.
	 */
	int[] ColumnWidths = { 150, 150, 105, 460, 105 };

	Color headerBackgroundColor = new Color(240,240,240);

	private static final int DefaultRowHeight = 20;

	public CompanySitesTable(ApPtConfig program)
	{
		this.program = program;

		columns = new TableColumn[columnCount];      // columns available
		position = new int[columnCount];             // columns showing and their position
		for (int i = 0; i < columnCount; i++ )
		{
			columns[i] = null;
			position[i] = -1;
		}

		setRowHeight(DefaultRowHeight);

		// Turned off so the preferred widths applied in setColumns are kept instead of being
		// stretched to fill the table.
		setAutoResizeMode(AUTO_RESIZE_OFF);

		SelectionListener listener = new SelectionListener(this);
		getSelectionModel().addListSelectionListener(listener);
		getColumnModel().getSelectionModel().addListSelectionListener(listener);

		// Typing into a cell passes keyboard focus to that cell's editor.
		setSurrendersFocusOnKeystroke(true);
	}

	public void setTableRowHeight(int rowHeight)
	{
		setRowHeight(rowHeight);
	}

	/**
	 * New widths are applied only on the next call to setColumns.
	 */
	public void setTableColumnWidth(int [] colWidths)
	{
		ColumnWidths = colWidths;
	}

	public void setHeaderBackgroundColor(Color  headerColor)
	{
		headerBackgroundColor = headerColor;

		JTableHeader header = getTableHeader();
		header.setBackground(headerBackgroundColor);

		Font font = new Font("Arial", Font.BOLD, 12);
		header.setFont(font);
	}

	public void selectFirstRow()
	{
		int row = 0;
		selectionModel.clearSelection();
		selectionModel.setSelectionInterval(row, row);
	}

	/**
	 * Needs viewList set; the row index is the list's last index.
	 */
	public void selectLastRow()
	{
		int row = viewList.size() - 1;
		selectionModel.clearSelection();
		selectionModel.setSelectionInterval(row, row);
	}

	/**
	 * Refreshes the model first so a newly added row exists before editCellAt starts editing its
	 * site name. convertColumnIndexToView finds that column even after columns have moved.
	 */
	public void setCellFocus()
	{
		int row = viewList.size() - 1;

		setColumnSelectionAllowed(true);
		setRowSelectionAllowed(true);

		model.fireTableDataChanged();

		editCellAt(row, convertColumnIndexToView(0));

		scrollToBottom();
		requestFocus();
		selectLastRow();
	}

	/**
	 * Starts a new thread that waits 300 ms, then calls the frame's scrollToBottom.
	 */
	public void scrollToBottom()
	{
		ScrollSleep thisSleep = new ScrollSleep(program);
		Thread thread = new Thread(thisSleep);
		thread.start();
	}

	/**
	 * Selected rows get a light blue background and others white. In text columns 0, 1 and 3, when
	 * the column is selected too and editing starts, the cell takes focus and all its text is
	 * selected so typing replaces it.
	 */
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
	{
		Component c = super.prepareRenderer(renderer, row, column);

		if (isRowSelected(row))
		{
			c.setBackground(new Color(184,207,229));

			if ((column == 0)||(column== 1)||(column== 3))
			{
				if ((isColumnSelected(column)==true) && editCellAt(row, column))
				{
					changeSelection(row, column, true, true);
					requestFocusInWindow();

					Component editor = getEditorComponent();
					editor.requestFocusInWindow();
					((JTextComponent)editor).selectAll();
				}
			}
		}
		else
		{
			c.setBackground(new Color(255,255,255));
		}

		return c;
	}

	class CompanySitesModel extends DefaultTableModel
	{
		/**
		 * Both button columns have empty headers.
		 */
		public String getColumnName(int column)
		{
			String result = "";
			switch (column)
			{
    			case 0:
    				result = "Site";
    				break;
    			case 1:
    				result = "Company";
    				break;
    			case 2:
    				result = "";
    				break;
    			case 3:
    				result = "Path";
    				break;
    			case 4:
    				result = "";
    				break;
			}
			return result;
		}

		/**
		 * Every cell is editable, so clicks on the button columns reach their editors.
		 */
		public boolean isCellEditable(int row, int col)
		{
			return true;
		}

		public int getColumnCount()
		{
			return columnCount;
		}

		public int getRowCount()
		{
			if (viewList == null)
			{
				return 0;
			}
			return viewList.size();
		}

		/**
		 * Rows past the end of viewList are ignored, as are columns 2 and 4, whose editors return
		 * "". A null value is stored as "".
		 */
		public void setValueAt(Object value, int row, int col)
		{
			if (row> viewList.size()-1)
			{
				return;
			}

			Site thisSite = (Site)viewList.get(row);

			switch (col)
			{
				case 0:
					if (value == null)
					{
						thisSite.siteName = "";
					}
					else
					{
						thisSite.siteName = (String)value;
					}
					break;

				case 1:
					if (value == null)
					{
						thisSite.companyName = "";
					}
					else
					{
						thisSite.companyName = (String)value;
					}
					break;
					
				case 3:
					if (value == null)
					{
						thisSite.path = "";
					}
					else
					{
						thisSite.path = (String)value;
					}
					break;
			}
		}

		/**
		 * Null Site fields read as "". Columns 2 and 4 have no field, so they return the
		 * String.class object instead of null.
		 */
		public Object getValueAt(int row, int col)
		{
			Object result = null;
			
			if (viewList != null)
			{

				Site thisSite = (Site)viewList.get(row);

				switch (col)
				{
					case 0:
						if (thisSite.siteName == null)
						{
							result = "";
						}
						else
						{
							result = thisSite.siteName;
						}
						break;
					case 1:
						if (thisSite.companyName == null)
						{
							result = "";
						}
						else
						{
							result = thisSite.companyName;
						}
						break;
					case 3:
						if (thisSite.path == null)
						{
							result = "";
						}
						else
						{
							result = thisSite.path;
						}
						break;
				}
			}
			
			if (result == null)
			{
				result = String.class;
			}

			return result;
		}

		/**
		 * The class comes from row 0: a text column gives String.class, while column 2 gives
		 * Class.class because its value is the String.class object.
		 */
		public Class getColumnClass(int c)
		{
			if (getRowCount() == 0)
			{
				return Object.class;
			}
			Class thisClass = getValueAt(0, c).getClass();
			return thisClass;
		}

		public CompanySitesModel()
		{
			super();
		}
	}

	/**
	 * Setting the model makes the table build one TableColumn per model column; they are saved by
	 * model index.
	 */
	public void makeModel()
	{
		model = new CompanySitesModel();

		setModel(model);

		for (int i = 0; i < columnCount; i++ )
		{
			columns[i] = getColumnModel().getColumn(i);
		}
	}

	/**
	 * Takes a model column index and adds back the TableColumn saved for it.
	 */
	public void addColumn(int columnNumber)
	{
		super.addColumn(columns[columnNumber]);
	}

	public void removeColumn(int columnNumber)
	{
		super.removeColumn(columns[columnNumber]);
	}

	public void setPathButton(JButton pathButton)
	{
		this.pathButton = pathButton;
	}

	public void setRemoveButton(JButton removeButton)
	{
		this.removeButton = removeButton;
	}

	/**
	 * Fetches columns 2 and 4 by view index, which matches the model index right after makeModel.
	 * It then records positions and applies ColumnWidths to every column before relaying out.
	 */
	public void setColumns()
	{
		TableColumn col = getColumnModel().getColumn(2);
		col.setCellRenderer(new PathButtonRenderer(pathButton));
		col.setCellEditor(new PathButtonEditor(new JCheckBox(), pathButton));
		
		col = getColumnModel().getColumn(4);
		col.setCellRenderer(new RemoveButtonRenderer(removeButton));
		col.setCellEditor(new RemoveButtonEditor(new JCheckBox(), removeButton));
		
		TableColumnModel tableColumnModel = getColumnModel();

		for (int i = 0; i < tableColumnModel.getColumnCount(); i++)
		{
			position[i] = i;
			columns[i] = tableColumnModel.getColumn(i);
			columns[i].setPreferredWidth(ColumnWidths[i]);
		}

		doLayout();
	}

	class SelectionListener implements ListSelectionListener
	{
		CompanySitesTable table;

		SelectionListener(CompanySitesTable table)
		{
			this.table = table;
		}

		public void valueChanged(ListSelectionEvent e)
		{
            if (e.getSource() == table.getSelectionModel() && table.getRowSelectionAllowed())
			{
				int first = e.getFirstIndex();
				int last = e.getLastIndex();
            }
			else if (e.getSource() == table.getColumnModel().getSelectionModel()
					&& table.getColumnSelectionAllowed())
			{
				int first = e.getFirstIndex();
				int last = e.getLastIndex();
            }

            if (e.getValueIsAdjusting())
			{
			}
        }
    }


	/**
	 * Sleeps 500 ms and then calls setCellFocus on the given table; an interrupted sleep is logged
	 * and the call still happens.
	 */
	class CellSelect implements Runnable
	{
		public CompanySitesTable program = null;
		public void run()
		{
			try
			{
				Thread.currentThread();
				Thread.sleep(500);
			}
   		    catch(InterruptedException ex)
            {
                String logText = ex.getLocalizedMessage();
                logger.log(logText);
			}
			program.setCellFocus();
		}

		public CellSelect(CompanySitesTable program)
		{
			this.program = program;
		}

	}

	/**
	 * Sleeps 300 ms and then calls the frame's scrollToBottom; an interrupted sleep is logged and
	 * the call still happens.
	 */
	class ScrollSleep implements Runnable
	{
		public ApPtConfig program = null;
		public void run()
		{
			try
			{
				Thread.currentThread();
				Thread.sleep(300);
			}
   		    catch(InterruptedException ex)
            {
                String logText = ex.getLocalizedMessage();
                logger.log(logText);
			}
			program.scrollToBottom();
		}

		public ScrollSleep(ApPtConfig program)
		{
			this.program = program;
		}

	}

	/**
	 * Edits a cell with the JComboBox passed in and starts editing on any mouse click.
	 */
	class PullDownCellEditor extends AbstractCellEditor implements TableCellEditor
	{
		JComponent component = null;

		public PullDownCellEditor(JComponent box)
		{
			component = box;
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int vColIndex)
		{
			if (value != null)
			{
				String thisValue = "";
				// Only String values are checked. Any other non-null value leaves thisValue "", so
				// an Integer 5 first clears the selection and then setSelectedItem(5) runs.
				if (value.getClass() == String.class)
				{
					thisValue = (String)value;
				}
				if (thisValue.trim().length() == 0)
				{
					((JComboBox) component).setSelectedIndex(-1);
				}
			}
			((JComboBox) component).setSelectedItem(value);

			return component;
		}

		public Object getCellEditorValue()
		{
			Object thisObject = ((JComboBox) component).getSelectedItem();
			return thisObject;
		}

		public boolean isCellEditable(EventObject evt)
		{
			if (evt instanceof MouseEvent)
			{
				int clickCount = 1;
				return ((MouseEvent) evt).getClickCount() >= clickCount;
			}
			return true;
		}

	}
	
	/**
	 * Colours itself from the selection state and takes its text from the value, but returns the
	 * supplied button when there is one, so that text shows only without a button.
	 */
	public class RemoveButtonRenderer extends JButton implements TableCellRenderer
	{
		JButton cellButton = null;

	    public RemoveButtonRenderer(JButton removeButton)
	    {
	    	cellButton = removeButton;
	        setOpaque(true);
	    }

	    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	    {
	        if (isSelected)
	        {
	            setForeground(table.getSelectionForeground());
	            setBackground(table.getSelectionBackground());
	        }
	        else
	        {
	            setForeground(table.getForeground());
	            setBackground(table.getBackground());
	        }
	        setText((value == null) ? "" : value.toString());
	        
	        if (cellButton != null)
	        {
		        return cellButton;
	        }
	        else
	        {
		        return this;
	        }
	    }
	}

	/**
	 * The JCheckBox only satisfies DefaultCellEditor's constructor. A click on the supplied button
	 * ends editing through the listener added below, and the "" value returned is ignored by
	 * setValueAt for column 4.
	 */
	public class RemoveButtonEditor extends DefaultCellEditor
	{
	    protected JButton button;

	    private boolean isPushed;

	    public RemoveButtonEditor(JCheckBox checkbox, JButton button)
	    {
	        super(checkbox);
	        this.button = button;
	        button.setOpaque(true);

	        button.addActionListener(new ActionListener()
	        	{
			        public void actionPerformed(ActionEvent e)
		        	{
			            fireEditingStopped();
		        	}
		        }
		    );

	    }

	    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	    {
	        if (isSelected)
	        {
	            button.setForeground(table.getSelectionForeground());
	            button.setBackground(table.getSelectionBackground());
	        }
	        else
	        {
	            button.setForeground(table.getForeground());
	            button.setBackground(table.getBackground());
	        }
	        isPushed = true;
	        
	        return button;
	    }

	    public Object getCellEditorValue()
	    {
	        isPushed = false;
	        return "";
	    }

	    /**
	     * Clears the pushed flag before the normal stop, which notifies the table's editor
	     * listeners.
	     */
	    public boolean stopCellEditing()
	    {
	        isPushed = false;
	        return super.stopCellEditing();
	    }

	    protected void fireEditingStopped()
	    {
	        super.fireEditingStopped();
	    }
	}
	
	/**
	 * Works like RemoveButtonRenderer, for the path button in column 2.
	 */
	public class PathButtonRenderer extends JButton implements TableCellRenderer
	{
		JButton cellButton = null;
		
	    public PathButtonRenderer(JButton pathButton)
	    {
	    	cellButton = pathButton;
	        setOpaque(true);
	    }

	    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	    {
	        if (isSelected)
	        {
	            setForeground(table.getSelectionForeground());
	            setBackground(table.getSelectionBackground());
	        }
	        else
	        {
	            setForeground(table.getForeground());
	            setBackground(table.getBackground());
	        }
	        setText((value == null) ? "" : value.toString());
	        
	        if (cellButton != null)
	        {
		        return cellButton;
	        }
	        else
	        {
		        return this;
	        }
	    }
	}

	/**
	 * Works like RemoveButtonEditor: a click on the path button ends editing, and the "" value is
	 * ignored by setValueAt for column 2.
	 */
	public class PathButtonEditor extends DefaultCellEditor
	{
	    protected JButton button;

	    private boolean isPushed;

	    public PathButtonEditor(JCheckBox checkbox, JButton button)
	    {
	        super(checkbox);
	        this.button = button;
	        button.setOpaque(true);

	        button.addActionListener(new ActionListener()
		        {
			        public void actionPerformed(ActionEvent e)
		        	{
			            fireEditingStopped();
		        	}
		        }
		    );
	        
	    }

	    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	    {
	        if (isSelected)
	        {
	            button.setForeground(table.getSelectionForeground());
	            button.setBackground(table.getSelectionBackground());
	        }
	        else
	        {
	            button.setForeground(table.getForeground());
	            button.setBackground(table.getBackground());
	        }
	        isPushed = true;
	        
	        return button;
	    }

	    public Object getCellEditorValue()
	    {
	        isPushed = false;
	        return "";
	    }

	    public boolean stopCellEditing()
	    {
	        isPushed = false;
	        return super.stopCellEditing();
	    }

	    protected void fireEditingStopped()
	    {
	        super.fireEditingStopped();
	    }
	}
}
