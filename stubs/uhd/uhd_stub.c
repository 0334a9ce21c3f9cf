/*
 * Stand-in for libuhd, the USRP driver library, with a simulated radio: there is no USRP here,
 * and the real library's device search broadcasts on the network. It has only the functions that
 * TransceiverAPI declares and Transceiver calls, with the argument types that the Java mapping
 * passes: handles as C longs (NativeLong), int channels, Java booleans as ints. The Maven build
 * compiles it into target/libuhd.so, which JNA loads through jna.library.path.
 *
 * UHD_STUB_DEVICES  device addresses separated by ";" (no devices when unset or empty); an
 *                   address that is not key=value pairs makes the search fail
 * UHD_STUB_TONE_HZ  RF frequency of a carrier the radio receives (none when unset)
 */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum {
    UHD_ERROR_NONE = 0,
    UHD_ERROR_INVALID_DEVICE = 1,
    UHD_ERROR_INDEX = 10,
    UHD_ERROR_KEY = 11,
    UHD_ERROR_VALUE = 43,
    UHD_ERROR_RUNTIME = 44
};

#define MASTER_CLOCK_HZ 32e6    /* sample rates are this clock divided by a whole number */
#define MAX_DECIMATION 512
#define MIN_FREQ_HZ 10e6        /* tuning range */
#define MAX_FREQ_HZ 6e9
#define PACKET_SAMPLES 363      /* samples in one packet, the most one recv returns */
#define NOISE_LEVEL 1e-3        /* peak of the uniform noise on I and Q */
#define MAX_HANDLES 16
#define TWO_PI 6.283185307179586

/* Laid out as UHDTuneRequest, UHDTuneResult, UHDStreamArgs and UHDStreamCmd declare them */
typedef struct {
    double target_freq;
    int rf_freq_policy;
    double rf_freq;
    int dsp_freq_policy;
    double dsp_freq;
    char *args;
} uhd_tune_request_t;

typedef struct {
    double clipped_rf_freq;
    double target_rf_freq;
    double actual_rf_freq;
    double target_dsp_freq;
    double actual_dsp_freq;
} uhd_tune_result_t;

typedef struct {
    char *cpu_format;
    char *otw_format;
    char *args;
    size_t *channel_list;
    int n_channels;
} uhd_stream_args_t;

typedef struct {
    int stream_mode;
    size_t num_samps;
    int stream_now;
    long long time_spec_full_secs;
    double time_spec_frac_secs;
} uhd_stream_cmd_t;

struct string_vector {
    size_t size;
    char **items;
};

/* An open device; its handle is id, and id 0 marks a free slot. */
struct device {
    long id;
    double tx_rate, rx_rate, tx_freq, rx_freq, tx_gain, rx_gain, tx_bandwidth, rx_bandwidth;
    char tx_subdev[64], rx_subdev[64];
    int dc_offset, iq_balance;
    char last_error[256];
};

/* An RX streamer, tied to the device handle in device by uhd_usrp_get_rx_stream */
struct streamer {
    long id;
    long device;
    size_t remaining;
    double phase;
};

static struct device devices[MAX_HANDLES];
static struct streamer streamers[MAX_HANDLES];
static long next_id = 1;

static struct device *find_device(long h) {
    for (int k = 0; h != 0 && k < MAX_HANDLES; k++) {
        if (devices[k].id == h) return &devices[k];
    }
    return NULL;
}

static struct streamer *find_streamer(long h) {
    for (int k = 0; h != 0 && k < MAX_HANDLES; k++) {
        if (streamers[k].id == h) return &streamers[k];
    }
    return NULL;
}

#define DEVICE(d, h) struct device *d = find_device(h); if (!d) return UHD_ERROR_INVALID_DEVICE

/* Copies the next address of a UHD_STUB_DEVICES list at p into out and returns where the rest
 * starts, or NULL when no address is left. */
static const char *next_address(const char *p, char *out, size_t len) {
    while (p && *p == ';') p++;
    if (!p || !*p) return NULL;
    size_t n = strcspn(p, ";");
    snprintf(out, len, "%.*s", (int) n, p);
    return p + n;
}

/* Whether every comma-separated pair of an address is key=value with a key */
static int valid_address(const char *address) {
    for (const char *p = address; *p; p += strcspn(p, ","), p += *p == ',') {
        const char *eq = memchr(p, '=', strcspn(p, ","));
        if (!eq || eq == p) return 0;
    }
    return 1;
}

static double clamp(double value, double min, double max) {
    return value < min ? min : value > max ? max : value;
}

/* ---- string vectors ---- */

int uhd_string_vector_make(long *h) {
    *h = (long) calloc(1, sizeof(struct string_vector));
    return UHD_ERROR_NONE;
}

int uhd_string_vector_free(long *h) {
    struct string_vector *v = (struct string_vector *) *h;
    if (v) {
        for (size_t k = 0; k < v->size; k++) free(v->items[k]);
        free(v->items);
        free(v);
    }
    *h = 0;
    return UHD_ERROR_NONE;
}

int uhd_string_vector_size(long h, long *size_out) {
    *size_out = (long) ((struct string_vector *) h)->size;
    return UHD_ERROR_NONE;
}

int uhd_string_vector_at(long h, long index, char *value_out, long buffer_length) {
    struct string_vector *v = (struct string_vector *) h;
    if (index < 0 || (size_t) index >= v->size) return UHD_ERROR_INDEX;
    snprintf(value_out, buffer_length, "%s", v->items[index]);
    return UHD_ERROR_NONE;
}

/* ---- devices ---- */

int uhd_usrp_find(const char *args, long *strings_out) {
    struct string_vector *v = (struct string_vector *) *strings_out;
    char address[256];
    for (const char *p = getenv("UHD_STUB_DEVICES"); (p = next_address(p, address, sizeof address));) {
        if (!valid_address(address)) return UHD_ERROR_VALUE;
        v->items = realloc(v->items, (v->size + 1) * sizeof(char *));
        v->items[v->size++] = strdup(address);
    }
    return UHD_ERROR_NONE;
}

int uhd_usrp_make(long *h, const char *args) {
    char address[256];
    *h = 0;
    for (const char *p = getenv("UHD_STUB_DEVICES"); args && (p = next_address(p, address, sizeof address));) {
        if (strcmp(address, args) != 0) continue;
        struct device *d = NULL;
        for (int k = 0; !d && k < MAX_HANDLES; k++) {
            if (devices[k].id == 0) d = &devices[k];
        }
        if (!d) return UHD_ERROR_RUNTIME;
        memset(d, 0, sizeof *d);
        d->id = next_id++;
        d->tx_rate = d->rx_rate = MASTER_CLOCK_HZ / 32;
        d->tx_freq = d->rx_freq = MIN_FREQ_HZ;
        *h = d->id;
        return UHD_ERROR_NONE;
    }
    return UHD_ERROR_KEY;
}

int uhd_usrp_free(long *h) {
    if (*h == 0) return UHD_ERROR_NONE;
    DEVICE(d, *h);
    d->id = 0;
    *h = 0;
    return UHD_ERROR_NONE;
}

int uhd_usrp_last_error(long h, char *error_out, long buffer_length) {
    DEVICE(d, h);
    snprintf(error_out, buffer_length, "%s", d->last_error);
    return UHD_ERROR_NONE;
}

int uhd_subdev_spec_make(long *h, const char *markup) {
    *h = (long) strdup(markup ? markup : "");
    return UHD_ERROR_NONE;
}

int uhd_subdev_spec_free(long *h) {
    free((char *) *h);
    *h = 0;
    return UHD_ERROR_NONE;
}

int uhd_usrp_set_tx_subdev_spec(long h, long subdev_spec, int mboard) {
    DEVICE(d, h);
    snprintf(d->tx_subdev, sizeof d->tx_subdev, "%s", (const char *) subdev_spec);
    return UHD_ERROR_NONE;
}

int uhd_usrp_set_rx_subdev_spec(long h, long subdev_spec, int mboard) {
    DEVICE(d, h);
    snprintf(d->rx_subdev, sizeof d->rx_subdev, "%s", (const char *) subdev_spec);
    return UHD_ERROR_NONE;
}

/* The rate the radio applies: the master clock divided by the nearest whole number. */
static int set_rate(struct device *d, double *applied, double rate) {
    if (!(rate > 0)) {
        snprintf(d->last_error, sizeof d->last_error, "ValueError: sample rate %g is not positive", rate);
        return UHD_ERROR_VALUE;
    }
    *applied = MASTER_CLOCK_HZ / clamp(round(MASTER_CLOCK_HZ / rate), 1, MAX_DECIMATION);
    return UHD_ERROR_NONE;
}

int uhd_usrp_set_tx_rate(long h, double rate, int chan) {
    DEVICE(d, h);
    return set_rate(d, &d->tx_rate, rate);
}

int uhd_usrp_set_rx_rate(long h, double rate, int chan) {
    DEVICE(d, h);
    return set_rate(d, &d->rx_rate, rate);
}

int uhd_usrp_get_rx_rate(long h, int chan, double *rate_out) {
    DEVICE(d, h);
    *rate_out = d->rx_rate;
    return UHD_ERROR_NONE;
}

/* Tunes to the target frequency, clipped to the tuning range. */
static void tune(double *applied, uhd_tune_request_t *request, uhd_tune_result_t *result) {
    *applied = clamp(request->target_freq, MIN_FREQ_HZ, MAX_FREQ_HZ);
    if (result) {
        memset(result, 0, sizeof *result);
        result->clipped_rf_freq = result->target_rf_freq = result->actual_rf_freq = *applied;
    }
}

int uhd_usrp_set_tx_freq(long h, uhd_tune_request_t *request, int chan, uhd_tune_result_t *result) {
    DEVICE(d, h);
    tune(&d->tx_freq, request, result);
    return UHD_ERROR_NONE;
}

int uhd_usrp_set_rx_freq(long h, uhd_tune_request_t *request, int chan, uhd_tune_result_t *result) {
    DEVICE(d, h);
    tune(&d->rx_freq, request, result);
    return UHD_ERROR_NONE;
}

int uhd_usrp_get_rx_freq(long h, int chan, double *freq_out) {
    DEVICE(d, h);
    *freq_out = d->rx_freq;
    return UHD_ERROR_NONE;
}

int uhd_usrp_set_normalized_tx_gain(long h, double gain, int chan) {
    DEVICE(d, h);
    d->tx_gain = clamp(gain, 0, 1);
    return UHD_ERROR_NONE;
}

int uhd_usrp_set_normalized_rx_gain(long h, double gain, int chan) {
    DEVICE(d, h);
    d->rx_gain = clamp(gain, 0, 1);
    return UHD_ERROR_NONE;
}

int uhd_usrp_get_normalized_rx_gain(long h, int chan, double *gain_out) {
    DEVICE(d, h);
    *gain_out = d->rx_gain;
    return UHD_ERROR_NONE;
}

int uhd_usrp_set_tx_bandwidth(long h, double bandwidth, int chan) {
    DEVICE(d, h);
    d->tx_bandwidth = bandwidth;
    return UHD_ERROR_NONE;
}

int uhd_usrp_set_rx_bandwidth(long h, double bandwidth, int chan) {
    DEVICE(d, h);
    d->rx_bandwidth = bandwidth;
    return UHD_ERROR_NONE;
}

int uhd_usrp_set_rx_dc_offset_enabled(long h, int enable, int chan) {
    DEVICE(d, h);
    d->dc_offset = enable;
    return UHD_ERROR_NONE;
}

int uhd_usrp_set_rx_iq_balance_enabled(long h, int enable, int chan) {
    DEVICE(d, h);
    d->iq_balance = enable;
    return UHD_ERROR_NONE;
}

/* ---- streaming ---- */

int uhd_rx_streamer_make(long *h) {
    for (int k = 0; k < MAX_HANDLES; k++) {
        if (streamers[k].id == 0) {
            memset(&streamers[k], 0, sizeof streamers[k]);
            streamers[k].id = next_id++;
            *h = streamers[k].id;
            return UHD_ERROR_NONE;
        }
    }
    return UHD_ERROR_RUNTIME;
}

int uhd_rx_streamer_free(long *h) {
    struct streamer *s = find_streamer(*h);
    if (!s) return *h == 0 ? UHD_ERROR_NONE : UHD_ERROR_INVALID_DEVICE;
    s->id = 0;
    *h = 0;
    return UHD_ERROR_NONE;
}

int uhd_rx_metadata_make(long *h) {
    *h = (long) calloc(1, sizeof(int));
    return UHD_ERROR_NONE;
}

int uhd_rx_metadata_free(long *h) {
    free((void *) *h);
    *h = 0;
    return UHD_ERROR_NONE;
}

int uhd_usrp_get_rx_stream(long h, uhd_stream_args_t *args, long streamer) {
    DEVICE(d, h);
    struct streamer *s = find_streamer(streamer);
    if (!s) return UHD_ERROR_INVALID_DEVICE;
    if (!args->cpu_format || strcmp(args->cpu_format, "fc32") != 0) {
        snprintf(d->last_error, sizeof d->last_error, "ValueError: host format %s is not fc32",
                 args->cpu_format ? args->cpu_format : "(none)");
        return UHD_ERROR_VALUE;
    }
    s->device = h;
    s->remaining = 0;
    s->phase = 0;
    return UHD_ERROR_NONE;
}

int uhd_rx_streamer_max_num_samps(long h, long *max_num_samps_out) {
    if (!find_streamer(h)) return UHD_ERROR_INVALID_DEVICE;
    *max_num_samps_out = PACKET_SAMPLES;
    return UHD_ERROR_NONE;
}

int uhd_rx_streamer_issue_stream_cmd(long h, const uhd_stream_cmd_t *cmd) {
    struct streamer *s = find_streamer(h);
    if (!s) return UHD_ERROR_INVALID_DEVICE;
    DEVICE(d, s->device);
    switch (cmd->stream_mode) {
    case 'a': s->remaining = (size_t) -1; break;    /* start continuous */
    case 'o': s->remaining = 0; break;              /* stop continuous */
    case 'd': case 'm': s->remaining = cmd->num_samps; break;
    default:
        snprintf(d->last_error, sizeof d->last_error, "ValueError: unknown stream mode %d", cmd->stream_mode);
        return UHD_ERROR_VALUE;
    }
    return UHD_ERROR_NONE;
}

/* Receives what the stream command left, one packet at most when one_packet is set: a carrier at
 * UHD_STUB_TONE_HZ seen at its offset from the RX frequency, over uniform noise. */
int uhd_rx_streamer_recv(long h, void **buffs, long samps_per_buff, long *md, double timeout,
                         int one_packet, long *items_recvd) {
    struct streamer *s = find_streamer(h);
    if (!s) return UHD_ERROR_INVALID_DEVICE;
    DEVICE(d, s->device);
    size_t n = s->remaining < (size_t) samps_per_buff ? s->remaining : (size_t) samps_per_buff;
    if (one_packet && n > PACKET_SAMPLES) n = PACKET_SAMPLES;

    const char *tone = getenv("UHD_STUB_TONE_HZ");
    double offset = tone && *tone ? atof(tone) - d->rx_freq : 0;
    int carrier = tone && *tone && fabs(offset) < d->rx_rate / 2;
    /* -50 dBFS at gain 0, rising to -5 dBFS at gain 1 */
    double amplitude = pow(10, (-50 + 45 * d->rx_gain) / 20);
    float *out = buffs[0];
    for (size_t k = 0; k < n; k++) {
        double i = (2.0 * rand() / RAND_MAX - 1) * NOISE_LEVEL;
        double q = (2.0 * rand() / RAND_MAX - 1) * NOISE_LEVEL;
        if (carrier) {
            i += amplitude * cos(s->phase);
            q += amplitude * sin(s->phase);
            s->phase = fmod(s->phase + TWO_PI * offset / d->rx_rate, TWO_PI);
        }
        out[2 * k] = (float) i;
        out[2 * k + 1] = (float) q;
    }
    s->remaining -= n;
    *items_recvd = (long) n;
    return UHD_ERROR_NONE;
}
