// Stand-in for the Tnk ad service's ad-wall style holders (com.tnkfactory.ad.TnkStyle).
package com.tnkfactory.ad;

public class TnkStyle {
	public static class AdWall {
		public static class Header {
			public static int background;
		}

		public static class Item {
			public static class Tag {
				public static class Free {
					public static int background;
				}

				public static class Paid {
					public static int background;
				}

				public static class Web {
					public static int background;
				}

				public static class Confirm {
					public static int background;
				}
			}
		}
	}
}
