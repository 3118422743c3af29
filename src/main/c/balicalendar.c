/*
 * balicalendar: the Balinese calendar day for MiServer.loadSaka / loadSakaMillis.
 * Pawukon (210-day cycle) and wewaran from the day index, the lunar count of the
 * "Eka Sungsang ke Paing" pengalantaka (ngunaratri every 63 days), sasih with the
 * nampih months, Saka year and the rerainan of the day.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define NGUNARATRI_ANCHOR 2458933L /* 24 Mar 2020, ngunaratri with lunar day 29 */

static const char *SAPTAWARA[] = {"Redite", "Soma", "Anggara", "Buda", "Wraspati", "Sukra", "Saniscara"};
static const int URIP_SAPTAWARA[] = {5, 4, 3, 7, 8, 6, 9};
static const int PANCASUDHA_SAPTAWARA[] = {5, 4, 3, 6, 7, 7, 8};
static const char *PANCAWARA[] = {"Umanis", "Paing", "Pon", "Wage", "Kliwon"};
static const int URIP_PANCAWARA[] = {5, 9, 7, 4, 8};
static const char *TRIWARA[] = {"Pasah", "Beteng", "Kajeng"};
static const char *CATURWARA[] = {"Sri", "Laba", "Jaya", "Menala"};
static const char *SADWARA[] = {"Tungleh", "Aryang", "Urukung", "Paniron", "Was", "Maulu"};
static const char *ASTAWARA[] = {"Sri", "Indra", "Guru", "Yama", "Ludra", "Brahma", "Kala", "Uma"};
static const char *SANGAWARA[] = {"Dangu", "Jangur", "Gigis", "Nohan", "Ogan", "Erangan", "Urungan", "Tulus", "Dadi"};
static const char *DASAWARA[] = {"Pandita", "Pati", "Suka", "Duka", "Sri", "Manuh", "Manusa", "Raja", "Dewa", "Raksasa"};
static const char *WUKU[] = {
    "Sinta", "Landep", "Ukir", "Kulantir", "Tolu", "Gumbreg", "Wariga", "Warigadean", "Julungwangi", "Sungsang",
    "Dungulan", "Kuningan", "Langkir", "Medangsia", "Pujut", "Pahang", "Krulut", "Merakih", "Tambir", "Medangkungan",
    "Matal", "Uye", "Menail", "Prangbakat", "Bala", "Ugu", "Wayang", "Klawu", "Dukut", "Watugunung"};
static const char *BETHARA[] = {
    "Yama", "Mahadewa", "Mahayekti", "Langsur", "Bayu", "Candra", "Asmara", "Maharesi", "Sambu", "Gana",
    "Kamajaya", "Indra", "Kala", "Brahma", "Guritna", "Tantra", "Wisnu", "Suranggana", "Siwa", "Basuki",
    "Sakri", "Kuwera", "Citragotra", "Bisma", "Durga", "Singajalma", "Sri", "Sadana", "Sakri", "Antaboga"};
static const char *INGKEL[] = {"Wong", "Sato", "Mina", "Manuk", "Taru", "Buku"};
static const char *JEJEPAN[] = {"Mina", "Taru", "Sato", "Patra", "Wong", "Paksi"};
static const char *WATEK_MADYA[] = {"Wong", "Gajah", "Watu", "Buta", "Suku"};
static const char *WATEK_ALIT[] = {"Lintah", "Uler", "Gajah", "Lembu"};
static const char *PARARASAN[] = {
    "Laku Bumi", "Laku Api", "Laku Angin", "Laku Pandita Sakti", "Aras Tuding", "Aras Kembang",
    "Laku Bintang", "Laku Bulan", "Laku Surya", "Laku Air", "Laku Bumi", "Laku Api"}; /* U = 7..18 */
static const char *LINTANG[] = {
    "Gajah", "Kiriman", "Jong Sarat", "Atiwa-tiwa", "Sangka Tikel", "Bubu Bolong", "Sugenge", "Uluku", "Pedati",
    "Kuda", "Gajah Mina", "Bade", "Magelut", "Pagelangan", "Kala Sungsang", "Kukus", "Asu", "Kartika", "Naga",
    "Banyak Angrem", "Hru", "Patrem", "Lembu", "Depat", "Tangis", "Salah Ukur", "Perahu Pegat", "Puwuh Atarung",
    "Lawean", "Kelapa", "Yuyu", "Lumbung", "Kumbha", "Udang", "Begoong"};
static const char *PANCASUDHA[] = {
    "Lebu Katiup Angin", "Wisesa Segara", "Tunggak Semi", "Satria Wibawa", "Sumur Sinaba", "Satria Wirang",
    "Bumi Kepetak"};
static const char *PRATITI[] = {
    "Awidya", "Saskara", "Widnyana", "Namarupa", "Sadayatana", "Sparsa", "Wedana", "Tresna", "Upadana", "Bhawa",
    "Jati", "Jaramarana"};
/* sasih by number: Kasa 1 ... Kadasa 10, Desta 11, Sadha 12 */
static const char *SASIH[] = {
    "", "Kasa", "Karo", "Katiga", "Kapat", "Kalima", "Kanem", "Kapitu", "Kawolu", "Kasanga", "Kadasa", "Desta",
    "Sadha"};

static long floordiv(long a, long b) {
    long q = a / b;
    return (a % b != 0 && ((a < 0) != (b < 0))) ? q - 1 : q;
}

static long mod(long a, long b) {
    return a - b * floordiv(a, b);
}

static long julian_day(long y, long m, long d) {
    long a = (14 - m) / 12, yy = y + 4800 - a, mm = m + 12 * a - 3;
    return d + (153 * mm + 2) / 5 + 365 * yy + floordiv(yy, 4) - floordiv(yy, 100) + floordiv(yy, 400) - 32045;
}

/* Saka year Y has a thirteenth month (a second Desta or Sadha) in these years of its 19-year cycle */
static int nampih_month(long year) {
    long r = mod(year, 19);
    if (r == 0 || r == 6 || r == 11) return 11;
    if (r == 3 || r == 8 || r == 14 || r == 16) return 12;
    return 0;
}

typedef struct {
    long year;
    int number;  /* 1..12 as in SASIH */
    int nampih;  /* 1 in the repeated month */
} Sasih;

/* month M = floor(T / 30); M = 1 is Kadasa of Saka 1942 */
static Sasih sasih_of_month(long m) {
    long year = 1942, start = 1;
    while (m >= start + 12 + (nampih_month(year) != 0)) {
        start += 12 + (nampih_month(year) != 0);
        year++;
    }
    while (m < start) {
        year--;
        start -= 12 + (nampih_month(year) != 0);
    }
    int order[13], n = 0, leap = nampih_month(year);
    static const int base[] = {10, 11, 12, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    int nampih[13] = {0};
    for (int k = 0; k < 12; k++) {
        order[n++] = base[k];
        if (base[k] == leap) {
            nampih[n] = 1;
            order[n++] = base[k];
        }
    }
    Sasih s = {year, order[m - start], nampih[m - start]};
    return s;
}

/* running lunar day number of the date and whether the date holds two lunar days */
static long tithi(long jdn, int *ngunaratri) {
    long x = jdn - NGUNARATRI_ANCHOR;
    if (ngunaratri) *ngunaratri = mod(x, 63) == 0;
    return 29 + x + floordiv(x + 62, 63);
}

static int holds(long jdn, int lunar_index, int sasih_number) {
    int two;
    long t = tithi(jdn, &two);
    for (long u = t; u <= t + two; u++) {
        if (mod(u, 30) == lunar_index && sasih_of_month(floordiv(u, 30)).number == sasih_number) return 1;
    }
    return 0;
}

static void add_holiday(char *list, size_t size, const char *name, const char *suffix) {
    size_t len = strlen(list);
    snprintf(list + len, size - len, "%s\"%s%s%s\"", len > 1 ? "," : "", name, *suffix ? " " : "", suffix);
}

static int in_list(int wuku, const int *list, int n) {
    for (int k = 0; k < n; k++) {
        if (list[k] == wuku) return 1;
    }
    return 0;
}

static jstring saka_day(JNIEnv *env, long y, long mo, long d) {
    long jdn = julian_day(y, mo, d);
    int p = (int) mod(jdn - 146, 210);
    int sapta = p % 7, panca = (p + 1) % 5, wuku = p / 7 + 1;
    int q = (int) mod(p - 70, 210);
    int asta = q <= 2 ? 6 : (q + 4) % 8;
    int sanga = p <= 3 ? 0 : (p - 3) % 9;
    int urip = URIP_SAPTAWARA[sapta] + URIP_PANCAWARA[panca];

    int ngunaratri;
    long t = tithi(jdn, &ngunaratri);
    int i = (int) mod(t, 30);
    int penanggal = i % 15 + 1, pangelong = i >= 15;
    Sasih sasih = sasih_of_month(floordiv(t, 30));
    int pratiti = (int) mod(sasih.number + 7 - penanggal, 12);

    char holidays[1024] = "[";
    static const struct { int p; const char *name; } PAWUKON[] = {
        {0, "Banyu Pinaruh"}, {1, "Soma Ribek"}, {2, "Sabuh Mas"}, {3, "Pagerwesi"}, {67, "Sugihan Jawa"},
        {68, "Sugihan Bali"}, {70, "Penyekeban"}, {71, "Penyajaan"}, {72, "Penampahan Galungan"}, {73, "Galungan"},
        {74, "Umanis Galungan"}, {76, "Pemaridan Guru"}, {77, "Ulihan"}, {78, "Pemacekan Agung"},
        {82, "Penampahan Kuningan"}, {83, "Kuningan"}, {108, "Pegat Uwakan"}, {203, "Watugunung Runtuh"},
        {204, "Candung Watang"}, {205, "Paid-paidan"}, {206, "Urip"}, {207, "Patetegan"}, {208, "Pangredanaan"},
        {209, "Saraswati"}};
    for (size_t k = 0; k < sizeof PAWUKON / sizeof PAWUKON[0]; k++) {
        if (PAWUKON[k].p == p) add_holiday(holidays, sizeof holidays, PAWUKON[k].name, "");
    }
    static const int TUMPEK[] = {2, 7, 12, 17, 22, 27}, BUDA_KLIWON[] = {6, 16, 21, 26};
    static const int BUDA_CEMENG[] = {3, 8, 13, 18, 23, 28}, ANGGARA_KASIH[] = {4, 9, 14, 19, 24, 29};
    if (p % 35 == 13 && in_list(wuku, TUMPEK, 6)) {
        add_holiday(holidays, sizeof holidays, "Tumpek", wuku == 22 ? "Kandang" : WUKU[wuku - 1]);
    }
    if (p % 35 == 3 && in_list(wuku, BUDA_KLIWON, 4)) add_holiday(holidays, sizeof holidays, "Buda Kliwon", WUKU[wuku - 1]);
    if (p % 35 == 17 && in_list(wuku, BUDA_CEMENG, 6)) add_holiday(holidays, sizeof holidays, "Buda Cemeng", WUKU[wuku - 1]);
    if (p % 35 == 23 && in_list(wuku, ANGGARA_KASIH, 6)) add_holiday(holidays, sizeof holidays, "Anggara Kasih", WUKU[wuku - 1]);
    int kajeng_kliwon = p % 15 == 8;
    if (kajeng_kliwon) add_holiday(holidays, sizeof holidays, "Kajeng Kliwon", pangelong ? "Uwudan" : "Enyitan");

    for (long u = t; u <= t + ngunaratri; u++) {
        int iu = (int) mod(u, 30);
        Sasih su = sasih_of_month(floordiv(u, 30));
        char name[32];
        snprintf(name, sizeof name, "%s%s", su.nampih ? "Mala " : "", SASIH[su.number]);
        if (iu == 14) add_holiday(holidays, sizeof holidays, "Purnama", name);
        if (iu == 29) add_holiday(holidays, sizeof holidays, "Tilem", name);
        if (iu == 28 && su.number == 7) add_holiday(holidays, sizeof holidays, "Siwaratri", "");
        if (iu == 29 && su.number == 9) add_holiday(holidays, sizeof holidays, "Pengerupukan", "");
    }
    if (holds(jdn - 1, 29, 9)) add_holiday(holidays, sizeof holidays, "Nyepi", "");
    if (holds(jdn - 2, 29, 9)) add_holiday(holidays, sizeof holidays, "Ngembak Geni", "");
    strcat(holidays, "]");

    char json[4096];
    snprintf(json, sizeof json,
             "{\"penanggal\":%d,\"isPangelong\":%d,\"isNgunaratri\":%d,\"isNampih\":%d,\"namaSasih\":\"%s\","
             "\"tahunSaka\":%ld,\"noSaptawara\":%d,\"noPancawara\":%d,\"noWuku\":%d,"
             "\"namaEkawara\":\"%s\",\"namaDwiwara\":\"%s\",\"namaTriwara\":\"%s\",\"namaCaturwara\":\"%s\","
             "\"namaPancawara\":\"%s\",\"namaSadwara\":\"%s\",\"namaSaptawara\":\"%s\",\"namaAstawara\":\"%s\","
             "\"namaSangawara\":\"%s\",\"namaDasawara\":\"%s\",\"namaWuku\":\"%s\",\"namaBethara\":\"%s\","
             "\"namaIngkel\":\"%s\",\"namaJejepan\":\"%s\",\"namaWatekAlit\":\"%s\",\"namaWatekMadya\":\"%s\","
             "\"namaRakam\":\"\",\"namaLintang\":\"%s\",\"namaPararasan\":\"%s\",\"namaPancasudha\":\"%s\","
             "\"namaEkaJalaRsi\":\"\",\"namaPratitiSamutpada\":\"%s\",\"uripPancawara\":%d,\"uripSaptawara\":%d,"
             "\"uripPancaSapta\":%d,\"isKajengKliwon\":%d,\"isRerainan\":%d,\"namaBaliHolidays\":%s}",
             penanggal, pangelong, ngunaratri, sasih.nampih, SASIH[sasih.number], sasih.year, sapta, panca + 1, wuku,
             urip % 2 ? "Luang" : "", urip % 2 ? "Pepet" : "Menga", TRIWARA[p % 3], CATURWARA[asta % 4],
             PANCAWARA[panca], SADWARA[p % 6], SAPTAWARA[sapta], ASTAWARA[asta], SANGAWARA[sanga],
             DASAWARA[urip % 10], WUKU[wuku - 1], BETHARA[wuku - 1], INGKEL[(wuku - 1) % 6], JEJEPAN[p % 6],
             WATEK_ALIT[urip % 4], WATEK_MADYA[urip % 5], LINTANG[p % 35], PARARASAN[urip - 7],
             PANCASUDHA[(PANCASUDHA_SAPTAWARA[sapta] + URIP_PANCAWARA[panca]) % 7], PRATITI[pratiti],
             URIP_PANCAWARA[panca], URIP_SAPTAWARA[sapta], urip, kajeng_kliwon, strlen(holidays) > 2, holidays);
    return (*env)->NewStringUTF(env, json);
}

/* "yyyy-MM-dd hh:mm:ss": the day of the given date */
JNIEXPORT jstring JNICALL Java_com_evsaza_balicandra_MiServer_loadSaka(JNIEnv *env, jclass cls, jstring text) {
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    long y = 0, m = 0, d = 0;
    int n = sscanf(s, "%ld-%ld-%ld", &y, &m, &d);
    (*env)->ReleaseStringUTFChars(env, text, s);
    if (n != 3) return (*env)->NewStringUTF(env, "{}");
    return saka_day(env, y, m, d);
}

/* the local calendar date of the instant, in the JVM's default time zone */
JNIEXPORT jstring JNICALL Java_com_evsaza_balicandra_MiServer_loadSakaMillis(JNIEnv *env, jclass cls, jlong millis) {
    jclass tz = (*env)->FindClass(env, "java/util/TimeZone");
    jobject zone = (*env)->CallStaticObjectMethod(env, tz, (*env)->GetStaticMethodID(env, tz, "getDefault", "()Ljava/util/TimeZone;"));
    jint offset = (*env)->CallIntMethod(env, zone, (*env)->GetMethodID(env, tz, "getOffset", "(J)I"), millis);
    long days = floordiv((long) (millis + offset), 86400000L);
    /* civil date from days since 1970-01-01 */
    long jdn = days + 2440588, a = jdn + 32044, b = (4 * a + 3) / 146097, c = a - 146097 * b / 4;
    long dd = (4 * c + 3) / 1461, e = c - 1461 * dd / 4, mm = (5 * e + 2) / 153;
    return saka_day(env, 100 * b + dd - 4800 + mm / 10, mm + 3 - 12 * (mm / 10), e - (153 * mm + 2) / 5 + 1);
}
