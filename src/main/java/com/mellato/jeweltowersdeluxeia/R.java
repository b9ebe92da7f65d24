package com.mellato.jeweltowersdeluxeia;

public final class R {
	public static final class attr {
		public static final int adType = 0x7f010002;
		public static final int age = 0x7f010003;
		public static final int appID = 0x7f010000;
		public static final int distID = 0x7f010006;
		public static final int externalID = 0x7f010005;
		public static final int gender = 0x7f010004;
		public static final int keywords = 0x7f010008;
		public static final int msisdn = 0x7f010007;
		public static final int refreshInterval = 0x7f010001;
	}
	public static final class drawable {
		public static final int icon = 0x7f020000;
	}
	public static final class id {
		public static final int JewelTowersSurfaceView = 0x7f050001;
		public static final int webview = 0x7f050000;
	}
	public static final class layout {
		public static final int main = 0x7f030000;
	}
	public static final class string {
		public static final int app_name = 0x7f040000;
	}
	public static final class styleable {
		public static final int[] com_inneractive_api_ads_configuration = {
			0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
			0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
			0x7f010008
		};
		public static final int com_inneractive_api_ads_configuration_adType = 2;
		public static final int com_inneractive_api_ads_configuration_age = 3;
		public static final int com_inneractive_api_ads_configuration_appID = 0;
		public static final int com_inneractive_api_ads_configuration_distID = 6;
		public static final int com_inneractive_api_ads_configuration_externalID = 5;
		public static final int com_inneractive_api_ads_configuration_gender = 4;
		public static final int com_inneractive_api_ads_configuration_keywords = 8;
		public static final int com_inneractive_api_ads_configuration_msisdn = 7;
		public static final int com_inneractive_api_ads_configuration_refreshInterval = 1;
	}
}
