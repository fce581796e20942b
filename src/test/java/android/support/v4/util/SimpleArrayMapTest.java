/*
 * Checks SimpleArrayMap against the java.util maps. Keys are put and removed one at a time, and
 * after each step the size, every lookup, equals and hashCode are compared with a HashMap. Further
 * tests cover equals against maps holding null values or keys of another type, toString of a map
 * that holds itself, and the static caches of emptied arrays that all maps share.
 */
package android.support.v4.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;

public class SimpleArrayMapTest {

    /** Keys that all share one hash and differ only by equals. */
    static final class Key {
        final String name;

        Key(String name) {
            this.name = name;
        }

        @Override
        public int hashCode() {
            // Every Key hashes to 7, so the map has to tell these keys apart by equals among equal
            // hashes.
            return 7;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key && ((Key) other).name.equals(name);
        }
    }

    /**
     * Compares both ways. The map must answer each expected key and be equal to the HashMap. Its
     * hashCode must also match, which the Map contract defines as the sum over entries of key hash
     * XOR value hash.
     */
    private static void assertSame(Map<Object, Object> expected, SimpleArrayMap<Object, Object> map) {
        assertEquals(expected.size(), map.size());
        for (Map.Entry<Object, Object> entry : expected.entrySet()) {
            assertEquals(entry.getValue(), map.get(entry.getKey()));
        }
        assertTrue(map.equals(expected));
        assertEquals(expected.hashCode(), map.hashCode());
    }

    @Test
    public void keepsItsEntriesAsAMapDoesWhileGrowingAndShrinking() {
        // 0 shares the null key's hash; the Keys share one another's.
        Object[] keys = {null, new Key("a"), 0, new Key("b"), "x", new Key("c"), 42, "y", new Key("d"), -5, "z", 3L};
        SimpleArrayMap<Object, Object> map = new SimpleArrayMap<Object, Object>();
        Map<Object, Object> expected = new HashMap<Object, Object>();
        assertTrue(map.isEmpty());
        for (int i = 0; i < keys.length; i++) {
            // Each key is new, so put must return null. The check after every put covers each size
            // from one to twelve.
            assertNull(map.put(keys[i], i));
            expected.put(keys[i], i);
            assertSame(expected, map);
        }
        // Put on a present key returns the old value, 0, and stores null. This leaves null as both
        // a key and a value.
        assertEquals(0, map.put(null, null));
        expected.put(null, null);
        assertSame(expected, map);
        // The value 11 belongs to the last key, 3L.
        assertTrue(map.containsKey(null) && map.containsValue(null) && map.containsValue(11));
        // Key("e") collides with the other Keys but is equal to none of them. No value 12 was ever
        // stored.
        assertFalse(map.containsKey(new Key("e")) || map.containsValue(12));

        // Removes the odd indexes 11, 9, 7, 5, 3 and 1, and each remove returns the value i stored
        // for that key.
        for (int i = keys.length - 1; i > 0; i -= 2) {
            assertEquals(i, map.remove(keys[i]));
            expected.remove(keys[i]);
            assertSame(expected, map);
        }
        // Removes the even indexes 0 to 10, which include the null key, so the map ends empty.
        for (int i = 0; i < keys.length; i += 2) {
            map.remove(keys[i]);
        }
        assertTrue(map.isEmpty());
        assertNull(map.remove("x"));
    }

    @Test
    public void equalsTellsANullValueFromAMissingKeyAndRejectsKeysTheOtherMapCannotTake() {
        SimpleArrayMap<Object, Object> map = new SimpleArrayMap<Object, Object>();
        map.put("a", null);
        Map<Object, Object> other = new HashMap<Object, Object>();
        other.put("b", null);
        // Both maps have size one and both give null for "a". They differ only in whether "a" is
        // present, so equals must check presence as well as the value.
        assertFalse(map.equals(other));
        other.put("a", 1);
        other.remove("b");
        assertFalse(map.equals(other));

        map.clear();
        map.put(1, "v");
        Map<Object, Object> strings = new TreeMap<Object, Object>();
        strings.put("a", "v");
        // A TreeMap of String keys throws ClassCastException when asked for the Integer 1. The
        // test expects equals to give false instead of that exception.
        assertFalse(map.equals(strings));
        assertEquals("{1=v}", map.toString());
    }

    @Test
    public void printsAMapThatHoldsItself() {
        SimpleArrayMap<Object, Object> map = new SimpleArrayMap<Object, Object>();
        assertEquals("{}", map.toString());
        map.put(map, map);
        // The map prints "(this Map)" where it meets itself as a key or a value, so printing it
        // does not recurse.
        assertEquals("{(this Map)=(this Map)}", map.toString());
    }

    @Test
    public void recyclesArraysOfFourAndEightEmptied() {
        SimpleArrayMap<Object, Object> full = new SimpleArrayMap<Object, Object>();
        // Five entries do not fit a base array of four.
        for (int i = 0; i < 5; i++) {
            full.put(i, i);
        }
        // The caches are static and outlive earlier tests, so the counts are read here rather than
        // assumed to be zero.
        int fours = SimpleArrayMap.mBaseCacheSize;
        int eights = SimpleArrayMap.mTwiceBaseCacheSize;
        full.clear();
        // Clearing hands the map's arrays to the eight cache, which then holds one more.
        assertEquals(eights + 1, SimpleArrayMap.mTwiceBaseCacheSize);

        SimpleArrayMap<Object, Object> next = new SimpleArrayMap<Object, Object>();
        for (int i = 10; i < 15; i++) {
            next.put(i, i);
        }
        // Growing to five entries takes those arrays back, and the four cache is untouched. The
        // get below shows the reused arrays hold the new entries correctly.
        assertEquals(eights, SimpleArrayMap.mTwiceBaseCacheSize);
        assertEquals(fours, SimpleArrayMap.mBaseCacheSize);
        assertEquals(5, next.size());
        assertEquals(14, next.get(14));
    }
}
