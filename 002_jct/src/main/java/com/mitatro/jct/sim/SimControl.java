/*
 * Runs a simulator one cycle at a time on a background thread. After each cycle it steps an
 * optional NanoJ program and can pace cycles against wall-clock time. start launches the loop,
 * which ends at the cycle limit set through setTicksToRun, when pause or kill raises the stop
 * flag, or when waiting throws.
 */
package com.mitatro.jct.sim;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimControl
{
	private SimApiJnaLibrary	simApi;
	/**
	 * Absolute cycle count at which the loop ends; zero means no limit.
	 */
	private long runUntilTicks = 0;
	private long tickAtStartTime = 0;
	private double timeAccelerationFactor = 0;

	/**
	 * Volatile because caller threads write these while the loop thread reads them.
	 */
	private volatile boolean stop = false;
	private volatile boolean isRunning = false;
	private long startTime = 0;

	private NanoJProgramJnaLibrary nanoJ = null;

	private static final Log log = LogFactory.getLog(SimControl.class);

	public SimControl(SimApiJnaLibrary simApi)
	{
		this.simApi = simApi;
	}

	public void start()
	{
		stop = false;

		new Thread(new Runnable() {
			@Override
			public void run()
			{
				log.info("Running thread...");

				setRunning(true);
				updateTimeReference();

				log.info("startTime=" + startTime);
				while ((runUntilTicks <= 0 || simApi.sim_api_get_cycle_counter() < runUntilTicks) && !stop)
				{
					simApi.sim_api_run_cycles(1L);

					// Read once so the null check and the calls use the same program even if
					// setNanoJ runs meanwhile.
					NanoJProgramJnaLibrary aliasNanoJUser = nanoJ;
					if (aliasNanoJUser != null)
					{
						log.debug("NanoJ state: " + aliasNanoJUser.get_state());
						if(aliasNanoJUser.get_state() == 1)
						{
							log.warn("NanoJ program overrun");
						}
						else
						{
							aliasNanoJUser.release_yield();
						}
					}

					try
					{
						waitUntilTimeForNextTick();
					}
					catch (Exception e)
					{
						log.error("An exception occured", e);
						// Stop simulation
						stop = true;
					}
				}

				setRunning(false);
			}
		}).start();
	}

	private void updateTimeReference()
	{
		// Set common ref time
		startTime = now();
		tickAtStartTime = simApi.sim_api_get_cycle_counter();
	}

	public void pause()
	{
		stop = true;
	}
	
	public void kill()
	{
		pause();
		
		NanoJProgramJnaLibrary alias = nanoJ;
		if (alias != null)
		{
			alias.set_self_destruct_flag(true);
			alias.release_yield();
		}
	}

	/** Now, in ms */
	private long now()
	{
		return System.currentTimeMillis();
	}

	/**
	 * Wait for the time of the next tick
	 * 
	 * @throws InterruptedException
	 */
	private void waitUntilTimeForNextTick() throws InterruptedException
	{
		// Check conditions
		if (timeAccelerationFactor <= 0)
		{
			return;
		}

		// Sync to ms precision
		long nextTick = simApi.sim_api_get_cycle_counter() + 1;
		// With startTime 1000, tickAtStartTime 50, counter 59 and factor 2, nextTick is 60 and its
		// due time is 1000 + 10/2 = 1005; at now 1003 the thread sleeps 2 ms.
		long timeOfNextTick = startTime + (long) ((double) (nextTick - tickAtStartTime) / timeAccelerationFactor);
		long now = now();
		long timeToSleepMs = timeOfNextTick - now;

		if (timeToSleepMs > 0)
		{
			Thread.sleep(timeToSleepMs);
		}
		else if (timeToSleepMs <= -2)
		{
			log.warn("Running late, time to sleep = " + timeToSleepMs + "ms");
		}
	}

	public boolean isRunning()
	{
		return isRunning;
	}

	public void setRunning(boolean isRunning)
	{
		this.isRunning = isRunning;
	}

	public void setTicksToRun(long additionalTicks)
	{
		if (additionalTicks == 0)
		{
			runUntilTicks = 0;
		}
		else
		{
			// The limit is relative to the current count: at counter 100, adding 50 stops at 150.
			runUntilTicks = simApi.sim_api_get_cycle_counter() + additionalTicks;
		}
	}

	/**
	 * @param timeAccelerationFactor
	 *            - ticks per millisecond for positive values. Negative and 0 values have the same effect:
	 *            no real-time pacing.
	 */
	public void setTimeAccelerationFactor(double timeAccelerationFactor)
	{
		// Re-anchoring means the new rate is measured from now, not applied to cycles already run
		// at the old rate.
		updateTimeReference();
		this.timeAccelerationFactor = timeAccelerationFactor;
	}

	public void setNanoJ(NanoJProgramJnaLibrary nanoJ)
	{
		this.nanoJ = nanoJ;
	}
}
