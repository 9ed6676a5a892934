/*
 * Static table of the device protocol: the key strings read and written on the device, command
 * names, and per-device-type lists of input sources with their display names and indexes. A static
 * initializer builds the source lists through createInputSource, along with the lookup arrays for
 * signal and mixing-mode texts. The lookup methods search copies of those lists. Source lists
 * exist only for TYPE0, TYPE3 and TYPE4, so lookups for TYPE2 find nothing.
 */
package valvadex.ai_google.almando_control.device;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Configuration {
    // Supported device constants.
    public static final String SUPPORTED_DEVICE_NAME = "Almando";
    public static final String[] SUPPORTED_PROTOCOL_NAMES = { "com.blue-creation.Melody", "com.almando.remote" };

    public static final String KEY_FLAG_REGISTER = "0xE0E0";
    public static final String KEY_FW_VERSION = "0x1800";
    public static final String KEY_FW_VERSION_MULTIPLAY = "0x1001";
    public static final String KEY_PRODUCT_TYPE = "0x1000";
    public static final String COMMAND_RESET = "reset";
    public static final String COMMAND_SERIALNO = "getserialnr";

    public static final String KEY_ACTIVE_SOURCE = "0x2000";
    public static final String KEY_INPUT_LIPSYNC = "0x2020";
    public static final String KEY_INPUT_VOLUME = "0x2010";
    public static final String KEY_INPUT_LOUDNESS = "0x2040";
    public static final String KEY_INPUT_BASS = "0x2041";
    public static final String KEY_INPUT_TREBLE = "0x2042";
    public static final String KEY_BALANCE_CONTROL = "0x2080";
    public static final String KEY_INPUT_APP_VOLUME_CONTROL = "0x2061";
    public static final String KEY_INPUT_APP_VOLUME_GAIN = "0x2070";
    public static final String KEY_DPL2_ON = "0x2050";
    public static final String KEY_TOS_LINK2_IS_TV_SOUND = "0x2052";
    public static final String KEY_GND_INOUT = "0x2200";
    public static final String KEY_SPEAKER_DISTANCE_L = "0x2030";
    public static final String KEY_SPEAKER_DISTANCE_R = "0x2031";
    public static final String KEY_SPEAKER_DISTANCE_SL = "0x2032";
    public static final String KEY_SPEAKER_DISTANCE_SR = "0x2033";
    public static final String KEY_SPEAKER_DISTANCE_C = "0x2034";
    public static final String KEY_SPEAKER_DISTANCE_LFE = "0x2035";
    public static final String KEY_SPEAKER_VOLUME_L = "0x2011";
    public static final String KEY_SPEAKER_VOLUME_R = "0x2012";
    public static final String KEY_SPEAKER_VOLUME_SL = "0x2013";
    public static final String KEY_SPEAKER_VOLUME_SR = "0x2014";
    public static final String KEY_SPEAKER_VOLUME_C = "0x2015";
    public static final String KEY_SPEAKER_VOLUME_LFE = "0x2016";

    public static final String KEY_LOEWE_SUBWOOFER_TRIGGER = "0x1064";

    public static final String KEY_DOWNMIX = "0x3000";
    public static final String KEY_MIXING_MODE = "0x300C";
    public static final String KEY_SIGNAL_TYPE = "0x300D";
    public static final String KEY_EQ_MODE = "0x3154";
    public static final String KEY_GENERATE_BANDO_SIGNAL = "0x1070";
    public static final String KEY_PLAY_TEST_TONE = "0x2100";
    public static final String KEY_TEST_TONE_VOLUME = "0x2101";
    public static final String KEY_SRC1_HAS_TRIGGER_VOLTAGE = "0x1073";
    public static final String KEY_ADVANCED_API1 = "0x4000";
    public static final String KEY_ADVANCED_API2 = "0x4001";

    public static final String KEY_SPEAKER_LARGE_1 = "0x3080";
    public static final String KEY_SPEAKER_LARGE_2 = "0x3081";
    public static final String KEY_SPEAKER_LARGE_3 = "0x3082";
    public static final String KEY_SPEAKER_LARGE_4 = "0x3083";

    public static final int FEATURE_MASK_WISA = 0x80;

    /**
     * Keys of the source table; TYPE2 has no entry in it.
     */
    public static enum DeviceType {
        TYPE0,
        TYPE2,
        TYPE3,
        TYPE4,
    }

    /**
     * Filled by the static block below; reads go through getSupportedInputSources, which returns a
     * copy of the stored list.
     */
    private static final HashMap<DeviceType, ArrayList<InputSource>> supportedInputSources = new HashMap<>();
    private static String[] signalStatusTexts;
    private static String[] mixingModesTexts;

    /**
     * Replaces any list already stored for the type; the list is stored as given, so later changes
     * through the caller's reference show up in lookups.
     */
    public static void addToSupporedInputSources(DeviceType deviceType, ArrayList<InputSource> sources) {
        supportedInputSources.put(deviceType, sources);
    }

    @Nullable
    public static InputSource createInputSource(InputSource.SourceType sourceType, Integer index) {
        InputSource newSource = null;
        // A type without a case here leaves the result null.
        switch (sourceType) {
        case BT:
            newSource = new InputSource(InputSource.SourceType.BT, index);
            newSource.setName("BLUETOOTH AUDIO");
            break;
        
        case IN1:
            newSource = new InputSource(InputSource.SourceType.IN1, index);
            newSource.setName("INPUT 1");
            break;

        case IN2:
            newSource = new InputSource(InputSource.SourceType.IN2, index);
            newSource.setName("INPUT 2");
            break;

        case SPDIF:
            newSource = new InputSource(InputSource.SourceType.SPDIF, index);
            newSource.setName("SPDIF (Stereo)");
            break;

        case RCA:
            newSource = new InputSource(InputSource.SourceType.RCA, index);
            newSource.setName("RCA");
            break;

        case HDMI:
            newSource = new InputSource(InputSource.SourceType.HDMI, index);
            newSource.setName("HDMI ARC");
            break;

        case DIN:
            newSource = new InputSource(InputSource.SourceType.DIN, index);
            newSource.setName("DIN (B&O Powerlink)");
            break;

        case SPDIF1:
            newSource = new InputSource(InputSource.SourceType.SPDIF1, index);
            newSource.setName("SPDIF 1");
            break;

        case SPDIF2:
            newSource = new InputSource(InputSource.SourceType.SPDIF2, index);
            newSource.setName("SPDIF 2");
            break;

        case SURROUND:
            newSource = new InputSource(InputSource.SourceType.SURROUND, index);
            newSource.setName("SURROUND INPUT");
            break;

        }

        return newSource;
    }

    static {

        // Indexes are assigned explicitly and do not follow insertion order: TYPE0 lists DIN first
        // but gives it index 4, and index lookups scan in this insertion order.
        ArrayList<InputSource> sources = new ArrayList<>();
        sources.add(createInputSource(InputSource.SourceType.DIN, 4));
        sources.add(createInputSource(InputSource.SourceType.HDMI, 3));
        sources.add(createInputSource(InputSource.SourceType.SPDIF2, 1));
        sources.add(createInputSource(InputSource.SourceType.SPDIF1, 2));
        sources.add(createInputSource(InputSource.SourceType.BT, 6));
        sources.add(createInputSource(InputSource.SourceType.RCA, 5));

        addToSupporedInputSources(DeviceType.TYPE0, sources);

        // A fresh list per type, so no two types share one list.
        sources = new ArrayList<>();
        sources.add(createInputSource(InputSource.SourceType.IN1, 1));
        sources.add(createInputSource(InputSource.SourceType.IN2, 2));
        sources.add(createInputSource(InputSource.SourceType.SPDIF, 3));
        sources.add(createInputSource(InputSource.SourceType.BT, 4));

        addToSupporedInputSources(DeviceType.TYPE3, sources);

        sources = new ArrayList<>();
        sources.add(createInputSource(InputSource.SourceType.BT, 1));
        sources.add(createInputSource(InputSource.SourceType.DIN, 2));
        sources.add(createInputSource(InputSource.SourceType.SPDIF, 3));
        sources.add(createInputSource(InputSource.SourceType.SURROUND, 4));

        addToSupporedInputSources(DeviceType.TYPE4, sources);

        // Indexed directly by the signal-type value; position 4 is DOLBY DIGITAL and 13 is FLAC.
        signalStatusTexts = new String[] {
                "NO SIGNAL",
                "AAC",
                "PCM",
                "WAV",
                "DOLBY DIGITAL",
                "-",
                "MP3",
                "DTS",
                "WMA",
                "-",
                "DOLBY TRUE HD",
                "DTS HDMA",
                "DTS LBR",
                "FLAC" };

        // Indexed directly by the mixing-mode value, positions 0 to 4.
        mixingModesTexts = new String[] {
                "NO MIXING",
                "DOWNMIX",
                "Dolby PL II",
                "MeloDMatrix",
                "NE06" };
    }

    @NonNull
    public static ArrayList<InputSource> getSupportedInputSources(DeviceType deviceType) {
        // Each call returns a new list, so callers may add or remove entries without changing the
        // table, though the InputSource objects inside are shared; an unknown type gives an empty
        // list rather than null.
        return supportedInputSources.get(deviceType) != null ?
                new ArrayList<>(supportedInputSources.get(deviceType)) : new ArrayList<InputSource>();
    }

    @Nullable
    public static InputSource getInputSourceByIndex(DeviceType deviceType, Integer index) {
        // Scans in list order and returns the first match; e.g. TYPE0 with index 3 returns HDMI,
        // and TYPE3 with index 5 returns null.
        ArrayList<InputSource> sources = getSupportedInputSources(deviceType);
        Iterator<InputSource> iterator = sources.iterator();
        while (iterator.hasNext()) {
            InputSource source = iterator.next();
            // Compared with equals on the boxed value, not by identity.
            if (source.getIndex().equals(index)) {
                return source;
            }
        }

        return null;
    }

    @Nullable
    public static InputSource getInputSourceBySourceType(DeviceType deviceType, InputSource.SourceType sourceType) {
        // Same first-match scan, by type; TYPE2 yields null because its list is empty.
        ArrayList<InputSource> sources = getSupportedInputSources(deviceType);
        Iterator<InputSource> iterator = sources.iterator();
        while (iterator.hasNext()) {
            InputSource source = iterator.next();
            if (source.getType().equals(sourceType)) {
                return source;
            }
        }

        return null;
    }

    /**
     * Creates a user-visible name from the given source.
     * This is used to supply a meaningful source name for the user.<br>
     * NB: This allows a fixup of input sources which are combined.
     * @param inputSource the source to print
     * @return a combined name representation of the source
     */
    @NonNull
    public static String sourceTitle(InputSource inputSource) {
        // Only an SPDIF2 source paired with another type gets the combined label; every other
        // source shows its own name.
        return inputSource.getType() == InputSource.SourceType.SPDIF2 &&
            inputSource.getPairedWithType() != null ? "HDMI & SPDIF 2" : inputSource.getName();
    }

    @NonNull
    public static String getSignalStatusText(int value) {
        // Values 0 to 13 map to a text, with 13 giving FLAC; 14 or more gives -/-.
        return value < signalStatusTexts.length ? signalStatusTexts[value] : "-/-";
    }

    @NonNull
    public static String getMixingModeText(int value) {
        // For example, 2 gives Dolby PL II, and 5 or more gives -/-.
        return value < mixingModesTexts.length ? mixingModesTexts[value] : "-/-";
    }

    /**
     * The result for TYPE0 (4) equals the index given to DIN in that type's source list, and so
     * does the result for TYPE4 (2).
     */
    public static int getSourceIdxOfDINWithTriggerSwitch(@NonNull DeviceType deviceType) {
        int result;
        switch(deviceType) {
            case TYPE0:
                result = 4; // numbered from 1
                break;
            case TYPE2:
            case TYPE3:
            case TYPE4:
                result = 2; // numbered from 1
                break;
            default:
                result = 0;
        }

        return result;
    }
}
