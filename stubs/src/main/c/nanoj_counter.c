/*
 * Sample input for NanoJLibraryFactory.load, standing in for a compiled NanoJ program: the exports
 * of com.mitatro.jct.sim.NanoJProgramJnaLibrary. Each time the simulation releases it, it counts
 * 2500:01 up by one through the callbacks it was handed (getfunc_* of the simulation library).
 */
#include <stdint.h>
#include <stddef.h>

#define STATE_INITIALIZING 0
#define STATE_YIELDING 2
#define STATE_FINISHED 3

static void (*od_write_int)(int32_t, int32_t, int64_t);
static int64_t (*od_read_int)(int32_t, int32_t);
static int32_t (*od_last_code)(void);
static int32_t state;
static int32_t self_destruct;

void init(void) {
    state = STATE_INITIALIZING;
    self_destruct = 0;
}

void setfunc_sim_api_od_write_int(void *callback) {
    od_write_int = (void (*)(int32_t, int32_t, int64_t)) callback;
}

void setfunc_sim_api_od_read_int(void *callback) {
    od_read_int = (int64_t (*)(int32_t, int32_t)) callback;
}

void setfunc_sim_api_od_last_code(void *callback) {
    od_last_code = (int32_t (*)(void)) callback;
}

void set_self_destruct_flag(int32_t flag) {
    self_destruct = flag;
}

/* One pass of the user program: count 2500:01 up. */
void run_user(void) {
    if (od_read_int == NULL || od_write_int == NULL) {
        return;
    }
    int64_t value = od_read_int(0x2500, 1);
    if (od_last_code == NULL || od_last_code() == 0) {
        od_write_int(0x2500, 1, value + 1);
    }
}

void release_yield(void) {
    if (self_destruct) {
        state = STATE_FINISHED;
        return;
    }
    run_user();
    state = STATE_YIELDING;
}

int32_t get_state(void) {
    return state;
}
