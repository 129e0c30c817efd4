package com.mitatro.jct.sim;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

/**
 * JNA mapping of the functions exported by a NanoJ program library.
 */

public interface NanoJProgramJnaLibrary extends Library {

	/**
	 * JNA binds each method by its name to the exported native symbol, so the names must stay
	 * exactly as exported. These constants must match the numbers get_state returns, and it may
	 * return others.
	 */
	int STATE_INITIALIZING = 0;
	int STATE_RUNNING = 1;
	int STATE_YIELDING = 2;
	int STATE_FINISHED = 3;

	/**
	 * Initializes the library, to be called before running the program.
	 */
	void init();

	/** Release the program from a yield() call. */
	void release_yield();

	/**
	 * Runs the user program.
	 */
	void run_user();

	/**
	 * Set OD API function callback.
	 *
	 * @param callback
	 *            The callback used for writing integer values to the object dictionary
	 */
	void setfunc_sim_api_od_write_int(Pointer callback);

	/**
	 * Set OD API function callback.
	 *
	 * @param callback
	 *            The callback used for reading integer values from the object dictionary
	 */
	void setfunc_sim_api_od_read_int(Pointer callback);

	/**
	 * Set OD API function callback.
	 *
	 * @param callback
	 *            The callback returning the code of the last object dictionary access
	 */
	void setfunc_sim_api_od_last_code(Pointer callback);

	/**
	 * Calling this function with flag "true" requests a shutdown of the simulation environment.
	 *
	 * @param flag
	 *            A flag indicating if the simulation should shutdown.
	 */
	void set_self_destruct_flag(boolean flag);

	/**
	 * Get the state of the internal state machine.
	 *
	 * @return One of the following values: {@link #STATE_INITIALIZING}, {@link #STATE_RUNNING}, {@link #STATE_YIELDING},
	 *         {@link #STATE_FINISHED} or undetermined.
	 */
	int get_state();

}
