/*
 * Holds device key/value pairs as strings, keyed by integers parsed from decimal or 0x-prefixed
 * hex key strings. A second table holds values per input source for the same keys. Setters parse
 * the key once and store the raw value string. Getters parse again on each read, so number and
 * boolean views are derived on demand, and a key or value that cannot be parsed reads as 0. reset
 * empties both tables, and dump logs them sorted by key.
 */
package valvadex.ai_google.almando_control.device;

import android.support.annotation.Nullable;

import valvadex.ai_google.almando_control.services.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class DeviceData {
    private static final String TAG = "DeviceData";

    public interface ValueBroker<T>  {
        void propagateValue(T value);
        @Nullable T obtainValue();
    }

    public interface IntegerValueBroker {
        void propagateValue(Integer value);
        Integer obtainValue();
        @Nullable InputSource getSource();
    }

    public interface BoolValueBroker {
        void propagateValue(boolean value);
        boolean obtainValue();
        void updateKeyAndSource(String key, InputSource source);
        String getKey();
        @Nullable InputSource getSource();
    }

    /**
     * Main table mapping a parsed key to its raw value string. Different strings that parse to the
     * same number, such as "0x10" and "16", share one entry.
     */
    private HashMap<Integer, String> dictionary = new HashMap<>();
    /**
     * Per-key map from input source to raw value string. setSourceValue creates each inner map the
     * first time its key is written.
     */
    private HashMap<Integer, HashMap<InputSource.SourceType,String>> sourcesDictionary = new HashMap<>();

    public boolean isValueAvailable(Integer key) {
        return dictionary.get(key) != null;
    }

    public boolean isValueAvailable(String strKey) {
        return dictionary.get(parseStringAsInteger(strKey)) != null;
    }

    /**
     * Falls back to defaultValue only when no entry exists. A stored value that does not parse
     * yields 0 instead of the default.
     */
    public Integer getValue(String key, Integer defaultValue) {
        return isValueAvailable(key) ? getNumberValue(key) : defaultValue;
    }

    public Boolean getValue(String key, Boolean defaultValue) {
        return isValueAvailable(key) ? getBoolValue(key) : defaultValue;
    }

    public String getStringValue(Integer key) {
        return dictionary.get(key);
    }

    public Integer getNumberValue(Integer key) {
        return parseStringAsInteger(dictionary.get(key));
    }

    public String getStringValue(String strKey) {
        return dictionary.get(parseStringAsInteger(strKey));
    }

    public Integer getNumberValue(String strKey) {
        return parseStringAsInteger(dictionary.get(parseStringAsInteger(strKey)));
    }

    /**
     * True only when the stored value parses to 1, as "1" or "0x1" do. Missing or unparsable
     * values read as 0 and so give false.
     */
    public Boolean getBoolValue(String strKey) {
        Integer intValue = getNumberValue(strKey);
        if(intValue == 1) {
            return  true;
        }
        return false;
    }

    public Boolean getBoolSourceValue(InputSource.SourceType sourceType, String strKey) {
        Integer intValue = getNumberSourceValue(sourceType, strKey);
        if(intValue == 1) {
            return  true;
        }
        return false;
    }

    /**
     * Returns 0 both when the key has no source map and when that map lacks this source, because a
     * null string parses to 0.
     */
    public Integer getNumberSourceValue(InputSource.SourceType sourceType, String strKey) {
        HashMap<InputSource.SourceType, String> list = sourcesDictionary.get(parseStringAsInteger(strKey));
        return list != null ? parseStringAsInteger(list.get(sourceType)) : 0;
    }

    public void setValue(String strKey, String value) {
        dictionary.put(parseStringAsInteger(strKey), value);
    }

    public void setSourceValue(InputSource.SourceType sourceType, String strKey,  String value) {
        Integer key = parseStringAsInteger(strKey);

        if(sourcesDictionary.get(key) == null) {
            sourcesDictionary.put(key, new HashMap<InputSource.SourceType, String>());
        }
        HashMap<InputSource.SourceType, String > list = sourcesDictionary.get(key);
        list.put(sourceType, value);
    }

    public void reset() {
        dictionary.clear();
        sourcesDictionary.clear();
    }

    /**
     * Any "0x" in the string is removed and the rest is read as hex, so "0x1801" gives 6145; other
     * strings are read as decimal. Null or unparsable input keeps the default 0, so every bad key
     * lands on key 0.
     */
    private Integer parseStringAsInteger(@Nullable String str) {
        Integer key = 0;
        if (str != null) {
            if (str.contains("0x")) {
                String digitString = str.replace("0x","");
                try {
                    key = Integer.parseInt(digitString, 16);
                } catch (Exception ex1) {

                }
            } else {
                try {
                    key = Integer.parseInt(str);
                } catch (Exception ex2) {

                }
            }
        }
        return key;
    }

    public void dump() {
        AppLog.d(TAG, "dump", "<---------------------------------");
        ArrayList<Integer> arrayList = new ArrayList<>();
        for (Integer key : dictionary.keySet()) {
            arrayList.add(key);
        }

        Collections.sort(arrayList, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1.compareTo(o2);
            }
        });


        for (Integer key : arrayList) {
            String value = dictionary.get(key);

            AppLog.d(TAG, "dump", "key: " +  String.format("0x%X", key)  + " (" + key +") value: " + value);
        }
        AppLog.d(TAG, "dump", "..................................>");
        ArrayList<Integer> arrayList2 = new ArrayList<>();

        for (Integer key : sourcesDictionary.keySet()) {
            arrayList2.add(key);
        }

        Collections.sort(arrayList2, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1.compareTo(o2);
            }
        });

        // Sources within a key are listed in HashMap iteration order, not sorted.
        for (Integer key : arrayList2) {
            HashMap<InputSource.SourceType, String> valueMap = sourcesDictionary.get(key);
            String values = "";
            for (InputSource.SourceType src : valueMap.keySet()) {
                values += src.toString() + ":" + valueMap.get(src) + " ";
            }
            AppLog.d(TAG, "dump", "key: " +  String.format("0x%X", key)  + " (" + key +") values: " + values);
        }
        AppLog.d(TAG, "dump", "--------------------------------->");
    }
}
