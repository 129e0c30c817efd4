/*
 * Stand-in for the firmware simulation library, which cannot be had here: the functions that
 * com.mitatro.jct.sim.SimApiJnaLibrary declares, over a small object dictionary in memory.
 * Errors are CANopen abort codes (sim_api_od_last_code), types the codes of sim/ObjectDataType.
 * sim_api_run_cycles only advances the cycle counter. The stand-in writes no log and has no
 * trigger or oscilloscope: their setters do nothing.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ABORT_NO_OBJECT 0x06020000
#define ABORT_NO_SUBINDEX 0x06090011
#define ABORT_READ_ONLY 0x06010002
#define MAX_VALUE 64

typedef struct {
    uint16_t index;
    uint8_t subindex;
    uint8_t type;
    uint32_t size;
    uint8_t readonly;
    uint8_t value[MAX_VALUE];
} entry_t;

static const entry_t defaults[] = {
    {0x1000, 0, 0x07, 4, 1, {0x92, 0x01, 0x02, 0x00}},
    {0x1008, 0, 0x09, 20, 1, "Simulated controller"},
    {0x1009, 0, 0x09, 6, 1, "HW-1.0"},
    {0x100A, 0, 0x09, 8, 1, "FW-1.0.0"},
    {0x2001, 0, 0x06, 2, 0, {0x34, 0x12}},
    {0x2002, 0, 0x07, 4, 0, {0x78, 0x56, 0x34, 0x12}},
    {0x2005, 0, 0x04, 4, 0, {0x60, 0x79, 0xFE, 0xFF}},
    {0x2007, 0, 0x09, 4, 1, "text"},
    {0x2500, 0, 0x05, 1, 1, {1}},
    {0x2500, 1, 0x07, 4, 0, {0}},
};

#define ENTRIES (sizeof(defaults) / sizeof(defaults[0]))

static entry_t od[ENTRIES];
static int32_t last_code;
static int64_t cycles;

static entry_t *find(int32_t index, int32_t subindex) {
    int object = 0;
    for (size_t i = 0; i < ENTRIES; i++) {
        if (od[i].index == index) {
            object = 1;
            if (od[i].subindex == subindex) {
                last_code = 0;
                return &od[i];
            }
        }
    }
    last_code = object ? ABORT_NO_SUBINDEX : ABORT_NO_OBJECT;
    return NULL;
}

static int is_signed(uint8_t type) {
    return type >= 0x02 && type <= 0x04;
}

void sim_api_init(void) {
    memcpy(od, defaults, sizeof(od));
    cycles = 0;
    last_code = 0;
}

void sim_api_end(void) {}

void sim_api_trigger(void) {}

void sim_api_run_cycles(int64_t count) {
    cycles += count;
}

int64_t sim_api_get_cycle_counter(void) {
    return cycles;
}

void sim_api_set_logfile_path(const char *path) { (void) path; }

void sim_api_set_trigger_parameter(int8_t position, int64_t size) { (void) position; (void) size; }

void sim_api_set_oscilloscope_parameter(int8_t position, int64_t kbytes, int64_t packet) {
    (void) position; (void) kbytes; (void) packet;
}

int32_t sim_api_od_last_code(void) {
    return last_code;
}

int64_t sim_api_od_read_int(int32_t index, int32_t subindex) {
    entry_t *e = find(index, subindex);
    if (e == NULL) {
        return 0;
    }
    uint64_t raw = 0;
    for (int i = (int) e->size - 1; i >= 0 && e->size <= 8; i--) {
        raw = (raw << 8) | e->value[i];
    }
    if (is_signed(e->type) && e->size < 8 && (raw >> (8 * e->size - 1)) & 1) {
        raw |= ~0ULL << (8 * e->size);
    }
    return (int64_t) raw;
}

void sim_api_od_write_int_raw(int32_t index, int32_t subindex, int64_t data) {
    entry_t *e = find(index, subindex);
    if (e == NULL) {
        return;
    }
    if (e->readonly) {
        last_code = ABORT_READ_ONLY;
        return;
    }
    for (uint32_t i = 0; i < e->size && i < 8; i++) {
        e->value[i] = (uint8_t) (data >> (8 * i));
    }
}

void sim_api_od_write_int(int32_t index, int32_t subindex, int64_t data) {
    sim_api_od_write_int_raw(index, subindex, data);
}

int64_t sim_api_od_read(int32_t index, int32_t subindex, void **dataptr) {
    entry_t *e = find(index, subindex);
    *dataptr = NULL;
    if (e == NULL) {
        return 0;
    }
    *dataptr = malloc(e->size);
    memcpy(*dataptr, e->value, e->size);
    return e->size;
}

void sim_api_free_mem(void *dataptr) {
    free(dataptr);
}

int64_t sim_api_od_get_size(int32_t index, int32_t subindex) {
    entry_t *e = find(index, subindex);
    return e == NULL ? 0 : e->size;
}

int32_t sim_api_od_get_type(int32_t index, int32_t subindex) {
    entry_t *e = find(index, subindex);
    return e == NULL ? 0 : e->type;
}

static int64_t json(int32_t index, char **dataptr) {
    size_t capacity = 64 + ENTRIES * 96;
    char *text = malloc(capacity);
    size_t used = (size_t) snprintf(text, capacity, "[");
    int first = 1;
    for (size_t i = 0; i < ENTRIES; i++) {
        if (index >= 0 && od[i].index != index) {
            continue;
        }
        used += (size_t) snprintf(text + used, capacity - used,
            "%s{\"index\":%u,\"subindex\":%u,\"type\":%u,\"size\":%u}", first ? "" : ",",
            od[i].index, od[i].subindex, od[i].type, od[i].size);
        first = 0;
    }
    used += (size_t) snprintf(text + used, capacity - used, "]");
    *dataptr = text;
    return (int64_t) used;
}

int64_t sim_api_od_read_all_json(char **dataptr) {
    return json(-1, dataptr);
}

int64_t sim_api_od_read_object_json(int32_t index, char **dataptr) {
    return json(index, dataptr);
}

void *getfunc_sim_api_od_write_int(void) {
    return (void *) sim_api_od_write_int;
}

void *getfunc_sim_api_od_read_int(void) {
    return (void *) sim_api_od_read_int;
}

void *getfunc_sim_api_od_last_code(void) {
    return (void *) sim_api_od_last_code;
}
