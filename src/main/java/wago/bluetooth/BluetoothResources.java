/*
 * Collects integer resource IDs in three nested classes (view IDs, drawables and layouts) for the
 * Bluetooth screens to pass to findViewById, image setters, setContentView and
 * LayoutInflater.inflate. Every value is written out literally, so it must match the ID that the
 * build assigns to that resource name. Nothing here checks that it does. No two constants within
 * Id, and no two within Drawable, share a value.
 */
package wago.bluetooth;

/**
 * References to the resources
 *
 */
public final class BluetoothResources {
	/**
	 * View IDs looked up with findViewById. Each value must equal the ID the resource compiler
	 * assigned to that name, or the lookup returns null or finds a different view.
	 */
	public static final class Id {
		/**
		 * Container IDs such as backgroundpanel and the layout IDs sit alongside the widget IDs.
		 * findViewById does not tell them apart, so the cast a caller applies must match the
		 * view's real class, or it throws ClassCastException.
		 */
		public static final int backgroundpanel=2131427334;
		/** 
		 * <p>This resource references the ImageView with the ID imgDevice.</p> 
		 */ public static final int imgDevice=2131427328;
		/**
		 * DeviceListDialog calls setAdapter on the result of this lookup without a null check, so
		 * device_list must contain a ListView with this ID.
		 */
		public static final int lvPairedDevices=2131427333;
		/**
		 * A generic name such as textView1 only means something together with the layout being
		 * searched. The same ID can occur in several layouts, and findViewById returns the first
		 * matching view in the subtree it searches.
		 */
		public static final int textView1=2131427332;
		/** 
		 * <p>This resource references the TextView with the ID txtDeviceDescription.</p> 
		 */ public static final int txtDeviceDescription=2131427330;
		/** 
		 * <p>This resource references the TextView with the ID txtDeviceMacAddress.</p> 
		 */ public static final int txtDeviceMacAddress=2131427331;
		/**
		 * Id.icon is a view ID, not a drawable. Passing it where a drawable ID is expected refers
		 * to a different resource or to none.
		 */
		public static final int icon=2131427336;		
		public static final int scrollView1=2131427339;
		public static final int txtTitle=2131427337;
		public static final int imageView1=2131427338;
		public static final int txtMessage=2131427340;
		public static final int customview=2131427341;
		public static final int relativeLayout2=2131427355;
		public static final int relativeLayout1=2131427344;
		public static final int linearLayout2=2131427335;
		public static final int linearLayout1=2131427329;
		/**
		 * button1 and button2 resolve only in a layout that declares them. A caller that inflates
		 * a layout without them gets null from the lookup.
		 */
		public static final int button1=2131427342;
		public static final int button2=2131427343;
		public static final int btnDialog=2131427524;
		public static final int device_option_connect=2131427671;
		
	}
	/**
	 * Drawable IDs. These are static final int constants, so callers compile the value in
	 * directly. If a value here changes, every class that uses it must be recompiled or it keeps
	 * the old number.
	 */
	public static final class Drawable {
		/**
		 * Being compile-time constants, these values can also appear as switch case labels, which
		 * require constant expressions.
		 */
		public static final int g_icon_app_geraet_080_080px=2130837509;
		public static final int g_icon_save_000_48px=2130837535;
		
		/**
		 * Size suffixes such as _32px, _48px, _58px, _64px and _80px name separate drawables, each
		 * with its own value. Picking a size means picking a different constant.
		 */
		public static final int g_icon_bluetooth_adapter_000 =2130837510;
		/**
		 * The device list shows this white variant for every paired device, whatever its device
		 * class.
		 */
		public static final int g_icon_bluetooth_adapter_000_weiss =2130837511;
		
		public final static int wcd16_spinner = 2130837590;
		
		public static final int g_icon_app_geraet_000_921px=2130837508;
		public static final int wago_logo_40px=2130837589;
		public static final int g_icon_headline_name_000_39px=2130837520;
		/**
		 * Each _weiss or _gruen name has a value distinct from the plain name. Switching variants
		 * means choosing another constant, not changing this one.
		 */
		public static final int g_icon_headline_name_000_39px_weiss =2130837521;	
			
		
		public static final int g_icon_owerflow_menu_button_000_64px_weiss =2130837529;

		/**
		 * This has a different value from wago_logo_40px, so the two names refer to two separate
		 * drawables, not aliases.
		 */
		public static final int g_wago_logo_40px =2130837577;		
		public static final int g_icon_wire_break_000_32px=2130837575;
		public static final int g_icon_short_circuit_000_32px=2130837536;
		public static final int g_icon_over_range_000_32px=2130837527;
		public static final int g_icon_under_range_000_32px=2130837544;
		/**
		 * No fixed offset links a state pair. relay_off_000_32px is 2130837531 and
		 * relay_on_000_32px is 2130837533, two apart, while di_off and di_on below are one apart.
		 * So an ID cannot be derived from its partner by arithmetic.
		 */
		public static final int g_icon_relay_on_000_32px=2130837533;

		public static final int g_icon_relay_off_000_32px=2130837531;
		
		public static final int file=2130837505;
		public static final int separator=2130837581;
		public static final int g_icon_folder_open_000_48px_weiss=2130837519;
		public static final int g_icon_folder_closed_000_48px_weiss=2130837517;
		
		public static final int g_icon_progress_000_64px=2130837530;

		
		public static final int g_icon_wire_break_000_64px=2130837576;
		public static final int g_icon_short_circuit_000_64px=2130837537;
		public static final int g_icon_over_range_000_64px=2130837528;
		public static final int g_icon_under_range_000_64px=2130837545;
		public static final int g_icon_relay_on_000_64px=2130837534;
		public static final int g_icon_relay_off_000_64px=2130837532;
		
		
		
		/**
		 * On and off icons are separate drawables. Code that shows a state must select one
		 * constant of the pair explicitly.
		 */
		public static final int g_icon_di_on_000_64px=2130837513;		
		public static final int g_icon_di_off_000_64px=2130837512;
		public static final int g_icon_do_on_000_64px=2130837515;
		public static final int g_icon_do_off_000_64px=2130837514;

		public static final int g_icon_headline_offline_000_50px=2130837522;
		public static final int g_icon_hold_on_000_64px=2130837525;		
		public static final int g_icon_hold_off_000_64px=2130837524;
		public static final int g_icon_info_000_64px=2130837526;
		public static final int g_icon_value_changed_000_64px=2130837546;
		
		public static final int g_icon_folder_open_000_48px=2130837518;
		
		public static final int g_icon_headline_offline_000_50px_weiss=2130837523;
		public static final int g_icon_status1_000_50px = 2130837538;
		
		public static final int g_icon_status1_000_50px_weiss = 2130837539;
		public static final int g_icon_status2_000_50px_weiss = 2130837541;
		public static final int g_icon_status3_000_50px_weiss = 2130837543;

		public static final int g_icon_status2_000_50px = 2130837540;
		public static final int g_icon_status3_000_50px = 2130837542;		

		/**
		 * The wd icons exist in plain, _weiss and _gruen forms and in 58px and 64px sizes, but not
		 * in every combination. No 58px _weiss or _gruen constant exists, and setting and modules
		 * exist only as plain 58px and 64px.
		 */
		public static final int g_icon_wd_online_000_64px_weiss=2130837556;
		public static final int g_icon_wd_offline_000_64px_weiss=2130837552;
		public static final int g_icon_wd_write_device_000_64px_weiss=2130837570;
		
		public static final int g_icon_wd_read_device_000_64px_weiss=2130837560;
		
		public static final int g_icon_wd_write_file_000_64px_weiss=2130837574;
		public static final int g_icon_wd_read_file_000_64px_weiss=2130837564;
		public static final int g_icon_wd_read_device_000_64px=2130837558;
		public static final int g_icon_wd_write_device_000_64px=2130837568;
		public static final int g_icon_wd_read_file_000_64px=2130837562;
		public static final int g_icon_wd_write_file_000_64px=2130837572;
		public static final int g_icon_wd_online_000_64px=2130837554;
		public static final int g_icon_wd_offline_000_64px=2130837550;
		
		public static final int g_icon_folder_closed_000_48px=2130837516;
		
		public static final int g_icon_2857_000_48px=2130837506;
		public static final int g_icon_2857_000_80px=2130837507;
		
		public static final int g_icon_wd_read_device_000_64px_gruen=2130837559;
		public static final int g_icon_wd_write_device_000_64px_gruen=2130837569;
		
		public static final int g_icon_wd_read_file_000_64px_gruen=2130837563;
		public static final int g_icon_wd_write_file_000_64px_gruen=2130837573;
		public static final int g_icon_wd_online_000_64px_gruen=2130837555;
		public static final int g_icon_wd_offline_000_64px_gruen=2130837551;
		
		public static final int g_icon_wd_setting_000_58px = 2130837565;
		public static final int g_icon_wd_modules_000_58px = 2130837547;
		
		public static final int g_icon_wd_write_file_000_58px = 2130837571;
		
		public final static int g_icon_wd_write_device_000_58px = 2130837567;
		
		public static final int g_icon_wd_read_file_000_58px = 2130837561;
		public static final int g_icon_wd_offline_000_58px = 2130837549;
		
		public static final int g_icon_wd_read_device_000_58px = 2130837557;
		public static final int g_icon_wd_online_000_58px = 2130837553;
		
		
		public static final int g_icon_wd_setting_000_64px = 2130837566;
		public static final int g_icon_wd_modules_000_64px = 2130837548;
		
		/**
		 * Every constant has an explicit value, so adding or moving declarations in this class
		 * never changes an existing ID.
		 */
		public static final int background_transparent_gray=2130837504;
		
		
		/** Please add new resources above this line **/
		
		public static final int wago_blue_list_button_background=2130837586;
		public static final int wago_blue_button_pressed=2130837584;
		public static final int wago_blue_button_unpressed = 2130837585;
		
		public static final int wago_blue_button_background=2130837583;
		public static final int wago_blue_rounded_box=2130837587;
		
		public static final int progressbarstyle =2130837579;
		public static final int wago_blue_simple_spinner_dropdown_item=2130837588;
		public static final int spinner_dropdown_item=2130837582;		
		
		
	}
	/**
	 * Layout IDs passed to setContentView and LayoutInflater.inflate. The Id constants above must
	 * be present in the layout that is inflated, or lookups return null.
	 */
	public static final class Layout {
		/** <p>This resource references the XML layout with the name device_entry.</p> 
		 */ public static final int device_entry=2130903040;
		/** <p>This resource references the XML layout with the name device_list.</p> 
		 */ public static final int device_list=2130903041;
		/**
		 * Three dialog layouts differ in name by the number of buttons. Whichever one is inflated
		 * decides which of the Id constants a later lookup can find.
		 */
		public static final int dialog_no_button=2130903042;
		public static final int dialog_one_button=2130903043;
		public static final int dialog_two_button=2130903044;
		public static final int helpdialog=2130903049;
		/**
		 * main, toast and helpdialog are used like the others, and their values must equally match
		 * the build's layout IDs.
		 */
		public static final int main=2130903063;
		public static final int toast=2130903086;
	}
	
	

}
