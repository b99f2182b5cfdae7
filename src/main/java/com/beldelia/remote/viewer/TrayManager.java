package com.beldelia.remote.viewer;

import com.beldelia.common.database.SRLogEntry;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Manager the tray icon and default app
 */
public class TrayManager{
	private SystemTray tray;
	private JFrame frame;
	private TrayIcon trayIcon;
	private boolean traySupported = true;
	private GUIMain gui;
	private RemoteViewer manager;
	
	public TrayManager( GUIMain gui ){
		this.gui = gui;
		this.manager = gui.getManager();
		this.frame = gui;
		
		traySupported = SystemTray.isSupported();
		if(!traySupported){
			log("SystemTray is not supported");
			// With no tray, closing the window exits, as there is no icon to open it again.
			setDefaultExit(this.traySupported);
			return;
		}

		tray = SystemTray.getSystemTray();
		Image image = Toolkit.getDefaultToolkit().getImage("tray.png");
		
		ActionListener exitListener = new ActionListener(){
			public void actionPerformed(ActionEvent e){
				System.out.println("Exiting....");
				// Exiting ends the process, including the endless viewer and GUI loops.
				System.exit(0);
			}
		};
		
		PopupMenu popup = new PopupMenu();
		MenuItem defaultItem = new MenuItem("Exit");
		defaultItem.addActionListener(exitListener);
		MenuItem openItem = new MenuItem("Open");
		openItem.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e ){
				show();
			}
		});
		
		popup.add(openItem);
		popup.add(defaultItem);
		
		this.trayIcon = new TrayIcon(image, "BeldeLia Remote", popup);
		this.trayIcon.setImageAutoSize(true);
		
		this.trayIcon.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				show();
			}
		});
		
		try{
			tray.add(this.trayIcon);
			log("GUI-added to SystemTray");
		}catch (Exception e){
			log("GUI-unable to add to tray");
			// Without the icon there is nothing to open the window again, so closing exits.
			traySupported = false;
		}
		
		setDefaultExit(traySupported);
	}
	
	//Hide to the tray on window close when the tray is supported, else exit
	private void setDefaultExit( boolean traySupported ){
		if(! traySupported )this.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.frame.addWindowListener(
			new WindowAdapter(){
				@Override
				public void windowClosing(final WindowEvent e){
					if(! traySupported )return;
					
					hide();
				}    
			});
	}
	
	//Log the info
	private void log(String s){
		// Tray messages carry time 0 and type 0, so they go to the debug pane.
		SRLogEntry entry = new SRLogEntry( (byte) 0,0l, s);
		gui.log(entry);
	}
	
	private void show(){
		// Reading resumes before the window shows. The next read starts from lastLogTime and picks
		// up at most 50 rows of each type.
		this.manager.read(true);
		
		this.frame.setVisible(true);
		this.frame.setExtendedState(JFrame.NORMAL);
		
		log("Viewer is visible");
	}
	
	private void hide(){
		this.frame.setVisible(false);
		log("Viewer is hidden");
		
		// While hidden, the viewer stops querying logs and signal. lastLogTime holds its value.
		this.manager.read(false);
	}
}
