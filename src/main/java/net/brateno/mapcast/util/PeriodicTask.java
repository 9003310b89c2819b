package net.brateno.mapcast.util;

import org.apache.log4j.Logger;

/**
 * Runs doTask on a daemon thread of the given name, then sleeps period milliseconds, until stop()
 * interrupts the thread. An exception from one run is logged and the next run still happens.
 */
public abstract class PeriodicTask implements Runnable {
	private static final Logger log = Logger.getLogger(PeriodicTask.class);

	private String name;
	private Integer period;
	private Thread thread;

	public PeriodicTask(String name, Integer period) {
		this.name = name;
		this.period = period;
	}

	public abstract void doTask();

	public void start() {
		thread = new Thread(this, name);
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		thread.interrupt();
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void run() {
		while (!thread.isInterrupted()) {
			try {
				doTask();
			} catch (RuntimeException e) {
				log.error(String.format("Error running periodic task [%s]", name), e);
			}

			try {
				Thread.sleep(period);
			} catch (InterruptedException e) {
				thread.interrupt();
			}
		}
	}
}
