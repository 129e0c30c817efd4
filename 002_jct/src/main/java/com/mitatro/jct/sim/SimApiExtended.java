/*
 * Serializes every call into the simulator's native library behind one private monitor. For the
 * object-dictionary reads and writes, it turns a nonzero status from sim_api_od_last_code into a
 * JctProtocolException. Buffer-returning reads follow one sequence: the native call fills a
 * PointerByReference, the Java side copies the bytes out, and the pointer is then handed back to
 * sim_api_free_mem. Writes can advance the simulation by a configurable number of cycles once they
 * succeed. Java monitors are reentrant, so composite methods such as od_read_bytes can call the
 * other locked methods while already holding the lock.
 */
package com.mitatro.jct.sim;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.nio.charset.StandardCharsets;

/*
 * Class to wrap around the SimApiJnaLibrary.
 */
public class SimApiExtended {
    private SimApiJnaLibrary simApiJna;
    /**
     * Guards every native call made through this wrapper, so a multi-step sequence, such as a call
     * followed by its status check, is not interleaved with another thread's call.
     */
    private Object lock = new Object();

    /**
     * Cycles run after each successful write. It starts at 0, the int default, so until
     * setCyclesOnWrite is called each write still calls run_cycles with 0.
     */
    private int cyclesOnWrite;

    public SimApiExtended(SimApiJnaLibrary simApiJna) {
        this.simApiJna = simApiJna;
    }

    public void init() {
        synchronized (lock) {
            simApiJna.sim_api_init();
        }
    }

    public void end() {
        synchronized (lock) {
            simApiJna.sim_api_end();
        }
    }

    public void trigger() {
        synchronized (lock) {
            simApiJna.sim_api_trigger();
        }
    }

    public void run_cycles(long param) {
        synchronized (lock) {
            simApiJna.sim_api_run_cycles(param);
        }
    }

    public long get_cycle_counter() {
        synchronized (lock) {
            return simApiJna.sim_api_get_cycle_counter();
        }
    }

    public void set_logfile_path(String path) {
        synchronized (lock) {
            simApiJna.sim_api_set_logfile_path(path);
        }
    }

    public void set_trigger_parameter(byte triggerPos, long triggerSize) {
        synchronized (lock) {
            simApiJna.sim_api_set_trigger_parameter(triggerPos, triggerSize);
        }
    }

    public void set_oscilloscope_parameter(byte trigPos, long trigSize, long packetSize) {
        synchronized (lock) {
            simApiJna.sim_api_set_oscilloscope_parameter(trigPos, trigSize, packetSize);
        }
    }

    public int od_last_code() {
        synchronized (lock) {
            return simApiJna.sim_api_od_last_code();
        }
    }

    public long od_read_int(int index, int subindex) throws JctProtocolException {
        synchronized (lock) {
            long result = simApiJna.sim_api_od_read_int(index, subindex);
            // The status is read right after the native call and before the lock is released, so
            // it belongs to this read; for index 0x6040 and subindex 0 the message prefix is
            // "od_read_int 6040:00".
            verifyNoErrorOrThrow(String.format("od_read_int %04X:%02X", index, subindex));
            return result;
        }
    }

    /**
     * Not locked on its own, so it reports the status of the intended call only when invoked
     * inside the caller's synchronized block, as the od_* methods here do.
     */
    public void verifyNoErrorOrThrow(String message) throws JctProtocolException {
        long lastErrorCode = simApiJna.sim_api_od_last_code();
        if (lastErrorCode != 0) {
            // The code is printed in upper-case hex after the caller's message, so status 31 ends
            // the text with "error code: 0x1F".
            throw new JctProtocolException(String.format(message + " error code: 0x%X", lastErrorCode));
        }
    }

    public void od_write_int(int index, int subindex, long param) throws JctProtocolException {
        synchronized (lock) {
            simApiJna.sim_api_od_write_int(index, subindex, param);
            verifyNoErrorOrThrow(
                    String.format("od_write_int %04X:%02X %d (%X)", index, subindex, param, param));
            // Runs only after the status check passes, so a failed write throws without advancing
            // the simulation; the call reenters the same lock.
            run_cycles(cyclesOnWrite);
        }
    }

    public void od_write_raw(int index, int subindex, long param) throws JctProtocolException {
        synchronized (lock) {
            // Same sequence as od_write_int, but through the library's raw write entry point.
            simApiJna.sim_api_od_write_int_raw(index, subindex, param);
            verifyNoErrorOrThrow(
                    String.format("od_write_int %04X:%02X %d (%X)", index, subindex, param, param));
            run_cycles(cyclesOnWrite);
        }
    }

    public long od_read(int index, int subindex, PointerByReference dataptr) throws JctProtocolException {
        synchronized (lock) {
            // The buffer placed in dataptr is not freed here; od_read_bytes shows it being handed
            // to free_mem after its bytes are copied.
            long result = simApiJna.sim_api_od_read(index, subindex, dataptr);
            verifyNoErrorOrThrow(String.format("od_read %04X:%02X", index, subindex));
            return result;
        }
    }

    public void free_mem(Pointer dataptr) {
        synchronized (lock) {
            simApiJna.sim_api_free_mem(dataptr);
        }
    }

    public long od_get_size(int index, int subindex) throws JctProtocolException {
        synchronized (lock) {
            long result = simApiJna.sim_api_od_get_size(index, subindex);
            verifyNoErrorOrThrow(String.format("od_get_size %04X:%02X", index, subindex));
            return result;
        }
    }

    public int od_get_type(int index, int subindex) throws JctProtocolException {
        synchronized (lock) {
            int result = simApiJna.sim_api_od_get_type(index, subindex);
            verifyNoErrorOrThrow(String.format("od_get_type %04X:%02X", index, subindex));
            return result;
        }
    }

    public ObjectDataType od_get_type_as_enum(int index, int subindex) throws JctProtocolException {
        synchronized (lock) {
            // Same native call as od_get_type; the int is mapped through ObjectDataType.fromValue
            // only after the status check passes.
            int result = simApiJna.sim_api_od_get_type(index, subindex);
            verifyNoErrorOrThrow(String.format("od_get_type_as_enum %04X:%02X", index, subindex));
            return ObjectDataType.fromValue(result);
        }
    }

    /**
     * Unlike the od_* reads above, no status check follows; the returned long is used by
     * od_read_all_json() as the buffer length.
     */
    public long od_read_all_json(PointerByReference dataptr) {
        synchronized (lock) {
            return simApiJna.sim_api_od_read_all_json(dataptr);
        }
    }

    public long od_read_object_json(int index, PointerByReference dataptr) {
        synchronized (lock) {
            return simApiJna.sim_api_od_read_object_json(index, dataptr);
        }
    }

    /**
     * Returns the Pointer the library yields as is, with no status check.
     */
    public Pointer getfunc_od_write_int() {
        synchronized (lock) {
            return simApiJna.getfunc_sim_api_od_write_int();
        }
    }

    public Pointer getfunc_od_read_int() {
        synchronized (lock) {
            return simApiJna.getfunc_sim_api_od_read_int();
        }
    }

    public Pointer getfunc_od_last_code() {
        synchronized (lock) {
            return simApiJna.getfunc_sim_api_od_last_code();
        }
    }

    public String od_read_str(int index, int subindex) throws JctProtocolException {
        // Decodes as US-ASCII, so any byte above 0x7F becomes the replacement character.
        return new String(od_read_bytes(index, subindex), StandardCharsets.US_ASCII);
    }

    public byte[] od_read_bytes(int index, int subindex) throws JctProtocolException {
        synchronized (lock) {
            byte[] result = null;

            PointerByReference ptr = new PointerByReference();

            // The size comes first from a separate locked call that also checks the status, so a
            // bad index or subindex throws before sim_api_od_read runs.
            long sizeAsLong = od_get_size(index, subindex);
            // Throws ArithmeticException if the reported size exceeds Integer.MAX_VALUE, because
            // getByteArray takes an int length.
            int size = Math.toIntExact(sizeAsLong);

            // Only the pointer this call stores is used; the length was already taken from
            // od_get_size.
            simApiJna.sim_api_od_read(index, subindex, ptr);
            Pointer p = ptr.getValue();

            // A null native pointer has value 0, so there is nothing to copy or free and the
            // method throws.
            if (Pointer.nativeValue(p) == 0) {
                throw new JctProtocolException("sim_api_od_read_bytes: pointer was 0");
            }

            // Copies exactly size bytes into Java memory before the pointer is freed, so the
            // returned array stays valid after free_mem.
            result = p.getByteArray(0, size);
            free_mem(p);
            return result;
        }
    }

    public String od_read_all_json() throws JctProtocolException {
        synchronized (lock) {
            String result = null;
            PointerByReference ptr = new PointerByReference();
            // The length comes from the native return value rather than od_get_size; for a return
            // of 5, the first 5 bytes are decoded.
            long sizeAsLong = od_read_all_json(ptr);
            int size = Math.toIntExact(sizeAsLong);
            Pointer p = ptr.getValue();

            if (Pointer.nativeValue(p) == 0) {
                throw new JctProtocolException("sim_api_od_read_all_json: pointer was 0");
            }

            // The String is built before free_mem, while the native buffer is still valid.
            result = new String(p.getByteArray(0, size), StandardCharsets.US_ASCII);
            free_mem(p);
            return result;
        }
    }

    public String od_read_object_json(int index) throws JctProtocolException {
        synchronized (lock) {
            String result = null;
            PointerByReference ptr = new PointerByReference();
            // Same sequence as od_read_all_json(), limited to one object index.
            long sizeAsLong = od_read_object_json(index, ptr);
            int size = Math.toIntExact(sizeAsLong);
            Pointer p = ptr.getValue();

            if (Pointer.nativeValue(p) == 0) {
                throw new JctProtocolException("sim_api_od_read_all_json: pointer was 0");
            }

            result = new String(p.getByteArray(0, size), StandardCharsets.US_ASCII);
            free_mem(p);
            return result;
        }
    }

    /**
     * Takes effect for later writes; a negative value is passed to run_cycles unchanged.
     */
    public void setCyclesOnWrite(int cycles) {
        this.cyclesOnWrite = cycles;
    }

}
