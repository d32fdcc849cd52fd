/*
 * Stand-in for the native library javafish50 and the controller behind it (Main and the
 * extensions Ext1 to Ext8), so that the project runs without the hardware. It is not the real
 * library. The controller's surroundings come from the panel: the text file named by the
 * environment variable JAVAFISH_PANEL, one "NAME VALUE" a line (I1, Ext1.I1, KEY37, ESC, GPS_SAT,
 * PIXY_CHECK, ...), read afresh at each call that needs it; a missing name reads 0. Lamps and
 * motors print one line on standard output each time they change.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux javafish50.c
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define JXERROR ((jint) 0xE0000001)
#define FN(name) Java_soldadex_roboTX_JavaFish_##name

/* ziel < 0: no counted run */
typedef struct { int dir, spd, ziel; double cnt; } Motor;

static struct { int lamp[8]; Motor mot[4]; } ctr[9];
static const char *ctrName[] = {"Main", "Ext1", "Ext2", "Ext3", "Ext4", "Ext5", "Ext6", "Ext7", "Ext8"};
static const char *dirName[] = {"Off", "Left", "Right"};
static const char *pixyName[] = {"PIXY_CHECK", "PIXY_OBJEKT", "PIXY_XCENT", "PIXY_YCENT", "PIXY_BREITE", "PIXY_HOEHE"};
static int offen, esc, gps, pixyWert[6];
static struct { int dev, data; jlong off; } i2c[256];
static int i2cAnzahl;
static double zuletzt;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static double now(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1e3 + t.tv_nsec / 1e6;
}

static FILE *panelDatei(void) {
	const char *f = getenv("JAVAFISH_PANEL");
	return f ? fopen(f, "r") : NULL;
}

static int panel(const char *name) {
	FILE *p = panelDatei();
	char n[64];
	int v, res = 0;
	if (!p) return 0;
	while (fscanf(p, "%63s %d", n, &v) == 2) if (!strcmp(n, name)) { res = v; break; }
	fclose(p);
	return res;
}

static int input(int c, int i) {
	char n[32];
	if (c) sprintf(n, "Ext%d.I%d", c, i + 1);
	else sprintf(n, "I%d", i + 1);
	return panel(n);
}

static void motor(int c, int m, int dir, int spd) {
	Motor *mo = &ctr[c].mot[m];
	if (!dir) spd = 0;
	if (mo->dir != dir || mo->spd != spd) {
		printf("%s M%d %s %d\n", ctrName[c], m + 1, dirName[dir], spd);
		fflush(stdout);
	}
	mo->dir = dir;
	mo->spd = spd;
}

/* Advances the counter of each turning motor to now, one pulse a ms at speed 512, and ends the
 * counted runs that reached their count. */
static void laufen(void) {
	double t = now(), dt = t - zuletzt;
	zuletzt = t;
	for (int c = 0; c < 9; c++) for (int m = 0; m < 4; m++) {
		Motor *mo = &ctr[c].mot[m];
		if (!mo->dir) continue;
		mo->cnt += dt * mo->spd / 512;
		if (mo->ziel >= 0 && mo->cnt >= mo->ziel) {
			mo->cnt = mo->ziel;
			mo->ziel = -1;
			motor(c, m, 0, 0);
		}
	}
}

static void lauf(int c, int m, int dir, int spd, int count, int mode) {
	Motor *mo = &ctr[c].mot[m];
	mo->cnt = 0;
	mo->ziel = count;
	mo->dir = dir;
	mo->spd = dir ? spd : 0;
	printf("%s M%d %s %d count %d mode %d\n", ctrName[c], m + 1, dirName[dir], mo->spd, count, mode);
	fflush(stdout);
}

static int busy(int c, int m) {
	return ctr[c].mot[m].ziel >= 0 && ctr[c].mot[m].dir;
}

/* Every controller call runs between beginn and ende; beginn tells whether a controller is open. */
static int beginn(void) {
	pthread_mutex_lock(&lock);
	if (offen) laufen();
	return offen;
}

static jint ende(jint res) {
	pthread_mutex_unlock(&lock);
	return res;
}

JNIEXPORT jint JNICALL FN(jxOpenController)(JNIEnv *e, jobject o, jint comNr) {
	FILE *p = panelDatei();
	beginn();
	if (!p) return ende(1);
	fclose(p);
	offen = 1;
	esc = 0;
	return ende(0);
}

JNIEXPORT jint JNICALL FN(jxCloseController)(JNIEnv *e, jobject o) {
	if (!beginn()) return ende(JXERROR);
	offen = 0;
	return ende(0);
}

JNIEXPORT jint JNICALL FN(jxGetAnalog)(JNIEnv *e, jobject o, jint c, jint i) { return ende(beginn() ? input(c, i) : JXERROR); }
JNIEXPORT jint JNICALL FN(jxGetDistance)(JNIEnv *e, jobject o, jint c, jint i) { return ende(beginn() ? input(c, i) : JXERROR); }
JNIEXPORT jint JNICALL FN(jxGetInput)(JNIEnv *e, jobject o, jint c, jint i) { return ende(beginn() ? input(c, i) : JXERROR); }
JNIEXPORT jint JNICALL FN(jxGetTrack)(JNIEnv *e, jobject o, jint c, jint i) { return ende(beginn() ? input(c, i) : JXERROR); }
JNIEXPORT jint JNICALL FN(jxGetVoltage)(JNIEnv *e, jobject o, jint c, jint i) { return ende(beginn() ? input(c, i) : JXERROR); }

JNIEXPORT jint JNICALL FN(jxGetCounter)(JNIEnv *e, jobject o, jint c, jint n) {
	return ende(beginn() ? (jint) ctr[c].mot[n].cnt : JXERROR);
}

JNIEXPORT jint JNICALL FN(jxClearCounter)(JNIEnv *e, jobject o, jint c, jint n) {
	if (!beginn()) return ende(JXERROR);
	ctr[c].mot[n].cnt = 0;
	return ende(0);
}

JNIEXPORT jint JNICALL FN(jxSetLamp)(JNIEnv *e, jobject o, jint c, jint n, jint wert) {
	if (!beginn()) return ende(JXERROR);
	if (ctr[c].lamp[n] != wert) {
		printf("%s O%d %d\n", ctrName[c], n + 1, wert);
		fflush(stdout);
	}
	ctr[c].lamp[n] = wert;
	return ende(0);
}

JNIEXPORT jint JNICALL FN(jxSetMotor)(JNIEnv *e, jobject o, jint c, jint m, jint dir, jint spd) {
	if (!beginn()) return ende(JXERROR);
	ctr[c].mot[m].ziel = -1;
	motor(c, m, dir, spd);
	return ende(0);
}

JNIEXPORT jint JNICALL FN(jxStartMotor)(JNIEnv *e, jobject o, jint c, jint m, jint dir, jint spd, jint count, jint mode) {
	if (!beginn()) return ende(JXERROR);
	lauf(c, m, dir, spd, count, mode);
	return ende(0);
}

JNIEXPORT jint JNICALL FN(jxStartMotorSync)(JNIEnv *e, jobject o, jint c, jint m, jint s, jint dir1, jint dir2, jint spd, jint count, jint mode) {
	if (!beginn()) return ende(JXERROR);
	lauf(c, m, dir1, spd, count, mode);
	lauf(c, s, dir2, spd, count, mode);
	return ende(0);
}

JNIEXPORT jint JNICALL FN(jxIsMotorReady)(JNIEnv *e, jobject o, jint c, jint m) {
	return ende(beginn() ? (busy(c, m) ? -1 : 0) : JXERROR);
}

JNIEXPORT jint JNICALL FN(jxAreMotorsReady)(JNIEnv *e, jobject o, jint c, jint m, jint s) {
	return ende(beginn() ? (busy(c, m) || busy(c, s) ? -1 : 0) : JXERROR);
}

JNIEXPORT jint JNICALL FN(jxStopMotor)(JNIEnv *e, jobject o, jint c, jint m) {
	if (!beginn()) return ende(JXERROR);
	ctr[c].mot[m].ziel = -1;
	motor(c, m, 0, 0);
	return ende(0);
}

static int i2cPlatz(jbyte dev, jlong off) {
	int i = 0;
	while (i < i2cAnzahl && (i2c[i].dev != dev || i2c[i].off != off)) i++;
	return i;
}

JNIEXPORT jint JNICALL FN(jxi2cread)(JNIEnv *e, jobject o, jbyte dev, jlong off, jbyte protocol) {
	int i;
	if (!beginn()) return ende(JXERROR);
	i = i2cPlatz(dev, off);
	return ende(i < i2cAnzahl ? i2c[i].data : 0);
}

JNIEXPORT jint JNICALL FN(jxi2cwrite)(JNIEnv *e, jobject o, jbyte dev, jlong off, jint data, jbyte protocol) {
	int i;
	if (!beginn()) return ende(JXERROR);
	i = i2cPlatz(dev, off);
	if (i == (int) (sizeof i2c / sizeof i2c[0])) return ende(JXERROR);
	if (i == i2cAnzahl) i2cAnzahl++;
	i2c[i].dev = dev;
	i2c[i].off = off;
	i2c[i].data = data;
	return ende(0);
}

JNIEXPORT jint JNICALL FN(jxInitGPS)(JNIEnv *e, jobject o, jint radius) {
	if (!beginn()) return ende(JXERROR);
	gps = 1;
	return ende(0);
}

static jint gpsWert(const char *name) { return ende(beginn() ? (gps ? panel(name) : 0) : JXERROR); }
JNIEXPORT jint JNICALL FN(jxGetGPSSat)(JNIEnv *e, jobject o) { return gpsWert("GPS_SAT"); }
JNIEXPORT jint JNICALL FN(jxGetGPSBreite)(JNIEnv *e, jobject o) { return gpsWert("GPS_BREITE"); }
JNIEXPORT jint JNICALL FN(jxGetGPSLaenge)(JNIEnv *e, jobject o) { return gpsWert("GPS_LAENGE"); }
JNIEXPORT jint JNICALL FN(jxGetGPSZeit)(JNIEnv *e, jobject o) { return gpsWert("GPS_ZEIT"); }
JNIEXPORT jint JNICALL FN(jxGetGPSGesch)(JNIEnv *e, jobject o) { return gpsWert("GPS_GESCH"); }
JNIEXPORT jint JNICALL FN(jxGetGPSHoehe)(JNIEnv *e, jobject o) { return gpsWert("GPS_HOEHE"); }

JNIEXPORT void JNICALL FN(jxpixy)(JNIEnv *e, jclass k) {
	if (beginn()) for (int i = 0; i < 6; i++) pixyWert[i] = panel(pixyName[i]);
	ende(0);
}

static jint pixy(int i) { return ende(beginn() ? pixyWert[i] : JXERROR); }
JNIEXPORT jint JNICALL FN(jxGetPixyCheck)(JNIEnv *e, jobject o) { return pixy(0); }
JNIEXPORT jint JNICALL FN(jxGetPixyObjekt)(JNIEnv *e, jobject o) { return pixy(1); }
JNIEXPORT jint JNICALL FN(jxGetPixyXcent)(JNIEnv *e, jobject o) { return pixy(2); }
JNIEXPORT jint JNICALL FN(jxGetPixyYcent)(JNIEnv *e, jobject o) { return pixy(3); }
JNIEXPORT jint JNICALL FN(jxGetPixybreite)(JNIEnv *e, jobject o) { return pixy(4); }
JNIEXPORT jint JNICALL FN(jxGetPixyhoehe)(JNIEnv *e, jobject o) { return pixy(5); }

/* These work without an open controller. */
JNIEXPORT jint JNICALL FN(jxGetKeyState)(JNIEnv *e, jobject o, jint key) {
	char n[24];
	sprintf(n, "KEY%d", key);
	return panel(n) == 1;
}

JNIEXPORT jint JNICALL FN(jxescape)(JNIEnv *e, jobject o) {
	pthread_mutex_lock(&lock);
	return ende(esc || panel("ESC") == 1);
}

JNIEXPORT void JNICALL FN(jxEsc)(JNIEnv *e, jclass k) {
	pthread_mutex_lock(&lock);
	esc = 1;
	ende(0);
}

JNIEXPORT jint JNICALL FN(jxGetTickCount)(JNIEnv *e, jobject o) {
	return (jint) (long long) now();
}

JNIEXPORT void JNICALL FN(jxSleep)(JNIEnv *e, jobject o, jint ms) {
	struct timespec t = {ms / 1000, (ms % 1000) * 1000000L};
	nanosleep(&t, NULL);
}
