/*
 * Declares the native entry points JNA binds by matching each method name to an exported symbol of
 * the loaded library; Java int maps to a 32-bit and long to a 64-bit native integer. The od_read
 * and JSON reads return a length and store a buffer pointer through PointerByReference, which
 * SimApiExtended later passes to sim_api_free_mem.
 */
package com.mitatro.jct.sim;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * JNA wrapper for the library sim_api.dll.
 */
public interface SimApiJnaLibrary extends Library {

    public void sim_api_init();

    public void sim_api_end();

    public void sim_api_trigger();

    public void sim_api_run_cycles(long cycles);

    public long sim_api_get_cycle_counter();

    public void sim_api_set_logfile_path(String path);

    public void sim_api_set_trigger_parameter(byte trig_pos, long trigSize);

    public void sim_api_set_oscilloscope_parameter(byte TriggerPosition, long NumberOfKBytes, long PacketSize);

    /**
     * Status of the last object-dictionary call; SimApiExtended treats any nonzero value as an
     * error.
     */
    public int sim_api_od_last_code();

    public long sim_api_od_read_int(int index, int subindex);

    public void sim_api_od_write_int_raw(int index, int subindex, long data);

    public void sim_api_od_write_int(int index, int subindex, long data);

    /**
     * The out parameter receives the buffer address; callers in SimApiExtended treat a stored
     * value of 0 as failure.
     */
    public long sim_api_od_read(int index, int subindex, PointerByReference dataptr);

    public void sim_api_free_mem(Pointer dataptr);

    public long sim_api_od_get_size(int index, int subindex);

    public int sim_api_od_get_type(int index, int subindex);

    public long sim_api_od_read_all_json(PointerByReference dataptr);

    public long sim_api_od_read_object_json(int index, PointerByReference dataptr);

    public Pointer getfunc_sim_api_od_write_int();

    public Pointer getfunc_sim_api_od_read_int();

    public Pointer getfunc_sim_api_od_last_code();

}
