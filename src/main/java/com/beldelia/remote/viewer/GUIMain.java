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
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultCaret;

/**
 * Main window with the debug log on top, errors below and a status label at the bottom. Entries
 * are queued by log() and written to the text areas on the event thread, as this window's own
 * thread asks.
 */
public class GUIMain extends JFrame implements Runnable, FrameBase {

	private static final long    serialVersionUID = -6485524040272091516L;

	private JTextArea            txtDebugger;
	private JTextArea            txtError;
	private JPanel               panel;
	private RemoteViewer         manager;
	private ConcurrentLinkedQueue<SRLogEntry> logs = new ConcurrentLinkedQueue<>();
	private JLabel               labelStatus;
	private JScrollPane          scroll;
	private JScrollPane          scrollError;

	public GUIMain(RemoteViewer manager) {
		super("BeldeLia Remote ");
		this.manager = manager;
		System.out.println("Creating GUI");
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			System.out.println("GUI-Unable to set LookAndFeel");
		}
		panel = new JPanel(new BorderLayout());
		createComponents();

		setIconImage(Toolkit.getDefaultToolkit().getImage("tray.png"));
		new TrayManager(this);
		add(panel, BorderLayout.CENTER);
		setVisible(true);
		setSize(700, 500);
		Thread thread = new Thread(this);
		thread.setName("GUIMain");
		thread.start();
	}

	public RemoteViewer getManager() {
		return manager;
	}

	private void createComponents() {
		txtDebugger = new JTextArea("");
		txtError = new JTextArea("");
		txtDebugger.setFont(txtDebugger.getFont().deriveFont(12f));
		txtError.setFont(txtError.getFont().deriveFont(12f));
		txtError.setForeground(Color.RED);
		scroll = new JScrollPane(txtDebugger, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollError = new JScrollPane(txtError, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		((DefaultCaret) txtDebugger.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		((DefaultCaret) txtError.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scroll, scrollError);
		// The top debug pane takes 60% of any extra height on resize.
		pane.setResizeWeight(0.6);

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2, 0, 2, 2);
		c.weightx = 1;
		panel.setBorder(new EmptyBorder(0, 0, 10, 0));
		this.panel.setBorder(new EmptyBorder(10, 10, 10, 10));
		this.panel.add(panel, BorderLayout.NORTH);

		this.panel.add(pane, BorderLayout.CENTER);
		labelStatus = new JLabel("Status");
		labelStatus.setBorder(new EmptyBorder(10, 0, 0, 0));
		this.panel.add(labelStatus, BorderLayout.SOUTH);

	}

	private void print(final String s) {
		String ss = s;
		// Debug lines are cut to their first 100 characters. Error lines are never cut.
		if (ss.length() > 100)
			ss = ss.substring(0, 100);
		txtDebugger.append(ss + "\n");
		// Trim old text so the area does not grow without bound
		int size = txtDebugger.getText().length();
		// Past 10000 characters the oldest 8000 are dropped, e.g. 10050 characters leaves the last
		// 2050.
		if (size > 10000) {
			txtDebugger.setText(txtDebugger.getText().substring(8000));
		}
		System.out.println(ss);
	}

	private boolean error(final String s) {
		txtError.append(s + "\n");
		int size = txtError.getText().length();
		// Same trimming as the debug area: past 10000 characters, keep only the text after index
		// 8000.
		if (size > 10000) {
			txtError.setText(txtError.getText().substring(8000));
		}
		System.err.println(s);
		// Always returns true.
		return true;
	}

	@Override
	public void log(SRLogEntry entry) {
		// Only queues the entry. consume(), handed to the event thread by the GUIMain thread,
		// writes it out within about 500 ms.
		logs.add(entry);
	}
	
	@Override
	public void status(String s, boolean good) {
		// Green for a good status, red otherwise. The label is changed on the event thread.
		SwingUtilities.invokeLater(() -> {
			if (good)
				labelStatus.setForeground(new Color(0x009000));
			else
				labelStatus.setForeground(Color.RED);
			labelStatus.setText(s);
		});
	}

	private void consume() {
		while (!logs.isEmpty()) {
			SRLogEntry e = logs.poll();
			// Type 1 goes to the red error pane, every other type to the debug pane.
			if (e.type == 1)
				error(e.message);
			else
				print(e.message);
		}
		// Jump to the end only when the area lacks focus, so a user reading or selecting text is
		// not moved.
		if (!txtDebugger.hasFocus())
			txtDebugger.setCaretPosition(txtDebugger.getDocument().getLength());
		if (!txtError.hasFocus())
			txtError.setCaretPosition(txtError.getDocument().getLength());
	}

	@Override
	public void run() {
		// Drain once before the first 500 ms wait, then loop forever. The text areas are written on
		// the event thread.
		SwingUtilities.invokeLater(this::consume);
		while (true) {
			GUI.sleep(500);
			SwingUtilities.invokeLater(this::consume);
			repaint();
		}
	}

}
