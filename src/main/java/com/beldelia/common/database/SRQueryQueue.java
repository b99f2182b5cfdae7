/*
 * Holds queries in a blocking FIFO and runs each on its own daemon thread through the database's
 * execute. add() may be called before init(), but nothing runs until init() starts the thread.
 */
package com.beldelia.common.database;

import com.beldelia.common.interfaces.Disposable;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the added queries one after another, in the order they were added, on its own thread.
 */
public class SRQueryQueue extends Thread implements Disposable {

	private Database database;
	private LinkedBlockingQueue<SRQuery> queries = new LinkedBlockingQueue<>();
	private volatile boolean exit = false;

	public SRQueryQueue(Database database) {
		super("SRQueryQueue-" + database.name);
		this.database = database;
		setDaemon(true);
	}

	public void init() {
		start();
	}

	public void add(SRQuery q) {
		queries.add(q);
	}

	public int size() {
		return queries.size();
	}

	@Override
	public void run() {
		while (!exit) {
			try {
				// The one-second poll lets the loop see exit within about a second, even when
				// nothing is queued.
				SRQuery q = queries.poll(1, TimeUnit.SECONDS);
				if (q != null) database.execute(q);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	@Override
	public void dispose() {
		// Queries still waiting when the loop ends are never run.
		exit = true;
	}
}
