/*
 * Reads the Balinese calendar for a date through MiServer.loadSakaMillis and MiServer.loadSaka,
 * both of which return a JSON object string, and checks names, urip values, penanggal, sasih, Saka
 * year, flags and the namaBaliHolidays list. Every test builds its days with day and reads
 * holidays through holidays. The dates are chosen at edges of the calendar: Nyepi changing the
 * year, Ngunaratri merging two lunar days, a nampih leap sasih, and the 15-day Kajeng Kliwon
 * cycle.
 */
package com.evsaza.balicandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The native calendar day, read through MiServer as the widget, reminders and screen layer read it. */
@RunWith(RobolectricTestRunner.class)
public class SakaCalendarTest {

    /**
     * Builds a local-noon instant for a 1-based month, since Calendar months start at 0, and
     * parses what loadSakaMillis returns; noon keeps the instant well inside the date in the
     * default zone.
     */
    static JSONObject day(int year, int month, int date) throws Exception {
        Calendar cal = Calendar.getInstance();
        // clear resets seconds, milliseconds and every other field, so the instant depends only on
        // the fields set next.
        cal.clear();
        cal.set(year, month - 1, date, 12, 0);
        return new JSONObject(MiServer.loadSakaMillis(cal.getTimeInMillis()));
    }

    /**
     * Joins every holiday name with a trailing ';', so contains("Galungan;") matches only the
     * whole name and startsWith checks which name comes first.
     */
    static String holidays(JSONObject day) throws Exception {
        JSONArray names = day.getJSONArray("namaBaliHolidays");
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < names.length(); i++) all.append(names.getString(i)).append(';');
        return all.toString();
    }

    @Test
    public void appSampleDayIsSukraUmanisLangkir1943ByInstantOrText() throws Exception {
        JSONObject d = day(2021, 11, 26);
        assertEquals("Sukra Umanis Langkir 1943", d.getString("namaSaptawara") + " " + d.getString("namaPancawara")
                + " " + d.getString("namaWuku") + " " + d.getString("tahunSaka"));
        assertEquals("Kanem", d.getString("namaSasih"));
        assertEquals(7, d.getInt("penanggal"));
        assertEquals(1, d.getInt("isPangelong"));
        // A text time of 09:30 on the same date must give identical JSON to the noon instant, so
        // the result depends only on the date.
        assertEquals(d.toString(), new JSONObject(MiServer.loadSaka("2021-11-26 09:30:00")).toString());
    }

    @Test
    public void publishedDayHasEveryValue() throws Exception {
        JSONObject d = day(2025, 11, 7);
        String[][] expected = {
                {"namaSaptawara", "Sukra"}, {"namaPancawara", "Pon"}, {"namaWuku", "Julungwangi"},
                {"namaEkawara", "Luang"}, {"namaDwiwara", "Pepet"}, {"namaTriwara", "Beteng"},
                {"namaCaturwara", "Laba"}, {"namaSadwara", "Aryang"}, {"namaAstawara", "Brahma"},
                {"namaSangawara", "Ogan"}, {"namaDasawara", "Duka"}, {"uripSaptawara", "6"}, {"uripPancawara", "7"},
                {"uripPancaSapta", "13"}, {"penanggal", "2"}, {"isPangelong", "1"}, {"namaSasih", "Kalima"},
                {"namaIngkel", "Mina"}, {"namaJejepan", "Taru"}, {"namaWatekMadya", "Buta"}, {"namaWatekAlit", "Uler"},
                {"namaPararasan", "Laku Bintang"}, {"namaLintang", "Perahu Pegat"},
                {"namaPancasudha", "Lebu Katiup Angin"}, {"namaPratitiSamutpada", "Jati"}, {"namaBethara", "Sambu"},
                {"namaRakam", ""}, {"namaEkaJalaRsi", ""}};
        // The key is passed as the assertion message, so a failure names the field; namaRakam and
        // namaEkaJalaRsi are expected to be empty on this day.
        for (String[] kv : expected) assertEquals(kv[0], kv[1], d.getString(kv[0]));
    }

    @Test
    public void galunganAndKuningan() throws Exception {
        assertTrue(holidays(day(2024, 9, 25)).contains("Galungan;"));
        assertTrue(holidays(day(2026, 6, 17)).startsWith("Galungan;"));
        assertTrue(holidays(day(2024, 10, 5)).startsWith("Kuningan;"));
        assertTrue(holidays(day(2026, 10, 31)).contains("Saraswati"));
        assertTrue(holidays(day(2025, 9, 20)).contains("Tumpek Landep"));
        // isRerainan is 1 on a day carrying a holiday such as Galungan.
        assertEquals(1, day(2024, 9, 25).getInt("isRerainan"));
    }

    @Test
    public void nyepiChangesTheSakaYear() throws Exception {
        JSONObject eve = day(2026, 3, 18);
        JSONObject nyepi = day(2026, 3, 19);
        assertTrue(holidays(eve).contains("Tilem Kasanga;") && holidays(eve).contains("Pengerupukan"));
        // The year stays 1947 on Tilem Kasanga and becomes 1948 on Nyepi the next day, when the
        // sasih reads Kadasa.
        assertEquals(1947, eve.getInt("tahunSaka"));
        assertTrue(holidays(nyepi).contains("Nyepi"));
        assertEquals(1948, nyepi.getInt("tahunSaka"));
        assertEquals("Kadasa", nyepi.getString("namaSasih"));
        assertTrue(holidays(day(2026, 3, 20)).contains("Ngembak Geni"));
        // 2020: Tilem Kasanga shares its date with penanggal 1, so Nyepi is on penanggal 2
        assertTrue(holidays(day(2020, 3, 25)).contains("Nyepi"));
        assertEquals(2, day(2020, 3, 25).getInt("penanggal"));
    }

    @Test
    public void purnamaAndTilemWithTheirSasih() throws Exception {
        JSONObject purnama = day(2025, 10, 6);
        // Penanggal 15 with isPangelong 0 is Purnama; the same 15 with isPangelong 1 is Tilem.
        assertEquals(15, purnama.getInt("penanggal"));
        assertEquals(0, purnama.getInt("isPangelong"));
        assertTrue(holidays(purnama).contains("Purnama Kapat"));
        JSONObject tilem = day(2025, 12, 19);
        assertEquals(15, tilem.getInt("penanggal"));
        assertEquals(1, tilem.getInt("isPangelong"));
        assertTrue(holidays(tilem).contains("Tilem Kanem"));
        assertTrue(holidays(day(2026, 1, 17)).contains("Siwaratri"));
    }

    @Test
    public void ngunaratriHoldsTwoLunarDays() throws Exception {
        JSONObject d = day(2024, 9, 17); // penanggal 14 and 15 on one date
        assertEquals(1, d.getInt("isNgunaratri"));
        assertEquals(14, d.getInt("penanggal"));
        assertTrue(holidays(d).contains("Purnama Katiga"));
        // 6 April 2021 is also Ngunaratri, while the next day is not, so the flag marks only the
        // merged date.
        assertEquals("Anggara", day(2021, 4, 6).getString("namaSaptawara"));
        assertEquals(1, day(2021, 4, 6).getInt("isNgunaratri"));
        assertEquals(0, day(2021, 4, 7).getInt("isNgunaratri"));
    }

    @Test
    public void kajengKliwonEveryFifteenDays() throws Exception {
        JSONObject d = day(2026, 6, 12); // Sugihan Bali
        assertEquals(1, d.getInt("isKajengKliwon"));
        assertEquals("Kajeng", d.getString("namaTriwara"));
        assertTrue(holidays(d).contains("Kajeng Kliwon"));
        // 12 June plus 15 days is 27 June, the next Kajeng Kliwon, which repeats when the 3-day
        // triwara and the 5-day pancawara cycles meet; the day before it is not one.
        assertEquals(1, day(2026, 6, 27).getInt("isKajengKliwon"));
        assertEquals(0, day(2026, 6, 26).getInt("isKajengKliwon"));
    }

    @Test
    public void leapMonthIsMala() throws Exception {
        JSONObject d = day(2022, 5, 15); // second Desta of 1944, 1 to 30 May 2022
        assertEquals(1, d.getInt("isNampih"));
        assertEquals("Desta", d.getString("namaSasih"));
        // A date from April 2022 falls before the nampih sasih and reads 0.
        assertEquals(0, day(2022, 4, 20).getInt("isNampih"));
        assertTrue(holidays(day(2024, 6, 21)).contains("Purnama Mala Sadha"));
    }

    @Test
    public void numberingMarksBudaWage() throws Exception {
        JSONObject d = day(2021, 11, 24); // Buda Wage Langkir: Buda Cemeng
        // Buda is expected as saptawara number 3, Wage as pancawara number 4 and Langkir as wuku
        // 13.
        assertEquals(3, d.getInt("noSaptawara"));
        assertEquals(4, d.getInt("noPancawara"));
        assertEquals("Buda Wage", d.getString("namaSaptawara") + " " + d.getString("namaPancawara"));
        assertEquals(13, d.getInt("noWuku"));
        assertTrue(holidays(d).contains("Buda Cemeng Langkir"));
        // The next day (Wraspati Kliwon) no longer carries Buda Cemeng.
        assertFalse(holidays(day(2021, 11, 25)).contains("Buda Cemeng"));
    }
}
