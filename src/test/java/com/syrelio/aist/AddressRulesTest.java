/*
 * Plain JUnit tests of AddressNormalizer. normalize takes a source ("google" or "yandex") and an
 * address, shortens street kinds and settlement words, and rewrites housing and building as ",
 * корп. N" and ", стр. N" parts. extractCorpus and extractStructure read those parts back from a
 * normalized address.
 */
package com.syrelio.aist;

import static org.junit.Assert.assertEquals;

import app.helper.AddressNormalizer;
import org.junit.Test;

/** AddressNormalizer: the housing/building split the confirm buttons send, and the normalisation of geocoded names. */
public class AddressRulesTest {

    @Test
    public void spelledOutHousingAndBuildingBecomeParts() {
        // The Google form spells out корпус and строение; each becomes its own comma-separated
        // part after the house number.
        String address = new AddressNormalizer().normalize("google", "улица Ленина, 5 корпус 2 строение 1");
        assertEquals("ул. Ленина, 5, корп. 2, стр. 1", address);
        assertEquals("2", new AddressNormalizer().extractCorpus(address));
        assertEquals("1", new AddressNormalizer().extractStructure(address));
        // A number written straight after корпус, with no space, is still taken.
        assertEquals("ул. Ленина, 5, корп. 3", new AddressNormalizer().normalize("google", "улица Ленина, 5 корпус3"));
        // Either extractor returns an empty string when its part is absent.
        assertEquals("", new AddressNormalizer().extractStructure("ул. Ленина, 5, корп. 3"));
        assertEquals("", new AddressNormalizer().extractCorpus("пр. Мира, 14"));
    }

    @Test
    public void shortHousingAndBuildingFromYandex() {
        // The Yandex short form, house, then к and с with numbers, expands to the same parts as
        // the spelled-out form.
        String address = new AddressNormalizer().normalize("yandex", "Мира 10к2с1");
        assertEquals("Мира 10, корп. 2, стр. 1", address);
        assertEquals("2", new AddressNormalizer().extractCorpus(address));
        assertEquals("1", new AddressNormalizer().extractStructure(address));
        assertEquals("Мира 10, стр. 4", new AddressNormalizer().normalize("yandex", "Мира 10с4"));
    }

    @Test
    public void kindsAndSettlementsAreShortened() {
        AddressNormalizer normalizer = new AddressNormalizer();
        assertEquals("пр. Мира, пр. Победы, мкр. Северный, мкр. Южный, пер. Лесной, ул. Новая, Окружное ш., Лесная дор.",
                normalizer.normalize("google", "проспект Мира, пр-кт Победы, микрорайон Северный, Микрорайон Южный, "
                        + "переулок Лесной, улица Новая, Окружное шоссе, Лесная дорога"));
        assertEquals("ул. Новая, корп. 2", normalizer.normalize("google", "улица Новая корпус 2"));
        // A lone "… городское поселение" becomes "п." with the name stem.
        assertEquals("п. Эльбан", new AddressNormalizer().normalize("google", "Эльбанское городское поселение"));
        // In a comma list each settlement keeps its adjective and gets "г." or "п.", and "Село" is
        // dropped.
        assertEquals("Амурское г., Ровное п., Ключи", new AddressNormalizer().normalize("google",
                "Амурское городское поселение, Ровное сельское поселение, Село Ключи"));
    }
}
