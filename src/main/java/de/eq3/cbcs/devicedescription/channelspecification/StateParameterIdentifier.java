/*
 * Holds the string ids for state-node parameters as named constants, so other code can refer to an
 * id through a field instead of a literal. The interface has no methods and no state; it is only a
 * store of String constants, and a class can also implement it to use the names without qualifying
 * them. Except for the three *_LIST_PREFIX fields, each constant's value is exactly its field
 * name. All fields are compile-time constants, which matters when a value is changed.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

/**
 * Contains the ids of the state node.
 */
public interface StateParameterIdentifier {

    /**
     * In an interface every field is implicitly public, static and final, so INSTALL_TEST and the
     * other fields that only write static final are just as visible as the two marked public
     * below.
     */
    static final String INSTALL_TEST = "INSTALL_TEST";
    static final String DUTY_CYCLE = "DUTY_CYCLE";
    static final String LOW_BAT = "LOW_BAT";
    static final String RSSI_DEVICE = "RSSI_DEVICE";
    static final String RSSI_PEER = "RSSI_PEER";
    static final String STATE = "STATE";
    /**
     * LEVEL is the leading text of LEVEL_2, LEVEL_STATUS and LEVEL_2_STATUS, so code that matches
     * ids must compare whole strings with equals; a startsWith("LEVEL") test would also accept
     * those three.
     */
    static final String LEVEL = "LEVEL";
    static final String PWM_LEVEL = "PWM_LEVEL";
    static final String LEVEL_2 = "LEVEL_2";
    static final String RAMP_TIME = "RAMP_TIME";
    static final String ON_TIME = "ON_TIME";
    static final String STOP = "STOP";
    /**
     * PRESS_SHORT and PRESS_LONG spell out public, but that gives them no wider access than the
     * fields around them, since interface fields are public anyway.
     */
    public static final String PRESS_SHORT = "PRESS_SHORT";
    public static final String PRESS_LONG = "PRESS_LONG";
    static final String ACTUAL_TEMPERATURE = "ACTUAL_TEMPERATURE";
    static final String HUMIDITY = "HUMIDITY";
    static final String OPERATING_VOLTAGE = "OPERATING_VOLTAGE";
    static final String SET_POINT_TEMPERATURE = "SET_POINT_TEMPERATURE";
    static final String SET_POINT_MODE = "SET_POINT_MODE";
    static final String ACTIVE_PROFILE = "ACTIVE_PROFILE";
    static final String DURATION_VALUE = "DURATION_VALUE";
    static final String DURATION_UNIT = "DURATION_UNIT";
    static final String RAMP_TIME_VALUE = "RAMP_TIME_VALUE";
    static final String RAMP_TIME_UNIT = "RAMP_TIME_UNIT";
    static final String FROST_PROTECTION = "FROST_PROTECTION";
    static final String WINDOW_STATE = "WINDOW_STATE";
    static final String BOOST_MODE = "BOOST_MODE";
    static final String BOOST_TIME = "BOOST_TIME";
    static final String QUICK_VETO_TIME = "QUICK_VETO_TIME";
    static final String SWITCH_POINT_OCCURED = "SWITCH_POINT_OCCURED";
    static final String PARTY_MODE = "PARTY_MODE";
    static final String PARTY_SET_POINT_TEMPERATURE = "PARTY_SET_POINT_TEMPERATURE";
    static final String PARTY_TIME_START = "PARTY_TIME_START";
    static final String PARTY_TIME_END = "PARTY_TIME_END";
    static final String VALVE_STATE = "VALVE_STATE";
    static final String VALVE_ADAPTION = "VALVE_ADAPTION";
    static final String CONTROL_MODE = "CONTROL_MODE";
    static final String CONTROL_DIFFERENTIAL_TEMPERATURE = "CONTROL_DIFFERENTIAL_TEMPERATURE";
    static final String CONFIG_PENDING = "CONFIG_PENDING";
    static final String UNREACH = "UNREACH";
    /**
     * ERROR_CODE is a single id, while the ERROR_* block below holds one separate id per
     * condition; ERROR_CODE_STATUS further down is ERROR_CODE with "_STATUS" appended.
     */
    static final String ERROR_CODE = "ERROR_CODE";

    /**
     * These ids share only the ERROR_ text, so code that wants all of them must list them; testing
     * the prefix "ERROR_" would also catch ERROR_CODE and ERROR_CODE_STATUS.
     */
    static final String ERROR_OVERHEAT = "ERROR_OVERHEAT";
    static final String ERROR_OVERLOAD = "ERROR_OVERLOAD";
    static final String ERROR_UPDATE = "ERROR_UPDATE";
    static final String ERROR_WIND_NORTH = "ERROR_WIND_NORTH";
    static final String ERROR_WIND_COMMUNICATION = "ERROR_WIND_COMMUNICATION";
    static final String ERROR_UNDERVOLTAGE = "ERROR_UNDERVOLTAGE";
    static final String ERROR_NON_FLAT_POSITIONING = "ERROR_NON_FLAT_POSITIONING";
    static final String ERROR_COPROCESSOR = "ERROR_COPROCESSOR";
    static final String ERROR_RESTART_NEEDED = "ERROR_RESTART_NEEDED";
    /**
     * Bus-numbered ids come in pairs ending in _BUS_1 and _BUS_2; only these two bus numbers are
     * declared, so a name built for another number has no matching constant here.
     */
    static final String ERROR_POWER_SHORT_CIRCUIT_BUS_1 = "ERROR_POWER_SHORT_CIRCUIT_BUS_1";
    static final String ERROR_POWER_SHORT_CIRCUIT_BUS_2 = "ERROR_POWER_SHORT_CIRCUIT_BUS_2";
    static final String ERROR_SHORT_CIRCUIT_DATA_LINE_BUS_1 = "ERROR_SHORT_CIRCUIT_DATA_LINE_BUS_1";
    static final String ERROR_SHORT_CIRCUIT_DATA_LINE_BUS_2 = "ERROR_SHORT_CIRCUIT_DATA_LINE_BUS_2";
    static final String ERROR_BUS_CONFIG_MISMATCH = "ERROR_BUS_CONFIG_MISMATCH";
    static final String ERROR_BAD_RECHARGEABLE_BATTERY_HEALTH = "ERROR_BAD_RECHARGEABLE_BATTERY_HEALTH";

    static final String ERROR_CODE_STATUS = "ERROR_CODE_STATUS";
    /**
     * The four STATUS_FLAG_ ids are distinct strings; STATUS_FLAG_LOW_BAT is not the same id as
     * LOW_BAT above.
     */
    static final String STATUS_FLAG_PLAYING_FILE_ACTIVE = "STATUS_FLAG_PLAYING_FILE_ACTIVE";
    static final String STATUS_FLAG_PLAYLIST_ACTIVE = "STATUS_FLAG_PLAYLIST_ACTIVE";
    static final String STATUS_FLAG_ERROR = "STATUS_FLAG_ERROR";
    static final String STATUS_FLAG_LOW_BAT = "STATUS_FLAG_LOW_BAT";

    static final String SABOTAGE = "SABOTAGE";

    static final String TIME_OF_OPERATION = "TIME_OF_OPERATION";
    static final String SMOKE_DETECTOR_TEST_RESULT = "SMOKE_DETECTOR_TEST_RESULT";
    static final String SMOKE_DETECTOR_ALARM_STATUS = "SMOKE_DETECTOR_ALARM_STATUS";
    static final String SMOKE_DETECTOR_EVENT = "SMOKE_DETECTOR_EVENT";
    static final String SMOKE_DETECTOR_COMMAND = "SMOKE_DETECTOR_COMMAND";

    static final String PROCESS = "PROCESS";
    static final String ACTIVITY_STATE = "ACTIVITY_STATE";
    static final String SECTION = "SECTION";
    /**
     * Several counters have a companion overflow id: ENERGY_COUNTER with ENERGY_COUNTER_OVERFLOW,
     * PASSAGE_COUNTER_VALUE with PASSAGE_COUNTER_OVERFLOW, RAIN_COUNTER with RAIN_COUNTER_OVERFLOW
     * and SUNSHINEDURATION with SUNSHINEDURATION_OVERFLOW; nothing in code ties a pair together
     * beyond the shared text.
     */
    static final String ENERGY_COUNTER_OVERFLOW = "ENERGY_COUNTER_OVERFLOW";
    static final String ENERGY_COUNTER = "ENERGY_COUNTER";
    static final String POWER = "POWER";
    static final String CURRENT = "CURRENT";
    static final String VOLTAGE = "VOLTAGE";
    static final String FREQUENCY = "FREQUENCY";

    static final String MOTION = "MOTION";
    static final String MOTION_DETECTION_ACTIVE = "MOTION_DETECTION_ACTIVE";
    static final String RESET_MOTION = "RESET_MOTION";
    static final String ILLUMINATION = "ILLUMINATION";

    static final String ACOUSTIC_ALARM_SELECTION = "ACOUSTIC_ALARM_SELECTION";
    static final String ACOUSTIC_NOTIFICATION_SELECTION = "ACOUSTIC_NOTIFICATION_SELECTION";
    static final String OPTICAL_ALARM_SELECTION = "OPTICAL_ALARM_SELECTION";

    /**
     * Zones are numbered 1 to 7, each with an _ACTIVE id here and an _ALARM id below; if a name is
     * built as "ZONE_" + n + "_ACTIVE", only n from 1 to 7 gives a declared id, so 8 yields a
     * string with no constant.
     */
    static final String ZONE_1_ACTIVE = "ZONE_1_ACTIVE";
    static final String ZONE_2_ACTIVE = "ZONE_2_ACTIVE";
    static final String ZONE_3_ACTIVE = "ZONE_3_ACTIVE";
    static final String ZONE_4_ACTIVE = "ZONE_4_ACTIVE";
    static final String ZONE_5_ACTIVE = "ZONE_5_ACTIVE";
    static final String ZONE_6_ACTIVE = "ZONE_6_ACTIVE";
    static final String ZONE_7_ACTIVE = "ZONE_7_ACTIVE";

    /**
     * The _ALARM ids use the same numbering as the _ACTIVE ids, so zone 3, for example, has both
     * ZONE_3_ACTIVE and ZONE_3_ALARM.
     */
    static final String ZONE_1_ALARM = "ZONE_1_ALARM";
    static final String ZONE_2_ALARM = "ZONE_2_ALARM";
    static final String ZONE_3_ALARM = "ZONE_3_ALARM";
    static final String ZONE_4_ALARM = "ZONE_4_ALARM";
    static final String ZONE_5_ALARM = "ZONE_5_ALARM";
    static final String ZONE_6_ALARM = "ZONE_6_ALARM";
    static final String ZONE_7_ALARM = "ZONE_7_ALARM";

    static final String ACOUSTIC_ALARM_ACTIVE = "ACOUSTIC_ALARM_ACTIVE";
    static final String OPTICAL_ALARM_ACTIVE = "OPTICAL_ALARM_ACTIVE";

    static final String CHANGE_OVER = "CHANGE_OVER";
    static final String TEMPERATURE_LIMITER = "TEMPERATURE_LIMITER";
    static final String EXTERNAL_CLOCK = "EXTERNAL_CLOCK";
    static final String HUMIDITY_LIMITER = "HUMIDITY_LIMITER";
    static final String TACTILE_SWITCH = "TACTILE_SWITCH";
    static final String HUMIDITY_ALARM = "HUMIDITY_ALARM";
    static final String HEATING_COOLING = "HEATING_COOLING";
    static final String DATE_TIME_UNKNOWN = "DATE_TIME_UNKNOWN";
    static final String DEW_POINT_ALARM = "DEW_POINT_ALARM";
    static final String EMERGENCY_OPERATION = "EMERGENCY_OPERATION";
    static final String SENSOR_ERROR = "SENSOR_ERROR";
    static final String TEMPERATURE_OUT_OF_RANGE = "TEMPERATURE_OUT_OF_RANGE";
    static final String PRESENCE_DETECTION_STATE = "PRESENCE_DETECTION_STATE";
    static final String PRESENCE_DETECTION_ACTIVE = "PRESENCE_DETECTION_ACTIVE";
    static final String RESET_PRESENCE = "RESET_PRESENCE";
    static final String CURRENT_ILLUMINATION = "CURRENT_ILLUMINATION";
    static final String AVERAGE_ILLUMINATION = "AVERAGE_ILLUMINATION";
    static final String LOWEST_ILLUMINATION = "LOWEST_ILLUMINATION";
    static final String HIGHEST_ILLUMINATION = "HIGHEST_ILLUMINATION";
    static final String PASSAGE_COUNTER_OVERFLOW = "PASSAGE_COUNTER_OVERFLOW";
    static final String PASSAGE_COUNTER_VALUE = "PASSAGE_COUNTER_VALUE";
    static final String CURRENT_PASSAGE_DIRECTION = "CURRENT_PASSAGE_DIRECTION";
    static final String LAST_PASSAGE_DIRECTION = "LAST_PASSAGE_DIRECTION";
    static final String PASSAGE_SPEED = "PASSAGE_SPEED";
    static final String SELF_CALIBRATION = "SELF_CALIBRATION";
    static final String SELF_CALIBRATION_RESULT = "SELF_CALIBRATION_RESULT";
    static final String WEEK_PROGRAM_TARGET_CHANNEL_LOCK = "WEEK_PROGRAM_TARGET_CHANNEL_LOCK";
    /**
     * WEEK_PROGRAM_TARGET_CHANNEL_LOCK and WEEK_PROGRAM_TARGET_CHANNEL_LOCKS differ only by the
     * final S and are two separate ids, so choosing the wrong one gives a different key.
     */
    static final String WEEK_PROGRAM_TARGET_CHANNEL_LOCKS = "WEEK_PROGRAM_TARGET_CHANNEL_LOCKS";
    static final String WEEK_PROGRAM_CHANNEL_LOCKS = "WEEK_PROGRAM_CHANNEL_LOCKS";

    static final String WIND_SPEED = "WIND_SPEED";
    static final String WIND_DIR = "WIND_DIR";
    static final String WIND_THRESHOLD_OVERRUN = "WIND_THRESHOLD_OVERRUN";
    static final String WIND_DIR_RANGE = "WIND_DIR_RANGE";
    static final String RAINING = "RAINING";
    static final String RAIN_COUNTER = "RAIN_COUNTER";
    static final String RAIN_COUNTER_OVERFLOW = "RAIN_COUNTER_OVERFLOW";
    static final String SUNSHINE_THRESHOLD_OVERRUN = "SUNSHINE_THRESHOLD_OVERRUN";
    /**
     * The word SUNSHINEDURATION has no underscore inside it, so a lookup for "SUNSHINE_DURATION"
     * would not find this id; its overflow id keeps the same spelling.
     */
    static final String SUNSHINEDURATION = "SUNSHINEDURATION";
    static final String SUNSHINEDURATION_OVERFLOW = "SUNSHINEDURATION_OVERFLOW";

    static final String POWER_MAINS_FAILURE = "POWER_MAINS_FAILURE";
    static final String MOISTURE_DETECTED = "MOISTURE_DETECTED";
    static final String WATERLEVEL_DETECTED = "WATERLEVEL_DETECTED";
    static final String ALARMSTATE = "ALARMSTATE";
    static final String COLOR = "COLOR";

    /**
     * Each id in this block is a measured or settable id declared elsewhere in the interface with
     * "_STATUS" appended, for example LEVEL gives "LEVEL_STATUS" and WIND_DIR gives
     * "WIND_DIR_STATUS"; ERROR_CODE_STATUS and FLOW_STATUS follow the same pattern but are
     * declared apart from this block.
     */
    static final String LEVEL_STATUS = "LEVEL_STATUS";
    static final String PWM_LEVEL_STATUS = "PWM_LEVEL_STATUS";
    static final String LEVEL_2_STATUS = "LEVEL_2_STATUS";
    static final String FREQUENCY_STATUS = "FREQUENCY_STATUS";
    static final String ACTUAL_TEMPERATURE_STATUS = "ACTUAL_TEMPERATURE_STATUS";
    static final String HUMIDITY_STATUS = "HUMIDITY_STATUS";
    static final String OPERATING_VOLTAGE_STATUS = "OPERATING_VOLTAGE_STATUS";
    static final String TIME_OF_OPERATION_STATUS = "TIME_OF_OPERATION_STATUS";
    static final String ILLUMINATION_STATUS = "ILLUMINATION_STATUS";
    static final String CURRENT_ILLUMINATION_STATUS = "CURRENT_ILLUMINATION_STATUS";
    static final String LOWEST_ILLUMINATION_STATUS = "LOWEST_ILLUMINATION_STATUS";
    static final String HIGHEST_ILLUMINATION_STATUS = "HIGHEST_ILLUMINATION_STATUS";
    static final String AVERAGE_ILLUMINATION_STATUS = "AVERAGE_ILLUMINATION_STATUS";
    static final String WIND_DIR_RANGE_STATUS = "WIND_DIR_RANGE_STATUS";
    static final String WIND_SPEED_STATUS = "WIND_SPEED_STATUS";
    static final String PASSAGE_SPEED_STATUS = "PASSAGE_SPEED_STATUS";
    static final String POWER_STATUS = "POWER_STATUS";
    static final String CURRENT_STATUS = "CURRENT_STATUS";
    static final String VOLTAGE_STATUS = "VOLTAGE_STATUS";
    static final String SECTION_STATUS = "SECTION_STATUS";
    static final String RAIN_COUNTER_STATUS = "RAIN_COUNTER_STATUS";
    static final String WIND_DIR_STATUS = "WIND_DIR_STATUS";
    static final String COLOR_STATUS = "COLOR_STATUS";

    static final String IDENTIFICATION_MODE_LCD_BACKLIGHT = "IDENTIFICATION_MODE_LCD_BACKLIGHT";
    static final String IDENTIFICATION_MODE_KEY_VISUAL = "IDENTIFICATION_MODE_KEY_VISUAL";
    static final String IDENTIFY_TARGET_LEVEL = "IDENTIFY_TARGET_LEVEL";
    static final String IDENTIFY_DURATION = "IDENTIFY_DURATION";
    static final String DOOR_STATE = "DOOR_STATE";
    static final String DOOR_COMMAND = "DOOR_COMMAND";

    static final String REPETITIONS = "REPETITIONS";
    static final String INTERVAL = "INTERVAL";
    static final String OUTPUT_SELECT_SIZE = "OUTPUT_SELECT_SIZE";
    static final String SOUNDFILE = "SOUNDFILE";
    /**
     * Unlike the other constants, this value is not a complete id but ends in an underscore, so
     * appending a suffix forms a full name, for example "SOUNDFILE_LIST_" + "1" gives
     * "SOUNDFILE_LIST_1"; compared on its own with equals it matches no full id.
     */
    static final String SOUNDFILE_LIST_PREFIX = "SOUNDFILE_LIST_";
    /**
     * Works like SOUNDFILE_LIST_PREFIX: the value ends in an underscore and only becomes a full id
     * once a suffix is appended. Note that ON_TIME, which is a full id, is a different string.
     */
    static final String ON_TIME_LIST_PREFIX = "ON_TIME_LIST_";
    /**
     * Same prefix pattern as the two fields above; COLOR and COLOR_STATUS are complete ids,
     * whereas this value is only the start of one.
     */
    static final String COLOR_LIST_PREFIX = "COLOR_LIST_";

    static final String ROTARY_PUSH_WHEEL_USED = "ROTARY_PUSH_WHEEL_USED";
    /**
     * CONTROL_MODE_CENTRAL begins with the text of CONTROL_MODE, so a prefix test for CONTROL_MODE
     * would match both; only an exact comparison tells them apart.
     */
    static final String CONTROL_MODE_CENTRAL = "CONTROL_MODE_CENTRAL";
    static final String DISPLAY_DATA_ID = "DISPLAY_DATA_ID";
    static final String DISPLAY_DATA_TEXT_COLOR = "DISPLAY_DATA_TEXT_COLOR";
    static final String DISPLAY_DATA_BACKGROUND_COLOR = "DISPLAY_DATA_BACKGROUND_COLOR";
    static final String DISPLAY_DATA_ICON = "DISPLAY_DATA_ICON";
    static final String DISPLAY_DATA_ALIGNMENT = "DISPLAY_DATA_ALIGNMENT";
    static final String DISPLAY_DATA_COMMIT = "DISPLAY_DATA_COMMIT";
    static final String DISPLAY_DATA_STRING = "DISPLAY_DATA_STRING";
    static final String FLOW = "FLOW";
    /**
     * FLOW_STATUS is FLOW with "_STATUS" appended, matching the status block above even though it
     * is declared here.
     */
    static final String FLOW_STATUS = "FLOW_STATUS";

    /**
     * Each constant is a compile-time String, so a class that uses it gets the literal copied into
     * its own class file when compiled; if an existing value is edited, callers see the new value
     * only after they are rebuilt, while adding a new constant affects no existing caller.
     */
    static final String SHADING_SPEED = "SHADING_SPEED";

}
