/*
 * Holds named integer constants in four nested holders for drawables, view ids, layouts and
 * strings. No logic runs here: other classes read these fields by name. Each field is a static
 * final int set from a literal, so the Java compiler copies its value into every class that uses
 * it, and a changed value reaches those classes only after they are recompiled. The four holders
 * use separate value ranges, so no number appears in more than one of them. Inside each holder the
 * fields are listed in ASCII name order, with uppercase-initial names first, not in value order.
 */
package wago.resources;

/**
 * Acts only as a namespace: it declares no fields or methods of its own, only the four nested
 * final constant holders.
 */
public final class AppResources
{
  /**
   * Values here run from 2130837504 to 2130837590 and rise by one per field in listing order, so
   * name order and value order agree throughout this holder. All of them are below the smallest
   * layout value, 2130903042, so none can be mistaken for a layout.
   */
  public static final class Drawables
  {
    /**
     * Lowest value in this holder, the starting point of the consecutive run.
     */
    public static final int background_transparent_gray = 2130837504;
    public static final int file = 2130837505;
    /**
     * The 48px and 80px forms of this icon are separate constants, 2130837506 and 2130837507.
     * Nothing links them, so a caller that wants the other size must name the other field.
     */
    public static final int g_icon_2857_000_48px = 2130837506;
    public static final int g_icon_2857_000_80px = 2130837507;
    public static final int g_icon_app_geraet_000_921px = 2130837508;
    public static final int g_icon_app_geraet_080_080px = 2130837509;
    public static final int g_icon_bluetooth_adapter_000 = 2130837510;
    public static final int g_icon_bluetooth_adapter_000_weiss = 2130837511;
    /**
     * Off and on variants sit next to each other, off first because it sorts first by name. For
     * example, di_off is 2130837512 and di_on is 2130837513, so the on value is one above the off
     * value only because of this name order.
     */
    public static final int g_icon_di_off_000_64px = 2130837512;
    public static final int g_icon_di_on_000_64px = 2130837513;
    public static final int g_icon_do_off_000_64px = 2130837514;
    public static final int g_icon_do_on_000_64px = 2130837515;
    public static final int g_icon_folder_closed_000_48px = 2130837516;
    /**
     * Each field ending in _weiss directly follows its base name and is one higher, for example
     * 2130837516 for the closed folder icon and 2130837517 for its _weiss form.
     */
    public static final int g_icon_folder_closed_000_48px_weiss = 2130837517;
    public static final int g_icon_folder_open_000_48px = 2130837518;
    public static final int g_icon_folder_open_000_48px_weiss = 2130837519;
    public static final int g_icon_headline_name_000_39px = 2130837520;
    public static final int g_icon_headline_name_000_39px_weiss = 2130837521;
    public static final int g_icon_headline_offline_000_50px = 2130837522;
    public static final int g_icon_headline_offline_000_50px_weiss = 2130837523;
    public static final int g_icon_hold_off_000_64px = 2130837524;
    public static final int g_icon_hold_on_000_64px = 2130837525;
    public static final int g_icon_info_000_64px = 2130837526;
    /**
     * The over_range, relay, short_circuit, under_range and wire_break icons come in 32px and 64px
     * forms, each with its own value.
     */
    public static final int g_icon_over_range_000_32px = 2130837527;
    public static final int g_icon_over_range_000_64px = 2130837528;
    /**
     * This _weiss field has no partner without the suffix, unlike the folder, headline and status
     * icons. Use the name as it stands, since no other spelling is declared.
     */
    public static final int g_icon_owerflow_menu_button_000_64px_weiss = 2130837529;
    public static final int g_icon_progress_000_64px = 2130837530;
    public static final int g_icon_relay_off_000_32px = 2130837531;
    public static final int g_icon_relay_off_000_64px = 2130837532;
    public static final int g_icon_relay_on_000_32px = 2130837533;
    public static final int g_icon_relay_on_000_64px = 2130837534;
    public static final int g_icon_save_000_48px = 2130837535;
    public static final int g_icon_short_circuit_000_32px = 2130837536;
    public static final int g_icon_short_circuit_000_64px = 2130837537;
    public static final int g_icon_status1_000_50px = 2130837538;
    public static final int g_icon_status1_000_50px_weiss = 2130837539;
    public static final int g_icon_status2_000_50px = 2130837540;
    public static final int g_icon_status2_000_50px_weiss = 2130837541;
    public static final int g_icon_status3_000_50px = 2130837542;
    public static final int g_icon_status3_000_50px_weiss = 2130837543;
    public static final int g_icon_under_range_000_32px = 2130837544;
    public static final int g_icon_under_range_000_64px = 2130837545;
    public static final int g_icon_value_changed_000_64px = 2130837546;
    public static final int g_icon_wd_modules_000_58px = 2130837547;
    public static final int g_icon_wd_modules_000_64px = 2130837548;
    /**
     * wd_offline has four forms, 58px, 64px, 64px_gruen and 64px_weiss, at 2130837549 to
     * 2130837552. wd_online, wd_read_device, wd_read_file, wd_write_device and wd_write_file
     * follow the same four-form pattern, while wd_modules and wd_setting have only 58px and 64px.
     */
    public static final int g_icon_wd_offline_000_58px = 2130837549;
    public static final int g_icon_wd_offline_000_64px = 2130837550;
    public static final int g_icon_wd_offline_000_64px_gruen = 2130837551;
    public static final int g_icon_wd_offline_000_64px_weiss = 2130837552;
    public static final int g_icon_wd_online_000_58px = 2130837553;
    public static final int g_icon_wd_online_000_64px = 2130837554;
    public static final int g_icon_wd_online_000_64px_gruen = 2130837555;
    public static final int g_icon_wd_online_000_64px_weiss = 2130837556;
    public static final int g_icon_wd_read_device_000_58px = 2130837557;
    public static final int g_icon_wd_read_device_000_64px = 2130837558;
    public static final int g_icon_wd_read_device_000_64px_gruen = 2130837559;
    public static final int g_icon_wd_read_device_000_64px_weiss = 2130837560;
    public static final int g_icon_wd_read_file_000_58px = 2130837561;
    public static final int g_icon_wd_read_file_000_64px = 2130837562;
    public static final int g_icon_wd_read_file_000_64px_gruen = 2130837563;
    public static final int g_icon_wd_read_file_000_64px_weiss = 2130837564;
    public static final int g_icon_wd_setting_000_58px = 2130837565;
    public static final int g_icon_wd_setting_000_64px = 2130837566;
    public static final int g_icon_wd_write_device_000_58px = 2130837567;
    public static final int g_icon_wd_write_device_000_64px = 2130837568;
    public static final int g_icon_wd_write_device_000_64px_gruen = 2130837569;
    public static final int g_icon_wd_write_device_000_64px_weiss = 2130837570;
    public static final int g_icon_wd_write_file_000_58px = 2130837571;
    public static final int g_icon_wd_write_file_000_64px = 2130837572;
    public static final int g_icon_wd_write_file_000_64px_gruen = 2130837573;
    public static final int g_icon_wd_write_file_000_64px_weiss = 2130837574;
    public static final int g_icon_wire_break_000_32px = 2130837575;
    public static final int g_icon_wire_break_000_64px = 2130837576;
    /**
     * No field in this holder is set to 2130837578, between this field at 2130837577 and
     * progressbarstyle at 2130837579. Stepping through the range by adding one would reach a value
     * that has no name here.
     */
    public static final int g_wago_logo_40px = 2130837577;
    public static final int progressbarstyle = 2130837579;
    public static final int rounded_headline = 2130837580;
    public static final int separator = 2130837581;
    public static final int spinner_dropdown_item = 2130837582;
    /**
     * The background, pressed and unpressed button fields are consecutive, 2130837583 to
     * 2130837585, but each must still be named on its own.
     */
    public static final int wago_blue_button_background = 2130837583;
    public static final int wago_blue_button_pressed = 2130837584;
    public static final int wago_blue_button_unpressed = 2130837585;
    public static final int wago_blue_list_button_background = 2130837586;
    public static final int wago_blue_rounded_box = 2130837587;
    public static final int wago_blue_simple_spinner_dropdown_item = 2130837588;
    /**
     * Not interchangeable with g_wago_logo_40px despite the similar name, because the values
     * differ: 2130837589 here and 2130837577 there.
     */
    public static final int wago_logo_40px = 2130837589;
    /**
     * Highest value in this holder. The next holder up, Layouts, starts at 2130903042, so a field
     * added here with a value a little above this number would not collide with a layout.
     */
    public static final int wcd16_spinner = 2130837590;
  }

  /**
   * These values are neither consecutive nor in name order. They span 2131427329 for linearLayout1
   * to 2131427524 for btnDialog, with many numbers in between left unnamed, so code must refer to
   * the names and not do arithmetic on the numbers.
   */
  public static final class Ids
  {
    /**
     * Listed first because uppercase letters sort before lowercase. It is a separate field from
     * imageView1, which holds 2131427338, despite the similar name.
     */
    public static final int ImageView01 = 2131427346;
    public static final int backgroundpanel = 2131427334;
    /**
     * Largest value in this holder, 2131427524, far above the next largest, relativeLayout2 at
     * 2131427355.
     */
    public static final int btnDialog = 2131427524;
    /**
     * button1 and button2 are one apart, 2131427342 and 2131427343, but nothing here depends on
     * that.
     */
    public static final int button1 = 2131427342;
    public static final int button2 = 2131427343;
    public static final int buttonlayout = 2131427350;
    public static final int customview = 2131427341;
    public static final int edtFileName = 2131427345;
    public static final int filedirlist = 2131427351;
    public static final int icon = 2131427336;
    public static final int imageView1 = 2131427338;
    /**
     * Smallest value in this holder, although it appears well down the list.
     */
    public static final int linearLayout1 = 2131427329;
    public static final int linearLayout2 = 2131427335;
    public static final int relativeLayout1 = 2131427344;
    public static final int relativeLayout2 = 2131427355;
    /**
     * relativeLayout21 sorts after relativeLayout2 by name, but its value, 2131427349, is lower
     * than relativeLayout2's 2131427355. This is another place where name order and value order
     * differ.
     */
    public static final int relativeLayout21 = 2131427349;
    public static final int scrollView1 = 2131427339;
    public static final int toppanel = 2131427348;
    /**
     * The three txt fields are not in value order either: txtItem is 2131427347, txtMessage is
     * 2131427340 and txtTitle is 2131427337.
     */
    public static final int txtItem = 2131427347;
    public static final int txtMessage = 2131427340;
    public static final int txtTitle = 2131427337;
  }

  /**
   * Ten layouts are named between 2130903042 and 2130903086, with gaps. Nothing here is set to
   * 2130903048, and the values jump from 2130903049 to 2130903063 for main and then to 2130903086
   * for toast.
   */
  public static final class Layouts
  {
    /**
     * The three dialog layouts are consecutive, 2130903042 to 2130903044. A caller must still
     * select each one by its own name.
     */
    public static final int dialog_no_button = 2130903042;
    public static final int dialog_one_button = 2130903043;
    public static final int dialog_two_button = 2130903044;
    /**
     * file_listitem sorts between file_dir_dialog and filebrowserdialog because the underscore
     * sorts before lowercase letters. Their values are 2130903045, 2130903046 and 2130903047.
     */
    public static final int file_dir_dialog = 2130903045;
    public static final int file_listitem = 2130903046;
    public static final int filebrowserdialog = 2130903047;
    public static final int helpdialog = 2130903049;
    /**
     * main and main_filebrowser are separate layouts, 2130903063 and 2130903064.
     */
    public static final int main = 2130903063;
    public static final int main_filebrowser = 2130903064;
    /**
     * Highest layout value, well below the smallest string value, 2131165184.
     */
    public static final int toast = 2130903086;
  }

  /**
   * Values run consecutively in listing order from 2131165184 for No_device_present to 2131165387
   * for value_int_zero. Two fields are outside this run: app_name at 2131165388 and
   * dialog_settings_classic_style at 2131165389. Both are listed among the names alphabetically
   * but hold the top two values, so device_window_title at 2131165216 is followed directly by
   * dialog_settings_wago_style at 2131165217.
   */
  public static final class Strings
  {
    /**
     * Its uppercase first letter puts it first by name, and it holds the bottom of the range.
     */
    public static final int No_device_present = 2131165184;
    /**
     * Its value, 2131165388, is one above value_int_zero, the last field listed, not one above
     * No_device_present.
     */
    public static final int app_name = 2131165388;
    /**
     * The ten bluetooth_ fields take 2131165185 to 2131165194 in name order. Mapping each case to
     * a message means naming each field, since neighbouring numbers only reflect name order.
     */
    public static final int bluetooth_adapter_disabled = 2131165185;
    public static final int bluetooth_connection_aborted = 2131165186;
    public static final int bluetooth_connection_failed = 2131165187;
    public static final int bluetooth_connection_lost = 2131165188;
    public static final int bluetooth_connection_timeout = 2131165189;
    public static final int bluetooth_connection_writefailed = 2131165190;
    public static final int bluetooth_deactivate_airplane_mode = 2131165191;
    public static final int bluetooth_error_title = 2131165192;
    public static final int bluetooth_no_adapter_found = 2131165193;
    public static final int bluetooth_no_wago_adapter_found = 2131165194;
    public static final int btnScan = 2131165195;
    /**
     * General labels such as coldjunctioncompensation, cycletime, endvalue, filterlevel and
     * startvalue exist alongside prefixed versions such as m811_coldjunctioncompensation. Each has
     * its own value, so swapping one for the other refers to a different string.
     */
    public static final int coldjunctioncompensation = 2131165196;
    public static final int cycletime = 2131165197;
    public static final int device_defaultdevicename = 2131165198;
    public static final int device_description = 2131165199;
    public static final int device_dtmversion = 2131165200;
    public static final int device_hardwareversion = 2131165201;
    public static final int device_number = 2131165202;
    /**
     * The ten device_option_ fields are consecutive, 2131165203 to 2131165212.
     */
    public static final int device_option_about = 2131165203;
    public static final int device_option_connect = 2131165204;
    public static final int device_option_fileread = 2131165205;
    public static final int device_option_filewrite = 2131165206;
    public static final int device_option_modules = 2131165207;
    public static final int device_option_offline = 2131165208;
    public static final int device_option_online = 2131165209;
    public static final int device_option_read = 2131165210;
    public static final int device_option_settings = 2131165211;
    public static final int device_option_write = 2131165212;
    public static final int device_softwareversion = 2131165213;
    public static final int device_type = 2131165214;
    public static final int device_unknown_devicetype = 2131165215;
    public static final int device_window_title = 2131165216;
    /**
     * Out of sequence: it holds 2131165389, the top of the range, while 2131165217 belongs to
     * dialog_settings_wago_style.
     */
    public static final int dialog_settings_classic_style = 2131165389;
    public static final int dialog_settings_wago_style = 2131165217;
    /**
     * dialogs_button_, password_dialog_button_, file_opendialog_ and file_write_question_ each
     * declare their own cancel, ok, yes or no fields with distinct values. Using one group's field
     * in another group's place refers to a different string.
     */
    public static final int dialogs_button_cancel = 2131165218;
    public static final int dialogs_button_no = 2131165219;
    public static final int dialogs_button_ok = 2131165220;
    public static final int dialogs_button_yes = 2131165221;
    public static final int digitaloutput_outputactivate = 2131165222;
    public static final int digitaloutput_overflow = 2131165223;
    public static final int digitaloutput_underflow = 2131165224;
    public static final int endvalue = 2131165225;
    public static final int file_opendialog_cancel = 2131165226;
    public static final int file_opendialog_ok = 2131165227;
    public static final int file_read_button = 2131165228;
    /**
     * The file_read_ error and message fields are consecutive, 2131165229 to 2131165234, and each
     * must be named on its own.
     */
    public static final int file_read_error_illegal_datalength = 2131165229;
    public static final int file_read_error_illegal_devicetype = 2131165230;
    public static final int file_read_message_filenotfound = 2131165231;
    public static final int file_read_message_filereaderror = 2131165232;
    public static final int file_read_message_no_sdcard_present = 2131165233;
    public static final int file_read_message_no_valid_jumpflexfile = 2131165234;
    public static final int file_read_positive_response = 2131165235;
    public static final int file_read_question_ok = 2131165236;
    public static final int file_read_title = 2131165237;
    public static final int file_write_button = 2131165238;
    public static final int file_write_message_cannotwrite = 2131165239;
    public static final int file_write_message_exists = 2131165240;
    public static final int file_write_message_nameexists = 2131165241;
    public static final int file_write_message_no_sdcard_present = 2131165242;
    public static final int file_write_positve_feedback = 2131165243;
    public static final int file_write_question_no = 2131165244;
    public static final int file_write_question_ok = 2131165245;
    public static final int file_write_question_yes = 2131165246;
    public static final int file_write_title = 2131165247;
    public static final int filterlevel = 2131165248;
    public static final int help_dialog_title = 2131165249;
    public static final int help_pair_adapter_instruction = 2131165250;
    public static final int infobox_message = 2131165251;
    public static final int infobox_title = 2131165252;
    /**
     * Fields with the m2857_401 prefix are separate from the plain m401_ ones further down. For
     * example, m2857_401_endvalue is 2131165253 and m401_endvalue is 2131165281.
     */
    public static final int m2857_401_endvalue = 2131165253;
    public static final int m2857_401_filter = 2131165254;
    public static final int m2857_401_filterfrequency = 2131165255;
    public static final int m2857_401_inputsignal = 2131165256;
    public static final int m2857_401_inputtypedescription = 2131165257;
    public static final int m2857_401_startvalue = 2131165258;
    public static final int m2857_533_filterlevel = 2131165259;
    public static final int m2857_533_ptfactor = 2131165260;
    public static final int m2857_533_resistor = 2131165261;
    public static final int m2857_550_endvalue = 2131165262;
    public static final int m2857_550_filter = 2131165263;
    public static final int m2857_550_startvalue = 2131165264;
    /**
     * The eleven m2857_digital_ fields run from 2131165265 to 2131165275 in name order.
     */
    public static final int m2857_digital_activation_threshold = 2131165265;
    public static final int m2857_digital_flashinterval = 2131165266;
    public static final int m2857_digital_hysteresis = 2131165267;
    public static final int m2857_digital_off_delay = 2131165268;
    public static final int m2857_digital_on_delay = 2131165269;
    public static final int m2857_digital_overflow = 2131165270;
    public static final int m2857_digital_pwm_dutycycle_high = 2131165271;
    public static final int m2857_digital_pwm_dutycycle_low = 2131165272;
    public static final int m2857_digital_pwm_frequency = 2131165273;
    public static final int m2857_digital_underflow = 2131165274;
    public static final int m2857_digital_value_time_area = 2131165275;
    /**
     * The point and switchpoint fields for m2857_digitaloutput are separate from the m531_
     * switchpoint fields, each with its own value.
     */
    public static final int m2857_digitaloutput_point_1_function = 2131165276;
    public static final int m2857_digitaloutput_point_2_function = 2131165277;
    public static final int m2857_digitaloutput_switchpoint1 = 2131165278;
    public static final int m2857_digitaloutput_switchpoint2 = 2131165279;
    public static final int m2857_digitaloutput_switchpointquantity = 2131165280;
    public static final int m401_endvalue = 2131165281;
    public static final int m401_inputtypedescription = 2131165282;
    public static final int m401_startvalue = 2131165283;
    /**
     * The m500_ fields are consecutive, 2131165284 to 2131165289.
     */
    public static final int m500_averagevalue = 2131165284;
    public static final int m500_endvalue = 2131165285;
    public static final int m500_inputrange = 2131165286;
    public static final int m500_signalcouple = 2131165287;
    public static final int m500_signallevel = 2131165288;
    public static final int m500_startvalue = 2131165289;
    public static final int m531_inputtypedescription = 2131165290;
    public static final int m531_offdelay = 2131165291;
    public static final int m531_ondelay = 2131165292;
    public static final int m531_outputactivate = 2131165293;
    public static final int m531_overflow = 2131165294;
    public static final int m531_relaisdescription = 2131165295;
    public static final int m531_switchpoint1 = 2131165296;
    public static final int m531_switchpoint2 = 2131165297;
    public static final int m531_switchpointquantity = 2131165298;
    public static final int m531_underflow = 2131165299;
    public static final int m550_endvalue = 2131165300;
    public static final int m550_filter = 2131165301;
    public static final int m550_inputchanneldescription = 2131165302;
    public static final int m550_startvalue = 2131165303;
    public static final int m552_endvalue = 2131165304;
    public static final int m552_filter = 2131165305;
    public static final int m552_startvalue = 2131165306;
    /**
     * The m801, m811 and m819 groups each declare their own cycletime, endvalue, filterlevel and
     * startvalue, with values like 2131165307, 2131165319 and 2131165323 for cycletime.
     */
    public static final int m801_cycletime = 2131165307;
    public static final int m801_endvalue = 2131165308;
    public static final int m801_filterlevel = 2131165309;
    public static final int m801_ptfactor = 2131165310;
    public static final int m801_resistor = 2131165311;
    public static final int m801_startvalue = 2131165312;
    public static final int m809_endvalue = 2131165313;
    public static final int m809_potidetection = 2131165314;
    public static final int m809_startvalue = 2131165315;
    public static final int m811_coldjunctioncompensation = 2131165316;
    public static final int m811_coldjunctionoffstate = 2131165317;
    public static final int m811_coldjunctiononstate = 2131165318;
    public static final int m811_cycletime = 2131165319;
    public static final int m811_endvalue = 2131165320;
    public static final int m811_filterlevel = 2131165321;
    public static final int m811_startvalue = 2131165322;
    public static final int m819_cycletime = 2131165323;
    public static final int m819_endvalue = 2131165324;
    public static final int m819_filterlevel = 2131165325;
    public static final int m819_inputvalue = 2131165326;
    public static final int m819_outputvalue = 2131165327;
    public static final int m819_quantitycurvepoints = 2131165328;
    public static final int m819_startvalue = 2131165329;
    public static final int modbus_error_title = 2131165330;
    public static final int modbus_information_title = 2131165331;
    public static final int modbus_read_title = 2131165332;
    public static final int modbus_readdone = 2131165333;
    public static final int modbus_write_title = 2131165334;
    public static final int modbus_writedone = 2131165335;
    /**
     * The twelve normoutput_ fields run from 2131165336 to 2131165347 in name order.
     */
    public static final int normoutput_cycletime = 2131165336;
    public static final int normoutput_endvalue = 2131165337;
    public static final int normoutput_filterlevel = 2131165338;
    public static final int normoutput_opencircuit = 2131165339;
    public static final int normoutput_outputinvers = 2131165340;
    public static final int normoutput_overflow = 2131165341;
    public static final int normoutput_replacement = 2131165342;
    public static final int normoutput_replacementoverflow = 2131165343;
    public static final int normoutput_replacementunderflow = 2131165344;
    public static final int normoutput_shortcircuit = 2131165345;
    public static final int normoutput_startvalue = 2131165346;
    public static final int normoutput_underflow = 2131165347;
    /**
     * off comes before on both by name and by value, 2131165348 and 2131165349.
     */
    public static final int off = 2131165348;
    public static final int on = 2131165349;
    public static final int online_error_illegal_devicetype = 2131165350;
    public static final int online_error_title = 2131165351;
    public static final int password_dialog_button_cancel = 2131165352;
    public static final int password_dialog_button_ok = 2131165353;
    public static final int password_dialog_error = 2131165354;
    /**
     * The always and dipswitch message fields are consecutive, 2131165355 and 2131165356.
     */
    public static final int password_dialog_message_always = 2131165355;
    public static final int password_dialog_message_dipswitch = 2131165356;
    public static final int password_dialog_password = 2131165357;
    public static final int password_dialog_title = 2131165358;
    public static final int password_error_title = 2131165359;
    public static final int progressdialog_read = 2131165360;
    public static final int progressdialog_write = 2131165361;
    public static final int scan_network = 2131165362;
    public static final int startvalue = 2131165363;
    public static final int title_device_list = 2131165364;
    public static final int title_new_devices = 2131165365;
    public static final int title_scanning = 2131165366;
    public static final int title_select_device = 2131165367;
    public static final int title_wago_modbusmaster = 2131165368;
    /**
     * The sixteen unit_ fields run from 2131165369 to 2131165384 in name order. Scaled units such
     * as unit_kiloampere therefore do not sit next to unit_ampere, and code choosing a unit by
     * scale has to map each case to its field.
     */
    public static final int unit_ampere = 2131165369;
    public static final int unit_ampereseconds = 2131165370;
    public static final int unit_celsius = 2131165371;
    public static final int unit_hertz = 2131165372;
    public static final int unit_kiloampere = 2131165373;
    public static final int unit_kilohertz = 2131165374;
    public static final int unit_kiloohm = 2131165375;
    public static final int unit_kilovolt = 2131165376;
    public static final int unit_milliampere = 2131165377;
    public static final int unit_milliohm = 2131165378;
    public static final int unit_milliseconds = 2131165379;
    public static final int unit_millivolt = 2131165380;
    public static final int unit_ohm = 2131165381;
    public static final int unit_percent = 2131165382;
    public static final int unit_seconds = 2131165383;
    public static final int unit_volt = 2131165384;
    public static final int value_float_zero = 2131165385;
    public static final int value_imagecontent = 2131165386;
    /**
     * Last field listed and the end of the consecutive run at 2131165387. Only app_name and
     * dialog_settings_classic_style hold higher values in this holder.
     */
    public static final int value_int_zero = 2131165387;
  }
}
