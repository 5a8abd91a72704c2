/*
 * Groups attribute id arrays with index constants. Each constant is the position of its attribute
 * in the array that has the same prefix, so a constant picks an entry from that array.
 */
package wago.jumpflex;

public final class ResourceIds {

	public static final class Styleable {
		
		public static final int[] BargraphHistory = { 0x7f010000,0x7f010001,0x7f010002,0x7f010003,0x7f010004 };
		/**
		 * Example: BargraphHistory_axisfontsize is 1, so it selects BargraphHistory[1], the second
		 * id; indices 0 to 4 cover all five entries.
		 */
		public static final int BargraphHistory_horizontallinecount		= 0;
		public static final int BargraphHistory_axisfontsize			= 1;
		public static final int BargraphHistory_valuefontsize			= 2;
		public static final int BargraphHistory_axisfontcolor			= 3;
		public static final int BargraphHistory_backgroundcolor			= 4;
		
		public static final int[] JumpflexStyles = { 0x7f010005,0x7f010006,0x7f010007,0x7f010008 };
		public static final int JumpflexStyles_splash_layout			= 0;
		public static final int JumpflexStyles_about_layout				= 1;
		public static final int JumpflexStyles_listicon_2857			= 2;
		public static final int JumpflexStyles_listicon_0857			= 3;
		
		/**
		 * Twelve entries, indexed 0 to 11 by the WagoStyles_ constants below. Adding an attribute
		 * means appending its id here and adding a constant equal to its new position.
		 */
		public static final int[] WagoStyles = { 0x7f010012,0x7f010013,0x7f010014,0x7f010015,0x7f010016,0x7f010017,0x7f010018,0x7f010019,0x7f01001a,0x7f01001b,0x7f01001c,0x7f01001d };
		public static final int WagoStyles_imageview_background			= 0;
		public static final int WagoStyles_button_background			= 1;
		public static final int WagoStyles_list_button_background		= 2;
		public static final int WagoStyles_dialogwindow_background		= 3;
		public static final int WagoStyles_listview_textcolor			= 4;
		public static final int WagoStyles_listview_titlecolor			= 5;
		public static final int WagoStyles_dialogStyle					= 6;
		public static final int WagoStyles_toastwindow_background		= 7;
		public static final int WagoStyles_wago_textviewStyle			= 8;
		public static final int WagoStyles_wago_smallSpinnerStyle		= 9;
		public static final int WagoStyles_wago_dropdownItemSpinnerStyle= 10;
		public static final int WagoStyles_wago_optionmenu_textcolor	= 11;
		
		/**
		 * Nine menu icon attributes, indexed 0 to 8 in the same order as the constants below.
		 */
		public static final int[] WagoMenuIcons = { 0x7f010009,0x7f01000a,0x7f01000b,0x7f01000c,0x7f01000d,0x7f01000e,0x7f01000f,0x7f010010,0x7f010011 };
		public static final int WagoMenuIcons_menu_icon_exit			= 0;
		public static final int WagoMenuIcons_menu_icon_modules			= 1;
		public static final int WagoMenuIcons_menu_icon_offline			= 2;
		public static final int WagoMenuIcons_menu_icon_online			= 3;
		public static final int WagoMenuIcons_menu_icon_read_device		= 4;
		public static final int WagoMenuIcons_menu_icon_read_file		= 5;
		public static final int WagoMenuIcons_menu_icon_settings		= 6;
		public static final int WagoMenuIcons_menu_icon_write_device	= 7;
		public static final int WagoMenuIcons_menu_icon_write_file		= 8;
	}
}
