/*
 * Swing window that shows log entries in two scrolling text areas, info on top and errors in red
 * below, with a coloured status line at the bottom. Callers on any thread hand entries to log,
 * which only puts them in a concurrent queue. A separate thread, started by the constructor,
 * drains that queue every 500 ms, appends each message to the matching area, trims long text and
 * repaints. status writes straight to the label. The constructor builds the components before
 * handing the frame to the tray manager, which decides what closing the window does.
 */
package com.beldelia.remote.viewer;

import com.beldelia.common.database.SRLogEntry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultCaret;

/**
 * Main GUI-object
 */
public class GUIMain extends JFrame implements Runnable, FrameBase{
	private static final long serialVersionUID = -6485524040272091516L;
	private JTextArea txtDebugger;
	private JTextArea txtError;
	private JPanel panel;
	private RemoteViewer manager;
	/**
	 * Hand-off between threads that call log and the GUIMain thread that drains it in consume; the
	 * concurrent queue lets both sides work without extra locking.
	 */
	private ConcurrentLinkedQueue<SRLogEntry> logs = new ConcurrentLinkedQueue<>();
	private JLabel labelStatus;
	private JScrollPane scroll;
	private JScrollPane scrollError;

	public GUIMain( RemoteViewer manager ){
		super("BeldeLia Remote ");
		this.manager = manager;
		
		System.out.println("Creating GUI");

		try{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch( Exception e ){
			System.out.println("GUI-Unable to set LookAndFeel"); 
		}
		
		this.panel = new JPanel(new BorderLayout());
		createComponents();
		
		//Set icon
		setIconImage(Toolkit.getDefaultToolkit().getImage("tray.png"));

		// The tray manager takes this frame and reads the manager from it. It then sets the close
		// behaviour: when a tray icon is added, closing hides the window and stops log reading,
		// otherwise closing exits the program.
		new TrayManager(this);

		//Set layout
		add(this.panel, BorderLayout.CENTER);
		
		//Show screen as default
		setVisible(true);
		setSize( 700, 500 );
		
		//Start our guie-thread
	    Thread thGUIMain = new Thread(this);
	    thGUIMain.setName("GUIMain");
	    thGUIMain.start();		
	}
	
	public RemoteViewer getManager(){
		return manager;
	}
	private void createComponents(){

		//create log area
		txtDebugger = new JTextArea("");
		txtError = new JTextArea("");
		
		txtDebugger.setFont(txtDebugger.getFont().deriveFont(12f));
		txtError.setFont(txtError.getFont().deriveFont(12f));
		
		txtError.setForeground(Color.red);
		
		//Create scroll areas
		scroll = new JScrollPane(txtDebugger,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		
		scrollError = new JScrollPane(txtError,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		
		//Set auto scroll
		((DefaultCaret)txtDebugger.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		((DefaultCaret)txtError.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
				
		JSplitPane splitPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scroll, scrollError);
		// When the split pane is resized, the top log area gets 60% of any extra height and the
		// error area gets the rest.
		splitPanel.setResizeWeight(.6d);
		
		//Top panel
		JPanel panelTop = new JPanel(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;

		//setup padding
		c.insets = new Insets(2,0,2,2);
		c.weightx = 1;
		
		panelTop.setBorder(new EmptyBorder(0,0,10,0));
		//Put the panel
		this.panel.setBorder(new EmptyBorder(10,10,10,10));
		this.panel.add(panelTop,BorderLayout.NORTH);
		this.panel.add(splitPanel,BorderLayout.CENTER);
		
		labelStatus = new JLabel("Status");
		labelStatus.setBorder(new EmptyBorder(10,0,0,0));
		
		this.panel.add(labelStatus,BorderLayout.SOUTH);
	}
	
	//Print info
	private void print(String s){
		txtDebugger.append(s+"\n");
		
		// Keeps the text short by dropping the first 8000 characters once it passes 10000; for
		// example, 10050 characters shrink to the last 2050.
		if( txtDebugger.getText().length()>10000 ) txtDebugger.setText(txtDebugger.getText().substring(8000));
		System.out.println(s);
	}
	private boolean error( String s ){
		txtError.append(s+"\n");
		if( txtError.getText().length()>10000 ) txtError.setText(txtError.getText().substring(8000));
		
		System.err.println(s);
		return true;
	}

	@Override
	public void log( SRLogEntry entry ){
		// Only queues the entry, so the text area is changed solely by the GUIMain thread; the
		// text appears after the next consume, up to 500 ms later.
		logs.add(entry);
	}	

	@Override
	public void status( String text, boolean running ){
		if( running ){
			// Dark green means the service is running and red means it is not; the new text
			// replaces the previous status.
			labelStatus.setForeground( new Color(0x009000) );
		}else {
			labelStatus.setForeground( Color.red );
		}
		labelStatus.setText(text);
	}	
	
	/**
	 * Process captured messages from logs
	 */
	private void consume(){
		SRLogEntry entry;
		// Only this thread polls the queue, so after a non-empty check poll returns an entry.
		while( !this.logs.isEmpty() ){
			entry = this.logs.poll();
			
			//type 1 is an error entry
			if( entry.type==1 ){
				// Type 1 goes to the red error area; every other type goes to the info area.
				error(entry.message);
			}else{
				print(entry.message);
			}
		}
		// Jumps to the end only when the area has no focus, so a user who is selecting text is not
		// moved away from it.
		if( !this.txtDebugger.hasFocus())
			this.txtDebugger.setCaretPosition(this.txtDebugger.getDocument().getLength());
		
	    if( !this.txtError.hasFocus() )
			this.txtError.setCaretPosition(this.txtError.getDocument().getLength());
	}
	
	
	/**
	 * Handles incoming messages
	 */
	public void run(){

		//Loop for gui logic
		consume();
		
		// Loops for the lifetime of the program, waking every 500 ms to drain the queue and
		// repaint.
		while( true ){
			GUI.sleep(500);
			
			//Collect all the log entries and process them
			consume();
			
			//Refresh the screen
			repaint();
		}
	}	

}
