/*
 * Stand-in for the PAM dialog agent daemon that auth.utguiauth.PamDaemon launches as
 * "utguiauth -s SERVICE NAME". It runs the machine's real PAM for SERVICE and carries the
 * conversation over the pipes NAME.in (from the client) and NAME.out (to the client), framed
 * as java.io.DataOutputStream writes: an int type, then ints and writeUTF strings.
 */
#include <arpa/inet.h>
#include <errno.h>
#include <security/pam_appl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define PIPEDIR "/var/opt/SUNWut/tmp/pipes/"

enum { CONNECT = 1, RESPONSE, DISCONNECT, PAM_MSG, COMPLETED };

static FILE *in, *out;
static int gone; /* the client disconnected or the pipe ended */

static int get_int(void)
{
    uint32_t v;
    return fread(&v, 4, 1, in) == 1 ? (int) ntohl(v) : -1;
}

static void put_int(int v)
{
    uint32_t n = htonl(v);
    fwrite(&n, 4, 1, out);
}

/* Reads the client's answer, or returns NULL once the client has gone. */
static char *get_response(void)
{
    unsigned char len[2];
    if (get_int() != RESPONSE || fread(len, 2, 1, in) != 1)
        return NULL;
    size_t n = len[0] << 8 | len[1];
    char *s = calloc(n + 1, 1);
    if (fread(s, 1, n, in) != n) {
        free(s);
        return NULL;
    }
    return s;
}

static int conv(int n, const struct pam_message **msg, struct pam_response **resp, void *data)
{
    struct pam_response *r = calloc(n, sizeof *r);
    for (int i = 0; i < n; i++) {
        size_t len = strlen(msg[i]->msg);
        put_int(PAM_MSG);
        put_int(msg[i]->msg_style);
        fputc(len >> 8, out);
        fputc(len & 0xff, out);
        fwrite(msg[i]->msg, 1, len, out);
        fflush(out);
        if (msg[i]->msg_style != PAM_PROMPT_ECHO_OFF && msg[i]->msg_style != PAM_PROMPT_ECHO_ON)
            continue;
        if (!(r[i].resp = get_response())) {
            gone = 1;
            while (i--)
                free(r[i].resp);
            free(r);
            return PAM_CONV_ERR;
        }
    }
    *resp = r;
    return PAM_SUCCESS;
}

int main(int argc, char **argv)
{
    char inname[4096], outname[4096];
    if (argc != 4 || strcmp(argv[1], "-s")) {
        fprintf(stderr, "usage: %s -s SERVICE NAME\n", argv[0]);
        return 2;
    }
    snprintf(inname, sizeof inname, PIPEDIR "%s.in", argv[3]);
    snprintf(outname, sizeof outname, PIPEDIR "%s.out", argv[3]);
    if ((mkfifo(inname, 0600) && errno != EEXIST) || (mkfifo(outname, 0600) && errno != EEXIST)) {
        perror("utguiauth: mkfifo");
        return 1;
    }
    in = fopen(inname, "r");
    out = in ? fopen(outname, "w") : NULL;
    /* no later client can open this daemon's pipes */
    unlink(inname);
    unlink(outname);
    if (!out || get_int() != CONNECT)
        return 1;

    struct pam_conv pc = { conv, NULL };
    pam_handle_t *pamh;
    int status = pam_start(argv[2], NULL, &pc, &pamh);
    if (status == PAM_SUCCESS) {
        status = pam_authenticate(pamh, 0);
        pam_end(pamh, status);
    }
    if (!gone) {
        put_int(COMPLETED);
        put_int(status);
        fflush(out);
    }
    return 0;
}
