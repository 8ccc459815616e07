/*
 * Builds a sort key from text by replacing each character in a fixed code point range with the
 * first reading listed for it in a bundled table. It then sorts vectors or arrays by those keys.
 * The table is parsed once into a static array shared by all instances, when the first instance is
 * built or loadPinyinTable is called, and charToPinyin needs it loaded. Sorting pairs each item
 * with its key, sorts the pairs with Arrays.sort and writes the items back, by plain string order
 * or by comparePinyin's digit and letter rules.
 */
package geo.coords;

import app.util.FileUtil;

import java.util.Arrays;
import java.util.Vector;

public class PinyinSorter {
    /**
     * Indexed by code point minus pinyinBase; volatile for the double-checked load below.
     */
    static volatile String[] pinyinTable;
    static String zeroPinyin = "ling2";
    static int pinyinBase = 19968;

    public PinyinSorter() {
        loadPinyinTable();
    }

    /**
     * Decides at the first differing char only. Both null or empty gives 0, only s1 empty gives
     * -1, only s2 empty gives 1. Two digits sort ascending when ziUp and descending otherwise; any
     * other pair sorts ascending by char value when abcDown and descending otherwise. Example:
     * ("b2", "b10", true, false) differs at '2' vs '1', both digits, so it returns 1 and "b2"
     * sorts after "b10".
     */
    public static int comparePinyin(String s1, String s2, boolean ziUp, boolean abcDown) {
        try {
            if ((s1 == null || s1.equals("")) && (s2 == null || s2.equals(""))) {
                return 0;
            }
            int d = -1;
            if (s1 == null || s1.equals("")) {
                return -1;
            }
            if (s2 == null || s2.equals("")) {
                return 1;
            }
            for (int i = 0; i < s1.length() && i < s2.length(); i++) {
                char c1 = s1.charAt(i);
                char c2 = s2.charAt(i);
                if (c1 != c2) {
                    // Case folding happens only after a difference is found, so chars differing
                    // only in case still return non-zero here.
                    if (c1 <= 'Z' && c1 >= 'A') {
                        c1 = (char) (c1 + ' ');
                    }
                    if (c2 <= 'Z' && c2 >= 'A') {
                        c2 = (char) (c2 + ' ');
                    }
                    if (c1 <= '9' && c1 >= '0' && c2 <= '9' && c2 >= '0') {
                        if (ziUp) {
                            if (c1 > c2) {
                                d = 1;
                            }
                            return d;
                        }
                        if (c1 <= c2) {
                            d = 1;
                        }
                        return d;
                    } else if (abcDown) {
                        if (c1 > c2) {
                            d = 1;
                        }
                        return d;
                    } else {
                        if (c1 <= c2) {
                            d = 1;
                        }
                        return d;
                    }
                }
            }
            // Equal up to the shorter length: the shorter string sorts first.
            if (s1.length() == s2.length()) {
                return 0;
            }
            return s1.length() < s2.length() ? -1 : 1;
        } catch (Exception err) {
            err.printStackTrace();
            // Any exception counts as equal.
            return 0;
        }
    }

    public static void loadPinyinTable() {
        // Double-checked locking on the volatile field: the table is filled in a local array and
        // published only when complete, so other threads never see it half filled.
        if (pinyinTable == null) {
            synchronized (PinyinSorter.class) {
                if (pinyinTable == null) {
                    String[] table = new String[20902];
                    byte[] bData = FileUtil.readResource("/res/pinyin.dat");
                    StringBuffer sb = new StringBuffer();
                    int i = 0;
                    // Each entry: four hex digits of the code point, two separator bytes, the readings up to ')', then two trailing bytes.
                    while (i < bData.length) {
                        sb.setLength(0);
                        int i2 = i + 1;
                        sb.append((char) bData[i]);
                        i = i2 + 1;
                        sb.append((char) bData[i2]);
                        i2 = i + 1;
                        sb.append((char) bData[i]);
                        i = i2 + 1;
                        sb.append((char) bData[i2]);
                        // Reads four bytes as a hex code point; e.g. "5000" gives 20480, index
                        // 512.
                        int code = Integer.parseInt(sb.toString(), 16);
                        // Skips the two separator bytes.
                        i = (i + 1) + 1;
                        sb.setLength(0);
                        char c = (char) bData[i];
                        i++;
                        boolean beyondFirst = false;
                        // Keeps only the text before the first comma, so an entry ending ab,cd)
                        // stores ab; the ')' itself is consumed.
                        while (c != ')') {
                            if (c == ',') {
                                beyondFirst = true;
                            }
                            if (!beyondFirst) {
                                sb.append(c);
                            }
                            i2 = i + 1;
                            c = (char) bData[i];
                            i = i2;
                        }
                        if (code != 12295) {
                            table[code - pinyinBase] = sb.toString();
                        }
                        // Skips the two trailing bytes to reach the next entry.
                        i += 2;
                    }
                    pinyinTable = table;
                }
            }
        }
    }

    public String charToPinyin(char c) {
        if (c == '\u3007') {
            return zeroPinyin;
        }
        // Chars outside the table come back unchanged. An in-range char with no entry returns
        // null, which StringBuffer.append in toPinyin writes as the text null.
        if (c < pinyinBase || c >= pinyinBase + pinyinTable.length) {
            return String.valueOf(c);
        }
        return pinyinTable[c - pinyinBase];
    }

    /**
     * Joins the readings with no separator; a null input returns null.
     */
    public String toPinyin(String chinese) {
        if (chinese == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < chinese.length(); i++) {
            sb.append(charToPinyin(chinese.charAt(i)));
        }
        return sb.toString();
    }

    public void sortByPinyin(Vector items, Vector<String> keys, boolean ascending) {
        // Does nothing unless both vectors hold more than one element and have the same size.
        if (keys != null && keys.size() > 1 && items != null && items.size() > 1 && items.size() == keys.size()) {
            class PinyinItem implements Comparable {
                String key;
                Object item;

                public PinyinItem(String key, Object item) {
                    this.key = key;
                    this.item = item;
                }

                @Override
                public int compareTo(Object o) {
                    // Plain String order by UTF-16 code units, so case matters here, unlike in
                    // comparePinyin.
                    return this.key.compareTo(((PinyinItem) o).key);
                }
            }

            PinyinItem[] pis = new PinyinItem[keys.size()];
            for (int i = 0; i < keys.size(); i++) {
                pis[i] = new PinyinItem(toPinyin(keys.elementAt(i)), items.elementAt(i));
            }
            // Arrays.sort on objects is stable, so equal keys keep input order; the descending
            // branch reverses the whole result, equal keys included.
            Arrays.sort(pis);
            int size = items.size();
            if (ascending) {
                for (int i = 0; i < size; i++) {
                    items.setElementAt(pis[i].item, i);
                }
                return;
            }
            for (int i = 0; i < size; i++) {
                items.setElementAt(pis[(size - i) - 1].item, i);
            }
        }
    }

    public void sortByPinyinOrder(Vector items, Vector<String> keys, boolean ziUp, boolean abcDown) {
        try {
            if (keys != null && keys.size() > 1 && items != null && items.size() > 1 && items.size() == keys.size()) {
                class OrderPinyinItem implements Comparable {
                    String key;
                    Object item;

                    public OrderPinyinItem(String key, Object item) {
                        this.key = key;
                        this.item = item;
                    }

                    @Override
                    public int compareTo(Object o) {
                        // Uses the method's flags, which set the direction; there is no separate
                        // ascending switch.
                        return PinyinSorter.comparePinyin(this.key, ((OrderPinyinItem) o).key, ziUp, abcDown);
                    }
                }

                OrderPinyinItem[] pis = new OrderPinyinItem[keys.size()];
                for (int i = 0; i < keys.size(); i++) {
                    pis[i] = new OrderPinyinItem(toPinyin(keys.elementAt(i)), items.elementAt(i));
                }
                // Items are written only after the sort succeeds, so an exception from it leaves
                // items unchanged.
                Arrays.sort(pis);
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    items.setElementAt(pis[i].item, i);
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public void sortStrings(Vector<String> strings, boolean ascending) {
        // Sorts a copy, then rebuilds the vector in the new order.
        String[] sStrings = new String[strings.size()];
        strings.copyInto(sStrings);
        sortStringArray(sStrings, ascending);
        strings.removeAllElements();
        for (int i = 0; i < sStrings.length; i++) {
            strings.addElement(sStrings[i]);
        }
    }

    /**
     * Sorts in place with the same key and direction rules as sortByPinyin, but without a size
     * check.
     */
    public void sortStringArray(String[] strings, boolean ascending) {
        class StringItem implements Comparable {
            String key;
            String string;

            public StringItem(String key, String string) {
                this.key = key;
                this.string = string;
            }

            @Override
            public int compareTo(Object o) {
                return this.key.compareTo(((StringItem) o).key);
            }
        }

        StringItem[] pis = new StringItem[strings.length];
        for (int i = 0; i < strings.length; i++) {
            pis[i] = new StringItem(toPinyin(strings[i]), strings[i]);
        }
        Arrays.sort(pis);
        if (ascending) {
            for (int i = 0; i < strings.length; i++) {
                strings[i] = pis[i].string;
            }
            return;
        }
        for (int i = 0; i < strings.length; i++) {
            strings[i] = pis[(strings.length - i) - 1].string;
        }
    }
}
